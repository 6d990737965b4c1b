/*
 * Stand-in for WebRTC's org.webrtc.VideoSink (no WebRTC build runs on a JVM; see PeerConnection).
 * The stand-in engine passes no frames, so a sink has no member here.
 */
package org.webrtc;

/** Something that shows a video track, such as SurfaceViewRenderer. */
public interface VideoSink {
}
