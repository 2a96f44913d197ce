package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** STAND-IN for WebRTC's sender (see PeerConnectionFactory): the track it sends and its stream ids. */
public class RtpSender {
    private MediaStreamTrack track;
    private List<String> streams = new ArrayList<>();

    public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
        this.track = track;
        return true;
    }

    public MediaStreamTrack track() {
        return track;
    }

    public void setStreams(List<String> streamIds) {
        this.streams = new ArrayList<>(streamIds);
    }

    public List<String> getStreams() {
        return streams;
    }
}
