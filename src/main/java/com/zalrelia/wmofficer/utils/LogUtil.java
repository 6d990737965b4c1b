/*
 * Wraps Android's Log behind one switch: each method forwards to Log only when IS_SHOW is true, so
 * all output is suppressed while it stays false. Single-argument overloads use the fixed tag
 * "LOG", and two-argument ones use the caller's tag.
 */
package com.zalrelia.wmofficer.utils;

import android.util.Log;

public final class LogUtil {

    private LogUtil() {
    }

    private static final String TAG = "LOG";
    /**
     * Setting this to true enables all eight methods at once.
     */
    private static final Boolean IS_SHOW = false;

    public static void i(String msg) {
        if (IS_SHOW) {
            Log.i(TAG, msg);
        }
    }

    public static void e(String msg) {
        if (IS_SHOW) {
            Log.e(TAG, msg);
        }
    }

    public static void d(String msg) {
        if (IS_SHOW) {
            Log.d(TAG, msg);
        }
    }

    public static void v(String msg) {
        if (IS_SHOW) {
            Log.v(TAG, msg);
        }
    }

    public static void i(String tag,String msg) {
        if (IS_SHOW) {
            Log.i(tag, msg);
        }
    }

    public static void e(String tag,String msg) {
        if (IS_SHOW) {
            Log.e(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (IS_SHOW) {
            Log.d(tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (IS_SHOW) {
            Log.v(tag, msg);
        }
    }
}
