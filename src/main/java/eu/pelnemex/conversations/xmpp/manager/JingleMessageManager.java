package eu.pelnemex.conversations.xmpp.manager;

import eu.pelnemex.conversations.xml.Element;
import eu.pelnemex.conversations.xmpp.Jid;
import eu.pelnemex.conversations.xmpp.XmppConnection;
import eu.pelnemex.conversations.xmpp.jingle.JingleRtpConnection;
import eu.pelnemex.conversations.xmpp.jingle.Media;

import java.util.Locale;

/**
 * Jingle Message Initiation (XEP-0353): the messages that propose a call to all of a contact's
 * devices, say that one rings, take the call (proceed), decline it, or take the proposal back.
 */
public class JingleMessageManager {

    public static final String NAMESPACE = "urn:xmpp:jingle-message:0";

    private final XmppConnection connection;

    public JingleMessageManager(XmppConnection connection) {
        this.connection = connection;
    }

    public void propose(JingleRtpConnection rtp) {
        final Element message = message(rtp.getWith(), "propose", rtp.sessionId);
        final Element propose = message.findChild("propose", NAMESPACE);
        for (Media media : rtp.media) {
            propose.addChild("description", JingleRtpConnection.NS_RTP)
                    .setAttribute("media", media.name().toLowerCase(Locale.ROOT));
        }
        connection.sendStanza(message);
    }

    public void ringing(Jid to, String sessionId) {
        connection.sendStanza(message(to, "ringing", sessionId));
    }

    public void proceed(Jid to, String sessionId) {
        connection.sendStanza(message(to, "proceed", sessionId));
    }

    public void reject(Jid to, String sessionId) {
        connection.sendStanza(message(to, "reject", sessionId));
    }

    public void retract(Jid to, String sessionId) {
        connection.sendStanza(message(to, "retract", sessionId));
    }

    private Element message(Jid to, String action, String sessionId) {
        final Element message = new Element("message").setAttribute("type", "chat").setAttribute("to", to.toString())
                .setAttribute("id", connection.nextId());
        message.addChild(action, NAMESPACE).setAttribute("id", sessionId);
        message.addChild("store", "urn:xmpp:hints");
        return message;
    }
}
