package org.webrtc;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** STAND-IN for WebRTC's video track (see PeerConnectionFactory): keeps its sinks; no frames come. */
public class VideoTrack extends MediaStreamTrack {
    private final Set<VideoSink> sinks = new CopyOnWriteArraySet<>();

    VideoTrack(String id) {
        super(id, VIDEO_TRACK_KIND);
    }

    public void addSink(VideoSink sink) {
        sinks.add(sink);
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    @Override
    public void dispose() {
        sinks.clear();
        super.dispose();
    }
}
