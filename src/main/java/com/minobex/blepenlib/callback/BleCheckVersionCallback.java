/*
 * Abstract listener for Updater.check, which calls it on the main thread with the response text or
 * a failure reason.
 */
package com.minobex.blepenlib.callback;

/** Receives the update server's answer to a firmware version check. */
public abstract class BleCheckVersionCallback {

    public abstract void onCheckSuccess(String result);

    public abstract void onCheckFailure(String message);
}
