package eu.pelnemex.conversations.xmpp;

import eu.pelnemex.conversations.entities.Conversation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Which online resources take burn timers: their available presence carries the {@link #NAMESPACE}
 * element, and a message's element of that name says after how many seconds it is deleted.
 */
public final class BurnCapability {

    public static final String NAMESPACE = "urn:xmpp:omemo-burn:1";

    private static final Map<Jid, Boolean> ONLINE = new ConcurrentHashMap<>();

    private BurnCapability() {}

    /** Records a presence from {@code from}: online with or without the capability, or gone. */
    public static void onPresence(Jid from, boolean available, boolean advertises) {
        if (from.getResource() == null) return;
        if (available) ONLINE.put(from, advertises); else ONLINE.remove(from);
    }

    /** Whether the chat partner has an online resource that takes burn timers. */
    public static boolean peerSupports(Conversation conversation) {
        for (Map.Entry<Jid, Boolean> entry : ONLINE.entrySet()) {
            if (entry.getKey().asBareJid().equals(conversation.getContactJid()) && entry.getValue()) return true;
        }
        return false;
    }
}
