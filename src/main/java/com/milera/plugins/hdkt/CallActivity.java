/*
 * Streams this phone's camera to a peer over WebRTC as one video track, while the page carries the
 * signalling. onCreate sets up the renderer, factory and track and registers for EventBus events;
 * onResume and onPause start and stop capture; onDestroy closes the call and releases everything.
 * Either side can start the call: a peer joining makes this phone send an offer, and an incoming
 * offer makes it answer. The peer connection is created lazily by whichever of these comes first.
 * Answers and candidates are dropped until a connection exists, and a full room, a leave or a bye
 * all close the screen.
 */
package com.milera.plugins.hdkt;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Camera1Enumerator;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * 双屏模式: streams this phone's camera to the page's peer over WebRTC. The page relays the
 * signalling through HdktPlugin: WebRtcEvents come in, this phone's SDP and ICE candidates go
 * back as WebRtcEvent.PluginEvent(type, message as JSON text).
 */
public class CallActivity extends Activity {

    private static final String TAG = "CallActivity";

    /**
     * Capture request sent to the camera on each resume: 1280 by 720 at 30 frames per second.
     */
    private static final int VIDEO_RESOLUTION_WIDTH = 1280;
    private static final int VIDEO_RESOLUTION_HEIGHT = 720;
    private static final int VIDEO_FPS = 30;
    /**
     * Ids under which the track and its stream are added to the peer connection.
     */
    private static final String VIDEO_TRACK_ID = "ARDAMSv0";
    private static final String STREAM_ID = "ARDAMS";

    private SurfaceViewRenderer mLocalSurfaceView;
    private TextView mLogcatView;

    private EglBase mRootEglBase;
    private PeerConnectionFactory mPeerConnectionFactory;
    private VideoCapturer mVideoCapturer;
    private VideoTrack mVideoTrack;
    private PeerConnection mPeerConnection;

    /**
     * Looks resources up by name at runtime rather than through a generated R class; getIdentifier
     * returns 0 when the name is missing.
     */
    public int getId(String defType, String name) {
        return this.getResources().getIdentifier(name,
                defType, this.getPackageName());
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getId("layout", "activity_call"));
        mLocalSurfaceView = findViewById(getId("id", "LocalSurfaceView"));
        mLogcatView = findViewById(getId("id", "LogcatView"));

        // The EGL context must exist before the renderer is initialized with it.
        mRootEglBase = EglBase.create();
        mLocalSurfaceView.init(mRootEglBase.getEglBaseContext(), null);

        // PeerConnectionFactory.initialize has to run before any factory is built.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(getApplicationContext())
                .createInitializationOptions());
        mPeerConnectionFactory = PeerConnectionFactory.builder().createPeerConnectionFactory();

        // 优先使用后置摄像头
        mVideoCapturer = createVideoCapturer();
        // Without a camera the screen still runs and logs the fact, and any call carries no video
        // track.
        if (mVideoCapturer == null) {
            logcatOnUI("没有可用的摄像头");
        } else {
            VideoSource videoSource = mPeerConnectionFactory.createVideoSource(mVideoCapturer);
            mVideoTrack = mPeerConnectionFactory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
            mVideoTrack.setEnabled(true);
            // The same track feeds the local preview and, once createPeerConnection adds it, the
            // remote peer.
            mVideoTrack.addSink(mLocalSurfaceView);
        }

        // Registered last, so no signalling event reaches the handlers before the factory and
        // track are ready.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mVideoCapturer != null) {
            // Capture runs only while the screen is in front; onPause stops it.
            mVideoCapturer.startCapture(VIDEO_RESOLUTION_WIDTH, VIDEO_RESOLUTION_HEIGHT, VIDEO_FPS);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mVideoCapturer != null) {
            try {
                // stopCapture waits for the camera to stop and can be interrupted; the exception
                // is only printed.
                mVideoCapturer.stopCapture();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The call is closed first, and the factory that made it is disposed only after the
        // connection and capturer. EventBus is unregistered before the views are released, so no
        // late event lands on a torn-down screen.
        hangup();
        EventBus.getDefault().unregister(this);
        mLocalSurfaceView.release();
        if (mVideoCapturer != null) {
            mVideoCapturer.dispose();
        }
        mPeerConnectionFactory.dispose();
        mRootEglBase.release();
        super.onDestroy();
    }

    private VideoCapturer createVideoCapturer() {
        // false asks for a capturer that delivers frames in byte buffers rather than as textures.
        Camera1Enumerator enumerator = new Camera1Enumerator(false);
        String[] deviceNames = enumerator.getDeviceNames();
        // The first back-facing device wins, otherwise the first device listed, and null when
        // there is none. For example, names listed front then back give the back one.
        for (String deviceName : deviceNames) {
            if (enumerator.isBackFacing(deviceName)) {
                return enumerator.createCapturer(deviceName, null);
            }
        }
        return deviceNames.length > 0 ? enumerator.createCapturer(deviceNames[0], null) : null;
    }

    private PeerConnection createPeerConnection() {
        PeerConnection connection = mPeerConnectionFactory.createPeerConnection(
                new PeerConnection.RTCConfiguration(new ArrayList<PeerConnection.IceServer>()), new PeerConnection.Observer() {
                    @Override
                    public void onIceCandidate(IceCandidate iceCandidate) {
                        try {
                            JSONObject message = new JSONObject();
                            message.put("type", "candidate");
                            message.put("label", iceCandidate.sdpMLineIndex);
                            message.put("id", iceCandidate.sdpMid);
                            message.put("candidate", iceCandidate.sdp);
                            sendMessage(message);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
        if (mVideoTrack != null) {
            // The track is added before any offer or answer is made, so it appears in the local
            // description; without a camera the connection carries no media.
            connection.addTrack(mVideoTrack, Collections.singletonList(STREAM_ID));
        }
        return connection;
    }

    /**
     * 发起呼叫: the offer is set locally and sent to the page.
     */
    private void doStartCall() {
        logcatOnUI("Start Call, Wait ...");
        // Reuses a connection already made by an earlier offer.
        if (mPeerConnection == null) {
            mPeerConnection = createPeerConnection();
        }
        mPeerConnection.createOffer(new SimpleSdpObserver("createOffer") {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                // The description is set locally and sent right away; whether the set succeeded
                // only reaches the log, through its own observer.
                mPeerConnection.setLocalDescription(new SimpleSdpObserver("setLocalDescription"), sessionDescription);
                sendDescription(sessionDescription);
            }
        }, new MediaConstraints());
    }

    /**
     * 应答: the answer to the page's offer is set locally and sent to the page.
     */
    private void doAnswerCall() {
        logcatOnUI("Start Answer, Wait ...");
        // Only reached from the offer handler after the remote offer is set, so mPeerConnection is
        // never null here and the answer matches that offer.
        mPeerConnection.createAnswer(new SimpleSdpObserver("createAnswer") {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                mPeerConnection.setLocalDescription(new SimpleSdpObserver("setLocalDescription"), sessionDescription);
                sendDescription(sessionDescription);
            }
        }, new MediaConstraints());
    }

    private void hangup() {
        // A second call finds null and does nothing, as happens when closeCall is followed by
        // onDestroy.
        if (mPeerConnection != null) {
            mPeerConnection.close();
            mPeerConnection = null;
        }
    }

    private void sendDescription(SessionDescription sessionDescription) {
        try {
            JSONObject message = new JSONObject();
            // canonicalForm gives "offer" or "answer", which sendMessage also uses as the event
            // type.
            message.put("type", sessionDescription.type.canonicalForm());
            message.put("sdp", sessionDescription.description);
            sendMessage(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 把信令交给页面
     */
    private void sendMessage(JSONObject message) throws JSONException {
        // The event carries the type separately as well as the whole message as JSON text.
        EventBus.getDefault().post(new WebRtcEvent.PluginEvent(message.getString("type"), message.toString()));
    }

    private void closeCall(String reason) {
        logcatOnUI(reason);
        hangup();
        // finish leads to onDestroy, whose hangup is then a no-op.
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WebRtcEvent.JoinedEvent event) {
        logcatOnUI("Joined room " + event.getRoom());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WebRtcEvent.OtherjoinEvent event) {
        logcatOnUI(event.getUser() + " joined room " + event.getRoom());
        // The phone already in the room makes the offer when another user joins, and the newcomer
        // answers through its offer handler.
        doStartCall();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WebRtcEvent.FullEvent event) {
        closeCall("Room " + event.getRoom() + " is full");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WebRtcEvent.LeavedEvent event) {
        closeCall("Leaved room " + event.getRoom());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WebRtcEvent.ByeEvent event) {
        closeCall(event.getUser() + " left room " + event.getRoom());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WebRtcEvent.OfferEvent event) {
        logcatOnUI("Receive Remote Call ...");
        // An offer may arrive before any call was started here, so the connection is created on
        // demand.
        if (mPeerConnection == null) {
            mPeerConnection = createPeerConnection();
        }
        try {
            // The remote offer has to be set before createAnswer, which answers the current remote
            // description.
            mPeerConnection.setRemoteDescription(new SimpleSdpObserver("setRemoteDescription offer"),
                    new SessionDescription(SessionDescription.Type.OFFER, event.getMessage().getString("sdp")));
            doAnswerCall();
        } catch (JSONException e) {
            logcatOnUI("Bad offer: " + e.getMessage());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WebRtcEvent.AnswerEvent event) {
        // An answer only follows an offer sent from this side; without a connection it is logged
        // and dropped.
        if (mPeerConnection == null) {
            logcatOnUI("Answer without a call");
            return;
        }
        try {
            mPeerConnection.setRemoteDescription(new SimpleSdpObserver("setRemoteDescription answer"),
                    new SessionDescription(SessionDescription.Type.ANSWER, event.getMessage().getString("sdp")));
        } catch (JSONException e) {
            logcatOnUI("Bad answer: " + e.getMessage());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WebRtcEvent.CandidateEvent event) {
        if (mPeerConnection == null) {
            logcatOnUI("Candidate without a call");
            return;
        }
        try {
            JSONObject message = event.getMessage();
            // For example, {"id":"0","label":0,"candidate":"candidate:..."} becomes an
            // IceCandidate with sdpMid "0" and line index 0.
            IceCandidate candidate = new IceCandidate(message.getString("id"), message.getInt("label"), message.getString("candidate"));
            logcatOnUI("addIceCandidate " + (mPeerConnection.addIceCandidate(candidate) ? "success" : "failed"));
        } catch (JSONException e) {
            logcatOnUI("Bad candidate: " + e.getMessage());
        }
    }

    private void logcatOnUI(final String msg) {
        Log.i(TAG, msg);
        // SDP and ICE callbacks may arrive off the main thread, so the TextView is only touched on
        // the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLogcatView.append(msg + "\n");
            }
        });
    }

    /**
     * Logs each outcome of an SDP step.
     */
    private class SimpleSdpObserver implements SdpObserver {
        /**
         * Names the step in every log line, for example "createOffer failed: ...".
         */
        private final String step;

        SimpleSdpObserver(String step) {
            this.step = step;
        }

        /**
         * Overridden in doStartCall and doAnswerCall, where a created description is set locally
         * and sent instead of just being logged.
         */
        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
            logcatOnUI(step + " success");
        }

        @Override
        public void onSetSuccess() {
            logcatOnUI(step + " success");
        }

        @Override
        public void onCreateFailure(String error) {
            logcatOnUI(step + " failed: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            logcatOnUI(step + " failed: " + error);
        }
    }
}
