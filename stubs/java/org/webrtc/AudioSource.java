package org.webrtc;

/** STAND-IN for WebRTC's audio source (see PeerConnectionFactory). */
public class AudioSource extends MediaSource {
}
