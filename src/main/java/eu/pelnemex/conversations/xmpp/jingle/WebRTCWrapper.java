package eu.pelnemex.conversations.xmpp.jingle;

import android.content.Context;

import eu.pelnemex.conversations.services.AppRTCAudioManager;
import eu.pelnemex.conversations.services.CallIntegration;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * One call's WebRTC peer connection with the microphone's track, and the call's audio routing.
 * Under Robolectric WebRTC's native parts are the stand-ins in stubs/java/org/webrtc.
 */
public class WebRTCWrapper {

    /** Told, on WebRTC's signalling thread, of local candidates and of the connection's state. */
    public interface EventCallback {
        void onIceCandidate(IceCandidate candidate);

        void onConnectionChange(PeerConnection.PeerConnectionState state);
    }

    private static PeerConnectionFactory factory;

    private final EventCallback callback;
    private final AppRTCAudioManager audioManager;
    private PeerConnection peerConnection;
    private AudioSource audioSource;
    private AudioTrack localAudioTrack;
    private boolean speakerOn;

    public WebRTCWrapper(Context context, EventCallback callback) {
        this.callback = callback;
        this.audioManager = new AppRTCAudioManager(context);
        synchronized (WebRTCWrapper.class) {
            if (factory == null) {
                PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context)
                        .createInitializationOptions());
                factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
            }
        }
    }

    /** The peer connection with one audio transceiver sending the microphone; the audio goes to the earpiece. */
    public void initializePeerConnection() {
        final PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(new ArrayList<>());
        configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        configuration.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        peerConnection = factory.createPeerConnection(configuration, new PeerConnection.Observer() {
            @Override
            public void onSignalingChange(PeerConnection.SignalingState state) {}

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState state) {}

            @Override
            public void onConnectionChange(PeerConnection.PeerConnectionState state) {
                callback.onConnectionChange(state);
            }

            @Override
            public void onIceConnectionReceivingChange(boolean receiving) {}

            @Override
            public void onIceGatheringChange(PeerConnection.IceGatheringState state) {}

            @Override
            public void onIceCandidate(IceCandidate candidate) {
                callback.onIceCandidate(candidate);
            }

            @Override
            public void onIceCandidatesRemoved(IceCandidate[] candidates) {}

            @Override
            public void onAddStream(MediaStream stream) {}

            @Override
            public void onRemoveStream(MediaStream stream) {}

            @Override
            public void onDataChannel(DataChannel dataChannel) {}

            @Override
            public void onRenegotiationNeeded() {}
        });
        audioSource = factory.createAudioSource(new MediaConstraints());
        localAudioTrack = factory.createAudioTrack("my-audio-track", audioSource);
        peerConnection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
                new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV))
                .getSender().setTrack(localAudioTrack, false);
        audioManager.start();
        audioManager.setDefaultAudioDevice(CallIntegration.AudioDevice.EARPIECE);
    }

    /** Creates the offer and sets it as the local description. */
    public void setLocalOffer(Consumer<SessionDescription> done, Consumer<String> failed) {
        peerConnection.createOffer(new Sdp(offer -> peerConnection.setLocalDescription(
                new Sdp(null, () -> done.accept(offer), failed), offer), null, failed), new MediaConstraints());
    }

    /** Sets the remote offer, then creates the answer and sets it as the local description. */
    public void setRemoteOfferAndAnswer(String offer, Consumer<SessionDescription> done, Consumer<String> failed) {
        peerConnection.setRemoteDescription(new Sdp(null, () -> peerConnection.createAnswer(new Sdp(answer ->
                peerConnection.setLocalDescription(new Sdp(null, () -> done.accept(answer), failed), answer),
                null, failed), new MediaConstraints()), failed),
                new SessionDescription(SessionDescription.Type.OFFER, offer));
    }

    public void setRemoteAnswer(String answer, Consumer<String> failed) {
        peerConnection.setRemoteDescription(new Sdp(null, () -> {}, failed),
                new SessionDescription(SessionDescription.Type.ANSWER, answer));
    }

    public void addIceCandidate(IceCandidate candidate) {
        peerConnection.addIceCandidate(candidate);
    }

    public boolean isMicrophoneEnabled() {
        return localAudioTrack != null && localAudioTrack.enabled();
    }

    public void setMicrophoneEnabled(boolean enabled) {
        if (localAudioTrack != null) localAudioTrack.setEnabled(enabled);
    }

    public boolean isSpeakerOn() {
        return speakerOn;
    }

    public void setSpeakerOn(boolean on) {
        speakerOn = on;
        audioManager.setDefaultAudioDevice(on ? CallIntegration.AudioDevice.SPEAKER_PHONE : CallIntegration.AudioDevice.EARPIECE);
    }

    /** Ends the connection and the microphone's track, and gives the audio routing back. */
    public void close() {
        if (peerConnection != null) peerConnection.dispose();
        if (localAudioTrack != null) localAudioTrack.dispose();
        if (audioSource != null) audioSource.dispose();
        audioManager.stop();
    }

    /** One SDP step: a created description, or a description set; or the failure's text. */
    private static final class Sdp implements SdpObserver {
        private final Consumer<SessionDescription> created;
        private final Runnable set;
        private final Consumer<String> failed;

        Sdp(Consumer<SessionDescription> created, Runnable set, Consumer<String> failed) {
            this.created = created;
            this.set = set;
            this.failed = failed;
        }

        @Override
        public void onCreateSuccess(SessionDescription description) {
            created.accept(description);
        }

        @Override
        public void onSetSuccess() {
            set.run();
        }

        @Override
        public void onCreateFailure(String error) {
            failed.accept(error);
        }

        @Override
        public void onSetFailure(String error) {
            failed.accept(error);
        }
    }
}
