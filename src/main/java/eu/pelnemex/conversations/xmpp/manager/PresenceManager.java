package eu.pelnemex.conversations.xmpp.manager;

import android.content.Context;

import eu.pelnemex.conversations.xml.Element;
import eu.pelnemex.conversations.xmpp.BurnCapability;
import eu.pelnemex.conversations.xmpp.PttCapability;
import eu.pelnemex.conversations.xmpp.XmppConnection;

import global.omemo.app.ptt.PttManager;

/** An account's own presence. */
public class PresenceManager {

    private final Context context;
    private final XmppConnection connection;

    public PresenceManager(Context context, XmppConnection connection) {
        this.context = context;
        this.connection = connection;
    }

    /** Sends available presence, advertising push-to-talk while the radio may run for the account. */
    public void available() {
        final Element presence = new Element("presence");
        if (PttManager.isLocalCapabilityEnabled(context, connection.account.getJid().asBareJid().toString())) {
            presence.addChild("ptt", PttCapability.NAMESPACE);
        }
        presence.addChild("burn", BurnCapability.NAMESPACE);
        connection.sendStanza(presence);
    }
}
