/*
 * Handles incoming-call pushes. It checks the type and requires both callId and conferenceName. It
 * then builds a single IncomingCallActivity intent carrying the call extras. That intent serves as
 * tap action and full-screen intent for an ongoing notification whose ringtone repeats. After
 * posting, the activity is also started directly. The notification id is derived from the invite
 * id, and cancel() recomputes the same id, so it must be given the same callId string that came in
 * the push. If posting is refused, the direct start is skipped too.
 */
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

import global.omemo.app.miniapps.calls.CallerIdResolver;
import global.omemo.app.miniapps.calls.IncomingCallActivity;

import org.json.JSONObject;

/**
 * WorldPhone incoming-call notification + full-screen ringing UI.
 *
 * The ringing screen is also started directly; the full-screen intent covers
 * the case where that start is not allowed.
 */
public final class WorldPhoneIncomingCallNotifier {

    /**
     * Any other "type" makes handlePush return false so the caller can try another handler.
     */
    public static final String PUSH_TYPE = "voip.incoming-call";

    private static final String CHANNEL_ID = "omemo_world_phone_incoming_calls";

    private WorldPhoneIncomingCallNotifier() {
    }

    /**
     * This recomputes notifyIncoming's id from the invite id. A null or empty id is ignored rather
     * than cancelling an unrelated notification.
     */
    public static void cancel(Context ctx, String callInviteId) {
        if (ctx == null || callInviteId == null || callInviteId.isEmpty()) return;
        NotificationManager nm =
                (NotificationManager) ctx.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(notificationId(callInviteId));
    }

    /**
     * The channel is created once, on API 26 and later, with public lock-screen visibility and
     * vibration. An existing channel is left as it is, so edits here don't reach devices that
     * already have it.
     */
    private static void ensureChannel(Context ctx, NotificationManager nm) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                ctx.getString(R.string.incoming_calls_channel_name),
                NotificationManager.IMPORTANCE_HIGH);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        ch.enableVibration(true);
        nm.createNotificationChannel(ch);
    }

    /**
     * Returns true only when the type matches and both callId and conferenceName are non-empty.
     * Missing caller and called numbers are passed through as "".
     */
    public static boolean handlePush(Context ctx, String dataJson) {
        if (ctx == null || dataJson == null || dataJson.isEmpty()) return false;
        JSONObject obj;
        try {
            obj = new JSONObject(dataJson);
        } catch (Throwable t) {
            return false;
        }
        if (!PUSH_TYPE.equals(obj.optString("type", ""))) return false;

        // The "callId" field becomes callInviteId, which keys the notification id, the
        // PendingIntent and the activity extra.
        String callInviteId = obj.optString("callId", "");
        String conferenceName = obj.optString("conferenceName", "");
        if (callInviteId.isEmpty() || conferenceName.isEmpty()) return false;

        // The application context is used for the notification and the activity start.
        // FLAG_ACTIVITY_NEW_TASK on the intent is what allows starting an activity from a
        // non-activity context.
        notifyIncoming(ctx.getApplicationContext(),
                callInviteId,
                obj.optString("callerE164", ""),
                obj.optString("calledE164", ""),
                conferenceName);
        return true;
    }

    /**
     * This XORs a constant into the string hash, so an invite id hashing to 0 gives 0x71C00000.
     * Different ids with equal hashes share a notification.
     */
    private static int notificationId(String callInviteId) {
        return 0x71C00000 ^ callInviteId.hashCode();
    }

    private static void notifyIncoming(Context ctx, String callInviteId, String callerE164,
                                       String calledE164, String conferenceName) {
        NotificationManager nm =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        ensureChannel(ctx, nm);

        Intent activityIntent = new Intent(ctx, IncomingCallActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The same Intent object is used for the PendingIntent and for the direct start at the
        // end, so both launches carry identical extras.
        activityIntent.putExtra("world_phone_call", true);
        activityIntent.putExtra("call_invite_id", callInviteId);
        activityIntent.putExtra("caller_e164", callerE164);
        activityIntent.putExtra("called_e164", calledE164);
        activityIntent.putExtra("conference_name", conferenceName);
        int notifId = notificationId(callInviteId);
        // Using notifId as the request code gives each invite its own PendingIntent. A repeated
        // push for the same invite refreshes its extras through FLAG_UPDATE_CURRENT.
        PendingIntent tapAndFullScreen = PendingIntent.getActivity(ctx, notifId, activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Formatting is applied only to a non-empty number. Otherwise a resource string labels the
        // caller as unknown.
        String callerLabel = (callerE164 != null && !callerE164.isEmpty())
                ? CallerIdResolver.formatE164(callerE164)
                : ctx.getString(R.string.incoming_caller_unknown);
        Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

        // Ongoing with no auto-cancel means neither a swipe nor a tap removes it. It stays until
        // cancel() is called with the same invite id.
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_call_24dp)
                .setContentTitle(ctx.getString(R.string.incoming_call_label))
                .setContentText(callerLabel)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentIntent(tapAndFullScreen)
                .setFullScreenIntent(tapAndFullScreen, true)
                .setSound(ringtone, AudioManager.STREAM_RING)
                // Stable real-phone-like buzz.
                .setVibrate(new long[]{0, 500, 500, 500});

        // audioAttributes is assigned after build(), replacing the attributes derived from
        // setSound with ringtone usage.
        Notification n = b.build();
        n.audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .build();
        // INSISTENT: the ringtone repeats until the call is answered/cancelled.
        n.flags |= Notification.FLAG_INSISTENT;

        // Returning here on SecurityException means that with notifications denied, the ringing
        // screen is not opened either.
        try {
            nm.notify(notifId, n);
        } catch (SecurityException ignored) {
            // POST_NOTIFICATIONS denied.
            return;
        }

        // Try to open the ringing screen directly; where that start is not
        // allowed, the full-screen intent delivers the same Activity.
        try {
            // This runs after notify, so the ringing notification already exists even if this
            // start is refused.
            ctx.startActivity(activityIntent);
        } catch (RuntimeException ignored) {
            // Must not crash the push service.
        }
    }
}
