/*
 * Settings page that lets the user turn a WireGuard tunnel on and off, pick full or split routing,
 * and reset the device's peer identity. On creation it checks device-owner management first and a
 * policy flag second; either one locks the controls and returns before any listener is attached,
 * and device-owner management also brings an up tunnel down. Enabling checks enrollment, asks for
 * VPN consent through an activity result launcher, starts the service, then enrolls and brings the
 * tunnel up on a shared single-thread executor. Background jobs use the application context saved
 * at creation and post back to a main-thread handler, which refreshes the status summary and sets
 * or reverts the switch.
 */
package global.omemo.app.settings;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import co.silento.chat.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.common.base.Strings;

import eu.pelnemex.conversations.Config;
import eu.pelnemex.conversations.ui.fragment.settings.XmppPreferenceFragment;

import global.omemo.app.policy.PolicyManager;
import global.omemo.app.updater.ManagedDeviceHelper;
import global.omemo.app.wireguard.WireGuardEnrollment;
import global.omemo.app.wireguard.WireGuardManager;
import global.omemo.app.wireguard.WireGuardService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WireGuardSettingsFragment extends XmppPreferenceFragment {

    private static final String TAG = "WireGuardSettings";
    /**
     * Static, so one worker serves every instance of this page and runs jobs in submission order;
     * a reset queued after an enable starts only once the enable has finished.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    /**
     * Background jobs post here because preferences and dialogs must be touched on the main
     * thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final OkHttpClient httpClient = new OkHttpClient();

    private SwitchPreferenceCompat enabledPref;
    private SwitchPreferenceCompat onlyPref;
    private Preference statusPref;
    private Preference resetPref;

    /**
     * Set only when VPN consent must be requested; onVpnPermissionResult takes and clears it, so
     * one result runs it at most once.
     */
    private Runnable pendingEnableAction;
    /** For the work on IO, which may end after the page has closed and requireContext throws. */
    private Context appContext;

    /**
     * Registered during field initialization because activity result launchers must be registered
     * before the fragment is created.
     */
    private final ActivityResultLauncher<Intent> vpnPermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    this::onVpnPermissionResult
            );

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Inflated before the lookups below; a key that is missing from the XML leaves its field
        // null, and every later use checks for null.
        setPreferencesFromResource(R.xml.preferences_wireguard, rootKey);
        // Captured here, before any listener can queue a background job that reads it.
        this.appContext = requireContext().getApplicationContext();
        this.enabledPref = findPreference("wg_enabled");
        this.onlyPref = findPreference("wg_only");
        this.statusPref = findPreference("wg_status");
        this.resetPref = findPreference("wg_reset_peer");
        // Device-owner management takes precedence over policy: controls are locked and no
        // listeners are set, so these switches cannot start anything.
        if (ManagedDeviceHelper.isManagedByDeviceOwner(requireContext())) {
            if (this.enabledPref != null) {
                this.enabledPref.setEnabled(false);
                this.enabledPref.setSummary(getString(R.string.wg_pref_enabled_summary_managed));
            }
            if (this.onlyPref != null) {
                this.onlyPref.setEnabled(false);
            }
            if (this.resetPref != null) {
                this.resetPref.setEnabled(false);
            }
            if (this.statusPref != null) {
                this.statusPref.setSummary(getString(R.string.wg_status_managed_by_device));
            }
            try {
                WireGuardManager manager = WireGuardManager.get(requireContext());
                if (manager.isUp()) {
                    manager.bringDown();
                }
            } catch (Exception e) {
                // best effort: the device owner manages the VPN
            }
            return;
        }

        // The policy flag defaults to false when the key is absent, so a device with no policy
        // sees locked controls and a policy-off status.
        PolicyManager policy = new PolicyManager(requireContext());
        boolean enabledByPolicy = policy.getBool("wireguard_enabled", false);
        if (!enabledByPolicy) {
            if (this.enabledPref != null) {
                this.enabledPref.setEnabled(false);
                this.enabledPref.setSummary(getString(R.string.wg_pref_enabled_summary_policy_off));
            }
            if (this.onlyPref != null) {
                this.onlyPref.setEnabled(false);
            }
            if (this.resetPref != null) {
                this.resetPref.setEnabled(false);
            }
            if (this.statusPref != null) {
                this.statusPref.setSummary(getString(R.string.wg_status_policy_disabled));
            }
            return;
        }

        // When required, the switch is forced on and locked; listeners are still attached below,
        // so routing and reset keep working.
        boolean required = policy.getBool("wireguard_required", false);
        if (required && this.enabledPref != null) {
            this.enabledPref.setChecked(true);
            this.enabledPref.setEnabled(false);
            this.enabledPref.setSummary(getString(R.string.wg_pref_enabled_summary_required));
        }

        if (this.enabledPref != null) {
            this.enabledPref.setOnPreferenceChangeListener(this::onEnabledPreferenceChange);
        }
        if (this.onlyPref != null) {
            this.onlyPref.setOnPreferenceChangeListener(this::onRoutingPreferenceChange);
        }
        if (this.resetPref != null) {
            this.resetPref.setOnPreferenceClickListener(this::onResetPeerClick);
        }

        refreshStatus();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the system VPN consent screen.
        refreshStatus();
    }

    @Override
    public void onStart() {
        super.onStart();
        requireActivity().setTitle(R.string.wg_pref_title);
    }

    private boolean onEnabledPreferenceChange(Preference preference, Object newValue) {
        // Boolean.TRUE.equals treats null or a non-Boolean value as off.
        boolean turningOn = Boolean.TRUE.equals(newValue);
        if (turningOn) {
            // The return value decides whether the switch flips now: false when not enrolled or
            // while VPN consent is still pending.
            return onUserRequestedEnable();
        } else {
            onUserRequestedDisable();
            return true;
        }
    }

    private boolean onRoutingPreferenceChange(Preference preference, Object newValue) {
        boolean full = Boolean.TRUE.equals(newValue);
        // Returns true at once, so the switch shows the new mode before setMode runs; a failure
        // there is only logged.
        applyRoutingMode(full);
        return true;
    }

    private void applyRoutingMode(boolean full) {
        IO.execute(() -> setModeInBackground(full));
    }

    /**
     * Example: the switch turned on maps to FULL_TUNNEL, turned off to SPLIT_TUNNEL.
     */
    private void setModeInBackground(boolean full) {
        WireGuardManager.RoutingMode newMode = full
                ? WireGuardManager.RoutingMode.FULL_TUNNEL
                : WireGuardManager.RoutingMode.SPLIT_TUNNEL;
        try {
            // The peer stays null when the base URL or token is missing, and setMode is still
            // called with it.
            WireGuardManager.PeerConfig peer = null;
            WireGuardEnrollment enrollment = buildEnrollment();
            if (enrollment != null) {
                peer = enrollment.loadCachedPeerConfig();
            }
            WireGuardManager.get(appContext).setMode(newMode, peer);
        } catch (Exception e) {
            Log.w(TAG, "setMode failed", e);
        }
        // Posted even after a failure, so the status line shows whatever state the manager ended
        // in.
        ui.post(this::refreshStatus);
    }

    private boolean onResetPeerClick(Preference preference) {
        onResetPeer();
        return true;
    }

    private boolean onUserRequestedEnable() {
        Context ctx = requireContext();
        PolicyManager policy = new PolicyManager(ctx);
        String base = policy.getBaseUrl();
        String token = policy.getDeviceToken();

        // Same base-URL-and-token test as buildEnrollment; failing it shows a dialog and keeps the
        // switch off.
        if (Strings.isNullOrEmpty(base) || Strings.isNullOrEmpty(token)) {
            new MaterialAlertDialogBuilder(requireActivity())
                    .setTitle(R.string.wg_pref_enabled_title)
                    .setMessage(R.string.wg_error_not_enrolled)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return false;
        }

        // VpnService.prepare returns null when this app already holds VPN consent, otherwise an
        // intent for the system consent screen.
        Intent prepare = VpnService.prepare(ctx);
        if (prepare != null) {
            // The enable is deferred and run from onVpnPermissionResult only after consent is
            // given.
            pendingEnableAction = () -> startEnrollmentAndTunnel();
            vpnPermissionLauncher.launch(prepare);
            return false;
        }

        startEnrollmentAndTunnel();
        return true;
    }

    private void startEnrollmentAndTunnel() {
        // Runs on the main thread, from the switch listener or the permission callback; the
        // service start is issued before enrollment is queued.
        Context ctx = requireContext();
        Intent startIntent = new Intent(ctx, WireGuardService.class);
        ctx.startService(startIntent);

        IO.execute(() -> enrollAndBringUpInBackground());
    }

    /**
     * Enrolls over the network, then brings the tunnel up; on success the switch is set on, and on
     * any failure an error dialog is posted and the switch reverted.
     */
    private void enrollAndBringUpInBackground() {
        try {
            WireGuardEnrollment enrollment = buildEnrollment();
            if (enrollment == null) {
                // Both the dialog and the revert are posted in that order, so the dialog is queued
                // before the switch is reset.
                ui.post(this::showNotEnrolledError);
                revertSwitch();
                return;
            }
            WireGuardManager.PeerConfig peer = enrollment.registerAndFetchConfig();
            WireGuardManager mgr = WireGuardManager.get(appContext);
            mgr.bringUp(peer);
            // Needed because the listener returned false while waiting for consent, leaving the
            // switch off.
            ui.post(this::commitSwitchOn);
            ui.post(this::refreshStatus);
        } catch (Exception e) {
            Log.w(TAG, "enroll + bringUp failed", e);
            ui.post(this::showConnectFailedError);
            revertSwitch();
        }
    }

    private void onResetPeer() {
        // Only the positive button queues the reset; cancel does nothing.
        new MaterialAlertDialogBuilder(requireActivity())
                .setTitle(R.string.wg_pref_reset_peer_title)
                .setMessage(R.string.wg_reset_peer_confirm)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(
                        R.string.wg_reset_peer_confirm_positive,
                        (d, w) -> doResetPeer()
                )
                .show();
    }

    private void doResetPeer() {
        IO.execute(() -> resetPeerInBackground());
    }

    /**
     * Order: tunnel down, then server revoke, then local identity wipe; a failed revoke is logged
     * and the wipe still runs. If bringDown or wipeIdentity throws, onPeerResetComplete is never
     * posted and the switch keeps its state.
     */
    private void resetPeerInBackground() {
        try {
            WireGuardManager mgr = WireGuardManager.get(appContext);
            mgr.bringDown();
            WireGuardEnrollment enrollment = buildEnrollment();
            if (enrollment != null) {
                try {
                    sendDeleteWg(enrollment);
                } catch (Exception e) {
                    Log.w(TAG, "remote revoke failed (continuing with local wipe)", e);
                }
            }
            mgr.wipeIdentity();
            ui.post(this::onPeerResetComplete);
        } catch (Exception e) {
            Log.w(TAG, "reset peer failed", e);
        }
    }

    private void sendDeleteWg(WireGuardEnrollment enrollment) throws java.io.IOException {
        Context ctx = appContext;
        PolicyManager policy = new PolicyManager(ctx);
        String base = policy.getBaseUrl();
        String token = policy.getDeviceToken();
        // Policy is read again here, so it returns without a request if enrollment was cleared
        // since buildEnrollment ran.
        if (Strings.isNullOrEmpty(base) || Strings.isNullOrEmpty(token)) return;
        // A base ending in a slash loses that slash, so the path is joined with exactly one.
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        Request.Builder rb = new Request.Builder()
                .url(base + "/api/v1/device/wg")
                .header("Authorization", "Bearer " + token)
                .delete();
        // try-with-resources closes the response. Any 2xx status or 404 counts as done; for
        // example a 401 throws IOException("HTTP 401"), which the caller logs before wiping
        // locally.
        try (Response resp = httpClient.newCall(rb.build()).execute()) {
            int code = resp.code();
            // 404 means the peer is already gone on the server
            if (!resp.isSuccessful() && code != 404) {
                throw new java.io.IOException("HTTP " + code);
            }
        }
    }

    private void onPeerResetComplete() {
        // setChecked from code does not fire the change listener, so no bringDown is queued here.
        if (enabledPref != null) enabledPref.setChecked(false);
        refreshStatus();
    }

    private void onUserRequestedDisable() {
        // The listener has already returned true; the bringDown runs later on the worker.
        IO.execute(() -> onBringDownUi());
    }

    private void onBringDownUi() {
        try {
            WireGuardManager.get(appContext).bringDown();
        } catch (Exception e) {
            Log.w(TAG, "bringDown failed", e);
        }
        ui.post(this::refreshStatus);
    }

    // Checks the switch without triggering its change listener again
    private void commitSwitchOn() {
        SwitchPreferenceCompat pref = enabledPref;
        // Returns quietly when the switch is absent from the XML.
        if (pref == null) return;
        Preference.OnPreferenceChangeListener saved = pref.getOnPreferenceChangeListener();
        pref.setOnPreferenceChangeListener(null);
        pref.setChecked(true);
        pref.setOnPreferenceChangeListener(saved);
    }

    private void revertSwitch() {
        // Called from the worker thread, so the uncheck is posted to the main thread.
        ui.post(this::revertSwitchOnUi);
    }

    private void revertSwitchOnUi() {
        if (enabledPref != null) {
            // An uncheck from code, so no bringDown is queued.
            enabledPref.setChecked(false);
        }
        refreshStatus();
    }

    private void showNotEnrolledError() {
        showError(R.string.wg_error_not_enrolled);
    }

    private void showConnectFailedError() {
        showError(R.string.wg_error_connect_failed);
    }

    private void showError(int messageRes) {
        // requireActivity throws IllegalStateException once the fragment is detached, which
        // happens when a posted error runs after the page has closed.
        try {
            new MaterialAlertDialogBuilder(requireActivity())
                    .setTitle(R.string.wg_pref_title)
                    .setMessage(messageRes)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } catch (IllegalStateException e) {
            Log.d(Config.LOGTAG, "WG settings: activity gone, skipping error dialog");
        }
    }

    private void refreshStatus() {
        // isAdded stops callbacks posted after the page closed, since requireContext would throw
        // for them.
        if (!isAdded() || statusPref == null) return;
        WireGuardManager.State state =
                WireGuardManager.get(requireContext()).getState();
        int textRes;
        switch (state) {
            case UP:
                textRes = R.string.wg_status_up;
                break;
            case CONNECTING:
                textRes = R.string.wg_status_connecting;
                break;
            // Any state other than UP or CONNECTING is shown as down.
            default:
                textRes = R.string.wg_status_down;
                break;
        }
        statusPref.setSummary(textRes);
    }

    /**
     * Returns null when the base URL or token is missing; otherwise a new enrollment that shares
     * this page's HTTP client and the application context.
     */
    private WireGuardEnrollment buildEnrollment() {
        PolicyManager policy = new PolicyManager(appContext);
        String base = policy.getBaseUrl();
        String token = policy.getDeviceToken();
        if (Strings.isNullOrEmpty(base) || Strings.isNullOrEmpty(token)) {
            return null;
        }
        return new WireGuardEnrollment(appContext, httpClient, base, token);
    }

    private void onVpnPermissionResult(ActivityResult result) {
        // Taken and cleared first, so a later result cannot replay it.
        Runnable pending = pendingEnableAction;
        pendingEnableAction = null;
        // Any result other than RESULT_OK, such as a back-press cancel, unchecks the switch and
        // drops the pending enable.
        if (result.getResultCode() != android.app.Activity.RESULT_OK) {
            Log.d(TAG, "VpnService.prepare denied by user; reverting toggle");
            if (enabledPref != null) {
                enabledPref.setChecked(false);
            }
            return;
        }
        if (pending != null) {
            pending.run();
        }
    }
}
