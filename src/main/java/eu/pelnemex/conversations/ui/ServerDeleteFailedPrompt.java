package eu.pelnemex.conversations.ui;

import androidx.appcompat.app.AlertDialog;

import co.silento.chat.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/** The server did not remove the account: the user may still delete it from this device. */
public final class ServerDeleteFailedPrompt implements Runnable {
    public final int classId;
    public final AccountUnregisterCallback callback;
    public final AlertDialog dialog;
    public final Runnable postDelete;

    public ServerDeleteFailedPrompt(AccountUnregisterCallback callback, AlertDialog dialog, Runnable postDelete, int i) {
        this.classId = i;
        this.callback = callback;
        this.dialog = dialog;
        this.postDelete = postDelete;
    }

    @Override
    public final void run() {
        final XmppActivity activity = this.callback.activity;
        this.dialog.dismiss();
        new MaterialAlertDialogBuilder(activity)
                .setMessage(R.string.could_not_delete_account_from_server)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.account_info_remove_account_button, (dialog, which) -> {
                    activity.xmppConnectionService.deleteAccount(this.callback.account);
                    this.postDelete.run();
                })
                .show();
    }
}
