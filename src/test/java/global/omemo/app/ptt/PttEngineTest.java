package global.omemo.app.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaFormat;

import co.silento.chat.ChatBackend;
import co.silento.stubs.PortalStub;
import co.silento.stubs.PttRelayStub;

import eu.pelnemex.conversations.utils.PttWire;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The live radio: a burst from one engine through the relay stand-in is heard by the other; the floor is single. */
@RunWith(RobolectricTestRunner.class)
public class PttEngineTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private PortalStub portal;
    private PttRelayStub relay;
    private final List<Short> heard = new CopyOnWriteArrayList<>();

    /** A channel member's side: the portal for tokens, and announces handed to the listeners. */
    private final class Env implements PttEnvironment {
        final String deviceToken = portal.issueDeviceToken();
        final List<PttEngine> listeners = new CopyOnWriteArrayList<>();
        final String name;

        Env(String name) {
            this.name = name;
        }

        @Override public boolean pttEnabled() { return true; }
        @Override public boolean isCallActive() { return false; }
        @Override public String relayUrl() { return relay.wssUrl(); }
        @Override public boolean isChannelMuted(String channelJid) { return false; }
        @Override public Destination snapshotDestination(String channelJid) { return () -> channelJid; }
        @Override public boolean isHistoryEnabled(Destination destination) { return false; }
        @Override public void sendVoiceNote(Destination destination, File audio) {}
        @Override public void uploadArchive(Destination destination, File artifact) {}
        @Override public void setMicForegroundActive(boolean active) {}

        @Override
        public void fetchRelayToken(Callback<String> callback) {
            new Thread(() -> {
                final Request request = new Request.Builder().url(portal.baseUrl() + "/api/v1/ptt/relay-token")
                        .header("Authorization", "Bearer " + deviceToken)
                        .post(RequestBody.create("", MediaType.parse("application/json"))).build();
                try (Response response = new OkHttpClient().newCall(request).execute()) {
                    callback.onResult(new JSONObject(response.body().string()).getString("token"));
                } catch (Exception e) {
                    callback.onError(String.valueOf(e));
                }
            }).start();
        }

        @Override
        public boolean sendAnnounce(Destination destination, String body, SendResult result) {
            final PttWire.Announce announce = PttWire.parseAnnounce(body);
            for (PttEngine listener : listeners) listener.onAnnounceReceived(announce, destination.channelJid(), name);
            result.onResult(true);
            return true;
        }
    }

    @Before
    public void setUp() throws Exception {
        portal = PortalStub.start();
        relay = PttRelayStub.start(portal);
        final MediaFormat opus = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, 16000, 1);
        for (boolean encoder : new boolean[] {true, false}) {
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(encoder ? "opus.enc" : "opus.dec")
                    .setIsEncoder(encoder).setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                            .setMediaFormat(opus).setIsEncoder(encoder).build()).build());
        }
        // Robolectric's codec passes bytes through: the "Opus packet" is the PCM frame itself.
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

    @After
    public void tearDown() throws Exception {
        relay.stop();
        portal.stop();
    }

    @Test
    public void aBurstIsHeardByTheOtherMemberAndEndsThere() throws Exception {
        final Env aliceEnv = new Env("alice");
        final Env bobEnv = new Env("bob");
        final PttEngine alice = new PttEngine(context, aliceEnv);
        final PttEngine bob = new PttEngine(context, bobEnv);
        aliceEnv.listeners.add(bob);
        final List<String> bobStates = new CopyOnWriteArrayList<>();
        final int[] aliceState = {-1};
        alice.setStateListener((state, detail) -> aliceState[0] = state);
        bob.setStateListener((state, detail) -> bobStates.add(state + ":" + detail));
        alice.arm("room@conference.chat.local", "room@conference.chat.local");
        bob.arm("room@conference.chat.local", "room@conference.chat.local");
        ChatBackend.await(() -> aliceState[0] == 1 && bobStates.contains("1:null"));

        alice.startTransmit();
        ChatBackend.await(() -> heard.size() >= 320 * 5);
        assertEquals(2, aliceState[0]);
        assertTrue(bobStates.contains("3:alice"));
        assertTrue(heard.stream().allMatch(s -> s == 1234));

        alice.stopTransmit();
        ChatBackend.await(() -> bobStates.get(bobStates.size() - 1).equals("1:null"));
        assertTrue(relay.framesRelayed >= 5);
        alice.disarm("test");
        bob.disarm("test");
    }

    @Test
    public void whileSomeoneTalksTheFloorIsBusy() throws Exception {
        final Env aliceEnv = new Env("alice");
        final Env bobEnv = new Env("bob");
        final PttEngine alice = new PttEngine(context, aliceEnv);
        final PttEngine bob = new PttEngine(context, bobEnv);
        aliceEnv.listeners.add(bob);
        final List<Integer> bobStates = new CopyOnWriteArrayList<>();
        bob.setStateListener((state, detail) -> bobStates.add(state));
        alice.arm("a@chat.local\0b@chat.local", "a@chat.local\0b@chat.local");
        bob.arm("a@chat.local\0b@chat.local", "a@chat.local\0b@chat.local");
        ChatBackend.await(() -> alice.relayLatencyMs() >= 0 && bobStates.contains(1));

        alice.startTransmit();
        // Bob hearing her: both capture and playback have looked up their codecs, so no thread of this test
        // fills MediaCodecList's static cache after Robolectric's reset and leaves it empty for the next.
        ChatBackend.await(() -> bobStates.contains(3) && !heard.isEmpty());
        bob.startTransmit();
        ChatBackend.await(() -> bobStates.get(bobStates.size() - 1) == 4);
        alice.stopTransmit();
        alice.disarm("test");
        bob.disarm("test");
    }
}
