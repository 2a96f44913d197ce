package eu.pelnemex.conversations.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import eu.pelnemex.conversations.entities.Account;

import im.conversations.android.xmpp.model.data.Data;

/** The captcha dialog's OK: the answer goes into the form's ocr field and the registration goes on. */
public final class CaptchaAnswerListener implements DialogInterface.OnClickListener {
    public final Account account;
    public final Data data;
    public final EditText input;

    public CaptchaAnswerListener(Account account, Data data, EditText input) {
        this.account = account;
        this.data = data;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.data.put("ocr", this.input.getText().toString());
        this.account.xmppConnection.captchaAnswer.set(this.data);
    }
}
