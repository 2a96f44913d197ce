/*
 * Parses a JSON push and rejects anything whose type is not sms.inbound. For a match it posts a
 * high-importance notification titled with the sender number and showing the body. Tapping it
 * opens SmsConversationActivity with the thread and peer as extras. handlePush reports success as
 * soon as the type matches, even when every other field is missing. notifyInbound can still end up
 * posting nothing if the notification service is unavailable or the permission is denied. The
 * notification id is keyed by thread, or by message id when there is no thread. The PendingIntent
 * request code is keyed by both.
 */
package global.omemo.app.notify;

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

import global.omemo.app.miniapps.calls.SmsConversationActivity;

import org.json.JSONObject;

/**
 * Surfaces incoming SMS push events: posts a system notification with the
 * inbound body.
 *
 * Expected payload: { type: "sms.inbound", threadId, fromE164, toE164, body,
 * messageId }. The notification's tap action opens SmsConversationActivity
 * for the matching threadId.
 */
public final class SmsInboundNotifier {

    /**
     * Only this value of "type" is accepted. Any other value returns false so the caller can offer
     * the payload to a different handler.
     */
    public static final String PUSH_TYPE = "sms.inbound";

    private static final String CHANNEL_ID = "omemo_sms_inbound";

    private SmsInboundNotifier() {
    }

    /**
     * Returns true when the payload was recognised and consumed (caller should
     * stop further processing).
     */
    public static boolean handlePush(Context ctx, String dataJson) {
        // Null or empty input returns false before any parsing is attempted.
        if (ctx == null || dataJson == null || dataJson.isEmpty()) return false;
        JSONObject obj;
        // Any parse failure, including text that is not a JSON object, counts as unrecognised and
        // returns false.
        try {
            obj = new JSONObject(dataJson);
        } catch (Throwable t) {
            return false;
        }
        // The "" default means a payload with no type field fails this comparison.
        if (!PUSH_TYPE.equals(obj.optString("type", ""))) return false;

        // threadId and toE164 become null when missing or empty, so later code tests them against
        // null. fromE164, body and messageId stay as "" when missing.
        String threadId = emptyToNull(obj.optString("threadId", ""));
        String fromE164 = obj.optString("fromE164", "");
        String toE164 = emptyToNull(obj.optString("toE164", ""));
        String body = obj.optString("body", "");
        String messageId = obj.optString("messageId", "");
        notifyInbound(ctx, threadId, fromE164, toE164, body, messageId);
        // This returns true even if notifyInbound later posts nothing.
        return true;
    }

    private static String emptyToNull(String s) {
        if (s == null || s.isEmpty()) return null;
        return s;
    }

    private static void notifyInbound(Context ctx, String threadId, String fromE164,
                                      String toE164, String body, String messageId) {
        NotificationManager nm =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // The channel is created once, on API 26 and later. After that its settings stay as first
        // created, because this branch is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID,
                    ctx.getString(R.string.sms_inbound_channel_name),
                    NotificationManager.IMPORTANCE_HIGH
            );
            ch.setDescription(ctx.getString(R.string.sms_inbound_channel_desc));
            nm.createNotificationChannel(ch);
        }

        // An empty sender falls back to a resource string for the title.
        String title = (fromE164 != null && !fromE164.isEmpty())
                ? fromE164 : ctx.getString(R.string.sms_inbound_title_unknown);

        PendingIntent tap = null;
        // If building the intent throws, tap stays null, and the notification is still posted
        // without a content intent.
        try {
            Intent intent = new Intent(ctx, SmsConversationActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Extras are only added when present, so the activity sees an absent extra rather than
            // an empty one.
            if (threadId != null) intent.putExtra("thread_id", threadId);
            if (fromE164 != null && !fromE164.isEmpty()) {
                intent.putExtra("peer_e164", fromE164);
            }
            // A request code per thread and message gives each notification its own PendingIntent.
            // Otherwise FLAG_UPDATE_CURRENT would overwrite the extras behind an older
            // notification that is still shown.
            tap = PendingIntent.getActivity(ctx, requestCode(threadId, messageId), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } catch (Throwable ignored) {}

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_app_icon_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true);
        if (tap != null) b.setContentIntent(tap);

        Notification n = b.build();
        // One notification per thread: reusing the id replaces the previous SMS
        // notification for that thread instead of stacking.
        String anchor = (threadId == null || threadId.isEmpty()) ? messageId : threadId;
        // Example: threadId "t1" gives "sms_t1".hashCode(). With no thread and messageId "m9", the
        // anchor is "sms_m9". With neither value, every such message shares the id of "sms_".
        int id = ("sms_" + anchor).hashCode();
        try {
            NotificationManagerCompat.from(ctx).notify(id, n);
        } catch (SecurityException ignored) {
            // POST_NOTIFICATIONS not granted; silent discard.
        }
    }

    /** PendingIntent requestCode, distinct per thread and message. */
    private static int requestCode(String threadId, String messageId) {
        // Example: thread "t1" with message "m9" gives "sms_t1|m9". A null thread with message
        // "m9" gives "sms_|m9". The "|" keeps thread "a" plus message "bc" from matching thread
        // "ab" plus message "c".
        String anchor = "sms_" + (threadId == null ? "" : threadId) + "|"
                + (messageId == null ? "" : messageId);
        return anchor.hashCode();
    }
}
