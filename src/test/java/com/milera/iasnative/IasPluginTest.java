/*
 * Exercises the IasPlugin Cordova actions inside a Robolectric-run app. Before each test the app
 * is started, the plug-in is loaded, and a CardService is pointed at an empty layouts folder that
 * each test fills as needed. recognize sends its arguments through CordovaTestSupport.exec and
 * answer polls the recording callback. CardReadTest reuses recognize. The tests cover error
 * statuses, overlapping calls, the default platform, dialog hosting, and sampled image loading.
 */
package com.milera.iasnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;

import cardservice.CardService;

import com.milera.iasnative.android.AndroidImage;
import com.milera.wmketang3.CordovaTestSupport;
import com.milera.wmketang3.CordovaTestSupport.RecordingCallback;
import com.milera.wmketang3.MainActivity;

import java.io.File;
import java.nio.file.Files;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class IasPluginTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private MainActivity activity;
    private CardService service;
    private File layouts;

    @Before
    public void startAppAndCardService() throws Exception {
        activity = CordovaTestSupport.startApp().get();
        // Reaching the plug-in loads IasPlugin, whose static block loads OpenCV.
        assertNotNull(CordovaTestSupport.pluginManager(activity).getPlugin("IasPlugin"));
        layouts = temp.newFolder("layouts");
        service = new CardService(layouts, 0);
        // The digit host is static configuration and must name this test's service, or score
        // digits would be posted elsewhere.
        Config.NUM_UPLOAD_HOST = service.digitHost();
    }

    @After
    public void stopCardService() {
        service.stop();
    }

    /** Runs recognize [image, ssk, host, from] and waits for its one answer. */
    static JSONObject recognize(MainActivity activity, String image, String ssk, String host, int from, PluginResult.Status expected) throws Exception {
        // The argument order is image path, ssk, host, then from.
        return answer(CordovaTestSupport.exec(activity, "IasPlugin", "recognize", new JSONArray().put(image).put(ssk).put(host).put(from)), expected);
    }

    /** Waits for the one answer of a recognize call. */
    private static JSONObject answer(RecordingCallback callback, PluginResult.Status expected) throws Exception {
        // The answer arrives on another thread, so the loop polls every 50 ms for up to 60
        // seconds. getStatus returns an int, hence the comparison with the enum's ordinal.
        long end = System.currentTimeMillis() + 60_000;
        while (callback.results.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        PluginResult result = callback.last();
        assertNotNull("recognize gave no answer", result);
        assertEquals(result.getMessage(), expected.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage());
    }

    private void assertError(String image, String ssk, int status, String msg) throws Exception {
        JSONObject answer = recognize(activity, image, ssk, service.host(), 1, PluginResult.Status.ERROR);
        assertEquals(answer.toString(), status, answer.getInt("status"));
        assertEquals(msg, answer.getString("msg"));
    }

    @Test
    public void openCvAndZxingRunInTheApp() throws Exception {
        // IasPlugin's static block has loaded opencv_java4 in this sandbox; the app's image code reads a QR code with it.
        assertEquals("[7,1]", new AndroidImage().scanQRCode(CardImages.card("[7,1]")).getText());
    }

    @Test
    public void recognizeAnswersItsErrorStatuses() throws Exception {
        String card = CardImages.save(CardImages.photo(CardImages.card("[99,1]")), temp.getRoot(), "card99.png");
        // An empty ssk gives status 1 even though the image is a valid card, so the parameters are
        // checked before the image.
        assertError(card, "", 1, "参数错误");

        File notAnImage = temp.newFile("photo.jpg");
        Files.write(notAnImage.toPath(), "no picture here".getBytes("UTF-8"));
        // A .jpg file holding text cannot be decoded, which gives status 2.
        assertError(notAnImage.getAbsolutePath(), "ssk1", 2, "无效的图片文件");

        String blank = CardImages.save(new Mat(1300, 900, CvType.CV_8UC3, new Scalar(255, 255, 255)), temp.getRoot(), "blank.png");
        // A plain white 900 x 1300 image has no border to correct against, which gives status 3.
        assertError(blank, "ssk1", 3, "无法校正图片");

        String noCode = CardImages.save(CardImages.photo(CardImages.card(null)), temp.getRoot(), "nocode.png");
        // A corrected card with no QR code gives status 4.
        assertError(noCode, "ssk1", 4, "未能识别二维码1");

        // The service has no layout for card 99.
        assertError(card, "ssk1", 6, "获取答题卡信息失败");
    }

    @Test
    public void twoRecognizeCallsAreEachAnswered() throws Exception {
        String noCode = CardImages.save(CardImages.photo(CardImages.card(null)), temp.getRoot(), "nocode.png");
        String blank = CardImages.save(new Mat(1300, 900, CvType.CV_8UC3, new Scalar(255, 255, 255)), temp.getRoot(), "blank.png");
        // The second call comes while the first is still being read.
        RecordingCallback first = CordovaTestSupport.exec(activity, "IasPlugin", "recognize", new JSONArray().put(noCode).put("ssk1").put(service.host()).put(1));
        // Both execs return at once, before either recognition finishes, so the two runs overlap.
        RecordingCallback second = CordovaTestSupport.exec(activity, "IasPlugin", "recognize", new JSONArray().put(blank).put("ssk1").put(service.host()).put(1));
        assertEquals(4, answer(first, PluginResult.Status.ERROR).getInt("status"));
        assertEquals(3, answer(second, PluginResult.Status.ERROR).getInt("status"));
        // Exactly one result for the second call, so neither run's answer reached the other's
        // callback.
        assertEquals(1, second.results.size());
    }

    @Test
    public void recognizeAndStartScanKeepTheHostWhenThePlatformIsLeftOut() throws Exception {
        // Card 9 is read in no other test, so its layout is not yet cached.
        Files.write(new File(layouts, "9.json").toPath(), FilledCard.layout(9).toString().getBytes("UTF-8"));
        String card = CardImages.save(CardImages.photo(FilledCard.draw(9, new int[] {1, 3, 0, 2}, "3071", "75")), temp.getRoot(), "card9.png");
        // Only three arguments, with no from; reading the card still succeeds with the host that
        // was given.
        JSONObject answer = answer(CordovaTestSupport.exec(activity, "IasPlugin", "recognize", new JSONArray().put(card).put("ssk1").put(service.host())), PluginResult.Status.OK);
        assertEquals("3071", answer.getString("studentID"));

        CordovaTestSupport.exec(activity, "IasPlugin", "startScan", new JSONArray().put("ssk1").put(service.host()));
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(service.host(), scan.getStringExtra("host"));
        // Leaving out from in startScan still puts 1 into the started intent, next to the given
        // host.
        assertEquals(1, scan.getIntExtra("from", 0));
    }

    @Test
    public void confirmAndTheProgressDialogShowOnTheAppBeforeAnyScan() throws Exception {
        // The arguments are message, title, button labels, and a boolean flag.
        RecordingCallback callback = CordovaTestSupport.exec(activity, "IasPlugin", "confirm",
                new JSONArray().put("提交这些答题卡吗？").put("提示").put(new JSONArray().put("取消")).put(true));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's base context is the activity, so it shows on the app even though no scan
        // screen exists.
        assertSame(activity, ((ContextWrapper) dialog.getContext()).getBaseContext());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Pressing the negative button answers the callback with "1".
        assertEquals("1", callback.last().getMessage());

        CordovaTestSupport.exec(activity, "IasPlugin", "showProgressDialog", new JSONArray().put("正在提交…"));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertSame(activity, ((ContextWrapper) progress.getContext()).getBaseContext());
        CordovaTestSupport.exec(activity, "IasPlugin", "hideProgressDialog", new JSONArray());
        // hideProgressDialog dismisses the very dialog that showProgressDialog opened.
        assertFalse(progress.isShowing());
    }

    @Test
    public void aLargeImageIsFittedToItsOneSetBound() throws Exception {
        // Over five million pixels, so it is decoded sampled; the height bound 0 is no limit.
        String large = CardImages.save(new Mat(3000, 2000, CvType.CV_8UC3, new Scalar(255, 255, 255)), temp.getRoot(), "large.png");
        // 3000 rows x 2000 columns is 6,000,000 pixels. A width bound of 1000 halves the image,
        // keeping the aspect ratio, so the height becomes 1500.
        Mat scaled = AndroidImage.getScaledMat(large, 1000, 0);
        assertEquals(1000, scaled.width());
        assertEquals(1500, scaled.height());
    }
}
