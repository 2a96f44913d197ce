/*
 * Android detail screen for one managed user, fed by the user id, label, address and current
 * policy passed in the launching intent. Every server call goes through MyDevicesClient on one
 * background thread, and its result or error text is posted back to the main thread, which updates
 * the status line, the eSIM text or a dialog. Changing the policy fetches the policy list, shows a
 * single-choice dialog, and then either applies the choice or opens CreatePolicyActivity, whose
 * result flows into the same apply path. Re-issue and wipe each need a confirmation dialog first,
 * and the wipe also needs the user's label typed in.
 */
package global.omemo.app.miniapps.mydevices;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import co.silento.chat.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import eu.pelnemex.conversations.ui.XmppActivity;

import global.omemo.app.policy.PolicyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Detail screen for a single managed user. Shows the user's effective
 * policy and active eSIMs, and offers three actions:
 *
 *   - Set policy: pick from the available policies or create a new one.
 *   - Re-issue activation: returns a fresh activation secret to deliver.
 *   - Wipe: queues a wipe after a typed confirmation.
 */
public class PeerDetailActivity extends XmppActivity {

    /**
     * Intent extra keys for launching this screen; the policy id and name keys are also read back
     * from the result intent of CreatePolicyActivity in onActivityResult.
     */
    public static final String EXTRA_USER_ID    = "user_id";
    public static final String EXTRA_USER_LABEL = "user_label";
    public static final String EXTRA_USER_JID   = "user_jid";
    public static final String EXTRA_POLICY_ID   = "policy_id";
    public static final String EXTRA_POLICY_NAME = "policy_name";

    /**
     * Request code for CreatePolicyActivity, matched in onActivityResult; it only needs to differ
     * from any other request code this activity uses.
     */
    private static final int RC_CREATE_POLICY = 50177;

    /**
     * A single-thread executor runs background calls one at a time in submission order, so a
     * set-policy call queued behind the eSIM load waits for it to finish.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper; every background result is posted through it because views may
     * only be touched on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private String userId;
    private String userLabel;
    private TextView statusLine;
    private TextView policyValue;
    private TextView currentEsimValue;
    /**
     * Null means no explicit policy, shown as the customer default; it picks the preselected
     * picker row and changes only after a successful set.
     */
    private String currentPolicyId;
    private String currentPolicyName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_peer_detail);

        findViewById(R.id.back_button).setOnClickListener(v -> finish());

        Intent intent = getIntent();
        userId    = intent.getStringExtra(EXTRA_USER_ID);
        userLabel = intent.getStringExtra(EXTRA_USER_LABEL);
        String userJid = intent.getStringExtra(EXTRA_USER_JID);
        // blankToNull makes an empty extra behave like a missing one, so the "Clear" row is
        // preselected and the default label is shown.
        currentPolicyId   = blankToNull(intent.getStringExtra(EXTRA_POLICY_ID));
        currentPolicyName = blankToNull(intent.getStringExtra(EXTRA_POLICY_NAME));
        // Without a user id no call could target a user, so the screen closes; the return is
        // needed because finish() does not stop the rest of onCreate from running.
        if (userId == null || userId.isEmpty()) {
            finish();
            return;
        }

        ((TextView) findViewById(R.id.peer_detail_title))
                .setText(userLabel == null || userLabel.isEmpty() ? userJid : userLabel);
        ((TextView) findViewById(R.id.peer_detail_subtitle))
                .setText(userJid != null ? userJid : "USER MANAGEMENT");

        statusLine   = findViewById(R.id.peer_detail_status);
        policyValue  = findViewById(R.id.peer_detail_policy);
        currentEsimValue = findViewById(R.id.peer_detail_current_esim);
        // Both calls write to the views looked up just above, so they must come after those
        // lookups.
        renderPolicy();
        loadCurrentEsims();

        MaterialButton setPolicy = findViewById(R.id.peer_detail_set_policy);
        setPolicy.setOnClickListener(v -> openPolicyPicker());

        MaterialButton reissue = findViewById(R.id.peer_detail_reissue);
        reissue.setOnClickListener(v -> confirmReissue());

        MaterialButton wipe = findViewById(R.id.peer_detail_wipe);
        wipe.setOnClickListener(v -> confirmWipe());

        // In SELF management scope the "Set policy" action is disabled.
        if ("SELF".equals(new PolicyManager(this).getPeerManagementScope())) {
            // A disabled view does not deliver clicks, so the listener set above never fires; the
            // alpha only dims the button.
            setPolicy.setEnabled(false);
            setPolicy.setAlpha(0.4f);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops background calls still queued and interrupts the one running, since the executor
        // is not used again after this.
        io.shutdownNow();
    }

    /**
     * Left empty: this screen gets its data from MyDevicesClient calls, not from the backend
     * connection or the base refresh hook.
     */
    @Override
    public void onBackendConnected() {}

    @Override
    public void refreshUiReal() {}

    // ----- policy ---------------------------------------------------------

    private void renderPolicy() {
        // A null or empty name shows the "(customer default)" text.
        policyValue.setText(currentPolicyName == null || currentPolicyName.isEmpty()
                ? "(customer default)" : currentPolicyName);
    }

    // ----- current eSIM ---------------------------------------------------

    private void loadCurrentEsims() {
        // The loading text stays until onEsimsLoaded replaces it with the list, "none" or the
        // failure text.
        currentEsimValue.setText(R.string.peer_detail_current_esim_loading);
        io.execute(this::loadEsimsInBackground);
    }

    private void loadEsimsInBackground() {
        try {
            List<MyDevicesClient.ActiveEsim> esims = MyDevicesClient.listPeerActiveEsims(getApplicationContext(), userId);
            ui.post(() -> onEsimsLoaded(esims, null));
        } catch (Exception e) {
            // Any exception becomes a message string; the list and the error travel as a pair,
            // where a null list marks failure.
            ui.post(() -> onEsimsLoaded(null, e.getMessage()));
        }
    }

    private void onEsimsLoaded(List<MyDevicesClient.ActiveEsim> esims, String err) {
        // Only a null list means failure; an empty list is a success and renderCurrentEsims shows
        // the "none" text. A message-less exception gives a null err, which is formatted as an
        // empty string.
        if (esims == null) {
            currentEsimValue.setText(getString(R.string.peer_detail_current_esim_load_failed_fmt,
                    err == null ? "" : friendlyError(err)));
            return;
        }
        renderCurrentEsims(esims);
    }

    private void renderCurrentEsims(List<MyDevicesClient.ActiveEsim> esims) {
        if (esims == null || esims.isEmpty()) {
            currentEsimValue.setText(R.string.peer_detail_current_esim_none);
            return;
        }
        StringBuilder out = new StringBuilder();
        // Two eSIMs, for example, give an "item 1" block, a blank line, then an "item 2" block,
        // each with eight label lines; i + 1 numbers them from 1.
        for (int i = 0; i < esims.size(); i++) {
            MyDevicesClient.ActiveEsim esim = esims.get(i);
            if (i > 0) out.append("\n\n");
            out.append(getString(R.string.peer_detail_current_esim_item_fmt, i + 1));
            appendEsimField(out, R.string.peer_detail_label_display_name, esim.displayName);
            appendEsimField(out, R.string.peer_detail_label_carrier, esim.carrier);
            appendEsimField(out, R.string.peer_detail_label_phone_number, esim.phoneNumber);
            appendEsimField(out, R.string.peer_detail_label_iccid, esim.iccid);
            appendEsimField(out, R.string.peer_detail_label_imsi, esim.imsi);
            appendEsimField(out, R.string.peer_detail_label_subscription_id,
                    esim.subscriptionId == null ? null : String.valueOf(esim.subscriptionId));
            appendEsimField(out, R.string.peer_detail_label_device_id, esim.deviceId);
            appendEsimField(out, R.string.peer_detail_label_last_heartbeat, esim.lastHeartbeatAtIso);
        }
        currentEsimValue.setText(out.toString());
    }

    private void appendEsimField(StringBuilder out, int labelResId, String value) {
        // Whitespace-only or null values show the "not reported" text; " 310 " is shown as "310".
        String displayValue = value == null || value.trim().isEmpty()
                ? getString(R.string.peer_detail_value_not_reported)
                : value.trim();
        // Each field starts on a new line, so it sits under its item heading.
        out.append('\n').append(getString(labelResId)).append(": ").append(displayValue);
    }

    private void openPolicyPicker() {
        statusLine.setText(R.string.peer_detail_loading_policies);
        // The picker dialog opens only after this list arrives.
        io.execute(this::loadPoliciesInBackground);
    }

    private void loadPoliciesInBackground() {
        try {
            List<MyDevicesClient.Policy> policies = MyDevicesClient.listPolicies(getApplicationContext());
            ui.post(() -> onPolicyListLoaded(policies, null));
        } catch (Exception e) {
            ui.post(() -> onPolicyListLoaded(null, e.getMessage()));
        }
    }

    private void onPolicyListLoaded(List<MyDevicesClient.Policy> policies, String err) {
        // A dialog cannot be shown for an activity that is finishing or destroyed, so a result
        // arriving after the user left is dropped.
        if (isFinishing() || isDestroyed()) return;
        if (policies == null) {
            statusLine.setText(getString(R.string.peer_detail_policies_load_failed_fmt,
                    err == null ? "" : friendlyError(err)));
            return;
        }
        statusLine.setText("");
        showPolicyPicker(policies);
    }

    private void showPolicyPicker(List<MyDevicesClient.Policy> policies) {
        // labels and ids are parallel lists: row 0 is "Clear" and row 1 is "Create", both with
        // null ids, and policy p of the list sits at row p + 2.
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<String> ids = new ArrayList<>();
        labels.add(getString(R.string.peer_detail_policy_clear));
        ids.add(null);
        labels.add(getString(R.string.peer_detail_policy_create));
        ids.add(null);
        for (MyDevicesClient.Policy policy : policies) {
            labels.add(policy.isDefault ? getString(R.string.peer_detail_policy_default_fmt, policy.name) : policy.name);
            ids.add(policy.id);
        }
        // Preselects row 0 when no policy is set, otherwise the row whose id equals
        // currentPolicyId; row 1 is skipped so "Create" is never preselected, and with no match
        // row 0 is used. For example, current id "b" with policies [a, b] gives ids [null, null,
        // a, b] and checked = 3.
        int checked = 0;
        for (int i = 0; i < ids.size(); i++) {
            if (i == 1) continue;
            if (ids.get(i) == null && currentPolicyId == null && i == 0) { checked = i; break; }
            if (ids.get(i) != null && ids.get(i).equals(currentPolicyId)) { checked = i; break; }
        }
        // A one-element array lets the click lambda change the selection; each tap updates it and
        // Apply reads it.
        final int[] selected = {checked};
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.peer_detail_pick_policy_title)
                .setSingleChoiceItems(labels.toArray(new String[0]), checked,
                        (DialogInterface dialog, int which) -> selected[0] = which)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.peer_detail_apply_button,
                        (DialogInterface dialog, int ignored) -> {
                            int idx = selected[0];
                            // The "Create" row does not apply anything here; the new policy is
                            // applied from onActivityResult once the creation screen returns it.
                            if (idx == 1) {
                                launchCreatePolicy();
                                return;
                            }
                            // Row 0 yields a null id and a null name, which clears the policy and
                            // renders the default text; idx - 2 maps a policy row back into the
                            // list.
                            String policyId = ids.get(idx);
                            String policyName = null;
                            if (idx > 1) policyName = policies.get(idx - 2).name;
                            doSetPolicy(policyId, policyName);
                        })
                .show();
    }

    private void launchCreatePolicy() {
        Intent intent = new Intent(this, CreatePolicyActivity.class);
        startActivityForResult(intent, RC_CREATE_POLICY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, a cancelled creation and a missing result intent are all ignored.
        if (requestCode != RC_CREATE_POLICY || resultCode != RESULT_OK || data == null) return;
        String policyId = data.getStringExtra(EXTRA_POLICY_ID);
        String policyName = data.getStringExtra(EXTRA_POLICY_NAME);
        // Without an id nothing is applied; a null name is allowed and renders as the default
        // text.
        if (policyId == null || policyId.isEmpty()) return;
        doSetPolicy(policyId, policyName);
    }

    private void doSetPolicy(String policyId, String policyName) {
        statusLine.setText(R.string.peer_detail_updating_policy);
        io.execute(() -> {
            String err = null;
            try {
                MyDevicesClient.setPeerPolicy(getApplicationContext(), userId, policyId);
            } catch (Exception e) {
                // Falls back to toString() so err is non-null whenever the call failed, since
                // onSetPolicyResult treats a non-null err as failure.
                err = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            String finalErr = err;
            String finalId = policyId;
            String finalName = policyName;
            ui.post(() -> onSetPolicyResult(finalErr, finalId, finalName));
        });
    }

    private void onSetPolicyResult(String err, String newPolicyId, String newPolicyName) {
        if (err != null) {
            statusLine.setText(getString(R.string.peer_detail_update_failed_fmt, friendlyError(err)));
            return;
        }
        // Local state changes only on success, so after a failure the screen still shows the old
        // policy.
        currentPolicyId = newPolicyId;
        currentPolicyName = newPolicyName;
        renderPolicy();
        statusLine.setText(R.string.peer_detail_policy_updated);
    }

    // ----- re-issue -------------------------------------------------------

    private void confirmReissue() {
        new MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.peer_detail_reissue_confirm_title_fmt, userLabel))
                .setMessage(R.string.peer_detail_reissue_confirm_message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.peer_detail_reissue_button,
                        (DialogInterface d, int w) -> doReissue())
                .show();
    }

    private void doReissue() {
        statusLine.setText(R.string.peer_detail_reissue_generating);
        io.execute(() -> {
            MyDevicesClient.Reissue result = null;
            String err = null;
            try {
                result = MyDevicesClient.reissuePeer(getApplicationContext(), userId);
            } catch (Exception e) {
                // A failure leaves result null, which onReissueResult treats as failure even when
                // the message is null.
                err = e.getMessage();
            }
            MyDevicesClient.Reissue finalResult = result;
            String finalErr = err;
            ui.post(() -> onReissueResult(finalResult, finalErr));
        });
    }

    private void onReissueResult(MyDevicesClient.Reissue result, String err) {
        if (isFinishing() || isDestroyed()) return;
        if (result == null) {
            statusLine.setText(getString(R.string.peer_detail_reissue_failed_fmt,
                    err == null ? "" : friendlyError(err)));
            return;
        }
        showReissueResult(result);
    }

    // ----- wipe -----------------------------------------------------------

    private void confirmWipe() {
        // Typed-confirmation gate: the operator must type the user's label
        // (trimmed, case-insensitive) before the wipe goes ahead.
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint(R.string.peer_detail_wipe_confirm_hint);
        new MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.peer_detail_wipe_confirm_title_fmt, userLabel))
                .setMessage(R.string.peer_detail_wipe_confirm_message)
                .setView(input)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.peer_detail_wipe_button,
                        (DialogInterface d, int w) -> {
                            // Guards against null text; surrounding spaces are trimmed before the
                            // comparison below.
                            String typed = input.getText() == null
                                    ? "" : input.getText().toString().trim();
                            // equalsIgnoreCase returns false for a null label, and empty text is
                            // refused, so with no label or an empty one no typed text lets the wipe
                            // go ahead.
                            if (typed.isEmpty() || !typed.equalsIgnoreCase(userLabel)) {
                                statusLine.setText(R.string.peer_detail_wipe_mismatch);
                                return;
                            }
                            doWipe();
                        })
                .show();
    }

    private void doWipe() {
        statusLine.setText(R.string.peer_detail_wiping);
        io.execute(() -> {
            String err = null;
            // The zero is only passed along on the failure path, where onWipeResult does not read
            // it.
            int slots = 0;
            try {
                slots = MyDevicesClient.wipePeer(getApplicationContext(), userId);
            } catch (Exception e) {
                // As in doSetPolicy, a message-less exception still yields a non-null err, the
                // only failure signal onWipeResult checks.
                err = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            String finalErr = err;
            int finalSlots = slots;
            ui.post(() -> onWipeResult(finalErr, finalSlots));
        });
    }

    private void onWipeResult(String err, int slots) {
        if (err != null) {
            statusLine.setText(getString(R.string.peer_detail_wipe_failed_fmt, friendlyError(err)));
            return;
        }
        // slots is passed twice: once to choose the plural form and once as the format argument,
        // so 1 uses the singular text and 3 the plural.
        statusLine.setText(getResources().getQuantityString(
                R.plurals.peer_detail_wipe_queued_fmt, slots, slots));
    }

    /** Maps the "admin_only" error marker to its localized string. */
    private String friendlyError(String marker) {
        // Any other message is shown unchanged.
        if (marker == null) return "";
        if ("admin_only".equals(marker)) {
            return getString(R.string.my_devices_admin_only);
        }
        return marker;
    }

    private void showReissueResult(MyDevicesClient.Reissue result) {
        // invalidatedDeviceCount both picks the plural form and fills in the number.
        statusLine.setText(getResources().getQuantityString(
                R.plurals.peer_detail_reissue_invalidated_fmt,
                result.invalidatedDeviceCount,
                result.invalidatedDeviceCount));
        // The dialog shows the secret, the QR body and the expiry time; only the copy button
        // copies anything, and Close leaves the clipboard unchanged.
        new MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.peer_detail_new_activation_title_fmt, userLabel))
                .setMessage(getString(R.string.peer_detail_new_activation_message_fmt,
                        result.activationSecret,
                        result.qrBody,
                        result.expiresAtIso))
                .setPositiveButton(R.string.peer_detail_copy_code, (DialogInterface d, int w) -> {
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // getSystemService may return null, so the copy is skipped in that case.
                    if (cm != null) {
                        // Only the activation secret is copied, not the QR body; "Activation code"
                        // is the clip's label.
                        cm.setPrimaryClip(ClipData.newPlainText("Activation code", result.activationSecret));
                    }
                })
                .setNegativeButton(R.string.peer_detail_close, null)
                .show();
    }

    private static String blankToNull(String s) {
        // Only null and the empty string become null; a whitespace-only string is returned as it
        // is.
        return s == null || s.isEmpty() ? null : s;
    }
}
