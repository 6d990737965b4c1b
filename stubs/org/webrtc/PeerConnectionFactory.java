/*
 * Stand-in for WebRTC's org.webrtc.PeerConnectionFactory (no WebRTC build runs on a JVM; see
 * PeerConnection). Only the members that the app calls.
 */
package org.webrtc;

import android.content.Context;

/** Makes peer connections, video sources and tracks. The stand-in needs no set-up and holds nothing. */
public class PeerConnectionFactory {

    public static class InitializationOptions {
        final Context applicationContext;

        private InitializationOptions(Context applicationContext) {
            this.applicationContext = applicationContext;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context applicationContext;

            Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext);
            }
        }
    }

    public static class Builder {
        Builder() {
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            // Creates the factory without checking that initialize ran first, unlike WebRTC, which
            // throws when it was not called.
            return new PeerConnectionFactory();
        }
    }

    private PeerConnectionFactory() {
    }

    public static void initialize(InitializationOptions options) {
        // The stand-in loads no native library.
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Ignores rtcConfig, unlike WebRTC, which applies its ICE servers and other settings to the
     * connection.
     */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public VideoSource createVideoSource(VideoCapturer capturer) {
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id, source);
    }

    public void dispose() {
    }
}
