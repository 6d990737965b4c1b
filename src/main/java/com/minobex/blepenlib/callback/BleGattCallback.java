/*
 * Abstract listener for one connection: a start, then either a failure carrying a BleException or
 * success with the open BluetoothGatt and its status, and later a disconnect with its
 * isActiveDisConnected flag.
 */
package com.minobex.blepenlib.callback;

import android.bluetooth.BluetoothGatt;

import com.minobex.blepenlib.data.BleDevice;
import com.minobex.blepenlib.exception.BleException;

/** Receives the state of one connection, on the main thread. */
public abstract class BleGattCallback {

    public abstract void onStartConnect();

    public abstract void onConnectFail(BleDevice bleDevice, BleException exception);

    public abstract void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status);

    public abstract void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status);
}
