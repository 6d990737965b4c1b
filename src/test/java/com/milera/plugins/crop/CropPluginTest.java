/*
 * Tests the crop plug-in through the started app under Robolectric, with each activity the plug-in
 * starts for result taken from the main activity and its result fed back by hand. crop opens the
 * crop screen on a file path or file URL, with aspect and size limits taken from the requested
 * width and height, and answers a file URL of the cropped picture. getPicture with source 0 picks
 * an image and with source 1 starts a camera app writing through the app's file provider, and both
 * pass the picture on to the crop screen. A cancelled pick or crop answers an error.
 */
package com.milera.plugins.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.milera.wmketang3.CordovaTestSupport;
import com.milera.wmketang3.MainActivity;
import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CropPluginTest {
    private MainActivity main;

    @Before
    public void start() {
        // Every test starts a fresh app.
        main = CordovaTestSupport.startApp().get();
    }

    private static void writePng(OutputStream out, int w, int h) throws Exception {
        // Closes the stream it was given; the picture is an all-black RGB image of the given size.
        try (OutputStream o = out) {
            ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", o);
        }
    }

    private ShadowActivity.IntentForResult next() {
        // The next activity the main activity started for result; none means the plug-in started
        // nothing.
        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(next);
        return next;
    }

    /** The crop screen the plug-in asked for, checked for its source. */
    private ShadowActivity.IntentForResult cropScreenFor(Uri source) {
        ShadowActivity.IntentForResult crop = next();
        assertEquals(Crop.REQUEST_CROP, crop.requestCode);
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(source, crop.intent.getData());
        return crop;
    }

    @Test
    public void cropRunsTheCropScreenAndAnswersTheCroppedFile() throws Exception {
        File src = new File(main.getCacheDir(), "src.png");
        writePng(new FileOutputStream(src), 120, 90);
        CordovaTestSupport.RecordingCallback cb = CordovaTestSupport.exec(main, "CropPlugin", "crop",
                new JSONArray().put("file://" + src.getAbsolutePath()).put(60).put(60));
        ShadowActivity.IntentForResult crop = cropScreenFor(Uri.fromFile(src));
        // Equal sizes give both an aspect of 60 by 60 and a 60 x 60 cap.
        assertEquals(60, crop.intent.getIntExtra("aspect_x", 0));
        assertEquals(60, crop.intent.getIntExtra("aspect_y", 0));
        assertEquals(60, crop.intent.getIntExtra("max_x", 0));
        assertEquals(60, crop.intent.getIntExtra("max_y", 0));

        CropImageActivity screen = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        // the screen sets up its crop frame off the main thread; done is taken once it is there
        for (int i = 0; i < 500 && !screen.isSaving(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            screen.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
        }
        // Then waits up to another 10 s for the screen to finish.
        for (int i = 0; i < 500 && !screen.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Hands the crop screen's result back to the main activity, as Android would on return.
        shadowOf(main).receiveResult(crop.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        PluginResult r = cb.last();
        assertEquals(PluginResult.Status.OK.ordinal(), r.getStatus());
        // The message is a JSON string literal; wrapping it in brackets lets JSONArray unquote it.
        String url = new JSONArray("[" + r.getMessage() + "]").getString(0);
        File cropped = new File(main.getCacheDir(), "cropped.jpg");
        // The answer is the file URL of cropped.jpg in the app's cache, then a question mark and
        // digits.
        assertTrue(url, url.matches("file://" + cropped.getAbsolutePath() + "\\?\\d+"));
        assertTrue(cropped.length() > 0);

        // unequal sizes only cap the size; none gives a square
        CordovaTestSupport.exec(main, "CropPlugin", "crop", new JSONArray().put(src.getAbsolutePath()).put(80).put(40));
        Intent capped = cropScreenFor(Uri.fromFile(src)).intent;
        assertFalse(capped.hasExtra("aspect_x"));
        assertEquals(80, capped.getIntExtra("max_x", 0));
        assertEquals(40, capped.getIntExtra("max_y", 0));
        // Zero for both gives a 1:1 aspect and no size cap.
        CordovaTestSupport.exec(main, "CropPlugin", "crop", new JSONArray().put(src.getAbsolutePath()).put(0).put(0));
        Intent square = cropScreenFor(Uri.fromFile(src)).intent;
        assertEquals(1, square.getIntExtra("aspect_x", 0));
        assertEquals(1, square.getIntExtra("aspect_y", 0));
        assertFalse(square.hasExtra("max_x"));
    }

    @Test
    public void pickedPictureGoesToTheCropScreenAndCancelAnswersSelectionCancelled() throws Exception {
        // Source 0 asks for any image through ACTION_GET_CONTENT.
        CordovaTestSupport.exec(main, "CropPlugin", "getPicture", new JSONArray().put(0).put(100).put(100));
        ShadowActivity.IntentForResult pick = next();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The picked content URI goes to the crop screen unchanged, with the 100 px cap.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(100, cropScreenFor(picked).intent.getIntExtra("max_x", 0));

        CordovaTestSupport.RecordingCallback cb = CordovaTestSupport.exec(main, "CropPlugin", "getPicture",
                new JSONArray().put(0).put(100).put(100));
        shadowOf(main).receiveResult(next().intent, Activity.RESULT_CANCELED, null);
        assertEquals(PluginResult.Status.ERROR.ordinal(), cb.last().getStatus());
        // The error message is the JSON string, quotes included.
        assertEquals("\"Selection cancelled.\"", cb.last().getMessage());

        // backing out of the crop screen answers the same way
        CordovaTestSupport.RecordingCallback crop = CordovaTestSupport.exec(main, "CropPlugin", "crop",
                new JSONArray().put("/sdcard/a.jpg").put(100).put(100));
        shadowOf(main).receiveResult(cropScreenFor(Uri.fromFile(new File("/sdcard/a.jpg"))).intent, Activity.RESULT_CANCELED, null);
        assertEquals(PluginResult.Status.ERROR.ordinal(), crop.last().getStatus());
        assertEquals("\"Selection cancelled.\"", crop.last().getMessage());
    }

    @Test
    public void cameraWritesThroughTheProviderAndItsPictureGoesToTheCropScreen() throws Exception {
        // External storage is reported mounted, and the capture file lives under its directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(camera, capture);

        // Source 1 starts the camera.
        CordovaTestSupport.exec(main, "CropPlugin", "getPicture", new JSONArray().put(1).put(50).put(50));
        ShadowActivity.IntentForResult shot = next();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", out.getScheme());
        assertEquals("com.milera.wmketang3.provider", out.getAuthority());
        // The camera app gets a content URI from the app's provider and a grant to write to it.
        assertTrue((shot.intent.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);

        // the camera app's picture: the provider maps the URI to the file the plug-in named
        File written = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + main.getPackageName() + "/cache/.pic.jpg");
        writePng(new FileOutputStream(written), 64, 64);
        try (Cursor c = main.getContentResolver().query(out, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(".pic.jpg", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // The size matches the file the test wrote, so the provider reads that same file.
            assertEquals(written.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }

        // The camera answers without data; the crop screen opens on the plug-in's own output URI,
        // with an aspect of 50.
        shadowOf(main).receiveResult(shot.intent, Activity.RESULT_OK, null);
        assertEquals(50, cropScreenFor(out).intent.getIntExtra("aspect_x", 0));
    }
}
