package eu.pelnemex.conversations.xmpp.jingle;

/**
 * A call's state as its screen shows it. A call moves only forward through the states before
 * {@link #ENDED} (an incoming one starts at INCOMING_CALL, an outgoing one at FINDING_DEVICE) and
 * stops at the first of the terminal ones.
 */
public enum RtpEndUserState {
    INCOMING_CALL,
    FINDING_DEVICE,
    RINGING,
    CONNECTING,
    CONNECTED,
    ENDED,
    DECLINED_OR_BUSY,
    RETRACTED,
    CONNECTIVITY_ERROR,
    NO_INTERNET;

    public boolean isTerminal() {
        return ordinal() >= ENDED.ordinal();
    }
}
