/*
 * Stand-in for Tencent's TBS (X5) SDK class QbSdk, a document/web engine that can't be had here.
 * Only the members this app calls. The "core" is this stand-in's own plain reader (TbsReaderView),
 * so initialising it always succeeds; as with an engine, the callbacks arrive later on the main thread.
 */
package com.tencent.smtt.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class QbSdk {
    private static volatile boolean coreInited;

    public interface PreInitCallback {
        void onCoreInitFinished();

        void onViewInitFinished(boolean isX5Core);
    }

    public static boolean isTbsCoreInited() {
        return coreInited;
    }

    public static void initX5Environment(Context context, final PreInitCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                coreInited = true;
                if (callback != null) {
                    // The view callback always reports the X5 core in use, whereas the SDK passes
                    // false when it falls back to the system WebView.
                    callback.onCoreInitFinished();
                    callback.onViewInitFinished(true);
                }
            }
        });
    }
}
