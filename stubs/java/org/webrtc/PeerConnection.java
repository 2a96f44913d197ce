package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN for WebRTC's peer connection (see PeerConnectionFactory). It keeps the offer/answer
 * state machine: offers and answers are a plain SDP with one m-line per transceiver and its
 * direction; setting the local description gathers one loopback host candidate (none when only
 * relays may be used, as no TURN server runs here); a remote description whose video is sent to
 * us reports the video receiver's track (onTrack), one that stops sending it reports its removal;
 * with both descriptions set and the state stable the connection counts as connected. Every
 * callback comes on the factory's one signalling thread.
 */
public class PeerConnection {

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    /** The network adapter of a candidate; WebRTC's IceCandidate names UNKNOWN for the ones made from SDP. */
    public enum AdapterType { UNKNOWN }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

    public enum TlsCertPolicy { TLS_CERT_POLICY_SECURE, TLS_CERT_POLICY_INSECURE_NO_CHECK }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            return new Builder(Collections.singletonList(url));
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        @Override
        public String toString() {
            return urls + " [" + username + ":" + password + "]";
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            Builder(List<String> urls) {
                this.urls = new ArrayList<>(urls);
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onStandardizedIceConnectionChange(IceConnectionState newState) {
        }

        default void onConnectionChange(PeerConnectionState newState) {
        }

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        default void onIceCandidateError(IceCandidateErrorEvent event) {
        }

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        default void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {
        }

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }

        default void onRemoveTrack(RtpReceiver receiver) {
        }

        default void onTrack(RtpTransceiver transceiver) {
        }
    }

    private static final AtomicInteger PORTS = new AtomicInteger(50000);

    private final RTCConfiguration configuration;
    private final Observer observer;
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private volatile SignalingState signalingState = SignalingState.STABLE;
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private boolean remoteSendsVideo;
    private boolean connected;

    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.configuration = configuration;
        this.observer = observer;
    }

    public synchronized RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiver.RtpTransceiverInit init) {
        final RtpTransceiver transceiver = new RtpTransceiver(mediaType, String.valueOf(transceivers.size()), init.direction);
        transceivers.add(transceiver);
        return transceiver;
    }

    public synchronized List<RtpTransceiver> getTransceivers() {
        return new ArrayList<>(transceivers);
    }

    public SignalingState signalingState() {
        return signalingState;
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        final SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, sdp());
        PeerConnectionFactory.SIGNALING.execute(() -> sdpObserver.onCreateSuccess(offer));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        PeerConnectionFactory.SIGNALING.execute(() -> {
            if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onCreateFailure("no remote offer to answer");
                return;
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp()));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        PeerConnectionFactory.SIGNALING.execute(() -> {
            final SignalingState next = next(description.type, true);
            if (next == null) {
                sdpObserver.onSetFailure("local " + description.type.canonicalForm() + " in state " + signalingState);
                return;
            }
            localDescription = description;
            changeSignalingState(next);
            sdpObserver.onSetSuccess();
            if (configuration.iceTransportsType != IceTransportsType.RELAY) {
                observer.onIceCandidate(new IceCandidate("0", 0,
                        "candidate:1 1 udp 2122260223 127.0.0.1 " + PORTS.incrementAndGet() + " typ host"));
            }
            maybeConnected();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        PeerConnectionFactory.SIGNALING.execute(() -> {
            final SignalingState next = next(description.type, false);
            if (next == null || !description.description.startsWith("v=0")) {
                sdpObserver.onSetFailure("remote " + description.type.canonicalForm() + " in state " + signalingState);
                return;
            }
            remoteDescription = description;
            changeSignalingState(next);
            sdpObserver.onSetSuccess();
            final boolean sendsVideo = sendsVideo(description.description);
            final RtpTransceiver video = videoTransceiver();
            if (video != null && sendsVideo != remoteSendsVideo) {
                remoteSendsVideo = sendsVideo;
                if (sendsVideo) observer.onTrack(video); else observer.onRemoveTrack(video.getReceiver());
            }
            maybeConnected();
        });
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null || signalingState == SignalingState.CLOSED) return false;
        synchronized (remoteCandidates) {
            remoteCandidates.add(candidate);
        }
        return true;
    }

    public void close() {
        if (signalingState == SignalingState.CLOSED) return;
        signalingState = SignalingState.CLOSED;
    }

    public void dispose() {
        close();
    }

    /** The native peer connection's pointer: none stands behind this stand-in, so 0. */
    public long getNativePeerConnection() {
        return 0L;
    }

    private SignalingState next(SessionDescription.Type type, boolean local) {
        if (signalingState == SignalingState.CLOSED) return null;
        if (type == SessionDescription.Type.OFFER) {
            if (signalingState != SignalingState.STABLE && signalingState != (local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER)) return null;
            return local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
        }
        if (type == SessionDescription.Type.ANSWER) {
            return signalingState == (local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER)
                    ? SignalingState.STABLE : null;
        }
        return null;
    }

    private void changeSignalingState(SignalingState state) {
        if (signalingState == state) return;
        signalingState = state;
        observer.onSignalingChange(state);
    }

    private void maybeConnected() {
        if (connected || signalingState != SignalingState.STABLE || localDescription == null || remoteDescription == null) return;
        connected = true;
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
    }

    private synchronized RtpTransceiver videoTransceiver() {
        for (RtpTransceiver transceiver : transceivers) {
            if (transceiver.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) return transceiver;
        }
        return null;
    }

    /** Whether an SDP's video m-line sends (sendrecv or sendonly). */
    private static boolean sendsVideo(String sdp) {
        boolean inVideo = false;
        for (String line : sdp.split("\r\n")) {
            if (line.startsWith("m=")) inVideo = line.startsWith("m=video");
            else if (inVideo && (line.equals("a=sendrecv") || line.equals("a=sendonly"))) return true;
        }
        return false;
    }

    private synchronized String sdp() {
        final StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(System.identityHashCode(this))
                .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (RtpTransceiver transceiver : transceivers) {
            final boolean video = transceiver.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
            sdp.append(video ? "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n" : "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n")
                    .append("a=mid:").append(transceiver.getMid()).append("\r\n")
                    .append("a=").append(direction(transceiver)).append("\r\n");
        }
        return sdp.toString();
    }

    private static String direction(RtpTransceiver transceiver) {
        final boolean sends = transceiver.getSender().track() != null;
        switch (transceiver.getDirection()) {
            case SEND_RECV: return sends ? "sendrecv" : "recvonly";
            case SEND_ONLY: return sends ? "sendonly" : "inactive";
            case RECV_ONLY: return "recvonly";
            default: return "inactive";
        }
    }
}
