/*
 * Settings screen where the user turns maritime alerts off, mutes them for an hour or lifts the
 * mute, and dismisses all active alerts, all through MarineAlertPreferences. Each control writes
 * its preference and then calls syncControls, which rereads stored state and redraws the switch,
 * the status text and the mute button label. onResume syncs again, so an expired mute or a change
 * made elsewhere shows on return. The two XmppActivity hooks do nothing here.
 */
package global.omemo.app.miniapps.marine;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TextView;
import android.widget.Toast;

import co.silento.chat.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;

import eu.pelnemex.conversations.ui.XmppActivity;

public final class MarineSettingsActivity extends XmppActivity {
    private MarineAlertPreferences alertPreferences;
    private MaterialSwitch alertsEnabled;
    private TextView temporaryMuteStatus;
    private MaterialButton muteHourButton;

    @Override
    public void refreshUiReal() {}

    @Override
    public void onBackendConnected() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_marine_settings);
        // Must exist before any listener or syncControls runs.
        alertPreferences = new MarineAlertPreferences(this);

        findViewById(R.id.marine_settings_back).setOnClickListener(view -> finish());
        alertsEnabled = findViewById(R.id.marine_settings_alerts_enabled);
        temporaryMuteStatus = findViewById(R.id.marine_settings_mute_status);
        muteHourButton = findViewById(R.id.marine_settings_mute_hour);
        MaterialButton dismissActive = findViewById(R.id.marine_settings_dismiss_active);

        // When syncControls changes the switch this listener fires, stores the same value and
        // syncs once more; the equality check there stops the loop.
        alertsEnabled.setOnCheckedChangeListener((button, enabled) -> {
            alertPreferences.setAlertsEnabled(enabled);
            syncControls();
        });
        muteHourButton.setOnClickListener(view -> {
            // One button toggles the mute: if muted it unmutes, otherwise it mutes from now, e.g.
            // pressed at 14:00 it mutes until 15:00.
            if (alertPreferences.isTemporarilyMuted()) {
                alertPreferences.clearTemporaryMute();
            } else {
                alertPreferences.muteForOneHour();
            }
            syncControls();
        });
        dismissActive.setOnClickListener(view -> {
            // The count includes active alerts that were already dismissed, so the toast reports
            // zero only when none are active.
            int dismissed = alertPreferences.dismissActiveAlerts();
            Toast.makeText(this, dismissed == 0
                            ? R.string.marine_settings_no_active_alerts
                            : R.string.marine_settings_active_alerts_dismissed,
                    Toast.LENGTH_SHORT).show();
        });

        syncControls();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (alertPreferences != null) syncControls();
    }

    private void syncControls() {
        boolean enabled = alertPreferences.areAlertsEnabled();
        if (alertsEnabled.isChecked() != enabled) {
            alertsEnabled.setChecked(enabled);
        }
        // The "off" status wins over a timed mute, but the stored mute deadline is kept.
        if (!enabled) {
            temporaryMuteStatus.setText(R.string.marine_settings_alerts_off_status);
        } else if (alertPreferences.isTemporarilyMuted()) {
            // The time is shown in the device's 12- or 24-hour format.
            String time = DateFormat.getTimeFormat(this)
                    .format(alertPreferences.mutedUntilMillis());
            temporaryMuteStatus.setText(getString(
                    R.string.marine_settings_muted_until, time));
        } else {
            temporaryMuteStatus.setText(R.string.marine_settings_alerts_on_status);
        }
        // The label follows only the timed mute, so the button still toggles it while alerts are
        // switched off.
        muteHourButton.setText(alertPreferences.isTemporarilyMuted()
                ? R.string.marine_settings_unmute_now
                : R.string.marine_settings_mute_one_hour);
    }
}
