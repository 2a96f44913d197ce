/*
 * Keeps a foreground service alive while a run is active and sends one location fix per cycle to
 * the server for that run. Scheduling happens on the main looper: tick hands captureOnWorker to a
 * single background thread and re-posts itself, so captures run one at a time and never on the
 * main thread. The worker reads the active run from RunDb, picks a provider, gets a fix and passes
 * it to RunClient.postLocation. Callers use the static start and stop helpers, whose intents
 * onStartCommand handles.
 */
package global.omemo.app.miniapps.run;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import co.silento.chat.R;

import java.time.Instant;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Foreground service that posts the device location for the active run every
 * {@link #INTERVAL_MS}. It stops itself when there is no active run with a server id or
 * when location permission is missing.
 */
public class RunLocationService extends Service {

    /**
     * 45 seconds between captures; with the 1.5 s first delay set in onStartCommand, captures
     * start at about 1.5 s, 46.5 s, 91.5 s and so on.
     */
    private static final long INTERVAL_MS = 45_000L;
    /**
     * Must match between ensureChannel, which creates the channel, and the notification built in
     * startInForeground.
     */
    private static final String CHANNEL_ID = "omemo_run_tracker";
    /**
     * Fixed id, so each startInForeground call replaces the same notification rather than adding
     * another.
     */
    private static final int NOTIFICATION_ID = 20995;

    /**
     * Any intent that is not ACTION_STOP, including the null intent of a sticky restart, is
     * handled as a start.
     */
    static final String ACTION_START = "global.omemo.run.LOCATION_START";
    static final String ACTION_STOP = "global.omemo.run.LOCATION_STOP";

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Single worker thread, so a slow capture (up to 8 s waiting for a fix plus the post) delays
     * the next queued capture instead of overlapping it.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Keeps a repeated start command from launching a second tick loop; read and written only on
     * the main thread.
     */
    private boolean running = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ensureChannel(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        // Runs on every start command, so each startForegroundService call is answered by a
        // startForeground call.
        startInForeground();
        if (!running) {
            running = true;
            ui.postDelayed(this::tick, 1500);
        }
        // START_STICKY lets the system recreate the service after it is killed; that restart
        // arrives with a null intent and resumes tracking.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending ticks are removed first so nothing new is scheduled; shutdownNow then interrupts
        // a worker that may be blocked in queue.poll.
        ui.removeCallbacksAndMessages(null);
        io.shutdownNow();
        running = false;
    }

    /**
     * Runs on the main looper and re-posts itself, so the loop continues until running is cleared
     * or onDestroy removes the callbacks.
     */
    private void tick() {
        if (!running) return;
        io.execute(this::captureOnWorker);
        ui.postDelayed(this::tick, INTERVAL_MS);
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runs on the io thread and repeats the run and permission check every cycle, so an ended run
     * stops the service at the next capture; stopNow is posted to the main handler.
     */
    private void captureOnWorker() {
        Run row = RunDb.get(getApplicationContext()).getActiveRun();
        String runId = row == null ? null : row.serverId;
        if (runId == null || runId.isEmpty() || !hasLocationPermission()) {
            // The run has no server id, or we lost runtime location permission — stop
            // rather than POSTing an invalid id.
            ui.post(this::stopNow);
            return;
        }
        captureAndPost(runId);
    }

    /**
     * With an unbounded queue the offer always succeeds; a null fix is skipped, so a poll waiting
     * on the queue runs to its timeout.
     */
    static void offerLocation(LinkedBlockingQueue<Location> queue, Location location) {
        if (location != null) {
            queue.offer(location);
        }
    }

    /**
     * Returns without posting when location is off, neither provider is enabled or no fix arrives;
     * the next tick tries again.
     */
    private void captureAndPost(String runId) {
        final android.location.LocationManager lm = (android.location.LocationManager)
                getSystemService(Context.LOCATION_SERVICE);
        if (lm == null || !LocationManagerCompat.isLocationEnabled(lm)) return;

        // GPS is preferred: GPS off and network on gives NETWORK_PROVIDER, both off gives null.
        final String provider = lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
                ? android.location.LocationManager.GPS_PROVIDER
                : (lm.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)
                ? android.location.LocationManager.NETWORK_PROVIDER : null);
        if (provider == null) return;

        try {
            Location loc;
            if (Build.VERSION.SDK_INT >= 30) {
                // Wait up to 8 seconds for a current fix from the chosen provider.
                LinkedBlockingQueue<Location> queue = new LinkedBlockingQueue<>();
                // Runnable::run runs the callback directly on the thread that delivers it, and the
                // queue hands the fix to this blocked worker.
                LocationManagerCompat.getCurrentLocation(lm, provider, (CancellationSignal) null,
                        Runnable::run,
                        location -> offerLocation(queue, location));
                // Returns null when no fix arrives in time, which ends the cycle at the null check
                // below.
                loc = queue.poll(8, TimeUnit.SECONDS);
            } else {
                // No new fix is requested here, so the cached fix may be older than one interval.
                loc = lm.getLastKnownLocation(provider);
            }
            if (loc == null) return;
            // A fix time of 0 is replaced by the current clock; any other time is sent unchanged.
            long fixAt = loc.getTime() == 0L ? System.currentTimeMillis() : loc.getTime();
            Float accuracy = loc.hasAccuracy() ? loc.getAccuracy() : null;
            final double lat = loc.getLatitude();
            final double lon = loc.getLongitude();
            Float accF = accuracy;
            // Instant.toString gives an ISO-8601 UTC timestamp ending in Z.
            String observedAt = Instant.ofEpochMilli(fixAt).toString();
            try {
                // Post failures are swallowed so the worker keeps running; the next tick posts a
                // fresh fix for the same run.
                RunClient.postLocation(getApplicationContext(), runId, lat, lon, accF, observedAt);
            } catch (Exception ignored) {
            }
        } catch (SecurityException ignored) {
            // Permission not granted — stop the service.
            ui.post(this::stopNow);
        } catch (InterruptedException e) {
            // Restores the interrupt flag set by shutdownNow in onDestroy; the worker then ends
            // without posting.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Called on the main thread, directly from startInForeground or posted from the worker;
     * stopSelf leads to onDestroy, which ends the tick loop.
     */
    private void stopNow() {
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    public static void start(Context c) {
        // The channel is created before startInForeground builds its notification.
        ensureChannel(c);
        Intent i = new Intent(c, RunLocationService.class);
        i.setAction(ACTION_START);
        if (Build.VERSION.SDK_INT >= 26) {
            c.startForegroundService(i);
        } else {
            c.startService(i);
        }
    }

    /**
     * Uses startService because startForegroundService would require a startForeground call, which
     * the STOP branch never makes.
     */
    public static void stop(Context c) {
        Intent i = new Intent(c, RunLocationService.class);
        i.setAction(ACTION_STOP);
        try {
            c.startService(i);
        } catch (Throwable ignored) {
            // Failure to deliver the stop request is ignored.
        }
    }

    public static void ensureChannel(Context c) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Returns early when the channel exists, so repeated calls from start and onCreate
            // create it only once.
            if (nm.getNotificationChannel(CHANNEL_ID) != null) return;
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID,
                    "Run tracking",
                    NotificationManager.IMPORTANCE_MIN
            );
            ch.setDescription("Shown while your location is shared with dispatch during a run.");
            ch.setShowBadge(false);
            ch.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            nm.createNotificationChannel(ch);
        }
    }

    private void startInForeground() {
        Intent open = new Intent(this, RunActivity.class);
        open.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent on each call;
        // FLAG_IMMUTABLE is required from API 31.
        PendingIntent pi = PendingIntent.getActivity(
                this, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        android.app.Notification n = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_miniapp_run_24dp)
                .setContentTitle(getString(R.string.run_tracking_title))
                .setContentText(getString(R.string.run_tracking_body))
                .setOngoing(true)
            .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setContentIntent(pi)
                .build();
        // From API 34 the location foreground type must be passed, and the call throws
        // SecurityException when location permission is missing.
        if (Build.VERSION.SDK_INT >= 34) {
            try {
                startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } catch (SecurityException e) {
                // Location permission is missing, so the service stops itself.
                stopNow();
            }
        } else {
            startForeground(NOTIFICATION_ID, n);
        }
    }
}
