/*
 * Keeps alert display settings in app-private SharedPreferences: a global enabled flag, a
 * temporary mute deadline, and string sets of active and dismissed alert keys. A key combines an
 * aircraft's icao24 with the alert kind. A dismissal therefore hides that kind for that aircraft
 * until it stops being reported. visibleAlerts first records the current list as the active set,
 * which drops dismissals for alerts that are no longer active. It then filters by mute state and
 * by the remaining dismissals. dismissActiveAlerts works from whatever active set recordActive
 * last wrote.
 */
package global.omemo.app.miniapps.aviation;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class AviationAlertPreferences {
    /**
     * 60 × 60 × 1000 = 3,600,000 ms, used as the length of a temporary mute.
     */
    static final long ONE_HOUR_MS = 60L * 60L * 1000L;

    private static final String PREFS = "aviation_alert_preferences";
    private static final String KEY_ALERTS_ENABLED = "alerts_enabled";
    private static final String KEY_MUTED_UNTIL = "muted_until";
    private static final String KEY_DISMISSED = "dismissed_alerts";
    private static final String KEY_ACTIVE = "active_alerts";

    private final SharedPreferences prefs;

    public AviationAlertPreferences(Context context) {
        // Using the application context keeps this object from holding on to an activity.
        prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean areAlertsEnabled() {
        // Defaults to true, so alerts are on until they are explicitly disabled.
        return prefs.getBoolean(KEY_ALERTS_ENABLED, true);
    }

    public void setAlertsEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_ALERTS_ENABLED, enabled).apply();
    }

    public boolean isTemporarilyMuted() {
        // A stored value of 0 means no mute deadline; an expired deadline is removed lazily here
        // rather than when it passes.
        long until = mutedUntilMillis();
        // Example: muted at time T means until T + 3,600,000, so a check at T + 3,600,001 returns
        // false and removes the key.
        if (until <= System.currentTimeMillis()) {
            if (until != 0L) {
                prefs.edit().remove(KEY_MUTED_UNTIL).apply();
            }
            return false;
        }
        return true;
    }

    public long mutedUntilMillis() {
        return prefs.getLong(KEY_MUTED_UNTIL, 0L);
    }

    public boolean isMuted() {
        return !areAlertsEnabled() || isTemporarilyMuted();
    }

    public void muteForOneHour() {
        // Calling this again restarts the hour from now instead of extending the old deadline.
        prefs.edit().putLong(KEY_MUTED_UNTIL, System.currentTimeMillis() + ONE_HOUR_MS).apply();
    }

    public void clearTemporaryMute() {
        prefs.edit().remove(KEY_MUTED_UNTIL).apply();
    }

    /**
     * A null list counts as empty, which clears both the active set and every dismissal.
     */
    public void recordActive(List<DeviationDetector.Alert> active) {
        HashSet<String> activeKeys = new HashSet<String>();
        if (active != null) {
            for (DeviationDetector.Alert alert : active) {
                activeKeys.add(key(alert));
            }
        }
        Set<String> dismissed = dismissedKeys();
        // Keeping only dismissed keys that are still active lets an alert that clears and later
        // recurs show again.
        dismissed.retainAll(activeKeys);
        prefs.edit()
                .putStringSet(KEY_ACTIVE, new HashSet<String>(activeKeys))
                .putStringSet(KEY_DISMISSED, new HashSet<String>(dismissed))
                .apply();
    }

    public List<DeviationDetector.Alert> visibleAlerts(List<DeviationDetector.Alert> alerts) {
        // Recording happens before the mute check, so the active and dismissed sets stay current
        // even while alerts are hidden.
        recordActive(alerts);
        if (isMuted() || alerts == null || alerts.isEmpty()) {
            return new ArrayList<DeviationDetector.Alert>();
        }
        Set<String> dismissed = dismissedKeys();
        ArrayList<DeviationDetector.Alert> visible = new ArrayList<DeviationDetector.Alert>();
        for (DeviationDetector.Alert alert : alerts) {
            if (!dismissed.contains(key(alert))) {
                visible.add(alert);
            }
        }
        return visible;
    }

    public void dismiss(DeviationDetector.Alert alert) {
        if (alert == null) return;
        Set<String> dismissed = dismissedKeys();
        dismissed.add(key(alert));
        prefs.edit().putStringSet(KEY_DISMISSED, new HashSet<String>(dismissed)).apply();
    }

    /**
     * Returns the size of the active set, including keys that were already dismissed: active {A,
     * B} with dismissed {A} returns 2.
     */
    public int dismissActiveAlerts() {
        HashSet<String> active = new HashSet<String>(
                prefs.getStringSet(KEY_ACTIVE, new HashSet<String>()));
        if (active.isEmpty()) {
            return 0;
        }
        Set<String> dismissed = dismissedKeys();
        dismissed.addAll(active);
        prefs.edit().putStringSet(KEY_DISMISSED, new HashSet<String>(dismissed)).apply();
        return active.size();
    }

    /**
     * Returns a copy so callers can add or remove keys before writing it back.
     */
    private Set<String> dismissedKeys() {
        return new HashSet<String>(prefs.getStringSet(KEY_DISMISSED, new HashSet<String>()));
    }

    private static String key(DeviationDetector.Alert alert) {
        // Example: icao24 "abc123" with kind LOSS_OF_SIGNAL gives "abc123:LOSS_OF_SIGNAL", and a
        // null icao24 gives ":LOSS_OF_SIGNAL"; alerts with the same aircraft and kind share one
        // key.
        return (alert.icao24 == null ? "" : alert.icao24) + ':' + alert.kind.name();
    }
}
