package eu.pelnemex.conversations.xmpp;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Conversation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Which online resources advertise push-to-talk: a resource's available presence carries the
 * {@link #NAMESPACE} element when its app has the radio on (see PresenceManager.available).
 */
public final class PttCapability {

    public static final String NAMESPACE = "urn:xmpp:omemo-ptt:1";

    /** Online full JIDs and whether each advertises push-to-talk. */
    private static final Map<Jid, Boolean> ONLINE = new ConcurrentHashMap<>();

    private PttCapability() {}

    /** Records a presence from {@code from}: online with or without the capability, or gone. */
    public static void onPresence(Jid from, boolean available, boolean advertises) {
        if (from.getResource() == null) return;
        if (available) ONLINE.put(from, advertises); else ONLINE.remove(from);
    }

    /** Whether every other online resource of the account's own address advertises it. */
    public static boolean ownOtherResourcesSupport(Account account) {
        final XmppConnection connection = account.getXmppConnection();
        final Jid self = connection == null ? null : connection.getBoundJid();
        for (Map.Entry<Jid, Boolean> entry : ONLINE.entrySet()) {
            if (entry.getKey().asBareJid().equals(account.getJid().asBareJid())
                    && !entry.getKey().equals(self) && !entry.getValue()) return false;
        }
        return true;
    }

    /** Whether the chat partner has an online resource that advertises it. */
    public static boolean peerSupports(Conversation conversation) {
        for (Map.Entry<Jid, Boolean> entry : ONLINE.entrySet()) {
            if (entry.getKey().asBareJid().equals(conversation.getContactJid()) && entry.getValue()) return true;
        }
        return false;
    }
}
