/*
 * Starts a WindowInsets.Builder seeded with the values of an existing WindowInsets instance.
 */
package com.hw.hanvonpentech;

import android.view.WindowInsets;

public final class InsetsBuilders {
    public static WindowInsets.Builder newBuilder(WindowInsets windowInsets) {
        return new WindowInsets.Builder(windowInsets);
    }
}
