package eu.pelnemex.conversations.ui.util;

import android.app.Activity;

import eu.pelnemex.conversations.entities.Conversation;

/** Picks the chat partner's resource a file goes to before it is sent. */
public final class PresenceSelector {

    public interface OnPresenceSelected {
        void onPresenceSelected();
    }

    private PresenceSelector() {}

    /** This chat core sends to the partner's bare address, which the server hands to all its resources: no choice to make. */
    public static void selectPresence(Activity activity, Conversation conversation, OnPresenceSelected listener) {
        listener.onPresenceSelected();
    }
}
