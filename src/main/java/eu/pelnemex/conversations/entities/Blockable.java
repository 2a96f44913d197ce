package eu.pelnemex.conversations.entities;

import eu.pelnemex.conversations.xmpp.Jid;

/** Something the account can put on its server's block list: a contact, a whole domain, a chat. */
public interface Blockable {

    Account getAccount();

    /** The address that goes on the block list. */
    Jid getBlockedJid();

    boolean isBlocked();
}
