/*
 * Writes the given color mode straight into the colorMode field of a Configuration object.
 */
package com.hw.hanvonpentech;

import android.content.res.Configuration;

public final class ConfigColorHelper {
    public static void setColorMode(Configuration configuration, int colorMode) {
        configuration.colorMode = colorMode;
    }
}
