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
class XmppActivity$3 implements FutureCallback<Void> {
    public final XmppActivity this$0;
    public final Account val$account;
    public final AlertDialog val$dialog;
    public final Runnable val$postDelete;

    public XmppActivity$3(AlertDialog alertDialog, Account account, XmppActivity activity, Runnable runnable2) {
        this.this$0 = activity;
        this.val$dialog = alertDialog;
        this.val$account = account;
        this.val$postDelete = runnable2;
    }

    @Override
    public void onSuccess(Void result) {
        this.this$0.runOnUiThread(new XmppActivity$3$$ExternalSyntheticLambda1(this, this.val$account, this.val$dialog, this.val$postDelete, 0));
    }

    @Override
    public void onFailure(Throwable throwable) {
        Log.d(Config.LOGTAG, "could not unregister account", throwable);
        // The failure path hands back the dialog and post-delete action but not the account.
        this.this$0.runOnUiThread(new XmppActivity$3$$ExternalSyntheticLambda0(this, this.val$dialog, this.val$postDelete, 0));
    }
}
