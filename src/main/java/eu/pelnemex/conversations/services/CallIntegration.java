package eu.pelnemex.conversations.services;

/** A call's place in the system's telephony. */
public class CallIntegration {

    /** Where a call's audio plays. */
    public enum AudioDevice {
        SPEAKER_PHONE,
        EARPIECE
    }
}
