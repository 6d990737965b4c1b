/*
 * Connects to one BLE pen passed in the launching Intent, streams its pen coordinates, and draws
 * them onto a screen-sized bitmap shown in a TouchImageView. onCreate builds the views, bitmap and
 * StreamingController (initView), reads the device and output size (initData), creates the stream,
 * scan and GATT callbacks (initListener), and then calls initBle. initBle either opens the pen
 * stream or starts a scan loop driven by MyHandle; a scan hit on the device's MAC connects, and
 * onConnectSuccess calls initBle again. Coordinates are fed to the controller under mSyncObject,
 * and its path is painted onto mBitmap. The enter button writes a scaled PNG of the bitmap to the
 * cache directory and returns its path as the result.
 */
package com.minobex.mydigitalpen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.minobex.blepenlib.BlePenStreamManager;
import com.minobex.blepenlib.callback.BleGattCallback;
import com.minobex.blepenlib.callback.BlePenStreamCallback;
import com.minobex.blepenlib.callback.BleScanCallback;
import com.minobex.blepenlib.data.BleDevice;
import com.minobex.blepenlib.data.CoordinateInfo;
import com.minobex.blepenlib.exception.BleException;
import com.minobex.mydigitalpen.utils.ImageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DemoActivity extends Activity {

    /**
     * Intent keys: KEY_DATA carries the BleDevice as a Parcelable, and MIN_WIDTH and MIN_HEIGHT
     * carry the pixel size of the saved image.
     */
    public static final String KEY_DATA = "DEVICE_DATA";
    public static final String KEY_MODE = "DEVICE_MODE";
    public static final String MIN_HEIGHT = "MIN_HEIGHT";
    public static final String MIN_WIDTH = "MIN_WIDTH";
    public static final int REQ_DRA = 10011;
    /**
     * Result code set only after the enter button has written the image file.
     */
    public static final int RES_ENTER = 20011;
    public static final int RES_CLOSE = 20012;
    private static final String TAG = "DrawActivity_tag";

    private Context mContext;

    private MyProgress myProgress;
    private TextView txt_progress;

    private TextView txt_battery;
    private TextView txt_memory;

    private TextView txt_write;
    private TextView txt_paper_addres;
    private TextView txt_force;
    private TextView txt_errorCount;
    private TextView txt_coordinate;

    private TextView txt_connect_status;

    /**
     * Message id of the scan loop; it is removed when the stream opens and in onDestroy so no scan
     * is queued afterwards.
     */
    private final int MAG_SCAN = 1;
    private MyHandle mHandle;
    private Button btn_hover_mode;
    private LinearLayout layout_mode;
    private RelativeLayout iv_clear;
    private RelativeLayout iv_close;
    private RelativeLayout iv_enter;
    private StreamingController mStreamingController;
    private String writeString;
    private ImageView imgHold;

    /**
     * Tracks which mode the hover button switches to next; onConnectSuccess sets it to true
     * because the stream is then opened in standard mode.
     */
    private boolean openStandardMode;
    /**
     * Created in onResume and nulled in onPause only if it was showing, so every callback
     * null-checks it before showing or dismissing it.
     */
    private ProgressDialog progressDialog;

    /**
     * Set only by initBle once the device is connected; while false, every MAG_SCAN message queues
     * the next scan.
     */
    private boolean isConnectedNow;
    private boolean isResume;
    private boolean isReConnected;
    private String mCacheDirPath;
    /**
     * While true, onCoordDraw still feeds the controller but skips painting onto the bitmap.
     */
    private boolean canvasLoading;

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating, which holds for non-negative
     * input; for example, 40dp at density 2.75 gives 110.5, which becomes 110.
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    //扫描设备
    private BleScanCallback mBleScanCallback;
    private BleGattCallback mBleGattCallback;
    private BlePenStreamCallback mBlePenStreamCallback;

    private String mBleDeviceName;
    private String mBleDeviceMac;
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS", Locale.CHINA);
    private String currentPageAddress;
    private BleDevice bleDevice;

    /**
     * Drawing surface, sized mWidth by mHeight; drawClear replaces it, and both drawBitmap methods
     * read the field afresh on each call.
     */
    private Bitmap mBitmap;
    private TouchImageView mImageView;
    private float digitalHeight;
    private float digitalWidth;
    /**
     * Defaults used only until initView replaces them with the display size.
     */
    private int mWidth = 1920;
    private int mHeight = 1080;
    /**
     * Lock shared by the coordinate callback and drawBitmap, so the controller's path is not
     * changed while it is being painted.
     */
    private Object mSyncObject = new Object();

    private String mUrlData;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_demo);
        mContext = DemoActivity.this;
        mHandle = new MyHandle();
        mCacheDirPath = mContext.getCacheDir().getPath();
        initView();
        initData();
        initListener();
        initBle();
        drawClear();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandle.removeMessages(MAG_SCAN);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        isResume = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(mContext);
        }
        isResume = true;
    }

    /**
     * Paints the controller's whole current path onto mBitmap and repaints only the path's bounds
     * in the view. The method locks the activity, and the inner block also locks mSyncObject, the
     * same lock the stream callback holds while adding points.
     */
    private synchronized void drawBitmap() {

        if (mBitmap != null) {
            mImageView.setImageBitmap(mBitmap);
        }
        synchronized (mSyncObject) {
            Path mPath = mStreamingController.getPath();
            Paint mPaint = mStreamingController.getPaint();

            if (mBitmap != null) {
                Canvas canvas = new Canvas(mBitmap);
                canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                // This call replaces the filter set on the line above, so only FILTER_BITMAP_FLAG
                // is forced on when the path is drawn.
                canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG));
                canvas.drawPath(mPath, mPaint);
                RectF rect = new RectF();
                mPath.computeBounds(rect, true);
                // Bounds are truncated to ints; for example, (10.7, 5.2, 20.9, 8.6) becomes
                // Rect(10, 5, 20, 8).
                Rect clipRect = new Rect((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
                mImageView.invalidate(clipRect);
            }
        }
    }

    /**
     * Paints a given path with the controller's paint under the same two locks, then invalidates
     * the whole view rather than the path bounds.
     */
    private synchronized void drawBitmap(Path path) {
        if (mBitmap != null) {
            mImageView.setImageBitmap(mBitmap);
        }
        synchronized (mSyncObject) {
            Paint mPaint = mStreamingController.getPaint();

            if (mBitmap != null) {
                Canvas canvas = new Canvas(mBitmap);
                canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                canvas.drawPath(path, mPaint);
                RectF rect = new RectF();
                path.computeBounds(rect, true);
                Rect clipRect = new Rect((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
                mImageView.invalidate();
            }
        }
    }

    /**
     * Recycles the old bitmap before allocating a new blank one of the same size, so the two large
     * ARGB_8888 buffers are not held at once. The new bitmap is attached to the view while holding
     * the TouchImageView class lock.
     */
    private synchronized void drawClear() {
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        System.gc();
        mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);

        synchronized (TouchImageView.class) {
            mImageView.setImageBitmap(mBitmap);
            mImageView.invalidate();
        }
    }

    /**
     * Last non-empty page address received with a move event.
     */
    private String mPageAddress = "0.0.0.0";
    private ConcurrentLinkedQueue<Path> pathQueue = new ConcurrentLinkedQueue<>();

    /**
     * Output size of the saved image; these values stay at 100 when the Intent omits them.
     */
    private int minheight = 100;
    private int minwidth = 100;

    /**
     * Opens the pen stream when the device is already connected, and cancels any pending rescan;
     * otherwise starts the scan loop, which connects to it. onConnectSuccess calls this again once
     * a connection is made.
     */
    private void initBle() {
        boolean connected = BlePenStreamManager.getInstance().isConnected(bleDevice);
        if (connected) {
            isConnectedNow = true;
            // Stream events from here on arrive in mBlePenStreamCallback.
            BlePenStreamManager.getInstance().openPenStream(bleDevice, mBlePenStreamCallback);
            mHandle.removeMessages(MAG_SCAN);
        } else {
            // Starts the scan loop at once; MyHandle re-queues a scan every 15 seconds until
            // isConnectedNow is true.
            mHandle.sendEmptyMessage(MAG_SCAN);
        }
    }

    /**
     * Requires KEY_DATA in the Intent, because getName is called on the extra straight away; its
     * MAC is later matched against scan results.
     */
    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            bleDevice = intent.getParcelableExtra(KEY_DATA);
            mBleDeviceName = bleDevice.getName();
            mBleDeviceMac = bleDevice.getMac();
            minheight = intent.getIntExtra(MIN_HEIGHT, 100);
            minwidth = intent.getIntExtra(MIN_WIDTH, 100);
            Log.i(TAG, "initData: bleDevice: " + mBleDeviceName);
        }
    }

    /**
     * Results arrive in mBleGattCallback: onStartConnect, then onConnectFail or onConnectSuccess.
     */
    private void connect(BleDevice device) {
        BlePenStreamManager.getInstance().connect(device, mBleGattCallback);

    }

    private void initListener() {

        mBlePenStreamCallback = new BlePenStreamCallback() {
            @Override
            public void onWarnActiveReport(int status) {
                // Statuses 8 and 5 produce no message; any other status posts a toast through
                // mHandle, showing success for 0 and failure otherwise.
                if (status != 8 && status != 5) {
                    mHandle.post(new Runnable() {
                        @Override
                        public void run() {
                            String result;
                            if (status == 0) {
                                result = "设置SPP成功";
                            } else {
                                result = "设置SPP失败";
                            }
                            Toast.makeText(mContext, result, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            }


            @Override
            public void onCoordDraw(CoordinateInfo coordinate) {
                // Each state sets the label text, and move, up and down also update the controller
                // under mSyncObject. Any other state only shows " up " and leaves the path
                // unchanged.
                switch (coordinate.state) {
                    case -114://移动
                        writeString = "move";
                        synchronized (mSyncObject) {
                            // A move with an empty page address is logged and not added to the
                            // path.
                            if (!TextUtils.isEmpty(coordinate.pageAddress)) {
                                if (!coordinate.pageAddress.equals(mPageAddress)) {

                                }
                                mStreamingController.addCoordinate(coordinate.coordX, coordinate.coordY, coordinate.coordForce, coordinate.pageAddress);
                                mPageAddress = coordinate.pageAddress;
                            } else {
                                Log.i(TAG, "onCoordDraw: pageAddress:" + coordinate.pageAddress);
                            }
                        }
                        break;
                    case -25://抬笔
                        writeString = " up ";
                        synchronized (mSyncObject) {
                            mStreamingController.penUp();
                        }
                        break;

                    case -26://落笔
                        writeString = "down";
                        synchronized (mSyncObject) {
                            mStreamingController.penDown();
                        }
                        break;
                    default:
                        writeString = " up ";
                        break;
                }
                // The bitmap is repainted after every event, including pen up and down, unless
                // canvasLoading is set.
                if (!canvasLoading) {
                    drawBitmap();
                }
                Log.i(TAG, "onCoordDraw: " + "state=" + writeString + "  x=" + coordinate.coordX + "  y=" + coordinate.coordY + " pageAddress=" + coordinate.pageAddress + "  force=" + coordinate.coordForce);
                txt_write.setText(writeString);
                txt_coordinate.setText(coordinate.coordX + "/" + coordinate.coordY);
                txt_force.setText("" + coordinate.coordForce);
                txt_paper_addres.setText(coordinate.pageAddress);

                // Positions the hover marker by scaling pen coordinates to screen pixels. For
                // example, coordX 1000 with m_scaleX 0.2 and a marker height of 40 gives 200 - 20
                // = 180.
                imgHold.setTranslationX((coordinate.coordX * StreamingController.m_scaleX) - (imgHold.getHeight() / 2));
                imgHold.setTranslationY((coordinate.coordY * StreamingController.m_scaleY) - (imgHold.getWidth()));

                if (coordinate.isOFFLine) {
                    if (myProgress.getVisibility() == View.GONE) {
                        myProgress.setVisibility(View.VISIBLE);
                        txt_progress.setVisibility(View.VISIBLE);
                    }
                    if (coordinate.offLineDataAllSize != 0) {
                        // Integer percentage, for example 37 of 150 gives 3700 / 150 = 24; the
                        // zero check above avoids dividing by zero.
                        myProgress.setProgress((coordinate.offLineDateCurrentSize * 100) / coordinate.offLineDataAllSize);
                        txt_progress.setText(" 上传进度：" + coordinate.offLineDateCurrentSize + "/" + coordinate.offLineDataAllSize);
                    }
                    // The bar is hidden once the uploaded count reaches the total.
                    if ((coordinate.offLineDateCurrentSize == coordinate.offLineDataAllSize) && myProgress.getVisibility() == View.VISIBLE) {
                        myProgress.setVisibility(View.GONE);
                    }
                }

            }

            //获取当前时间
            @Override
            public void onCurrentTime(long currentTime) {
                // Formats the pen's time in milliseconds down to the millisecond and shows it as a
                // toast.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS", Locale.CHINA);
                String format = simpleDateFormat.format(new Date(currentTime));
                Toast.makeText(mContext, format, Toast.LENGTH_SHORT).show();
            }


            @Override
            public void onOpenPenStreamStatus(boolean isOpen, String message) {
                if (isOpen) {
                    // On a successful open, the pen is put into standard mode, which matches
                    // openStandardMode being set to true in onConnectSuccess.
                    BlePenStreamManager.getInstance().setStandMode();
                } else {
                    Log.i(TAG, "onOpenPenStreamFailure: " + message);
                }
            }

            @Override
            public void onRemainBatteryAndMemory(final int remainBattery, final int remainMemory, final int usedFlashMemory) {
                // Posted with runOnUiThread so the TextViews are updated on the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        txt_battery.setText(remainBattery + "%");
                        txt_memory.setText(remainMemory + "%，已使用字节数：" + usedFlashMemory + "");
                    }
                });
            }

            @Override
            public void onVersionAndserialNumber(String diffVersion, final String softVersion, String customerNumber) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextUtils.isEmpty(softVersion);
                    }
                });
            }
        };
        //扫描回调
        mBleScanCallback = new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                if (progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog.show();
                }
                txt_connect_status.setText(getString(R.string.start_scan));

            }

            @Override
            public void onLeScan(BleDevice bleDevice) {
                super.onLeScan(bleDevice);
            }

            // Connects whenever a scanned device's MAC equals the one passed in the Intent;
            // devices with a null MAC are ignored.
            @Override
            public void onScanning(BleDevice bleDevice) {
                if (bleDevice != null && bleDevice.getMac() != null) {
                    if (bleDevice.getMac().equals(mBleDeviceMac)) {
                        connect(bleDevice);
                    }
                }
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                // Only closes the dialog; the next scan still comes from the MAG_SCAN loop.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        };

        //链接设备回调
        mBleGattCallback = new BleGattCallback() {
            @Override
            public void onStartConnect() {
                if (progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog.show();
                }
                txt_connect_status.setText(getString(R.string.connect));
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                txt_connect_status.setText(getString(R.string.connect_fail));
                Toast.makeText(mContext, getString(R.string.connect_fail), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                txt_connect_status.setText(getString(R.string.connected));
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                openStandardMode = true;
                btn_hover_mode.setText("获取悬浮坐标");
                imgHold.setVisibility(View.GONE);
                isReConnected = true;
                initBle();
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {


                // Closes the dialog, shows a toast and logs whether the disconnect was active.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                String dis = isActiveDisConnected ? getString(R.string.active_disconnected) : "连接断开";
                Toast.makeText(mContext, getString(R.string.active_disconnected), Toast.LENGTH_LONG).show();
                Log.i(TAG, "mBleGattCallback onDisConnected: " + dis);
            }
        };
    }

    /**
     * Writes the bitmap as a PNG to cacheDir/TD_602/backgrounds/page<imgName>.png, creating parent
     * directories if needed. Failures are only printed; the quality value 100 has no effect on PNG
     * output.
     */
    private void saveBitmapToImage(String imgName, Bitmap bitmap) {
        String pagePath = mCacheDirPath + "/TD_602/backgrounds/page" + imgName + ".png";
        try {
            File file = new File(pagePath);
            if (file.exists()) {
                file.deleteOnExit();
            }
            if (!file.exists()) {
                File parentFile = file.getParentFile();
                parentFile.mkdirs();
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        myProgress = (MyProgress) findViewById(R.id.pgsBar);
        txt_progress = (TextView) findViewById(R.id.txt_progress);

        txt_battery = (TextView) findViewById(R.id.txt_battery);
        txt_memory = (TextView) findViewById(R.id.txt_memory);

        mImageView = (TouchImageView) findViewById(R.id.touch_image_view);
        imgHold = (ImageView) findViewById(R.id.img_hold);

        txt_write = (TextView) findViewById(R.id.txt_write);
        txt_paper_addres = (TextView) findViewById(R.id.txt_paper_addres);
        txt_force = (TextView) findViewById(R.id.txt_force);
        txt_errorCount = (TextView) findViewById(R.id.txt_errorCount);
        txt_coordinate = (TextView) findViewById(R.id.txt_coordinate);

        txt_connect_status = (TextView) findViewById(R.id.txt_connect_status);
        iv_clear = (RelativeLayout) findViewById(R.id.iv_clear);
        iv_close = (RelativeLayout) findViewById(R.id.iv_close);
        iv_enter = (RelativeLayout) findViewById(R.id.iv_enter);


        // Finishes without calling setResult, so no image path is returned.
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        iv_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawClear();
            }
        });
        Button btn_rect = (Button) findViewById(R.id.btn_rect);
        btn_rect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Draws a rectangle on mBitmap between two fixed pen-space points, using the
                // controller's scale factors to convert them to pixels.
                int[] rectStart = new int[]{1235, 4580};
                int[] rectEnd = new int[]{3132, 5263};
                ImageUtil.rect(mBitmap, rectStart, rectEnd, StreamingController.getScaleX(), StreamingController.getScalaY());
            }
        });
        iv_enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Names the file with a 14-digit timestamp, so two presses within the same second
                // reuse the same file name.
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                String imgName = format.format(new Date(System.currentTimeMillis()));
                Intent intent = new Intent();
                final String pick = mCacheDirPath + "/TD_602/backgrounds/page" + imgName + ".png";

                //生成裁剪后的图片
                try {
                    File file = new File(pick);
                    if (file.exists()) {
                        file.deleteOnExit();
                    }
                    if (!file.exists()) {
                        File parentFile = file.getParentFile();
                        parentFile.mkdirs();
                        try {
                            file.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    FileOutputStream fos = new FileOutputStream(file);
                    //裁剪图片并保存至本地
                    Bitmap bitmap = ImageUtil.zoomImg(ImageUtil.useGetPixels(mBitmap), minwidth, minheight);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    finish();
                    return;
                }
                // The path is put in the result under "imgaddress" with RES_ENTER; a failed write
                // above closes the screen without a result.
                intent.putExtra("imgaddress", pick);
                setResult(RES_ENTER, intent);
                finish();
            }
        });
        findViewById(R.id.btn_clear_canvas).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawClear();
            }
        });
        findViewById(R.id.btn_delete_memory_cache).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BlePenStreamManager.getInstance().clearMemoryCache();
            }
        });
        layout_mode = (LinearLayout) findViewById(R.id.layout_mode);
        btn_hover_mode = (Button) findViewById(R.id.btn_standard_hover_mode);

        // Switches the pen between hover and standard mode; in hover mode the marker is shown, and
        // onCoordDraw moves it to each reported point.
        btn_hover_mode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (openStandardMode) {
                    BlePenStreamManager.getInstance().setHoverMode();
                    openStandardMode = false;
                    btn_hover_mode.setText("应用坐标");
                    imgHold.setVisibility(View.VISIBLE);
                } else {
                    BlePenStreamManager.getInstance().setStandMode();
                    openStandardMode = true;
                    btn_hover_mode.setText("悬浮坐标");
                    imgHold.setVisibility(View.GONE);
                }
            }
        });

        // Sizes the canvas to the display, less 40dp; for example, 1080x2340 at density 3 gives a
        // height of 2340 - 120 = 2220.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            mWidth = display.getWidth();
            mHeight = display.getHeight();
            mHeight = mHeight - dip2px(DemoActivity.this, 40);
        }
        Log.i(TAG, "宽度：" + mWidth + ",高度：" + mHeight);
        mImageView.getDrawingCache(true);
        mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        mImageView.setImageBitmap(mBitmap);


        // Created after the final size is known, so the controller and the bitmap share the same
        // pixel dimensions.
        mStreamingController = new StreamingController(mWidth, mHeight);
    }

    /**
     * Created in onCreate, so its messages run on the main thread. Each MAG_SCAN starts a scan
     * and, while not connected, queues the next one 15,000 ms later; that message is removed when
     * a connection is found or in onDestroy.
     */
    class MyHandle extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MAG_SCAN:
                    BlePenStreamManager.getInstance().scan(mBleScanCallback);

                    if (!isConnectedNow) {
                        mHandle.sendEmptyMessageDelayed(MAG_SCAN, 1000 * 15);
                    }
                    break;
            }
        }
    }
}
