/*
 * Posts high-priority local notifications for severe-weather alerts on one shared channel, and
 * creates that channel on each alert so callers need not set it up first. Tapping an alert opens
 * WeatherActivity. Both the notification id and the pending-intent request code come from the
 * dedupKey's hash, so repeating a key replaces the earlier alert instead of adding another one.
 */
package global.omemo.app.miniapps.weather;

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

/** Posts local notifications for severe-weather alerts. */
final class WeatherNotifier {

    static final String CHANNEL_ID = "weather_alerts";

    /** Base offset for alert notification ids. */
    private static final int BASE_ID = 0x57540000;

    private WeatherNotifier() {}

    /** Creates the alert channel. No-op below Android O, which has no channels. */
    public static void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = ctx.getSystemService(NotificationManager.class);
        if (manager == null) return;

        CharSequence name = ctx.getString(R.string.weather_alert_channel_name);
        NotificationChannel channel =
                new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(ctx.getString(R.string.weather_alert_channel_description));
        channel.setShowBadge(true);
        // Creating a channel id that already exists does not add a second channel, so this can run
        // on every alert.
        manager.createNotificationChannel(channel);
    }

    /**
     * Posts an alert notification. The notification id and the pending intent's
     * request code are derived from {@code dedupKey}.
     */
    public static void alert(Context ctx, String dedupKey, String title, String body) {
        ensureChannel(ctx);
        Intent intent = new Intent(ctx, WeatherActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT refreshes an existing pending intent that shares this request code,
        // and FLAG_IMMUTABLE keeps the intent from being changed by whoever fires it.
        PendingIntent open = PendingIntent.getActivity(
                ctx,
                dedupKey.hashCode(),
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(ctx, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_miniapp_weather_24dp)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                        .setCategory(NotificationCompat.CATEGORY_EVENT)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setAutoCancel(true)
                        .setContentIntent(open);
        Notification notification = builder.build();

        try {
            // The remainder lies in -999..999 and its absolute value in 0..999, so ids stay
            // between BASE_ID and BASE_ID + 999. Keys whose hashes have the same absolute
            // remainder share an id and replace each other; for example, hashes 1234 and -5234
            // both give 234.
            NotificationManagerCompat.from(ctx)
                    .notify(BASE_ID + Math.abs(dedupKey.hashCode() % 1000), notification);
        } catch (SecurityException ignored) {
            // Notification permission not granted.
        }
    }
}
