package org.webrtc;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * STAND-IN for WebRTC's factory: the io.github.webrtc-sdk:android AAR's native library
 * (libjingle_peerconnection_so) can't load under Robolectric. The stand-ins in org.webrtc (this
 * factory, PeerConnection, RtpTransceiver/Sender/Receiver, the tracks and sources, EglBase, the
 * default codec factories and SurfaceViewRenderer) replace the AAR classes that need it
 * (tools/android_res.py leaves those out of the AAR's classes); SessionDescription, IceCandidate,
 * MediaConstraints, SdpObserver, Camera2Enumerator and the audio device module are the real ones.
 * No media flows: connections exchange a plain SDP and a loopback host candidate, on one
 * signalling thread as WebRTC's own callbacks come.
 */
public class PeerConnectionFactory {

    static final ExecutorService SIGNALING = Executors.newSingleThreadExecutor(r -> {
        final Thread thread = new Thread(r, "webrtc-signaling");
        thread.setDaemon(true);
        return thread;
    });
    private static volatile boolean initialized;
    private boolean disposed;

    public static class InitializationOptions {
        public static Builder builder(Context context) {
            return new Builder();
        }

        public static class Builder {
            public Builder setFieldTrials(String fieldTrials) {
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Builder {
        public Builder setAudioDeviceModule(org.webrtc.audio.AudioDeviceModule module) {
            return this;
        }

        public Builder setVideoEncoderFactory(VideoEncoderFactory factory) {
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory factory) {
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
            return new PeerConnectionFactory();
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static void initialize(InitializationOptions options) {
        initialized = true;
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
        return disposed ? null : new PeerConnection(configuration, observer);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public void dispose() {
        disposed = true;
    }
}
