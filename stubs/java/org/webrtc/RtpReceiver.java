package org.webrtc;

/** STAND-IN for WebRTC's receiver (see PeerConnectionFactory): the remote track of its transceiver. */
public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
