package global.omemo.app.ptt;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import eu.pelnemex.conversations.Config;
import eu.pelnemex.conversations.utils.PttWire;

import global.omemo.app.ptt.audio.OpusCodec;
import global.omemo.app.ptt.audio.OpusCodecFactory;
import global.omemo.app.ptt.audio.OpusException;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.function.Consumer;

/**
 * The live radio of one armed channel. Talking: microphone, Opus, each frame sealed with a fresh
 * burst key and signed, sent to the relay; the burst's keys go to the channel in an OMEMO announce.
 * Listening: an announce subscribes to its burst on the relay; frames are verified, decrypted,
 * checked against replay, decoded and played. States: 0 idle, 1 ready, 2 transmitting,
 * 3 receiving, 4 busy, 5 unavailable; listeners are told on the main thread.
 */
public final class PttEngine implements PttRelayClient.Listener {

    public interface StateListener {
        void onState(int state, String detail);
    }

    public interface AudioLevelListener {
        void onAudioLevel(float level);
    }

    private static final long ANNOUNCE_LIFETIME_MS = 60_000L;

    private final Context context;
    private final PttEnvironment env;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final PttFloor floor = new PttFloor();
    private StateListener stateListener;
    private AudioLevelListener audioLevelListener;
    private Consumer<String> announceSendRejectedListener;

    private String channel;
    private byte[] roomHash;
    private PttRelayClient relay;
    private boolean relayConnected;
    private int state;
    private Transmission transmission;
    private volatile Reception reception;

    public PttEngine(Context context, PttEnvironment env) {
        this.context = context;
        this.env = env;
    }

    public void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    public void setAudioLevelListener(AudioLevelListener listener) {
        audioLevelListener = listener;
    }

    public void setAnnounceSendRejectedListener(Consumer<String> listener) {
        announceSendRejectedListener = listener;
    }

    /** Joins the channel: opens the relay (its token from the portal) and waits for bursts. */
    public synchronized void arm(String channelBareJid, String roomKey) {
        if (!env.pttEnabled()) {
            setState(5, "disabled");
            return;
        }
        if (!channelBareJid.equals(channel)) {
            endReception();
            floor.clear();
        }
        channel = channelBareJid;
        roomHash = PttCrypto.roomHash(roomKey);
        if (relay != null) {
            setState(relayConnected ? 1 : 0, relayConnected ? null : "connecting");
            return;
        }
        setState(0, "connecting");
        final String url = env.relayUrl();
        env.fetchRelayToken(new PttEnvironment.Callback<String>() {
            @Override
            public void onResult(String jwt) {
                synchronized (PttEngine.this) {
                    if (channel == null || relay != null) return;
                    relay = new PttRelayClient(url, jwt, PttEngine.this);
                    relay.connect();
                }
            }

            @Override
            public void onError(String message) {
                setState(5, message);
            }
        });
    }

    public synchronized void disarm(String reason) {
        stopTransmit();
        endReception();
        floor.clear();
        channel = null;
        if (relay != null) relay.close(reason);
        relay = null;
        relayConnected = false;
        setState(0, reason);
    }

    /** Takes the floor and starts sending the microphone, unless someone else is talking. */
    public synchronized void startTransmit() {
        if (channel == null || transmission != null) return;
        if (!relayConnected) {
            setState(5, "relay");
            return;
        }
        if (reception != null || env.isCallActive()) {
            setState(4, reception != null ? reception.talker : "call");
            return;
        }
        final PttEnvironment.Destination destination = env.snapshotDestination(channel);
        if (destination == null) {
            setState(5, "no-destination");
            return;
        }
        final Transmission t = new Transmission(channel, roomHash);
        final String announce = t.announce(env.relayUrl());
        if (announce == null) return;
        transmission = t;
        if (!env.sendAnnounce(destination, announce, sent -> {
            if (!sent) announceRejected(t);
        })) {
            announceRejected(t);
            return;
        }
        relay.publish(t.token, t.burstId, t.pubSecret);
        env.setMicForegroundActive(true);
        setState(2, null);
        new Thread(t, "ptt-capture").start();
    }

    public synchronized void stopTransmit() {
        final Transmission t = transmission;
        if (t == null) return;
        transmission = null;
        t.running = false;
        env.setMicForegroundActive(false);
        if (channel != null) setState(relayConnected ? 1 : 0, null);
    }

    /** Someone in the channel starts a burst: listen to it unless a preferred burst holds the floor. */
    public synchronized void onAnnounceReceived(PttWire.Announce announce, String channelBareJid, String talkerLabel) {
        if (relay == null || !channelBareJid.equals(channel) || announce.exp < System.currentTimeMillis()) return;
        if (floor.onAnnounce(announce.burstId, announce.prio) != PttFloor.Action.SWITCH) return;
        endReception();
        reception = new Reception(announce, roomHash, talkerLabel);
        relay.subscribe(announce.token);
        setState(3, talkerLabel);
    }

    public synchronized long relayLatencyMs() {
        return relay == null ? -1 : relay.latencyMs();
    }

    // ---- relay events ----

    @Override
    public void onConnected() {
        synchronized (this) {
            relayConnected = true;
            if (state == 0 || state == 5) setState(1, null);
        }
    }

    @Override
    public void onDisconnected(String reason) {
        synchronized (this) {
            relayConnected = false;
            if (channel != null) setState(0, "connecting");
        }
    }

    @Override
    public void onControl(PttRelayProtocol.Msg msg) {
        switch (msg.type) {
            case BUSY:
                synchronized (this) {
                    stopTransmit();
                    setState(4, "floor");
                }
                break;
            case EOS:
                final Reception r = reception;
                if (r != null && Arrays.equals(PttRelayProtocol.decodeToken(msg.token), r.token)) finishReception(r);
                break;
            case ERROR:
                setState(5, msg.error);
                break;
            default:
                break;
        }
    }

    @Override
    public void onFrame(byte[] frame) {
        final Reception r = reception;
        if (r == null) return;
        final PttCrypto.Opened opened = PttCrypto.open(frame, r.key, r.spub, r.roomHash);
        if (opened == null || !Arrays.equals(opened.burstId, r.burstId) || !r.replay.accept(opened.seq)) return;
        r.play(opened.opus);
        if ((opened.flags & PttFrame.FLAG_END_OF_BURST) != 0) finishReception(r);
    }

    // ---- internals ----

    private void announceRejected(Transmission t) {
        synchronized (this) {
            if (transmission == t) stopTransmit();
        }
        final Consumer<String> listener = announceSendRejectedListener;
        if (listener != null) listener.accept(t.channel);
    }

    private synchronized void finishReception(Reception r) {
        if (reception != r) return;
        endReception();
        floor.clear();
        if (channel != null) setState(relayConnected ? 1 : 0, null);
    }

    private synchronized void endReception() {
        final Reception r = reception;
        if (r == null) return;
        reception = null;
        if (relay != null) relay.unsubscribe(r.token);
        r.close();
    }

    private synchronized void setState(int state, String detail) {
        this.state = state;
        main.post(() -> {
            final StateListener listener = stateListener;
            if (listener != null) listener.onState(state, detail);
        });
    }

    private void level(float level) {
        main.post(() -> {
            final AudioLevelListener listener = audioLevelListener;
            if (listener != null) listener.onAudioLevel(level);
        });
    }

    private static String b64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /** One outgoing burst: its keys, and the capture loop that seals and sends its frames. */
    private final class Transmission implements Runnable {
        final String channel;
        final byte[] roomHash;
        final byte[] token = PttCrypto.randomBytes(16);
        final byte[] burstId = PttCrypto.randomBytes(16);
        final byte[] key = PttCrypto.randomKey();
        final byte[] pubSecret = PttCrypto.randomBytes(32);
        final Ed25519PrivateKeyParameters senderKey = PttCrypto.newSenderKey();
        volatile boolean running = true;

        Transmission(String channel, byte[] roomHash) {
            this.channel = channel;
            this.roomHash = roomHash;
        }

        String announce(String relayUrl) {
            final long now = System.currentTimeMillis();
            try {
                final JSONObject json = new JSONObject()
                        .put("v", 1).put("tok", b64(token)).put("burst", b64(burstId)).put("key", b64(key))
                        .put("spub", b64(PttCrypto.publicKeyBytes(senderKey)))
                        .put("phash", b64(PttCrypto.sha256(pubSecret))).put("relay", relayUrl)
                        .put("codec", "opus").put("sr", OpusCodec.SAMPLE_RATE_HZ).put("fr", OpusCodec.FRAME_MS)
                        .put("ts", now).put("exp", now + ANNOUNCE_LIFETIME_MS);
                return "[OMEMO_PTT/1] announce " + PttWire.b64Utf8(json.toString());
            } catch (JSONException e) {
                return null;
            }
        }

        @SuppressLint("MissingPermission")
        @Override
        public void run() {
            final int bufferSize = Math.max(AudioRecord.getMinBufferSize(OpusCodec.SAMPLE_RATE_HZ,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), OpusCodec.SAMPLES_PER_FRAME * 4);
            AudioRecord recorder = null;
            try (OpusCodec codec = OpusCodecFactory.create(); OpusCodec.Encoder encoder = codec.newEncoder()) {
                recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, OpusCodec.SAMPLE_RATE_HZ,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                recorder.startRecording();
                final short[] pcm = new short[OpusCodec.SAMPLES_PER_FRAME];
                long seq = 0;
                while (running) {
                    int read = 0;
                    while (read < pcm.length && running) {
                        final int n = recorder.read(pcm, read, pcm.length - read);
                        if (n <= 0) throw new OpusException("microphone read " + n);
                        read += n;
                    }
                    level(PttAudioLevel.normalize(pcm, read));
                    // The codec may hold a frame back; null means no packet came out this time.
                    final byte[] packet = encoder.encode(pcm);
                    if (packet == null) continue;
                    send(seq, seq == 0 ? PttFrame.FLAG_FIRST_FRAME : 0, packet);
                    seq++;
                }
                send(seq, PttFrame.FLAG_END_OF_BURST, new byte[0]);
            } catch (OpusException | RuntimeException e) {
                Log.w(Config.LOGTAG, "ptt: transmit failed", e);
                synchronized (PttEngine.this) {
                    if (transmission == this) stopTransmit();
                }
                setState(5, "audio");
            } finally {
                if (recorder != null) recorder.release();
                level(0f);
                synchronized (PttEngine.this) {
                    // a burst started meanwhile holds the relay's publication now: its stream goes on
                    if (relay != null && (transmission == null || transmission == this)) relay.endStream();
                }
            }
        }

        private void send(long seq, int flags, byte[] opus) {
            final byte[] wire = PttCrypto.seal(key, senderKey, roomHash, token, burstId, seq, flags, opus);
            synchronized (PttEngine.this) {
                if (relay != null) relay.sendFrame(wire);
            }
        }
    }

    /** One incoming burst: its keys, anti-replay window, decoder and speaker output. */
    private static final class Reception {
        final byte[] token;
        final byte[] burstId;
        final byte[] key;
        final byte[] spub;
        final byte[] roomHash;
        final String talker;
        final PttReplayWindow replay = new PttReplayWindow();
        private OpusCodec codec;
        private OpusCodec.Decoder decoder;
        private AudioTrack track;
        private boolean closed;

        Reception(PttWire.Announce announce, byte[] roomHash, String talker) {
            this.token = announce.token;
            this.burstId = announce.burstId;
            this.key = announce.key;
            this.spub = announce.spub;
            this.roomHash = roomHash;
            this.talker = talker;
        }

        synchronized void play(byte[] opus) {
            if (opus.length == 0 || closed) return;
            try {
                if (decoder == null) {
                    codec = OpusCodecFactory.create();
                    decoder = codec.newDecoder();
                    track = new AudioTrack(AudioManager.STREAM_MUSIC, OpusCodec.SAMPLE_RATE_HZ,
                            AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                            OpusCodec.SAMPLES_PER_FRAME * 2 * 10, AudioTrack.MODE_STREAM);
                    track.play();
                }
                final short[] pcm = decoder.decode(opus);
                if (pcm == null) return;
                final ByteBuffer bytes = ByteBuffer.allocate(pcm.length * 2).order(ByteOrder.nativeOrder());
                bytes.asShortBuffer().put(pcm);
                track.write(bytes.array(), 0, bytes.capacity());
            } catch (OpusException e) {
                Log.w(Config.LOGTAG, "ptt: no Opus decoder", e);
            }
        }

        synchronized void close() {
            closed = true;
            if (track != null) track.release();
            if (decoder != null) decoder.close();
            if (codec != null) codec.close();
        }
    }
}
