/*
 * Stand-in for WebRTC's org.webrtc.SurfaceViewRenderer (no WebRTC build runs on a JVM; see
 * PeerConnection): a plain SurfaceView that layouts can hold; it draws no video, so its calls
 * change nothing.
 */
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/** The view of a video track. */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing here, unlike WebRTC, which sets up its EGL rendering thread.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
    }

    public void setMirror(boolean mirror) {
    }

    public void release() {
    }
}
