/*
 * Posts a status notification for one maritime alert on the marine_watch channel, creating that
 * channel first on Android 8 and later. The vessel MMSI and reason string form a key whose hash
 * sets both the PendingIntent request code and the notification id. A repeat alert for the same
 * vessel and reason therefore replaces the earlier notification instead of adding another. Tapping
 * it opens MarineActivity as a new task, clearing activities above it, and the notification
 * cancels itself.
 */
package global.omemo.app.miniapps.marine;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import co.silento.chat.R;

/**
 * Notifications for a maritime watch alert.
 */
final class MarineNotifier {
    static final String CHANNEL_ID = "marine_watch";
    /**
     * Notification ids run from BASE_ID to BASE_ID + 999.
     */
    private static final int BASE_ID = 0x4d410000;

    private MarineNotifier() {}

    public static void ensureChannel(Context context) {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager =
                context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.marine_watch_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(
                context.getString(R.string.marine_watch_channel_description));
        channel.setShowBadge(false);
        // Creating a channel whose id already exists leaves it in place, so alert can call this
        // before every post.
        manager.createNotificationChannel(channel);
    }

    public static void alert(Context context, long mmsi, String reason,
                             String title, String text) {
        ensureChannel(context);
        Intent intent = new Intent(context, MarineActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String key = mmsi + ":" + reason;
        // With FLAG_UPDATE_CURRENT, the same key reuses the PendingIntent and updates its extras;
        // FLAG_IMMUTABLE is required when targeting API 31 or later.
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                key.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_miniapp_marine_24dp)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(text))
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        Notification notification = builder.build();
        try {
            // The hash modulo 1000 falls in -999..999 and abs folds it to 0..999, e.g. hash -12345
            // gives -345, so offset 345; two different keys can share an id, and the later post
            // then replaces the earlier one.
            NotificationManagerCompat.from(context).notify(
                    BASE_ID + Math.abs(key.hashCode() % 1000), notification);
        } catch (SecurityException ignored) {
            // Notification permission missing; the alert is skipped.
        }
    }
}
