package global.omemo.app.fleet;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import co.silento.chat.R;

import eu.pelnemex.conversations.Config;

import java.time.Instant;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The customer fleet tracker's background position reporting: while it runs (FleetTracker starts it
 * when the policy's customer_fleet_tracker_enabled is on, and stops it when it is off), each location
 * fix of this device goes to the portal, where the fleet view (FleetClient) reads it.
 */
public class FleetReportingService extends Service {

    /** The fleet view refreshes once a minute; fixes come at most that often. */
    private static final long INTERVAL_MS = 60_000L;
    private static final String CHANNEL_ID = "omemo_fleet_tracker";
    private static final int NOTIFICATION_ID = 20996;

    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final LocationListener listener = this::report;
    private LocationManager locationManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            stopSelf();
            return START_NOT_STICKY;
        }
        startInForeground();
        if (locationManager == null) {
            locationManager = getSystemService(LocationManager.class);
            for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.isProviderEnabled(provider)) {
                    locationManager.requestLocationUpdates(provider, INTERVAL_MS, 0f, listener, Looper.getMainLooper());
                }
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (locationManager != null) locationManager.removeUpdates(listener);
        io.shutdown();
    }

    private void report(Location fix) {
        final long at = fix.getTime() == 0L ? System.currentTimeMillis() : fix.getTime();
        final Double accuracy = fix.hasAccuracy() ? (double) fix.getAccuracy() : null;
        io.execute(() -> {
            try {
                FleetClient.reportFix(getApplicationContext(), fix.getLatitude(), fix.getLongitude(), accuracy,
                        Instant.ofEpochMilli(at).toString());
            } catch (Exception e) {
                // A lost report is not retried; the next fix goes out as usual.
                Log.d(Config.LOGTAG, "fleet tracker: report failed: " + e.getMessage());
            }
        });
    }

    private void startInForeground() {
        final NotificationManager nm = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.fleet_title),
                    NotificationManager.IMPORTANCE_MIN));
        }
        final android.app.Notification n = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_location_pin_24dp)
                .setContentTitle(getString(R.string.fleet_title))
                .setContentText(getString(R.string.fleet_reporting_body))
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build();
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTIFICATION_ID, n);
        }
    }
}
