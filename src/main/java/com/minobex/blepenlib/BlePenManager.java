package com.minobex.blepenlib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.minobex.blepenlib.callback.BleGattCallback;
import com.minobex.blepenlib.callback.BleNotifyCallback;
import com.minobex.blepenlib.callback.BleScanCallback;
import com.minobex.blepenlib.callback.BleWriteCallback;
import com.minobex.blepenlib.data.BleDevice;
import com.minobex.blepenlib.exception.BleException;
import com.minobex.blepenlib.security.VerifyUtil;
import com.minobex.blepenlib.utils.BleLog;
import com.minobex.blepenlib.utils.HexUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The Bluetooth LE side of the pen library: scanning, one GATT connection per pen, notifications
 * and writes. Every callback is delivered on the main thread. Nothing works before init has
 * accepted the licence.
 */
public class BlePenManager {

    private static final String SDK_VERSION = "1.0.0";
    private static final long SCAN_TIME_OUT = 10000;
    private static final int MTU = 247;
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static BlePenManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Connection> connections = new HashMap<>();
    private Context mContext;

    private ScanCallback scanCallback;
    private BleScanCallback bleScanCallback;
    private final List<BleDevice> scanResultList = new ArrayList<>();
    private final Runnable scanTimeOut = new Runnable() {
        @Override
        public void run() {
            cancelScan();
        }
    };

    private BlePenManager() {
    }

    public static synchronized BlePenManager getInstance() {
        if (instance == null) {
            instance = new BlePenManager();
        }
        return instance;
    }

    /** Checks the licence key; the library keeps the context, and so works, only when it is accepted. */
    public boolean init(Context context, byte[] key) {
        if (!VerifyUtil.checkValidate(context, key)) {
            return false;
        }
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return true;
    }

    public void enableLog(boolean enable) {
        BleLog.isPrint = enable;
    }

    public String getSdkVersion() {
        return SDK_VERSION;
    }

    public Context getmContext() {
        return mContext;
    }

    private BluetoothAdapter getAdapter() {
        if (mContext == null) {
            return null;
        }
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    /** Scans for SCAN_TIME_OUT ms; each named device is reported once by onScanning. */
    public void scan(BleScanCallback callback) {
        if (callback == null) {
            return;
        }
        cancelScan();
        BluetoothAdapter adapter = getAdapter();
        BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            callback.onScanStarted(false);
            return;
        }
        scanResultList.clear();
        bleScanCallback = callback;
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                final ScanCallback scan = this;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onFound(scan, result.getDevice());
                    }
                });
            }

            @Override
            public void onScanFailed(int errorCode) {
                BleLog.d("onScanFailed: " + errorCode);
                final ScanCallback scan = this;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (scan == scanCallback) {
                            cancelScan();
                        }
                    }
                });
            }
        };
        callback.onScanStarted(true);
        scanner.startScan(scanCallback);
        mainHandler.postDelayed(scanTimeOut, SCAN_TIME_OUT);
    }

    private void onFound(ScanCallback scan, BluetoothDevice device) {
        if (scan != scanCallback || device == null) {
            return;
        }
        BleDevice bleDevice = new BleDevice(device);
        bleScanCallback.onLeScan(bleDevice);
        if (TextUtils.isEmpty(bleDevice.getName())) {
            return;
        }
        for (BleDevice found : scanResultList) {
            if (found.getMac().equals(bleDevice.getMac())) {
                return;
            }
        }
        scanResultList.add(bleDevice);
        bleScanCallback.onScanning(bleDevice);
    }

    /** Stops a running scan, which then reports the devices it found. */
    public void cancelScan() {
        if (scanCallback == null) {
            return;
        }
        mainHandler.removeCallbacks(scanTimeOut);
        BluetoothAdapter adapter = getAdapter();
        BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
        BleScanCallback callback = bleScanCallback;
        scanCallback = null;
        bleScanCallback = null;
        callback.onScanFinished(new ArrayList<>(scanResultList));
    }

    public BleDevice mac2BleDevice(String mac) {
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            return null;
        }
        return new BleDevice(adapter.getRemoteDevice(mac));
    }

    public void connect(String mac, BleGattCallback callback) {
        BleDevice bleDevice = mac2BleDevice(mac);
        if (bleDevice == null) {
            callback.onConnectFail(null, new BleException(-1, "no device for mac " + mac));
            return;
        }
        connect(bleDevice, callback);
    }

    public void connect(BleDevice bleDevice, BleGattCallback callback) {
        callback.onStartConnect();
        if (mContext == null || bleDevice.getDevice() == null) {
            callback.onConnectFail(bleDevice, new BleException(-1, "BlePenManager is not initialised"));
            return;
        }
        Connection old = connections.remove(bleDevice.getMac());
        if (old != null) {
            old.gatt.close();
        }
        Connection connection = new Connection(bleDevice, callback);
        connections.put(bleDevice.getMac(), connection);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            connection.gatt = bleDevice.getDevice().connectGatt(mContext, false, connection, BluetoothDevice.TRANSPORT_LE);
        } else {
            connection.gatt = bleDevice.getDevice().connectGatt(mContext, false, connection);
        }
    }

    public void disconnect(String mac) {
        Connection connection = connections.get(mac);
        if (connection == null) {
            return;
        }
        connection.isActiveDisConnect = true;
        if (connection.isConnected) {
            connection.gatt.disconnect();
        } else {
            connections.remove(mac);
            connection.gatt.close();
        }
    }

    public void disconnect(BleDevice bleDevice) {
        if (bleDevice != null) {
            disconnect(bleDevice.getMac());
        }
    }

    public boolean isConnected(String mac) {
        Connection connection = mac == null ? null : connections.get(mac);
        return connection != null && connection.isConnected;
    }

    public boolean isConnected(BleDevice bleDevice) {
        return bleDevice != null && isConnected(bleDevice.getMac());
    }

    /** Switches the characteristic's notification on; its values then go to the callback. */
    public void notify(BleDevice bleDevice, String serviceUuid, String characteristicUuid, BleNotifyCallback callback) {
        Connection connection = connected(bleDevice);
        BluetoothGattCharacteristic characteristic = characteristic(connection, serviceUuid, characteristicUuid);
        BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null || !connection.gatt.setCharacteristicNotification(characteristic, true)) {
            fail(callback, "notify: characteristic " + characteristicUuid + " can not notify");
            return;
        }
        connection.notifyCallbacks.put(characteristic.getUuid(), callback);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!connection.gatt.writeDescriptor(descriptor)) {
            connection.notifyCallbacks.remove(characteristic.getUuid());
            fail(callback, "notify: descriptor write failed");
        }
    }

    public boolean stopNotify(BleDevice bleDevice, String serviceUuid, String characteristicUuid) {
        Connection connection = connected(bleDevice);
        BluetoothGattCharacteristic characteristic = characteristic(connection, serviceUuid, characteristicUuid);
        if (characteristic == null) {
            return false;
        }
        connection.notifyCallbacks.remove(characteristic.getUuid());
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        boolean stopped = connection.gatt.setCharacteristicNotification(characteristic, false);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            stopped = connection.gatt.writeDescriptor(descriptor) && stopped;
        }
        return stopped;
    }

    /** Writes one command whole; the callback hears once whether it went out. */
    public void write(BleDevice bleDevice, String serviceUuid, String characteristicUuid, byte[] data, BleWriteCallback callback) {
        Connection connection = connected(bleDevice);
        BluetoothGattCharacteristic characteristic = characteristic(connection, serviceUuid, characteristicUuid);
        if (characteristic == null || data == null) {
            fail(callback, "write: characteristic " + characteristicUuid + " not found or no data");
            return;
        }
        connection.writeCallback = callback;
        connection.writeData = data;
        characteristic.setValue(data);
        if (!connection.gatt.writeCharacteristic(characteristic)) {
            connection.writeCallback = null;
            fail(callback, "write: gatt refused " + HexUtil.formatHexString(data, true));
        }
    }

    public void setMtu(BleDevice bleDevice) {
        Connection connection = connected(bleDevice);
        if (connection != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            connection.gatt.requestMtu(MTU);
        }
    }

    private Connection connected(BleDevice bleDevice) {
        Connection connection = bleDevice == null ? null : connections.get(bleDevice.getMac());
        return connection != null && connection.isConnected ? connection : null;
    }

    private static BluetoothGattCharacteristic characteristic(Connection connection, String serviceUuid, String characteristicUuid) {
        if (connection == null) {
            return null;
        }
        BluetoothGattService service = connection.gatt.getService(UUID.fromString(serviceUuid));
        return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
    }

    private void fail(final BleNotifyCallback callback, final String description) {
        BleLog.d(description);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onNotifyFailure(new BleException(-1, description));
            }
        });
    }

    private void fail(final BleWriteCallback callback, final String description) {
        BleLog.d(description);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onWriteFailure(new BleException(-1, description));
            }
        });
    }

    /** One pen's GATT connection; the GATT callbacks may come on a binder thread and are handed to the main thread. */
    private class Connection extends BluetoothGattCallback {
        final BleDevice bleDevice;
        final BleGattCallback gattCallback;
        final Map<UUID, BleNotifyCallback> notifyCallbacks = new HashMap<>();
        BluetoothGatt gatt;
        volatile boolean isConnected;
        boolean isActiveDisConnect;
        BleWriteCallback writeCallback;
        byte[] writeData;

        Connection(BleDevice bleDevice, BleGattCallback gattCallback) {
            this.bleDevice = bleDevice;
            this.gattCallback = gattCallback;
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            BleLog.d("onConnectionStateChange: status " + status + " newState " + newState);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (connections.get(bleDevice.getMac()) != Connection.this) {
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                        if (!gatt.discoverServices()) {
                            lost(gatt, status, "discoverServices failed");
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                        lost(gatt, status, "connection state " + newState + ", status " + status);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (connections.get(bleDevice.getMac()) != Connection.this) {
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        isConnected = true;
                        gattCallback.onConnectSuccess(bleDevice, gatt, status);
                    } else {
                        gatt.disconnect();
                        lost(gatt, status, "service discovery failed, status " + status);
                    }
                }
            });
        }

        /** The link is gone: a connected pen is reported disconnected, a pending connection failed. */
        private void lost(BluetoothGatt gatt, int status, String description) {
            connections.remove(bleDevice.getMac());
            gatt.close();
            if (isConnected) {
                isConnected = false;
                gattCallback.onDisConnected(isActiveDisConnect, bleDevice, gatt, status);
            } else {
                gattCallback.onConnectFail(bleDevice, new BleException(status, description));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            final BleNotifyCallback callback = notifyCallbacks.get(descriptor.getCharacteristic().getUuid());
            if (callback == null) {
                return;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        callback.onNotifySuccess();
                    } else {
                        callback.onNotifyFailure(new BleException(status, "notify: descriptor write failed"));
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            final BleNotifyCallback callback = notifyCallbacks.get(characteristic.getUuid());
            if (callback == null || value == null) {
                return;
            }
            final byte[] data = value.clone();
            BleLog.d("onCharacteristicChanged notify: " + HexUtil.formatHexString(data, true));
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onCharacteristicChanged(data);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
            final BleWriteCallback callback = writeCallback;
            final byte[] data = writeData;
            writeCallback = null;
            if (callback == null) {
                return;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        callback.onWriteSuccess(1, 1, data);
                    } else {
                        callback.onWriteFailure(new BleException(status, "write failed"));
                    }
                }
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            BleLog.d("onMtuChanged: mtu " + mtu + ", status " + status);
        }
    }
}
