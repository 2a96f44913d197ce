/*
 * Posts a fixed, contentless new-mail notification whenever handlePush is called, unless a
 * separately installed package is found, in which case it does nothing. Each call first makes sure
 * the channel exists and then, on Android 13 and later, checks the notification permission. Only
 * after both does it build a tap intent that opens MainActivity with an inbox action. The payload
 * argument is never read, so every accepted push produces identical text. Any failure along the
 * way is logged and swallowed, and one constant notification id means a newer push replaces the
 * older notification instead of stacking.
 */
package global.omemo.app.notify;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import co.misazo.app.MainActivity;
import co.silento.chat.R;

/**
 * Fallback "new encrypted mail" notification for the embedded KeyMail mini-app.
 *
 * This notifier only ever shows a contentless "open KeyMail to refresh"
 * notification — it never reads, decrypts, or previews any message.
 *
 * When the standalone KeyMail package is installed, the embedded host stays
 * silent here.
 */
public final class KeymailNewMailNotifier {

    private static final String TAG = "KeymailNewMail";
    /**
     * The channel's name, importance and description are set only the first time createChannel
     * runs on a device, because later runs return early.
     */
    private static final String CHANNEL_ID = "keymail_new_mail";
    /**
     * If this package is installed, handlePush returns before creating a channel or posting
     * anything.
     */
    private static final String STANDALONE_PACKAGE = "global.omemo.keymail";
    /**
     * Every post uses this same id, so a second new-mail push replaces the first notification
     * rather than adding another.
     */
    private static final int NOTIFICATION_ID = 0x4B4D; // "KM"

    private KeymailNewMailNotifier() {}

    /**
     * Creation happens only on API 26 and later, and only when no channel with this id exists yet.
     * Editing the values below therefore has no effect on devices that already have the channel.
     */
    private static void createChannel(Context ctx) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID, "KeyMail", NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription("New encrypted mail");
        nm.createNotificationChannel(ch);
    }

    /**
     * getPackageInfo throws when the package is absent. Any exception at all is treated as not
     * installed, and flag 0 asks for no extra package details.
     */
    private static boolean isStandaloneInstalled(Context ctx) {
        try {
            ctx.getPackageManager().getPackageInfo(STANDALONE_PACKAGE, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Show an opaque "new encrypted mail" indicator. No sender, subject, or
     * body.
     */
    public static void handlePush(Context ctx, String payloadJson) {
        // payloadJson is not inspected anywhere, so a null or malformed payload still leads to a
        // post.
        if (ctx == null) return;
        // Stay silent when the standalone KeyMail app is installed.
        if (isStandaloneInstalled(ctx)) return;
        try {
            createChannel(ctx);

            // Below API 33 this check is skipped entirely. On 33 and later a missing grant ends
            // the call with only a log line, before any notification is built.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU
                    && ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                            != PackageManager.PERMISSION_GRANTED) {
                Log.w(TAG, "new-mail wake but notification permission denied");
                return;
            }

            // Deep-link straight into KeyMail's inbox pane.
            Intent intent = new Intent(ctx, MainActivity.class)
                    .setAction("global.omemo.keymail.OPEN_INBOX")
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // With request code 0 and FLAG_UPDATE_CURRENT, every post reuses and refreshes the
            // same PendingIntent.
            PendingIntent pi = PendingIntent.getActivity(ctx, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                            | PendingIntent.FLAG_IMMUTABLE);

            // VISIBILITY_PRIVATE keeps the content text hidden on a secure lock screen, and
            // setAutoCancel clears the notification once it is tapped.
            NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_reader_mail)
                    .setContentTitle("New KeyMail message")
                    .setContentText("Open KeyMail to refresh your encrypted inbox.")
                    .setCategory(NotificationCompat.CATEGORY_EMAIL)
                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true)
                    .setContentIntent(pi);

            NotificationManagerCompat.from(ctx).notify(NOTIFICATION_ID, b.build());
        } catch (Throwable t) {
            // Catching Throwable keeps failures in channel creation, intent building or posting
            // from ever reaching the push caller.
            Log.w(TAG, "failed to post new-mail notification", t);
        }
    }
}
