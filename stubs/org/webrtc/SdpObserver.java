/*
 * Stand-in for WebRTC's org.webrtc.SdpObserver (no WebRTC build runs on a JVM; see
 * PeerConnection).
 */
package org.webrtc;

/** Outcome of createOffer/createAnswer and of setLocalDescription/setRemoteDescription. */
public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
