package eu.pelnemex.conversations.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import eu.pelnemex.conversations.entities.Account;

import im.conversations.android.xmpp.model.data.Data;

/** The captcha dialog's OK: the answer goes into the form's ocr field and the registration goes on. */
public final class OmemoActivity$$ExternalSyntheticLambda0 implements DialogInterface.OnClickListener {
    public final Account f$0;
    public final Data f$1;
    public final EditText f$2;

    public OmemoActivity$$ExternalSyntheticLambda0(Account account, Data data, EditText input) {
        this.f$0 = account;
        this.f$1 = data;
        this.f$2 = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.f$1.put("ocr", this.f$2.getText().toString());
        this.f$0.xmppConnection.captchaAnswer.set(this.f$1);
    }
}
