package eu.pelnemex.conversations.ui;

import android.content.DialogInterface;

import eu.pelnemex.conversations.entities.Account;

/** The captcha dialog dismissed (classId 2): the registration is given up. */
public final class CaptchaCancelListener implements DialogInterface.OnCancelListener {
    public final int classId;
    public final Account account;

    public CaptchaCancelListener(int i, Account account) {
        this.classId = i;
        this.account = account;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.account.xmppConnection.captchaAnswer.set(null);
    }
}
