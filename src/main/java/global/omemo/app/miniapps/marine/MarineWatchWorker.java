package global.omemo.app.miniapps.marine;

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
 * Periodic vessel watch. Every ~20 minutes, for each watched vessel, fetch its
 * newest contact via {@link OperationalHistoryClient}. If it reported since the
 * last check, record the new fix (notifying "back" if it had gone silent);
 * otherwise, if its last reported speed was underway (> 0.5 kn) and it has been
 * silent for at least 45 min, notify the silence ("went dark") and mark it silent.
 *
 * Each vessel notifies at most once per outage thanks to the `silent` flag,
 * which clears the moment the vessel reports again. The periodic work cancels
 * itself when no vessel is watched.
 */
public final class MarineWatchWorker extends Worker {

    private static final String TAG = Config.LOGTAG + "/marine-watch";
    private static final String WORK_NAME = "marine_watch";

    /** Periodic interval. Each tick wakes the radio to fetch vessel details, so stay relaxed. */
    private static final long INTERVAL_MINUTES = 20;

    /** Silence of 45 min after an underway report counts as a genuine gap. */
    private static final long SILENT_AFTER_MS = 45L * 60 * 1000;

    /** A vessel is "underway" when its last reported speed is above this many knots. */
    private static final double UNDERWAY_SOG_KN = 0.5;

    /** Stop polling a vessel that has not reported for this long (7 days). */
    private static final long ABANDON_MS = 7L * 24 * 60 * 60 * 1000;

    public MarineWatchWorker(final Context context, final WorkerParameters params) {
        super(context, params);
    }

    public static void cancel(final Context context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME);
    }

    /**
     * One watch entry against fresh vessel details → the updated entry, firing
     * "went dark"/"back" notifications as the state flips.
     */
    private MarineWatchStore.Watch check(
            final Context context,
            final MarineWatchStore.Watch watch,
            final long nowMillis) {
        // Give up on a vessel that never reports back after a week.
        if (watch.lastSeenMillis > 0 && nowMillis - watch.lastSeenMillis > ABANDON_MS) {
            // Once seven days pass since the last fix, the entry is returned unchanged without a
            // fetch. Only a fetch moves lastSeenMillis, so an abandoned entry stays abandoned.
            // Entries with lastSeenMillis 0 are never abandoned.
            return watch;
        }
        final OperationalHistoryClient.VesselDetails details =
                OperationalHistoryClient.fetchVesselDetails(context, watch.mmsi);
        if (details == null) {
            return watch; // details unavailable — retry next tick, keep state
        }
        // Only a strictly newer, positive report time counts as contact. A repeat of the stored
        // time falls through to the silence check.
        if (details.recordedAtMillis > 0 && details.recordedAtMillis > watch.lastSeenMillis) {
            if (watch.silent) {
                // The reported outage runs from the last stored fix to now, not to the new report
                // time. For example, a last fix 3 h ago gives "3h".
                notifyBack(context, watch, nowMillis - watch.lastSeenMillis);
            }
            return watch.withContact(details.recordedAtMillis, details.sogKn, null);
        }
        // No new report — check the dark condition against the last known
        // report time.
        final long lastReport = watch.lastSeenMillis > 0
                ? watch.lastSeenMillis : details.recordedAtMillis;
        // A non-positive report time leaves nothing to measure silence from, so no alert fires.
        if (lastReport > 0) {
            final long silentMs = nowMillis - lastReport;
            final boolean wasUnderway = watch.lastSogKn != null && watch.lastSogKn > UNDERWAY_SOG_KN;
            // The silent flag limits this to one alert per outage. Example: a last report of 5 kn
            // 50 min ago alerts with "50m". At 44 min nothing fires, and the next tick about 20
            // min later catches it.
            if (!watch.silent && wasUnderway && silentMs >= SILENT_AFTER_MS) {
                notifySilent(context, watch, silentMs);
                return watch.withSilent(true);
            }
        }
        return watch;
    }

    /** Operator-facing duration: "30s", "45m", "2h", "3d". */
    public static String duration(final long millis) {
        // Units truncate and negatives clamp to 0: 90 000 ms gives "1m", 47 h gives "47h", 48 h
        // gives "2d", −5 s gives "0s".
        final long s = Math.max(0, millis) / 1000;
        if (s < 60) return s + "s";
        final long m = s / 60;
        if (m < 60) return m + "m";
        final long h = m / 60;
        if (h < 48) return h + "h";
        return (h / 24) + "d";
    }

    private void notifyBack(final Context context, final MarineWatchStore.Watch watch, final long silentMs) {
        MarineNotifier.alert(
                context,
                watch.mmsi,
                "back",
                context.getString(R.string.marine_watch_notify_back_title_fmt, watch.label()),
                context.getString(R.string.marine_watch_notify_back_body_fmt, duration(silentMs)));
    }

    private void notifySilent(final Context context, final MarineWatchStore.Watch watch, final long silentMs) {
        MarineNotifier.alert(
                context,
                watch.mmsi,
                "silent",
                context.getString(R.string.marine_watch_notify_silent_title_fmt, watch.label()),
                context.getString(R.string.marine_watch_notify_silent_body_fmt,
                        duration(silentMs), speed(watch.lastSogKn)));
    }

    /** Enqueue the periodic watch check — one OS-scheduled wake roughly every 20 min. */
    public static void schedule(final Context context) {
        // While offline or on low battery, the run is deferred, not skipped.
        final Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(true)
                .build();
        final PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                MarineWatchWorker.class, INTERVAL_MINUTES, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build();
        // KEEP leaves an already enqueued request untouched. Repeated calls therefore don't reset
        // the period, and a changed interval or set of constraints only takes effect after cancel.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    public static String speed(final Double knots) {
        // Locale.US keeps a dot as the decimal separator, e.g. 12.34 gives "12.3 kn". A null speed
        // prints an em dash.
        return knots == null ? "—" : String.format(Locale.US, "%.1f kn", knots);
    }

    /** Align scheduling with watch-list emptiness: schedule when watching, cancel when not. */
    public static void syncSchedule(final Context context) {
        if (MarineWatchStore.count(context) > 0) {
            schedule(context);
        } else {
            cancel(context);
        }
    }

    @Override
    public Result doWork() {
        final Context context = getApplicationContext();
        final List<MarineWatchStore.Watch> watched = MarineWatchStore.list(context);
        if (watched.isEmpty()) {
            cancel(context); // nothing left to watch
            return Result.success();
        }
        // One timestamp serves the whole pass, so every entry is judged against the same now.
        final long now = System.currentTimeMillis();
        final List<MarineWatchStore.Watch> updated = new ArrayList<>();
        for (final MarineWatchStore.Watch watch : watched) {
            try {
                updated.add(check(context, watch, now));
            } catch (final RuntimeException e) {
                // Worker must never crash; keep the entry as is and retry next tick.
                Log.d(TAG, "watch check failed for " + watch.mmsi, e);
                updated.add(watch);
            }
        }
        // The list is written back in full, including unchanged and failed entries, so no entry is
        // dropped.
        MarineWatchStore.replaceAll(context, updated);
        // This always reports success, so failures wait for the next period rather than
        // WorkManager backoff.
        return Result.success();
    }
}
