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
 * dialog, and any other value resumes a running RTP session. f$0 to f$3 hold that action's
 * arguments.
 */
public final class XmppActivity$3$$ExternalSyntheticLambda1 implements Runnable {
    public final int classId;
    public final Object f$0;
    public final Account f$1;
    public final Object f$2;
    public final Object f$3;

    /**
     * This constructor always selects the captcha action (classId 1).
     */
    public XmppActivity$3$$ExternalSyntheticLambda1(EditAccountActivity activity, Bitmap bitmap, Account account, Data data) {
        this.classId = 1;
        this.f$0 = activity;
        this.f$2 = bitmap;
        this.f$1 = account;
        this.f$3 = data;
    }

    /**
     * first and second must have the types the selected branch casts them to, or run() throws
     * ClassCastException.
     */
    public XmppActivity$3$$ExternalSyntheticLambda1(Object target, Account account, Object first, Object second, int i) {
        this.classId = i;
        this.f$0 = target;
        this.f$1 = account;
        this.f$2 = first;
        this.f$3 = second;
    }

    @Override
    public final void run() {
        int i = this.classId;
        Object second = this.f$3;
        Object first = this.f$2;
        Account account = this.f$1;
        Object target = this.f$0;
        switch (i) {
            case 0: {
                XmppActivity$3 callback = (XmppActivity$3) target;
                XmppActivity activity = callback.this$0;
                activity.onAccountDeletedSuccess(account, (AlertDialog) first, (Runnable) second);
                return;
            }
            case 1: {
                EditAccountActivity activity = (EditAccountActivity) target;
                Bitmap bitmap = (Bitmap) first;
                Data data = (Data) second;
                Dialog captchaDialog = activity.mCaptchaDialog;
                // Only one captcha dialog is kept: one still showing is dismissed before the new
                // one replaces it.
                if (captchaDialog != null && captchaDialog.isShowing()) {
                    activity.mCaptchaDialog.dismiss();
                }
                // A dialog is built only while the activity is resumed. Otherwise the request is
                // just logged and no dialog appears.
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
                    builder.setNegativeButton(activity.getString(R.string.cancel),
                            new CaptchaCancelButtonListener(2, account));
                    builder.setOnCancelListener(new CaptchaCancelListener(2, account));
                    activity.mCaptchaDialog = builder.create();
                    activity.mCaptchaDialog.show();
                    // Focus is requested after show() so the answer can be typed straight away.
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
