package eu.pelnemex.conversations.entities;

import eu.pelnemex.conversations.xmpp.Jid;

/** A roster entry of an account: address, name, subscription and whether it is online. */
public class Contact implements Blockable {

    public final Account account;
    public final Jid jid;
    public String serverName;
    public String subscription;
    public boolean inRoster;
    public boolean online;
    /** The status message of its latest presence. */
    public String statusMessage;

    public Contact(Account account, Jid jid) {
        this.account = account;
        this.jid = jid;
    }

    public String getDisplayName() {
        if (serverName != null && !serverName.isEmpty()) return serverName;
        return jid.getLocal() != null ? jid.getLocal() : jid.toString();
    }

    @Override
    public Account getAccount() {
        return account;
    }

    @Override
    public Jid getBlockedJid() {
        return jid;
    }

    /** On the account's block list, by its own address or its domain's. */
    @Override
    public boolean isBlocked() {
        return account.blocklist.contains(jid) || account.blocklist.contains(Jid.of(jid.getDomain()));
    }
}
