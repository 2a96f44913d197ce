package com.twilio.voice;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the Twilio Voice SDK's entry point (com.twilio:voice-android 6.9.0), whose native
 * WebRTC library can't load under Robolectric. Calls are placed with nobody on the line: connect
 * rings and then connects on the main looper, as the SDK reports a call that is answered; pushes
 * in the SDK's FCM data format ("twi_message_type" call/cancel) become invites. Each call made is
 * kept in {@link #calls} so a test can see what was dialled.
 */
public abstract class Voice {

    public enum RegistrationChannel { FCM }

    /** The calls placed or accepted, oldest first. */
    public static final List<Call> calls = new ArrayList<>();
    /** The FCM tokens registered for incoming calls. */
    public static final List<String> registeredTokens = new ArrayList<>();

    static final Handler MAIN = new Handler(Looper.getMainLooper());

    Voice() {}

    public static Call connect(Context context, ConnectOptions options, Call.Listener listener) {
        if (options.getAccessToken() == null || options.getAccessToken().isEmpty()) {
            throw new IllegalArgumentException("access token required");
        }
        final Call call = new Call(options.getParams().get("To"), options.getParams(), listener);
        calls.add(call);
        MAIN.post(() -> listener.onRinging(call));
        MAIN.post(call::answer);
        return call;
    }

    public static void register(String accessToken, RegistrationChannel channel, String fcmToken,
                                RegistrationListener listener) {
        registeredTokens.add(fcmToken);
        MAIN.post(() -> listener.onRegistered(accessToken, fcmToken));
    }

    public static boolean handleMessage(Context context, Bundle data, MessageListener listener) {
        final String type = data.getString("twi_message_type");
        if ("twilio.voice.call".equals(type) && CallInvite.isValid(context, data)) {
            listener.onCallInvite(new CallInvite(data));
            return true;
        }
        if ("twilio.voice.cancel".equals(type) && data.getString("twi_call_sid") != null) {
            listener.onCancelledCallInvite(new CancelledCallInvite(data.getString("twi_call_sid")), null);
            return true;
        }
        return false;
    }
}
