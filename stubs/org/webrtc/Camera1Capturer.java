/*
 * Stand-in for WebRTC's camera capturer (no WebRTC build runs on a JVM; see PeerConnection): it
 * opens the camera and runs its preview while capturing; the stand-in engine passes no frames on.
 */
package org.webrtc;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

class Camera1Capturer implements CameraVideoCapturer {
    private final int cameraId;
    private Camera camera;
    private SurfaceTexture texture;

    Camera1Capturer(int cameraId) {
        this.cameraId = cameraId;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        if (camera != null) {
            return;
        }
        camera = Camera.open(cameraId);
        Camera.Parameters parameters = camera.getParameters();
        // The preview size whose pixel count is nearest to the requested one.
        Camera.Size best = null;
        // Closeness here is by pixel count, and the frame rate is ignored; WebRTC's Camera1
        // capturer ranks sizes by the summed width and height differences and also picks a
        // frame-rate range.
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (best == null || Math.abs(size.width * size.height - width * height) < Math.abs(best.width * best.height - width * height)) {
                best = size;
            }
        }
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
            camera.setParameters(parameters);
        }
        try {
            texture = new SurfaceTexture(0);
            camera.setPreviewTexture(texture);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        camera.startPreview();
    }

    @Override
    public void stopCapture() {
        if (camera == null) {
            return;
        }
        camera.stopPreview();
        camera.release();
        camera = null;
        texture.release();
        texture = null;
    }

    @Override
    public void dispose() {
        stopCapture();
    }
}
