/*
 * Abstract listener for Updater.downloadAndUnzip: on the main thread, onDownLoading gets each new
 * whole percent, then onDownLoadFinished is called once with the packet list.
 */
package com.minobex.blepenlib.callback;

import android.util.SparseArray;

import java.util.ArrayList;

/**
 * Receives the download of a firmware package: its progress, then its packets (one SparseArray of
 * hex commands per packet), or null when the download or the unzip failed.
 */
public abstract class BleDownLoadCallback {

    public abstract void onDownLoading(int progress);

    public abstract void onDownLoadFinished(ArrayList<SparseArray<String>> dataList);
}
