/*
 * Stand-in for WebRTC's org.webrtc.EglBase (no WebRTC build runs on a JVM; see PeerConnection).
 * Nothing is drawn here, so the context is only a handle that the renderer is initialised with.
 */
package org.webrtc;

/** The shared EGL context of the renderers. */
public interface EglBase {

    interface Context {
    }

    static EglBase create() {
        final Context context = new Context() {
        };
        return new EglBase() {
            @Override
            public Context getEglBaseContext() {
                return context;
            }

            @Override
            public void release() {
            }
        };
    }

    Context getEglBaseContext();

    void release();
}
