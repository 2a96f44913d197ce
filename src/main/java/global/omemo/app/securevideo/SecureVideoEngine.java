/*
 * Runs a small mesh video call for one room over WebRTC, with every signalling message encoded by
 * SecureVideoWire, sent through the injected SignalSender, and arriving back through handleSignal.
 * Public calls and WebRTC callbacks are all handed to one single-threaded executor, so the peer
 * map, flags and media objects change only on that thread, while listener callbacks are posted to
 * the main looper. join must run first to build the factory and start the heartbeat.
 * startBroadcast then opens camera and microphone, and reconcilePeer decides for each peer whether
 * a connection is needed and whether this side offers. leave tears everything down and shuts the
 * executor, after which further calls are rejected by it.
 */
package global.omemo.app.securevideo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import eu.pelnemex.conversations.Config;
import eu.pelnemex.conversations.utils.SecureVideoWire;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.CandidatePairChangeEvent;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.IceCandidateErrorEvent;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

final class SecureVideoEngine {

    private static final int VIDEO_WIDTH = 640;
    private static final int VIDEO_HEIGHT = 480;
    private static final int VIDEO_FPS = 24;
    /**
     * Peers must be heard from at least every 52 s, so a peer that misses three 15 s heartbeats
     * (45 s) is still kept, but one silent past a fourth is dropped.
     */
    private static final long HEARTBEAT_MS = 15_000L;
    private static final long PEER_TIMEOUT_MS = 52_000L;
    private static final String STREAM_ID = "secure-video";

    /**
     * Receives each encoded packet body on the executor thread, and only while joined, because
     * every send goes through sendBody.
     */
    public interface SignalSender {
        void send(String packetBody);
    }

    /**
     * Every method here is invoked through mainHandler, so always on the main thread;
     * onRemoteVideo with a null track means that peer's video is gone.
     */
    public interface Listener {
        void onReady(EglBase.Context context);
        void onLocalVideo(VideoTrack track, boolean frontFacing);
        void onRemoteVideo(String participantId, String label, VideoTrack track);
        void onBroadcastingChanged(boolean broadcasting);
        void onCountsChanged(int participants, int broadcasters);
        void onLeft();
        void onError(String message);
    }

    /**
     * Per-participant state, changed only from executor tasks, including the WebRTC and SDP
     * callbacks, which hop onto the executor first.
     */
    public static final class Peer {
        final String id;
        /**
         * Bound when the peer is first seen; later signals carrying the same id but another
         * authenticated sender are dropped.
         */
        final String authenticatedSender;
        String label;
        boolean broadcasting;
        PeerConnection pc;
        RtpTransceiver audioTransceiver;
        RtpTransceiver videoTransceiver;
        /**
         * Gates ICE handling: candidates arriving before the remote description is applied wait in
         * pendingIce.
         */
        boolean remoteDescriptionSet;
        /**
         * Set while an offer or answer is in flight so createOffer does not start a second one on
         * the same connection.
         */
        boolean negotiating;
        final List<IceCandidate> pendingIce = new ArrayList<>();
        VideoTrack remoteVideo;
        /**
         * Refreshed on every accepted signal and compared against PEER_TIMEOUT_MS by heartbeat.
         */
        long lastSeen = System.currentTimeMillis();

        public Peer(final String id, final String label, final String authenticatedSender) {
            this.id = id; this.authenticatedSender = authenticatedSender;
            // A null or empty label falls back to a generic display name.
            this.label = label == null || label.isEmpty() ? "Group member" : label;
        }
    }

    private final Context appContext;
    final String room;
    final String localParticipantId;
    private final Collection<PeerConnection.IceServer> iceServers;
    private final boolean useRelays;
    private final SignalSender sender;
    private final Listener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The one thread that owns all engine state; as a daemon it does not keep the process alive.
     */
    final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        final Thread thread = new Thread(runnable, "secure-video");
        thread.setDaemon(true);
        return thread;
    });
    private EglBase eglBase;
    private PeerConnectionFactory factory;
    private JavaAudioDeviceModule audioDeviceModule;
    private CameraVideoCapturer cameraCapturer;
    private SurfaceTextureHelper surfaceTextureHelper;
    private VideoSource videoSource;
    private VideoTrack localVideoTrack;
    private AudioSource audioSource;
    private AudioTrack localAudioTrack;
    /**
     * Insertion order matters: remoteBroadcasterOrdinal walks this map in order to decide which
     * remote broadcasters fall past the limit of four.
     */
    final Map<String, Peer> peers = new LinkedHashMap<>();
    private ScheduledFuture<?> heartbeat;
    /**
     * Read and written only on the executor; sendBody and most handlers do nothing while it is
     * false.
     */
    boolean joined;
    private boolean broadcasting;
    /**
     * Set by createLocalMedia from the chosen camera and reported to the listener with the local
     * track.
     */
    private boolean frontFacing = true;

    public SecureVideoEngine(final Context context, final String room, final String localParticipantId,
                             final Collection<PeerConnection.IceServer> iceServers,
                             final boolean useRelays, final SignalSender sender, final Listener listener) {
        this.appContext = context.getApplicationContext();
        this.room = room;
        this.localParticipantId = localParticipantId;
        // The servers are copied into a new list, and null becomes an empty list, so later changes
        // to the caller's collection do not reach new connections.
        this.iceServers = iceServers == null ? Collections.emptyList() : new ArrayList<>(iceServers);
        this.useRelays = useRelays;
        this.sender = sender;
        this.listener = listener;
    }

    /**
     * label and authenticatedSender come from the caller's transport; a null signal is dropped
     * before being queued.
     */
    public void handleSignal(final SecureVideoWire.Signal signal, final String label,
                             final String authenticatedSender) {
        if (signal == null) return;
        executor.execute(() -> handleSignalOnExecutor(signal, label, authenticatedSender));
    }

    public void join() {
        executor.execute(() -> {
            // A second join while already joined is ignored.
            if (joined) return;
            try { initializeWebRtc(); }
            catch (RuntimeException | UnsatisfiedLinkError e) {
                Log.e(Config.LOGTAG, "secure-video: WebRTC initialization failed", e);
                // Partially created factory, audio module or EGL context are released, and joined
                // stays false.
                disposeWebRtc();
                postError("Secure video could not start on this device");
                return;
            }
            // joined must be true before sendHello, because sendBody drops bodies while not
            // joined.
            joined = true; sendHello();
            // The first heartbeat fires 15 s after join, since the hello was just sent.
            heartbeat = executor.scheduleAtFixedRate(this::heartbeat, HEARTBEAT_MS, HEARTBEAT_MS, TimeUnit.MILLISECONDS);
            // The EGL context is captured locally because the field may be cleared on the executor
            // before the posted callback runs.
            final EglBase base = eglBase; if (base != null) mainHandler.post(() -> listener.onReady(base.getEglBaseContext()));
            publishCounts();
        });
    }

    public void leave() {
        executor.execute(() -> {
            // Leaving before a successful join only shuts the executor down.
            if (!joined) { shutdownExecutor(); return; }
            final long now = System.currentTimeMillis();
            // The LEAVE, room-wide and valid for 30 s, goes out while joined is still true;
            // reversing these steps would make sendBody drop it.
            sendBody(SecureVideoWire.encode(new SecureVideoWire.Signal(SecureVideoWire.Kind.LEAVE,
                    room, localParticipantId, null, false, null, null, null, -1,
                    now, now + 30_000L)));
            joined = false; broadcasting = false; if (heartbeat != null) heartbeat.cancel(false); heartbeat = null;
            // Each connection is closed with notifyRemoved set, so the listener clears every
            // remote tile; the map is cleared afterwards.
            for (final Peer peer : new ArrayList<>(peers.values())) closePeerConnection(peer, true);
            // Peer connections and local tracks are disposed before the factory, EGL context and
            // audio module that created them.
            peers.clear(); disposeLocalMedia(); disposeWebRtc(); mainHandler.post(listener::onLeft); shutdownExecutor();
        });
    }

    public void startBroadcast() {
        executor.execute(() -> {
            if (!joined || broadcasting) return;
            // The count includes this device only when broadcasting, so here it counts remote
            // broadcasters; four of them already block a fifth.
            if (broadcasterCount() >= 4) {
                postError("This stream already has the maximum of four broadcasters"); return;
            }
            // On a camera or microphone failure, whatever was created is disposed and broadcasting
            // stays false.
            try { createLocalMedia(); }
            catch (RuntimeException e) {
                Log.e(Config.LOGTAG, "secure-video: camera start failed", e); disposeLocalMedia();
                postError("Camera or microphone could not be started"); return;
            }
            // broadcasting is set before reconcileAllPeers so updateLocalTracks attaches the new
            // tracks to every sender.
            broadcasting = true; mainHandler.post(() -> listener.onBroadcastingChanged(true));
            final VideoTrack track = localVideoTrack;
            mainHandler.post(() -> listener.onLocalVideo(track, frontFacing));
            final long now = System.currentTimeMillis();
            // The room-wide STATE, valid for 45 s, tells every peer we now broadcast so they
            // reconcile too.
            sendBody(SecureVideoWire.encode(new SecureVideoWire.Signal(SecureVideoWire.Kind.STATE,
                    room, localParticipantId, null, true, null, null, null, -1,
                    now, now + 45_000L)));
            // forceOffer makes this side, where it is the initiator, renegotiate with each peer so
            // the new transceiver direction takes effect.
            reconcileAllPeers(true); publishCounts();
        });
    }

    /**
     * announce is true so peers receive a STATE telling them broadcasting stopped.
     */
    public void stopBroadcast() { executor.execute(() -> stopBroadcastOnExecutor(true)); }

    private void handleSignalOnExecutor(final SecureVideoWire.Signal signal, final String label,
                                        final String authenticatedSender) {
        // Drops signals when not joined, from another room, echoed from ourselves, addressed to
        // someone else (a null to means room-wide), or past expiresAt.
        if (!joined) return;
        final String from = signal.from;
        if (!room.equals(signal.room) || localParticipantId.equals(from)) return;
        if (signal.to != null && !localParticipantId.equals(signal.to)) return;
        if (System.currentTimeMillis() > signal.expiresAt) return;
        Peer peer = peers.get(from);
        // A participant id stays bound to the member who first used it.
        if (peer != null && !peer.authenticatedSender.equals(authenticatedSender)) {
            Log.w(Config.LOGTAG, "secure-video: participant id reused by a different authenticated member");
            return;
        }
        if (peer == null) {
            // At most eight remote peers are tracked; every signal from a further new id is
            // refused and posts the error again.
            if (peers.size() >= 8) {
                postError("Secure video supports up to eight other participants");
                return;
            }
            peer = new Peer(from, label, authenticatedSender);
            peers.put(peer.id, peer);
            // A newly seen peer is greeted right away so it learns our state without waiting up to
            // 15 s for the heartbeat.
            sendHello();
        } else if (label != null && !label.isEmpty()) {
            peer.label = label;
        }
        peer.lastSeen = System.currentTimeMillis();
        final Peer current = peer;
        switch (signal.kind) {
            case HELLO:
            case STATE:
                current.broadcasting = signal.broadcasting;
                // When a peer stops broadcasting, its tile is cleared at once rather than waiting
                // for the track removal callback.
                if (!current.broadcasting && current.remoteVideo != null) {
                    current.remoteVideo = null;
                    mainHandler.post(() -> listener.onRemoteVideo(current.id, current.label, null));
                }
                // Only STATE forces an offer; HELLO, which arrives with every heartbeat, offers
                // only when no local description exists yet, so periodic hellos do not
                // renegotiate.
                reconcilePeer(current, signal.kind == SecureVideoWire.Kind.STATE);
                break;
            case OFFER:
                acceptOffer(current, signal.sdp);
                break;
            case ANSWER:
                acceptAnswer(current, signal.sdp);
                break;
            case ICE:
                acceptIce(current, signal);
                break;
            case LEAVE:
                removePeer(current);
                break;
        }
        // Counts are republished after every accepted signal, whatever its kind.
        publishCounts();
    }

    /**
     * Runs on the executor every 15 s: drops peers silent longer than 52 s, announces ourselves
     * again and republishes counts.
     */
    private void heartbeat() {
        if (!joined) return;
        final long now = System.currentTimeMillis();
        for (final Peer peer : new ArrayList<>(peers.values())) {
            if (now - peer.lastSeen > PEER_TIMEOUT_MS) removePeer(peer);
        }
        sendHello();
        publishCounts();
    }

    private void initializeWebRtc() {
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(appContext)
                .setFieldTrials("WebRTC-BindUsingInterfaceName/Enabled/").createInitializationOptions());
        // One EGL context is shared by the encoder, decoder, camera texture helper and, through
        // onReady, the listener's renderers.
        eglBase = EglBase.create(null, EglBase.CONFIG_PLAIN);
        // Hardware echo cancellation and noise suppression are requested only when the device
        // reports support for them.
        audioDeviceModule = JavaAudioDeviceModule.builder(appContext)
                .setUseHardwareAcousticEchoCanceler(JavaAudioDeviceModule.isBuiltInAcousticEchoCancelerSupported())
                .setUseHardwareNoiseSuppressor(JavaAudioDeviceModule.isBuiltInNoiseSuppressorSupported())
                .createAudioDeviceModule();
        factory = PeerConnectionFactory.builder()
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglBase.getEglBaseContext()))
                .setVideoEncoderFactory(new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, true))
                .setAudioDeviceModule(audioDeviceModule).createPeerConnectionFactory();
    }

    /**
     * Requires initializeWebRtc to have succeeded; any missing piece throws IllegalStateException,
     * which startBroadcast catches before disposing what was already made, such as the audio track
     * created first.
     */
    private void createLocalMedia() {
        final PeerConnectionFactory factory = this.factory;
        final EglBase eglBase = this.eglBase;
        if (factory == null || eglBase == null) throw new IllegalStateException("WebRTC is not initialized");
        audioSource = factory.createAudioSource(new MediaConstraints());
        localAudioTrack = factory.createAudioTrack("secure-video-audio", audioSource);
        localAudioTrack.setEnabled(true);
        final Camera2Enumerator enumerator = new Camera2Enumerator(appContext);
        // prefer the front camera, otherwise fall back to the first one
        String deviceName = null;
        for (final String name : enumerator.getDeviceNames()) {
            if (enumerator.isFrontFacing(name)) {
                deviceName = name;
                frontFacing = true;
                break;
            }
        }
        // Without a front camera the first listed device is used, and frontFacing follows that
        // device.
        if (deviceName == null && enumerator.getDeviceNames().length > 0) {
            deviceName = enumerator.getDeviceNames()[0];
            frontFacing = enumerator.isFrontFacing(deviceName);
        }
        // No camera at all aborts the broadcast even though the audio track already exists.
        if (deviceName == null) throw new IllegalStateException("No camera available");
        cameraCapturer = enumerator.createCapturer(deviceName, null);
        if (cameraCapturer == null) throw new IllegalStateException("Camera unavailable");
        surfaceTextureHelper = SurfaceTextureHelper.create("secure-video-camera", eglBase.getEglBaseContext());
        if (surfaceTextureHelper == null) throw new IllegalStateException("Camera texture unavailable");
        videoSource = factory.createVideoSource(false);
        // The capturer must be initialized with the texture helper and the source's observer
        // before startCapture is called.
        cameraCapturer.initialize(surfaceTextureHelper, appContext, videoSource.getCapturerObserver());
        localVideoTrack = factory.createVideoTrack("secure-video-camera", videoSource);
        localVideoTrack.setEnabled(true);
        // Requests 640x480 at 24 fps from the camera.
        cameraCapturer.startCapture(VIDEO_WIDTH, VIDEO_HEIGHT, VIDEO_FPS);
    }

    /**
     * Every resource is disposed and nulled, so calling this again or after a partial start does
     * nothing further.
     */
    private void disposeLocalMedia() {
        if (cameraCapturer != null) {
            // Capture is stopped before the capturer, source and texture helper are disposed; an
            // interrupt is re-flagged and other stop errors are ignored.
            try { cameraCapturer.stopCapture(); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            catch (RuntimeException ignored) { }
            cameraCapturer.dispose();
            cameraCapturer = null;
        }
        if (localVideoTrack != null) localVideoTrack.dispose();
        localVideoTrack = null;
        if (videoSource != null) videoSource.dispose();
        videoSource = null;
        if (surfaceTextureHelper != null) surfaceTextureHelper.dispose();
        surfaceTextureHelper = null;
        if (localAudioTrack != null) localAudioTrack.dispose();
        localAudioTrack = null;
        if (audioSource != null) audioSource.dispose();
        audioSource = null;
    }

    /**
     * The factory is disposed before the audio module and EGL context it was built with.
     */
    private void disposeWebRtc() {
        if (factory != null) factory.dispose();
        factory = null;
        if (audioDeviceModule != null) audioDeviceModule.release();
        audioDeviceModule = null;
        if (eglBase != null) eglBase.release();
        eglBase = null;
    }

    /**
     * Does nothing before initialization or when the peer already has a connection.
     */
    private void createPeerConnection(final Peer peer) {
        final PeerConnectionFactory factory = this.factory;
        if (factory == null || peer.pc != null) return;
        final PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(new ArrayList<>(iceServers));
        configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        configuration.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        configuration.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        configuration.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        // With useRelays, ICE gathers only relay candidates, so media always passes through a TURN
        // server.
        configuration.iceTransportsType = useRelays ? PeerConnection.IceTransportsType.RELAY
                : PeerConnection.IceTransportsType.ALL;
        final PeerConnection connection = factory.createPeerConnection(configuration, observerFor(peer));
        // On failure the peer keeps a null connection; a later reconcilePeer or incoming offer
        // tries again.
        if (connection == null) {
            postError("A secure connection could not be created");
            return;
        }
        peer.pc = connection;
        // Both transceivers start as receive-only; updateLocalTracks then sets the real direction
        // and tracks.
        final RtpTransceiver.RtpTransceiverInit init = new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY);
        peer.audioTransceiver = connection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, init);
        peer.videoTransceiver = connection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, init);
        updateLocalTracks(peer);
    }

    private PeerConnection.Observer observerFor(final Peer peer) {
        return new PeerConnection.Observer() {
            @Override
            public void onSignalingChange(final PeerConnection.SignalingState state) { }

            @Override
            public void onIceConnectionChange(final PeerConnection.IceConnectionState state) { }

            @Override
            public void onStandardizedIceConnectionChange(final PeerConnection.IceConnectionState state) { }

            @Override
            public void onConnectionChange(final PeerConnection.PeerConnectionState state) {
                // Only FAILED is handled; the callback arrives on a WebRTC thread, so the work is
                // moved onto the executor.
                if (state != PeerConnection.PeerConnectionState.FAILED) return;
                executor.execute(() -> {
                    // Skipped if we left or the peer was removed or replaced while the task
                    // waited.
                    if (!joined || peers.get(peer.id) != peer) return;
                    closePeerConnection(peer, true);
                    // only the initiating side retries, after a short pause
                    if (SecureVideoPeerPolicy.isInitiator(localParticipantId, peer.id)) {
                        // The retry two seconds later checks joined and the peer's identity again
                        // before reconnecting.
                        executor.schedule(() -> {
                            if (joined && peers.get(peer.id) == peer) reconcilePeer(peer, true);
                        }, 2L, TimeUnit.SECONDS);
                    }
                });
            }

            @Override
            public void onIceConnectionReceivingChange(final boolean receiving) { }

            @Override
            public void onIceGatheringChange(final PeerConnection.IceGatheringState state) { }

            @Override
            public void onIceCandidate(final IceCandidate candidate) {
                // Each local candidate is sent only to this peer, valid for 60 s, with mid and
                // line index so the remote side can match the media section.
                executor.execute(() -> {
                    final long now = System.currentTimeMillis();
                    sendBody(SecureVideoWire.encode(new SecureVideoWire.Signal(SecureVideoWire.Kind.ICE,
                            room, localParticipantId, peer.id, false, null, candidate.sdp, candidate.sdpMid,
                            candidate.sdpMLineIndex, now, now + 60_000L)));
                });
            }

            @Override
            public void onIceCandidateError(final IceCandidateErrorEvent event) { }

            @Override
            public void onIceCandidatesRemoved(final IceCandidate[] candidates) { }

            @Override
            public void onSelectedCandidatePairChanged(final CandidatePairChangeEvent event) { }

            @Override
            public void onAddStream(final MediaStream stream) { }

            @Override
            public void onRemoveStream(final MediaStream stream) { }

            @Override
            public void onDataChannel(final DataChannel channel) { }

            @Override
            public void onRenegotiationNeeded() { }

            @Override
            public void onAddTrack(final RtpReceiver receiver, final MediaStream[] streams) {
                // onAddTrack and onTrack can both report the same track; handleRemoteTrack ignores
                // the repeat.
                handleRemoteTrack(peer, receiver.track());
            }

            @Override
            public void onRemoveTrack(final RtpReceiver receiver) {
                if (receiver.track() instanceof VideoTrack) handleRemoteTrack(peer, null);
            }

            @Override
            public void onTrack(final RtpTransceiver transceiver) {
                handleRemoteTrack(peer, transceiver.getReceiver().track());
            }
        };
    }

    /**
     * Non-video tracks are ignored; a null track clears the tile, and a track identical to the
     * current one posts nothing.
     */
    private void handleRemoteTrack(final Peer peer, final MediaStreamTrack track) {
        if (track != null && !(track instanceof VideoTrack)) return;
        executor.execute(() -> {
            final VideoTrack video = (VideoTrack) track;
            if (peer.remoteVideo == video) return;
            peer.remoteVideo = video;
            mainHandler.post(() -> listener.onRemoteVideo(peer.id, peer.label, video));
        });
    }

    private void reconcileAllPeers(final boolean forceOffer) {
        for (final Peer peer : peers.values()) reconcilePeer(peer, forceOffer);
    }

    /**
     * When SecureVideoPeerPolicy says no media connection is needed, the connection is closed and
     * the tile cleared.
     */
    private void reconcilePeer(final Peer peer, final boolean forceOffer) {
        if (!SecureVideoPeerPolicy.needsMediaConnection(broadcasting, peer.broadcasting)) {
            closePeerConnection(peer, true);
            return;
        }
        // broadcasters beyond the fourth get no new connection
        if (peer.broadcasting && peer.pc == null && remoteBroadcasterOrdinal(peer) > 4) return;
        if (peer.pc == null) createPeerConnection(peer);
        updateLocalTracks(peer);
        // Only the side SecureVideoPeerPolicy.isInitiator picks sends offers, and only in STABLE
        // state, when forced or before any local description; the other side waits for the offer.
        if (peer.pc != null && SecureVideoPeerPolicy.isInitiator(localParticipantId, peer.id)
                && peer.pc.signalingState() == PeerConnection.SignalingState.STABLE
                && (forceOffer || peer.pc.getLocalDescription() == null)) {
            createOffer(peer);
        }
    }

    /**
     * Returns early until createPeerConnection has added both transceivers.
     */
    private void updateLocalTracks(final Peer peer) {
        final RtpTransceiver audioTransceiver = peer.audioTransceiver;
        final RtpTransceiver videoTransceiver = peer.videoTransceiver;
        if (audioTransceiver == null || videoTransceiver == null) return;
        final RtpSender audioSender = audioTransceiver.getSender();
        final RtpSender videoSender = videoTransceiver.getSender();
        final SecureVideoPeerPolicy.MediaDirection direction =
                SecureVideoPeerPolicy.mediaDirection(broadcasting, peer.broadcasting);
        // Tracks are attached only while broadcasting with both local tracks alive; otherwise
        // senders are emptied so the tracks can be disposed.
        if (broadcasting && localAudioTrack != null && localVideoTrack != null) {
            // Ownership is not handed to the sender, so disposeLocalMedia remains the one that
            // disposes these tracks.
            audioSender.setTrack(localAudioTrack, false);
            videoSender.setTrack(localVideoTrack, false);
            audioSender.setStreams(Collections.singletonList(STREAM_ID));
            videoSender.setStreams(Collections.singletonList(STREAM_ID));
        } else {
            audioSender.setTrack(null, false);
            videoSender.setTrack(null, false);
        }
        // Maps the policy's direction to WebRTC's and applies it to audio and video alike.
        final RtpTransceiver.RtpTransceiverDirection transceiverDirection = switch (direction) {
            case RECEIVE_ONLY -> RtpTransceiver.RtpTransceiverDirection.RECV_ONLY;
            case SEND_ONLY -> RtpTransceiver.RtpTransceiverDirection.SEND_ONLY;
            case SEND_AND_RECEIVE -> RtpTransceiver.RtpTransceiverDirection.SEND_RECV;
        };
        audioTransceiver.setDirection(transceiverDirection);
        videoTransceiver.setDirection(transceiverDirection);
    }

    /**
     * The failure handler clears negotiating only if the peer still holds this connection, so a
     * callback from a closed connection cannot reset a newer one.
     */
    private void createOffer(final Peer peer) {
        final PeerConnection pc = peer.pc;
        if (pc == null || peer.negotiating) return;
        // Outside STABLE an offer is only attempted when no local description exists yet.
        if (pc.signalingState() != PeerConnection.SignalingState.STABLE && pc.getLocalDescription() != null) return;
        peer.negotiating = true;
        pc.createOffer(new CreateSdpObserver(description ->
                setLocalDescription(peer, description, SecureVideoWire.Kind.OFFER),
                () -> { if (peer.pc == pc) peer.negotiating = false; }), new MediaConstraints());
    }

    /**
     * Answerer path: the connection is created on demand, then remote offer applied, queued ICE
     * added, answer created and sent through setLocalDescription.
     */
    private void acceptOffer(final Peer peer, final String sdp) {
        if (sdp == null) return;
        if (peer.pc == null) createPeerConnection(peer);
        final PeerConnection pc = peer.pc;
        if (pc == null) return;
        // Tracks and direction are updated before the offer is applied so the answer reflects our
        // current broadcasting state.
        updateLocalTracks(peer);
        peer.negotiating = true;
        pc.setRemoteDescription(new SetSdpObserver(() -> {
            // A success arriving after the connection was closed or replaced is ignored.
            if (peer.pc != pc) return;
            peer.remoteDescriptionSet = true;
            drainPendingIce(peer);
            pc.createAnswer(new CreateSdpObserver(description ->
                    setLocalDescription(peer, description, SecureVideoWire.Kind.ANSWER),
                    () -> { if (peer.pc == pc) peer.negotiating = false; }), new MediaConstraints());
        }, () -> peer.negotiating = false), new SessionDescription(SessionDescription.Type.OFFER, sdp));
    }

    /**
     * An answer for a peer without a connection, for example one closed meanwhile, is dropped.
     */
    private void acceptAnswer(final Peer peer, final String sdp) {
        if (sdp == null) return;
        final PeerConnection pc = peer.pc;
        if (pc == null) return;
        // Applying the answer ends the negotiation and releases candidates that arrived early.
        pc.setRemoteDescription(new SetSdpObserver(() -> {
            if (peer.pc != pc) return;
            peer.remoteDescriptionSet = true;
            peer.negotiating = false;
            drainPendingIce(peer);
        }, () -> peer.negotiating = false), new SessionDescription(SessionDescription.Type.ANSWER, sdp));
    }

    /**
     * A missing sdpMid is replaced by an empty string before building the candidate.
     */
    private void acceptIce(final Peer peer, final SecureVideoWire.Signal signal) {
        final IceCandidate candidate = new IceCandidate(signal.sdpMid == null ? "" : signal.sdpMid,
                signal.sdpMLineIndex, signal.candidate);
        final PeerConnection pc = peer.pc;
        if (pc != null && peer.remoteDescriptionSet) {
            pc.addIceCandidate(candidate);
            return;
        }
        // held back until the remote description is set
        peer.pendingIce.add(candidate);
    }

    /**
     * Queued candidates are added in arrival order and the queue is then emptied.
     */
    private void drainPendingIce(final Peer peer) {
        final PeerConnection pc = peer.pc;
        if (pc == null) return;
        for (final IceCandidate candidate : peer.pendingIce) pc.addIceCandidate(candidate);
        peer.pendingIce.clear();
    }

    /**
     * Once WebRTC applies the description, it is sent only to this peer as an OFFER or ANSWER
     * valid for 60 s.
     */
    private void setLocalDescription(final Peer peer, final SessionDescription description,
                                     final SecureVideoWire.Kind kind) {
        final PeerConnection pc = peer.pc;
        if (pc == null) {
            peer.negotiating = false;
            return;
        }
        pc.setLocalDescription(new SetSdpObserver(() -> {
            peer.negotiating = false;
            if (kind != SecureVideoWire.Kind.OFFER && kind != SecureVideoWire.Kind.ANSWER) {
                throw new IllegalArgumentException("description kind must be offer or answer");
            }
            final long now = System.currentTimeMillis();
            sendBody(SecureVideoWire.encode(new SecureVideoWire.Signal(kind, room, localParticipantId, peer.id,
                    false, description.description, null, null, -1, now, now + 60_000L)));
        }, () -> peer.negotiating = false), description);
    }

    /**
     * With notifyRemoved set the listener always gets a null track, even when no video was shown.
     */
    private void closePeerConnection(final Peer peer, final boolean notifyRemoved) {
        if (peer.remoteVideo != null || notifyRemoved) {
            peer.remoteVideo = null;
            mainHandler.post(() -> listener.onRemoteVideo(peer.id, peer.label, null));
        }
        final PeerConnection pc = peer.pc;
        // Fields are reset before closing, so late callbacks see a different or null connection
        // and stop.
        peer.pc = null;
        peer.audioTransceiver = null;
        peer.videoTransceiver = null;
        peer.remoteDescriptionSet = false;
        peer.negotiating = false;
        peer.pendingIce.clear();
        if (pc == null) return;
        try {
            pc.close();
            pc.dispose();
        } catch (RuntimeException e) {
            Log.w(Config.LOGTAG, "secure-video: peer cleanup failed", e);
        }
    }

    /**
     * A peer already gone from the map is ignored, so a LEAVE after a timeout removal does nothing
     * twice.
     */
    private void removePeer(final Peer peer) {
        if (peers.remove(peer.id) == null) return;
        closePeerConnection(peer, true);
        publishCounts();
    }

    /**
     * broadcasting is cleared first so updateLocalTracks detaches the local tracks from all
     * senders before disposeLocalMedia disposes them.
     */
    private void stopBroadcastOnExecutor(final boolean announce) {
        if (!broadcasting) return;
        broadcasting = false;
        for (final Peer peer : peers.values()) updateLocalTracks(peer);
        if (announce) {
            final long now = System.currentTimeMillis();
            sendBody(SecureVideoWire.encode(new SecureVideoWire.Signal(SecureVideoWire.Kind.STATE,
                    room, localParticipantId, null, false, null, null, null, -1,
                    now, now + 45_000L)));
        }
        mainHandler.post(() -> listener.onBroadcastingChanged(false));
        mainHandler.post(() -> listener.onLocalVideo(null, frontFacing));
        // Connections no longer needed are closed; the rest are renegotiated by the initiating
        // side with the new direction.
        reconcileAllPeers(true);
        disposeLocalMedia();
        publishCounts();
    }

    /**
     * Counts this device when broadcasting plus every remote peer flagged as broadcasting.
     */
    private int broadcasterCount() {
        int count = broadcasting ? 1 : 0;
        for (final Peer peer : peers.values()) {
            if (peer.broadcasting) count++;
        }
        return count;
    }

    // position of the given peer among all broadcasters, the local one included
    private int remoteBroadcasterOrdinal(final Peer peer) {
        // Broadcasters are counted in map order up to and including the peer; for a peer that is
        // not broadcasting the result is the number before it.
        int ordinal = broadcasting ? 1 : 0;
        for (final Peer other : peers.values()) {
            if (other.broadcasting) ordinal++;
            if (other == peer) break;
        }
        return ordinal;
    }

    /**
     * The room-wide HELLO carries our broadcasting flag and is valid for 45 s.
     */
    private void sendHello() {
        final long now = System.currentTimeMillis();
        sendBody(SecureVideoWire.encode(new SecureVideoWire.Signal(SecureVideoWire.Kind.HELLO,
                room, localParticipantId, null, broadcasting, null, null, null, -1,
                now, now + 45_000L)));
    }

    /**
     * Bodies are dropped while not joined, and a null body is never sent.
     */
    final void sendBody(final String body) {
        if (body != null && joined) sender.send(body);
    }

    private void publishCounts() {
        // The local participant counts once while joined, so a joined device with three peers
        // reports four.
        final int participants = peers.size() + (joined ? 1 : 0);
        final int broadcasters = broadcasterCount();
        mainHandler.post(() -> listener.onCountsChanged(participants, broadcasters));
    }

    private void postError(final String message) {
        mainHandler.post(() -> listener.onError(message));
    }

    private void shutdownExecutor() {
        executor.shutdown();
    }

    /**
     * Only the set callbacks matter here; both outcomes run on the executor, and a failure also
     * posts a generic negotiation error.
     */
    public final class SetSdpObserver implements SdpObserver {
        private final Runnable success;
        private final Runnable failure;

        public SetSdpObserver(final Runnable success, final Runnable failure) {
            this.success = success;
            this.failure = failure;
        }

        @Override
        public void onCreateSuccess(final SessionDescription description) { }

        @Override
        public void onCreateFailure(final String error) { }

        @Override
        public void onSetSuccess() {
            executor.execute(success);
        }

        @Override
        public void onSetFailure(final String error) {
            executor.execute(() -> {
                failure.run();
                postError("Secure video negotiation failed");
            });
        }
    }

    /**
     * The created description reaches the consumer on the executor; the one-argument constructor
     * has no failure action, so a failure then only posts the error.
     */
    public final class CreateSdpObserver implements SdpObserver {
        private final Consumer<SessionDescription> success;
        private final Runnable failure;

        public CreateSdpObserver(final Consumer<SessionDescription> success) {
            this(success, null);
        }

        private CreateSdpObserver(final Consumer<SessionDescription> success, final Runnable failure) {
            this.success = success;
            this.failure = failure;
        }

        @Override
        public void onCreateSuccess(final SessionDescription description) {
            executor.execute(() -> success.accept(description));
        }

        @Override
        public void onCreateFailure(final String error) {
            executor.execute(() -> {
                if (failure != null) failure.run();
                postError("Secure video negotiation failed");
            });
        }

        @Override
        public void onSetSuccess() { }

        @Override
        public void onSetFailure(final String error) { }
    }
}
