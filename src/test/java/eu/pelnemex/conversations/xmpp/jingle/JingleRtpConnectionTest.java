package eu.pelnemex.conversations.xmpp.jingle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.telecom.Connection;

import co.silento.chat.ChatBackend;

import com.google.common.collect.ImmutableSet;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.services.CallIntegration;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.xml.Element;
import eu.pelnemex.conversations.xmpp.Jid;
import eu.pelnemex.conversations.xmpp.manager.JingleManager;
import eu.pelnemex.conversations.xmpp.manager.JingleMessageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The rules calls rest on: a call's states move only forward and stop at the first terminal one,
 * only the contact's own messages move it, and what a missed call is. A contact's messages are
 * handed to the backend as the server would deliver them.
 */
@RunWith(RobolectricTestRunner.class)
public class JingleRtpConnectionTest {

    private static final Jid PEER = Jid.of("peer@chat.local/phone");

    private XmppConnectionService service;
    private Account alice;
    private JingleManager manager;

    @Before
    public void setUp() throws Exception {
        service = ChatBackend.install();
        alice = ChatBackend.newAccount(service);
        manager = alice.xmppConnection.getManager(JingleManager.class);
    }

    @After
    public void tearDown() throws Exception {
        ChatBackend.shutdown();
    }

    private void message(Jid from, String action, String sessionId) {
        final Element message = new Element("message").setAttribute("from", from.toString()).setAttribute("type", "chat");
        final Element child = message.addChild(action, JingleMessageManager.NAMESPACE).setAttribute("id", sessionId);
        child.addChild("description", JingleRtpConnection.NS_RTP).setAttribute("media", "audio");
        service.onStanza(alice, message);
    }

    private void terminate(Jid from, String sessionId) {
        final Element iq = new Element("iq").setAttribute("from", from.toString()).setAttribute("type", "set")
                .setAttribute("id", "t1");
        iq.addChild("jingle", JingleRtpConnection.NS_JINGLE).setAttribute("action", "session-terminate")
                .setAttribute("sid", sessionId).addChild("reason", null).addChild("success", null);
        service.onStanza(alice, iq);
    }

    /** Waits for the manager's queued work to be done. */
    private void settle() throws InterruptedException {
        final boolean[] done = new boolean[1];
        manager.execute(() -> done[0] = true);
        ChatBackend.await(() -> done[0]);
    }

    private Message lastRow() {
        final Conversation chat = service.findOrCreateConversation(alice, PEER.asBareJid());
        return chat.getLatestMessage();
    }

    @Test
    public void anIncomingCallIsMissedOnlyWhenTakenBackBeforeItWasTakenOrDeclined() throws Exception {
        message(PEER, "propose", "s1");
        settle();
        final JingleRtpConnection taken = manager.findJingleRtpConnection("s1");
        assertEquals(RtpEndUserState.INCOMING_CALL, taken.getEndUserState());
        message(PEER, "retract", "s1");
        settle();
        assertEquals(RtpEndUserState.RETRACTED, taken.getEndUserState());
        assertEquals(Message.TYPE_RTP_SESSION, lastRow().type);
        assertEquals(JingleRtpConnection.MISSED, lastRow().body);
        assertEquals(Message.STATUS_RECEIVED, lastRow().status);
        // once ended, nothing moves it and no second row is written
        final int rows = service.findOrCreateConversation(alice, PEER.asBareJid()).getMessages().size();
        message(PEER, "propose", "s1");
        message(PEER, "retract", "s1");
        settle();
        assertEquals(RtpEndUserState.RETRACTED, taken.getEndUserState());
        assertEquals(rows, service.findOrCreateConversation(alice, PEER.asBareJid()).getMessages().size());

        message(PEER, "propose", "s2");
        settle();
        manager.findJingleRtpConnection("s2").rejectCall();
        settle();
        assertEquals(RtpEndUserState.ENDED, manager.findJingleRtpConnection("s2").getEndUserState());
        assertEquals(JingleRtpConnection.DECLINED, lastRow().body);
    }

    @Test
    public void anOutgoingCallMovesOnlyForwardAndOnlyByTheContact() throws Exception {
        final CallIntegration call = new CallIntegration();
        final JingleRtpConnection rtp = manager.proposeJingleRtpSession(PEER.asBareJid(), ImmutableSet.of(Media.AUDIO), call);
        assertEquals(RtpEndUserState.FINDING_DEVICE, rtp.getEndUserState());
        message(PEER, "ringing", rtp.sessionId);
        settle();
        assertEquals(RtpEndUserState.RINGING, rtp.getEndUserState());
        // a device that rang is not given up on when the search time is over
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(JingleManager.DEVICE_DISCOVERY_TIMEOUT));
        settle();
        assertEquals(RtpEndUserState.RINGING, rtp.getEndUserState());

        message(Jid.of("someone@chat.local/x"), "proceed", rtp.sessionId);
        settle();
        assertEquals(RtpEndUserState.RINGING, rtp.getEndUserState());
        message(PEER, "proceed", rtp.sessionId);
        settle();
        assertEquals(RtpEndUserState.CONNECTING, rtp.getEndUserState());
        assertEquals(PEER, rtp.getWith());
        message(PEER, "ringing", rtp.sessionId);
        message(PEER, "reject", rtp.sessionId);
        settle();
        assertEquals(RtpEndUserState.CONNECTING, rtp.getEndUserState());

        terminate(Jid.of("someone@chat.local/x"), rtp.sessionId);
        settle();
        assertEquals(RtpEndUserState.CONNECTING, rtp.getEndUserState());
        terminate(PEER, rtp.sessionId);
        settle();
        assertEquals(RtpEndUserState.ENDED, rtp.getEndUserState());
        assertEquals(Connection.STATE_DISCONNECTED, call.getState());
        assertEquals(Message.STATUS_SEND, lastRow().status);
        assertEquals(JingleRtpConnection.MISSED, lastRow().body);
    }

    @Test
    public void aProposalTheContactDeclinesEndsDeclined() throws Exception {
        final CallIntegration call = new CallIntegration();
        final JingleRtpConnection rtp = manager.proposeJingleRtpSession(PEER.asBareJid(), ImmutableSet.of(Media.AUDIO), call);
        message(PEER, "reject", rtp.sessionId);
        settle();
        assertEquals(RtpEndUserState.DECLINED_OR_BUSY, rtp.getEndUserState());
        assertEquals(Connection.STATE_DISCONNECTED, call.getState());
        assertEquals(JingleRtpConnection.DECLINED, lastRow().body);
        assertEquals(null, service.getOngoingRtpConnection());
    }
}
