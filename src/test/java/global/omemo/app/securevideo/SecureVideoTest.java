package global.omemo.app.securevideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import co.silento.chat.ChatBackend;
import co.silento.chat.R;

import com.google.android.material.button.MaterialButton;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.entities.MucOptions;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.ConversationsActivity;
import eu.pelnemex.conversations.utils.SecureVideoBridge;
import eu.pelnemex.conversations.utils.SecureVideoWire;
import eu.pelnemex.conversations.xml.Element;
import eu.pelnemex.conversations.xmpp.Jid;

import im.conversations.android.xmpp.model.muc.Affiliation;
import im.conversations.android.xmpp.model.muc.Role;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** Secure video in a group chat: the pane's join/leave, signalling with a member, and its gates. */
@RunWith(RobolectricTestRunner.class)
public class SecureVideoTest {

    /** A fresh room on prosody's MUC host per test. */
    private final String ROOM = "video-" + UUID.randomUUID().toString().substring(0, 8) + "@conference.chat.local";
    /** Sorts after any participant id of ours (a UUID), so we are the side that offers. */
    private static final String BOB_ID = "~bob";

    private ActivityController<ConversationsActivity> screen;
    private XmppConnectionService service;
    private Conversation room;
    /** The signals this device's video handed the chat service since its room was opened. */
    private NotingService sent;

    /** The chat service as the video's manager reaches it: each signal is noted, then the real service sends it. */
    private static final class NotingService extends XmppConnectionService {
        final XmppConnectionService real;
        final List<Message> signals = new CopyOnWriteArrayList<>();

        NotingService(XmppConnectionService real) {
            this.real = real;
        }

        @Override
        public void sendMessage(Message message, boolean resend, boolean delay, boolean silent) {
            signals.add(message);
            real.sendMessage(message, resend, delay, silent);
        }
    }

    @After
    public void tearDown() throws Exception {
        if (screen != null) screen.pause().stop().destroy();
        ChatBackend.shutdown();
        // the manager is one per process; the next test's process is a new application
        forgetManager();
    }

    /** The next SecureVideoManager.get makes a new manager, as another device (or process) has. */
    private static void forgetManager() throws Exception {
        final Field instance = SecureVideoManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** A joined members-only, non-anonymous room of an online account, with bob as a member. */
    private void joinedRoom(Affiliation bobsAffiliation) throws Exception {
        service = ChatBackend.install();
        madeRoom(ChatBackend.newAccount(service), Jid.of("bob@chat.local"));
        room.getMucOptions().updateUser(occupant("bob", Jid.of("bob@chat.local"), bobsAffiliation));
    }

    /** The account makes and joins the room, then, as its owner, makes it members-only with {@code member} a member. */
    private void madeRoom(Account alice, Jid member) throws Exception {
        room = service.findOrCreateConversation(alice, Jid.of(ROOM));
        service.joinMuc(room);
        ChatBackend.await(() -> room.getMucOptions().participating());
        assertTrue(room.getMucOptions().getSelf().ranks(Affiliation.OWNER));
        ownerAdmits(alice, Jid.of(ROOM), member);
        ChatBackend.await(() -> room.isPrivateAndNonAnonymous());
    }

    private MucOptions.User occupant(String nick, Jid realJid, Affiliation affiliation) {
        final MucOptions.User user = new MucOptions.User();
        user.fullJid = Jid.of(ROOM + "/" + nick);
        user.realJid = realJid;
        user.affiliation = affiliation;
        user.role = Role.PARTICIPANT;
        return user;
    }

    /** Opens the room through the hub, as a tap on its row does; returns the pane. */
    private ViewGroup openRoom() throws Exception {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationsActivity.class)
                .setAction(ConversationsActivity.ACTION_VIEW_CONVERSATION)
                .putExtra(ConversationsActivity.EXTRA_CONVERSATION, room.getUuid());
        screen = Robolectric.buildActivity(ConversationsActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        sent = new NotingService(service);
        final Field active = SecureVideoManager.class.getDeclaredField("activeService");
        active.setAccessible(true);
        active.set(SecureVideoManager.get(screen.get()), sent);
        return screen.get().findViewById(R.id.secure_video_pane);
    }

    /** A signal from bob's device, as the chat service hands an OMEMO message from the room to the bridge. */
    private boolean fromBob(SecureVideoWire.Kind kind, boolean broadcasting, String sdp, int encryption, String roomJid, long ts) {
        final SecureVideoWire.Signal signal = new SecureVideoWire.Signal(kind, roomJid, BOB_ID,
                kind == SecureVideoWire.Kind.ANSWER ? myId() : null, broadcasting, sdp, null, null, -1, ts, ts + 45_000L);
        final Message message = new Message(room, SecureVideoWire.encode(signal), encryption, Message.STATUS_RECEIVED);
        message.counterpart = Jid.of(ROOM + "/bob");
        return SecureVideoBridge.maybeHandleIncoming(RuntimeEnvironment.getApplication(), service, message);
    }

    private boolean fromBob(SecureVideoWire.Kind kind, boolean broadcasting, String sdp) {
        return fromBob(kind, broadcasting, sdp, Message.ENCRYPTION_AXOLOTL, ROOM, System.currentTimeMillis());
    }

    /** Our participant id, as our first signal in the room carries it. */
    private String myId() {
        for (Message message : sent.signals) {
            final String payload = message.getBody().split("\n")[0].split(" ")[2];
            try {
                return new JSONObject(new String(Base64.decode(payload, Base64.URL_SAFE), StandardCharsets.UTF_8)).getString("from");
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("we sent nothing");
    }

    /** The kinds of the signals we sent into the room, in order. */
    private List<String> sentKinds() {
        final List<String> kinds = new ArrayList<>();
        for (Message message : sent.signals) {
            assertEquals(Message.ENCRYPTION_AXOLOTL, message.getEncryption());
            kinds.add(message.getBody().split(" ")[1]);
        }
        return kinds;
    }

    /** Whether the last signal that we sent is out. */
    private boolean lastSignalOut() {
        return sent.signals.get(sent.signals.size() - 1).getStatus() == Message.STATUS_SEND;
    }

    /** The pane's shown button with that text, or null. */
    private static MaterialButton button(ViewGroup pane, int text) {
        final List<View> found = new ArrayList<>();
        pane.findViewsWithText((ArrayList<View>) (List<?>) found, pane.getContext().getString(text), View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : (MaterialButton) found.get(0);
    }

    private static String status(ViewGroup pane) {
        final ViewGroup header = (ViewGroup) ((ViewGroup) pane.getChildAt(0)).getChildAt(0);
        return ((TextView) ((ViewGroup) header.getChildAt(1)).getChildAt(1)).getText().toString();
    }

    /** What the room's owner does from any client: the room takes members only, and {@code member} is one. */
    private static void ownerAdmits(Account owner, Jid roomJid, Jid member) throws Exception {
        final Element config = new Element("iq").setAttribute("type", "set").setAttribute("id", "config")
                .setAttribute("to", roomJid.toString());
        final Element form = config.addChild("query", "http://jabber.org/protocol/muc#owner")
                .addChild("x", "jabber:x:data").setAttribute("type", "submit");
        form.addChild("field", null).setAttribute("var", "FORM_TYPE").addChild("value", null)
                .setContent("http://jabber.org/protocol/muc#roomconfig");
        form.addChild("field", null).setAttribute("var", "muc#roomconfig_membersonly").addChild("value", null).setContent("1");
        final Element grant = new Element("iq").setAttribute("type", "set").setAttribute("id", "grant")
                .setAttribute("to", roomJid.toString());
        grant.addChild("query", "http://jabber.org/protocol/muc#admin").addChild("item", null)
                .setAttribute("affiliation", "member").setAttribute("jid", member.toString());
        final Thread send = new Thread(() -> {
            owner.xmppConnection.sendStanza(config);
            owner.xmppConnection.sendStanza(grant);
        });
        send.start();
        send.join();
    }

    /** The peer device's signal, sent into the room from the peer's account as its video sends it. */
    private void peerSends(Conversation peersRoom, String peerId, SecureVideoWire.Kind kind, boolean broadcasting, String sdp) {
        final long now = System.currentTimeMillis();
        final SecureVideoWire.Signal signal = new SecureVideoWire.Signal(kind, ROOM, peerId,
                kind == SecureVideoWire.Kind.ANSWER ? myId() : null, broadcasting, sdp, null, null, -1, now, now + 45_000L);
        service.sendMessage(new Message(peersRoom, SecureVideoWire.encode(signal), Message.ENCRYPTION_AXOLOTL, Message.STATUS_UNSEND));
    }

    /** This device (the account of {@code room}) joins the video and watches the peer go live, then leave. */
    private void watchesThePeerBroadcast(Conversation peersRoom, String peerId) throws Exception {
        final ViewGroup pane = openRoom();
        button(pane, R.string.secure_video_join).performClick();
        ChatBackend.await(() -> button(pane, R.string.secure_video_leave) != null);
        ChatBackend.await(() -> sentKinds().contains("hello") && lastSignalOut());

        peerSends(peersRoom, peerId, SecureVideoWire.Kind.HELLO, false, null);
        ChatBackend.await(() -> status(pane).equals("Watching · 2 participants, 0 broadcasters"));
        peerSends(peersRoom, peerId, SecureVideoWire.Kind.STATE, true, null);
        ChatBackend.await(() -> sentKinds().contains("offer") && lastSignalOut());
        final String answer = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=sendonly\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\na=sendonly\r\n";
        peerSends(peersRoom, peerId, SecureVideoWire.Kind.ANSWER, true, answer);
        ChatBackend.await(() -> status(pane).equals("Watching · 2 participants, 1 broadcasters"));

        peerSends(peersRoom, peerId, SecureVideoWire.Kind.LEAVE, false, null);
        ChatBackend.await(() -> status(pane).equals("Watching · 1 participants, 0 broadcasters"));
        button(pane, R.string.secure_video_leave).performClick();
        assertEquals("End-to-end encrypted group video", status(pane));
        screen.pause().stop().destroy();
        screen = null;
    }

    /** Alice makes the members-only room (it is {@code room}) with Bob a member, and Bob's device joins it; returns Bob. */
    private Account bothInTheRoom() throws Exception {
        service = ChatBackend.install();
        final Account alice = ChatBackend.newAccount(service);
        final Account bob = ChatBackend.newAccount(service);
        madeRoom(alice, bob.getJid());
        final Conversation bobsRoom = service.findOrCreateConversation(bob, Jid.of(ROOM));
        service.joinMuc(bobsRoom);
        ChatBackend.await(() -> bobsRoom.getMucOptions().participating() && room.getMucOptions().getUsers().size() == 1);
        return bob;
    }

    /**
     * Job 3: two accounts join a members-only room; each one's device in turn watches the other go live,
     * the signals (hello, state, offer, answer, leave) crossing the room encrypted. One process holds one
     * device's video, so the watched side's signals are sent from its account as its video would send them.
     */
    @Test
    public void aRoomBothJoinedCarriesTheVideoSignalsBothWays() throws Exception {
        final Account bob = bothInTheRoom();
        final Conversation alicesRoom = room;
        final Conversation bobsRoom = service.findOrCreateConversation(bob, Jid.of(ROOM));
        final MucOptions.User bobInRoom = alicesRoom.getMucOptions().getUsers().iterator().next();
        assertEquals(bob.getJid(), bobInRoom.realJid);
        assertEquals(Affiliation.MEMBER, bobInRoom.affiliation);

        watchesThePeerBroadcast(bobsRoom, BOB_ID);
        room = bobsRoom;
        watchesThePeerBroadcast(alicesRoom, "~alice");
        // the signals were for their moment: no rows in either side's chat
        assertTrue(alicesRoom.getMessages().isEmpty());
        assertTrue(bobsRoom.getMessages().isEmpty());
    }

    /**
     * Job: leaving a room's video tells the others at once. Each device has a video manager of its own:
     * Alice's pane keeps hers, and Bob's, made after it, takes the room's signals that reach this process.
     */
    @Test
    public void leavingTheVideoIsSeenAtOnceByTheOtherSide() throws Exception {
        final Account bob = bothInTheRoom();
        final Conversation bobsRoom = service.findOrCreateConversation(bob, Jid.of(ROOM));
        final ViewGroup alicesPane = openRoom();
        final ActivityController<ConversationsActivity> alicesScreen = screen;

        forgetManager();
        room = bobsRoom;
        final ViewGroup bobsPane = openRoom();
        button(bobsPane, R.string.secure_video_join).performClick();
        ChatBackend.await(() -> status(bobsPane).equals("Watching · 1 participants, 0 broadcasters"));
        button(alicesPane, R.string.secure_video_join).performClick();
        ChatBackend.await(() -> status(bobsPane).equals("Watching · 2 participants, 0 broadcasters"));

        // seen within the wait's 20 s, not after the 52 s peer timeout
        button(alicesPane, R.string.secure_video_leave).performClick();
        ChatBackend.await(() -> status(bobsPane).equals("Watching · 1 participants, 0 broadcasters"));
        alicesScreen.pause().stop().destroy();
    }

    @Test
    public void joiningTheRoomsVideoAnnouncesUsAndLeavingEndsIt() throws Exception {
        joinedRoom(Affiliation.MEMBER);
        final ViewGroup pane = openRoom();
        assertEquals(View.VISIBLE, pane.getVisibility());
        assertEquals("End-to-end encrypted group video", status(pane));

        button(pane, R.string.secure_video_join).performClick();
        assertEquals("Connecting…", status(pane));
        ChatBackend.await(() -> button(pane, R.string.secure_video_leave) != null);
        assertEquals("Watching · 1 participants, 0 broadcasters", status(pane));
        assertNotNull(button(pane, R.string.secure_video_go_live));
        ChatBackend.await(() -> sentKinds().contains("hello"));

        button(pane, R.string.secure_video_leave).performClick();
        assertEquals("End-to-end encrypted group video", status(pane));
        assertNull(button(pane, R.string.secure_video_go_live)); // hidden again
    }

    @Test
    public void aMemberBroadcastingIsOfferedAConnectionAndShownUntilHeLeaves() throws Exception {
        joinedRoom(Affiliation.MEMBER);
        final ViewGroup pane = openRoom();
        button(pane, R.string.secure_video_join).performClick();
        ChatBackend.await(() -> button(pane, R.string.secure_video_leave) != null);

        assertTrue(fromBob(SecureVideoWire.Kind.HELLO, false, null));
        ChatBackend.await(() -> status(pane).equals("Watching · 2 participants, 0 broadcasters"));
        ChatBackend.await(() -> sentKinds().stream().filter("hello"::equals).count() == 2);

        assertTrue(fromBob(SecureVideoWire.Kind.STATE, true, null));
        ChatBackend.await(() -> sentKinds().contains("offer"));
        final String answer = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=sendonly\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\na=sendonly\r\n";
        assertTrue(fromBob(SecureVideoWire.Kind.ANSWER, true, answer));
        final HorizontalScrollView tiles = (HorizontalScrollView) ((ViewGroup) pane.getChildAt(0)).getChildAt(1);
        ChatBackend.await(() -> tiles.getVisibility() == View.VISIBLE);
        assertEquals("Watching · 2 participants, 1 broadcasters", status(pane));
        final ViewGroup tile = (ViewGroup) ((ViewGroup) tiles.getChildAt(0)).getChildAt(0);
        assertEquals("bob", ((TextView) tile.getChildAt(1)).getText().toString());

        assertTrue(fromBob(SecureVideoWire.Kind.LEAVE, false, null));
        ChatBackend.await(() -> tiles.getVisibility() == View.GONE);
        ChatBackend.await(() -> status(pane).equals("Watching · 1 participants, 0 broadcasters"));
    }

    @Test
    public void onlyFreshEncryptedSignalsOfThisRoomFromMembersReachTheStream() throws Exception {
        joinedRoom(Affiliation.NONE);
        final ViewGroup pane = openRoom();
        button(pane, R.string.secure_video_join).performClick();
        ChatBackend.await(() -> button(pane, R.string.secure_video_leave) != null);
        final long now = System.currentTimeMillis();

        // each is consumed, so none shows as chat, and none counts bob in
        assertTrue(fromBob(SecureVideoWire.Kind.HELLO, false, null)); // bob is no member
        bobIs(Affiliation.MEMBER);
        assertTrue(fromBob(SecureVideoWire.Kind.HELLO, false, null, Message.ENCRYPTION_NONE, ROOM, now));
        assertTrue(fromBob(SecureVideoWire.Kind.HELLO, false, null, Message.ENCRYPTION_AXOLOTL, "other@conference.chat.local", now));
        assertTrue(fromBob(SecureVideoWire.Kind.HELLO, false, null, Message.ENCRYPTION_AXOLOTL, ROOM, now - 60_000L));
        assertTrue(fromBob(SecureVideoWire.Kind.HELLO, false, null, Message.ENCRYPTION_AXOLOTL, ROOM, now + 200_000L));
        final Message chat = new Message(room, "plain words", Message.ENCRYPTION_AXOLOTL, Message.STATUS_RECEIVED);
        chat.counterpart = Jid.of(ROOM + "/bob");
        assertFalse(SecureVideoBridge.maybeHandleIncoming(RuntimeEnvironment.getApplication(), service, chat));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Watching · 1 participants, 0 broadcasters", status(pane));

        assertTrue(fromBob(SecureVideoWire.Kind.HELLO, false, null));
        ChatBackend.await(() -> status(pane).equals("Watching · 2 participants, 0 broadcasters"));
    }

    private void bobIs(Affiliation affiliation) {
        room.getMucOptions().updateUser(occupant("bob", Jid.of("bob@chat.local"), affiliation));
    }

    @Test
    public void aPlainTextSignalOverTheNetworkIsDroppedNotShown() throws Exception {
        service = ChatBackend.install();
        final Account alice = ChatBackend.newAccount(service);
        final Account bob = ChatBackend.newAccount(service);
        final Conversation toAlice = service.findOrCreateConversation(bob, alice.jid);
        final long now = System.currentTimeMillis();
        service.sendMessage(new Message(toAlice, SecureVideoWire.encode(new SecureVideoWire.Signal(SecureVideoWire.Kind.HELLO,
                alice.jid.toString(), BOB_ID, null, false, null, null, null, -1, now, now + 45_000L)), 0, Message.STATUS_UNSEND));
        service.sendMessage(new Message(toAlice, "after it", 0, Message.STATUS_UNSEND));
        ChatBackend.await(() -> {
            final Conversation fromBob = service.findOrCreateConversation(alice, bob.jid);
            return fromBob.getLatestMessage() != null;
        });
        final Conversation fromBob = service.findOrCreateConversation(alice, bob.jid);
        assertEquals(1, fromBob.getMessages().size());
        assertEquals("after it", fromBob.getLatestMessage().getBody());
    }

    @Test
    public void joinAndGoLiveStopAtTheirPreconditions() throws Exception {
        joinedRoom(Affiliation.MEMBER);
        final ViewGroup pane = openRoom();
        final Account alice = room.getAccount();

        // relay-only with no relay from the server: there is no path to connect through
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("use_relays", true).commit();
        button(pane, R.string.secure_video_join).performClick();
        ChatBackend.await(() -> "Relay-only mode is enabled, but no secure relay is available".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("End-to-end encrypted group video", status(pane));
        assertTrue(button(pane, R.string.secure_video_join) != null);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("use_relays", false).commit();

        // going live asks for camera and microphone first
        button(pane, R.string.secure_video_join).performClick();
        ChatBackend.await(() -> button(pane, R.string.secure_video_leave) != null);
        button(pane, R.string.secure_video_go_live).performClick();
        final String[] asked = shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CAMERA, asked[0]);
        assertEquals(Manifest.permission.RECORD_AUDIO, asked[1]);
        // granted, but this device has no camera
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        button(pane, R.string.secure_video_go_live).performClick();
        ChatBackend.await(() -> status(pane).equals("Camera or microphone could not be started"));
        button(pane, R.string.secure_video_leave).performClick();

        // an account that is not online cannot join
        alice.xmppConnection.disconnect();
        ChatBackend.await(() -> !alice.isOnlineAndConnected());
        button(pane, R.string.secure_video_join).performClick();
        assertEquals("Connect your account before joining secure video", status(pane));
    }
}
