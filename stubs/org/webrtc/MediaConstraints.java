/*
 * Stand-in for WebRTC's org.webrtc.MediaConstraints (no WebRTC build runs on a JVM; see
 * PeerConnection). The app passes no constraint, so it holds none.
 */
package org.webrtc;

/** Constraints for createOffer/createAnswer. */
public class MediaConstraints {
}
