/*
 * Stand-in for WebRTC's org.webrtc.SessionDescription (no WebRTC build runs on a JVM; see
 * PeerConnection). Only the members that the app calls.
 */
package org.webrtc;

/** An SDP offer or answer: its type and its text. */
public class SessionDescription {

    public enum Type {
        OFFER, PRANSWER, ANSWER;

        /** "offer", "pranswer" or "answer", as the signalling messages name them. */
        public String canonicalForm() {
            return name().toLowerCase(java.util.Locale.US);
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
