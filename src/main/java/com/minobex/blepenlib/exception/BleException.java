/*
 * Value object handed to failure callbacks; it does not extend Throwable, so it cannot be thrown
 * and is only passed on and read through getDescription or toString.
 */
package com.minobex.blepenlib.exception;

/** Why a Bluetooth operation failed: the GATT status (-1 where there is none) and a description. */
public class BleException {

    private final int code;
    private final String description;

    public BleException(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "BleException { code=" + code + ", description='" + description + "' }";
    }
}
