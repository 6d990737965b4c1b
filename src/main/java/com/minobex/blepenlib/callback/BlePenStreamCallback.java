/*
 * Abstract listener for the pen's reports once its stream is open: each pen event as a
 * CoordinateInfo, version and serial number, battery and memory, warnings and the pen's clock.
 */
package com.minobex.blepenlib.callback;

import com.minobex.blepenlib.data.CoordinateInfo;

/** Receives what the pen reports once its stream is open. */
public abstract class BlePenStreamCallback {

    public abstract void onOpenPenStreamStatus(boolean isOpen, String message);

    public abstract void onCoordDraw(CoordinateInfo coordinateInfo);

    public abstract void onVersionAndserialNumber(String hardVersion, String softVersion, String serialNumber);

    public abstract void onRemainBatteryAndMemory(int remainBattery, int remainMemory, int offLineDataLength);

    public abstract void onWarnActiveReport(int warn);

    public abstract void onCurrentTime(long currentTime);
}
