/*
 * Posts aviation watch alerts on a dedicated notification channel; tapping one opens
 * AviationActivity. alert() creates the channel first, then derives both the PendingIntent request
 * code and the notification id from the key's hash, so a repeat alert with the same key replaces
 * the earlier one instead of stacking.
 */
package global.omemo.app.miniapps.aviation;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import co.silento.chat.R;

final class AviationNotifier {
    static final String CHANNEL_ID = "aviation_watch";

    /**
     * Offset for notification ids, which fall in BASE_ID plus 0..999.
     */
    private static final int BASE_ID = 0x41560000;

    private AviationNotifier() {
    }

    public static void alert(Context context, String key, String title, String body) {
        ensureChannel(context);
        Intent intent = new Intent(context, AviationActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using the key's hash as request code keeps a separate PendingIntent per key.
        PendingIntent open = PendingIntent.getActivity(context, key.hashCode(),
                intent, PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_miniapp_aviation_24dp)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(open);
        try {
            // hashCode % 1000 lies in -999..999 and abs() maps it to 0..999, so keys whose hashes
            // share that remainder land on the same id and replace each other.
            NotificationManagerCompat.from(context).notify(
                    BASE_ID + Math.abs(key.hashCode() % 1000),
                    builder.build());
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Channels exist only from API 26, so older versions return early; calling this on every alert
     * is allowed because an existing channel id is not duplicated.
     */
    public static void ensureChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.aviation_watch_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(context.getString(
                R.string.aviation_watch_channel_description));
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
    }
}
