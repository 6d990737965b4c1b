/*
 * Tests UtilsPlugin's applyPatchUpdate and getAppMD5 against a temporary file registered as the
 * app's installed APK. Setup points the package manager's sourceDir at that file, so the plug-in
 * reads it as the APK it runs from. A patch between the installed bytes and a changed copy is
 * generated with archive-patcher and then applied through the plug-in. await calls the plug-in
 * directly with a queue-backed callback and waits, because these actions answer from Cordova's
 * thread pool rather than inside the call.
 */
package com.milera.plugins.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import com.google.archivepatcher.Main;
import com.milera.wmketang3.CordovaTestSupport;
import com.milera.wmketang3.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UtilsPluginPatchTest {
    /**
     * MD5 that the test passes as the expected checksum for newBytes; with it the rebuild answers
     * status 0.
     */
    private static final String NEW_MD5 = "b9682b6643bb36be0c8103af17dc2f90";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private MainActivity activity;
    private File installedApk;

    @Before
    public void startAppWithInstalledApk() throws Exception {
        activity = CordovaTestSupport.startApp().get();
        installedApk = temp.newFile("installed.apk");
        // Only the sourceDir is redirected, so every read of the installed APK lands on the
        // temporary file.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.sourceDir = installedApk.getPath();
    }

    @Test
    public void applyPatchUpdateRebuildsTheApkAndChecksItsMd5() throws Exception {
        // 20000 ASCII bytes: the ten digits repeated 2000 times.
        String body = "0123456789".repeat(2000);
        Files.write(installedApk.toPath(), body.getBytes(StandardCharsets.US_ASCII));
        File newApk = temp.newFile("new.apk");
        // Inserts seven bytes at offset 5000, giving 20007 bytes, a small change that the patch
        // has to encode.
        byte[] newBytes = (body.substring(0, 5000) + "PATCHED" + body.substring(5000)).getBytes(StandardCharsets.US_ASCII);
        Files.write(newApk.toPath(), newBytes);
        File patch = temp.newFile("update.zip");
        Main.generatePatch(installedApk, newApk, patch);

        JSONObject ok = run("applyPatchUpdate", new JSONArray().put(patch.getPath()).put(NEW_MD5));
        assertEquals(0, ok.getInt("status"));
        File rebuilt = new File(ok.getString("data"));
        // The rebuilt APK is written to the patch's folder under the name 1.0.0_update.apk, and
        // its bytes must equal newBytes exactly.
        assertEquals(new File(temp.getRoot(), "1.0.0_update.apk").getAbsolutePath(), rebuilt.getPath());
        assertArrayEquals(newBytes, Files.readAllBytes(rebuilt.toPath()));

        JSONObject wrongMd5 = run("applyPatchUpdate", new JSONArray().put("file://" + patch.getPath()).put("0" + NEW_MD5.substring(1)));
        assertEquals(1, wrongMd5.getInt("status"));
        assertFalse(wrongMd5.has("data"));
    }

    @Test
    public void getAppMd5AnswersTheInstalledApksMd5() throws Exception {
        Files.write(installedApk.toPath(), "installed apk 0".getBytes(StandardCharsets.US_ASCII));
        JSONObject answer = run("getAppMD5", new JSONArray());
        assertEquals(0, answer.getInt("status"));
        assertEquals("c47f3806c0f71fdd57f36443ec660192", answer.getString("data"));
    }

    private JSONObject run(String action, JSONArray args) throws Exception {
        PluginResult result = await(activity, action, args);
        // Every answer checked here is OK at the Cordova level; success or failure is carried in
        // the JSON status.
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage());
    }

    /** Runs an action that answers from Cordova's thread pool and waits (bounded) for its answer. */
    static PluginResult await(MainActivity activity, String action, JSONArray args) throws Exception {
        // Collects whatever the plug-in sends, from any thread, without blocking the sender.
        BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();
        CallbackContext callback = new CallbackContext("patch", CordovaTestSupport.webView(activity)) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        };
        // Bypasses the test support's exec helper so that an answer sent later from a pool thread
        // is still captured.
        CordovaTestSupport.pluginManager(activity).getPlugin("UtilsPlugin").execute(action, args.toString(), callback);
        // Returns null if nothing arrives within 30 seconds, and the caller then fails on that
        // null.
        return results.poll(30, TimeUnit.SECONDS);
    }
}
