/*
 * Exercises CallActivity's WebRTC signalling under Robolectric. Before each test, a back camera is
 * registered with ShadowCamera, MainActivity is started, openVisualPresenter is called, and the
 * CallActivity named by the next intent is started. Tests push signalling messages in through
 * sendData and read what goes back through the page callback, where index 0 is always the open
 * event. The screen's LogcatView text shows whether remote descriptions and candidates were
 * applied, and every read idles the main looper first because results are posted.
 */
package com.milera.plugins.hdkt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.widget.TextView;

import com.milera.wmketang3.CordovaTestSupport;
import com.milera.wmketang3.CordovaTestSupport.RecordingCallback;
import com.milera.wmketang3.MainActivity;


import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.webrtc.SurfaceViewRenderer;

/** The visual presenter: CallActivity and the page's WebRTC signalling, through the started app. */
@RunWith(RobolectricTestRunner.class)
public class HdktVisualPresenterTest {

    /**
     * A minimal SDP offer with one receive-only video section offering VP8 and H264; it is used as
     * the page's offer and, with a setup line added, as its answer.
     */
    private static final String PEER_OFFER = "v=0\r\no=- 4611731400430051336 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "a=group:BUNDLE 0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96 97\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\na=recvonly\r\n"
            + "a=rtpmap:96 VP8/90000\r\na=rtpmap:97 H264/90000\r\n";

    private final StartedScreens screens = new StartedScreens();
    private MainActivity main;
    private RecordingCallback page;
    private CallActivity call;

    @Before
    public void openVisualPresenter() throws Exception {
        // The phone's back camera.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registered as camera id 0, which the first test expects to be the one opened.
        ShadowCamera.addCameraInfo(0, back);

        main = start(MainActivity.class, null);
        // Kept for the whole test: every later event the plugin sends to the page lands here.
        page = CordovaTestSupport.exec(main, "HdktPlugin", "openVisualPresenter", new JSONArray());
        call = start(CallActivity.class, shadowOf(main).getNextStartedActivity());
    }

    @After
    public void destroyScreens() {
        screens.destroyAll();
    }

    @Test
    public void openVisualPresenterTellsThePageAndShowsTheLocalCamera() throws Exception {
        assertEquals("COMMAND_OPEN_VISUAL_PRESENTER", message(0).getString("action"));
        View local = view("LocalSurfaceView");
        assertTrue(local instanceof SurfaceViewRenderer);
        assertEquals(View.VISIBLE, local.getVisibility());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertFalse(logcat().contains("没有可用的摄像头"));
    }

    @Test
    public void otherjoinSendsAnOfferAndTheAnswerAndCandidateAreApplied() throws Exception {
        // otherjoin makes this side the offerer, so the next event is an offer.
        sendData(new JSONObject().put("webrtcType", "otherjoin"));
        JSONObject offerEvent = message(1);
        assertEquals("offer", offerEvent.getString("visualType"));
        JSONObject offer = new JSONObject(offerEvent.getString("visualValue"));
        assertEquals("offer", offer.getString("type"));
        // The offer must hold a video section and the ARDAMS stream and track ids.
        assertTrue(offer.getString("sdp"), offer.getString("sdp").contains("m=video")
                && offer.getString("sdp").contains("a=msid:ARDAMS ARDAMSv0"));

        // This phone's own candidate follows the offer.
        JSONObject candidateEvent = message(2);
        assertEquals("candidate", candidateEvent.getString("visualType"));
        JSONObject candidate = new JSONObject(candidateEvent.getString("visualValue"));
        assertEquals(0, candidate.getInt("label"));
        assertTrue(candidate.getString("candidate").startsWith("candidate:"));

        // The offer becomes an answer by adding an a=setup:active line before its direction line.
        String answerSdp = PEER_OFFER.replace("a=recvonly", "a=setup:active\r\na=recvonly");
        sendData(new JSONObject().put("webrtcType", "message")
                .put("content", new JSONObject().put("type", "answer").put("sdp", answerSdp)));
        assertTrue(logcat(), logcat().contains("setRemoteDescription answer success"));
        // Label 0 and id "0" match the single media section.
        sendData(new JSONObject().put("webrtcType", "message").put("content", new JSONObject().put("type", "candidate")
                .put("label", 0).put("id", "0").put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host")));
        assertTrue(logcat(), logcat().contains("addIceCandidate success"));
    }

    @Test
    public void anOfferFromThePageIsAnswered() throws Exception {
        // An offer from the page must come back as an answer event, with the remote offer applied.
        sendData(new JSONObject().put("webrtcType", "message")
                .put("content", new JSONObject().put("type", "offer").put("sdp", PEER_OFFER)));
        JSONObject answerEvent = message(1);
        assertEquals("answer", answerEvent.getString("visualType"));
        assertEquals("answer", new JSONObject(answerEvent.getString("visualValue")).getString("type"));
        assertTrue(logcat(), logcat().contains("setRemoteDescription offer success"));
    }

    @Test
    public void byeLeavedAndFullCloseTheScreen() throws Exception {
        // Each type must close the screen; a new CallActivity is started once the previous one has
        // finished.
        for (String type : new String[] {"bye", "leaved", "full"}) {
            if (call.isFinishing()) {
                call = start(CallActivity.class, new Intent(main, CallActivity.class));
            }
            assertFalse(call.isFinishing());
            sendData(new JSONObject().put("webrtcType", type));
            assertTrue(type, call.isFinishing());
            // The newest started screen is the current call; destroying it keeps one call screen
            // alive per round.
            screens.started.get(screens.started.size() - 1).pause().stop().destroy();
        }
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        return screens.start(type, intent);
    }

    /**
     * The plugin takes the signalling object as the first argument.
     */
    private void sendData(JSONObject data) throws Exception {
        CordovaTestSupport.exec(main, "HdktPlugin", "sendData", new JSONArray().put(data));
    }

    private View view(String id) {
        return call.findViewById(call.getResources().getIdentifier(id, "id", call.getPackageName()));
    }

    /**
     * Idles first so log lines written by posted work are included.
     */
    private String logcat() {
        ShadowLooper.idleMainLooper();
        return ((TextView) view("LogcatView")).getText().toString();
    }

    private JSONObject message(int index) throws Exception {
        ShadowLooper.idleMainLooper();
        PluginResult result = page.results.get(index);
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage());
    }
}
