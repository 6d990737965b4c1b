/*
 * Holds the read-storage permission name as a string constant.
 */
package com.milera.wmketang3;

public final class Manifest {
    public static final class permission {
        /**
         * 读sd卡
         */
        public static final String READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE";
    }
}
