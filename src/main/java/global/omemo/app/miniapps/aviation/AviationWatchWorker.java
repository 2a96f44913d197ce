/*
 * Runs as periodic background work: each run loads the watched flights, asks
 * OperationalHistoryClient for each aircraft's latest details, raises at most one alert per
 * flight, and writes the updated watches back to AviationWatchStore. For each flight, check()
 * first decides whether to query it at all and whether its signal counts as lost.
 * raiseIfNoteworthy() then compares the new position with the stored watch, and only after that is
 * the watch advanced with seen(). schedule, syncSchedule and cancel all manage one unique job
 * under WORK_NAME, so at most one periodic poller exists.
 */
package global.omemo.app.miniapps.aviation;

import android.content.Context;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import co.silento.chat.R;

import eu.pelnemex.conversations.Config;

import global.omemo.app.miniapps.shared.OperationalHistoryClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Periodically polls the flights being watched and raises alerts for emergency
 * squawks, arrivals, lost and reacquired signals and steep descents. Runs only
 * while something is watched and the network is connected.
 */
public final class AviationWatchWorker extends Worker {

    private static final String TAG = Config.LOGTAG + "/aviation-watch";
    /**
     * Shared by schedule() and cancel(), so both act on the same unique job.
     */
    private static final String WORK_NAME = "aviation_watch";

    /** The platform minimum for periodic work. */
    private static final long INTERVAL_MINUTES = 15;

    /** Watches not seen for longer than this are no longer polled. */
    private static final long ABANDON_MS = 12L * 3600_000L;

    /** Silence for longer than this is reported as a lost signal. */
    private static final long SIGNAL_LOST_MS = 40L * 60_000L;

    /** Descending at this rate or faster raises a descent alert. */
    private static final double DESCENT_ALERT_FPM = -3_000.0;

    public AviationWatchWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Context appContext = getApplicationContext();
        List<AviationWatchStore.Watch> watches = AviationWatchStore.list(appContext);
        if (watches.isEmpty()) {
            // Nothing to watch; stop polling.
            cancel(appContext);
            return Result.success();
        }

        // One instant is used for every age comparison in this run.
        long now = System.currentTimeMillis();
        // Holds one entry per watch, in the original order; a watch whose check throws is kept
        // with its old state.
        List<AviationWatchStore.Watch> updated = new ArrayList<>(watches.size());
        for (AviationWatchStore.Watch watch : watches) {
            try {
                updated.add(check(appContext, watch, now));
            } catch (RuntimeException e) {
                // One bad flight must not drop the rest on the floor.
                Log.d(TAG, "watch check failed for " + watch.callsign, e);
                updated.add(watch);
            }
        }
        AviationWatchStore.replaceAll(appContext, updated);
        return Result.success();
    }

    private AviationWatchStore.Watch check(
            Context context, AviationWatchStore.Watch watch, long now) {
        // Skipped flights are returned unchanged and never queried. For example, a watch last seen
        // 13 hours ago exceeds the 12-hour limit, and it stays skipped on later polls because its
        // stored time does not advance.
        if (watch.icao24.isEmpty() || now - watch.lastSeenMillis > ABANDON_MS) {
            return watch;
        }

        OperationalHistoryClient.AircraftDetails details =
                OperationalHistoryClient.fetchAircraftDetails(context, watch.icao24);
        if (details == null) {
            // No answer is not the same as a lost signal; keep the state as it is.
            Log.d(TAG, "no answer for " + watch.callsign + "; leaving state alone");
            return watch;
        }

        OperationalHistoryClient.Position position = details.lastPosition;
        // Age of the latest fix in milliseconds. A missing position or a non-positive timestamp
        // becomes Long.MAX_VALUE, so it is treated as lost.
        long lastSeen = position != null && position.recordedAtMillis > 0
                ? now - position.recordedAtMillis : Long.MAX_VALUE;

        if (position == null || lastSeen >= SIGNAL_LOST_MS) {
            // Reports once only, and only when the stored sighting is itself over 40 minutes old.
            // With a stored sighting 50 minutes ago, the body says 50 minutes, taken from the
            // watch rather than the fix.
            if (!watch.signalLostReported && watch.lastSeenMillis > 0
                    && now - watch.lastSeenMillis > SIGNAL_LOST_MS) {
                int minutes = (int) ((now - watch.lastSeenMillis) / 60_000);
                notifyAndRecord(context, watch.callsign, "SIGNAL_LOST",
                        context.getString(R.string.aviation_alert_signal_lost_title, watch.callsign),
                        context.getString(R.string.aviation_alert_signal_lost_body,
                                watch.callsign, minutes));
                // The returned watch carries signalLostReported, which blocks a repeat and later
                // lets raiseIfNoteworthy announce reacquisition.
                return watch.signalLost();
            }
            return watch;
        }

        // Must run before seen() so the comparisons use the previous squawk, flags and vertical
        // rate.
        raiseIfNoteworthy(context, watch, details, position, now);

        // The position's own timestamp is stored, not the poll time.
        return watch.seen(position, details.squawk, position.recordedAtMillis);
    }

    /** Label for an emergency squawk code, or null for any other code. */
    public static String emergencyLabel(Context context, String squawk) {
        if (squawk == null) {
            return null;
        }
        // Surrounding whitespace is ignored. Any other code, including an empty one, gives null.
        switch (squawk.trim()) {
            case "7700":
                return context.getString(R.string.aviation_squawk_distress);
            case "7600":
                return context.getString(R.string.aviation_squawk_radio_failure);
            case "7500":
                return context.getString(R.string.aviation_squawk_hijack);
            case "7400":
                return context.getString(R.string.aviation_squawk_lost_link);
            default:
                return null;
        }
    }

    private static String flightLevel(Double altitudeFt) {
        // A missing altitude is shown as a dash.
        return altitudeFt == null ? "—" : AviationFlightSheet.altitude(altitudeFt);
    }

    private void notifyAndRecord(
            Context context, String callsign, String kind, String title, String body) {
        // The alert is stored before the notification is posted, with its own timestamp rather
        // than the poll's.
        AviationWatchStore.recordAlert(context, new AviationWatchStore.AlertEntry(
                callsign, kind, body, System.currentTimeMillis()));
        AviationNotifier.alert(context, callsign, title, body);
    }

    private void raiseIfNoteworthy(
            Context context,
            AviationWatchStore.Watch watch,
            OperationalHistoryClient.AircraftDetails details,
            OperationalHistoryClient.Position position,
            long now) {
        // Emergency codes first: nothing else said in this poll matters as much.
        String emergency = emergencyLabel(context, details.squawk);
        // The branches return early, so at most one alert is raised per poll, in this order:
        // emergency, arrival, reacquired, descent. A repeated 7700 stays silent, but a change from
        // 7700 to 7600 alerts again.
        if (emergency != null && !details.squawk.equals(watch.lastSquawk)) {
            notifyAndRecord(context, watch.callsign, "EMERGENCY",
                    context.getString(R.string.aviation_alert_emergency_title,
                            watch.callsign, details.squawk),
                    context.getString(R.string.aviation_alert_emergency_body,
                            watch.callsign, emergency, details.squawk));
            return;
        }

        // Skipped while arrivalReported is set on the watch.
        if (position.onGround && !watch.arrivalReported) {
            notifyAndRecord(context, watch.callsign, "ARRIVED",
                    context.getString(R.string.aviation_alert_arrived_title, watch.callsign),
                    context.getString(R.string.aviation_alert_arrived_body, watch.callsign));
            return;
        }

        // Only reached with a fresh position, so a flight flagged as lost that reports again gets
        // a reacquired alert with its current altitude.
        if (watch.signalLostReported) {
            notifyAndRecord(context, watch.callsign, "REACQUIRED",
                    context.getString(R.string.aviation_alert_reacquired_title, watch.callsign),
                    context.getString(R.string.aviation_alert_reacquired_body,
                            watch.callsign, flightLevel(position.altitudeFt)));
            return;
        }

        // Alert on the crossing, not on every poll that finds it.
        if (position.verticalFpm != null
                && position.verticalFpm <= DESCENT_ALERT_FPM
                && !position.onGround
                && watch.lastVerticalFpm > DESCENT_ALERT_FPM) {
            notifyAndRecord(context, watch.callsign, "DESCENT",
                    context.getString(R.string.aviation_alert_descent_title, watch.callsign),
                    context.getString(R.string.aviation_alert_descent_body,
                            watch.callsign,
                            flightLevel(position.altitudeFt),
                            String.format(Locale.US, "%,.0f", position.verticalFpm)));
        }
    }

    public static void schedule(Context context) {
        // Work waits for a connected network and a battery that is not low.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(true)
                .build();

        // Repeats every 15 minutes once the constraints allow.
        PeriodicWorkRequest request =
                new PeriodicWorkRequest.Builder(
                        AviationWatchWorker.class, INTERVAL_MINUTES, TimeUnit.MINUTES)
                        .setConstraints(constraints)
                        .build();

        // KEEP: scheduling again must not reset the interval.
        WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    /**
     * Schedules polling when something is watched and cancels it when nothing
     * is. Calling this again is harmless.
     */
    public static void syncSchedule(Context context) {
        // Safe to call after every change to the watch list.
        if (AviationWatchStore.count(context) > 0) {
            schedule(context);
        } else {
            cancel(context);
        }
    }

    public static void cancel(Context context) {
        // Also called from doWork when the list is empty, which stops future runs until schedule()
        // enqueues the job again.
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME);
    }
}
