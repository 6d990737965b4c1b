/*
 * Rescales an activity's display metrics so that layouts are sized against a fixed 320-unit screen
 * width. The application's original density and scaled density are kept in static fields, and each
 * call derives the activity's new values from them.
 */
package com.zalrelia.wmofficer.utils;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class DensityUtil {
    private static float appDensity;
    private static float appScaleDensity;
    private static float STAND_WIDTH = 320;

    public static void setDensity(final Application application, Activity activity) {
        DisplayMetrics appDisplayMetrics = application.getResources().getDisplayMetrics();

        // System values are captured, and the font-scale listener registered, only on the first
        // call; later calls reuse them.
        if (appDensity == 0) {
            appDensity = appDisplayMetrics.density;
            appScaleDensity = appDisplayMetrics.scaledDensity;

            application.registerComponentCallbacks(new ComponentCallbacks() {
                @Override
                public void onConfigurationChanged(Configuration newConfig) {
                    if (newConfig != null && newConfig.fontScale > 0) {
                        appScaleDensity = application.getResources().getDisplayMetrics().scaledDensity;
                    }
                }

                @Override
                public void onLowMemory() {

                }
            });
        }

        // For a 1080-pixel-wide screen, density becomes 1080 / 320 = 3.375, so 320 units span the
        // full width.
        float targetDensity = appDisplayMetrics.widthPixels / STAND_WIDTH;
        // Keeps the user's font scale: if the system scaled density is 3.3 over a density of 3.0,
        // text uses 3.375 × 1.1.
        float targetScaleDensity = targetDensity * (appScaleDensity / appDensity);

        DisplayMetrics activityDisplayMetrics = activity.getResources().getDisplayMetrics();
        activityDisplayMetrics.density = targetDensity;
        // 160 dpi is Android's baseline, where one density unit is one pixel; 3.375 gives 540
        // after the int cast truncates.
        activityDisplayMetrics.densityDpi = (int) (160 * targetDensity);
        activityDisplayMetrics.scaledDensity = targetScaleDensity;
    }
}
