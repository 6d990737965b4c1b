/*
 * Plain callback interface for a scan: one call per pen found, one with the final list, or an
 * error text instead.
 */
package com.minobex.mydigitalpen;

import com.minobex.blepenlib.data.BleDevice;

import java.util.List;

/** Hears each pen a scan finds, the list when it ends, or why it could not start (DigitalpenUtil.scan). */
public interface ScanListener {

    void onScanList(BleDevice device);

    void onFinishList(List<BleDevice> devices);

    void onError(String description);
}
