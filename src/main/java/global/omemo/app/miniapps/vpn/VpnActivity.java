/*
 * Drives a VPN screen whose power button brings a tunnel up or down, whose exit row picks an exit
 * node and whose switch turns strict exit on or off. Enrollment, exit selection, tunnel start and
 * tunnel stop run on one background thread, and their results return to the main thread through a
 * handler. There applyConfigMeta copies the server's exit list, chosen exit and strict flag into
 * the fields, the preferences and the views. The chosen exit id, its label and the strict flag are
 * kept in private preferences, so the screen shows the last choice before the server answers.
 * Connecting first needs a base URL and device token, and then the user's VPN consent if the
 * system asks for it; the deferred start runs from the permission result.
 */
package global.omemo.app.miniapps.vpn;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import co.silento.chat.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;

import eu.pelnemex.conversations.ui.XmppActivity;

import global.omemo.app.brand.BrandPalette;
import global.omemo.app.policy.PolicyManager;
import global.omemo.app.wireguard.WireGuardManager;
import global.omemo.app.wireguard.WireGuardService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * WireGuard VPN screen: power toggle, exit selection and strict-exit switch.
 */
public final class VpnActivity extends XmppActivity {

    /**
     * Preference file and keys that hold the chosen exit id, its shown label and the strict flag.
     */
    private static final String PREFS = "omemo_wireguard";
    private static final String KEY_EXIT_ID = "vpn_exit_id";
    private static final String KEY_EXIT_NAME = "vpn_exit_name";
    private static final String KEY_STRICT = "vpn_strict_exit";

    /**
     * A single worker runs network and tunnel calls one at a time in submission order, so an exit
     * change queued after a connect runs after it.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Worker results are posted here so views are only touched on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Exits from the last server answer. The list is empty until a config arrives, which makes
     * pickExit fetch one first.
     */
    private final List<VpnHub.Exit> exits = new ArrayList<>();
    private String selectedExitId = "";
    private String selectedExitName = "";
    private boolean strict;
    /**
     * Start action held while the system consent screen is open. It is set only in connect and
     * cleared in onVpnPermission.
     */
    private Runnable pendingConnect;

    private TextView statePill;
    private TextView statusText;
    private TextView subStatus;
    private TextView exitText;
    private ImageView power;
    private MaterialSwitch lockExit;

    /**
     * Registered as a field initializer so it exists before the activity starts, which the
     * activity result API requires.
     */
    private final ActivityResultLauncher<Intent> vpnPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onVpnPermission);

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vpn);
        findViewById(R.id.back_button).setOnClickListener(v -> finish());

        statePill = findViewById(R.id.vpn_state_pill);
        power = findViewById(R.id.vpn_power);
        statusText = findViewById(R.id.vpn_status);
        subStatus = findViewById(R.id.vpn_substatus);
        exitText = findViewById(R.id.vpn_endpoint);
        lockExit = findViewById(R.id.vpn_full_tunnel);

        // Saved choices are shown at once; a later server config replaces them.
        selectedExitId = prefs().getString(KEY_EXIT_ID, "");
        selectedExitName = prefs().getString(KEY_EXIT_NAME, "");
        strict = prefs().getBoolean(KEY_STRICT, false);

        power.setOnClickListener(v -> togglePower());
        findViewById(R.id.vpn_endpoint_row).setOnClickListener(v -> pickExit());
        lockExit.setChecked(strict);
        lockExit.setOnCheckedChangeListener((b, on) -> {
            // Only user taps count, so setChecked calls from applyConfigMeta or from a failed
            // strict change send no new request.
            if (b.isPressed()) {
                applyStrict(on);
            }
        });
    }

    @Override
    protected void refreshUiReal() {
    }

    @Override
    protected void onBackendConnected() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tunnel state and the saved exit label are read again on each resume, since they can
        // change while the screen is hidden.
        refreshStatus();
        refreshExitLabel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets a running task and queued ones finish, then releases the worker thread.
        io.shutdown();
    }

    // ---- Power ----

    private void togglePower() {
        // The manager's live state decides the action, not a local flag, so each tap follows the
        // real tunnel state.
        if (WireGuardManager.get(this).isUp()) {
            disconnect();
        } else {
            connect();
        }
    }

    private void connect() {
        final PolicyManager policy = new PolicyManager(this);
        // Without a base URL and device token there is nothing to enroll with, so only an error
        // toast is shown.
        if (TextUtils.isEmpty(policy.getBaseUrl()) || TextUtils.isEmpty(policy.getDeviceToken())) {
            toast(getString(R.string.wg_error_not_enrolled));
            return;
        }
        // prepare returns null once the app already holds VPN consent. Otherwise its intent opens
        // the system consent screen, and the start waits for the result.
        final Intent prepare = VpnService.prepare(this);
        if (prepare != null) {
            pendingConnect = this::startTunnel;
            vpnPermissionLauncher.launch(prepare);
            return;
        }
        startTunnel();
    }

    private void startTunnel() {
        // The connecting state is shown at once, before the background enrollment returns.
        setConnecting();
        // The service is started on the main thread before the worker brings the tunnel up.
        startService(new Intent(this, WireGuardService.class));
        io.execute(() -> {
            try {
                // Each connect enrolls again for a fresh config, and its peer brings the tunnel
                // up.
                final VpnHub.VpnConfig config = VpnHub.enroll(this);
                WireGuardManager.get(this).bringUp(config.peer);
                ui.post(() -> applyConfigMeta(config));
            } catch (final Exception e) {
                ui.post(() -> toast(getString(R.string.vpn_error_connect)));
            }
            // This post comes after the success or error post, so the handler runs it last and the
            // views end on the tunnel's final state.
            ui.post(this::refreshStatus);
        });
    }

    private void disconnect() {
        io.execute(() -> {
            try {
                // Errors while stopping are ignored; the refresh below still shows whatever state
                // the manager reports.
                WireGuardManager.get(this).bringDown();
            } catch (final Exception ignored) {
            }
            ui.post(this::refreshStatus);
        });
    }

    private void onVpnPermission(final ActivityResult result) {
        final Runnable proceed = pendingConnect;
        // Cleared before running so a later result cannot replay an old start.
        pendingConnect = null;
        // A denied or cancelled consent, or a result with no pending start, only redraws the
        // current state.
        if (result.getResultCode() == RESULT_OK && proceed != null) {
            proceed.run();
        } else {
            refreshStatus();
        }
    }

    private void refreshStatus() {
        // Any state other than UP or CONNECTING gets the off look.
        switch (WireGuardManager.get(this).getState()) {
            case UP:
                statePill.setText(R.string.vpn_state_on);
                statePill.setTextColor(0xFF43D17A);
                statusText.setText(R.string.vpn_status_connected);
                subStatus.setText(R.string.vpn_hint_tap_disconnect);
                power.setColorFilter(0xFF43D17A);
                break;
            case CONNECTING:
                setConnecting();
                break;
            default:
                statePill.setText(R.string.vpn_state_off);
                statePill.setTextColor(BrandPalette.accent());
                statusText.setText(R.string.vpn_status_disconnected);
                subStatus.setText(R.string.vpn_hint_tap_connect);
                power.setColorFilter(BrandPalette.textSecondary());
                break;
        }
    }

    private void setConnecting() {
        statePill.setText(R.string.vpn_state_connecting);
        statePill.setTextColor(0xFFF5B23E);
        statusText.setText(R.string.vpn_status_connecting);
        subStatus.setText(R.string.vpn_hint_connecting);
        power.setColorFilter(0xFFF5B23E);
    }

    // ---- Exit / IP ----

    private void pickExit() {
        // A cached exit list opens the dialog directly; otherwise enroll fetches one first.
        if (!exits.isEmpty()) {
            showExitDialog();
            return;
        }
        // This loading hint stays until refreshStatus replaces it, whether the load succeeds or
        // fails.
        subStatus.setText(R.string.vpn_exit_loading);
        io.execute(() -> {
            try {
                final VpnHub.VpnConfig config = VpnHub.enroll(this);
                ui.post(() -> {
                    applyConfigMeta(config);
                    refreshStatus();
                    // The load may end after a rotation closed this screen, which can show no dialog.
                    if (!isFinishing() && !isDestroyed()) showExitDialog();
                });
            } catch (final Exception e) {
                ui.post(() -> {
                    refreshStatus();
                    toast(getString(R.string.vpn_exits_unavailable));
                });
            }
        });
    }

    private void showExitDialog() {
        // Covers a config that arrived with no exits.
        if (exits.isEmpty()) {
            toast(getString(R.string.vpn_exits_unavailable));
            return;
        }
        final ArrayList<String> labels = new ArrayList<>();
        final ArrayList<String> ids = new ArrayList<>();
        // Row 0 is the automatic choice with an empty id, so labels and ids stay index-aligned,
        // with the exits shifted by one.
        labels.add(getString(R.string.vpn_exit_auto));
        ids.add("");
        for (final VpnHub.Exit exit : exits) {
            labels.add(exitLabel(exit));
            ids.add(exit.id);
        }
        // A saved id that is not in the list gives indexOf -1, which is clamped to 0 so automatic
        // is marked. For example, ids ["", "a", "b"] with "b" saved gives 2.
        final int current = Math.max(0, ids.indexOf(selectedExitId == null ? "" : selectedExitId));
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.vpn_exit_dialog_title)
                .setSingleChoiceItems(labels.toArray(new String[0]), current, (dialog, which) -> {
                    dialog.dismiss();
                    // Automatic stores an empty name, so refreshExitLabel shows the automatic
                    // label.
                    final String exitName = which == 0 ? "" : labels.get(which);
                    chooseExit(ids.get(which), exitName);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void chooseExit(final String id, final String name) {
        // The choice is saved and shown before the server answers. A successful reply then
        // overwrites it through applyConfigMeta.
        selectedExitId = id == null ? "" : id;
        selectedExitName = name == null ? "" : name;
        persist();
        refreshExitLabel();
        // Copies are taken on the main thread, so the worker sends the values as they were at this
        // tap.
        final String exitId = selectedExitId;
        final boolean strictValue = strict;
        io.execute(() -> {
            try {
                final VpnHub.VpnConfig config = VpnHub.selectExit(this, exitId, strictValue);
                ui.post(() -> {
                    applyConfigMeta(config);
                    // The confirmation toast only appears while the tunnel is up.
                    if (WireGuardManager.get(this).isUp()) {
                        toast(getString(R.string.vpn_exit_applied));
                    }
                });
            } catch (final Exception e) {
                ui.post(() -> toast(getString(R.string.vpn_error_connect)));
            }
        });
    }

    private void applyStrict(final boolean value) {
        // Kept so a failed request can restore the switch and the stored value.
        final boolean previous = strict;
        strict = value;
        persist();
        final String exitId = selectedExitId;
        io.execute(() -> {
            try {
                final VpnHub.VpnConfig config = VpnHub.selectExit(this, exitId, value);
                ui.post(() -> applyConfigMeta(config));
            } catch (final Exception e) {
                ui.post(() -> {
                    // Reverts the field, the preference and the switch. This setChecked is not a
                    // press, so no new request starts.
                    strict = previous;
                    persist();
                    lockExit.setChecked(strict);
                    toast(getString(R.string.vpn_error_connect));
                });
            }
        });
    }

    private void applyConfigMeta(final VpnHub.VpnConfig config) {
        // The server's answer replaces every exit and the whole selection.
        exits.clear();
        exits.addAll(config.exits);
        selectedExitId = config.selectedExitId == null ? "" : config.selectedExitId;
        strict = config.strict;
        // The name stays empty if the selected id matches no exit, which shows the automatic
        // label.
        selectedExitName = "";
        for (final VpnHub.Exit exit : exits) {
            if (exit.id.equals(selectedExitId)) {
                selectedExitName = exitLabel(exit);
                break;
            }
        }
        persist();
        // This setChecked does not trigger applyStrict, because the switch listener checks
        // isPressed.
        lockExit.setChecked(strict);
        refreshExitLabel();
    }

    private void refreshExitLabel() {
        exitText.setText(TextUtils.isEmpty(selectedExitName) ? getString(R.string.vpn_exit_auto) : selectedExitName);
    }

    private String exitLabel(final VpnHub.Exit exit) {
        // The label falls back from name to city to country code, so an exit with neither a name
        // nor a city shows its code.
        if (!TextUtils.isEmpty(exit.name)) {
            return exit.name;
        }
        return !TextUtils.isEmpty(exit.city) ? exit.city : exit.countryCode;
    }

    // ---- Persistence ----

    private void persist() {
        // apply writes asynchronously, so callers on the main thread don't wait on disk.
        prefs().edit()
                .putString(KEY_EXIT_ID, selectedExitId)
                .putString(KEY_EXIT_NAME, selectedExitName)
                .putBoolean(KEY_STRICT, strict)
                .apply();
    }

    private SharedPreferences prefs() {
        // Private mode limits the file to this app.
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    private void toast(final String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
