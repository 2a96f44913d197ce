/*
 * Runs as an hourly WorkManager job that fetches warnings and storms for the user's resolved
 * place. It notifies only for candidates whose keys are absent from the stored baseline for that
 * site, then replaces the baseline with the current keys. establishBaseline lets a caller record
 * the current set without notifying, so alerts already active at that moment do not fire later.
 * syncSchedule and doWork both keep the periodic job in step with preferences: it stays scheduled
 * only while alerts are enabled and at least one kind is selected, and is cancelled otherwise.
 */
package global.omemo.app.miniapps.weather;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import eu.pelnemex.conversations.Config;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** Periodically checks for new weather alerts and notifies about them. */
public final class WeatherAlertWorker extends Worker {
    private static final String TAG = Config.LOGTAG + "/weather-alerts";
    private static final String WORK_NAME = "weather_alerts";
    private static final long INTERVAL_MINUTES = 60L;

    public WeatherAlertWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /** Records the current candidates as the baseline without notifying. */
    public static void establishBaseline(Context context, WeatherClient.Report report,
                                         WeatherClient.StormWatch watch, WeatherAlertPrefs.Preference prefs,
                                         String siteLabel, double lat, double lon) {
        // The baseline is stored under siteKey(lat, lon), the same key doWork uses, so a later run
        // at a place with the same site key compares against this set.
        WeatherAlertPrefs.setBaseline(context, WeatherAlertPrefs.siteKey(lat, lon),
                keys(WeatherAlertRules.candidates(report, watch, prefs, siteLabel, lat, lon)));
    }

    private static Set<String> keys(List<WeatherAlertRules.Candidate> candidates) {
        // LinkedHashSet keeps the candidates' key-sorted order and collapses duplicate keys into
        // one entry.
        Set<String> out = new LinkedHashSet<>();
        for (WeatherAlertRules.Candidate c : candidates) out.add(c.key);
        return out;
    }

    /** Schedules hourly polling while connected and the battery is not low. */
    public static void schedule(Context context) {
        // WorkManager defers each run until the device is connected and the battery is not low, so
        // actual runs can be further apart than 60 minutes.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(true)
                .build();
        PeriodicWorkRequest work = new PeriodicWorkRequest.Builder(
                WeatherAlertWorker.class, INTERVAL_MINUTES, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build();
        // KEEP preserves an already-waiting schedule.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, work);
    }

    public static void cancel(Context context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME);
    }

    /** Schedules or cancels polling to match the current preferences. */
    public static void syncSchedule(Context context) {
        WeatherAlertPrefs.Preference prefs = WeatherAlertPrefs.load(context);
        // Both conditions are required, mirroring the check at the start of doWork.
        if (prefs.enabled && prefs.anySelected()) schedule(context);
        else cancel(context);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        WeatherAlertPrefs.Preference prefs = WeatherAlertPrefs.load(context);
        if (!prefs.enabled || !prefs.anySelected()) {
            cancel(context); // alerts are off, so drop the schedule
            return Result.success();
        }
        // The place is resolved on every run, so polling follows location changes.
        WeatherPrefs.Place place = WeatherPrefs.resolve(context);
        // With no place there is nothing to check; success avoids retries and leaves the baseline
        // untouched.
        if (place == null) return Result.success();
        final WeatherClient.Report report;
        final WeatherClient.StormWatch watch;
        // Both fetches share one try block, so a failure in either one discards the whole run and
        // asks WorkManager to retry with backoff; the baseline is not changed, so no new alert is
        // lost.
        try {
            report = WeatherClient.fetch(context, place.lat, place.lon);
            watch = WeatherClient.storms(context, place.lat, place.lon);
        } catch (Exception e) {
            Log.d(TAG, "weather alert check failed", e);
            return Result.retry();
        }
        String site = WeatherAlertPrefs.siteKey(place.lat, place.lon);
        Set<String> seen = WeatherAlertPrefs.baseline(context, site);
        List<WeatherAlertRules.Candidate> current = WeatherAlertRules.candidates(
                report, watch, prefs, place.label, place.lat, place.lon);
        // Notify only about candidates missing from the baseline, then adopt the current set.
        for (WeatherAlertRules.Candidate c : current) {
            if (!seen.contains(c.key)) {
                WeatherNotifier.alert(context, c.key, c.title, c.body);
            }
        }
        // Keys that have disappeared drop out of the baseline, so an alert that vanishes for one
        // run and then comes back is notified again.
        WeatherAlertPrefs.setBaseline(context, site, keys(current));
        return Result.success();
    }
}
