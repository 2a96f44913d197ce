package eu.pelnemex.conversations.ui;

import android.content.DialogInterface;

import eu.pelnemex.conversations.entities.Account;

/** The captcha dialog's Cancel (classId 2): the registration is given up. */
public final class XmppActivity$$ExternalSyntheticLambda1 implements DialogInterface.OnClickListener {
    public final int classId;
    public final Account f$0;

    public XmppActivity$$ExternalSyntheticLambda1(int i, Account account) {
        this.classId = i;
        this.f$0 = account;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.f$0.xmppConnection.captchaAnswer.set(null);
    }
}
