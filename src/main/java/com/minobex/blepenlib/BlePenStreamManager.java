/*
 * Runs a smart-pen session over Bluetooth LE on top of BlePenManager. It forwards scan and connect
 * calls, enables notifications, sends hex commands one at a time, and turns the pen's CRC-checked
 * notification frames into coordinates, pen info, time and firmware-update replies for
 * BlePenStreamCallback. Each command is a hex string; the built ones end in a CRC-8 byte.
 * MSG_WRITE_ADD puts commands in cmdList, and the next one is written only after the write
 * callback reports the previous one. Incoming frames reach handleBLEData, which checks the CRC and
 * dispatches on byte 1. openPenStream must run first, because it creates cmdList, the queues and
 * both callbacks that the handler uses.
 */
package com.minobex.blepenlib;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;

import com.minobex.blepenlib.callback.BleCheckVersionCallback;
import com.minobex.blepenlib.callback.BleDownLoadCallback;
import com.minobex.blepenlib.callback.BleGattCallback;
import com.minobex.blepenlib.callback.BleNotifyCallback;
import com.minobex.blepenlib.callback.BlePenStreamCallback;
import com.minobex.blepenlib.callback.BleScanCallback;
import com.minobex.blepenlib.callback.BleUpdateCallback;
import com.minobex.blepenlib.callback.BleWriteCallback;
import com.minobex.blepenlib.crccalc.Crc8;
import com.minobex.blepenlib.crccalc.CrcCalculator;
import com.minobex.blepenlib.data.BleDevice;
import com.minobex.blepenlib.data.CoordinateInfo;
import com.minobex.blepenlib.exception.BleException;
import com.minobex.blepenlib.update.Updater;
import com.minobex.blepenlib.utils.BleLog;
import com.minobex.blepenlib.utils.HexUtil;
import com.minobex.blepenlib.utils.SharedPreferencesUtil;
import com.minobex.blepenlib.utils.ThreadManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Singleton that keeps all session state in instance fields. handleBLEData and the coordinate
 * parsers are synchronized on it, so the notification thread and the asset replay thread never
 * parse frames at the same time.
 */
public class BlePenStreamManager {

    private static final String TAG = "BlePenStreamManager_tag";

    /**
     * Created eagerly. It becomes null only when closePenStream clears it, and then getInstance
     * builds a new one.
     */
    private static BlePenStreamManager mBlePenStreamManager = new BlePenStreamManager();

    /**
     * Message codes for MyHandle. MSG_TIME_200 is the 200 ms resend timer for commands starting
     * with "0242". MSG_WRITE_ADD queues a command, MSG_WRITE_EXECUTE writes one, and
     * MSG_NOTIFY_WHAT enables notifications. MSG_SCAN_DELAY and MSG_CONNECT drive the reconnect
     * after the pen reboots.
     */
    private static final int MSG_TIME_200 = 0;
    private static final int MSG_WRITE_ADD = 1;
    private static final int MSG_WRITE_EXECUTE = 2;
    private static final int MSG_NOTIFY_WHAT = 3;
    private static final int MSG_SCAN_DELAY = 4;
    private static final int MSG_CONNECT = 5;
    private static final int MSG_OVERTIME = 6;

    private BlePenStreamCallback mBlePenStreamCallback;
    private BleWriteCallback bleWriteCallback;
    private BleNotifyCallback bleNotifyCallback;
    /**
     * Set to false when a "0242" command is written and to true by a 0xC2 reply in
     * handlePenExpert. While it stays false, MSG_TIME_200 writes the same command again.
     */
    private boolean response;
    /**
     * FIFO of hex commands whose head is the write in flight. It is null before openPenStream and
     * after closePenStream, and MSG_WRITE_ADD then drops commands silently.
     */
    private LinkedList<String> cmdList;
    /**
     * Bound to the main looper, so queueing, writing, resend timers and reconnect steps all run on
     * the main thread in message order.
     */
    private MyHandle mHandle = new MyHandle(Looper.getMainLooper());


    private BleUpdateCallback mBleUpdateCallback;
    //页码
    private String pageAddres;
    /**
     * Last absolute point and force from a V2 type-4 record. Type-6 relative records add their
     * signed offsets to mX and mY, so they depend on an earlier absolute point.
     */
    private int mX;
    private int mY;
    private int mForceNum;
    private int strokeNum; //笔画数
    /**
     * Index in mPackageList of the firmware package now being written. It starts at 0 and is
     * advanced by handlePenWriteResult.
     */
    private int packageCurrentItem;
    /**
     * Running timestamp in milliseconds since the Java epoch. A pen-down record or an RTC reply
     * sets it, and each later record adds 4 ms per time step.
     */
    private long timeLong;
    /**
     * Resume index taken from byte 3 of a 0xC2 reply during a firmware update.
     */
    private int expertNum;


    private String mPenSyncNum;
    private BleDevice mBleDevice;
    private int memoryNum;
    private int batteryNum;
    private int offLineDataLength;
    /**
     * Next package number (0..31) that V2 decoding wants in order while gaps are outstanding.
     */
    private int mExpertAnalyzeNum;
    //硬件版本号
    private String mHardVersion;
    private String mHardVersionInteger;
    //软件版本号
    private String mSoftVersion;
    private String mSoftVersionInteger;
    private String mBleDeviceKey;
    private String mBleDeviceMac;
    /**
     * Firmware packages from Updater. Each SparseArray maps 0..n-1 to hex command strings that are
     * written in key order.
     */
    private ArrayList<SparseArray<String>> mPackageList;
    /**
     * Counters of V1 absolute-point and decode-error records, only incremented here.
     */
    private long rightCount;
    private long errorCount;

    /**
     * V2 frames that arrived ahead of a missing package number. They are held in arrival order
     * until the gap is filled.
     */
    private ConcurrentLinkedQueue<byte[]> concurrentDataLinkedQueue;

    /**
     * V2 package numbers (0..31) detected as skipped. handleResponseData lists them in its
     * acknowledgement, and each is removed when its frame arrives.
     */
    private ConcurrentLinkedQueue<Integer> concurrentLostNumLinkedQueue;
    private ConcurrentLinkedQueue<Integer> concurrentLostNumSendLinkedQueue;

    /**
     * True from notification success until the first pen-info reply. That reply uses it to record
     * the offline data total and to decide whether to request a larger MTU.
     */
    private boolean openFirstCMD;

    /**
     * Offline totals in bytes. The pen reports offLineDataAllSize, and decoding adds 8 per record
     * to offLineDateCurrentSize until the total is passed.
     */
    private int offLineDataAllSize;
    private int offLineDateCurrentSize;
    /**
     * Set by 0x90 frames and cleared by 0x99 or 0x92 frames. While true, V2 gap tracking, offline
     * counting and synthetic pen-down events are skipped.
     */
    private boolean hoverMode;
    /**
     * True between a pen-down and a pen-up. When the first point of a stroke arrives while it is
     * false, that point is reported as a pen-down (-26) instead of a move (-114).
     */
    private boolean isPenDown = false;
    /**
     * Keeps a second updata call from starting while a download is running. It is cleared when the
     * download finishes.
     */
    private boolean downLoading;
    /**
     * Whether a V1 frame flag followed the previous one. A flag of 0 counts as consecutive only
     * after 63.
     */
    private boolean consequent;
    private boolean isOfflineData;

    /**
     * mFrameNum holds the last frame counter. mPackageNum holds the last accepted package number
     * (0..31), or -1 before the first frame of a stream.
     */
    private int mFrameNum = -1;
    private int mPackageNum = -1;
    private boolean isStartOverTime;
    /**
     * 0 until a pen-info reply arrives. It then becomes 1 when the software version digits, joined
     * and read as decimal, are below 0xA0 (160), and 2 otherwise. It selects the V1 or V2
     * coordinate parser.
     */
    private int penVersion = 0;
    /**
     * True while reconnecting to the pen after it was sent into its boot area for an update.
     * Notification success then sends only the app-location command, and disconnects trigger
     * retries.
     */
    private boolean reBootConnect = false;
    /**
     * Shared count of failed notify, connect and disconnect events during the reboot reconnect.
     * The fourth one reports update failure code 2.
     */
    private int reBootConnectCount = 0;

    public BlePenStreamCallback getBlePenStreamCallback() {
        return mBlePenStreamCallback;
    }

    /**
     * Parses BASE_TIME_LONG and formats log times. It uses the default time zone, so the base
     * instant it yields depends on the device's zone.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS", Locale.CHINA);
    /**
     * Base instant from which the pen counts seconds in its timestamps and RTC commands.
     */
    private final static String BASE_TIME_LONG = "2018-01-01 00:00:00 000";

    /**
     * Complete commands are sent unchanged. The shorter prefixes (SET_PEN_RTC, SET_OFF_TIME,
     * SET_PAG_NUM, SET_PEN_NAME, SET_SPP) get payload bytes and a CRC-8 ITU byte appended by the
     * method that builds them.
     */
    private final static String GET_PEN_INFO = "0218007C";
    private final static String GET_PEN_RTC = "02150095";
    private final static String GET_PEN_NAME = "020F0040";
    private final static String PEN_SYN_NUM = "02140080";
    private final static String GET_APP_LOCTION = "0208002B";
    private final static String STAND_MODE = "021200FE";
    private final static String HOVER_MODE = "021000D4";
    private final static String CLRAR_MEMORY_CACHE = "021700BF";
    private final static String SET_PEN_RTC = "021604";
    private final static String SET_OFF_TIME = "021A02";
    private final static String SET_PAG_NUM = "021F";
    private final static String SET_PEN_NAME = "0202";
    private final static String SET_BOOT_INIT = "024201003C";
    private final static String SET_PEN_IAP = "02000083";
    private final static String PEN_RESTART_APP = "020300BC";

    private final static String P101_STAND_MODE = "02190069";
    private final static String SET_SPP = "021B06";
    private BlePenStreamManager() {

    }

    /**
     * Locks on the class so that two threads cannot both create a new instance after
     * closePenStream has cleared the field.
     */
    public static BlePenStreamManager getInstance() {
        synchronized (BlePenStreamManager.class) {
            if (mBlePenStreamManager == null) {
                mBlePenStreamManager = new BlePenStreamManager();
            }
        }
        return mBlePenStreamManager;
    }


    /**
     * 扫描设备
     */
    public void scan(BleScanCallback callback) {
        BlePenManager.getInstance().scan(callback);
    }

    public String getSdkVersion() {
        return BlePenManager.getInstance().getSdkVersion();
    }

    /**
     * 取消扫描
     */
    public void cancelScan() {
        BlePenManager.getInstance().cancelScan();
    }

    /**
     * 是否已连接
     *
     * @param mac
     */
    public boolean isConnected(String mac) {
        return BlePenManager.getInstance().isConnected(mac);
    }

    /**
     * 是否已连接
     *
     * @param bleDevice
     */
    public boolean isConnected(BleDevice bleDevice) {
        return BlePenManager.getInstance().isConnected(bleDevice);
    }

    public boolean init(Context context, byte[] appKey) {
        return BlePenManager.getInstance().init(context, appKey);
    }

    /**
     * 是否打印日志
     *
     * @param enable
     */
    public void enableLog(boolean enable) {
        BlePenManager.getInstance().enableLog(enable);
    }

    /**
     * 建立 打开蓝牙笔的连接
     */
    public void connect(String mac, BleGattCallback bleGattCallback) {
        if (TextUtils.isEmpty(mac)) {
            throw new IllegalArgumentException("mac can not be Null!");
        }
        if (bleGattCallback == null) {
            throw new IllegalArgumentException("BleGattCallback can not be Null!");
        }
        BlePenManager.getInstance().connect(mac, bleGattCallback);
    }

    /**
     * 断开当前连接
     */
    public void disconnect(final String mac) {
        if (TextUtils.isEmpty(mac)) {
            throw new IllegalArgumentException("mac can not be Null!");
        }
        // Posts the disconnect to the main-thread handler, so it runs after handler messages that
        // are already due, such as a queued write.
        if (mHandle != null) {
            mHandle.post(new Runnable() {
                @Override
                public void run() {
                    BlePenManager.getInstance().disconnect(mac);
                }
            });
        } else {
            BlePenManager.getInstance().disconnect(mac);
        }
    }

    /**
     * 建立 打开蓝牙笔的连接
     *
     * @param bleDevice
     */
    public void connect(BleDevice bleDevice, BleGattCallback bleGattCallback) {
        if (bleDevice == null) {
            throw new IllegalArgumentException("bleDevice can not be Null!");
        }

        if (bleGattCallback == null) {
            throw new IllegalArgumentException("BleGattCallback can not be Null!");
        }
        BlePenManager.getInstance().connect(bleDevice, bleGattCallback);
    }

    /**
     * 断开当前连接
     *
     * @param bleDevice
     */
    public void disconnect(final BleDevice bleDevice) {
        if (bleDevice == null) {
            throw new IllegalArgumentException("bleDevice can not be Null!");
        }
        if (mHandle != null) {
            mHandle.post(new Runnable() {
                @Override
                public void run() {
                    BlePenManager.getInstance().disconnect(bleDevice);
                }
            });
        } else {
            BlePenManager.getInstance().disconnect(bleDevice);
        }

    }


    /**
     * 获取 塑封 版本号 和笔同步号
     *
     * @param mac
     * @param blePenStreamCallback
     */
    public void openPenStream(String mac, BlePenStreamCallback blePenStreamCallback) {
        BleDevice bleDevice = BlePenManager.getInstance().mac2BleDevice(mac);
        openPenStream(bleDevice, blePenStreamCallback);
    }


    /**
     * Starts a session on an existing device connection. It saves the device key and mac, resets
     * all counters, queues and flags, builds the write and notify callbacks, and enables
     * notifications 200 ms later. bleDevice must be non-null because its key and mac are read at
     * once.
     */
    public void openPenStream(BleDevice bleDevice, BlePenStreamCallback blePenStreamCallback) {

        mBleDevice = bleDevice;
        String key = bleDevice.getKey();
        String mac = bleDevice.getMac();
        // Saved in shared preferences so that handlePenIAP can read the mac back when it
        // reconnects after the pen reboots.
        SharedPreferencesUtil.getInstance(BlePenManager.getInstance().getmContext()).putSP("bleDeviceKey", key);
        SharedPreferencesUtil.getInstance(BlePenManager.getInstance().getmContext()).putSP("bleDeviceMac", mac);


        // Resets offline progress, package and frame numbering and pen version, so a new stream
        // never continues the numbering of the previous one.
        offLineDataAllSize = 0;
        offLineDateCurrentSize = 0;
        mFrameNum = -1;
        mPackageNum = -1;
        penVersion = 0;
        reBootConnectCount = 0;

        memoryNum = 0;
        batteryNum = 0;
        offLineDataLength = 0;

        openFirstCMD = false;
        if (mPackageList != null) {
            mPackageList.clear();
        }

        isPenDown = false;
        mPackageNum = -1;

        reBootConnectCount = 0;
        reBootConnect = false;
        // Fresh queues drop buffered V2 frames and lost package numbers left from an earlier
        // stream.
        concurrentDataLinkedQueue = new ConcurrentLinkedQueue<>();
        concurrentLostNumLinkedQueue = new ConcurrentLinkedQueue<>();
        concurrentLostNumSendLinkedQueue = new ConcurrentLinkedQueue<>();

        packageCurrentItem = 0;
        mBlePenStreamCallback = blePenStreamCallback;

        // A new list discards any commands still pending from an earlier stream.
        cmdList = new LinkedList<>();
        bleWriteCallback = new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                BleLog.d("onWriteSuccess: " + HexUtil.formatHexString(justWrite, true));
                // The head is the command that was just written, so it is removed first. Then any
                // next head is written 1 ms later. With [A, B], success for A leaves [B] and B is
                // executed.
                if (cmdList != null && cmdList.size() > 0) {
                    cmdList.remove();
                }

                if (cmdList != null && cmdList.size() > 0) {
                    String poll = cmdList.getFirst();
                    Message message = mHandle.obtainMessage(MSG_WRITE_EXECUTE, poll);
                    mHandle.sendMessageDelayed(message, 1);
                }

            }

            @Override
            public void onWriteFailure(BleException exception) {
                BleLog.d("onWrite Failure " + exception.getDescription());
                // While still connected, the failed head stays in place and is written again 2 ms
                // later. When the pen is gone, the head is taken off the list, and that removed
                // command is still passed to MSG_WRITE_EXECUTE once more.
                if (cmdList != null && cmdList.size() > 0) {
                    //写失败的指令留在队首重写，笔已断开时才出队
                    String poll = isConnected(mBleDevice) ? cmdList.getFirst() : cmdList.remove();
                    Message message = mHandle.obtainMessage(MSG_WRITE_EXECUTE, poll);
                    mHandle.sendMessageDelayed(message, 2);
                    BleLog.d("onWrite Failure and delaed 10 reWrite" + exception.getDescription());
                }

            }
        };
        bleNotifyCallback = new BleNotifyCallback() {

            @Override
            public void onNotifySuccess() {
                BleLog.d("bleNotifyCallback onNotifySuccess: ");
                // Makes the coming pen-info reply record the offline data total and possibly
                // request an MTU.
                openFirstCMD = true;
                isOfflineData = false;
                //是否为重连模式
                if (reBootConnect) {
                    getApplicationLocation();
                } else {
                    getPenSyncNum();//获取笔的同步号
                    getPenInfo();
                }

                // The success status is reported one second later, after the first commands have
                // had time to go out.
                mHandle.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mBlePenStreamCallback.onOpenPenStreamStatus(true, "建立通讯成功");
                    }
                }, 1000);

            }


            @Override
            public void onNotifyFailure(BleException exception) {
                BleLog.d("onNotifyFailure " + exception.toString());
                // During a reboot reconnect, more than three failures also end the update with
                // code 2. Every notify failure then disconnects and reports that the stream did
                // not open.
                if (reBootConnect) {
                    reBootConnectCount++;
                    if (reBootConnectCount > 3) {
                        mBleUpdateCallback.onUpdateFinished(2, "进入boot并重启重连失败");
                    }
                }
                disconnect(bleDevice);
                mBlePenStreamCallback.onOpenPenStreamStatus(false, "建立通讯失败");

            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                // Every notification, which may come on a Bluetooth thread, goes to the
                // synchronized handleBLEData.
                handleBLEData(data);
            }
        };

        // Notifications are enabled 200 ms after setup, through MSG_NOTIFY_WHAT on the main
        // thread.
        mHandle.sendEmptyMessageDelayed(MSG_NOTIFY_WHAT, 200);
    }

    /**
     * 关闭当前连接的打开笔蓝牙的通知
     */
    private boolean closePenStream() {
        openFirstCMD = false;

        if (mPackageList != null) {
            mPackageList.clear();
        }
        if (cmdList != null) {
            cmdList.clear();
            cmdList = null;
        }
        mBlePenStreamManager = null;
        if (mBleDevice != null) {
            return BlePenManager.getInstance().stopNotify(mBleDevice, "0000fff0-0000-1000-8000-00805f9b34fb", "0000fff2-0000-1000-8000-00805f9b34fb");
        }
        return false;
    }

    /**
     * 从 assets/pen.txt 读取记录的通知数据并回放解析
     */
    private void dataFormAssets() {
        ThreadManager.getThreadPollProxy().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream inputStream = BlePenManager.getInstance().getmContext().getAssets().open("pen.txt");
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        if (line.contains("onCharacteristicChanged notify: ")) {
                            byte[] data = HexUtil.hexStringToBytes(line.split("onCharacteristicChanged notify: ")[1].replace(" ", ""));
                            Thread.sleep(16);
                            handleBLEData(data);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * 获取笔的信息
     */
    public void getPenInfo() {
        // Like the other command senders, this posts MSG_WRITE_ADD with a 10 ms delay, so the
        // command is added to cmdList on the main thread. The 0x98 reply is parsed by
        // handPenInfoData.
        Message message = mHandle.obtainMessage(MSG_WRITE_ADD, GET_PEN_INFO);
        if (mHandle != null) {
            mHandle.sendMessageDelayed(message, 10);
        }
    }

    /**
     * 获取笔的名称
     */
    private void getPenName() {
        Message message = mHandle.obtainMessage(MSG_WRITE_ADD, GET_PEN_NAME);
        if (mHandle != null) {
            mHandle.sendMessageDelayed(message, 10);
        }
    }

    /**
     * 设置笔的名称
     */
    private void setPenName(String name) {
        // Builds SET_PEN_NAME + length + name hex + CRC. The length field is "0" followed by the
        // decimal length, so a 5-character name gives "05". The CRC is computed over the decoded
        // bytes of everything before it.
        Message message = mHandle.obtainMessage(MSG_WRITE_ADD);
        String nameHex = HexUtil.stringToAscii(name);
        CrcCalculator crcCalculator = new CrcCalculator(Crc8.Crc8Itu);
        String order = SET_PEN_NAME + ("0" + name.length()) + nameHex;
        byte[] bytes = HexUtil.hexStringToBytes(order);
        String crcHex = Long.toHexString(crcCalculator.Calc(bytes, 0, bytes.length));
        // Long.toHexString drops leading zeros, so a one-digit CRC is padded: 0x7 becomes "07".
        // Every CRC builder in this class uses the same padding.
        String crc = crcHex.length() == 1 ? ("0" + crcHex) : crcHex;
        message.obj = order + crc;
        if (mHandle != null) {
            mHandle.sendMessageDelayed(message, 10);
        }
    }

    /**
     * 获取 时间戳  相对于2018-01-01 00:00:00 000
     */
    public void getPenRTC() {
        Message message = mHandle.obtainMessage(MSG_WRITE_ADD, GET_PEN_RTC);
        if (mHandle != null) {
            mHandle.sendMessageDelayed(message, 10);
        }
    }

    /**
     * 设置 时间戳  相对于2018-01-01 00:00:00 000  以秒为单位
     */
    public void setPenRTC(long baseTime) {

        Message message = mHandle.obtainMessage(MSG_WRITE_ADD);
        try {
            long s = simpleDateFormat.parse(BASE_TIME_LONG).getTime();
            long timeLong = (baseTime - s) / 1000 + 1;
            byte[] bytes = new byte[4];
            for (int i = 0; i < 4; i++) {
                // Takes the low byte first and shifts right by 8 each time, which writes the value
                // little-endian. Bits above 32 are dropped.
                bytes[i] = new Long(timeLong & 0xff).byteValue();
                timeLong = timeLong >> 8;
            }
            String reverseDataStr = HexUtil.formatHexString(bytes, false);
            CrcCalculator crcCalculator = new CrcCalculator(Crc8.Crc8Itu);
            byte[] bytes1 = HexUtil.hexStringToBytes(SET_PEN_RTC + reverseDataStr);
            String crcHex = Long.toHexString(crcCalculator.Calc(bytes1, 0, bytes1.length));
            String crc = crcHex.length() == 1 ? ("0" + crcHex) : crcHex;
            String order = SET_PEN_RTC + reverseDataStr + crc;
            message.obj = order;
            if (mHandle != null) {
                mHandle.sendMessageDelayed(message, 10);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * 快速书写模式
     */
    public void setHoverMode() {
        Message message = mHandle.obtainMessage(MSG_WRITE_ADD, HOVER_MODE);
        if (mHandle != null) {
            mHandle.sendMessageDelayed(message, 10);
        }
    }

    /**
     * 正常书写模式
     */
    public void setStandMode() {
        Message message = mHandle.obtainMessage(MSG_WRITE_ADD, STAND_MODE);
        if (mHandle != null) {
            mHandle.sendMessageDelayed(message, 10);
        }
    }

    /**
     * 发送指令清除缓存
     */
    public void clearMemoryCache() {
        Message message = mHandle.obtainMessage(MSG_WRITE_ADD, CLRAR_MEMORY_CACHE);
        if (mHandle != null) {
            mHandle.sendMessageDelayed(message, 10);
        }
    }

    public void setPenOFFTime(int interval) {
    }

    /**
     * 发送 SPP 设置指令，每个参数按两字节小端写入
     */
    private void setSPP(int sppValue1, int sppValue2, int sppValue3) {
        Message message = mHandle.obtainMessage(MSG_WRITE_ADD);
        byte[] bytes1 = new byte[2];
        for (int i = 0; i < 2; i++) {
            bytes1[i] = new Integer(sppValue1 & 0xff).byteValue();
            sppValue1 = sppValue1 >> 8;
        }
        byte[] bytes2 = new byte[2];
        for (int i = 0; i < 2; i++) {
            bytes2[i] = new Integer(sppValue2 & 0xff).byteValue();
            sppValue2 = sppValue2 >> 8;
        }
        byte[] bytes3 = new byte[2];
        for (int i = 0; i < 2; i++) {
            bytes3[i] = new Integer(sppValue3 & 0xff).byteValue();
            sppValue3 = sppValue3 >> 8;
        }
        String hex1 = HexUtil.formatHexString(bytes1, false);
        String hex2 = HexUtil.formatHexString(bytes2, false);
        String hex3 = HexUtil.formatHexString(bytes3, false);
        CrcCalculator crcCalculator = new CrcCalculator(Crc8.Crc8Itu);
        byte[] bytes = HexUtil.hexStringToBytes(SET_SPP + hex1 + hex2 + hex3);
        String crcHex = Long.toHexString(crcCalculator.Calc(bytes, 0, bytes.length));
        String crc = crcHex.length() == 1 ? ("0" + crcHex) : crcHex;
        message.obj = SET_SPP + hex1 + hex2 + hex3 + crc;
        if (mHandle != null) {
            mHandle.sendMessageDelayed(message, 10);
        }
    }


    public void getPenSyncNum() {// 0214
        // Its 0x94 reply is parsed by handPenSyncNumData, which stores mPenSyncNum for the version
        // callback and the update log.
        Message message = mHandle.obtainMessage(MSG_WRITE_ADD, PEN_SYN_NUM);
        if (mHandle != null) {
            mHandle.sendMessageDelayed(message, 10);
        }
    }

    /**
     * 发送获取坐标地址的指令  进入应用区
     */
    private void getApplicationLocation() {
        Message message = mHandle.obtainMessage(MSG_WRITE_ADD, GET_APP_LOCTION);
        if (mHandle != null) {
            mHandle.sendMessageDelayed(message, 10);
        }
    }

    /**
     * 检测新的固件包版本号
     *
     * @param isDebug
     */
    public void checkVersion(boolean isDebug, BleCheckVersionCallback bleCheckVersionCallback) {
        if (mSoftVersion != null && mHardVersion != null) {
            String name = mBleDevice.getName();
            String pentype = "";
            if (name != null) {
                pentype = name.subSequence(0, 6).toString();
            } else {
                pentype = "TD-602";
            }
            String requestUrl = "http://203.0.113.10:83/Main/Down?" + "pentype=" + pentype + "&" + "prrv=Official" + "&" + "version=" + mSoftVersion + "&" + "hversion=" + mHardVersion;
            if (isDebug) {
                requestUrl = "http://203.0.113.10:83/Main/TestDown?" + "pentype=" + pentype + "&" + "prrv=OfficialTest" + "&" + "version=" + mSoftVersion + "&" + "hversion=" + mHardVersion;
            }
            if (bleCheckVersionCallback != null) {
                Updater.check(requestUrl, bleCheckVersionCallback);
            }
        }
    }

    /**
     * Ignored when the url is empty, the callback is null or a download is running. A non-empty
     * package list is stored and followed by the app-location command that begins the boot step.
     * An empty or null list ends with code 1. downLoading is cleared in both cases.
     */
    public void updata(String url, BleUpdateCallback bleUpdateCallback) {
        if (!TextUtils.isEmpty(url) && bleUpdateCallback != null) {
            if (downLoading) {
                return;
            }
            mBleUpdateCallback = bleUpdateCallback;
            downLoading = true;
            bleUpdateCallback.onUpdateStart();
            Updater.downloadAndUnzip(url, new BleDownLoadCallback() {
                @Override
                public void onDownLoading(int progress) {
                    // Every progress tick reports step 1 with value 0, whatever the progress
                    // argument is.
                    bleUpdateCallback.onUpdating(1, "1、下载解压缩", 0);
                }

                @Override
                public void onDownLoadFinished(ArrayList dataList) {
                    if (dataList != null && dataList.size() > 0) {
                        mPackageList = dataList;
                        bleUpdateCallback.onUpdating(2, "2、进入boot并重启", 0);
                        getApplicationLocation();
                    } else {
                        bleUpdateCallback.onUpdateFinished(1, "1、下载解压缩失败");
                    }
                    downLoading = false;

                }
            });
        }
    }

    /**
     * Byte 3 of the 0x88 reply picks the update step. A value of 1 starts writing package 0. A
     * value of 2 leaves reconnect mode and requests IAP, after which a 0x80 reply leads to the
     * reboot and reconnect. Other values do nothing.
     */
    private void handleAppLocation(byte[] penData) {

        if (penData.length < 5) {
            BleLog.d("ignore handleAppLocation payloadDataLength<5");
            return;
        }

        int reportType = penData[3] & 0xff;
        if (reportType == 0x01) {
            packageCurrentItem = 0;
            writeFirmware(packageCurrentItem);
        } else if (reportType == 0x02) {
            reBootConnect = false;
            setPenIAP();
        }
    }

    /**
     * Frame layout: byte 1 is the type, byte 2 the payload length, and the last byte a CRC-8 ITU
     * over all earlier bytes. A frame whose CRC does not match is dropped. For a 4-byte frame, the
     * CRC of bytes 0..2 must equal byte 3.
     */
    private synchronized void handleBLEData(byte[] bytes) {

        if (bytes.length < 2) {
            BleLog.d("ignore handleBLEData penData.length < 2");
            return;
        }

        CrcCalculator crcCalculator = new CrcCalculator(Crc8.Crc8Itu);
        long crc = crcCalculator.Calc(bytes, 0, bytes.length - 1);
        int srcCrc = bytes[bytes.length - 1] & 0xFF;

        if (srcCrc != crc) {
            BleLog.d("ignore handleBLEData: crc-->" + crc + "         srcCrc-->" + srcCrc);
            return;
        }

        // Types that are not listed are ignored.
        int infoType = bytes[1] & 0xff;
        switch (infoType) {
            case 0x8f:
                handlePenName(bytes);
                break;
            case 0x98: //笔的信息
                handPenInfoData(bytes);
                break;
            case 0x9C:
                handleActiveReport(bytes);
                break;
            case 0x9B:
                handSetSPPData(bytes);
                break;
            case 0x95://获取 时间戳  相对于2018-01-01 00:00:00 000
                handGetPenRTC(bytes);
                break;
            case 0x96:
                handSetPenRTCResult(bytes);
                break;
            case 0x94:
                handPenSyncNumData(bytes);
                break;
            case 0x97:
                handDelectMemoryResult(bytes);
                break;

            case 0x88://获取笔的 地址
                handleAppLocation(bytes);
                break;

            case 0xC2:
                handlePenExpert(bytes);
                break;
            case 0x82:
                handlePenWriteResult(bytes);
                break;
            case 0x83:
                handlePenReStart(bytes);
                break;
            // With a V1 pen, 0x9F is decoded and the switch breaks. Otherwise it falls through
            // into the 0xDF case and reaches handleCoordDataV2 too. So before pen info sets
            // penVersion (0), all coordinate frames are decoded as V2. 0xDF frames from a V1 pen
            // also trigger an acknowledgement.
            case 0x9F:
                if (penVersion == 1) {
                    handleCoordDataV1(bytes);
                    break;
                }
            case 0xDF:
                if (penVersion == 1) {
                    handleCoordDataV1(bytes);
                    handleResponseData();
                    break;
                }
                handleCoordDataV2(bytes);
                break;
            case 0x80:
                handlePenIAP(bytes);
                break;
            // 0x99 and 0x92 both return to standard mode. Their contents are not parsed.
            case 0x99:
                handStanderCoorData(bytes);
                break;
            case 0x92:
                handStanderCoorData(bytes);
                break;

            case 0x90:
                handHoverCoordData(bytes);
                break;

        }
    }

    /**
     * True when count bytes exist from offset on. With a 10-byte array, offset 3 and count 7 pass,
     * while count 8 fails.
     */
    private static boolean hasBytes(byte[] data, int offset, int count) {
        return offset >= 0 && count >= 0 && data.length - offset >= count;
    }

    /**
     * The length byte plus three header bytes and the CRC byte must fit. A payload length of 10
     * needs at least 14 bytes.
     */
    private static boolean payloadFits(byte[] data) {
        return data.length >= 4 && data.length >= (data[2] & 0xff) + 4;
    }

    /**
     * Needs at least 18 bytes, so at least 14 characters. Every byte from index 3 up to the CRC is
     * mapped to the char of the same value 0..255.
     */
    private void handPenSyncNumData(byte[] bytes) {
        int payloadDataLength = bytes.length;
        if (payloadDataLength < 18) {
            BleLog.d("ignore handDelectMemoryResult payloadDataLength<18");
            return;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 3; i < payloadDataLength - 1; i++) {
            builder.append((char) (bytes[i] & 0xff));
        }
        mPenSyncNum = builder.toString();
    }

    /**
     * Builds the package acknowledgement: SET_PAG_NUM, a count, the next expected package, each
     * lost package number, then the CRC. The count is the number of lost packages plus one. For
     * example, mPackageNum 5 with lost {3, 4} gives count 03, next 06, then 03 and 04. Every value
     * is masked to 5 bits, so after package 31 the next expected is 00.
     */
    private void handleResponseData() {
        Message message = mHandle.obtainMessage(MSG_WRITE_ADD);

        StringBuffer stringBuffer = new StringBuffer();

        String packageHexString = Integer.toHexString((byte) ((mPackageNum + 1) & 0x1f));
        if (packageHexString.length() == 1) {
            packageHexString = "0" + packageHexString;
        }
        CrcCalculator crcCalculator = new CrcCalculator(Crc8.Crc8Itu);
        // The lost queue is null only before the first openPenStream. The acknowledgement then
        // carries just a count of 1 and the next package number.
        if (concurrentLostNumLinkedQueue != null) {
            int lostNum = concurrentLostNumLinkedQueue.size() + 1;
            String lostNumHex = Integer.toHexString((byte) (lostNum & 0x1f));
            if (lostNumHex.length() == 1) {
                lostNumHex = "0" + lostNumHex;
            }
            stringBuffer.append(SET_PAG_NUM).append(lostNumHex).append(packageHexString);
            for (Integer integer : concurrentLostNumLinkedQueue) {
                String lostHex = Integer.toHexString((byte) (integer & 0x1f));
                if (lostHex.length() == 1) {
                    lostHex = "0" + lostHex;
                }
                stringBuffer.append(lostHex);
            }
        } else {
            int lostNum = 1;
            String lostNumHex = Integer.toHexString((byte) (lostNum & 0x1f));
            if (lostNumHex.length() == 1) {
                lostNumHex = "0" + lostNumHex;
            }
            stringBuffer.append(SET_PAG_NUM).append(lostNumHex).append(packageHexString);
        }

        byte[] bytes1 = HexUtil.hexStringToBytes(stringBuffer.toString());
        String crcHex = Long.toHexString(crcCalculator.Calc(bytes1, 0, bytes1.length));
        String crc = crcHex.length() == 1 ? ("0" + crcHex) : crcHex;
        String order = stringBuffer.append(crc).toString();
        message.obj = order;

        if (mHandle != null) {
            // Joins cmdList after 1 ms, behind any commands already queued.
            mHandle.sendMessageDelayed(message, 1);
        }

    }

    /**
     * Orders V2 frames. The package number is the top five bits of byte 3 (byte 3 / 8), from 0 to
     * 31. A repeat of the last accepted number is dropped, but a 0xDF repeat is acknowledged
     * again. Skipped numbers are recorded as lost. Frames that arrive while gaps are open are
     * buffered until the missing ones come, and are then decoded in package order.
     */
    private synchronized void handleCoordDataV2(byte[] penData) {
        BleLog.d("handleCoordDataV2: " + HexUtil.formatHexString(penData, true));

        if (simpleDateFormat == null) {
            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS", Locale.CHINA);
        }
        int payloadDataLength = penData.length;
        if (payloadDataLength < 4 || payloadDataLength < (penData[2] & 0xff) + 4) {
            BleLog.d("ignore handleCoordDataV2 payloadDataLength<payloadLength+4");
            return;
        }

        int currentPackageNum = (penData[3] & 0xff) / 8;
        if (mPackageNum == currentPackageNum) {
            BleLog.d("ignore handleCoordDataV2 mPackageNum == packageNum  重复询问" + currentPackageNum);
            if ((penData[1] & 0xff) == 0xDF) {
                handleResponseData();
            }
            return;
        }

        // The first frame of a stream sets its predecessor as the last package, so it counts as
        // expected and no gap is recorded. Package 0 wraps to 31.
        if (mPackageNum == -1) {
            if (currentPackageNum == 0) {
                mPackageNum = 31;
            } else {
                mPackageNum = (currentPackageNum - 1) % 32;
            }
        }

        int nextPkgMustHave = (mPackageNum + 1) % 32;
        int currentPackageNumAdj = currentPackageNum;
        int nextPkgMustHaveAdj = nextPkgMustHave;
        // Adds 32 when the current number is below the expected one, so wrap-around compares in a
        // straight line. For example, last 30 makes 31 expected; current 1 becomes 33.
        if (currentPackageNum < nextPkgMustHave) {
            currentPackageNumAdj += 32;
        }


        // Accepts numbers from the expected one up to 16 ahead and records every skipped number as
        // lost. In the example, 31 and 0 are recorded and mPackageNum becomes 1. Frames outside
        // the window, such as late resends, leave mPackageNum unchanged. Hover mode skips this
        // tracking.
        if (!hoverMode && (nextPkgMustHaveAdj) <= (currentPackageNumAdj) && (currentPackageNumAdj) <= (nextPkgMustHaveAdj + 16)) {
            //记录中间丢失的包号
            if (nextPkgMustHaveAdj != currentPackageNum) {
                for (int i = nextPkgMustHaveAdj; i < currentPackageNumAdj; i++) {
                    int lost = i % 32;
                    if (!concurrentLostNumLinkedQueue.contains(lost)) {
                        concurrentLostNumLinkedQueue.add(lost);
                    }
                }
            }
            mPackageNum = currentPackageNum;
        }
        //轨迹数据上报
        if ((penData[1] & 0xff) == 0xDF) {
            mPackageNum = currentPackageNum;
            handleResponseData();
        }

        // With no gaps the frame is decoded at once. Otherwise only the expected number is
        // decoded; it is taken off the lost list, and buffered frames are then drained. Any other
        // frame is buffered. In the example, frame 1 waits until 31 and 0 have been decoded.
        if (concurrentLostNumLinkedQueue.isEmpty()) {
            handleCoordDataV2Analyze(penData);
            mExpertAnalyzeNum = (currentPackageNum + 1) % 32;
        } else {
            if (currentPackageNum == mExpertAnalyzeNum) {
                handleCoordDataV2Analyze(penData);
                if (concurrentLostNumLinkedQueue.contains(currentPackageNum)) {
                    // The int is boxed to Integer, so this removes by value. A queue has no remove
                    // by index.
                    concurrentLostNumLinkedQueue.remove(currentPackageNum);
                }
                mExpertAnalyzeNum = (mExpertAnalyzeNum + 1) % 32;

                // Only the head of the buffer is checked. Draining stops at the first head that is
                // not the next number, even if a matching frame sits further back.
                byte[] peek = concurrentDataLinkedQueue.peek();
                if (peek != null) {
                    int i = (peek[3]) & 0xff;
                    int pk = i / 8;
                    while (mExpertAnalyzeNum == pk) {
                        handleCoordDataV2Analyze(peek);
                        concurrentDataLinkedQueue.poll();
                        mExpertAnalyzeNum = (mExpertAnalyzeNum + 1) % 32;
                        peek = concurrentDataLinkedQueue.peek();
                        if (peek != null) {
                            i = (peek[3]) & 0xff;
                            pk = i / 8;
                        } else {
                            break;
                        }
                    }
                }
            } else {
                concurrentDataLinkedQueue.offer(penData);
            }
        }
    }

    //动作值：-26 落笔，-114 移动，-25 抬笔，-24 系列编码
    private synchronized void handleCoordDataV2Analyze(byte[] penData) {
        int payloadDataLength = penData[2] & 0xff;

        int lenCur = 3;
        while (lenCur < payloadDataLength) {
            int info0 = penData[lenCur++] & 0xff;
            // Counts 8 bytes per record toward offline progress. When the count passes the total,
            // the data is treated as live and the total is set to 0, which stops the counting.
            // With a total of 16, records 1 and 2 are offline and record 3 is live.
            if (offLineDataAllSize > 0 && !hoverMode) {
                int itemLength = 8;
                offLineDateCurrentSize += itemLength;
                BleLog.d("handleCoordDataV2 size: offLineDateCurrentSize" + offLineDateCurrentSize + "         offLineDataAllSize" + offLineDataAllSize);
                isOfflineData = offLineDateCurrentSize <= offLineDataAllSize ? true : false;
                if (!isOfflineData) {
                    offLineDataAllSize = 0;
                }
            }
            switch (info0 & 0x0007) {
                case 1: {//00001	笔按下
                    BleLog.d("handleCoordDataV2 size01 penDown:----->");
                    // The 7 bytes are stroke number, frame number, a 4 ms index and four
                    // little-endian seconds. The time is seconds × 1000 + index × 4 ms after the
                    // base: 100 s with index 5 gives base + 100020 ms.
                    if (!hasBytes(penData, lenCur, 7)) {
                        BleLog.d("ignore handleCoordDataV2 record truncated");
                        return;
                    }
                    strokeNum = penData[lenCur++] & 0xff;

                    mFrameNum = penData[lenCur++] & 0xff;

                    int index = penData[lenCur++] & 0xff;
                    long digit1 = penData[lenCur++] & 0xff;
                    long digit2 = (penData[lenCur++] & 0xff) << 8;
                    long digit3 = (penData[lenCur++] & 0xff) << 16;
                    long digit4 = (penData[lenCur++] & 0xff) << 24;
                    timeLong = (digit2 + digit3 + digit4 + digit1) * 1000 + index * 4;
                    try {
                        long baseTime = simpleDateFormat.parse(BASE_TIME_LONG).getTime();
                        BleLog.d("handleCoordDataV2: baseTime--->" + baseTime + "   解析timeLong" + timeLong);
                        timeLong = baseTime + timeLong;
                        String formatTime = simpleDateFormat.format(new Date(timeLong));
                        BleLog.d("handleCoordDataV2: strokeNum--->" + strokeNum + "    formatTime" + formatTime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    isPenDown = true;
                    CoordinateInfo coordinateInfo = new CoordinateInfo(-26, pageAddres, 0, 0, 0, strokeNum, timeLong, isOfflineData, offLineDataAllSize, offLineDateCurrentSize);
                    mBlePenStreamCallback.onCoordDraw(coordinateInfo);

                    break;
                }

                case 2: {//00010	系列编码
                    BleLog.d("handleCoordDataV2 size02 系列编码:");
                    // Reports -24 with the last point, force and time, then skips the record's two
                    // bytes without reading them.
                    CoordinateInfo coordinateInfo = new CoordinateInfo(-24, pageAddres, mX, mY, mForceNum, strokeNum, timeLong, isOfflineData, offLineDataAllSize, offLineDateCurrentSize);
                    mBlePenStreamCallback.onCoordDraw(coordinateInfo);
                    lenCur++;
                    lenCur++;

                    break;
                }

                case 3: {//00011	应用页地址
                    BleLog.d("handleCoordDataV2 size03 应用页地址:");
                    if (!hasBytes(penData, lenCur, 7)) {
                        BleLog.d("ignore handleCoordDataV2 record truncated");
                        return;
                    }
                    int info1 = penData[lenCur++] & 0xff;
                    int info2 = penData[lenCur++] & 0xff;
                    int info3 = penData[lenCur++] & 0xff;
                    int info4 = penData[lenCur++] & 0xff;
                    int info5 = penData[lenCur++] & 0xff;
                    int info6 = penData[lenCur++] & 0xff;
                    int info7 = penData[lenCur++] & 0xff;
                    // Packs 7 bytes into four numbers. The first is the low nibble of byte 7 with
                    // byte 6, the second the low nibble of byte 5 with byte 4, the third the high
                    // nibble of byte 2 plus byte 3 × 16, and the fourth byte 1 plus the low nibble
                    // of byte 2 × 256. Bytes 0x34, 0x12, 0x05 give third 81 and fourth 564.
                    pageAddres = String.format("%s.%s.%s.%s", String.valueOf(((info7 & 0x0f) << 8) + info6), String.valueOf(((info5 & 0x0f) << 8) + info4), String.valueOf(((info2 & 0xf0) >> 4) + (info3 << 4)), String.valueOf(info1 + ((info2 & 0x0f) << 8)));
                    BleLog.d("handleCoordDataV2   pageAddres==" + pageAddres);
                    break;
                }

                case 4: {//00100 	页内绝对地址

                    int number = (info0 >> 3) & 0x1f;
                    // A record right after the frame header (cursor at 4 once its first byte is
                    // read) is always treated as one group, whatever its count bits say.
                    if (lenCur == 4) number = 1;

                    for (int i = 0; i < number; i++) {
                        BleLog.d("handleCoordDataV2 size04 页内绝对地址次数:" + i);
                        if (!hasBytes(penData, lenCur, 6)) {
                            BleLog.d("ignore handleCoordDataV2 record truncated");
                            return;
                        }
                        // The first group was counted at the top of the loop, so only the later
                        // groups add 8 bytes each here.
                        if (i > 0 && offLineDataAllSize > 0 && !hoverMode) {
                            int itemLength = 8;
                            offLineDateCurrentSize += itemLength;
                            BleLog.d("handleCoordDataV2 size: offLineDateCurrentSize" + offLineDateCurrentSize + "         offLineDataAllSize" + offLineDataAllSize);
                            isOfflineData = offLineDateCurrentSize <= offLineDataAllSize ? true : false;
                            if (!isOfflineData) {
                                offLineDataAllSize = 0;
                            }
                        }

                        //每组6字节：力度与时间差2字节，坐标4字节
                        int info7 = penData[lenCur++] & 0xff;
                        int info8 = penData[lenCur++] & 0xff;
                        // Force has 10 bits: byte 1 plus the low two bits of byte 2 × 256. The
                        // upper six bits of byte 2 are the time step in units of 4 ms.
                        mForceNum = info7 + ((info8 & 0x03) << 8);
                        //十六进制
                        int info9 = penData[lenCur++] & 0xff;
                        int info10 = penData[lenCur++] & 0xff;
                        int info11 = penData[lenCur++] & 0xff;
                        int info12 = penData[lenCur++] & 0xff;

                        ByteBuffer byteBuffer = ByteBuffer.allocate(8);
                        // The bytes of each coordinate are swapped into a big-endian buffer, so
                        // the stream stores X and Y little-endian. Bytes 0x10, 0x02 give X =
                        // 0x0210 = 528, read unsigned.
                        byteBuffer.put(((byte) info10)).put(((byte) info9)).put(((byte) info12)).put(((byte) info11));

                        mX = byteBuffer.getShort(0) & 0xffff;
                        mY = byteBuffer.getShort(2) & 0xffff;
                        long s = (info8 >> 2) & 0x3f;
                        timeLong += s * 4;
                        String formatTime = simpleDateFormat.format(new Date(timeLong));
                        boolean penAction = false;
                        // When a point arrives with no pen-down seen and standard mode is on, that
                        // point is reported as a pen-down (-26) and isPenDown is set.
                        if (!isPenDown && !hoverMode) {
                            isPenDown = true;
                            penAction = true;

                        }
                        CoordinateInfo coordinateInfo = new CoordinateInfo(penAction ? -26 : -114, pageAddres, mX, mY, mForceNum, strokeNum, timeLong, isOfflineData, offLineDataAllSize, offLineDateCurrentSize);
                        BleLog.d("handleCoordDataV2   x=" + mX + "   y=" + mY + "    strokeNum===" + strokeNum + "   mForceNum===" + mForceNum + " formatTime" + formatTime);
                        mBlePenStreamCallback.onCoordDraw(coordinateInfo);
                    }
                    break;
                }
                case 5: {//00101	解码失败次数			5
                    int number = (info0 >> 3) & 0x1f;
                    if (lenCur == 4) number = 1;

                    // Each group holds two bytes, an error code and a time step of 4 ms. Groups
                    // are only logged and produce no callback, but they still advance timeLong and
                    // offline progress.
                    for (int i = 0; i < number; i++) {
                        BleLog.d("handleCoordDataV2 size05 解码失败次数:" + i);
                        if (!hasBytes(penData, lenCur, 2)) {
                            BleLog.d("ignore handleCoordDataV2 record truncated");
                            return;
                        }

                        if (i > 0 && offLineDataAllSize > 0 && !hoverMode) {
                            int itemLength = 8;
                            offLineDateCurrentSize += itemLength;
                            BleLog.d("handleCoordDataV2 size: offLineDateCurrentSize" + offLineDateCurrentSize + "         offLineDataAllSize" + offLineDataAllSize);
                            isOfflineData = offLineDateCurrentSize <= offLineDataAllSize ? true : false;
                            if (!isOfflineData) {
                                offLineDataAllSize = 0;
                            }
                        }
                        String errorMsg = "";
                        int info13 = penData[lenCur++] & 0xff;
                        switch (info13) {
                            case 0x01:
                                errorMsg = "解码失败(0)";
                                break;
                            case 0x02:
                                errorMsg = "解码错误(非0)";
                                break;
                            case 0x05:
                                errorMsg = "非点阵纸";
                                break;
                        }
                        long index = penData[lenCur++] & 0xff;
                        long s = 4 * index;
                        timeLong += s;
                        String formatTime = simpleDateFormat.format(new Date(timeLong));
                        BleLog.d("handleCoordDataV2   errorMsg=" + errorMsg + "    strokeNum===" + strokeNum + " formatTime" + formatTime);
                    }

                    break;
                }
                case 6: {//00110	页内相对偏移地址
                    int number = (info0 >> 3) & 0x1f;
                    if (lenCur == 4) number = 1;
                    for (int i = 0; i < number; i++) {
                        BleLog.d("handleCoordDataV2 size06 页内相对偏移地址:" + i);
                        if (!hasBytes(penData, lenCur, 4)) {
                            BleLog.d("ignore handleCoordDataV2 record truncated");
                            return;
                        }

                        if (i > 0 && offLineDataAllSize > 0 && !hoverMode) {
                            int itemLength = 8;
                            offLineDateCurrentSize += itemLength;
                            BleLog.d("handleCoordDataV2 size: offLineDateCurrentSize" + offLineDateCurrentSize + "         offLineDataAllSize" + offLineDataAllSize);
                            isOfflineData = offLineDateCurrentSize <= offLineDataAllSize ? true : false;
                            if (!isOfflineData) {
                                offLineDataAllSize = 0;
                            }
                        }
                        int info7 = penData[lenCur++] & 0xff;
                        int info8 = penData[lenCur++] & 0xff;
                        mForceNum = info7 + ((info8 & 0x03) << 8);
                        long s = (info8 >> 2) & 0x3f;
                        timeLong += s * 4;
                        String formatTime = simpleDateFormat.format(new Date(timeLong));
                        //有符号偏移量
                        int info9 = penData[lenCur++];
                        int info10 = penData[lenCur++];
                        mX += info9;
                        mY += info10;
                        boolean penAction = false;
                        if (!isPenDown && !hoverMode) {
                            isPenDown = true;
                            penAction = true;
                        }
                        CoordinateInfo coordinateInfo = new CoordinateInfo(penAction ? -26 : -114, pageAddres, mX, mY, mForceNum, strokeNum, timeLong, isOfflineData, offLineDataAllSize, offLineDateCurrentSize);
                        BleLog.d("handleCoordDataV2   x=" + mX + "   y=" + mY + "    strokeNum===" + strokeNum + "   mForceNum===" + mForceNum + " formatTime" + formatTime);
                        mBlePenStreamCallback.onCoordDraw(coordinateInfo);
                    }
                    break;
                }

                case 7: {//00111	笔抬起
                    BleLog.d("handleCoordDataV2 size07 penUp:----->");
                    // Pen-up is reported before the bytes are read, so it carries the previous
                    // stroke and time. The first two bytes form a little-endian frame total that
                    // is added to mFrameNum modulo 256. The other three bytes are only skipped.
                    if (!hasBytes(penData, lenCur, 5)) {
                        BleLog.d("ignore handleCoordDataV2 record truncated");
                        return;
                    }
                    CoordinateInfo coordinateInfo = new CoordinateInfo(-25, pageAddres, 0, 0, 0, strokeNum, timeLong, isOfflineData, offLineDataAllSize, offLineDateCurrentSize);
                    mBlePenStreamCallback.onCoordDraw(coordinateInfo);
                    isPenDown = false;

                    int info14 = penData[lenCur++] & 0xff;

                    int info15 = penData[lenCur++] & 0xff;

                    int info16 = penData[lenCur++] & 0xff;

                    int info17 = penData[lenCur++] & 0xff;

                    int info18 = penData[lenCur++] & 0xff;

                    int total = info14 + ((info15) << 8);
                    mFrameNum = (mFrameNum + total) & 0x0ff;
                    break;
                }
                default:
                    return;
            }

        }
    }


    //动作值：-26 落笔，-114 移动，-25 抬笔，-24 系列编码
    private synchronized void handleCoordDataV1(byte[] penData) {
        if (simpleDateFormat == null) {
            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS", Locale.CHINA);
        }

        int payloadDataLength = penData.length;
        if (payloadDataLength < 4) {
            BleLog.d("ignore handleCoordDataV1 payloadDataLength<4");
            return;
        }
        int payloadLength = penData[2];
        if (payloadDataLength < (payloadLength + 4)) {
            BleLog.d("ignore handleCoordDataV1 payloadDataLength<payloadLength+4");
            return;
        }

        int currentPackageNum = (penData[3] & 0xFF) >> 3;

        if ((mPackageNum + 1) % 32 != currentPackageNum) {
            BleLog.d("ignore handleCoordDataV1 lastPackageNum -->" + mPackageNum + "   currentPackageNum-->" + currentPackageNum);
        }
        if (mPackageNum == currentPackageNum) {
            BleLog.d("ignore handleCoordDataV1 mPackageNum == packageNum  重复询问" + currentPackageNum);
            return;
        }
        mPackageNum = currentPackageNum;
        int i = 3;
        while (i < payloadLength) {

            if (offLineDataAllSize > 0 && !hoverMode) {
                int itemLength = 8;
                offLineDateCurrentSize += itemLength;
                BleLog.d("handleCoordDataV1: offLineDateCurrentSize" + offLineDateCurrentSize + "         offLineDataAllSize" + offLineDataAllSize);
                isOfflineData = offLineDateCurrentSize <= offLineDataAllSize ? true : false;
                if (!isOfflineData)
                    offLineDataAllSize = 0;

            }

            switch (penData[i++] & 0x07) {
                case 1: {//00001	笔按下
                    // Pen-down holds the stroke number and four little-endian seconds, with no 4
                    // ms index as in V2.
                    if (!hasBytes(penData, i, 5)) {
                        BleLog.d("ignore handleCoordDataV1 record truncated");
                        return;
                    }
                    strokeNum = penData[i++] & 0xff;
                    //4位时间（秒）
                    long digit1 = penData[i++] & 0xff;
                    long digit2 = (penData[i++] & 0xff) << 8;
                    long digit3 = (penData[i++] & 0xff) << 16;
                    long digit4 = (penData[i++] & 0xff) << 24;
                    timeLong = (digit2 + digit3 + digit4 + digit1) * 1000;
                    try {
                        long baseTime = simpleDateFormat.parse(BASE_TIME_LONG).getTime();
                        timeLong = baseTime + timeLong;
                        String formatTime = simpleDateFormat.format(new Date(timeLong));
                        BleLog.d("handleCoordDataV1: penDown strokeNum--->" + strokeNum + "    formatTime" + formatTime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    isPenDown = true;
                    CoordinateInfo coordinateInfo = new CoordinateInfo(-26, pageAddres, 0, 0, 0, strokeNum, timeLong, isOfflineData, offLineDataAllSize, offLineDateCurrentSize);
                    mBlePenStreamCallback.onCoordDraw(coordinateInfo);

                    break;
                }
                case 2: {//00010	系列编码
                    // Skips two bytes and reports -24 with zero coordinates.
                    i += 2;
                    CoordinateInfo coordinateInfo = new CoordinateInfo(-24, pageAddres, 0, 0, 0, strokeNum, timeLong, isOfflineData, offLineDataAllSize, offLineDateCurrentSize);
                    mBlePenStreamCallback.onCoordDraw(coordinateInfo);

                    break;
                }
                case 3: {//00011	应用页地址
                    if (!hasBytes(penData, i, 7)) {
                        BleLog.d("ignore handleCoordDataV1 record truncated");
                        return;
                    }
                    int info1 = penData[i++] & 0xff;
                    int info2 = penData[i++] & 0xff;
                    int info3 = penData[i++] & 0xff;
                    int info4 = penData[i++] & 0xff;
                    int info5 = penData[i++] & 0xff;
                    int info6 = penData[i++] & 0xff;
                    int info7 = penData[i++] & 0xff;
                    pageAddres = String.format("%s.%s.%s.%s", String.valueOf(((info7 & 0x0f) << 8) + info6), String.valueOf(((info5 & 0x0f) << 8) + info4), String.valueOf(((info2 & 0xf0) >> 4) + (info3 << 4)), String.valueOf(info1 + ((info2 & 0x0f) << 8)));
                    BleLog.d("handleCoordDataV1   应用页地址 pageAddres==" + pageAddres);

                    break;
                }
                case 4: {//00100 	页内绝对地址
                    if (!hasBytes(penData, i, 7)) {
                        BleLog.d("ignore handleCoordDataV1 record truncated");
                        return;
                    }
                    rightCount += 1;
                    int info1 = penData[i++] & 0xff;
                    // The low six bits of byte 1 are the frame flag. The flag wraps from 63 back
                    // to 0, and consequent records whether it follows the previous flag.
                    int frameFlag = info1 & 0x3f;
                    //是否连续下笔
                    if (frameFlag == 0) {
                        consequent = mFrameNum == 63;
                    } else {
                        consequent = frameFlag == mFrameNum + 1;
                    }
                    mFrameNum = frameFlag;

                    //力度值
                    int forceNum = ((info1 & 0xc0) >> 6) + ((penData[i++] & 0xff) << 2);
                    long s = (penData[i++] & 0xff);
                    //十六进制
                    int info9 = penData[i++] & 0xff;
                    int info10 = penData[i++] & 0xff;
                    int info11 = penData[i++] & 0xff;
                    int info12 = penData[i++] & 0xff;

                    ByteBuffer byteBuffer = ByteBuffer.allocate(8);
                    byteBuffer.put(((byte) info10)).put(((byte) info9)).put(((byte) info12)).put(((byte) info11));

                    int valuex = byteBuffer.getShort(0) & 0xffff;
                    int valuey = byteBuffer.getShort(2) & 0xffff;
                    timeLong += s * 4;
                    String formatTime = simpleDateFormat.format(new Date(timeLong));
                    BleLog.d("handleCoordDataV1   x=" + valuex + "   y=" + valuey + "   frameNum: ==" + frameFlag + "    strokeNum===" + strokeNum + "   forceNum===" + forceNum + " formatTime" + formatTime);
                    boolean penAction = false;
                    if (!isPenDown && !hoverMode) {
                        isPenDown = true;
                        penAction = true;
                    }

                    int action = penAction ? -26 : -114;
                    CoordinateInfo coordinateInfo = new CoordinateInfo(action, pageAddres, valuex, valuey, forceNum, strokeNum, timeLong, isOfflineData, offLineDataAllSize, offLineDateCurrentSize);
                    mBlePenStreamCallback.onCoordDraw(coordinateInfo);

                    break;
                }
                case 5: {//00101	解码失败次数			5

                    if (!hasBytes(penData, i, 3)) {
                        BleLog.d("ignore handleCoordDataV1 record truncated");
                        return;
                    }
                    // Error records hold a frame flag, an error code and a time step, 3 bytes in
                    // all, and report -24 with zero coordinates.
                    int frameFlag = penData[i++] & 0x3f;
                    //是否连续下笔
                    if (frameFlag == 0) {
                        consequent = mFrameNum == 63;
                    } else {
                        consequent = frameFlag == (mFrameNum + 1);
                    }
                    mFrameNum = frameFlag;
                    errorCount += 1;
                    String errorMsg = "";
                    int info13 = penData[i++] & 0xff;
                    switch (info13) {
                        case 0x01:
                            errorMsg = "解码失败(0)";
                            break;
                        case 0x02:
                            errorMsg = "解码错误(非0)";
                            break;
                        case 0x05:
                            errorMsg = "非点阵纸";
                            break;
                    }

                    CoordinateInfo coordinateInfo = new CoordinateInfo(-24, pageAddres, 0, 0, 0, strokeNum, timeLong, isOfflineData, offLineDataAllSize, offLineDateCurrentSize);
                    mBlePenStreamCallback.onCoordDraw(coordinateInfo);
                    long index = penData[i++] & 0xff;
                    long s = 4 * index;
                    timeLong += s;
                    String formatTime2 = simpleDateFormat.format(new Date(timeLong));
                    BleLog.d("handleCoordDataV1   errorMsg=" + errorMsg + "   frameNum: ==" + frameFlag + "    strokeNum===" + strokeNum + " formatTime" + formatTime2);

                    break;
                }
                case 6://00110	页内相对偏移地址，跳过不解析
                    // Relative-offset records are skipped by their 3 bytes without being decoded.
                    i += 3;
                    break;

                case 7: {//00111	笔抬起
                    // Pen-up is reported before the length check. The 7 bytes that follow replace
                    // pageAddres, which uses the same packing as type 3.
                    CoordinateInfo coordinateInfo = new CoordinateInfo(-25, pageAddres, 0, 0, 0, strokeNum, timeLong, isOfflineData, offLineDataAllSize, offLineDateCurrentSize);
                    mBlePenStreamCallback.onCoordDraw(coordinateInfo);
                    isPenDown = false;

                    if (!hasBytes(penData, i, 7)) {
                        BleLog.d("ignore handleCoordDataV1 record truncated");
                        return;
                    }
                    int info1 = penData[i++] & 0xff;
                    int info2 = penData[i++] & 0xff;
                    int info3 = penData[i++] & 0xff;
                    int info4 = penData[i++] & 0xff;
                    int info5 = penData[i++] & 0xff;
                    int info6 = penData[i++] & 0xff;
                    int info7 = penData[i++] & 0xff;
                    pageAddres = String.format("%s.%s.%s.%s", String.valueOf(((info7 & 0x0f) << 8) + info6), String.valueOf(((info5 & 0x0f) << 8) + info4), String.valueOf(((info2 & 0xf0) >> 4) + (info3 << 4)), String.valueOf(info1 + ((info2 & 0x0f) << 8)));
                    BleLog.d("handleCoordDataV1   penUp 应用页地址pageAddres==" + pageAddres);

                    break;
                }
                default:
                    return;
            }

        }
    }

    /**
     * Only records that the pen switched to hover mode. The frame contents are not read.
     */
    private void handHoverCoordData(byte[] penData) {//悬空模式书写
        hoverMode = true;

    }

    private void handStanderCoorData(byte[] penData) {
        hoverMode = false;

    }

    /**
     * Handles the pen's 0xC2 reply during an update. It cancels the pending 200 ms resend, marks
     * the reply as received, and queues the rest of the current package from the reported index.
     * For example, with 20 commands and index 12, commands 12..19 are queued again. Each is
     * followed by a 10 ms sleep on the calling thread while it holds the handleBLEData lock.
     * mPackageList must be set.
     */
    private void handlePenExpert(byte[] penData) {

        if (penData.length < 5) {
            BleLog.d("ignore handlePenExpert payloadDataLength<5");
            return;
        }

        mHandle.removeMessages(MSG_TIME_200);
        expertNum = penData[3] & 0xff;
        if (packageCurrentItem < mPackageList.size() - 1) {
            SparseArray<String> writeDataList = mPackageList.get(packageCurrentItem);
            int writeNum = writeDataList.size();
            response = true;
            // For packages before the last, index 5 or 0x85 means nothing needs to be sent again.
            if (5 != expertNum && expertNum != 0x85) {
                for (int ii = expertNum; ii < writeNum; ii++) {
                    String value = writeDataList.get(ii);
                    Message message = mHandle.obtainMessage(MSG_WRITE_ADD, value);
                    mHandle.sendMessageDelayed(message, 1);
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

        } else {
            SparseArray<String> writeDataList = mPackageList.get(packageCurrentItem);
            int writeNum = writeDataList.size();
            response = true;
            // For the last package, only writeNum + 5 means nothing is sent again.
            if (expertNum != writeNum + 5) {
                for (int ii = expertNum; ii < writeNum; ii++) {
                    String value = writeDataList.get(ii);
                    Message message = mHandle.obtainMessage(MSG_WRITE_ADD, value);
                    mHandle.sendMessageDelayed(message, 1);
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * A result of 0x06 moves to the next package. After the last one, packageCurrentItem passes
     * the end and a restart command is sent at 100%. A result of 0x0F ends the update with code 4.
     * Any other result requests IAP again.
     */
    private void handlePenWriteResult(byte[] penData) {
        if (penData.length < 5) {
            BleLog.d("ignore handlePenWriteResult payloadDataLength<5");
            return;
        }

        int result = penData[3] & 0xff;
        if (result == 0x06) {
            if (packageCurrentItem == mPackageList.size() - 1) {
                BleLog.d("updata last package restart application");
                packageCurrentItem++;
                mBleUpdateCallback.onUpdating(4, "4、笔端重启", 100);

                restartApplication();
            } else if (packageCurrentItem < mPackageList.size() - 1) {
                packageCurrentItem++;
                writeFirmware(packageCurrentItem);
                BleLog.d("updata package position: " + packageCurrentItem);
            }

        } else if (result == 0x0F) {
            mBleUpdateCallback.onUpdateFinished(4, "OTA升级失败");

        } else {
            setPenIAP();
        }
    }

    /**
     * Always disconnects first. Then 0x06 reports success with code 0 and uploads an update log
     * when both the version and the sync number are known; anything else is failure code 4.
     */
    private void handlePenReStart(byte[] penData) {
        if (penData.length < 5) {
            BleLog.d("ignore handlePenReStart payloadDataLength<5");
            return;
        }
        disconnect(mBleDevice);
        int result = penData[3] & 0xff;
        if (result == 0x06) {
            reBootConnect = false;
            BleLog.d("OTA升级成功");
            mBleUpdateCallback.onUpdateFinished(0, "OTA升级成功");
            if (!TextUtils.isEmpty(mSoftVersion) && !TextUtils.isEmpty(mPenSyncNum)) {
                Updater.uploadUpdateLog(mSoftVersion, mPenSyncNum);
            }
        } else {
            BleLog.d("OTA升级失败");
            mBleUpdateCallback.onUpdateFinished(4, "OTA升级失败");
        }
    }

    /**
     * The pen confirmed IAP. The key and mac saved by openPenStream are read back, the pen is
     * disconnected, and reconnect mode is set. MSG_SCAN_DELAY after 1 s then cancels scanning and
     * connects to that mac.
     */
    private void handlePenIAP(byte[] penData) {

        if (penData.length < 4) {
            BleLog.d("ignore handlePenIAP payloadDataLength<4");
            return;
        }

        mBleDeviceKey = SharedPreferencesUtil.getInstance(BlePenManager.getInstance().getmContext()).getSP("bleDeviceKey");
        mBleDeviceMac = SharedPreferencesUtil.getInstance(BlePenManager.getInstance().getmContext()).getSP("bleDeviceMac");
        disconnect(mBleDevice);
        reBootConnect = true;
        mHandle.sendEmptyMessageDelayed(MSG_SCAN_DELAY, 1000);
    }

    private void handlePenName(byte[] penData) {
        if (penData == null) {
            return;
        }
        int payloadDataLength = penData.length;
        if (penData.length < 4) {
            BleLog.d("ignore handlePenName payloadDataLength<4");
            return;
        }
        StringBuilder builder = new StringBuilder();
        // Byte 2 is read signed, so only lengths from 1 to 127 lead here. The name is collected
        // from index 3 up to the CRC byte, and the IAP command is queued.
        if (penData[2] > 0) {
            for (int i = 3; i < payloadDataLength - 1; i++) {
                builder.append((char) (penData[i] & 0xff));
            }
            String penName = builder.toString();
            setPenIAP();
        }
    }

    private synchronized void handleActiveReport(byte[] penData) {
        if (!payloadFits(penData)) {
            BleLog.d("ignore handleActiveReport payloadDataLength<payloadLength+4");
            return;
        }

        // Byte 3 carries the event. A value of 4 disconnects, 5 and 8 are forwarded to
        // onWarnActiveReport, 1 is only logged, and other values are ignored.
        int warn = penData[3] & 0xff;
        switch (warn) {
            case 1: //设备启动
                BleLog.d("handleActiveReport: 设备启动");
                break;
            case 4://关闭蓝牙连接
                BleLog.d("handleActiveReport: 断开蓝牙连接");
                disconnect(mBleDevice);
                break;
            case 5:
                mBlePenStreamCallback.onWarnActiveReport((byte) 5);
                break;
            case 8:
                mBlePenStreamCallback.onWarnActiveReport((byte) 8);
                break;
            default:
                break;
        }
    }

    private void handSetSPPData(byte[] penData) {
        if (penData.length < 4) {
            BleLog.d("ignore handSetSPPData payloadDataLength<4");
            return;
        }
        // Byte 3 is forwarded as it is, through the same callback as the active reports.
        byte warn = penData[3];
        mBlePenStreamCallback.onWarnActiveReport(warn);
    }

    private void handGetPenRTC(byte[] penData) {
        // Reads four little-endian seconds after the base and reports milliseconds since the
        // epoch. Bytes 10 00 00 00 give base + 16000 ms. It also replaces the shared timeLong.
        if (!payloadFits(penData) || !hasBytes(penData, 3, 4)) {
            BleLog.d("ignore handGetPenRTC payloadDataLength<payloadLength+4");
            return;
        }
        long digit1 = penData[3] & 0xff;
        long digit2 = (penData[4] & 0xff) << 8;
        long digit3 = (penData[5] & 0xff) << 16;
        long digit4 = (penData[6] & 0xff) << 24;
        timeLong = (digit2 + digit3 + digit4 + digit1) * 1000;
        try {
            long baseTime = simpleDateFormat.parse(BASE_TIME_LONG).getTime();
            timeLong = baseTime + timeLong;
            mBlePenStreamCallback.onCurrentTime(timeLong);
            BleLog.d("handleCoordDataV1: get formatTime" + simpleDateFormat.format(new Date(timeLong)));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    private void handSetPenRTCResult(byte[] penData) {
        if (!payloadFits(penData)) {
            BleLog.d("ignore handSetPenRTCResult payloadDataLength<payloadLength+4");
            return;
        }

        int info = penData[3] & 0xff;
        if (info == 0) {
            BleLog.d("handSetPenRTCResult: 设置时间成功");
        } else {
            BleLog.d("handSetPenRTCResult: 设置时间失败");
        }
    }

    private void handDelectMemoryResult(byte[] penData) {
        if (!payloadFits(penData)) {
            BleLog.d("ignore handDelectMemoryResult payloadDataLength<payloadLength+4");
            return;
        }
        // A clear-memory reply of any content stops offline progress counting.
        offLineDataAllSize = 0;
        isOfflineData = false;
    }

    private synchronized void handPenInfoData(byte[] penData) {

        if (!payloadFits(penData)) {
            BleLog.d("ignore handleActiveReport payloadDataLength<payloadLength+4");
            return;
        }
        //数据起始位置由负载长度决定
        int j = 0;
        // The data starts at offset 3 for a payload length of 10 and at 5 for 12. Any other length
        // leaves the offset at 0, so the header bytes are read as data.
        if (penData[2] == 0x0A) {//n=10
            j = 3;
        } else if (penData[2] == 0x0C) {
            j = 5;
        }
        BleLog.d("handPenInfoData: " + HexUtil.formatHexString(penData, true));
        if (!hasBytes(penData, j, 10)) {
            BleLog.d("ignore handPenInfoData record truncated");
            return;
        }
        int i = 0;

        //当前电量
        batteryNum = penData[i++ + j] & 0xff;

        // Battery values above 100 are reported as 0.
        if (batteryNum > 100 || batteryNum < 0)
            batteryNum = 0;
        memoryNum = penData[i++ + j] & 0xff;

        //离线数据长度
        long digit1 = penData[i++ + j] & 0xff;
        long digit2 = (penData[i++ + j] & 0xff) << 8;
        long digit3 = (penData[i++ + j] & 0xff) << 16;
        long digit4 = (penData[i++ + j] & 0xff) << 24;
        offLineDataLength = (int) (digit2 + digit3 + digit4 + digit1);
        // The offline total is taken only from the first reply after the stream opened, and only
        // before any offline record has been counted. This keeps later info replies from resetting
        // progress in the middle of a stream.
        if (openFirstCMD && offLineDateCurrentSize == 0) {
            offLineDataAllSize = offLineDataLength;
        }

        //软件版本号，后两位在同一个字节的高低四位
        int sourceV2 = penData[i + j] & 0xF0;
        sourceV2 = sourceV2 >> 4;
        int sourceV3 = penData[i++ + j] & 0x0F;
        int sourceV1 = penData[i++ + j] & 0xff;

        mSoftVersion = "" + sourceV1 + "." + sourceV2 + "." + sourceV3;

        if (Integer.parseInt(mSoftVersionInteger = "" + sourceV1 + sourceV2 + sourceV3) >= 0xA0) {
            penVersion = 2;
        } else {
            penVersion = 1;
        }

        //硬件版本号
        int resource2 = penData[i + j] & 0xF0;
        resource2 = resource2 >> 4;
        int resource3 = penData[i++ + j] & 0x0F;
        int resource1 = penData[i + j] & 0xff;
        mHardVersion = "" + resource1 + "." + resource2 + "." + resource3;
        mHardVersionInteger = "" + resource1 + resource2 + resource3;
        // On the first reply from a connected pen whose joined version is not 132, an MTU is
        // requested and both callbacks follow 300 ms later. They read the fields when they run, so
        // they show whatever values are current then. All other replies report at once. Both paths
        // clear openFirstCMD.
        if (Integer.parseInt(mSoftVersionInteger) != 132 && BlePenManager.getInstance().isConnected(mBleDevice) && openFirstCMD) {
            BlePenManager.getInstance().setMtu(mBleDevice);
            mHandle.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBlePenStreamCallback.onVersionAndserialNumber(mHardVersion, mSoftVersion, mPenSyncNum);
                    mBlePenStreamCallback.onRemainBatteryAndMemory(batteryNum, memoryNum, offLineDataLength);

                }
            }, 300);
            openFirstCMD = false;

        } else {
            mBlePenStreamCallback.onVersionAndserialNumber(mHardVersion, mSoftVersion, mPenSyncNum);
            mBlePenStreamCallback.onRemainBatteryAndMemory(batteryNum, memoryNum, offLineDataLength);
            BleLog.d("handPenInfoData: batteryNum-->" + batteryNum + "   memoryNum" + memoryNum + "    offLineDataLength" + offLineDataLength);
            openFirstCMD = false;
        }
    }

    /**
     * Reports progress as writePosition × 100 / package count, so position 3 of 12 gives 25. All
     * commands of the package are queued in key order with no delay. cmdList still writes them one
     * at a time.
     */
    private void writeFirmware(int writePosition) {
        if (mPackageList != null && mPackageList.size() > 0) {
            int packageAllNum = mPackageList.size();
            mBleUpdateCallback.onUpdating(3, "3、写入固件信息:" + writePosition + "/" + packageAllNum, (writePosition * 100 / packageAllNum));

            SparseArray<String> writeDataList = mPackageList.get(writePosition);
            if (writeDataList != null) {
                int writeTotal = writeDataList.size();

                for (int i = 0; i < writeTotal; i++) {
                    String value = writeDataList.get(i);
                    Message message = mHandle.obtainMessage(MSG_WRITE_ADD, value);
                    if (mHandle != null) {
                        mHandle.sendMessageDelayed(message, 0);
                    }

                }
            }
        }
    }


    private void setBootInit() {
        // Its command starts with "0242", so writing it starts the 200 ms resend timer.
        Message message = mHandle.obtainMessage(MSG_WRITE_ADD, SET_BOOT_INIT);
        if (mHandle != null) {
            mHandle.sendMessageDelayed(message, 10);
        }
    }

    private void setPenIAP() {
        Message message = mHandle.obtainMessage(MSG_WRITE_ADD, SET_PEN_IAP);
        if (mHandle != null) {
            mHandle.sendMessageDelayed(message, 10);
        }
    }

    private void restartApplication() {
        Message message = mHandle.obtainMessage(MSG_WRITE_ADD, PEN_RESTART_APP);
        if (mHandle != null) {
            mHandle.sendMessageDelayed(message, 10);
        }
    }

    /**
     * Handles the command queue, resend timers and the reboot reconnect in message order on the
     * main thread.
     */
    class MyHandle extends Handler {

        MyHandle(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_NOTIFY_WHAT:
                    // Enables notifications with bleNotifyCallback, so openPenStream must have run
                    // first. The result arrives in onNotifySuccess or onNotifyFailure.
                    BlePenManager.getInstance().notify(mBleDevice, "0000fff0-0000-1000-8000-00805f9b34fb", "0000fff2-0000-1000-8000-00805f9b34fb", bleNotifyCallback);

                    break;
                case MSG_WRITE_ADD:
                    String info = (String) msg.obj;
                    if (cmdList != null) {
                        cmdList.add(info);
                        // Writing starts here only when the list was empty before this add. Later
                        // commands are pulled by onWriteSuccess: with A in flight, B waits until A
                        // succeeds.
                        if (cmdList.size() == 1) {
                            Message message = mHandle.obtainMessage(MSG_WRITE_EXECUTE, info);
                            sendMessageDelayed(message, 1);
                        }
                    }

                    break;
                case MSG_WRITE_EXECUTE:
                    String command = (String) msg.obj;
                    BlePenManager.getInstance().write(mBleDevice, "0000fff0-0000-1000-8000-00805f9b34fb", "0000fff3-0000-1000-8000-00805f9b34fb", HexUtil.hexStringToBytes(command), bleWriteCallback);
                    // Any command starting with "0242", SET_BOOT_INIT among them, arms a 200 ms
                    // timer. If no 0xC2 reply sets response and removes the timer by then, the
                    // same command is written again and the timer is armed again. This repeats
                    // until a reply comes.
                    if (command.startsWith("0242")) {
                        response = false;
                        Message message = mHandle.obtainMessage(MSG_TIME_200, command);
                        sendMessageDelayed(message, 200);
                    }
                    break;
                case MSG_TIME_200:
                    if (!response) {
                        String order = (String) msg.obj;
                        Message message = mHandle.obtainMessage(MSG_WRITE_EXECUTE, order);
                        sendMessageDelayed(message, 1);
                    }

                    break;
                case MSG_SCAN_DELAY:
                    // Acts only while in reconnect mode. It then cancels any scan and connects to
                    // the saved mac 500 ms later.
                    if (!reBootConnect) {
                        return;
                    } else {
                        cancelScan();
                        Message message1 = mHandle.obtainMessage(MSG_CONNECT, mBleDeviceMac);
                        sendMessageDelayed(message1, 500);
                    }
                    break;
                case MSG_CONNECT:
                    String mac = (String) msg.obj;
                    if (mac != null) {
                        BlePenManager.getInstance().connect(mac, new BleGattCallback() {
                            @Override
                            public void onStartConnect() {

                            }

                            @Override
                            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                                // Connect failures for the saved mac increase the shared count. Up
                                // to three retries follow, each a disconnect and a new attempt
                                // after 3 s; the fourth failure reports code 2.
                                if (bleDevice.getMac().equals(mBleDeviceMac)) {
                                    reBootConnectCount++;
                                    if (reBootConnectCount > 3) {
                                        mBleUpdateCallback.onUpdateFinished(2, "进入boot并重启重连失败");
                                    } else {
                                        disconnect(bleDevice);
                                        sendEmptyMessageDelayed(MSG_SCAN_DELAY, 3000);
                                    }
                                }

                            }

                            @Override
                            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                                if (mBlePenStreamCallback != null) {
                                    // Notifications are enabled 5 s after reconnecting, and
                                    // reconnect mode is kept so that onNotifySuccess sends only
                                    // the app-location command. Nothing happens if no stream
                                    // callback was ever set.
                                    sendEmptyMessageDelayed(MSG_NOTIFY_WHAT, 5000);
                                    reBootConnect = true;
                                }

                            }

                            @Override
                            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {

                                // A drop of the saved pen while in reconnect mode counts toward
                                // the same limit and schedules another scan step after 3 s.
                                if (bleDevice.getMac().equals(mBleDeviceMac)) {
                                    if (reBootConnect) {
                                        disconnect(bleDevice);
                                        reBootConnectCount++;
                                        if (reBootConnectCount > 3) {
                                            mBleUpdateCallback.onUpdateFinished(2, "进入boot并重启重连失败");
                                        } else {
                                            mHandle.sendEmptyMessageDelayed(MSG_SCAN_DELAY, 3000);

                                        }
                                    }
                                }
                            }
                        });
                    }
                    break;
            }

        }
    }
}
