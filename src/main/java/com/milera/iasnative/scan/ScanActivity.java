/*
 * Runs the camera scanning screen for answer sheets and routes recognition outcomes back to the
 * user and to EventBus subscribers. onResume builds a fresh CameraManager, and the driver opens
 * once the preview surface exists, either at once or from surfaceCreated. initCamera then creates
 * the ScanActivityHandler that drives capture, and onPause quits it and nulls the field. Fail,
 * success and result callbacks update hint texts and resume capture by sending RESUME_SCAN after a
 * delay, each time checking that handler is still set. The activity registers with EventBus, posts
 * itself, receives ScanEvent on the main thread, and posts ClickEvent for back, submit and an
 * incoming call.
 */
package com.milera.iasnative.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.milera.iasnative.entity.ClickEvent;
import com.milera.iasnative.entity.Result;
import com.milera.iasnative.entity.ScanEvent;
import com.milera.iasnative.scan.camera.CameraManager;
import com.milera.iasnative.scan.utils.ScanActivityHandler;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanActivity extends Activity implements SurfaceHolder.Callback, View.OnClickListener, MediaPlayer.OnErrorListener {
    private final static String TAG = ScanActivity.class.getSimpleName();
    /**
     * Null while paused, so every delayed resume checks it before sending.
     */
    private ScanActivityHandler handler;
    private CameraManager cameraManager;
    private SurfaceView scanPreview = null;
    private View scanLine;
    private TextView hintView;
    private TextView hintSView;
    private TextView timeSView;
    private TextView headView;
    private TextView reView;
    /**
     * Tracks whether the preview surface is alive, so onResume knows whether to open the camera
     * now or wait for surfaceCreated.
     */
    private boolean isHasSurface = false;
    private TranslateAnimation scanLineAnimation;
    private MediaPlayer mediaPlayer;
    private int failCount = 0;
    private int successCount = 0;
    private int blurryCount = 0;
    /**
     * Reset 3 seconds after onCreate, so the debug average time starts from when the overlay
     * appears.
     */
    private long startTime = System.currentTimeMillis();
    /**
     * Nested tree of uid → {user, exams: eid → {correction, date, cards: num → result JSON}},
     * filled by handleResult.
     */
    private JSONObject results = new JSONObject();
    private static final float BEEP_VOLUME = 0.10f;
    /**
     * With value 1, handleResult asks for confirmation as soon as more than one exam has been
     * recorded.
     */
    private int uType = 1;
    private TelephonyManager telephonyManager;
    private MyPhoneStateListener listener;
    /**
     * Set only in onCreate, when the running package name equals the literal there.
     */
    private boolean debug = false;
    /**
     * Set in onDestroy so recognition callbacks that arrive late are ignored.
     */
    private boolean isFinish = false;
    /**
     * Time of the last accepted click, used by onClick for its 500 ms debounce.
     */
    private long lastClick = System.currentTimeMillis();

    /**
     * Builds the beep player from the raw resource named "beep". It returns null if the data
     * source or prepare fails, which is why playBeepSound checks for null.
     */
    private MediaPlayer buildMediaPlayer(Context ctx) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnErrorListener(this);
        try {
            AssetFileDescriptor file = ctx.getResources().openRawResourceFd(getId("raw", "beep"));
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(),
                        file.getLength());
            } finally {
                // Closed in finally, so the descriptor is released whether or not setDataSource
                // throws.
                file.close();
            }
            mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
            mediaPlayer.prepare();
            return mediaPlayer;
        } catch (IOException e) {
            mediaPlayer.release();
            return null;
        }
    }

    /**
     * Both the button and cancelling the dialog end the screen with RESULT_CANCELED.
     */
    private void displayFrameworkBugMessageAndExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ScanActivity.this);
        builder.setTitle("提示");
        builder.setMessage("相机打开出错，请稍后重试");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setResult(RESULT_CANCELED);
                ScanActivity.this.finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                setResult(RESULT_CANCELED);
                ScanActivity.this.finish();
            }
        });
        builder.show();
    }

    /**
     * Opens the camera driver on the given surface, or does nothing if it is already open, so a
     * second call from onResume or surfaceCreated does not reopen it. Any IOException or
     * RuntimeException during opening shows the error dialog.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        if (cameraManager.isOpen()) {
            return;
        }
        try {
            cameraManager.openDriver(surfaceHolder);
            // The handler is created only when none exists; onPause nulls it, so each resume gets
            // a new one bound to the new CameraManager.
            if (handler == null) {
                handler = new ScanActivityHandler(this, cameraManager);
            }
        } catch (IOException ioe) {
            displayFrameworkBugMessageAndExit();
        } catch (RuntimeException e) {
            displayFrameworkBugMessageAndExit();
        }
    }

    private void showSelectDialog(final JSONObject exams) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setMessage("所拍是不同的试卷，提交试卷A，保存试卷A的数据记录。是否提交？");
        builder.setTitle("提示");
        // Not cancelable, so the user must press one of the two buttons. Both buttons dismiss the
        // dialog and resume scanning after 500 ms.
        builder.setCancelable(false);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ScanActivity.this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (handler != null) {
                            handler.sendEmptyMessage(ScanActivityHandler.RESUME_SCAN);
                        }
                    }
                }, 500);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ScanActivity.this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (handler != null) {
                            handler.sendEmptyMessage(ScanActivityHandler.RESUME_SCAN);
                        }
                    }
                }, 500);
            }
        });
        builder.create();
        builder.show();
    }

    /**
     * Clears the failure hint and shows reView. The animated scanLine view is not touched here.
     */
    private void startScanLine() {
        hintView.setText("");
        reView.setVisibility(View.VISIBLE);
    }

    private void stopScanLine() {
        reView.setVisibility(View.INVISIBLE);
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Looks up a resource id by name and type in this package at runtime. Android returns 0 when
     * no such resource exists.
     */
    public int getId(String type, String name) {
        return getResources().getIdentifier(name, type, getPackageName());
    }

    /**
     * Counts failures and picks the hint text from the status. Statuses 3, 4, 6, 8 and 12 each
     * have a fixed hint. Any other status shows the raw message and the count in debug mode;
     * outside debug, status 7 with a message containing the clarity keyword gets a rescan hint,
     * and everything else gets the generic one.
     */
    public void handleRecognizeFail(Result result) {
        if (isFinish) return;
        failCount++;
        System.out.println(result.msg + ",失败数:" + failCount);
        int status = result.status;
        if (status == 3) {
            hintView.setText("请检查答题卡黑边框是否完整\n并将答题卡黑边框置于绿框内");
        } else if (status == 4) {
            hintView.setText("二维码无法识别清楚");
        } else if (status == 6) {
            hintView.setText("连接网络失败,请检查网络");
        } else if (status == 8) {
            hintView.setText("识别失败，应用版本过低");
        } else if (status == 12) {
            hintView.setText("无法识别非课堂答题卡");
        } else {
            if (debug) {
                hintView.setText(result.msg + "," + "失败数:" + failCount);
            } else {
                if (status == 7 && result.msg.contains("清晰度")) {
                    hintView.setText("扫描不清晰，正在重新扫描...");
                } else {
                    hintView.setText("答题卡无法识别");
                }
            }
        }
    }

    /**
     * Every success is posted on EventBus and reView is hidden. In debug mode it also beeps, shows
     * running statistics and resumes capture itself after 2.5 s; otherwise resuming is left to a
     * later ScanEvent.
     */
    public void handleRecognizeSuccess(Result result) {
        if (isFinish) return;
        successCount++;
        if (debug) {
            playBeepSound();
            int blurry = 0;
            try {
                // A missing "blurry" key is printed and counted as 0.
                blurry = result.resultJson.getInt("blurry");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            blurryCount = blurryCount + blurry;
            hintSView.setText("识别成功" + successCount + "次," + "模糊度:" + blurry);
            // Integer averages, with successCount at least 1 by now. For example, 30 s elapsed and
            // 4 successes give 30000/1000/4 = 7 s.
            long t = (System.currentTimeMillis() - startTime) / 1000 / successCount;
            timeSView.setText("平均每" + t + "秒成功1次," + "平均模糊度:" + blurryCount / successCount);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (handler != null) {
                        handler.sendEmptyMessage(ScanActivityHandler.RESUME_SCAN);
                        startScanLine();
                    }
                }
            }, 2500);
        }
        EventBus.getDefault().post(result);
        stopScanLine();
    }

    /**
     * Files the card JSON into results under a fixed uid, the exam id and the card number. A
     * second scan of the same card number in the same exam overwrites the first. Any exception,
     * such as a missing cardInfo, is printed, and capture is then not resumed.
     */
    public void handleResult(Result result) {
        JSONObject rjson = result.resultJson;
        JSONObject exams;
        JSONObject exam;
        JSONObject cards;
        JSONObject user = new JSONObject();
        try {
            JSONObject cardInfo = rjson.getJSONObject("cardInfo");
            String uid = "uid" + 92080;
            String eid = "eid" + cardInfo.getString("eid");
            String cardNum = "num" + cardInfo.get("cardnum");
            user.put("name", "王小明");

            JSONObject u = results.has(uid) ? results.getJSONObject(uid) : null;

            // First result for this uid: builds the whole user → exams → exam → cards chain in one
            // go.
            if (u == null) {
                exam = new JSONObject();
                cards = new JSONObject();
                exams = new JSONObject();
                u = new JSONObject();
                u.put("user", user);
                u.put("exams", exams);
                exam.put("correction", false);
                exam.put("date", System.currentTimeMillis());
                exam.put("cards", cards);
                exams.put(eid, exam);
                cards.put(cardNum, rjson);
                results.put(uid, u);
            } else {
                exams = u.getJSONObject("exams");
                if (!exams.has(eid)) {
                    exam = new JSONObject();
                    cards = new JSONObject();
                    exam.put("cards", cards);
                    exams.put(eid, exam);
                } else {
                    exam = exams.getJSONObject(eid);
                    cards = exam.getJSONObject("cards");
                }
                // Correction and date are reset on every new card, including for an existing exam.
                cards.put(cardNum, rjson);
                exam.put("correction", false);
                exam.put("date", System.currentTimeMillis());
            }
            // Two or more exams open the confirmation dialog, which resumes capture itself.
            // Otherwise capture resumes after 3 s.
            if (uType == 1 && exams.length() > 1) {
                showSelectDialog(exams);
            } else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (handler != null) {
                            handler.sendEmptyMessage(ScanActivityHandler.RESUME_SCAN);
                        }
                    }
                }, 3000);
            }
            System.out.println(results);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        if (debug) {
            finish();
        } else {
            EventBus.getDefault().post(new ClickEvent(1));
        }
    }

    @Override
    public void onClick(View view) {
        long now = System.currentTimeMillis();
        if (now - lastClick < 500) return;
        lastClick = now;
        int id = view.getId();
        if (id == getId("id", "scan_back")) {
            EventBus.getDefault().post(new ClickEvent(1));

        } else if (id == getId("id", "scan_submit")) {
            EventBus.getDefault().post(new ClickEvent(2));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView for the no-title feature to take effect.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(getId("layout", "act_scan"));
        scanPreview = (SurfaceView) findViewById(getId("id", "capture_preview"));
        hintView = (TextView) findViewById(getId("id", "hint_tv"));
        hintSView = (TextView) findViewById(getId("id", "hint_s_tv"));
        timeSView = (TextView) findViewById(getId("id", "time_tv"));
        headView = (TextView) findViewById(getId("id", "head_tv"));
        scanLine = findViewById(getId("id", "scan_line"));
        reView = (TextView) findViewById(getId("id", "re_tv"));
        findViewById(getId("id", "scan_back")).setOnClickListener(this);
        findViewById(getId("id", "scan_submit")).setOnClickListener(this);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startTime = System.currentTimeMillis();
                reView.setVisibility(View.VISIBLE);
            }
        }, 3000);
        // Registered before posting itself, so this instance can already receive ScanEvent once
        // subscribers get the activity.
        EventBus.getDefault().register(ScanActivity.this);
        EventBus.getDefault().post(ScanActivity.this);
        if (getPackageName().equals("com.milera.iasnative")) {
            debug = true;
        }
        mediaPlayer = buildMediaPlayer(this);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Moves the scan line vertically from the top of its parent to 95% of the parent's height,
        // restarting every 4 s.
        scanLineAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT,
                0, TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, 0.95f);
        scanLineAnimation.setDuration(4000);
        scanLineAnimation.setRepeatCount(Animation.INFINITE);
        scanLineAnimation.setRepeatMode(Animation.RESTART);
        scanLine.startAnimation(scanLineAnimation);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        listener = new MyPhoneStateListener();
        // Watches call state so an incoming call closes the scan screen.
        telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set first, so recognition callbacks arriving after destruction are ignored.
        isFinish = true;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        EventBus.getDefault().unregister(this);
        telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The failed player is released and replaced. Returning true marks the error as handled.
        mp.release();
        mediaPlayer = buildMediaPlayer(this);
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ScanEvent event) {
        int t = event.type;
        if (t == 1) {
            if (event.status == 0) {
                playBeepSound();
            }
            hintView.setText(event.msg);
            // Not on handler, which is null while the screen is paused.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (handler != null) {
                        handler.sendEmptyMessage(ScanActivityHandler.RESUME_SCAN);
                        startScanLine();
                    }
                }
            }, event.delayed);
        } else if (t == 2) {
            setResult(RESULT_OK);
            finish();
        } else if (t == 3) {
            headView.setText(event.msg);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (handler != null) {
            handler.quitSynchronously();
            handler = null;
        }
        cameraManager.closeDriver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraManager = new CameraManager(getApplication());
        if (isHasSurface) {
            initCamera(scanPreview.getHolder());
        } else {
            scanPreview.getHolder().addCallback(this);
        }
    }

    /**
     * Seeks to 0 so each beep plays from the start, even if the previous one is still playing.
     */
    public synchronized void playBeepSound() {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The flag stops a second surface callback from opening the camera twice.
        if (!isHasSurface) {
            isHasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        isHasSurface = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * Only the ringing state acts: it posts ClickEvent(3) and finishes the activity. The idle and
     * off-hook states are only logged.
     */
    private final class MyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    System.out.println("CALL_STATE_IDLE");
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    System.out.println("CALL_STATE_OFFHOOK");
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    System.out.println("CALL_STATE_RINGING");
                    EventBus.getDefault().post(new ClickEvent(3));
                    ScanActivity.this.finish();
                    break;
            }
        }
    }
}
