package global.omemo.app.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.silento.chat.ChatBackend;
import co.silento.stubs.PolicyEndpoints;
import co.silento.stubs.PortalStub;
import co.silento.stubs.PttRelayStub;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.xmpp.manager.PresenceManager;

import global.omemo.app.policy.PolicyManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Secure Radio between two accounts over their OMEMO chat: Bob listens on the talk screen, Alice's
 * announce and page reach him encrypted through the chat service. The radio manager is one per
 * process (Bob's here), so Alice's side is an engine of its own bound to her chat, as the manager binds one.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureRadioOverOmemoTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Short> heard = new CopyOnWriteArrayList<>();
    private PortalStub portal;
    private PttRelayStub relay;
    private PttEngine aliceRadio;

    @After
    public void tearDown() throws Exception {
        PttManager.get(app).disarm("test");
        if (aliceRadio != null) aliceRadio.disarm("test");
        ChatBackend.shutdown();
        relay.stop();
        portal.stop();
    }

    /** Robolectric's Opus codec passes the PCM frame through; the microphone gives a constant level. */
    private void fakeAudio() {
        final MediaFormat opus = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, 16000, 1);
        for (boolean encoder : new boolean[] {true, false}) {
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(encoder ? "opus.enc" : "opus.dec")
                    .setIsEncoder(encoder).setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                            .setMediaFormat(opus).setIsEncoder(encoder).build()).build());
        }
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_OPUS, new ShadowMediaCodec.CodecConfig(640, 640, (in, out) -> out.put(in)));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_OPUS, new ShadowMediaCodec.CodecConfig(640, 640, (in, out) -> out.put(in)));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return 0;
                }
                java.util.Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) 1234);
                return sizeInShorts;
            }
        });
        ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> {
            final ByteBuffer pcm = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            while (pcm.remaining() >= 2) heard.add(pcm.getShort());
        });
    }

    @Test
    public void bothSidesReadyAliceTalksBobHearsHerAndHerPageReachesHim() throws Exception {
        fakeAudio();
        portal = PortalStub.start();
        relay = PttRelayStub.start(portal);
        final XmppConnectionService service = ChatBackend.install();
        final Account alice = ChatBackend.newAccount(service);
        final Account bob = ChatBackend.newAccount(service);
        final JSONObject radioOn = new JSONObject().put("apps_ptt_disabled", false).put("ptt_relay_url", relay.wssUrl());
        final PolicyManager policy = new PolicyManager(app);
        for (Account account : List.of(alice, bob)) {
            final String token = portal.issueDeviceToken();
            PolicyEndpoints.setPolicy(portal, token, 1, radioOn);
            policy.recordActivatedAccount(account.getJid().toString(), relay.httpsBaseUrl(), token, 1, radioOn, null, account == alice);
            // the radio allowed now: presence says so again
            account.getXmppConnection().getManager(PresenceManager.class).available();
        }
        service.createContact(bob.getRoster().getContact(alice.jid));
        ChatBackend.await(() -> "none".equals(bob.getRoster().getContact(alice.jid).subscription));
        service.createContact(alice.getRoster().getContact(bob.jid));
        final Conversation aliceChat = service.findOrCreateConversation(alice, bob.jid);
        final Conversation bobChat = service.findOrCreateConversation(bob, alice.jid);
        ChatBackend.await(() -> PttManager.get(app).isAvailableFor(aliceChat));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);

        final PttTalkActivity bobScreen = Robolectric.buildActivity(PttTalkActivity.class,
                new Intent(app, PttTalkActivity.class).putExtra(PttListeningService.EXTRA_CHANNEL_JID, alice.jid.toString()))
                .setup().get();
        ChatBackend.await(() -> "Ready".equals(text(bobScreen, 1)));
        assertTrue(PttManager.get(app).isArmedOn(bobChat));
        final PttEnvironmentImpl aliceSide = new PttEnvironmentImpl(app);
        aliceSide.bind(service, aliceChat);
        aliceRadio = new PttEngine(app, aliceSide);
        final int[] aliceState = {-1};
        aliceRadio.setStateListener((state, detail) -> aliceState[0] = state);
        final String a = alice.jid.toString();
        final String b = bob.jid.toString();
        aliceRadio.arm(b, a.compareTo(b) <= 0 ? a + "\0" + b : b + "\0" + a);
        ChatBackend.await(() -> aliceState[0] == 1);

        aliceRadio.startTransmit();
        ChatBackend.await(() -> heard.size() >= 320 * 3);
        assertEquals(2, aliceState[0]);
        assertTrue(heard.stream().allMatch(s -> s == 1234));
        aliceRadio.stopTransmit();

        assertTrue(PttManager.get(app).sendPage(service, aliceChat, true));
        final NotificationManager notifications = app.getSystemService(NotificationManager.class);
        ChatBackend.await(() -> shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> "secure_radio_page".equals(n.getChannelId())));
        final Notification page = shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> "secure_radio_page".equals(n.getChannelId())).findFirst().get();
        assertEquals(alice.jid.toString(),
                shadowOf(page.contentIntent).getSavedIntent().getStringExtra(PttTalkActivity.EXTRA_PAGE_JOIN_JID));
    }

    /** The screen's {@code index}th line (0 the channel, 1 the radio state). */
    private static String text(PttTalkActivity screen, int index) {
        final View root = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        return String.valueOf(((TextView) ((ViewGroup) ((ViewGroup) root).getChildAt(0)).getChildAt(index)).getText());
    }
}
