package global.omemo.app.miniapps.weather;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persisted settings for the severe-weather alerts: the on/off flag, the
 * per-severity choices, and baseline sets of items already notified.
 */
public final class WeatherAlertPrefs {

    /**
     * These file and key names are persisted. Renaming any of them loses values already saved.
     */
    private static final String PREFS = "weather_alert_prefs";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_HURRICANES = "hurricanes";
    private static final String KEY_STORMS = "tropical_storms";
    private static final String KEY_DEPRESSIONS = "depressions";
    private static final String KEY_WARNINGS = "warnings";

    private WeatherAlertPrefs() {}

    /** Immutable snapshot of the alert configuration. */
    public static final class Preference {
        public final boolean enabled;
        public final boolean hurricanes;
        public final boolean tropicalStorms;
        public final boolean depressions;
        public final boolean warnings;

        public Preference(boolean enabled, boolean hurricanes,
                          boolean tropicalStorms, boolean depressions, boolean warnings) {
            this.enabled = enabled;
            this.hurricanes = hurricanes;
            this.tropicalStorms = tropicalStorms;
            this.depressions = depressions;
            this.warnings = warnings;
        }

        /** True if at least one severity is selected. */
        public boolean anySelected() {
            return hurricanes || tropicalStorms || depressions || warnings;
        }
    }

    public static Preference load(Context ctx) {
        SharedPreferences sp = prefs(ctx);
        // These defaults apply until the first save. Alerts start off, but three of the four
        // severities start selected.
        return new Preference(
                sp.getBoolean(KEY_ENABLED, false),
                // Hurricanes on by default.
                sp.getBoolean(KEY_HURRICANES, true),
                // Named tropical storms also default on.
                sp.getBoolean(KEY_STORMS, true),
                // Tropical depressions default off.
                sp.getBoolean(KEY_DEPRESSIONS, false),
                // Severe weather warnings on by default.
                sp.getBoolean(KEY_WARNINGS, true));
    }

    public static void save(Context ctx, Preference p) {
        // All five flags are written together. apply() commits in memory at once and writes to
        // disk in the background.
        prefs(ctx).edit()
                .putBoolean(KEY_ENABLED, p.enabled)
                .putBoolean(KEY_HURRICANES, p.hurricanes)
                .putBoolean(KEY_STORMS, p.tropicalStorms)
                .putBoolean(KEY_DEPRESSIONS, p.depressions)
                .putBoolean(KEY_WARNINGS, p.warnings)
                .apply();
    }

    // --- Diff baseline -----------------------------------------------------
    // Sets of already-notified items, stored under caller-supplied keys.

    /** Last-notified set for the given baseline key, or an empty set if none yet. */
    public static java.util.Set<String> baseline(Context ctx, String key) {
        // The stored set is copied because the instance returned by getStringSet must not be
        // modified. The empty set for a missing key is immutable, so callers must not add to it.
        java.util.Set<String> s = prefs(ctx).getStringSet(key, null);
        return s == null ? java.util.Collections.<String>emptySet()
                : new java.util.LinkedHashSet<>(s);
    }

    /** Record the current set as the last-notified baseline. */
    public static void setBaseline(Context ctx, String key, java.util.Set<String> values) {
        prefs(ctx).edit()
                .putStringSet(key, new java.util.LinkedHashSet<>(values))
                .apply();
    }

    /** Remove every site baseline, i.e. every key under {@link #SIGNATURE_PREFIX}. */
    public static void clearBaselines(Context ctx) {
        SharedPreferences sp = prefs(ctx);
        SharedPreferences.Editor editor = sp.edit();
        // Only keys with the signature prefix are removed. The on/off and severity flags stay, and
        // so do baselines saved with setBaseline under keys that lack the prefix.
        for (String key : sp.getAll().keySet()) {
            if (key.startsWith(SIGNATURE_PREFIX)) editor.remove(key);
        }
        editor.apply();
    }

    /** Prefix of the site baseline keys built by {@link #siteKey}. */
    private static final String SIGNATURE_PREFIX = "signature:";

    /** Baseline key for a site, its coordinates rounded to two decimals. */
    public static String siteKey(double siteLat, double siteLon) {
        // Locale.US keeps the decimal point as "." in every locale. For example, 18.4655, -66.1057
        // gives "signature:18.47,-66.11", so sites that round to the same pair share one baseline.
        return SIGNATURE_PREFIX + String.format(java.util.Locale.US, "%.2f,%.2f", siteLat, siteLon);
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
