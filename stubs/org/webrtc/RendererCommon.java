/*
 * Stand-in for WebRTC's org.webrtc.RendererCommon (no WebRTC build runs on a JVM; see
 * PeerConnection). Only the type that SurfaceViewRenderer.init takes.
 */
package org.webrtc;

/**
 * RendererEvents lacks WebRTC's onFirstFrameRendered and onFrameResolutionChanged.
 */
public class RendererCommon {

    /** Renderer callbacks; the stand-in renderer sends none. */
    public interface RendererEvents {
    }
}
