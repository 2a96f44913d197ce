package com.twilio.voice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** STAND-IN for the SDK's call (see {@link Voice}): keeps the mute state and the digits sent. */
public class Call {

    public enum CallQualityWarning { CONSTANT_AUDIO_INPUT_LEVEL, HIGH_JITTER, HIGH_PACKET_LOSS, HIGH_RTT, LOW_MOS }

    public enum State { CONNECTING, RINGING, CONNECTED, RECONNECTING, DISCONNECTED }

    public interface Listener {
        void onConnectFailure(Call call, CallException error);
        void onRinging(Call call);
        void onConnected(Call call);
        void onReconnecting(Call call, CallException error);
        void onReconnected(Call call);
        void onDisconnected(Call call, CallException error);
        default void onCallQualityWarningsChanged(Call call, Set<CallQualityWarning> warnings,
                                                  Set<CallQualityWarning> previousWarnings) {}
    }

    private final String to;
    /** The parameters the call was placed with (empty for an accepted invite). */
    public final Map<String, String> params;
    private final Listener listener;
    private State state = State.CONNECTING;
    private boolean muted;
    private final StringBuilder digits = new StringBuilder();

    Call(String to, Map<String, String> params, Listener listener) {
        this.to = to;
        this.params = params == null ? Collections.emptyMap() : params;
        this.listener = listener;
    }

    void answer() {
        if (state == State.DISCONNECTED) return;
        state = State.CONNECTED;
        listener.onConnected(this);
    }

    public String getTo() { return to; }

    public State getState() { return state; }

    public synchronized void mute(boolean mute) { muted = mute; }

    public boolean isMuted() { return muted; }

    public synchronized void sendDigits(String d) {
        if (state == State.CONNECTED) digits.append(d);
    }

    /** The DTMF digits sent while connected. */
    public String getSentDigits() { return digits.toString(); }

    /** No microphone here: one report whose local track is silent. */
    public synchronized void getStats(StatsListener statsListener) {
        final List<StatsReport> reports = new ArrayList<>();
        reports.add(new StatsReport(new LocalAudioTrackStats(0)));
        Voice.MAIN.post(() -> statsListener.onStats(reports));
    }

    public synchronized void disconnect() {
        if (state == State.DISCONNECTED) return;
        state = State.DISCONNECTED;
        Voice.MAIN.post(() -> listener.onDisconnected(this, null));
    }
}
