/*
 * Creates a DelegateLastClassLoader that searches its own dex path before the given parent loader.
 */
package com.hw.hanvonpentech;

import dalvik.system.DelegateLastClassLoader;

public final class DelegateLoaders {
    public static DelegateLastClassLoader newDelegateLoader(String dexPath, ClassLoader classLoader) {
        return new DelegateLastClassLoader(dexPath, classLoader);
    }
}
