/*
 * Stand-in for WebRTC's org.webrtc.VideoCapturer (no WebRTC build runs on a JVM; see
 * PeerConnection). Only the members that the app calls.
 */
package org.webrtc;

/** A source of video frames, such as a camera. */
public interface VideoCapturer {
    /**
     * WebRTC's initialize, changeCaptureFormat and isScreencast are absent here.
     */
    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void dispose();
}
