package eu.pelnemex.conversations.xmpp.manager;

import android.content.Context;
import android.util.Base64;

import eu.pelnemex.conversations.crypto.axolotl.AxolotlService;
import eu.pelnemex.conversations.xml.Element;
import eu.pelnemex.conversations.xmpp.BurnCapability;
import eu.pelnemex.conversations.xmpp.PttCapability;
import eu.pelnemex.conversations.xmpp.XmppConnection;

import global.omemo.app.ptt.PttManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/** An account's own presence, with the capabilities (XEP-0115) the server reads to send OMEMO device list changes. */
public class PresenceManager {

    public static final String NS_DISCO_INFO = "http://jabber.org/protocol/disco#info";
    private static final String CAPS_NODE = "urn:co.silento.chat";
    private static final String[] FEATURES = {NS_DISCO_INFO, AxolotlService.PEP_DEVICE_LIST + "+notify"};

    private final Context context;
    private final XmppConnection connection;

    public PresenceManager(Context context, XmppConnection connection) {
        this.context = context;
        this.connection = connection;
    }

    /** Sends available presence with the account's show and status message, advertising push-to-talk while the radio may run for the account. */
    public void available() {
        final Element presence = new Element("presence");
        if (PttManager.isLocalCapabilityEnabled(context, connection.account.getJid().asBareJid().toString())) {
            presence.addChild("ptt", PttCapability.NAMESPACE);
        }
        presence.addChild("c", "http://jabber.org/protocol/caps").setAttribute("hash", "sha-1")
                .setAttribute("node", CAPS_NODE).setAttribute("ver", capsVersion());
        presence.addChild("burn", BurnCapability.NAMESPACE);
        if (connection.account.presenceShow != null) presence.addChild("show", null).setContent(connection.account.presenceShow);
        if (connection.account.presenceStatusMessage != null) {
            presence.addChild("status", null).setContent(connection.account.presenceStatusMessage);
        }
        connection.sendStanza(presence);
    }

    /** The disco#info answer for {@code node}: a phone client and its features. */
    public static Element discoInfo(String node) {
        final Element query = new Element("query", NS_DISCO_INFO).setAttribute("node", node);
        query.addChild("identity", null).setAttribute("category", "client").setAttribute("type", "phone");
        for (String feature : FEATURES) query.addChild("feature", null).setAttribute("var", feature);
        return query;
    }

    private static String capsVersion() {
        final StringBuilder s = new StringBuilder("client/phone//<");
        final String[] features = FEATURES.clone();
        Arrays.sort(features);
        for (String feature : features) s.append(feature).append('<');
        try {
            return Base64.encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest(s.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
