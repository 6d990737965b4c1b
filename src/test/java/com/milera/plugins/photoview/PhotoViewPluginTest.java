/*
 * Drives PhotoViewPlugin's show action end to end. Each call to show starts the app, passes a
 * path, a title and a delete flag, rebuilds PhotoViewActivity from the intent the plug-in started
 * for result, and waits for the loading view to become invisible. Pictures are PNGs generated in
 * memory, then written to a temporary folder or served by a local HTTP server. close clicks a
 * control, feeds the screen's result back to MainActivity and reads the status of the plug-in's
 * JSON answer, so it must follow show, which sets main and started.
 */
package com.milera.plugins.photoview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.milera.wmketang3.CordovaTestSupport;
import com.milera.wmketang3.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewPluginTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MainActivity main;
    /**
     * Intent of the screen most recently opened by show; close delivers the screen's result
     * against it.
     */
    private Intent started;

    /**
     * Encodes a blank RGB image of the given size, so the tests check the decoded dimensions
     * rather than pixel content.
     */
    private static byte[] png(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Runs `show` through the started app and opens the screen it asked for, waiting for the load. */
    private PhotoViewActivity show(CordovaTestSupport.RecordingCallback[] cb, Object path, String title, boolean del) throws Exception {
        // Each call starts a fresh app, so a test that calls show twice gets independent
        // callbacks.
        main = CordovaTestSupport.startApp().get();
        cb[0] = CordovaTestSupport.exec(main, "PhotoViewPlugin", "show", new JSONArray().put(path).put(title).put(del));
        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        // Checks that the launch used the plug-in's own REQUEST_CODE.
        assertEquals(PhotoViewPlugin.REQUEST_CODE, next.requestCode);
        started = next.intent;
        PhotoViewActivity screen = Robolectric.buildActivity(PhotoViewActivity.class, started).setup().get();
        View loading = view(screen, "photo_loading");
        // Polls up to 500 times at 20 ms, about ten seconds, running main-looper tasks between
        // sleeps so that a background load can post its result.
        for (int i = 0; i < 500 && loading.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Whether the load succeeded or failed, it must end with the loading view INVISIBLE, not
        // GONE.
        assertEquals(View.INVISIBLE, loading.getVisibility());
        return screen;
    }

    private static View view(PhotoViewActivity a, String name) {
        // Looks up ids by name through the activity's getId helper instead of generated R fields.
        return a.findViewById(PhotoViewActivity.getId(a, "id", name));
    }

    /** Hands the screen's result back to the app as the system does and returns the plug-in's answer. */
    private String close(PhotoViewActivity screen, CordovaTestSupport.RecordingCallback cb, String control) throws Exception {
        view(screen, control).performClick();
        assertTrue(screen.isFinishing());
        // Passes the screen's result to MainActivity for the intent it was started with, as the
        // system does, so the plug-in can answer the pending show call.
        shadowOf(main).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Returns the status as a string, such as "0" for back and "1" for delete.
        return new JSONObject(cb.last().getMessage()).getString("status");
    }

    private static void assertPicture(PhotoViewActivity screen, int w, int h) {
        // The cast fails with ClassCastException if the image view holds no bitmap drawable.
        BitmapDrawable d = (BitmapDrawable) ((ImageView) view(screen, "iv_photo")).getDrawable();
        assertEquals(w, d.getBitmap().getWidth());
        assertEquals(h, d.getBitmap().getHeight());
        // A successful load keeps the hint hidden.
        assertEquals(View.GONE, view(screen, "photo_hint").getVisibility());
    }

    @Test
    public void showsLocalPictureWithTitleAndBackAnswersZero() throws Exception {
        File file = tmp.newFile("a.png");
        Files.write(file.toPath(), png(40, 30));
        CordovaTestSupport.RecordingCallback[] cb = new CordovaTestSupport.RecordingCallback[1];
        PhotoViewActivity screen = show(cb, "file://" + file.getAbsolutePath(), "作业", false);

        assertEquals("作业", ((TextView) view(screen, "photo_title")).getText().toString());
        assertPicture(screen, 40, 30);
        // With the delete flag false, the delete control is not visible, whether it is INVISIBLE
        // or GONE.
        assertTrue(view(screen, "photo_delete").getVisibility() != View.VISIBLE);
        // Nothing is answered while the screen is still open.
        assertNull(cb[0].last());
        assertEquals("0", close(screen, cb[0], "photo_back"));
    }

    @Test
    public void deleteShowsWhenAskedAndAnswersOne() throws Exception {
        File file = tmp.newFile("b.png");
        Files.write(file.toPath(), png(20, 20));
        CordovaTestSupport.RecordingCallback[] cb = new CordovaTestSupport.RecordingCallback[1];
        PhotoViewActivity screen = show(cb, file.getAbsolutePath(), "", true);

        // An empty title falls back to the default title text.
        assertEquals("预览", ((TextView) view(screen, "photo_title")).getText().toString());
        assertEquals(View.VISIBLE, view(screen, "photo_delete").getVisibility());
        assertEquals("1", close(screen, cb[0], "photo_delete"));
    }

    @Test
    public void loadsHttpPictureAndShowsHintWhenUnreachable() throws Exception {
        byte[] body = png(64, 48);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/p.png", ex -> {
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        try {
            CordovaTestSupport.RecordingCallback[] cb = new CordovaTestSupport.RecordingCallback[1];
            // The load comes from the server's ephemeral port, and the screen must show the served
            // 64 by 48 picture.
            PhotoViewActivity screen = show(cb, "http://127.0.0.1:" + server.getAddress().getPort() + "/p.png", "t", false);
            assertPicture(screen, 64, 48);
        } finally {
            server.stop(0);
        }

        int closedPort;
        // Binds a free port and closes it at once, leaving a port with nothing listening, so the
        // load below fails on connect.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = s.getLocalPort();
        }
        CordovaTestSupport.RecordingCallback[] cb = new CordovaTestSupport.RecordingCallback[1];
        PhotoViewActivity screen = show(cb, "http://127.0.0.1:" + closedPort + "/p.png", "t", false);
        TextView hint = (TextView) view(screen, "photo_hint");
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals("加载失败", hint.getText().toString());
        // On failure the hint is shown with the failure text, and the image view holds a drawable
        // with no bitmap.
        assertNull(((BitmapDrawable) ((ImageView) view(screen, "iv_photo")).getDrawable()).getBitmap());
    }
}
