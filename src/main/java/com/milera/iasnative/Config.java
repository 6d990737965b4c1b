/*
 * Holds process-wide static settings and builds two working directories under the app's external
 * files directory. getSavePath and getLogPath each rebuild their path, store it in the matching
 * static field with a trailing slash, create the directory if it is absent and return the path.
 * Callers must invoke them before reading save_path or log_path, which stay null until then.
 */
package com.milera.iasnative;

import android.content.Context;

import java.io.File;

public class Config {
    public static String NUM_UPLOAD_HOST = "http://upload.example/server.php";
    public static int minBlurry = 15;       // 最小的模糊度，越大越模糊
    public static int pixel = 10000000;
    public static final int NO = 101351;
    public static boolean isJar = true;       //java jar 里使用加载opencv

    public static final int ANDROID_PLATFORM = 1;
    public static final int JAVA_PLATFORM = 2;
    public static final int SERVER_PLATFORM = 3;
    /**
     * Takes one of the three platform constants above and defaults to Android.
     */
    public static int platform = ANDROID_PLATFORM;       //1安卓，2 java

    public static String save_path ;         //路径尾需加'/'
    public static String log_path ;         //路径尾需加'/'

    public static String getSavePath(Context context) {
        File externalFilesDir = context.getExternalFilesDir(null);
        File dir = new File(externalFilesDir,"ias/temp/");
        save_path = dir.getAbsolutePath() + "/";
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return save_path;
    }

    public static String getLogPath(Context context) {
        File externalFilesDir = context.getExternalFilesDir(null);
        File dir = new File(externalFilesDir,"ias/log/");
        log_path = dir.getAbsolutePath() + "/";
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return log_path;
    }
}
