package global.omemo.app.ptt;

import java.io.File;

public interface PttEnvironment {

    interface Callback<T> {
        void onResult(T result);

        void onError(String message);
    }

    interface SendResult {
        void onResult(boolean sent);
    }

    /** Snapshot of a send destination. */
    interface Destination {
        String channelJid();
    }

    boolean pttEnabled();

    boolean isCallActive();

    String relayUrl();

    /** Fetches a relay token, delivered through the callback. */
    void fetchRelayToken(Callback<String> callback);

    boolean isChannelMuted(String channelJid);

    Destination snapshotDestination(String channelJid);

    boolean isHistoryEnabled(Destination destination);

    /** Sends the announce; returns whether it was accepted, the callback receives the send result. */
    boolean sendAnnounce(Destination destination, String slot, SendResult callback);

    /** Sends the recording as a voice note. */
    void sendVoiceNote(Destination destination, File audio);

    /** Uploads the recorded burst as an archive. */
    void uploadArchive(Destination destination, File artifact);

    void setMicForegroundActive(boolean active);
}
