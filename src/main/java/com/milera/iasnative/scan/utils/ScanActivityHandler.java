/*
 * Handler on the main thread that runs a scan loop. It asks the camera for one preview frame,
 * decodes and recognizes it on its own worker thread, then posts the result back to the main
 * thread. A failed read asks for the next frame straight away, while a success stops the loop
 * until RESUME_SCAN arrives. quitSynchronously ends the loop, and running is checked before every
 * later step so nothing reaches the activity afterwards.
 */
package com.milera.iasnative.scan.utils;

import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.milera.iasnative.android.AndroidFile;
import com.milera.iasnative.android.AndroidImage;
import com.milera.iasnative.entity.Result;
import com.milera.iasnative.imgprocess.CardRecognizer;
import com.milera.iasnative.imgprocess.ImgProcess;
import com.milera.iasnative.scan.ScanActivity;
import com.milera.iasnative.scan.camera.CameraManager;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Drives the scan screen: takes a preview frame, reads the card on it off the main thread with
 * the ssk, host and from of the screen's intent, and reports back on the main thread. Message 105
 * resumes scanning; after a failure the next frame is asked for at once.
 */
@SuppressWarnings("deprecation")
public class ScanActivityHandler extends Handler {
    /**
     * Message code that restarts the loop after a success.
     */
    public static final int RESUME_SCAN = 105;

    private final ScanActivity activity;
    private final CameraManager cameraManager;
    private final HandlerThread worker = new HandlerThread("card-recognize");
    private final Handler workerHandler;
    /**
     * Cleared once, by quitSynchronously. Volatile so that the clear is seen by whichever thread
     * checks it next.
     */
    private volatile boolean running = true;

    public ScanActivityHandler(ScanActivity activity, CameraManager cameraManager) {
        // The main looper makes handleMessage and every post here run on the UI thread, where the
        // activity's handlers are called.
        super(Looper.getMainLooper());
        this.activity = activity;
        this.cameraManager = cameraManager;
        // The thread must be started before getLooper is called, otherwise there is no looper to
        // return.
        worker.start();
        workerHandler = new Handler(worker.getLooper());
        // Scanning begins as soon as the handler exists.
        requestFrame();
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == RESUME_SCAN && running) {
            requestFrame();
        }
    }

    private void requestFrame() {
        cameraManager.requestPreviewFrame(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(final byte[] data, Camera camera) {
                // The size is read when the frame is delivered, so the bytes are interpreted with
                // the preview size they were captured in.
                final Camera.Size size = camera.getParameters().getPreviewSize();
                // Recognition is handed to the worker so that this callback returns at once.
                workerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        recognize(data, size.width, size.height);
                    }
                });
            }
        });
    }

    private void recognize(byte[] nv21, int width, int height) {
        // NV21 holds a full-size luma plane followed by a half-height interleaved chroma plane, so
        // the buffer is height * 3/2 rows of width bytes. For example, 640x480 gives a 720x640 Mat
        // of 460800 bytes.
        Mat yuv = new Mat(height + height / 2, width, CvType.CV_8UC1);
        yuv.put(0, 0, nv21);
        Mat frame = new Mat();
        Imgproc.cvtColor(yuv, frame, Imgproc.COLOR_YUV2BGR_NV21);
        // The raw buffer is freed as soon as the BGR frame exists.
        yuv.release();
        // The preview is shown turned by 90 degrees, and so is the card.
        frame = ImgProcess.rotateBitmap(frame, 90);
        // Read for each frame from the intent that started the screen; from defaults to 1 when
        // absent.
        String ssk = activity.getIntent().getStringExtra("ssk");
        String host = activity.getIntent().getStringExtra("host");
        int from = activity.getIntent().getIntExtra("from", 1);
        CardRecognizer recognizer = new CardRecognizer(new AndroidImage(), null, ssk, host, from, new AndroidFile(activity));
        final Result result = recognizer.recognizeBitmap(frame);
        post(new Runnable() {
            @Override
            public void run() {
                // The screen may have quit while recognition was running; such late results are
                // dropped.
                if (!running) {
                    return;
                }
                if (result.status == 0) {
                    activity.handleRecognizeSuccess(result);
                } else {
                    activity.handleRecognizeFail(result);
                    requestFrame();
                }
            }
        });
    }

    public void quitSynchronously() {
        // Cleared first, so results already posted to the main queue are ignored.
        running = false;
        // quit discards work still queued on the worker. A frame already being recognized
        // finishes, and join waits up to 500 ms for it.
        worker.quit();
        try {
            worker.join(500);
        } catch (InterruptedException e) {
            // Keeps the interrupt status for the caller instead of swallowing it.
            Thread.currentThread().interrupt();
        }
        // Drops a pending resume so the loop cannot restart.
        removeMessages(RESUME_SCAN);
    }
}
