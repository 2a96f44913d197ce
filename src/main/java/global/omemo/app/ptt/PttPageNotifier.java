/*
 * Posts and cancels a high-importance local notification for an inbound page, one per
 * conversation. show makes sure the page channel exists, works out a sender and channel label, and
 * builds an intent that opens PttTalkActivity with the conversation's bare JID as the channel to
 * join. It then posts under an id derived from the conversation UUID. clear cancels that same id,
 * so each conversation has a single page slot that a newer page replaces.
 */
package global.omemo.app.ptt;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import co.silento.chat.R;

import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.utils.PttWire;

/**
 * High-importance local notification for an inbound private page. Tapping it (or its action) opens the
 * PTT screen and joins the paged channel. Uses a dedicated channel with the default notification sound.
 */
public final class PttPageNotifier {

    /**
     * ensureChannel creates this channel only if it is missing, so edits to the settings below do
     * not reach devices where the channel already exists.
     */
    private static final String CHANNEL_ID = "secure_radio_page";
    /** base of the per-conversation notification id range. */
    private static final int BASE_ID = 20816;

    private PttPageNotifier() {
    }

    public static void clear(final Context ctx, final Conversation conversation) {
        if (ctx == null || conversation == null) return;
        // Uses the same id as show, so only this conversation's page is removed.
        NotificationManagerCompat.from(ctx).cancel(id(conversation));
    }

    /** Idempotently ensure the page channel exists (high importance, default notification sound). */
    public static void ensureChannel(final Context ctx) {
        // Notification channels exist only from API 26 on; older devices rely on the builder's
        // PRIORITY_HIGH instead.
        if (Build.VERSION.SDK_INT < 26) return;
        final NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null || nm.getNotificationChannel(CHANNEL_ID) != null) return;

        final NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                ctx.getString(R.string.ptt_page_channel_name), NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription(ctx.getString(R.string.ptt_page_channel_description));
        ch.enableVibration(true);
        // Starts immediately, then vibrates 250 ms, pauses 200 ms and vibrates 250 ms again.
        ch.setVibrationPattern(new long[]{0, 250, 200, 250});
        ch.setShowBadge(true);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
        nm.createNotificationChannel(ch);
    }

    private static int id(final Conversation conversation) {
        // The mask keeps the low 16 bits, so ids fall in BASE_ID to BASE_ID+65535. For example, a
        // hash of 0x12345678 keeps 0x5678 (22136), giving id 42952.
        return BASE_ID + (conversation.getUuid().hashCode() & 0xFFFF);
    }

    private static String label(final Conversation conversation) {
        final CharSequence name = conversation.getName();
        // Falls back to the bare contact JID when the conversation has no name or an empty one.
        if (name != null && name.length() != 0) return name.toString();
        return conversation.getContactJid().asBareJid().toString();
    }

    public static void show(final Context ctx, final Conversation conversation, final PttWire.Page page) {
        if (ctx == null || conversation == null || page == null) return;
        final String from = page.from != null ? page.from : null;
        ensureChannel(ctx);
        final String channel = label(conversation);
        // A page with a missing or empty sender is titled with the channel label instead.
        final String sender = (from != null && !from.isEmpty()) ? from : channel;

        // tap / action -> the PTT screen (join the paged channel on open)
        final Intent open = new Intent(ctx, PttTalkActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("global.omemo.ptt.extra.PAGE_JOIN_JID", conversation.getContactJid().asBareJid().toString());
        // The request code is per conversation so each one keeps its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the join extra when the same conversation is paged again.
        final PendingIntent contentIntent = PendingIntent.getActivity(ctx, conversation.getUuid().hashCode(),
                open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // The tap and the Join action share one intent. setOnlyAlertOnce(false) makes a repeat
        // page under the same id sound again.
        final NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_miniapp_ptt_24dp)
                .setContentTitle(ctx.getString(
                        page.urgent ? R.string.ptt_page_title_urgent : R.string.ptt_page_title, sender))
                .setContentText(ctx.getString(R.string.ptt_page_body, channel))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)
                .setContentIntent(contentIntent)
                .addAction(R.drawable.ic_miniapp_ptt_24dp, ctx.getString(R.string.ptt_page_join), contentIntent);

        // Without POST_NOTIFICATIONS, notify throws SecurityException; it is caught here, so the
        // page is dropped without surfacing an error.
        try {
            NotificationManagerCompat.from(ctx).notify(id(conversation), b.build());
        } catch (final SecurityException se) {
            // POST_NOTIFICATIONS not granted
        }
    }
}
