/*
 * Stand-in for WebRTC's org.webrtc.VideoSource (no WebRTC build runs on a JVM; see
 * PeerConnection): the video that a capturer feeds; tracks are made from it.
 */
package org.webrtc;

public class VideoSource {
    VideoSource() {
    }
}
