/*
 * Stand-in for WebRTC's org.webrtc.CameraVideoCapturer (no WebRTC build runs on a JVM; see
 * PeerConnection). Only the members that the app calls.
 */
package org.webrtc;

/** A capturer that reads a camera. */
public interface CameraVideoCapturer extends VideoCapturer {

    /** Camera callbacks; the stand-in capturer sends none. */
    interface CameraEventsHandler {
    }
}
