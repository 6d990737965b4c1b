/*
 * Process-wide wrapper around one private SharedPreferences file; getInstance hands out a single
 * object tied to the application context, and writes go through apply.
 */
package com.minobex.blepenlib.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** The library's own preferences: the last pen's key and MAC, kept for the firmware update's reconnect. */
public final class SharedPreferencesUtil {

    private static final String NAME = "blepenlib";
    private static SharedPreferencesUtil instance;

    private final Context context;
    private final SharedPreferences preferences;

    private SharedPreferencesUtil(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SharedPreferencesUtil getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Using the application context means no Activity is held; the instance is rebuilt only
        // when a different context arrives.
        if (instance == null || instance.context != app) {
            instance = new SharedPreferencesUtil(app);
        }
        return instance;
    }

    public void putSP(String key, String value) {
        // apply writes to disk in the background, so reading the value straight back is served
        // from memory.
        preferences.edit().putString(key, value).apply();
    }

    public String getSP(String key) {
        // A missing key reads as an empty string.
        return preferences.getString(key, "");
    }
}
