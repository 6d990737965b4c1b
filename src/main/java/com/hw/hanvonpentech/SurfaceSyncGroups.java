package com.hw.hanvonpentech;

import android.window.SurfaceSyncGroup;

/**
 * Creates a SurfaceSyncGroup that carries the given name string.
 */
public final class SurfaceSyncGroups {
    public static SurfaceSyncGroup newSyncGroup(String name) {
        return new SurfaceSyncGroup(name);
    }
}
