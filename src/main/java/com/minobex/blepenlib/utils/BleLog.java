/*
 * Gates android.util.Log debug output behind the public isPrint switch, under one tag; null
 * messages are dropped.
 */
package com.minobex.blepenlib.utils;

import android.util.Log;

/** The library's debug log, off until BlePenManager.enableLog(true). */
public final class BleLog {

    public static boolean isPrint = false;
    private static final String TAG = "BlePenLib";

    private BleLog() {
    }

    public static void d(String msg) {
        if (isPrint && msg != null) {
            Log.d(TAG, msg);
        }
    }
}
