package eu.pelnemex.conversations.entities;

/** A status message saved for use again. */
public class PresenceTemplate {

    public final String statusMessage;

    public PresenceTemplate(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    /** What the suggestion list shows and puts into the field. */
    @Override
    public String toString() {
        return statusMessage;
    }
}
