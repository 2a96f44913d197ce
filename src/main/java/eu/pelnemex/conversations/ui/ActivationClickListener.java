/*
 * Handles clicks on the activation screen by action number: 0 restarts activation, 1 opens the QR
 * scanner, and any other value opens a dialog for typing a code. An accepted code becomes an
 * activation link whose base is trustedOrigin(). That link is set as the activity's intent and
 * runs through startActivation like an opened or scanned link.
 */
package eu.pelnemex.conversations.ui;

import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import android.content.Intent;
import android.net.Uri;

import co.silento.chat.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class ActivationClickListener implements View.OnClickListener {
    public final int actionId;
    public final ActivationActivity activity;

    public ActivationClickListener(ActivationActivity activationActivity, int i) {
        this.actionId = i;
        this.activity = activationActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.actionId;
        ActivationActivity activationActivity = this.activity;
        switch (i) {
            case 0:
                activationActivity.startActivation();
                return;
            case 1:
                activationActivity.scanLauncher.launch(null);
                return;
            default:
                // Dialog for entering an activation code by hand.
                EditText editText = new EditText(activationActivity);
                // 4097 is TYPE_CLASS_TEXT with TYPE_TEXT_FLAG_CAP_CHARACTERS, so the keyboard
                // offers capitals; the AllCaps filter also uppercases pasted text.
                editText.setInputType(4097);
                editText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
                editText.setHint(R.string.activation_enter_code_hint);
                editText.setSingleLine(true);
                // Converts 20 dp to whole pixels for the side margins; on a density-2.0 screen
                // that is 40 px on each side.
                int applyDimension = (int) (activationActivity.getResources().getDisplayMetrics().density * 20.0f);
                FrameLayout frameLayout = new FrameLayout(activationActivity);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.leftMargin = applyDimension;
                layoutParams.rightMargin = applyDimension;
                frameLayout.addView(editText, layoutParams);
                MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(activationActivity, 0);
                materialAlertDialogBuilder.setTitle(R.string.activation_enter_code_title);
                materialAlertDialogBuilder.setMessage(R.string.activation_enter_code_message);
                materialAlertDialogBuilder.setView(frameLayout);
                // The trimmed input becomes the secret. Blank input yields an empty secret, which
                // processNext rejects as malformed.
                materialAlertDialogBuilder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // The code is the one-time secret of the trusted portal.
                    activationActivity.setIntent(new Intent(Intent.ACTION_VIEW, new Uri.Builder().scheme("omemo")
                            .authority("activate").appendQueryParameter("base", ActivationActivity.trustedOrigin())
                            .appendQueryParameter("secret", editText.getText().toString().trim()).build()));
                    activationActivity.startActivation();
                });
                // A null listener lets Cancel simply dismiss the dialog.
                materialAlertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
                materialAlertDialogBuilder.show();
                return;
        }
    }
}
