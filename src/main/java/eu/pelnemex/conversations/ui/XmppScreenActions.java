/*
 * Packs one deferred UI action and its loosely typed arguments into a Runnable so it can be posted
 * and run later. run() switches on classId and casts target, first and second back to the types
 * that branch expects. A constructor call whose id and argument types disagree therefore fails
 * with a ClassCastException only when run() executes, not when the object is built.
 */
package eu.pelnemex.conversations.ui;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;

import co.silento.chat.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import eu.pelnemex.conversations.Config;
import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.xmpp.Jid;

import im.conversations.android.xmpp.model.data.Data;

/**
 * Runs one of three actions chosen by classId: 0 completes an account deletion, 1 shows a captcha
 * dialog, and any other value resumes a running RTP session. target to second hold that action's
 * arguments.
 */
public final class XmppScreenActions implements Runnable {
    public final int classId;
    public final Object target;
    public final Account account;
    public final Object first;
    public final Object second;

    /**
     * Fixes classId to 1 and places the bitmap in first and the data form in second, matching the
     * casts in the captcha branch of run().
     */
    public XmppScreenActions(EditAccountActivity activity, Bitmap bitmap, Account account, Data data) {
        this.classId = 1;
        this.target = activity;
        this.first = bitmap;
        this.account = account;
        this.second = data;
    }

    /**
     * Any value of i other than 0 or 1 takes the default branch. With 0, target must be an
     * AccountUnregisterCallback, first an AlertDialog and second a Runnable. Otherwise target must
     * be an RtpSessionActivity, first a Jid and second a String.
     */
    public XmppScreenActions(Object target, Account account, Object first, Object second, int i) {
        this.classId = i;
        this.target = target;
        this.account = account;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.classId) {
            case 0: {
                AccountUnregisterCallback callback = (AccountUnregisterCallback) target;
                XmppActivity activity = callback.activity;
                activity.onAccountDeletedSuccess(account, (AlertDialog) first, (Runnable) second);
                return;
            }
            case 1: {
                EditAccountActivity activity = (EditAccountActivity) target;
                Bitmap bitmap = (Bitmap) first;
                Data data = (Data) second;
                Dialog captchaDialog = activity.mCaptchaDialog;
                // Dismissing a dialog that is still open keeps a repeated captcha request from
                // stacking a second dialog over the first.
                if (captchaDialog != null && captchaDialog.isShowing()) {
                    activity.mCaptchaDialog.dismiss();
                }
                // Shows a dialog only while the activity is resumed; otherwise the request is
                // logged and dropped, with any earlier dialog already dismissed above.
                if (activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                    View view = activity.getLayoutInflater().inflate(R.layout.captcha, null);
                    ImageView captcha = (ImageView) view.findViewById(R.id.captcha);
                    EditText input = (EditText) view.findViewById(R.id.input);
                    captcha.setImageBitmap(bitmap);
                    builder.setTitle(activity.getString(R.string.captcha_required));
                    builder.setView(view);
                    builder.setPositiveButton(activity.getString(R.string.ok),
                            new CaptchaAnswerListener(account, data, input));
                    // Both the cancel button and cancelling the dialog (back press or outside
                    // touch) get listeners built from the same account, so either way out of the
                    // dialog is handled.
                    builder.setNegativeButton(activity.getString(R.string.cancel),
                            new CaptchaCancelButtonListener(2, account));
                    builder.setOnCancelListener(new CaptchaCancelListener(2, account));
                    // Stored on the activity so the next captcha request can find and dismiss it.
                    activity.mCaptchaDialog = builder.create();
                    activity.mCaptchaDialog.show();
                    input.requestFocus();
                } else {
                    Log.d(Config.LOGTAG, "activity not running when captcha was requested");
                }
                return;
            }
            default:
                ((RtpSessionActivity) target).initializeActivityWithRunningRtpSession(account, (Jid) first, (String) second);
                return;
        }
    }
}
