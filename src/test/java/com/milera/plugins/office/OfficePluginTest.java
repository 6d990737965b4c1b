/*
 * Exercises the OfficePlugin's openOffice and canOpen actions inside a Robolectric-started app,
 * against a local HTTP server that serves one fixed 2000-byte document. The server writes the
 * first half of the document and then blocks on secondHalf, so a test can see the plug-in's
 * progress text stop at 50% before it releases the rest. Results come back through
 * CordovaTestSupport.exec callbacks. startRequestedScreen rebuilds the screen the plug-in launched
 * for result, and waitFor pumps the main looper while background download work finishes. setUp
 * runs before each test, and tearDown opens the latch so that a blocked handler can end before the
 * server stops.
 */
package com.milera.plugins.office;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milera.wmketang3.CordovaTestSupport;
import com.milera.wmketang3.CordovaTestSupport.RecordingCallback;
import com.milera.wmketang3.MainActivity;
import com.sun.net.httpserver.HttpServer;
import com.zalrelia.wmofficer.OfficeActivity;
import com.zalrelia.wmofficer.R;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class OfficePluginTest {
    /**
     * Payload served for every /docs/ path; its 2000-byte length is also what the reader text and
     * the cached-file comparison expect.
     */
    private static final byte[] DOC = new byte[2000];
    static {
        for (int i = 0; i < DOC.length; i++) {
            // Gives a varying pattern that makes a truncated or reordered copy fail
            // assertArrayEquals; for example, index 9 gives 279, which is stored as byte 23.
            DOC[i] = (byte) (i * 31);
        }
    }

    private HttpServer server;
    /**
     * Root URL including the port chosen at bind time; tests append /docs/ paths to it.
     */
    private String base;
    /**
     * Counts every hit on /docs/, so the cache test can prove that a second open made no new
     * request; it is atomic because handlers run on the server's threads.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /** The server sends half of a document, then waits for this before sending the rest. */
    private final CountDownLatch secondHalf = new CountDownLatch(1);
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, so runs do not clash over a fixed one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/docs/", exchange -> {
            requests.incrementAndGet();
            // The full length is declared up front, so the client can compute progress from the
            // first 1000 bytes: 1000 of 2000 is 50%.
            exchange.sendResponseHeaders(200, DOC.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(DOC, 0, DOC.length / 2);
                out.flush();
                // The wait is bounded, so a test that never opens the latch still lets the handler
                // finish after ten seconds instead of blocking it forever.
                secondHalf.await(10, TimeUnit.SECONDS);
                out.write(DOC, DOC.length / 2, DOC.length - DOC.length / 2);
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Lets Robolectric create, bind and unbind the app's DownloadService as Android does.
        System.setProperty("robolectric.bindRealServices", "true");
        // The download is checked later under external storage, so the write permission is granted
        // before the app starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The app is started last, after the property and the permission are in place, so its
        // startup already sees both.
        main = CordovaTestSupport.startApp().get();
    }

    @After
    public void tearDown() {
        // Releases any handler still blocked mid-document, for example after the back-press test,
        // before the server is stopped.
        secondHalf.countDown();
        System.clearProperty("robolectric.bindRealServices");
        server.stop(0);
    }

    /**
     * Sends params as the single argument of openOffice and returns the callback that records
     * every PluginResult for that call.
     */
    private RecordingCallback openOffice(JSONObject params) throws Exception {
        return CordovaTestSupport.exec(main, "OfficePlugin", "openOffice", new JSONArray().put(params));
    }

    /** Starts the screen that the plug-in asked for, resolved through the manifest as Android does. */
    private OfficeActivity startRequestedScreen(Intent[] requested) {
        // Takes the activity that the plug-in started for result; if it started none, this
        // dereference throws and fails the test.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // Hands the intent back through the array so the caller can later deliver the screen's
        // result against this exact intent.
        requested[0] = intent;
        // Resolves the intent against the manifest, checks that it lands on OfficeActivity, and
        // only then makes it explicit for Robolectric's builder.
        ResolveInfo info = main.getPackageManager().resolveActivity(intent, 0);
        assertEquals(OfficeActivity.class.getName(), info.activityInfo.name);
        Intent explicit = new Intent(intent).setClassName(info.activityInfo.packageName, info.activityInfo.name);
        return Robolectric.buildActivity(OfficeActivity.class, explicit).setup().get();
    }

    /**
     * Polls for up to ten seconds, running pending main-looper tasks before each check so that
     * work posted from background threads becomes visible; it fails with the given label if the
     * condition never holds.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            // Leaves the download thread time to make progress between checks.
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * The document view is the first child of the tbsView container; its text tells which file was
     * opened and how many bytes it has.
     */
    private static TextView reader(OfficeActivity office) {
        RelativeLayout tbsView = office.findViewById(R.id.tbsView);
        return (TextView) tbsView.getChildAt(0);
    }

    /**
     * Gives the hex MD5 of the text, zero-padded to 32 characters because BigInteger drops leading
     * zeros; the tests use it to predict the cached file's name.
     */
    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    @Test
    public void openOfficeDownloadsWithProgressIntoTheCacheAndOpensItThenReusesTheCache() throws Exception {
        String url = base + "/docs/lesson.docx";
        openOffice(new JSONObject().put("url", url).put("title", "第一课"));
        OfficeActivity office = startRequestedScreen(new Intent[1]);
        assertEquals("第一课", ((TextView) office.findViewById(R.id.tv_title_office)).getText().toString());
        TextView progress = office.findViewById(R.id.tv_txt);
        // Only 1000 of the 2000 bytes have been sent at this point, so the progress text must read
        // exactly 50%.
        waitFor("half of the document", () -> "正在加载50%".contentEquals(progress.getText()));

        secondHalf.countDown();
        // Expected cache location under external storage: wmzz/download/, named by the URL's MD5
        // plus the URL's .docx extension.
        File cached = new File(Environment.getExternalStorageDirectory(), "wmzz/download/" + md5(url) + ".docx");
        String shown = cached.getName() + "\n2000 bytes";
        // The reader shows the file name and the byte count, so matching it proves all 2000 bytes
        // were saved before the document opened.
        waitFor("the reader to open the document", () -> shown.contentEquals(reader(office).getText()));
        assertArrayEquals(DOC, Files.readAllBytes(cached.toPath()));
        assertEquals(View.GONE, progress.getVisibility());

        // A second open of the same URL should be served from the file cached by the first one.
        openOffice(new JSONObject().put("url", url).put("title", "第一课"));
        OfficeActivity again = startRequestedScreen(new Intent[1]);
        // The reader text is already present right after setup, with no waiting, and the request
        // count stays at 1, so nothing was downloaded again.
        assertEquals(shown, reader(again).getText().toString());
        assertEquals(1, requests.get());
    }

    @Test
    public void backWhileDownloadingAnswersTheOpenOfficeCallWithSuccess() throws Exception {
        RecordingCallback callback = openOffice(new JSONObject().put("url", base + "/docs/notes.pdf").put("title", "讲义"));
        Intent[] requested = new Intent[1];
        OfficeActivity office = startRequestedScreen(requested);
        TextView progress = office.findViewById(R.id.tv_txt);
        waitFor("the download to start", () -> "正在加载50%".contentEquals(progress.getText()));
        // The download is still held at half, and the openOffice callback has received nothing
        // while the screen is open.
        assertTrue(callback.results.isEmpty());

        office.onBackPressed();
        assertTrue(office.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(office).getResultCode());
        // Delivers the finished screen's result code and intent to MainActivity for the original
        // request intent, as the system would, so the plug-in can answer its pending call.
        shadowOf(main).receiveResult(requested[0], shadowOf(office).getResultCode(), shadowOf(office).getResultIntent());
        // Leaving during a download still ends the openOffice call with OK.
        assertEquals(PluginResult.Status.OK.ordinal(), callback.last().getStatus());
    }

    @Test
    public void openOfficeRejectsAnEmptyUrlAMissingTitleAndAnEmptyObject() throws Exception {
        RecordingCallback emptyUrl = openOffice(new JSONObject().put("url", "").put("title", "t"));
        assertEquals(PluginResult.Status.ERROR.ordinal(), emptyUrl.last().getStatus());
        // Each rejection is answered at once; the message is a JSON-encoded string, hence the
        // surrounding quotes.
        assertEquals("\"office文件链接不能为空\"", emptyUrl.last().getMessage());

        RecordingCallback noTitle = openOffice(new JSONObject().put("url", base + "/docs/lesson.docx"));
        assertEquals(PluginResult.Status.ERROR.ordinal(), noTitle.last().getStatus());
        assertEquals("\"No value for title\"", noTitle.last().getMessage());

        RecordingCallback emptyObject = openOffice(new JSONObject());
        assertEquals(PluginResult.Status.ERROR.ordinal(), emptyObject.last().getStatus());
        // With neither key present, the message differs from both the empty-url and the
        // missing-title cases.
        assertEquals("\"Expected one non-empty string argument.\"", emptyObject.last().getMessage());
        // None of the rejected calls started a screen.
        assertEquals(null, shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void canOpenProbesTheReaderThenAnswersFromCache() throws Exception {
        RecordingCallback first = CordovaTestSupport.exec(main, "OfficePlugin", "canOpen", new JSONArray());
        // The first canOpen answers later rather than inside exec, so the test polls until a
        // result arrives.
        waitFor("the probe", () -> !first.results.isEmpty());
        JSONObject answer = new JSONObject(first.last().getMessage());
        assertEquals(0, answer.getInt("status"));
        assertEquals("can open", answer.getString("msg"));

        RecordingCallback second = CordovaTestSupport.exec(main, "OfficePlugin", "canOpen", new JSONArray());
        // The second call answers within exec itself with exactly one result, and its JSON equals
        // the first answer, so the first probe's answer is reused.
        assertEquals(1, second.results.size());
        assertEquals(answer.toString(), new JSONObject(second.results.get(0).getMessage()).toString());
    }
}
