/*
 * Drives the answer-card scan screen end to end under Robolectric. Setup writes one card layout
 * into a temporary folder, starts a CardService on it, starts the app, calls the plug-in's
 * startScan, then builds ScanActivity from the intent the app started for result and fakes the
 * preview surface so the camera opens. The CardCamera shadow holds the screen's one-shot preview
 * callback, so each test decides when a frame arrives, and nv21 turns a drawn portrait picture
 * into the bytes of such a frame. The recognizer answers from a worker, so await sleeps and idles
 * the main looper until the answer lands in the recorded startScan callback. Teardown closes the
 * screen unless it is already destroyed, then the app, then the service.
 */
package com.milera.iasnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import cardservice.CardService;

import com.milera.iasnative.entity.Result;
import com.milera.iasnative.scan.ScanActivity;
import com.milera.wmketang3.CordovaTestSupport;
import com.milera.wmketang3.CordovaTestSupport.RecordingCallback;
import com.milera.wmketang3.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** The answer-card scan screen, opened by startScan in the started app, with Robolectric's camera as the device's. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = ScanScreenTest.CardCamera.class)
public class ScanScreenTest {
    /**
     * Holds the layouts folder that CardService serves; JUnit gives each test a fresh folder.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The started app; every plug-in call in these tests goes through it, and dialogs fall back to
     * it once the scan screen has closed.
     */
    private ActivityController<MainActivity> app;
    /**
     * Controller of the scan screen, kept so tests can pause, resume and destroy it.
     */
    private ActivityController<ScanActivity> screen;
    private ScanActivity scan;
    /**
     * Card service on the temporary layouts folder; its host and digit host are handed to the app,
     * and teardown stops it.
     */
    private CardService service;
    /**
     * Records every PluginResult sent to startScan's callback: read cards, the back and submit
     * buttons, and a ringing phone all arrive here.
     */
    private RecordingCallback scanCallback;

    /**
     * The device's camera: it also offers a 3:2 and a 16:9 preview size, and hands a preview frame
     * to the one callback waiting for it, once.
     */
    @Implements(Camera.class)
    public static class CardCamera extends ShadowCamera {
        /**
         * The Camera this shadow stands behind, passed to the callback as its camera argument.
         */
        @RealObject
        private Camera camera;
        /**
         * The callback from the last setOneShotPreviewCallback, or null once frame has delivered
         * it; a newer request replaces an older one.
         */
        private Camera.PreviewCallback waiting;

        @Override
        @Implementation
        protected Camera.Parameters getParameters() {
            Camera.Parameters parameters = super.getParameters();
            // The list is replaced only when it lacks 1440x960, so a parameter list that already
            // carries the four sizes is returned unchanged.
            if (!parameters.get("preview-size-values").contains("1440x960")) {
                parameters.set("preview-size-values", "320x240,640x480,1440x960,1920x1080");
            }
            return parameters;
        }

        @Override
        @Implementation
        protected void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
            // Stored rather than answered: no frame reaches the screen until a test calls frame.
            waiting = callback;
        }

        /**
         * True while the screen waits for a frame; tests read it to tell whether scanning has
         * resumed.
         */
        boolean frameRequested() {
            return waiting != null;
        }

        void frame(byte[] nv21) {
            Camera.PreviewCallback callback = waiting;
            // Cleared before the callback runs, so a request the screen makes from inside
            // onPreviewFrame is kept instead of being wiped; frame with no waiting callback throws
            // NullPointerException.
            waiting = null;
            callback.onPreviewFrame(nv21, camera);
        }
    }

    @Before
    public void startScanFromTheApp() throws Exception {
        File layouts = temp.newFolder("layouts");
        // The layout is written as CARD_NUM.json in UTF-8, one file for the one card the tests
        // draw.
        Files.write(new File(layouts, FilledCard.CARD_NUM + ".json").toPath(), FilledCard.layout(FilledCard.CARD_NUM).toString().getBytes("UTF-8"));
        service = new CardService(layouts, 0);
        // The static upload host is set before the app and the screen are started.
        Config.NUM_UPLOAD_HOST = service.digitHost();
        // The device's decoder stands behind MediaPlayer: raw/beep plays for 150 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));

        app = CordovaTestSupport.startApp();
        // Calls startScan as the page would; the returned callback is kept to collect everything
        // the screen sends back later.
        scanCallback = CordovaTestSupport.exec(app.get(), "IasPlugin", "startScan", new JSONArray().put("ssk1").put(service.host()).put(1));
        ShadowActivity.IntentForResult started = shadowOf(app.get()).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), started.intent.getComponent().getClassName());
        // The screen must be started for result with request code 109; its intent is reused below,
        // so the screen gets exactly the extras the plug-in put in.
        assertEquals(109, started.requestCode);
        // setup takes the screen through create, start, resume and visible.
        screen = Robolectric.buildActivity(ScanActivity.class, started.intent).setup();
        scan = screen.get();
        // The preview surface appears, as it does once the screen is laid out; the camera opens.
        SurfaceView preview = scan.findViewById(scan.getId("id", "capture_preview"));
        // The callbacks are copied first because a callback may change the holder's list while it
        // runs. Robolectric's fake surface never reports itself, so creation and a 320 x 470 size
        // change are sent by hand; that size is what the preview size is matched against.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(preview).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(preview.getHolder());
            callback.surfaceChanged(preview.getHolder(), PixelFormat.RGBA_8888, 320, 470);
        }
        assertTrue(scan.getCameraManager().isOpen());
    }

    @After
    public void closeScreenAndApp() {
        // A screen already destroyed is skipped so destroy is not run on it twice.
        if (scan != null && !scan.isDestroyed()) {
            screen.pause().stop().destroy();
        }
        app.pause().stop().destroy();
        service.stop();
    }

    private CardCamera camera() {
        // Reads the camera manager's private camera field and extracts the CardCamera shadow
        // behind it; only meaningful while the camera is open.
        return Shadow.extract(ReflectionHelpers.getField(scan.getCameraManager(), "camera"));
    }

    private TextView text(String id) {
        // getId looks the view id up by its resource name at run time.
        return scan.findViewById(scan.getId("id", id));
    }

    /** A preview frame (NV21, in the sensor's landscape orientation) of the portrait picture. */
    private static byte[] nv21(Mat portrait) {
        Mat sensor = new Mat();
        // A 960-wide, 1440-tall portrait becomes 1440 x 960, the preview size the screen picks.
        Core.rotate(portrait, sensor, Core.ROTATE_90_COUNTERCLOCKWISE);
        Mat i420 = new Mat();
        // I420 lays out the whole Y plane, then a quarter-size U plane, then V: for 1440 x 960
        // that is 1382400 + 345600 + 345600 = 2073600 bytes, which is also the NV21 size.
        Imgproc.cvtColor(sensor, i420, Imgproc.COLOR_BGR2YUV_I420);
        byte[] planes = new byte[(int) i420.total()];
        i420.get(0, 0, planes);
        // y is the size of the luma plane and quarter the size of each chroma plane.
        int y = sensor.rows() * sensor.cols(), quarter = y / 4;
        byte[] nv21 = new byte[planes.length];
        System.arraycopy(planes, 0, nv21, 0, y);
        // NV21 keeps Y as it is and then interleaves the chroma as V, U pairs: byte y + 2i takes V
        // from y + quarter + i and byte y + 2i + 1 takes U from y + i.
        for (int i = 0; i < quarter; i++) {
            nv21[y + 2 * i] = planes[y + quarter + i];
            nv21[y + 2 * i + 1] = planes[y + i];
        }
        return nv21;
    }

    /** Runs the main thread until done holds: the worker's answer is delivered there. */
    private void await(BooleanSupplier done) throws Exception {
        // Gives up after 60 s of wall-clock time; the assert below then fails with its message
        // instead of looping forever.
        long end = System.nanoTime() + 60_000_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            // Sleeping gives the worker time to run; idling the main looper then runs what it
            // posted there.
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("no answer from the recognizer", done.getAsBoolean());
    }

    private JSONObject lastMessage(RecordingCallback callback) throws Exception {
        // The last result must exist and be OK, and its message must parse as a JSON object.
        PluginResult result = callback.last();
        assertNotNull(result);
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage());
    }

    /** Holds the drawn card before the camera and waits for its read to reach the startScan callback. */
    private JSONObject readCard() throws Exception {
        // A grey portrait frame, 960 wide and 1440 tall, which becomes the 1440 x 960 preview.
        Mat photo = new Mat(1440, 960, CvType.CV_8UC3, new Scalar(200, 200, 200));
        // The drawn card photo is pasted 20 px below the top and is 1400 px tall, leaving 20 px of
        // grey above and below it.
        CardImages.photo(FilledCard.draw(FilledCard.CARD_NUM, new int[] {1, 3, 0, 2}, "3071", "75"))
                .copyTo(photo.submat(new Rect(0, 20, 960, 1400)));
        // Only results after this count, so an answer from an earlier read cannot end the wait.
        int before = scanCallback.results.size();
        camera().frame(nv21(photo));
        await(() -> scanCallback.results.size() > before);
        // keepCallback must stay true so startScan's callback keeps taking later cards.
        assertTrue(scanCallback.last().getKeepCallback());
        return lastMessage(scanCallback);
    }

    /**
     * Passes type, status, message and delay in milliseconds to sendEvent, in that order.
     */
    private void sendEvent(int type, int status, String msg, long delayed) throws Exception {
        CordovaTestSupport.exec(app.get(), "IasPlugin", "sendEvent", new JSONArray().put(type).put(status).put(msg).put(delayed));
    }

    @Test
    public void aCardBeforeTheCameraReachesTheStartScanCallback() throws Exception {
        // Read from the real Camera's parameters, whose size list the shadow has extended.
        Camera.Size size = ReflectionHelpers.<Camera>getField(scan.getCameraManager(), "camera").getParameters().getPreviewSize();
        // The preview size whose shape is closest to the 320 x 470 screen, not the largest.
        assertEquals(1440, size.width);
        assertEquals(960, size.height);
        // 90 degrees turns the landscape sensor image upright on the portrait screen.
        assertEquals(90, camera().getDisplayOrientation());
        assertTrue(camera().isPreviewing());
        assertNotNull(scan.findViewById(scan.getId("id", "scan_line")).getAnimation());

        // An empty table: no card border; the screen says so and asks for the next frame itself.
        assertTrue(camera().frameRequested());
        camera().frame(nv21(new Mat(1440, 960, CvType.CV_8UC3, new Scalar(200, 200, 200))));
        // frame cleared the request, so this wait ends only once the screen asks for another
        // frame.
        await(() -> camera().frameRequested());
        assertEquals("请检查答题卡黑边框是否完整\n并将答题卡黑边框置于绿框内", text("hint_tv").getText().toString());
        assertTrue(scanCallback.results.isEmpty());

        JSONObject message = readCard();
        // A read card arrives as type 1 with the card inside; its status 0 and the drawn student
        // ID are checked, with the card's JSON shown if the status is not 0.
        assertEquals(1, message.getInt("type"));
        JSONObject card = message.getJSONObject("card");
        assertEquals(card.toString(), 0, card.getInt("status"));
        assertEquals("3071", card.getString("studentID"));
        // The next card waits for the page's sendEvent.
        assertFalse(camera().frameRequested());
    }

    @Test
    public void sendEventShowsAndResumesSetsTheHeaderAndCloses() throws Exception {
        readCard();
        // Type 1 with a 1500 ms delay: the message shows and the beep starts at once.
        sendEvent(1, 0, "第1张已识别", 1500);
        assertEquals("第1张已识别", text("hint_tv").getText().toString());
        MediaPlayer beep = ReflectionHelpers.getField(scan, "mediaPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(beep).getState());
        // At 1499 ms no frame is requested yet; the last millisecond reaches the delay, and the
        // screen asks for a frame, clears the hint and shows re_tv.
        ShadowLooper.idleMainLooper(1499, MILLISECONDS);
        assertFalse(camera().frameRequested());
        ShadowLooper.idleMainLooper(1, MILLISECONDS);
        assertTrue(camera().frameRequested());
        assertEquals("", text("hint_tv").getText().toString());
        assertEquals(View.VISIBLE, text("re_tv").getVisibility());

        // Type 3 sets the header text.
        sendEvent(3, 0, "八年级二班 数学", 0);
        assertEquals("八年级二班 数学", text("head_tv").getText().toString());

        // Type 2 closes the screen with RESULT_OK.
        sendEvent(2, 0, "", 0);
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        // Once the screen closes, dialogs show on the app.
        CordovaTestSupport.exec(app.get(), "IasPlugin", "showProgressDialog", new JSONArray().put("正在提交…"));
        // The progress dialog's context wraps the app activity, not the finished scan screen.
        assertSame(app.get(), ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
    }

    @Test
    public void aTypeOneEventWhilePausedResumesScanningOnceTheScreenIsBack() throws Exception {
        screen.pause();
        // The message shows even while the screen is paused.
        sendEvent(1, 0, "第1张已识别", 1500);
        assertEquals("第1张已识别", text("hint_tv").getText().toString());
        screen.resume();
        // After resume and the 1500 ms delay the screen is back in the state the unpaused case
        // reaches.
        ShadowLooper.idleMainLooper(1500, MILLISECONDS);
        assertEquals("", text("hint_tv").getText().toString());
        assertEquals(View.VISIBLE, text("re_tv").getVisibility());
    }

    /** A read card as handleResult stores it, under its exam. */
    private static Result cardOfExam(int eid) throws Exception {
        // Only cardInfo is filled, holding the exam id and the card number.
        Result result = new Result(0, "");
        result.resultJson.put("cardInfo", new JSONObject().put("eid", eid).put("cardnum", FilledCard.CARD_NUM));
        return result;
    }

    @Test
    public void aPauseWithinTheDelaysAfterAStoredResultLeavesTheScreenScanning() throws Exception {
        // The first exam's card resumes scanning after 3 s; the screen is paused before then.
        scan.handleResult(cardOfExam(46));
        // Paused across the whole 3 s; after resume a frame must still be requested.
        screen.pause();
        ShadowLooper.idleMainLooper(3000, MILLISECONDS);
        screen.resume();
        assertTrue(camera().frameRequested());
        // A second exam's card asks first; the answer resumes after 500 ms, and the screen is paused before then.
        scan.handleResult(cardOfExam(47));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        screen.pause();
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        screen.resume();
        assertTrue(camera().frameRequested());
    }

    @Test
    public void backSubmitAndARingingPhoneReachTheStartScanCallback() throws Exception {
        // A click within 500 ms (wall clock) of the screen's start, or of the last click, is dropped.
        Thread.sleep(510);
        // Back answers action 1 and submit action 2.
        text("scan_back").performClick();
        assertEquals("{\"type\":2,\"action\":1}", lastMessage(scanCallback).toString());
        Thread.sleep(510);
        text("scan_submit").performClick();
        assertEquals("{\"type\":2,\"action\":2}", lastMessage(scanCallback).toString());
        // keepCallback stays true after submit, so startScan's callback is still open.
        assertTrue(scanCallback.last().getKeepCallback());

        // A ringing phone reaches the screen once the main looper is idled; it answers action 3
        // and the screen finishes.
        shadowOf((TelephonyManager) scan.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING, "");
        ShadowLooper.idleMainLooper();
        assertEquals("{\"type\":2,\"action\":3}", lastMessage(scanCallback).toString());
        assertTrue(scan.isFinishing());
    }

    private AlertDialog confirm(RecordingCallback[] callback) throws Exception {
        // Message, title, three button labels and true; the callback goes out through the array so
        // the caller can read its results.
        callback[0] = CordovaTestSupport.exec(app.get(), "IasPlugin", "confirm",
                new JSONArray().put("提交这些答题卡吗？").put("提示").put(new JSONArray().put("取消").put("暂存").put("提交")).put(true));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // While the scan screen is open the dialog is built on it.
        assertSame(scan, ((ContextWrapper) dialog.getContext()).getBaseContext());
        return dialog;
    }

    @Test
    public void confirmAsksOnTheScanScreenAndAnswersTheButtonOrZero() throws Exception {
        RecordingCallback[] callback = new RecordingCallback[1];
        int[] buttons = {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE};
        String[] labels = {"取消", "暂存", "提交"};
        // Cancel, hold and submit land on the negative, neutral and positive buttons; pressing the
        // i-th one closes the dialog and answers i + 1, so 1, 2 and 3.
        for (int i = 0; i < 3; i++) {
            AlertDialog dialog = confirm(callback);
            assertEquals(labels[i], dialog.getButton(buttons[i]).getText().toString());
            dialog.getButton(buttons[i]).performClick();
            ShadowLooper.idleMainLooper();
            assertFalse(dialog.isShowing());
            assertEquals(String.valueOf(i + 1), callback[0].last().getMessage());
        }
        AlertDialog dialog = confirm(callback);
        // Cancelling the dialog without a button answers 0.
        dialog.cancel();
        ShadowLooper.idleMainLooper();
        assertEquals("0", callback[0].last().getMessage());
    }

    @Test
    public void theProgressDialogShowsOnTheScanScreenAndHides() throws Exception {
        // While the scan screen is open the progress dialog shows on it, and hideProgressDialog
        // dismisses the same dialog.
        CordovaTestSupport.exec(app.get(), "IasPlugin", "showProgressDialog", new JSONArray().put("正在提交…"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertSame(scan, ((ContextWrapper) dialog.getContext()).getBaseContext());
        CordovaTestSupport.exec(app.get(), "IasPlugin", "hideProgressDialog", new JSONArray());
        assertFalse(dialog.isShowing());
    }
}
