package eu.pelnemex.conversations.ui.util;

import android.app.Activity;

import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.xmpp.Jid;

/** Choosing which of a contact's addresses an action goes to. */
public final class PresenceSelector {

    private PresenceSelector() {}

    /** Told the address chosen. */
    public interface OnFullJidSelected {
        void onFullJidSelected(Jid jid);
    }

    public interface OnPresenceSelected {
        void onPresenceSelected();
    }

    /** This chat core sends to the partner's bare address, which the server hands to all its resources: no choice to make. */
    public static void selectPresence(Activity activity, Conversation conversation, OnPresenceSelected listener) {
        listener.onPresenceSelected();
    }
}
