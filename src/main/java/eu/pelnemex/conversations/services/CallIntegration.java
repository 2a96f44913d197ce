package eu.pelnemex.conversations.services;

import android.telecom.Connection;
import android.telecom.DisconnectCause;

/**
 * A call's place in the system's telephony: the self-managed Telecom connection of one XMPP call.
 * The call tells it how far it got; the system's own answer, reject and hang-up come back to the
 * call through its {@link Callback}.
 */
public class CallIntegration extends Connection {

    /** Where a call's audio plays. */
    public enum AudioDevice {
        SPEAKER_PHONE,
        EARPIECE
    }

    /** The call behind this connection. */
    public interface Callback {
        void onCallIntegrationAnswer();

        void onCallIntegrationReject();

        void onCallIntegrationDisconnect();
    }

    private Callback callback;

    public CallIntegration() {
        setConnectionProperties(PROPERTY_SELF_MANAGED);
        setAudioModeIsVoip(true);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onAnswer() {
        if (callback != null) callback.onCallIntegrationAnswer();
    }

    @Override
    public void onReject() {
        if (callback != null) callback.onCallIntegrationReject();
    }

    @Override
    public void onDisconnect() {
        if (callback != null) callback.onCallIntegrationDisconnect();
    }

    /** The call ended as it should: hung up here or there, declined, or given up. */
    public void success() {
        end(DisconnectCause.LOCAL);
    }

    /** The call failed: nobody was reached, or the connection broke. */
    public void error() {
        end(DisconnectCause.ERROR);
    }

    private void end(int cause) {
        if (getState() == STATE_DISCONNECTED) return;
        setDisconnected(new DisconnectCause(cause));
        destroy();
    }
}
