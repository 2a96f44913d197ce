package eu.pelnemex.conversations.xmpp.jingle;

/** The media of a Jingle RTP call. */
public enum Media {
    AUDIO
}
