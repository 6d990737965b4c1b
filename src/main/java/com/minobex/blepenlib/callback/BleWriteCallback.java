/*
 * Abstract listener for one written command: success gives current and total counts with the bytes
 * just written, failure gives a BleException.
 */
package com.minobex.blepenlib.callback;

import com.minobex.blepenlib.exception.BleException;

/** Receives the result of one written command, on the main thread. */
public abstract class BleWriteCallback {

    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
