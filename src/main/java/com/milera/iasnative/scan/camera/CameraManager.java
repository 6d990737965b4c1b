package com.milera.iasnative.scan.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * Opens the back camera, shows its preview on the scan screen's surface and hands single preview
 * frames (NV21) to whoever asks.
 */
@SuppressWarnings("deprecation")
public class CameraManager {
    private final Context context;
    private Camera camera;

    public CameraManager(Context context) {
        this.context = context;
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("no back camera");
            }
        }
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size largest = null;
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                if (largest == null || size.width * size.height > largest.width * largest.height) {
                    largest = size;
                }
            }
        }
        if (largest != null) {
            parameters.setPreviewSize(largest.width, largest.height);
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(parameters);
        camera.setDisplayOrientation(90);
        camera.setPreviewDisplay(holder);
        camera.startPreview();
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** Hands the next preview frame to callback, once. */
    public synchronized void requestPreviewFrame(Camera.PreviewCallback callback) {
        if (camera != null) {
            camera.setOneShotPreviewCallback(callback);
        }
    }
}
