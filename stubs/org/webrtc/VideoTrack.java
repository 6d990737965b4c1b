/*
 * Stand-in for WebRTC's org.webrtc.VideoTrack (no WebRTC build runs on a JVM; see
 * PeerConnection): the track that a PeerConnection describes as a video section of its SDP.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack {
    private final String id;
    private final List<VideoSink> sinks = new ArrayList<>();
    private boolean enabled = true;

    VideoTrack(String id, VideoSource source) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    /**
     * Keeps null and repeated sinks; WebRTC rejects null and adds each sink once.
     */
    public void addSink(VideoSink sink) {
        sinks.add(sink);
    }

    boolean enabled() {
        return enabled;
    }
}
