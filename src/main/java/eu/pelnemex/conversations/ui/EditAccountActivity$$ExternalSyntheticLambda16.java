package eu.pelnemex.conversations.ui;

import android.content.DialogInterface;

import eu.pelnemex.conversations.entities.Account;

/** The captcha dialog dismissed (classId 2): the registration is given up. */
public final class EditAccountActivity$$ExternalSyntheticLambda16 implements DialogInterface.OnCancelListener {
    public final int classId;
    public final Account f$0;

    public EditAccountActivity$$ExternalSyntheticLambda16(int i, Account account) {
        this.classId = i;
        this.f$0 = account;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.f$0.xmppConnection.captchaAnswer.set(null);
    }
}
