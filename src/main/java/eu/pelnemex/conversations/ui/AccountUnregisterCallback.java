package eu.pelnemex.conversations.ui;

import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.google.common.util.concurrent.FutureCallback;

import eu.pelnemex.conversations.Config;
import eu.pelnemex.conversations.entities.Account;

/**
 * Completion callback for unregistering an account. Both outcomes post back to the UI thread
 * because they touch the dialog and the activity.
 */
class AccountUnregisterCallback implements FutureCallback<Void> {
    public final XmppActivity activity;
    public final Account account;
    public final AlertDialog dialog;
    public final Runnable postDelete;

    public AccountUnregisterCallback(AlertDialog alertDialog, Account account, XmppActivity activity, Runnable runnable2) {
        this.activity = activity;
        this.dialog = alertDialog;
        this.account = account;
        this.postDelete = runnable2;
    }

    @Override
    public void onSuccess(Void result) {
        this.activity.runOnUiThread(new XmppScreenActions(this, this.account, this.dialog, this.postDelete, 0));
    }

    @Override
    public void onFailure(Throwable throwable) {
        Log.d(Config.LOGTAG, "could not unregister account", throwable);
        // The failure path hands back the dialog and post-delete action but not the account.
        this.activity.runOnUiThread(new ServerDeleteFailedPrompt(this, this.dialog, this.postDelete, 0));
    }
}
