/*
 * Abstract listener for one characteristic's notifications: one success or failure when they are
 * switched on, then the raw bytes of every change.
 */
package com.minobex.blepenlib.callback;

import com.minobex.blepenlib.exception.BleException;

/** Receives the result of switching a notification on, then each notified value, on the main thread. */
public abstract class BleNotifyCallback {

    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
