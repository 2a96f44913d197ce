package eu.pelnemex.conversations.ui;

import android.content.DialogInterface;

import eu.pelnemex.conversations.entities.Account;

/** The captcha dialog's Cancel (classId 2): the registration is given up. */
public final class CaptchaCancelButtonListener implements DialogInterface.OnClickListener {
    public final int classId;
    public final Account account;

    public CaptchaCancelButtonListener(int i, Account account) {
        this.classId = i;
        this.account = account;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.account.xmppConnection.captchaAnswer.set(null);
    }
}
