/*
 * Abstract listener for one scan; onLeScan has an empty body, so a subclass overrides it only when
 * it wants every advertisement, while the other three must be written.
 */
package com.minobex.blepenlib.callback;

import com.minobex.blepenlib.data.BleDevice;

import java.util.List;

/**
 * Receives the events of one scan: its start, every advertisement (onLeScan), each newly found
 * named device (onScanning) and the devices found when the scan ends.
 */
public abstract class BleScanCallback {

    public abstract void onScanStarted(boolean success);

    public void onLeScan(BleDevice bleDevice) {
    }

    public abstract void onScanning(BleDevice bleDevice);

    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
