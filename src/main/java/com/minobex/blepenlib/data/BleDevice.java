/*
 * Wraps a BluetoothDevice so it can be passed between screens as a Parcelable. writeToParcel
 * writes only the wrapped device, and the Parcel constructor reads it back with the platform class
 * loader. Both sides must therefore keep the same single field in the same order.
 */
package com.minobex.blepenlib.data;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/** A pen found by a scan or named by its MAC address; it travels in an Intent. */
public class BleDevice implements Parcelable {

    private final BluetoothDevice mDevice;

    public BleDevice(BluetoothDevice device) {
        mDevice = device;
    }

    protected BleDevice(Parcel in) {
        mDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public String getName() {
        // The getters all tolerate a null device, returning null here and an empty key from
        // getKey.
        return mDevice == null ? null : mDevice.getName();
    }

    public String getMac() {
        return mDevice == null ? null : mDevice.getAddress();
    }

    /** The name and the MAC address together. */
    public String getKey() {
        return mDevice == null ? "" : getName() + getMac();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mDevice, flags);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so describeContents reports 0.
        return 0;
    }

    public static final Creator<BleDevice> CREATOR = new Creator<BleDevice>() {
        @Override
        public BleDevice createFromParcel(Parcel in) {
            return new BleDevice(in);
        }

        @Override
        public BleDevice[] newArray(int size) {
            return new BleDevice[size];
        }
    };
}
