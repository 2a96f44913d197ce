package eu.pelnemex.conversations.ui.util;

import eu.pelnemex.conversations.xmpp.Jid;

/** Choosing which of a contact's addresses an action goes to. */
public final class PresenceSelector {

    private PresenceSelector() {}

    /** Told the address chosen. */
    public interface OnFullJidSelected {
        void onFullJidSelected(Jid jid);
    }
}
