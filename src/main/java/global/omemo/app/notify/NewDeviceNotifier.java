package global.omemo.app.notify;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import co.silento.chat.R;

import global.omemo.app.account.AccountInfoActivity;

import java.util.HashSet;
import java.util.Set;

/**
 * Detects when a new device appears in an account's own device list by
 * diffing it against a per-account baseline. The first sighting only seeds
 * the baseline; later additions raise a notification.
 *
 * Baseline = the account's device ids minus this device's own. Stored as a
 * string-set per account in SharedPreferences.
 */
public final class NewDeviceNotifier {

    private static final String PREFS = "omemo_device_baseline";
    private static final String KEY_PREFIX = "known_devices_";
    private static final String CHANNEL_ID = "omemo_security_alerts";

    private NewDeviceNotifier() {}

    /**
     * Call with $accountId 's current device ids. $ownDeviceId is left out of
     * the baseline; $includeThisDevice adds one to the reported device count.
     */
    public static void onOwnDeviceListChanged(Context ctx, String accountId, Set<Integer> deviceIds,
                                              int ownDeviceId, boolean includeThisDevice) {
        // Null input leaves the stored baseline untouched.
        if (ctx == null || accountId == null || deviceIds == null) return;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String key = KEY_PREFIX + accountId;

        Set<String> current = new HashSet<>();
        for (Integer id : deviceIds) {
            // Null entries and this device's own id never enter the baseline, so they can never
            // trigger an alert.
            if (id == null || id == ownDeviceId) continue;
            current.add(String.valueOf(id));
        }

        // Null means no baseline yet. A stored empty set is a baseline, so the first other device
        // seen later does raise an alert.
        Set<String> stored = prefs.getStringSet(key, null);
        if (stored == null) {
            // First sighting: seed the baseline, no alert.
            prefs.edit().putStringSet(key, current).apply();
            return;
        }
        // Only additions alert. Removed devices just shrink the baseline silently.
        Set<String> added = new HashSet<>(current);
        added.removeAll(stored);
        // The baseline is replaced before notifying, so the same device never alerts twice, even
        // if posting fails.
        prefs.edit().putStringSet(key, current).apply();
        if (!added.isEmpty()) {
            // Example: current {11, 12} with includeThisDevice true reports 3 devices.
            notifyNewDevice(ctx, accountId, current.size() + (includeThisDevice ? 1 : 0));
        }
    }

    private static void notifyNewDevice(Context ctx, String accountId, int totalDevices) {
        NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID,
                    ctx.getString(R.string.new_device_channel_name),
                    NotificationManager.IMPORTANCE_HIGH
            );
            ch.setDescription(ctx.getString(R.string.new_device_channel_desc));
            nm.createNotificationChannel(ch);
        }

        String title = ctx.getString(R.string.new_device_notification_title);
        String body = ctx.getString(R.string.new_device_notification_body,
                accountId, totalDevices);

        // Tap → Account Info.
        PendingIntent tap = null;
        // If building the tap intent fails, the alert is still posted, just without a tap action.
        try {
            Intent intent = new Intent(ctx, AccountInfoActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 is shared by every account. The intent carries no account extra, so
            // all alerts open the same screen.
            tap = PendingIntent.getActivity(ctx, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } catch (Throwable ignored) {}

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_app_icon_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setAutoCancel(true);
        if (tap != null) b.setContentIntent(tap);

        // Distinct id per account so two accounts' alerts don't collide.
        int notifId = ("newdev_" + accountId).hashCode();
        try {
            NotificationManagerCompat.from(ctx).notify(notifId, b.build());
        } catch (SecurityException ignored) {
            // POST_NOTIFICATIONS not granted; silent discard.
        }
    }
}
