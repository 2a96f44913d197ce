package global.omemo.app.fleet;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import global.omemo.app.policy.PolicyManager;

/**
 * The customer fleet tracker's background side: this device's position reporting
 * (FleetReportingService) runs while the portal's policy says so (customer_fleet_tracker_enabled).
 */
public final class FleetTracker {

    private FleetTracker() {}

    /** Follows the policy: starts the background position reporting when it is on, stops it when it is off. */
    public static void maybeStartOrStopBackgroundService(Context context) {
        final Intent service = new Intent(context, FleetReportingService.class);
        if (new PolicyManager(context).isCustomerFleetTrackerEnabled()) {
            ContextCompat.startForegroundService(context, service);
        } else {
            context.stopService(service);
        }
    }
}
