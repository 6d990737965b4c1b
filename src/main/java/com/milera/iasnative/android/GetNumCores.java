/*
 * Reports the number of processors the Java runtime sees.
 */
package com.milera.iasnative.android;

/**
 * CPU核数。
 */
public class GetNumCores {

    public int getNumCores() {
        return Runtime.getRuntime().availableProcessors();
    }
}
