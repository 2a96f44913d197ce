package eu.pelnemex.conversations.xmpp.mam;

/** A point in the server's message archive (XEP-0313): the time, in milliseconds, from which a query reads. */
public class MamReference {

    public final long timestamp;

    public MamReference(long timestamp) {
        this.timestamp = timestamp;
    }
}
