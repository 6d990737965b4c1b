package com.hw.hanvonpentech;

import android.view.SurfaceControl;

/**
 * Creates a new, empty SurfaceControl.Transaction for callers to fill and then apply.
 */
public final class SurfaceTransactions {
    public static SurfaceControl.Transaction newTransaction() {
        return new SurfaceControl.Transaction();
    }
}
