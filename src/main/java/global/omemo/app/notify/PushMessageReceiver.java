package global.omemo.app.notify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import eu.pelnemex.conversations.Config;

import global.omemo.app.miniapps.calls.TwilioVoiceClient;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's push receiver: takes each push that the distributor delivers. KeyMail's instance goes to
 * {@link KeymailNewMailNotifier}; this package's instance to the notifier or client that reads its
 * type (an inbound SMS, an incoming call, a duress alarm, a Twilio call invite). Any other is dropped.
 */
public final class PushMessageReceiver extends BroadcastReceiver {

    public static final String ACTION_MESSAGE = "co.silento.chat.action.PUSH_MESSAGE";
    public static final String EXTRA_APPLICATION = "application";
    public static final String EXTRA_INSTANCE = "instance";
    public static final String EXTRA_MESSAGE = "message";

    @Override
    public void onReceive(Context context, Intent intent) {
        final String application = intent.getStringExtra(EXTRA_APPLICATION);
        final String instance = intent.getStringExtra(EXTRA_INSTANCE);
        final byte[] message = intent.getByteArrayExtra(EXTRA_MESSAGE);
        if (message == null) return;
        final String payload = new String(message, StandardCharsets.UTF_8);
        if (WorldPhonePushRegistration.KEYMAIL_APPLICATION.equals(application)
                && WorldPhonePushRegistration.KEYMAIL_INSTANCE.equals(instance)) {
            KeymailNewMailNotifier.handlePush(context, payload);
        } else if (context.getPackageName().equals(application) && WorldPhonePushRegistration.INSTANCE.equals(instance)) {
            if (!SmsInboundNotifier.handlePush(context, payload)
                    && !WorldPhoneIncomingCallNotifier.handlePush(context, payload)
                    && !DuressAlarmNotifier.handlePush(context, payload)
                    && !TwilioVoiceClient.handleIncomingPush(context, bundle(payload))) {
                Log.d(Config.LOGTAG, "dropped a push of no known type");
            }
        } else {
            Log.d(Config.LOGTAG, "dropped a push for " + application + "/" + instance);
        }
    }

    /** The payload's string values as the data of a push message, as Twilio's call invites come. */
    private static Bundle bundle(String payload) {
        final Bundle data = new Bundle();
        try {
            final JSONObject json = new JSONObject(payload);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                if (json.get(key) instanceof String) data.putString(key, json.getString(key));
            }
        } catch (JSONException e) {
            // not JSON: no data
        }
        return data;
    }
}
