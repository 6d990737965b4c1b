/*
 * Stand-in for WebRTC's org.webrtc.IceCandidate (no WebRTC build runs on a JVM; see
 * PeerConnection). Only the members that the app calls.
 */
package org.webrtc;

/** One ICE candidate line for the media section sdpMid / sdpMLineIndex. */
public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
