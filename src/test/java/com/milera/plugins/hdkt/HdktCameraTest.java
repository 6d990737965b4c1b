/*
 * Drives the classroom camera features end to end under Robolectric. Each test starts
 * MainActivity, calls HdktPlugin actions through CordovaTestSupport, and starts whatever screen
 * the app's next intent names. It then checks the events recorded, in order, on the page callback.
 * Four shadows replace platform classes: JpegCamera answers a shot with a 40x30 JPEG posted to the
 * main looper; GrantedProjectionManager and ScreenProjection give a projection that draws nothing;
 * ScreenReader returns one padded white frame and records its size for the assertions. Posted work
 * only runs when a test idles the main looper, so each step is followed by an idle before results
 * are read.
 */
package com.milera.plugins.hdkt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milera.wmketang3.CordovaTestSupport;
import com.milera.wmketang3.CordovaTestSupport.RecordingCallback;
import com.milera.wmketang3.MainActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The classroom camera's photo screen, upload hand-over and remote camera, through the started app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HdktCameraTest.JpegCamera.class, HdktCameraTest.GrantedProjectionManager.class,
        HdktCameraTest.ScreenProjection.class, HdktCameraTest.ScreenReader.class})
public class HdktCameraTest {

    // Holds the JPEG files handed to the photo screen as paths; the rule deletes them after each
    // test.
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    // JUnit makes a new test instance per test method, so this list starts empty for every test.
    private final StartedScreens screens = new StartedScreens();

    @After
    public void destroyScreens() {
        // Without this, screens from one test would stay registered into the next and could
        // receive its events.
        screens.destroyAll();
    }

    @Test
    public void photoScreenShowsTheListTakesPhotosRemovesTilesAndKeepsNine() throws Exception {
        // A null intent makes StartedScreens skip its component check, since the launcher screen
        // is built directly.
        MainActivity main = start(MainActivity.class, null);
        String given = jpegFile("given.jpg", 40, 30);
        // One path entry; the app answers by starting CameraPhotoActivity, whose intent the next
        // line takes from the shadow's started-activity queue.
        CordovaTestSupport.exec(main, "HdktPlugin", "openCameraPhoto", new JSONArray().put(photos(given)));

        CameraPhotoActivity photo = start(CameraPhotoActivity.class, shadowOf(main).getNextStartedActivity());
        ViewGroup tiles = view(photo, "ll_img");
        // One tile per given photo before any shot is taken.
        assertEquals(1, tiles.getChildCount());
        // Fires the surface callbacks so the preview starts; JpegCamera throws for a shot taken
        // without a running preview.
        openCamera(photo);

        view(photo, "takePhotoId").performClick();
        // JpegCamera posts the picture to the main looper, so the tile only appears after idling.
        ShadowLooper.idleMainLooper();
        assertEquals(2, tiles.getChildCount());
        // The counter text is expected to read two of the nine allowed after one given photo plus
        // one shot.
        assertEquals("上传2/9", ((TextView) view(photo, "tv_per")).getText().toString());
        File saved = new File(photo.getExternalFilesDir(null), "hdkt/photo");
        // Only the shot is written to this folder; the given picture stays where it was.
        assertEquals(1, saved.listFiles().length);
        // The saved photo is the camera's picture turned upright: 40x30 becomes 30x40.
        Bitmap shot = BitmapFactory.decodeFile(saved.listFiles()[0].getPath());
        assertEquals(30, shot.getWidth());
        assertEquals(40, shot.getHeight());

        // × on the first tile removes the given picture; the photo taken stays.
        ((ViewGroup) tiles.getChildAt(0)).getChildAt(1).performClick();
        assertEquals(1, tiles.getChildCount());
        assertEquals("上传1/9", ((TextView) view(photo, "tv_per")).getText().toString());

        // Nine given entries already fill the limit before any shot.
        CordovaTestSupport.exec(main, "HdktPlugin", "openCameraPhoto",
                new JSONArray().put(photos(given, given, given, given, given, given, given, given, given)));
        CameraPhotoActivity full = start(CameraPhotoActivity.class, shadowOf(main).getNextStartedActivity());
        openCamera(full);
        // No idle follows: the refusal is expected at once on the tap, with the count held at nine
        // and the limit toast shown.
        view(full, "takePhotoId").performClick();
        assertEquals(9, ((ViewGroup) view(full, "ll_img")).getChildCount());
        assertEquals("图片不能超过9张", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shutterTakesOnePictureAtATimeAndListsOnlySavedPhotos() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        // An empty list, so the screen starts with no tiles and every tile counted later is a
        // shot.
        CordovaTestSupport.exec(main, "HdktPlugin", "openCameraPhoto", new JSONArray().put(photos()));
        CameraPhotoActivity photo = start(CameraPhotoActivity.class, shadowOf(main).getNextStartedActivity());
        openCamera(photo);
        ViewGroup tiles = view(photo, "ll_img");

        // A second tap before the picture arrives is not a second shot.
        view(photo, "takePhotoId").performClick();
        // JpegCamera stopped the preview on the first tap and throws for another shot until it
        // restarts, so one tile after idling shows the second tap took no picture.
        view(photo, "takePhotoId").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, tiles.getChildCount());
        // After the first picture arrived, this tap only works if the preview is running again.
        view(photo, "takePhotoId").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, tiles.getChildCount());

        // A picture that cannot be written is not listed.
        File folder = new File(photo.getExternalFilesDir(null), "hdkt/photo");
        // The folder must be empty before it can be deleted.
        for (File f : folder.listFiles()) {
            assertTrue(f.delete());
        }
        // A plain file with the folder's name makes writing the next photo fail.
        assertTrue(folder.delete() && folder.createNewFile());
        view(photo, "takePhotoId").performClick();
        ShadowLooper.idleMainLooper();
        // The tile count and the counter both stay at two when the write fails.
        assertEquals(2, tiles.getChildCount());
        assertEquals("上传2/9", ((TextView) view(photo, "tv_per")).getText().toString());
    }

    @Test
    public void uploadSendsEachPhotoToThePageAndCancelKeepsTheUnsentOnes() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        // Different widths (20 and 30) let the test tell from the decoded bytes which photo was
        // sent.
        String first = jpegFile("first.jpg", 20, 10);
        String second = jpegFile("second.jpg", 30, 10);
        // This callback keeps every event the plugin later sends to the page, so message indices
        // 0, 1, 2 and so on follow the order the events went out.
        RecordingCallback page = CordovaTestSupport.exec(main, "HdktPlugin", "openCameraPhoto", new JSONArray().put(photos(first, second)));
        CameraPhotoActivity photo = start(CameraPhotoActivity.class, shadowOf(main).getNextStartedActivity());

        // The album request carries the current list as a JSON string in value; entry 1 is the
        // second path.
        view(photo, "iv_select").performClick();
        JSONObject album = message(page, 0);
        assertEquals("COMMAND_REQUIRE_ALBUM", album.getString("action"));
        assertEquals(second, new JSONArray(album.getString("value")).getJSONObject(1).getString("val"));

        // Upload starts PhotoUploadActivity for a result and tells the page an upload is
        // requested.
        view(photo, "ll_upload").performClick();
        ShadowActivity.IntentForResult upload = shadowOf(photo).getNextStartedActivityForResult();
        // The same intent is reused below for the second and third hand-overs.
        PhotoUploadActivity sending = start(PhotoUploadActivity.class, upload.intent);
        assertEquals("COMMAND_REQUEST_UPLOAD", message(page, 1).getString("action"));

        // The page's go-ahead; handled also asserts that execute returned true.
        handled(main, "notifCameraPhotoStartSend");
        // Photos are expected one per second of looper time: the first after one second, the next
        // after another.
        idle(Duration.ofSeconds(1));
        JSONObject sent = message(page, 2);
        assertEquals("COMMAND_SEND_PHOTO", sent.getString("action"));
        assertEquals(first, sent.getString("url"));
        // The value is the JPEG in Base64; a decoded width of 20 identifies the first file.
        byte[] jpeg = Base64.decode(sent.getString("value"), Base64.DEFAULT);
        assertEquals(20, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        idle(Duration.ofSeconds(1));
        assertEquals(second, message(page, 3).getString("url"));
        JSONObject closed = message(page, 4);
        assertEquals("COMMAND_CLOSE_UPLOAD", closed.getString("action"));
        // The close event lists both photos that were sent.
        assertEquals(2, new JSONArray(closed.getString("value")).length());
        // The screen is expected to finish within 200 ms of the close event.
        idle(Duration.ofMillis(200));
        assertTrue(sending.isFinishing());
        destroy(sending);

        // A second hand-over is cancelled after the first photo: the photo screen reopens with the other.
        PhotoUploadActivity cancelled = start(PhotoUploadActivity.class, upload.intent);
        // Same action as handled but without asserting its return value.
        CordovaTestSupport.exec(main, "HdktPlugin", "notifCameraPhotoStartSend", new JSONArray());
        idle(Duration.ofSeconds(1));
        view(cancelled, "cancel_id").performClick();
        // Two seconds is long enough for the second photo had it not been cancelled; the last
        // event still being the first send shows nothing went out after the cancel.
        idle(Duration.ofSeconds(2));
        assertEquals("COMMAND_SEND_PHOTO", message(page, page.results.size() - 1).getString("action"));
        // Cancelling reopens CameraPhotoActivity with the unsent entries in the serializable
        // "list" extra.
        Intent reopened = shadowOf(cancelled).getNextStartedActivity();
        assertEquals(CameraPhotoActivity.class.getName(), reopened.getComponent().getClassName());
        List<PhotoEntity> unsent = (List<PhotoEntity>) reopened.getSerializableExtra("list");
        assertEquals(1, unsent.size());
        assertEquals(second, unsent.get(0).val);

        // A third hand-over left with back after the first photo sends nothing more.
        PhotoUploadActivity left = start(PhotoUploadActivity.class, upload.intent);
        CordovaTestSupport.exec(main, "HdktPlugin", "notifCameraPhotoStartSend", new JSONArray());
        idle(Duration.ofSeconds(1));
        assertEquals(first, message(page, page.results.size() - 1).getString("url"));
        // The event count right after the first photo of this hand-over.
        int heard = page.results.size();
        // Leaving the screen is done here by destroying it.
        destroy(left);
        idle(Duration.ofSeconds(2));
        ShadowLooper.idleMainLooper();
        // Idling past the next send time adds no event, so the destroyed screen stopped its
        // sending.
        assertEquals(heard, page.results.size());
    }

    @Test
    public void remoteCameraSendsScreenFramesAfterTheGrantAndStopsOnClose() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        // First request, which is refused below.
        RecordingCallback refused = CordovaTestSupport.exec(main, "HdktPlugin", "openCameraCase", new JSONArray());
        ShadowActivity.IntentForResult consent = shadowOf(main).getNextStartedActivityForResult();
        // The consent screen is started for a result with request code 100.
        assertEquals(100, consent.requestCode);
        // A plain activity start comes along with the consent request; draining it here makes the
        // null checks below see only what follows the refusal.
        shadowOf(main).getNextStartedActivity();
        // A cancelled consent must answer nothing and start neither the capture service nor the
        // camera screen.
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertNull(refused.last());
        assertNull(shadowOf(main).getNextStartedService());
        assertNull(shadowOf(main).getNextStartedActivity());

        RecordingCallback page = CordovaTestSupport.exec(main, "HdktPlugin", "openCameraCase", new JSONArray());
        Intent granted = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).getNextStartedActivity();
        // An empty result intent is enough: GrantedProjectionManager returns a projection whatever
        // the result code or data.
        shadowOf(main).receiveResult(granted, Activity.RESULT_OK, new Intent());
        assertEquals("COMMAND_OPEN_PHONE_CASE", message(page, 0).getString("action"));
        // The service is built from the intent the app started; after its start command it must
        // have posted a foreground notification.
        ServiceController<ScreenCaptureService> service = Robolectric.buildService(ScreenCaptureService.class,
                shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        CameraCaseActivity camera = start(CameraCaseActivity.class, shadowOf(main).getNextStartedActivity());

        // The page asks for one frame; the app reads it through ScreenReader and sends it back as
        // an image event.
        handled(main, "transportPhoto");
        JSONObject frame = message(page, 1);
        assertEquals("COMMAND_PHONE_CASE_IMG", frame.getString("action"));
        byte[] jpeg = Base64.decode(frame.getString("value"), Base64.DEFAULT);
        Bitmap small = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The screen frame comes at half size, with the row padding cut off: white to the right edge.
        int[] screen = ScreenReader.size;
        // ScreenReader recorded the reader's size when the app took the frame; the sent image is
        // half that in each side, e.g. 720x1280 becomes 360x640.
        assertEquals(screen[0] / 2, small.getWidth());
        assertEquals(screen[1] / 2, small.getHeight());
        // The rightmost pixel of the middle row: if the 16 padding bytes per row were kept, black
        // would reach this edge.
        int edge = small.getPixel(small.getWidth() - 1, small.getHeight() / 2);
        // The thresholds allow for JPEG loss around pure white.
        assertTrue(Integer.toHexString(edge), Color.red(edge) > 200 && Color.green(edge) > 200 && Color.blue(edge) > 200);

        // Closing must finish the camera screen and send the close event to the page.
        handled(main, "closeCameraCase");
        assertTrue(camera.isFinishing());
        destroy(camera);
        assertEquals("COMMAND_CLOSE_PHONE_CASE", message(page, 2).getString("action"));
        // The stop intent sent by the camera screen is fed to the same running service, which must
        // then stop itself.
        service.withIntent(shadowOf(camera).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // After the close, a frame request adds no event: the count stays at three.
        CordovaTestSupport.exec(main, "HdktPlugin", "transportPhoto", new JSONArray());
        assertEquals(3, page.results.size());

        // A stop intent for a service that never took a projection releases nothing and still stops it.
        ServiceController<ScreenCaptureService> idle = Robolectric.buildService(ScreenCaptureService.class,
                ScreenCaptureService.getStopIntent(main)).create().startCommand(0, 1);
        assertTrue(shadowOf(idle.get()).isStoppedBySelf());

        // A camera screen closed before its camera opens leaves no camera open.
        CameraCaseActivity quick = start(CameraCaseActivity.class, new Intent(main, CameraCaseActivity.class));
        destroy(quick);
        // Gives any delayed camera open time to run after the screen is gone.
        idle(Duration.ofMillis(500));
        // Reads the screen's private camera field; never opened (null) and opened then released
        // both pass.
        Camera held = ReflectionHelpers.getField(quick, "camera");
        assertTrue(held == null || shadowOf(held).isReleased());
    }

    @Test
    public void resizedBitmapKeepsBothSidesWithinTheirLimits() {
        // A 200x200 bitmap with limits 100 and 100 comes back as 100x100.
        Bitmap square = HdktUtil.resizeBitmap(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888), 100, 100);
        assertEquals(100, square.getWidth());
        assertEquals(100, square.getHeight());
        // the shorter side over its limit: height 200 against 100
        Bitmap wide = HdktUtil.resizeBitmap(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888), 100, 400);
        // Only the height is checked here: 200 goes down to 100.
        assertEquals(100, wide.getHeight());
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        return screens.start(type, intent);
    }

    /** The page's call of an action that answers through events: false would make Cordova report an invalid action. */
    private static void handled(MainActivity main, String action) throws Exception {
        // A fresh callback takes this call's own result; events the plugin sends later still reach
        // the callback kept from the opening action, which is what the tests read.
        assertTrue(action, CordovaTestSupport.pluginManager(main).getPlugin("HdktPlugin")
                .execute(action, new JSONArray(), new RecordingCallback(CordovaTestSupport.webView(main))));
        // Runs the work the action posted before the test reads its effects.
        ShadowLooper.idleMainLooper();
    }

    // Advances the paused main looper's clock by the duration, running every delayed task that
    // falls due within it.
    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    // Destroys only a screen started through screens; destroyAll later skips it because it is
    // already destroyed.
    private void destroy(Activity activity) {
        for (ActivityController<?> controller : screens.started) {
            if (controller.get() == activity) {
                controller.pause().stop().destroy();
            }
        }
    }

    // Looks the id up by its resource name, so the test needs no generated R class; the caller's
    // variable type fixes the cast.
    private static <T extends View> T view(Activity activity, String id) {
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    /** The surface appears, as it does on a device once the screen is laid out. */
    private static void openCamera(Activity activity) {
        SurfaceView surface = view(activity, "surfaceView");
        SurfaceHolder holder = surface.getHolder();
        // The callbacks are copied so a callback can add or remove callbacks while the loop runs.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(holder);
            // surfaceChanged follows surfaceCreated, in the order the platform calls them.
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 320, 470);
        }
    }

    // Each path becomes {"type":"path","val":path}; no paths gives an empty list.
    private static JSONArray photos(String... paths) throws Exception {
        JSONArray list = new JSONArray();
        for (String path : paths) {
            list.put(new JSONObject().put("type", "path").put("val", path));
        }
        return list;
    }

    // Idles first so posted results are delivered, requires OK status, and parses the message as
    // JSON; an index past the results throws.
    private static JSONObject message(RecordingCallback page, int index) throws Exception {
        ShadowLooper.idleMainLooper();
        PluginResult result = page.results.get(index);
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage());
    }

    // Encodes with the JVM's ImageIO rather than Android; a new TYPE_INT_RGB image is all black.
    private static byte[] jpeg(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    // Returns the path the tests pass to the app and later compare with the url it sends back.
    private String jpegFile(String name, int width, int height) throws Exception {
        File file = temp.newFile(name);
        java.nio.file.Files.write(file.toPath(), jpeg(width, height));
        return file.getPath();
    }

    /**
     * Robolectric's camera, delivering a 40x30 JPEG as the picture taken after the tap. As a device's
     * camera does, it stops the preview for the shot and refuses a shot while the preview is stopped.
     */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * The Camera handed back to the picture callback, as a device camera passes itself.
         */
        @RealObject
        private Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // isPreviewing comes from ShadowCamera and is false once stopPreview has run.
            if (!isPreviewing()) {
                throw new RuntimeException("takePicture failed");
            }
            // The preview stays stopped until the app starts it again, which is what makes a
            // second tap before the picture fail.
            stopPreview();
            // Delivery is posted, so the picture only arrives when the test idles the main looper;
            // a failure is rethrown as an AssertionError so it fails the test.
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    jpeg.onPictureTaken(jpeg(40, 30), camera);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
        }
    }

    /** The platform's projection service: a granted capture gives a projection. */
    @Implements(MediaProjectionManager.class)
    public static class GrantedProjectionManager {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
            // Builds a projection by reflection with no binder and no display manager; the result
            // code and data are ignored, so any result counts as granted.
            return ReflectionHelpers.callConstructor(MediaProjection.class,
                    ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()),
                    ClassParameter.from(IMediaProjection.class, null),
                    ClassParameter.from(DisplayManager.class, null));
        }
    }

    /** The projection mirrors the screen into the reader's surface. */
    @Implements(MediaProjection.class)
    public static class ScreenProjection {
        /**
         * An empty constructor, so the null binder and display manager are never used.
         */
        @Implementation
        protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displayManager) {
        }

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags, Surface surface,
                                                      VirtualDisplay.Callback callback, Handler handler) {
            // No display is made; the frame the app reads comes from ScreenReader regardless.
            return null;
        }

        /**
         * Nothing to release, so the service's stop path runs without a real projection.
         */
        @Implementation
        protected void stop() {
        }
    }

    /** The mirrored screen: one white RGBA frame of the reader's size with 16 bytes of black row padding. */
    @Implements(ImageReader.class)
    public static class ScreenReader {
        /**
         * Static because the test cannot reach the shadow instance; each acquire overwrites it
         * with the reader's width and height.
         */
        static int[] size;

        @RealObject
        private ImageReader reader;

        @Implementation
        protected Image acquireLatestImage() {
            size = new int[] {reader.getWidth(), reader.getHeight()};
            // Four bytes per pixel plus 16 bytes of padding: width 100 gives a stride of 416.
            final int rowStride = reader.getWidth() * 4 + 16;
            final ByteBuffer pixels = ByteBuffer.allocate(rowStride * reader.getHeight());
            for (int i = 0; i < pixels.capacity(); i += 4) {
                // Bytes below width*4 within a row are white and the padding is black; alpha is
                // always 0xFF. With width 100, offsets 0 to 399 are white and 400 to 415 black.
                byte value = (byte) (i % rowStride < reader.getWidth() * 4 ? 0xFF : 0x00);
                pixels.put(i, value).put(i + 1, value).put(i + 2, value).put(i + 3, (byte) 0xFF);
            }
            // One RGBA plane whose pixel stride is 4, matching the buffer's layout.
            final Image.Plane plane = new Image.Plane() {
                public int getRowStride() { return rowStride; }
                public int getPixelStride() { return 4; }
                public ByteBuffer getBuffer() { return pixels; }
            };
            // close does nothing, so the buffer stays readable after the app closes the image.
            return new Image() {
                public int getFormat() { return PixelFormat.RGBA_8888; }
                public int getWidth() { return reader.getWidth(); }
                public int getHeight() { return reader.getHeight(); }
                public long getTimestamp() { return 0; }
                public int getTransform() { return 0; }
                public int getScalingMode() { return 0; }
                public Plane[] getPlanes() { return new Plane[] {plane}; }
                public void close() { }
            };
        }
    }
}
