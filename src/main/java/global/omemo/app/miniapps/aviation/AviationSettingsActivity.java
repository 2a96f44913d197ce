/*
 * Settings screen for aviation alerts: each control writes the user's action to an
 * AviationAlertPreferences instance, then syncControls redraws the switch, status line and mute
 * button from the stored values. The preferences object is created in onCreate before any listener
 * is attached, and onResume re-syncs so the screen reflects changes made while it was away.
 */
package global.omemo.app.miniapps.aviation;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TextView;
import android.widget.Toast;

import co.silento.chat.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;

import eu.pelnemex.conversations.ui.XmppActivity;

public final class AviationSettingsActivity extends XmppActivity {
    private AviationAlertPreferences alertPreferences;
    private MaterialSwitch alertsEnabled;
    private TextView temporaryMuteStatus;
    private MaterialButton muteHourButton;

    @Override
    public void refreshUiReal() {
    }

    @Override
    public void onBackendConnected() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aviation_settings);
        alertPreferences = new AviationAlertPreferences(this);
        findViewById(R.id.aviation_settings_back).setOnClickListener(v -> finish());
        alertsEnabled = findViewById(R.id.aviation_settings_alerts_enabled);
        temporaryMuteStatus = findViewById(R.id.aviation_settings_mute_status);
        muteHourButton = findViewById(R.id.aviation_settings_mute_hour);
        MaterialButton dismissActiveButton = findViewById(R.id.aviation_settings_dismiss_active);

        // The new value is stored first, so the status line is rebuilt from the preference rather
        // than from the switch.
        alertsEnabled.setOnCheckedChangeListener((button, checked) -> {
            alertPreferences.setAlertsEnabled(checked);
            syncControls();
        });
        // One button toggles the mute: an active mute is cleared, otherwise alerts are muted for
        // an hour; syncControls then swaps the label.
        muteHourButton.setOnClickListener(v -> {
            if (alertPreferences.isTemporarilyMuted()) {
                alertPreferences.clearTemporaryMute();
            } else {
                alertPreferences.muteForOneHour();
            }
            syncControls();
        });
        dismissActiveButton.setOnClickListener(v -> {
            // The returned count only picks the toast text: zero gives the no-active-alerts
            // message, any other value the dismissed one.
            int count = alertPreferences.dismissActiveAlerts();
            Toast.makeText(
                    this,
                    count == 0
                            ? R.string.aviation_settings_no_active_alerts
                            : R.string.aviation_settings_active_alerts_dismissed,
                    Toast.LENGTH_SHORT
            ).show();
        });
        syncControls();
    }

    @Override
    public void onResume() {
        super.onResume();
        // syncControls dereferences the preferences, so it runs only once onCreate has assigned
        // them.
        if (alertPreferences != null) {
            syncControls();
        }
    }

    private void syncControls() {
        boolean enabled = alertPreferences.areAlertsEnabled();
        // setChecked is called only on a real difference; a programmatic change fires the switch
        // listener, which writes the same value back and syncs once more, after which the states
        // match.
        if (alertsEnabled.isChecked() != enabled) {
            alertsEnabled.setChecked(enabled);
        }
        // Alerts off outranks any mute; an active mute shows its end time in the device's
        // 12/24-hour format.
        if (!enabled) {
            temporaryMuteStatus.setText(R.string.aviation_settings_alerts_off_status);
        } else if (alertPreferences.isTemporarilyMuted()) {
            temporaryMuteStatus.setText(getString(
                    R.string.aviation_settings_muted_until,
                    DateFormat.getTimeFormat(this).format(alertPreferences.mutedUntilMillis())
            ));
        } else {
            temporaryMuteStatus.setText(R.string.aviation_settings_alerts_on_status);
        }
        // The label follows the mute state alone, so it can offer unmute even while alerts are
        // switched off.
        muteHourButton.setText(alertPreferences.isTemporarilyMuted()
                ? R.string.aviation_settings_unmute_now
                : R.string.aviation_settings_mute_one_hour);
    }
}
