/*
 * Stores the maritime alert on/off switch, a timed mute deadline and the sets of active and
 * dismissed alert keys in one private SharedPreferences file, and filters detector alerts against
 * them. An alert is identified only by vessel MMSI plus kind, so dismissing one hides any later
 * alert of that kind for that vessel while it stays active. visibleAlerts records the current
 * active list before filtering, and that recording drops dismissals whose alert is no longer
 * active, so an alert that clears and later returns shows again. Writes use apply, which commits
 * asynchronously.
 */
package global.omemo.app.miniapps.marine;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Local user preferences for maritime watch alerts.
 */
final class MarineAlertPreferences {
    /**
     * 3,600,000 ms, added to the current time by muteForOneHour.
     */
    static final long ONE_HOUR_MS = 60L * 60L * 1000L;

    private static final String PREFS = "marine_alert_preferences";
    private static final String KEY_ALERTS_ENABLED = "alerts_enabled";
    private static final String KEY_MUTED_UNTIL = "muted_until";
    private static final String KEY_ACTIVE = "active_alerts";
    private static final String KEY_DISMISSED = "dismissed_alerts";

    private final SharedPreferences prefs;

    public MarineAlertPreferences(Context context) {
        // The application context is used so the preferences object does not keep the calling
        // activity alive.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean areAlertsEnabled() {
        // Alerts count as enabled until false has been stored.
        return prefs.getBoolean(KEY_ALERTS_ENABLED, true);
    }

    public void setAlertsEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_ALERTS_ENABLED, enabled).apply();
    }

    public boolean isTemporarilyMuted() {
        long until = mutedUntilMillis();
        // An absent key reads as 0, so "never muted" takes the same path as an expired deadline;
        // only a real stored deadline is removed, so the plain unmuted case writes nothing.
        if (until <= System.currentTimeMillis()) {
            if (until != 0L) {
                prefs.edit().remove(KEY_MUTED_UNTIL).apply();
            }
            return false;
        }
        return true;
    }

    public boolean isMuted() {
        // Muted when the master switch is off or a mute deadline is still in the future.
        return !areAlertsEnabled() || isTemporarilyMuted();
    }

    public long mutedUntilMillis() {
        return prefs.getLong(KEY_MUTED_UNTIL, 0L);
    }

    public void muteForOneHour() {
        prefs.edit().putLong(KEY_MUTED_UNTIL, System.currentTimeMillis() + ONE_HOUR_MS).apply();
    }

    public void clearTemporaryMute() {
        prefs.edit().remove(KEY_MUTED_UNTIL).apply();
    }

    public void dismiss(VesselDeviationDetector.Alert alert) {
        if (alert == null) {
            return;
        }
        Set<String> dismissed = dismissedKeys();
        dismissed.add(key(alert));
        prefs.edit().putStringSet(KEY_DISMISSED, new HashSet<>(dismissed)).apply();
    }

    public int dismissActiveAlerts() {
        // Returns how many active keys were merged in, including ones already dismissed: with 3
        // active keys of which 1 was dismissed, it still returns 3.
        Set<String> active = new HashSet<>(prefs.getStringSet(KEY_ACTIVE, new HashSet<>()));
        if (active.isEmpty()) {
            return 0;
        }
        Set<String> dismissed = dismissedKeys();
        dismissed.addAll(active);
        prefs.edit().putStringSet(KEY_DISMISSED, new HashSet<>(dismissed)).apply();
        return active.size();
    }

    public List<VesselDeviationDetector.Alert> visibleAlerts(List<VesselDeviationDetector.Alert> active) {
        // Recording runs before the mute and empty checks, so the active and dismissed sets stay
        // current even while nothing is shown.
        recordActive(active);
        if (isMuted() || active == null || active.isEmpty()) {
            return new ArrayList<>();
        }
        Set<String> dismissed = dismissedKeys();
        ArrayList<VesselDeviationDetector.Alert> out = new ArrayList<>();
        for (VesselDeviationDetector.Alert alert : active) {
            // Example: a dismissed key "123:SPEED_ANOMALY" hides every active alert with that MMSI
            // and kind, whatever its summary.
            if (!dismissed.contains(key(alert))) {
                out.add(alert);
            }
        }
        return out;
    }

    public void recordActive(List<VesselDeviationDetector.Alert> active) {
        Set<String> activeKeys = new HashSet<>();
        if (active != null) {
            for (VesselDeviationDetector.Alert alert : active) {
                activeKeys.add(key(alert));
            }
        }
        Set<String> dismissed = dismissedKeys();
        // Dismissals for alerts no longer active are discarded; a null or empty list clears every
        // dismissal.
        dismissed.retainAll(activeKeys);
        prefs.edit()
                .putStringSet(KEY_ACTIVE, new HashSet<>(activeKeys))
                .putStringSet(KEY_DISMISSED, new HashSet<>(dismissed))
                .apply();
    }

    private Set<String> dismissedKeys() {
        // A copy is returned because the set from getStringSet must not be modified in place.
        return new HashSet<>(prefs.getStringSet(KEY_DISMISSED, new HashSet<>()));
    }

    private static String key(VesselDeviationDetector.Alert alert) {
        // MMSI and enum name joined by a colon, e.g. 123456789 with SPEED_ANOMALY gives
        // "123456789:SPEED_ANOMALY".
        return alert.mmsi + ":" + alert.kind.name();
    }
}
