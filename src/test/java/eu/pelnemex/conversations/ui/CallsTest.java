package eu.pelnemex.conversations.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import co.silento.chat.ChatBackend;
import co.silento.chat.R;
import co.silento.stubs.XmppHost;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.xmpp.Jid;
import eu.pelnemex.conversations.xmpp.jingle.JingleRtpConnection;
import eu.pelnemex.conversations.xmpp.manager.JingleManager;

import global.omemo.app.calls.CallHistoryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelecomManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Calls between chat contacts (jobs 1–4): two accounts on the local prosody, Telecom letting the calls through. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    private XmppConnectionService service;
    private Account alice;
    private Account bob;
    private final List<Intent> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The device's Telecom lets the app's self-managed calls through, as a phone does.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelecomManager.class))
                .setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL);
        service = ChatBackend.install();
        alice = ChatBackend.newAccount(service);
        bob = ChatBackend.newAccount(service);
    }

    @After
    public void tearDown() throws Exception {
        ChatBackend.shutdown();
    }

    /** Opens Alice's chat with {@code jid} through the hub, as a tap on its row does. */
    private ConversationsActivity openChat(Jid jid) {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationsActivity.class)
                .setAction(ConversationsActivity.ACTION_VIEW_CONVERSATION)
                .putExtra(ConversationsActivity.EXTRA_CONVERSATION, service.findOrCreateConversation(alice, jid).getUuid());
        final ConversationsActivity hub = Robolectric.buildActivity(ConversationsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return hub;
    }

    /** The call screen that opened next for the account (by a call it placed, or one coming in to it). */
    private ActivityController<RtpSessionActivity> screenOf(Account account) throws InterruptedException {
        final Intent[] found = new Intent[1];
        ChatBackend.await(() -> {
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                started.add(intent);
            }
            for (Intent intent : started) {
                if (account.jid.asBareJid().toString().equals(intent.getStringExtra(RtpSessionActivity.EXTRA_ACCOUNT))) {
                    found[0] = intent;
                    break;
                }
            }
            return found[0] != null;
        });
        started.remove(found[0]);
        assertEquals(RtpSessionActivity.class.getName(), found[0].getComponent().getClassName());
        return Robolectric.buildActivity(RtpSessionActivity.class, found[0]).setup();
    }

    private static void awaitState(RtpSessionActivity screen, int state) throws InterruptedException {
        ChatBackend.await(() -> screen.getString(state).equals(
                ((TextView) screen.findViewById(R.id.call_state)).getText().toString()));
    }

    private static void click(RtpSessionActivity screen, int button) {
        assertEquals(View.VISIBLE, screen.findViewById(button).getVisibility());
        screen.findViewById(button).performClick();
    }

    /** The call row that the account's chat with {@code other} shows last. */
    private String lastCallRow(Account account, Account other, ConversationsActivity hub) throws InterruptedException {
        final Conversation chat = service.findOrCreateConversation(account, other.jid);
        ChatBackend.await(() -> chat.getLatestMessage() != null && chat.getLatestMessage().type == Message.TYPE_RTP_SESSION);
        final ListView rows = new ListView(hub);
        final View row = new eu.pelnemex.conversations.ui.adapter.MessageAdapter(hub, chat.getMessages())
                .getView(chat.getMessages().size() - 1, null, rows);
        return ((TextView) row.findViewById(R.id.message_body)).getText().toString();
    }

    @Test
    public void aliceCallsBobWhoAcceptsAndAliceHangsUp() throws Exception {
        final ConversationsActivity chat = openChat(bob.jid);
        shadowOf(chat).clickMenuItem(R.id.action_call);
        final RtpSessionActivity aliceScreen = screenOf(alice).get();
        final RtpSessionActivity bobScreen = screenOf(bob).get();
        awaitState(bobScreen, R.string.rtp_state_incoming_call);
        awaitState(aliceScreen, R.string.rtp_state_ringing);
        assertEquals(alice.jid.asBareJid().toString(), ((TextView) bobScreen.findViewById(R.id.with_jid)).getText().toString());
        final ShadowTelecomManager telecom = shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelecomManager.class));
        assertEquals(1, telecom.getAllOutgoingCalls().size());
        assertEquals(1, telecom.getAllIncomingCalls().size());

        click(bobScreen, R.id.accept_call);
        awaitState(bobScreen, R.string.rtp_state_connected);
        awaitState(aliceScreen, R.string.rtp_state_connected);
        click(aliceScreen, R.id.in_call_action_right); // mute
        assertTrue(!alice.xmppConnection.getManager(JingleManager.class).getOngoingRtpConnection().isMicrophoneEnabled());
        click(aliceScreen, R.id.in_call_action_left); // speaker
        assertTrue(RuntimeEnvironment.getApplication().getSystemService(android.media.AudioManager.class).isSpeakerphoneOn());

        click(aliceScreen, R.id.end_call);
        awaitState(aliceScreen, R.string.rtp_state_ended);
        awaitState(bobScreen, R.string.rtp_state_ended);
        assertEquals(View.GONE, aliceScreen.findViewById(R.id.end_call).getVisibility());
        assertTrue(lastCallRow(alice, bob, chat).startsWith("Outgoing call · 00:0"));
        assertTrue(lastCallRow(bob, alice, chat).startsWith("Incoming call · 00:0"));
    }

    @Test
    public void bobRejectsThenMissesACallAliceTakesBack() throws Exception {
        final ConversationsActivity chat = openChat(bob.jid);
        shadowOf(chat).clickMenuItem(R.id.action_call);
        final RtpSessionActivity aliceScreen = screenOf(alice).get();
        final RtpSessionActivity bobScreen = screenOf(bob).get();
        awaitState(bobScreen, R.string.rtp_state_incoming_call);
        click(bobScreen, R.id.reject_call);
        awaitState(aliceScreen, R.string.rtp_state_declined_or_busy);
        awaitState(bobScreen, R.string.rtp_state_ended);
        assertEquals("Call declined", lastCallRow(alice, bob, chat));
        assertEquals("Declined call", lastCallRow(bob, alice, chat));

        // Bob never answers: Alice hangs up while it rings.
        shadowOf(chat).clickMenuItem(R.id.action_call);
        final RtpSessionActivity aliceAgain = screenOf(alice).get();
        final RtpSessionActivity bobAgain = screenOf(bob).get();
        awaitState(aliceAgain, R.string.rtp_state_ringing);
        click(aliceAgain, R.id.end_call);
        awaitState(bobAgain, R.string.rtp_state_retracted);
        awaitState(aliceAgain, R.string.rtp_state_ended);
        ChatBackend.await(() -> service.getOngoingRtpConnection() == null);
        assertEquals("Unanswered call", lastCallRow(alice, bob, chat));
        assertEquals("Missed call", lastCallRow(bob, alice, chat));
    }

    @Test
    public void aCallToAnOfflineContactGivesUpWhenNoDeviceRings() throws Exception {
        final String user = "t" + UUID.randomUUID().toString().substring(0, 8);
        XmppHost.register(user, "pw-" + user); // registered, never logged in
        final ConversationsActivity chat = openChat(Jid.of(user + "@" + XmppHost.DOMAIN));
        shadowOf(chat).clickMenuItem(R.id.action_call);
        final RtpSessionActivity aliceScreen = screenOf(alice).get();
        awaitState(aliceScreen, R.string.rtp_state_finding_device);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(JingleManager.DEVICE_DISCOVERY_TIMEOUT));
        awaitState(aliceScreen, R.string.rtp_state_connectivity_error);
        final Conversation conversation = service.findOrCreateConversation(alice, Jid.of(user + "@" + XmppHost.DOMAIN));
        ChatBackend.await(() -> conversation.getLatestMessage() != null);
        assertEquals(JingleRtpConnection.MISSED, conversation.getLatestMessage().body);
        assertEquals(Message.STATUS_SEND, conversation.getLatestMessage().status);
    }

    @Test
    public void theCallsTabListsBothSidesAndCallsBack() throws Exception {
        final ConversationsActivity chat = openChat(bob.jid);
        shadowOf(chat).clickMenuItem(R.id.action_call);
        final RtpSessionActivity aliceScreen = screenOf(alice).get();
        final RtpSessionActivity bobScreen = screenOf(bob).get();
        awaitState(aliceScreen, R.string.rtp_state_ringing);
        click(aliceScreen, R.id.end_call);
        awaitState(bobScreen, R.string.rtp_state_retracted);
        ChatBackend.await(() -> service.findOrCreateConversation(bob, alice.jid).getLatestMessage() != null);

        final CallHistoryActivity calls = Robolectric.buildActivity(CallHistoryActivity.class).setup().get();
        final RecyclerView list = calls.findViewById(R.id.calls_list);
        ChatBackend.await(() -> list.getChildCount() == 2);
        // newest first: Bob's missed incoming call from Alice, then Alice's outgoing call to Bob
        assertEquals(alice.jid.asBareJid().toString(), ((TextView) list.getChildAt(0).findViewById(R.id.call_counterpart)).getText());
        assertEquals("Incoming", ((TextView) list.getChildAt(0).findViewById(R.id.call_meta)).getText());
        assertEquals(bob.jid.asBareJid().toString(), ((TextView) list.getChildAt(1).findViewById(R.id.call_counterpart)).getText());
        assertEquals("Outgoing", ((TextView) list.getChildAt(1).findViewById(R.id.call_meta)).getText());

        list.getChildAt(1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final RtpSessionActivity again = screenOf(alice).get();
        awaitState(again, R.string.rtp_state_ringing);
        final JingleRtpConnection placed = alice.xmppConnection.getManager(JingleManager.class).getOngoingRtpConnection();
        assertEquals(bob.jid.asBareJid(), placed.getWith().asBareJid());
        assertNotEquals(aliceScreen.getIntent().getStringExtra(RtpSessionActivity.EXTRA_SESSION_ID), placed.sessionId);
    }

    @Test
    public void aRunningCallLeftAndReopenedReturnsToItsScreen() throws Exception {
        final ConversationsActivity chat = openChat(bob.jid);
        shadowOf(chat).clickMenuItem(R.id.action_call);
        final ActivityController<RtpSessionActivity> aliceScreen = screenOf(alice);
        final RtpSessionActivity bobScreen = screenOf(bob).get();
        awaitState(bobScreen, R.string.rtp_state_incoming_call);
        click(bobScreen, R.id.accept_call);
        awaitState(aliceScreen.get(), R.string.rtp_state_connected);
        final JingleRtpConnection running = service.getOngoingRtpConnection();
        aliceScreen.pause().stop().destroy();

        shadowOf(chat).clickMenuItem(R.id.action_call);
        final RtpSessionActivity reopened = screenOf(alice).get();
        awaitState(reopened, R.string.rtp_state_connected);
        assertEquals(running.sessionId, reopened.getIntent().getStringExtra(RtpSessionActivity.EXTRA_SESSION_ID));
        assertSame(running, alice.xmppConnection.getManager(JingleManager.class).getOngoingRtpConnection());
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.end_call).getVisibility());
    }
}
