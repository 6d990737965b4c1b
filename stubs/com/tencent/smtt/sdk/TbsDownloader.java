/*
 * Stand-in for Tencent's TBS (X5) SDK class TbsDownloader, which fetches the engine's core. The
 * stand-in's core (its plain reader) ships with the app, so there is never a core to download.
 */
package com.tencent.smtt.sdk;

import android.content.Context;

public class TbsDownloader {
    /** Asks for the core build served outside mainland China. */
    public static final boolean DOWNLOAD_OVERSEA_TBS = false;

    public static boolean needDownload(Context context, boolean oversea) {
        return false;
    }

    public static boolean isDownloading() {
        return false;
    }

    public static void startDownload(Context context) {
    }
}
