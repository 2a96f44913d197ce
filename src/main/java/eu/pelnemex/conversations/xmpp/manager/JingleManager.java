package eu.pelnemex.conversations.xmpp.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.services.CallIntegration;
import eu.pelnemex.conversations.services.CallIntegrationConnectionService;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.RtpSessionActivity;
import eu.pelnemex.conversations.utils.SerialSingleThreadExecutor;
import eu.pelnemex.conversations.xml.Element;
import eu.pelnemex.conversations.xmpp.Jid;
import eu.pelnemex.conversations.xmpp.XmppConnection;
import eu.pelnemex.conversations.xmpp.jingle.JingleRtpConnection;
import eu.pelnemex.conversations.xmpp.jingle.Media;
import eu.pelnemex.conversations.xmpp.jingle.RtpEndUserState;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * An account's calls, by session id: the ones it proposes and the ones proposed to it, from the
 * proposal to their end (ended ones stay, so a screen opened later shows how they ended). Their
 * work runs one task at a time on the manager's executor.
 */
public class JingleManager {

    /** How long an outgoing proposal may look for one of the contact's devices before it gives up. */
    public static final long DEVICE_DISCOVERY_TIMEOUT = 60000;

    public final Context context;
    public final XmppConnectionService service;
    public final XmppConnection connection;
    private final Map<String, JingleRtpConnection> connections = new LinkedHashMap<>();
    private final SerialSingleThreadExecutor executor = new SerialSingleThreadExecutor("jingle");
    private final Handler main = new Handler(Looper.getMainLooper());

    public JingleManager(Context context, XmppConnection connection) {
        this.context = context;
        this.service = (XmppConnectionService) context;
        this.connection = connection;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

    /** Proposes a call to all of the contact's devices; it fails when none has rung in time. */
    public JingleRtpConnection proposeJingleRtpSession(Jid with, Set<Media> media, CallIntegration callIntegration) {
        final JingleRtpConnection rtp = new JingleRtpConnection(this, with.asBareJid(), UUID.randomUUID().toString(), true, media);
        rtp.setCallIntegration(callIntegration);
        synchronized (connections) {
            connections.put(rtp.sessionId, rtp);
        }
        execute(() -> connection.getManager(JingleMessageManager.class).propose(rtp));
        main.postDelayed(() -> execute(rtp::onDeviceDiscoveryTimeout), DEVICE_DISCOVERY_TIMEOUT);
        service.notifyJingleRtpConnectionUpdate(connection.account, with, rtp.sessionId, rtp.getEndUserState());
        return rtp;
    }

    public JingleRtpConnection findJingleRtpConnection(String sessionId) {
        synchronized (connections) {
            return connections.get(sessionId);
        }
    }

    /** The call that has not ended yet, or null. */
    public JingleRtpConnection getOngoingRtpConnection() {
        synchronized (connections) {
            for (JingleRtpConnection rtp : connections.values()) {
                if (!rtp.getEndUserState().isTerminal()) return rtp;
            }
        }
        return null;
    }

    /** The call from this address still ringing here, or null. */
    public JingleRtpConnection findIncoming(Jid with) {
        final JingleRtpConnection rtp = getOngoingRtpConnection();
        return rtp != null && !rtp.initiator && rtp.getWith().equals(with)
                && rtp.getEndUserState() == RtpEndUserState.INCOMING_CALL ? rtp : null;
    }

    /** Takes a Jingle message (XEP-0353); false when the message holds none. */
    public boolean deliverMessage(Element message) {
        final String from = message.getAttribute("from");
        if (from == null || "error".equals(message.getAttribute("type"))) return false;
        for (Element child : message.getChildren()) {
            if (!JingleMessageManager.NAMESPACE.equals(child.getNamespace())) continue;
            final Jid sender = Jid.of(from);
            final String sessionId = child.getAttribute("id");
            final JingleRtpConnection rtp = findJingleRtpConnection(sessionId);
            if ("propose".equals(child.getName())) {
                if (rtp == null && !sender.asBareJid().equals(connection.account.getJid().asBareJid())) {
                    execute(() -> onProposed(sender, sessionId, media(child)));
                }
            } else if (rtp != null) {
                execute(() -> rtp.deliverJingleMessage(child.getName(), sender));
            }
            return true;
        }
        return false;
    }

    /** Takes a Jingle iq (XEP-0166) of one of the calls and answers it; false when the iq is none. */
    public boolean deliverIq(Element iq) {
        final Element jingle = iq.findChild("jingle", JingleRtpConnection.NS_JINGLE);
        final String from = iq.getAttribute("from");
        if (jingle == null || from == null || !"set".equals(iq.getAttribute("type"))) return false;
        final JingleRtpConnection rtp = findJingleRtpConnection(jingle.getAttribute("sid"));
        execute(() -> {
            final boolean taken = rtp != null && rtp.deliverJingle(jingle, Jid.of(from));
            final Element reply = new Element("iq").setAttribute("to", from).setAttribute("id", iq.getAttribute("id"))
                    .setAttribute("type", taken ? "result" : "error");
            if (!taken) {
                reply.addChild("error", null).setAttribute("type", "cancel")
                        .addChild("item-not-found", "urn:ietf:params:xml:ns:xmpp-stanzas");
            }
            connection.sendStanza(reply);
        });
        return true;
    }

    private void onProposed(Jid from, String sessionId, Set<Media> media) {
        final JingleRtpConnection rtp = new JingleRtpConnection(this, from, sessionId, false, media);
        synchronized (connections) {
            connections.put(sessionId, rtp);
        }
        connection.getManager(JingleMessageManager.class).ringing(from, sessionId);
        service.notifyJingleRtpConnectionUpdate(connection.account, from, sessionId, rtp.getEndUserState());
        main.post(() -> {
            CallIntegrationConnectionService.addNewIncomingCall(service, connection.account, from);
            service.startActivity(RtpSessionActivity.intent(service, rtp).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        });
    }

    private static Set<Media> media(Element propose) {
        final Set<Media> media = EnumSet.noneOf(Media.class);
        for (Element description : propose.getChildren()) {
            for (Media m : Media.values()) {
                if (m.name().equalsIgnoreCase(description.getAttribute("media"))) media.add(m);
            }
        }
        return media;
    }

    /** Writes the call's row into the chat with the contact: a type-6 message, sent or received as the call was. */
    public void writeLog(JingleRtpConnection rtp, String body) {
        final Jid with = rtp.getWith().asBareJid();
        final Conversation conversation = service.findOrCreateConversation(connection.account, with);
        final Message message = new Message(conversation, body, Message.ENCRYPTION_NONE,
                rtp.initiator ? Message.STATUS_SEND : Message.STATUS_RECEIVED);
        message.type = Message.TYPE_RTP_SESSION;
        message.counterpart = with;
        message.timestamp = rtp.startTime;
        message.remoteMsgId = rtp.sessionId;
        conversation.add(message);
        service.databaseBackend.createMessage(message);
        service.updateConversationUi();
    }
}
