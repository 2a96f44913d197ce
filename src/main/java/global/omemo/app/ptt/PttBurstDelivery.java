package global.omemo.app.ptt;

final class PttBurstDelivery {

    public enum Action {
        NONE,
        ARCHIVE,
        VOICE_NOTE
    }

    private Boolean announceSent;
    private boolean recordingReady;
    private boolean dispatched;

    public PttBurstDelivery() {}

    /** Records the announce result; the first result is authoritative. */
    public synchronized Action onAnnounceResult(boolean sent) {
        if (announceSent == null) {
            announceSent = sent;
        }
        return nextAction();
    }

    /** Records that the recording is ready. */
    public synchronized Action onRecordingReady() {
        recordingReady = true;
        return nextAction();
    }

    /** True once the announce result was reported as not sent. */
    public synchronized boolean isRejected() {
        return Boolean.FALSE.equals(announceSent);
    }

    private Action nextAction() {
        if (dispatched || announceSent == null || !recordingReady) {
            return Action.NONE;
        }
        dispatched = true;
        return announceSent ? Action.ARCHIVE : Action.VOICE_NOTE;
    }
}
