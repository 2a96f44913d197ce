package com.twilio.voice;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/** STAND-IN for the SDK's call invite, read from the push data (see {@link Voice}). */
public class CallInvite {

    private final String callSid;
    private final String from;
    private final String to;
    private final Map<String, String> customParameters = new HashMap<>();
    private boolean rejected;

    CallInvite(Bundle data) {
        callSid = data.getString("twi_call_sid");
        from = data.getString("twi_from");
        to = data.getString("twi_to");
        for (String key : data.keySet()) {
            if (!key.startsWith("twi_") && data.get(key) instanceof String) customParameters.put(key, data.getString(key));
        }
    }

    public String getFrom() { return from; }

    public String getTo() { return to; }

    public String getCallSid() { return callSid; }

    public Map<String, String> getCustomParameters() { return customParameters; }

    public synchronized Call accept(Context context, Call.Listener listener) {
        final Call call = new Call(from, null, listener);
        Voice.calls.add(call);
        Voice.MAIN.post(call::answer);
        return call;
    }

    public synchronized void reject(Context context) { rejected = true; }

    public boolean isRejected() { return rejected; }

    public static boolean isValid(Context context, Bundle data) {
        return "twilio.voice.call".equals(data.getString("twi_message_type")) && data.getString("twi_call_sid") != null;
    }
}
