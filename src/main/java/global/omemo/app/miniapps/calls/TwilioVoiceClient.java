/*
 * Wraps the Twilio Voice SDK to place outgoing and conference calls, receive incoming call invites
 * from FCM pushes, and control the single current call. fetchAccessToken gets a backend token,
 * which feeds connect, connectToConference and push registration. Incoming pushes go through
 * handleIncomingPush, which keeps each invite in PENDING_INVITES under its call SID and posts a
 * full-screen ringing notification until acceptInvite, rejectInvite or a cancel removes it.
 * activeCall and the saved audio state are static, so all instances share one current call.
 * startAudioForCall runs before each connect or accept, and stopAudioForCall restores the saved
 * mode on hangup, connect failure or disconnect of the current call.
 */
package global.omemo.app.miniapps.calls;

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
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import co.silento.chat.R;

import com.twilio.voice.Call;
import com.twilio.voice.CallException;
import com.twilio.voice.CallInvite;
import com.twilio.voice.CancelledCallInvite;
import com.twilio.voice.ConnectOptions;
import com.twilio.voice.MessageListener;
import com.twilio.voice.RegistrationListener;
import com.twilio.voice.Voice;

import eu.pelnemex.conversations.Config;

import global.omemo.app.policy.PolicyManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Twilio Programmable Voice wrapper. Handles outgoing calls, conference calls,
 * incoming call invites delivered via FCM, and switches the Android
 * AudioManager into MODE_IN_COMMUNICATION while a call is active.
 *
 * Access token: fetched from /api/v1/voip/access-token on the backend.
 */
public final class TwilioVoiceClient {

    /** Listener used to surface call lifecycle events to the UI. */
    public interface CallStateListener {
        /**
         * Invoked from the SDK's onRinging callback, not when dialing starts.
         */
        void onConnecting();
        void onConnected();
        /**
         * The reason is null when the call ends without an SDK error.
         */
        void onDisconnected(String reason);
        void onError(String message);
    }

    public interface AudioLevelListener {
        /** Normalized local-audio activity level, from 0.0 to 1.0. */
        void onAudioLevel(float level);
    }

    /**
     * Application context, so the client never holds a reference to the Activity that created it.
     */
    private final Context appContext;
    private final AudioManager audioManager;

    /**
     * Static and shared by every instance. It is set by connect, connectToConference and
     * acceptInvite, and cleared by hangup or by the call listener, but only when the callback's
     * call is still the current one.
     */
    private static Call activeCall;
    /**
     * One shared OkHttp client. Its 6 second connect and 15 second read limits bound how long
     * fetchAccessToken can block.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();
    private static final String INCOMING_CALL_CHANNEL_ID = "omemo_twilio_incoming_calls";
    /**
     * Invites waiting for an answer, keyed by call SID. A concurrent map lets the push callback
     * put entries while accept, reject or cancel remove them without extra locking.
     */
    private static final Map<String, CallInvite> PENDING_INVITES = new ConcurrentHashMap<>();

    /**
     * The first three keys are attached to the incoming-call Intent in launchIncomingCall.
     */
    public static final String EXTRA_CALL_INVITE_ID = "call_invite_id";
    public static final String EXTRA_CALLER_E164 = "caller_e164";
    public static final String EXTRA_CALLED_NUMBER_E164 = "called_e164";
    public static final String EXTRA_CALLER_LABEL = "caller_label";

    public TwilioVoiceClient(Context ctx) {
        this.appContext = ctx.getApplicationContext();
        this.audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Fetch a Twilio voice access token from the backend. Note that this
     * network call must run off the UI thread.
     */
    public String fetchAccessToken() throws IOException {
        // The device counts as activated only when both the backend base URL and the device token
        // are present. Otherwise the IOException "not_activated" is thrown, so callers handle one
        // exception type.
        PolicyManager pm = new PolicyManager(appContext);
        String baseUrl = pm.getBaseUrl();
        String deviceToken = pm.getDeviceToken();
        if (baseUrl == null || baseUrl.isEmpty() || deviceToken == null || deviceToken.isEmpty()) {
            throw new IOException("not_activated");
        }
        // Sends a POST with an empty body. The bearer device token is the only credential sent.
        Request req = new Request.Builder()
                .url(baseUrl + "/api/v1/voip/access-token")
                .header("Authorization", "Bearer " + deviceToken)
                .post(RequestBody.create(new byte[0]))
                .build();
        // try-with-resources closes the response and its body on every path, including the throws
        // below.
        try (Response r = HTTP.newCall(req).execute()) {
            // The body is read before the status check so the error text carries the server's
            // reply. For example, a 401 with body "denied" becomes "http_401:denied".
            String body = r.body() == null ? "" : r.body().string();
            if (!r.isSuccessful()) {
                throw new IOException("http_" + r.code() + ":" + body);
            }
            try {
                JSONObject o = new JSONObject(body);
                // getString throws JSONException when "token" is absent. That is rethrown as
                // "malformed_token_response" with the parse error attached as the cause.
                String token = o.getString("token");
                return token;
            } catch (JSONException e) {
                throw new IOException("malformed_token_response", e);
            }
        }
    }

    /**
     * Dial a destination; {@code to} is passed to Twilio as both "To" and
     * "destination".
     */
    public void connect(String accessToken, String to, String callerId,
                        CallStateListener listener) {
        // CallerId is stored even when null, because HashMap accepts null values.
        Map<String, String> params = new HashMap<>();
        params.put("To", to);
        params.put("destination", to);
        params.put("CallerId", callerId);
        ConnectOptions options = new ConnectOptions.Builder(accessToken)
                .params(params)
                .build();
        // Audio switches to communication mode before dialing, so the call starts in that mode.
        // Any earlier activeCall reference is simply replaced.
        startAudioForCall();
        activeCall = Voice.connect(
                appContext,
                options,
                buildCallListener(listener)
        );
    }

    public void connectToConference(String accessToken, String conferenceName,
                                    String callerId, CallStateListener listener) {
        Map<String, String> params = new HashMap<>();
        // For example, conferenceName "team1" gives To "conference:team1" and ConferenceName
        // "team1".
        params.put("To", "conference:" + conferenceName);
        params.put("ConferenceName", conferenceName);
        // Unlike connect, CallerId is added here only when it is non-empty.
        if (callerId != null && !callerId.isEmpty()) {
            params.put("CallerId", callerId);
        }
        ConnectOptions options = new ConnectOptions.Builder(accessToken)
                .params(params)
                .build();
        startAudioForCall();
        activeCall = Voice.connect(
                appContext,
                options,
                buildCallListener(listener)
        );
    }

    /**
     * Register this device's FCM token for Twilio Voice incoming calls on a
     * background thread.
     */
    public static void registerForIncoming(Context context, String fcmToken) {
        // Missing input returns quietly, and no registration thread is started.
        if (context == null || fcmToken == null || fcmToken.isEmpty()) {
            return;
        }
        final Context ctx = context.getApplicationContext();
        // A separate thread is needed because fetchAccessToken does blocking network I/O.
        new Thread(() -> registerForIncomingNow(ctx, fcmToken), "twilio-voice-register").start();
    }

    private static void registerForIncomingNow(Context context, String fcmToken) {
        // Every failure, including "not_activated" and token HTTP errors, is only logged. There is
        // no retry.
        try {
            TwilioVoiceClient client = new TwilioVoiceClient(context);
            Voice.register(
                    client.fetchAccessToken(),
                    Voice.RegistrationChannel.FCM,
                    fcmToken,
                    new RegistrationListener() {
                        @Override
                        public void onRegistered(String accessToken, String fcmToken) {
                            Log.d(Config.LOGTAG, "Twilio Voice registered for incoming calls");
                        }

                        @Override
                        public void onError(
                                com.twilio.voice.RegistrationException error,
                                String accessToken,
                                String fcmToken
                        ) {
                            Log.w(Config.LOGTAG, "Twilio Voice registration failed: " + error.getMessage());
                        }
                    }
            );
        } catch (Exception e) {
            Log.w(Config.LOGTAG, "could not register Twilio Voice incoming calls", e);
        }
    }

    /**
     * Handle a raw Twilio Voice FCM payload. Returns true only when the data
     * message looks like a Twilio Voice push and was handed to the SDK.
     */
    public static boolean handleIncomingPush(Context context, Bundle data) {
        // Returns false for pushes that are not Twilio's, so the caller can route them to other
        // handlers.
        if (context == null || data == null || !looksLikeTwilioVoicePush(context, data)) {
            return false;
        }
        try {
            Voice.handleMessage(
                    context.getApplicationContext(),
                    data,
                    new MessageListener() {
                        @Override
                        public void onCallInvite(CallInvite invite) {
                            String callSid = invite.getCallSid();
                            // The SID is both the map key and the seed of the notification id, so
                            // an invite without one is dropped.
                            if (callSid == null || callSid.isEmpty()) {
                                Log.w(Config.LOGTAG, "Twilio call invite missing call SID");
                                return;
                            }
                            // The invite is stored before the UI is launched, so the incoming-call
                            // screen can find it through hasPendingInvite or acceptInvite.
                            PENDING_INVITES.put(callSid, invite);
                            launchIncomingCall(context, invite, callSid);
                        }

                        @Override
                        public void onCancelledCallInvite(
                                CancelledCallInvite cancelledCallInvite,
                                CallException callException
                        ) {
                            // A cancelled invite loses both its map entry and its ringing
                            // notification, so a later accept reports "call_invite_expired".
                            if (cancelledCallInvite != null) {
                                String callSid = cancelledCallInvite.getCallSid();
                                PENDING_INVITES.remove(callSid);
                                cancelIncomingNotification(context, callSid);
                            }
                        }
                    }
            );
            // True means the SDK took the message, even if the listener later drops an invite that
            // has no SID.
            return true;
        } catch (RuntimeException e) {
            Log.w(Config.LOGTAG, "could not handle Twilio voice push", e);
            return false;
        }
    }

    public static boolean hasPendingInvite(String callSid) {
        return callSid != null && PENDING_INVITES.containsKey(callSid);
    }

    public void acceptInvite(String callSid, CallStateListener listener) {
        // Removing the invite up front means it can be answered only once. A second accept or an
        // accept after rejectInvite receives "call_invite_expired".
        final CallInvite invite = callSid == null ? null : PENDING_INVITES.remove(callSid);
        if (invite == null) {
            listener.onError("call_invite_expired");
            return;
        }
        // The ringing notification is cleared before answering, so it stops sounding once the call
        // is taken.
        cancelIncomingNotification(appContext, callSid);
        startAudioForCall();
        activeCall = invite.accept(appContext, buildCallListener(listener));
    }

    public void rejectInvite(String callSid) {
        final CallInvite invite = callSid == null ? null : PENDING_INVITES.remove(callSid);
        // The notification is cancelled even when the invite is already gone, which clears a stale
        // ringing notification.
        cancelIncomingNotification(appContext, callSid);
        if (invite != null) {
            try {
                invite.reject(appContext);
            } catch (RuntimeException e) {
                Log.w(Config.LOGTAG, "could not reject Twilio call invite", e);
            }
        }
    }

    /**
     * The level arrives asynchronously through the getStats callback. It is reported as 0 right
     * away when there is no call or the stats request fails.
     */
    public void getLocalAudioLevel(AudioLevelListener listener) {
        if (listener == null) {
            return;
        }
        // A local copy keeps a concurrent hangup, which nulls activeCall, from affecting this
        // read.
        final Call call = activeCall;
        if (call == null) {
            listener.onAudioLevel(0f);
            return;
        }
        try {
            call.getStats(reports -> {
                float maxLevel = 0f;
                if (reports != null) {
                    for (final com.twilio.voice.StatsReport report : reports) {
                        if (report == null) {
                            continue;
                        }
                        final List<com.twilio.voice.LocalAudioTrackStats> tracks =
                                report.getLocalAudioTrackStats();
                        if (tracks == null) {
                            continue;
                        }
                        for (final com.twilio.voice.LocalAudioTrackStats track : tracks) {
                            if (track == null) {
                                continue;
                            }
                            // audioLevel is divided by 32767, the largest 16-bit sample, and
                            // capped at 1. The highest value across all reports and tracks wins.
                            // For example, 16384 gives about 0.5.
                            maxLevel = Math.max(
                                    maxLevel,
                                    Math.min(1f, track.audioLevel / 32767f)
                            );
                        }
                    }
                }
                listener.onAudioLevel(maxLevel);
            });
        } catch (Throwable t) {
            Log.d(Config.LOGTAG, "could not read Twilio audio level", t);
            listener.onAudioLevel(0f);
        }
    }

    /**
     * Audio is restored here directly. When onDisconnected arrives later, activeCall is already
     * null, so it skips the restore but still notifies the listener.
     */
    public void hangup() {
        if (activeCall != null) {
            activeCall.disconnect();
            activeCall = null;
            stopAudioForCall();
        }
    }

    public void setMuted(boolean muted) {
        if (activeCall != null) {
            activeCall.mute(muted);
        }
    }

    /**
     * Acts on the device AudioManager whether or not a call is active. stopAudioForCall later
     * restores the speakerphone state saved at call start.
     */
    public void setSpeakerphoneOn(boolean on) {
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(on);
        }
    }

    public boolean isMuted() {
        return activeCall != null && activeCall.isMuted();
    }

    public boolean isSpeakerphoneOn() {
        return audioManager != null && audioManager.isSpeakerphoneOn();
    }

    public boolean hasActiveCall() {
        return activeCall != null;
    }

    public void sendDigits(String digits) {
        if (activeCall != null && digits != null && !digits.isEmpty()) {
            activeCall.sendDigits(digits);
        }
    }

    /**
     * The SDK's own validity check comes first. If it is false or throws, any key starting with
     * "twi_" or equal to "call_sid" marks the bundle as a Twilio push.
     */
    private static boolean looksLikeTwilioVoicePush(Context context, Bundle data) {
        try {
            if (CallInvite.isValid(context.getApplicationContext(), data)) {
                return true;
            }
        } catch (RuntimeException ignored) {}
        for (String key : data.keySet()) {
            if (key != null && (key.startsWith("twi_")
                    || "call_sid".equals(key)
                    || "twi_call_sid".equals(key))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Relays SDK call events to the CallStateListener. Reconnect and call-quality events are
     * ignored.
     */
    private Call.Listener buildCallListener(CallStateListener listener) {
        return new Call.Listener() {
            @Override
            public void onRinging(Call call) { listener.onConnecting(); }
            @Override
            public void onConnectFailure(Call call, CallException error) {
                // The call is cleared only if it is still the current one, so a late failure from
                // an older call does not end a newer call's audio.
                if (activeCall == call) {
                    activeCall = null;
                    stopAudioForCall();
                }
                listener.onError(error.getMessage());
            }
            @Override
            public void onConnected(Call call) { listener.onConnected(); }
            @Override
            public void onReconnecting(Call call, CallException error) {}
            @Override
            public void onReconnected(Call call) {}
            @Override
            public void onDisconnected(Call call, CallException error) {
                if (activeCall == call) {
                    stopAudioForCall();
                    activeCall = null;
                }
                listener.onDisconnected(error == null ? null : error.getMessage());
            }
            @Override
            public void onCallQualityWarningsChanged(
                    Call call,
                    Set<Call.CallQualityWarning> warnings,
                    Set<Call.CallQualityWarning> previousWarnings) {}
        };
    }

    /**
     * Switch to communication audio mode with the speakerphone off,
     * remembering the previous mode and speakerphone state for restoring.
     */
    private void startAudioForCall() {
        // The audioStarted guard makes this idempotent. A second start during a call keeps the
        // mode saved first, so stopAudioForCall returns to the state from before the call.
        if (audioManager != null && !audioStarted) {
            previousAudioMode = audioManager.getMode();
            previousSpeakerphone = audioManager.isSpeakerphoneOn();
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(false);
            audioStarted = true;
        }
    }

    /**
     * Static like activeCall, so start and stop pair up across instances.
     */
    private static boolean audioStarted;
    private static int previousAudioMode;
    private static boolean previousSpeakerphone;
    /**
     * Does nothing unless startAudioForCall ran, so repeated stops are harmless.
     */
    private void stopAudioForCall() {
        if (audioManager != null && audioStarted) {
            audioManager.setMode(previousAudioMode);
            audioManager.setSpeakerphoneOn(previousSpeakerphone);
            audioStarted = false;
        }
    }

    private static void launchIncomingCall(Context context, CallInvite invite, String callSid) {
        // The caller is taken from custom parameter "From", then "Caller", then invite.getFrom(),
        // whichever is first non-empty. The called number follows the same order with "To",
        // "Called" and getTo().
        final Map<String, String> params = invite.getCustomParameters();
        final String caller = firstNonEmpty(
                params == null ? null : params.get("From"),
                params == null ? null : params.get("Caller"),
                invite.getFrom()
        );
        final String called = firstNonEmpty(
                params == null ? null : params.get("To"),
                params == null ? null : params.get("Called"),
                invite.getTo()
        );

        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from the application
        // context. SINGLE_TOP with CLEAR_TOP reuses an incoming-call screen that is already open.
        final Intent intent = new Intent(context, IncomingCallActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(EXTRA_CALL_INVITE_ID, callSid)
                .putExtra(EXTRA_CALLER_E164, caller)
                .putExtra(EXTRA_CALLED_NUMBER_E164, called);
        // The notification is posted first, so the call stays reachable when the system refuses to
        // start the activity directly. That refusal is only logged.
        showIncomingNotification(context, callSid, caller, intent);
        try {
            context.getApplicationContext().startActivity(intent);
        } catch (RuntimeException e) {
            Log.d(Config.LOGTAG, "incoming Twilio call is waiting in notification", e);
        }
    }

    private static void showIncomingNotification(Context context, String callSid, String caller,
                                                 Intent intent) {
        final Context app = context.getApplicationContext();
        final NotificationManager nm =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        ensureIncomingCallChannel(app, nm);
        // The id comes from the SID, so cancelIncomingNotification can rebuild it without storing
        // it. It also serves as the PendingIntent request code, so different calls get different
        // PendingIntents, and FLAG_UPDATE_CURRENT refreshes extras for the same SID.
        final int notificationId = incomingNotificationId(callSid);
        final PendingIntent fullScreenIntent = PendingIntent.getActivity(
                app,
                notificationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // With no caller, the "unknown" label is shown. Otherwise CallerIdResolver formats the
        // number.
        final String displayed = caller == null || caller.isEmpty()
                ? app.getString(R.string.incoming_caller_unknown)
                : CallerIdResolver.formatE164(caller);
        final Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // The vibration pattern is no delay, then 500 ms on, 500 ms off and 500 ms on.
        final NotificationCompat.Builder builder =
                new NotificationCompat.Builder(app, INCOMING_CALL_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_call_24dp)
                        .setContentTitle(app.getString(R.string.incoming_call_label))
                        .setContentText(displayed)
                        .setContentIntent(fullScreenIntent)
                        .setFullScreenIntent(fullScreenIntent, true)
                        .setCategory(NotificationCompat.CATEGORY_CALL)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setOngoing(true)
                        .setAutoCancel(false)
                        .setSound(ringtone, AudioManager.STREAM_RING)
                        .setVibrate(new long[]{0, 500, 500, 500});
        final Notification notification = builder.build();
        // Audio attributes are set on the built Notification so the ringtone plays as a ringtone.
        // On Android O and later, the channel's settings govern sound instead.
        notification.audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .build();
        // FLAG_INSISTENT repeats the sound until the notification is cancelled or opened.
        notification.flags |= Notification.FLAG_INSISTENT;
        nm.notify(notificationId, notification);
    }

    private static void ensureIncomingCallChannel(Context context, NotificationManager manager) {
        // Notification channels exist only from Android O onward. Older versions use the builder's
        // priority and sound.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        // The channel is created once. An existing channel is left as it is, including any
        // settings the user changed.
        if (manager.getNotificationChannel(INCOMING_CALL_CHANNEL_ID) != null) {
            return;
        }
        final String name = context.getString(R.string.incoming_calls_channel_name);
        final NotificationChannel channel = new NotificationChannel(
                INCOMING_CALL_CHANNEL_ID,
                name,
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.enableVibration(true);
        manager.createNotificationChannel(channel);
    }

    private static void cancelIncomingNotification(Context context, String callSid) {
        // A null SID is skipped because incomingNotificationId calls hashCode on it.
        if (context == null || callSid == null) {
            return;
        }
        final NotificationManager manager =
                (NotificationManager) context.getApplicationContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(incomingNotificationId(callSid));
        }
    }

    private static int incomingNotificationId(String callSid) {
        // The same SID always gives the same id, so show and cancel target the same notification.
        return 0x51c00000 ^ callSid.hashCode();
    }

    /**
     * Returns the first value that is neither null nor empty, or null if there is none. For
     * example, ("", null, "+15551234567") gives "+15551234567".
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return null;
        }
        for (final String value : values) {
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return null;
    }
}
