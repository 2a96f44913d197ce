package eu.pelnemex.conversations.xmpp.manager;

import eu.pelnemex.conversations.xmpp.Jid;

import java.util.HashMap;
import java.util.Map;

/** An account's group-chat (MUC) state kept per connection. */
public class MultiUserChatManager {

    /** Per occupant (room@service/nick): whether it advertises push-to-talk. Guarded by itself. */
    public final Map<Jid, Boolean> pttOccupantSupport = new HashMap<>();
}
