/*
 * Abstract listener for a firmware update: one start, then steps each with a message and a
 * progress, then a result code and message.
 */
package com.minobex.blepenlib.callback;

/** Receives the steps of a firmware update. */
public abstract class BleUpdateCallback {

    public abstract void onUpdateStart();

    public abstract void onUpdating(int step, String message, int progress);

    public abstract void onUpdateFinished(int result, String message);
}
