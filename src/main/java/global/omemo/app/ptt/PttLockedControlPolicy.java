package global.omemo.app.ptt;

/**
 * Which transmit control the locked-screen notification and the overlay offer, from the radio
 * state (0 idle, 1 ready, 2 transmitting, 3 receiving, 4 busy, 5 unavailable).
 */
public final class PttLockedControlPolicy {

    public enum Action { NONE, STOP, START }

    private PttLockedControlPolicy() {}

    /** Transmit may start from the lock screen when allowed, with the microphone, on an idle or ready radio. */
    public static boolean canStartTransmit(boolean controlsEnabled, boolean micPermission, int radioState) {
        return controlsEnabled && micPermission && (radioState == 0 || radioState == 1);
    }

    /** STOP while a transmission is requested or running, START when one may start, else NONE. */
    public static Action notificationAction(boolean controlsAndMic, int radioState, boolean transmitRequested) {
        if (!controlsAndMic) return Action.NONE;
        if (transmitRequested || radioState == 2) return Action.STOP;
        return canStartTransmit(true, true, radioState) ? Action.START : Action.NONE;
    }
}
