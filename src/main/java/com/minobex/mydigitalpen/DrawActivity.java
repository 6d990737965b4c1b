/*
 * Shows a full-screen drawing canvas fed by a Bluetooth LE pen. The activity reads a device from
 * its starting intent, scans until it sees a device with the same MAC address, connects, and then
 * opens the pen stream. Each coordinate sample drives pen-down, move and pen-up calls on a
 * StreamingController under mSyncObject. The controller's current path is then drawn onto a
 * screen-sized ARGB bitmap shown in a TouchImageView, and the status text and a hover marker are
 * updated. A handler message repeats the scan every 15 seconds until a connection is confirmed.
 * The enter button scales the bitmap, writes it as a PNG in the app cache and returns that path to
 * the caller.
 */
package com.minobex.mydigitalpen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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
import com.minobex.mydigitalpen.utils.StatusBarUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DrawActivity extends Activity {
    private static final String TAG = "DrawActivity_tag";
    private Context mContext;
    /**
     * Intent extra keys read in initData: MIN_HEIGHT and MIN_WIDTH give the size the saved image
     * is scaled to, and KEY_DATA carries the Parcelable BleDevice to connect to.
     */
    public static final String MIN_HEIGHT = "MIN_HEIGHT";
    public static final String MIN_WIDTH = "MIN_WIDTH";
    public static final String KEY_MODE = "DEVICE_MODE";
    public static final String KEY_DATA = "DEVICE_DATA";

    private RelativeLayout iv_clear, iv_close, iv_enter;
    private TouchImageView mImageView;
    private LinearLayout ll_bg;
    private Button btn_hover_mode;
    private Bitmap mBitmap;
    private String mCacheDirPath;
    private ImageView imgHold;
    private TextView txt_write, txt_paper_addres, txt_force,txt_errorCount ,txt_coordinate;
    private TextView txt_connect_status,txt_battery,txt_memory,txt_progress;
    /**
     * Request and result codes for the calling screen; RES_ENTER is set together with an
     * imgaddress extra when the enter button saves an image.
     */
    public static final int REQ_DRA = 10011;
    public static final int RES_ENTER = 20011;
    public static final int RES_CLOSE = 20012;
    private MyProgress myProgress;


    private BleDevice bleDevice;
    private ProgressDialog progressDialog;
    private boolean isReConnected;

    private String writeString;
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS", Locale.CHINA);

    /*连接与断开*/
    private boolean isConnectedNow;
    /**
     * The three library callbacks are built in initListener and handed to the library by scan,
     * connect and openPenStream, so they must exist before initBle runs.
     */
    private BleScanCallback mBleScanCallback;
    private BlePenStreamCallback mBlePenStreamCallback;
    private BleGattCallback mBleGattCallback;
    private StreamingController mStreamingController;
    /**
     * Defaults that initView replaces with the display size minus 44 dp; the same pair sizes both
     * the bitmap and the StreamingController, so controller output lands in bitmap pixels.
     */
    private int mWidth = 1920;
    private int mHeight = 1080;
    /**
     * Lock shared by onCoordDraw and both drawBitmap methods, so the controller's path is never
     * changed by a sample while it is being drawn.
     */
    private Object mSyncObject = new Object();
    private final int MAG_SCAN = 1;
    private ProgressDialog mProgressDialog;

    private String currentPageAddress;
    private String mPageAddress = "0.0.0.0";
    private float digitalHeight;
    private float digitalWidth;


    private ConcurrentLinkedQueue<Path> pathQueue = new ConcurrentLinkedQueue<>();
    private String mBleDeviceName;
    private String mBleDeviceMac;
    private String mUrlData;
    private MyHandle mHandle;

    /**
     * Handler created in onCreate, so it runs on the main thread. On MAG_SCAN it starts a library
     * scan and, while isConnectedNow is false, posts itself again 15 000 ms later, giving a
     * repeating scan loop.
     */
    class MyHandle extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MAG_SCAN) {
                BlePenStreamManager.getInstance().scan(mBleScanCallback);
                if (!isConnectedNow) {
                    // The loop ends once initBle sets isConnectedNow and removes pending MAG_SCAN
                    // messages, or when onDestroy removes them.
                    mHandle.sendEmptyMessageDelayed(MAG_SCAN, 15 * 1000);
                }

            }
        }
    }

    /**
     * True in standard coordinate mode, false in hover mode; set true on every successful connect
     * and flipped by btn_hover_mode.
     */
    private boolean openStandardMode;

    /**
     * Builds the stream, scan and GATT callbacks. onCreate calls this before initBle, which passes
     * them to the library.
     */
    private void initListener() {
        // 设置蓝牙回调
        mBlePenStreamCallback = new BlePenStreamCallback() {


            @Override
            public void onCurrentTime(long currentTime) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS", Locale.CHINA);
                String date = simpleDateFormat.format(new Date(currentTime));
                Toast.makeText(mContext, date, Toast.LENGTH_SHORT).show();
            }

            // Once the stream is open the pen is put into standard mode, matching
            // openStandardMode, which onConnectSuccess has already set to true.
            @Override
            public void onOpenPenStreamStatus(boolean isOpen, String message) {
                if (isOpen) {
                    BlePenStreamManager.getInstance().setStandMode();
                } else {
                    Log.i(TAG, "onOpenPenStreamFailure: " + message);
                }
            }

            @Override
            public void onCoordDraw(final CoordinateInfo coordSample) {
                switch (coordSample.state) {
                    case -114:// 移动写字
                        writeString = "move";
                        /* 加锁，防止线程冲突问题 */
                        synchronized (mSyncObject) {
                            // A move sample reaches the controller only when it carries a page
                            // address; samples with an empty address are logged and dropped, and
                            // mPageAddress keeps the last accepted address.
                            if (!TextUtils.isEmpty(coordSample.pageAddress)) {
                                if (!coordSample.pageAddress.equals(mPageAddress)) {

                                }
                                mStreamingController.addCoordinate(coordSample.coordX, coordSample.coordY, coordSample.coordForce,
                                        coordSample.pageAddress);
                                mPageAddress = coordSample.pageAddress;
                            } else {
                                Log.i(TAG, "onCoordDraw: pageAddress:" + coordSample.pageAddress);
                            }
                        }
                        break;
                    // Down and up calls on the controller bracket each stroke; any state other
                    // than the three handled ones only sets the label to " up ".
                    case -26:// 笔按下
                        writeString = "down";
                        synchronized (mSyncObject) {
                            mStreamingController.penDown();
                        }
                        break;
                    case -25:// 笔抬起
                        writeString = " up " ;
                        synchronized (mSyncObject) {
                            mStreamingController.penUp();
                        }
                        break;
                    default:
                        writeString = " up " ;
                        break;
                }


                // Drawing runs after every sample, including down and up, so the bitmap follows
                // the stroke as it grows.
                if (!canvasLoading) {
                    drawBitmap();
                }
                Log.i(TAG, "onCoordDraw: state=" + writeString + "  x=" + coordSample.coordX + "  "
                        + "y=" + coordSample.coordY + " pageAddress=" + coordSample.pageAddress
                        + "  force=" + coordSample.coordForce);

                txt_write.setText(writeString);
                txt_coordinate.setText(coordSample.coordX + "/" + coordSample.coordY);
                txt_force.setText(coordSample.coordForce + "");
                txt_paper_addres.setText(coordSample.pageAddress);

                //悬浮坐标只有x和y
                imgHold.setTranslationX(coordSample.coordX * StreamingController.m_scaleX - (imgHold.getHeight() / 2));
                imgHold.setTranslationY(coordSample.coordY * StreamingController.m_scaleY - imgHold.getWidth() );

                // Offline samples drive the upload progress. The bar and its label are shown on
                // the first one, and the percentage is current*100/all in integer math, so 37 of
                // 120 gives 30. The zero check avoids dividing by zero. When current equals all,
                // only the bar is hidden; the text label stays.
                if(coordSample.isOFFLine){
                    if(myProgress.getVisibility()==View.GONE){
                        myProgress.setVisibility(View.VISIBLE);
                        txt_progress.setVisibility(View.VISIBLE);
                    }

                    if(coordSample.offLineDataAllSize !=0){
                        myProgress.setProgress((coordSample.offLineDateCurrentSize*100)/coordSample.offLineDataAllSize);
                        txt_progress.setText(" 上传进度："+ coordSample.offLineDateCurrentSize+"/"+coordSample.offLineDataAllSize);
                    }

                    if(coordSample.offLineDateCurrentSize == coordSample.offLineDataAllSize && myProgress.getVisibility()==View.VISIBLE){
                        myProgress.setVisibility(View.GONE);
                    }

                }

            }

            @Override
            public void onVersionAndserialNumber(String hardVersion, final String softVersion, String serialNumber) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextUtils.isEmpty(softVersion);
                    }
                });
            }

            @Override
            public void onRemainBatteryAndMemory(final int remainBattery, final int freeStorage, final int storageSize) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        txt_battery.setText(remainBattery+"%");
                        txt_memory.setText(freeStorage+"%，已使用字节数："+storageSize);

                    }
                });

            }

            @Override
            public void onWarnActiveReport(final int deviceWarn) {
                if (deviceWarn == 5) {
                    //写入参数的warn
                } else if (deviceWarn == 8) {
                    //清楚设备数据的warn
                } else {
                    mHandle.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mContext, deviceWarn == 0 ? "设置SPP成功" : "设置SPP失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        };
        // Scan progress shows and hides the shared progressDialog. That dialog exists only between
        // onResume and onPause, hence the null checks.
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

            @Override
            public void onScanning(BleDevice bleDevice) {

                if (bleDevice != null && bleDevice.getMac() != null && bleDevice.getMac().equals(mBleDeviceMac)) {
                    connect(bleDevice);
                }

            }

            @Override
            public void onScanFinished(List<BleDevice> list) {

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }


            }
        };


        // Connection events update the status text and the shared progressDialog, again guarding
        // against the dialog being null while paused.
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
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                String disConnectString = isActiveDisConnected ? getString(R.string.active_disconnected) : "连接断开";
                Toast.makeText(mContext, getString(R.string.active_disconnected), Toast.LENGTH_LONG).show();
                Log.i(TAG, "mBleGattCallback onDisConnected: " + disConnectString);
            }

        };
    }

    /**
     * Hands the device and the GATT callback to the library, which reports progress through
     * mBleGattCallback.
     */
    private void connect(BleDevice bleDevice) {
        BlePenStreamManager.getInstance().connect(bleDevice, mBleGattCallback);
    }



    /**
     * Reads the target device and the output image size from the starting intent. The device extra
     * must be present, because its name and MAC are read straight away. Both sizes default to 100.
     */
    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            bleDevice = intent.getParcelableExtra(KEY_DATA);
            mBleDeviceName = bleDevice.getName();
            mBleDeviceMac = bleDevice.getMac();
            minheight = intent.getIntExtra(MIN_HEIGHT,100);
            minwidth = intent.getIntExtra(MIN_WIDTH,100);
            Log.i(TAG, "initData: bleDevice: " + mBleDeviceName);

        }
    }

    /**
     * Binds views and click handlers, measures the display, and creates the bitmap and the
     * StreamingController with the same width and height.
     */
    private void initView() {
        myProgress = (MyProgress) findViewById(R.id.pgsBar);
        txt_progress = (TextView) findViewById(R.id.txt_progress);
        txt_battery = (TextView) findViewById(R.id.txt_battery);
        txt_memory = (TextView) findViewById(R.id.txt_memory);
        mImageView = (TouchImageView) findViewById(R.id.touch_image_view);
        imgHold = (ImageView) findViewById(R.id.img_hold);
        ll_bg = (LinearLayout) findViewById(R.id.ll_bg);
        txt_force = (TextView) findViewById(R.id.txt_force);
        txt_errorCount = (TextView) findViewById(R.id.txt_errorCount);
        txt_write = (TextView) findViewById(R.id.txt_write);
        txt_paper_addres = (TextView) findViewById(R.id.txt_paper_addres);
        txt_coordinate = (TextView) findViewById(R.id.txt_coordinate);
        txt_connect_status = (TextView) findViewById(R.id.txt_connect_status);
        iv_close = (RelativeLayout) findViewById(R.id.iv_close);
        iv_clear = (RelativeLayout) findViewById(R.id.iv_clear);
        iv_enter = (RelativeLayout) findViewById(R.id.iv_enter);
        ll_bg.setBackgroundColor(Color.parseColor("#88ffffff"));
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        iv_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawClear();
            }
        });

        iv_enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the canvas. An empty path means the save threw, and the activity then
                // closes without setting a result.
                String iteminfo = getImageAddress();
                if (TextUtils.isEmpty(iteminfo)) {
                    finish();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("imgaddress", iteminfo);
                    setResult(RES_ENTER, intent);
                    finish();
                }
            }
        });

        findViewById(R.id.btn_clear_canvas).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawClear();
            }
        });

        findViewById(R.id.btn_delete_memory_cache).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BlePenStreamManager.getInstance().clearMemoryCache();
            }
        });

        // The hover button toggles the pen between hover and standard modes; the imgHold marker is
        // visible only in hover mode, where onCoordDraw moves it.
        layout_mode = (LinearLayout) findViewById(R.id.layout_mode);
        btn_hover_mode = (Button) findViewById(R.id.btn_standard_hover_mode);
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

        // The canvas height is the display height minus 44 dp. For example, a 1920 px tall display
        // at density 3 gives 1920 - 132 = 1788.
        WindowManager wm = (WindowManager) this
                .getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            mWidth = display.getWidth();
            mHeight = display.getHeight();
            mHeight = mHeight - dip2px(this, 44);

        }
        Log.i(TAG, "宽度：" + mWidth + ",高度：" + mHeight);

        mImageView.getDrawingCache(true);
        //实例化一个宽为mWidth，高为mHeight的位图
        mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        mImageView.setImageBitmap(mBitmap);


        // The controller gets the same size as the bitmap, which keeps its path coordinates inside
        // the drawn area.
        mStreamingController = new StreamingController(mWidth, mHeight);

    }

    private void initBle() {
        // Unless the library already reports this device as connected, the scan loop starts and
        // connects to it. onConnectSuccess calls this again after a connection is made.
        if (BlePenStreamManager.getInstance().isConnected(bleDevice)) {
            isConnectedNow = true;
            BlePenStreamManager.getInstance().openPenStream(bleDevice, mBlePenStreamCallback);
            // Removing queued MAG_SCAN messages, together with isConnectedNow being true, stops
            // the 15-second rescan loop.
            mHandle.removeMessages(MAG_SCAN);

        } else {
            mHandle.sendEmptyMessage(MAG_SCAN);
        }
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before the int cast rounds half up; for example, 3 dp at density 1.5 is 4.5,
        // which becomes 5.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * When true, onCoordDraw skips redrawing the bitmap after a sample.
     */
    private boolean canvasLoading;


    private LinearLayout layout_mode;

    /**
     * Writes bmp as a PNG at quality 100 to cache/TD_602/backgrounds/page plus the guid plus .png,
     * creating parent folders as needed; any exception is printed and swallowed.
     */
    private void saveBitmapToImage(String currentPageGuid, Bitmap bmp) {
        String path = mCacheDirPath + "/TD_602/backgrounds/page" + currentPageGuid + ".png";
        File f = null;
        try {
            f = new File(path);
            //如果文件存在，则在退出时删除
            if (f.exists()) {
                // deleteOnExit only schedules removal when the JVM exits; the stream opened below
                // still overwrites the existing file now.
                f.deleteOnExit();
            }
            //文件不存在时创建父文件夹和文件
            if (!f.exists()) {
                f.getParentFile().mkdirs();
                try {
                    f.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            FileOutputStream out = new FileOutputStream(f);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int minheight = 100, minwidth = 100;

    /**
     * Names the file after the current time to the second, so two saves within one second write
     * the same file. It passes mBitmap through ImageUtil.useGetPixels and zoomImg with minwidth
     * and minheight, then writes a PNG. It returns the path, or an empty string if any step
     * throws.
     */
    private String getImageAddress() {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");//设置日期格式
        String currentTime = df.format(new Date(System.currentTimeMillis()));// new Date()为获取当前系统时间
        String iteminfo = mCacheDirPath + "/TD_602/backgrounds/page" + currentTime + ".png";
        try {
            File f = new File(iteminfo);
            //如果文件存在，则在退出时删除
            if (f.exists()) {
                f.deleteOnExit();
            }
            //文件不存在时创建父文件夹和文件
            if (!f.exists()) {
                f.getParentFile().mkdirs();
                try {
                    f.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            FileOutputStream fos = new FileOutputStream(f);
            ImageUtil.zoomImg(ImageUtil.useGetPixels(mBitmap), minwidth, minheight).compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        return iteminfo;
    }


    /**
     * Draws a given path with the controller's paint onto the persistent bitmap, holding both the
     * activity lock and mSyncObject, then invalidates the whole image view.
     */
    private synchronized void drawBitmap(final Path tempPath) {
        if (mBitmap != null) {
            mImageView.setImageBitmap(mBitmap);
        }

        synchronized (mSyncObject) {
            Paint mPaint = mStreamingController.getPaint();
            if (mBitmap != null) {
                Canvas canvas = new Canvas(mBitmap);
                canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint
                        .FILTER_BITMAP_FLAG));
                canvas.drawPath(tempPath, mPaint);
                RectF rectF = new RectF();
                tempPath.computeBounds(rectF, true);//计算画布的显示区域
                Rect dirty = new Rect((int) rectF.left, (int) rectF.top, (int) rectF
                        .right, (int) rectF
                        .bottom);
                mImageView.invalidate();
            }
        }

    }

    /**
     * Redraws the controller's current path onto the persistent bitmap, so strokes accumulate
     * across calls. It holds the activity lock and mSyncObject, so it cannot overlap controller
     * updates in onCoordDraw. The second setDrawFilter replaces the first, leaving only bitmap
     * filtering active.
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
                canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint
                        .FILTER_BITMAP_FLAG));
                //线画质量
                canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG));
                canvas.drawPath(mPath, mPaint);
                RectF rectF = new RectF();
                mPath.computeBounds(rectF, true);//计算画布的显示区域
                Rect dirty = new Rect((int) rectF.left, (int) rectF.top, (int) rectF
                        .right, (int) rectF
                        .bottom);
                // Only the path's bounding box, truncated to whole pixels, is invalidated, so the
                // view repaints just the area the stroke touched.
                mImageView.invalidate(dirty);
            }
        }
    }

    /**
     * 清除画布
     */
    private synchronized void drawClear() {
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;

        }
        System.gc();
        mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        synchronized (TouchImageView.class) {
            // 把画布贴到ImageView上显示
            mImageView.setImageBitmap(mBitmap);
            mImageView.invalidate();
        }
    }

    /**
     * Every exit path, including the close and enter buttons, plays the bottom slide-out
     * animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.bottom_silent, R.anim.bottom_out);
    }

    /**
     * The order matters. The window feature must be requested before setContentView. mHandle, the
     * views and the intent data must exist before initBle, which reads bleDevice and posts to the
     * handler. initListener must also run first, because initBle passes its callbacks to the
     * library. drawClear comes last and swaps in a fresh bitmap.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 设置状态栏颜色
        StatusBarUtil.setColor(this, Color.parseColor("#7BAA1E"), 0);

        setContentView(R.layout.activity_draw);

        // Clears the library's memory cache before the stream opens.
        BlePenStreamManager.getInstance().clearMemoryCache();
        mContext = this;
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
        // Stops any pending rescan, so the handler does not keep scanning after the activity is
        // gone.
        mHandle.removeMessages(MAG_SCAN);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The dialog is dropped here and rebuilt in onResume, which is why every callback checks
        // it for null first.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        isResume = false;

    }

    private boolean isResume;

    @Override
    protected void onResume() {
        super.onResume();
        // The dialog is created only when missing, so each resume after a pause gets a fresh one
        // bound to this activity.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(mContext);
        }

        isResume = true;
    }
}
