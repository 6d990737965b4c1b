/*
 * Wraps the shared BlePenStreamManager instance to initialize the pen library with a key, scan for
 * pens after a location permission check, and connect or disconnect a pen. Library callbacks are
 * turned into calls on the app's ScanListener and ConnectListener. The class keeps no state of its
 * own, and every call goes through the same manager instance.
 */
package com.minobex.mydigitalpen;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.minobex.blepenlib.BlePenStreamManager;
import com.minobex.blepenlib.callback.BleGattCallback;
import com.minobex.blepenlib.callback.BleScanCallback;
import com.minobex.blepenlib.data.BleDevice;
import com.minobex.blepenlib.exception.BleException;
import com.minobex.mydigitalpen.listener.PermissionListener;
import com.minobex.mydigitalpen.utils.XPermission;

import java.util.List;

public class DigitalpenUtil {

    /**
     * Each connection reports to the listener given with its own connect call.
     */
    private static void connect(BleDevice bleDevice, ConnectListener listener){
        // onStartConnect does nothing, so the listener only hears about failure, success and
        // disconnection. Any disconnect, active or not, is reported as discon().
        BleGattCallback bleGattCallback=new BleGattCallback() {
            @Override
            public void onStartConnect() {

            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                listener.fail();
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt bluetoothGatt, int status) {
                listener.success();

            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt bluetoothGatt, int status) {

                listener.discon();
            }
        };
        BlePenStreamManager.getInstance().connect(bleDevice,bleGattCallback);
    }

    public static void connectPen(BleDevice bleDevice, ConnectListener listener){
        // The memory cache is cleared on every call, even when the pen is already connected.
        BlePenStreamManager.getInstance().clearMemoryCache();
        boolean isCon = BlePenStreamManager.getInstance().isConnected(bleDevice);
        if(!isCon){
            // Any running scan is stopped before the connect attempt begins.
            BlePenStreamManager.getInstance().cancelScan();
            connect(bleDevice,listener);
        }else{
            // Already connected: success is reported at once on the calling thread.
            listener.success();

        }
    }


    public static void disconnect(BleDevice bleDevice){
        // A disconnect is only requested when the manager reports the device as connected.
        // Otherwise the call does nothing.
        boolean isCon = BlePenStreamManager.getInstance().isConnected(bleDevice);
        if(isCon){
         BlePenStreamManager.getInstance().disconnect(bleDevice);
        }
    }




    public static boolean initDigitalpen(Context context,byte[] key) {

        // Returns false as soon as library init with this key fails. Logging is only turned on
        // after init succeeds.
        boolean init = BlePenStreamManager.getInstance().init(context,key);
        if (!init) {
            return false;
        }
        BlePenStreamManager.getInstance().enableLog(true) ;
        return true;
    }

    public static void scan(Activity activity,ScanListener mlistener){
        // The scan starts only once the coarse location permission is granted. If it is refused,
        // the denied permission's name goes to onError and no scan runs.
        new XPermission(activity).permissions(Manifest.permission.ACCESS_COARSE_LOCATION).request(new PermissionListener() {
            @Override
            public void onSucceed() {
                startScan(mlistener);
            }

            @Override
            public void onFailed(String permission) {
                mlistener.onError(permission);
            }
        });
    }

    public static void setTranslate(Activity activity){
        // Android applies this transition only when it is called right after startActivity or
        // finish.
        activity.overridePendingTransition(R.anim.bottom_in,R.anim.bottom_silent);
    }


    private static void startScan(ScanListener mlistener){
        BleScanCallback callback=new BleScanCallback() {
            // The success flag is ignored, so a scan that fails to start is never reported to the
            // listener.
            @Override
            public void onScanStarted(boolean success) {
            }

            @Override
            public void onLeScan(BleDevice bleDevice) {
                super.onLeScan(bleDevice);

            }

            // Each device is passed on as soon as it is found. onScanFinished then hands over the
            // full result list once.
            @Override
            public void onScanning(BleDevice bleDevice) {

                mlistener.onScanList(bleDevice);
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                mlistener.onFinishList(scanResultList);
            }
        };
        BlePenStreamManager.getInstance().scan(callback);

    }

    public static void stopScan(){
        BlePenStreamManager.getInstance().cancelScan();
    }

}
