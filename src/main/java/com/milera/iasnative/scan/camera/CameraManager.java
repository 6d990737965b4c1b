/*
 * Owns at most one back-camera handle. openDriver opens it (or reuses one already open), sets
 * focus and preview size, and starts the preview on the given surface; closeDriver stops and
 * releases it. Every method locks the instance, so open, close and frame requests from different
 * threads never see a half-released camera.
 */
package com.milera.iasnative.scan.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.milera.plugins.hdkt.CameraPhotoActivity;

import java.io.IOException;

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
            // Camera.open() without an id returns null on a device that has no back camera, hence
            // the check.
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("no back camera");
            }
        }
        Camera.Parameters parameters = camera.getParameters();
        // The photo screen's choices: continuous (else auto) focus, and the preview size whose
        // aspect ratio is closest to the screen's.
        CameraPhotoActivity.setFocusMode(parameters);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Screen height goes first and width second, which matches the 90-degree turn of the
        // preview applied below.
        Camera.Size size = CameraPhotoActivity.getBestPreviewSize(camera, metrics.heightPixels, metrics.widthPixels);
        if (size != null) {
            parameters.setPreviewSize(size.width, size.height);
        }
        // getParameters returns a copy, so none of the changes above take effect until written
        // back here.
        camera.setParameters(parameters);
        camera.setDisplayOrientation(90);
        camera.setPreviewDisplay(holder);
        camera.startPreview();
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            // Cleared so that isOpen turns false and a later openDriver opens a fresh camera.
            camera = null;
        }
    }

    /** Hands the next preview frame to callback, once. */
    public synchronized void requestPreviewFrame(Camera.PreviewCallback callback) {
        if (camera != null) {
            // One-shot: each call delivers at most one frame, so callers must ask again for the
            // next one. When the camera is closed, the request is silently dropped.
            camera.setOneShotPreviewCallback(callback);
        }
    }
}
