package global.omemo.app.notify;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import co.silento.chat.R;

import global.omemo.app.miniapps.run.DispatchActivity;

import org.json.JSONObject;

/**
 * Surfaces incoming duress-alarm push events (panic key / duress code): posts a
 * dedicated, full-screen, alarm-loud heads-up notification.
 *
 * <p>It uses its own channel because Android treats the sound of an existing
 * channel as fixed once created; a separate channel ID is what carries the
 * alarm-stream sound. The full-screen intent brings the alarm up over whatever
 * is on screen.
 *
 * The tap opens Dispatch.
 */
public final class DuressAlarmNotifier {

    public static final String PUSH_TYPE = "dispatch.duress-alarm";

    private static final String CHANNEL_ID = "omemo_dispatch_duress_alarms";

    private DuressAlarmNotifier() {
    }

    /**
     * Returns true when the payload was recognised (caller stops processing).
     */
    public static boolean handlePush(Context ctx, String dataJson) {
        // Null or empty input returns false rather than throwing, so the caller can still offer
        // the payload to other handlers.
        if (ctx == null || dataJson == null || dataJson.isEmpty()) return false;
        JSONObject obj;
        // Any parse failure, including text that is not a JSON object, counts as not recognised.
        try {
            obj = new JSONObject(dataJson);
        } catch (Throwable t) {
            return false;
        }
        if (!PUSH_TYPE.equals(obj.optString("type", ""))) return false;

        String runId = obj.optString("runId", "");
        // A runId is required. Without one the push is not consumed and nothing is shown.
        if (runId.isEmpty()) return false;

        // alertId falls back to runId, so repeated alerts for one run that carry no alertId share
        // a notification id and replace each other.
        notifyDuress(ctx.getApplicationContext(),
                obj.optString("alertId", runId),
                runId,
                obj.optString("runLabel", ""),
                obj.optString("raisedBy", ""),
                obj.optString("kind", ""));
        return true;
    }

    /** One notification per alert id. */
    private static int notificationId(String alertId) {
        int h = alertId == null ? 0 : alertId.hashCode();
        // The same alertId always yields the same id, so a repeated push replaces its notification
        // instead of stacking. A null alertId maps to 0x7d000000 itself.
        return 0x7d000000 ^ h;
    }

    private static Uri firstNonNull(Uri first, Uri second) {
        if (first != null) return first;
        return second;
    }

    private static void notifyDuress(Context ctx, String alertId, String runId,
                                     String runLabel, String raisedBy, String kind) {
        NotificationManager nm =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // The channel must exist before posting on O and later, or the notification is not shown.
        ensureChannel(ctx, nm);

        // Tap → Dispatch.
        Intent intent = new Intent(ctx, DispatchActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The alert's notification id doubles as the request code, giving each alert its own
        // PendingIntent under FLAG_UPDATE_CURRENT.
        PendingIntent tap = PendingIntent.getActivity(ctx, notificationId(alertId), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Any kind other than "PANIC", including an empty one, is shown as "Duress code".
        String kindLabel = "PANIC".equals(kind) ? "Panic" : "Duress code";
        String runPart = runLabel.isEmpty() ? "" : runLabel + " · ";
        String who = raisedBy.isEmpty() ? "" : raisedBy + " · ";
        // Example: runLabel "Run 4", raisedBy "u1", kind "PANIC" gives "Run 4 · u1 · Panic". With
        // both labels empty it is just "Panic".
        String text = runPart + who + kindLabel;

        // Falls back to the default ringtone when no default alarm sound is set. Both may be null.
        Uri alarmUri = firstNonNull(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_miniapp_run_24dp)
                .setContentTitle(ctx.getString(R.string.dispatch_duress_alarm_title))
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(tap)
                // The full-screen intent: this is what makes the popup pop over
                // whatever is on screen instead of waiting as a shade item.
                .setFullScreenIntent(tap, true)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSound(alarmUri, AudioManager.STREAM_ALARM)
                .setVibrate(new long[]{0, 500, 300, 500, 300, 500});

        Notification n = b.build();
        // Set after build() so it replaces the builder's attributes. Below O the sound then plays
        // as an alarm. On O and later the channel's sound settings apply instead.
        n.audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_ALARM)
                .build();
        // INSISTENT: the sound repeats until the alarm is answered/cancelled —
        // one arpeggio is not an alarm.
        n.flags |= Notification.FLAG_INSISTENT;

        try {
            nm.notify(notificationId(alertId), n);
        } catch (SecurityException ignored) {
            // POST_NOTIFICATIONS denied.
        }
    }

    private static void ensureChannel(Context ctx, NotificationManager nm) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // An existing channel is kept as is, so the importance and sound below only take effect
        // the first time it is created.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                ctx.getString(R.string.dispatch_duress_channel_name),
                NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription(ctx.getString(R.string.dispatch_duress_channel_desc));
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        ch.enableVibration(true);
        Uri alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        // Without a default alarm URI the channel keeps the system notification sound. Unlike
        // notifyDuress, there is no ringtone fallback here.
        if (alarmUri != null) {
            AudioAttributes aa = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();
            ch.setSound(alarmUri, aa);
        }
        nm.createNotificationChannel(ch);
    }
}
