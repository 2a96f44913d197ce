package eu.pelnemex.conversations.ui;

import androidx.appcompat.app.AlertDialog;

import co.silento.chat.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/** The server did not remove the account: the user may still delete it from this device. */
public final class XmppActivity$3$$ExternalSyntheticLambda0 implements Runnable {
    public final int classId;
    public final XmppActivity$3 f$0;
    public final AlertDialog f$1;
    public final Runnable f$2;

    public XmppActivity$3$$ExternalSyntheticLambda0(XmppActivity$3 callback, AlertDialog dialog, Runnable postDelete, int i) {
        this.classId = i;
        this.f$0 = callback;
        this.f$1 = dialog;
        this.f$2 = postDelete;
    }

    @Override
    public final void run() {
        final XmppActivity activity = this.f$0.this$0;
        this.f$1.dismiss();
        new MaterialAlertDialogBuilder(activity)
                .setMessage(R.string.could_not_delete_account_from_server)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.account_info_remove_account_button, (dialog, which) -> {
                    activity.xmppConnectionService.deleteAccount(this.f$0.val$account);
                    this.f$2.run();
                })
                .show();
    }
}
