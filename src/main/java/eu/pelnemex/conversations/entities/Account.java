package eu.pelnemex.conversations.entities;

import eu.pelnemex.conversations.crypto.axolotl.AxolotlService;
import eu.pelnemex.conversations.xmpp.Jid;
import eu.pelnemex.conversations.xmpp.XmppConnection;

import java.util.UUID;

/** An XMPP account on this device: its address, password, server and connection. */
public class Account {

    public static final int STATUS_OFFLINE = 0;
    public static final int STATUS_SERVER_NOT_FOUND = 1;
    public static final int STATUS_UNAUTHORIZED = 2;
    public static final int STATUS_CONNECTING = 3;
    public static final int STATUS_ONLINE = 4;

    /** The connection states, in the order of the STATUS_ values (AccountInfoActivity colours them by position). */
    public enum State { OFFLINE, SERVER_NOT_FOUND, UNAUTHORIZED, CONNECTING, ONLINE }

    /** Option bit: register the account on its server before the first login. */
    public static final int OPTION_REGISTER = 2;

    public String uuid;
    public Jid jid;
    public String password;
    /** The server to connect to; null means the address's domain. */
    public String hostname;
    public int port = 5222;
    public int options;
    public volatile int status = STATUS_OFFLINE;
    public XmppConnection xmppConnection;
    /** The presence shown to contacts: null (available), away, xa or dnd, with an optional status message. */
    public String presenceShow;
    public String presenceStatusMessage;
    private final Roster roster = new Roster(this);
    /** The addresses on the server's block list (XEP-0191). */
    public final java.util.Set<Jid> blocklist = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public Account(Jid jid, String password) {
        this.uuid = UUID.randomUUID().toString();
        this.jid = jid;
        this.password = password;
    }

    /** Sets or clears option bit {@code option}. */
    public void setOption(int option, boolean value) {
        if (value) options |= 1 << option; else options &= ~(1 << option);
    }

    public boolean isOptionSet(int option) {
        return (options & (1 << option)) != 0;
    }

    public Roster getRoster() {
        return roster;
    }

    public Jid getJid() {
        return jid;
    }

    public String getPassword() {
        return password;
    }

    public State getStatus() {
        return State.values()[status];
    }

    public XmppConnection getXmppConnection() {
        return xmppConnection;
    }

    /** The account's OMEMO; null while it has none. */
    public AxolotlService getAxolotlService() {
        return xmppConnection == null ? null : xmppConnection.axolotlService;
    }

    /** The account's own xmpp: address, as others scan or open it. */
    public android.net.Uri getShareableUri() {
        return new de.gultsch.common.MiniUri.Xmpp(jid.asBareJid()).asUri();
    }

    public String getDisplayName() {
        return jid.getLocal();
    }

    /** The account's server could not be reached. */
    public boolean isServiceOutage() {
        return status == STATUS_SERVER_NOT_FOUND;
    }

    public String getUuid() {
        return uuid;
    }

    /** Option bit 1 marks an account the user has switched off. */
    public boolean isEnabled() {
        return !isOptionSet(1);
    }

    public boolean isOnlineAndConnected() {
        return status == STATUS_ONLINE;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Account && uuid.equals(((Account) o).uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }
}
