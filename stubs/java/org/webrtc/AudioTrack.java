package org.webrtc;

/** STAND-IN for WebRTC's audio track (see PeerConnectionFactory). */
public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, AUDIO_TRACK_KIND);
    }

    public void setVolume(double volume) {
    }
}
