package global.omemo.app.fleet;

import android.content.Context;
import android.util.Log;

import eu.pelnemex.conversations.Config;

import global.omemo.app.policy.PolicyManager;

/**
 * The customer fleet tracker's background side: whether this device's position reporting runs,
 * as the portal's policy says (customer_fleet_tracker_enabled).
 */
public final class FleetTracker {

    private static final String PREFS = "fleet_tracker";

    private FleetTracker() {}

    /** Follows the policy: records whether background reporting is on, and logs each change. */
    public static void maybeStartOrStopBackgroundService(Context context) {
        final boolean enabled = new PolicyManager(context).isCustomerFleetTrackerEnabled();
        final android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean("background", false) == enabled) return;
        prefs.edit().putBoolean("background", enabled).apply();
        Log.d(Config.LOGTAG, "fleet tracker background reporting " + (enabled ? "on" : "off"));
    }
}
