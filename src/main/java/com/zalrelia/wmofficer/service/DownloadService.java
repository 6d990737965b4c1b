/*
 * A bound Service whose onBind starts an asynchronous OkHttp download to a file named from the
 * Intent's extras, then returns a binder that exposes the service itself. Progress goes through
 * publish, which keeps the latest value so that a listener set after the download began gets it at
 * once. The values reported are 0 at the start, the done/total fraction while writing, and 2 once
 * the file is complete. Failures report nothing, and destroying the service cancels the call.
 */
package com.zalrelia.wmofficer.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;

import com.zalrelia.wmofficer.utils.Constant;
import com.zalrelia.wmofficer.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 文档下载服务：绑定时把 download_url 下载到 文档目录/download_tmp+download_md5，
 * 下载中回调 0..1 的进度，下载完成回调 2。
 */
public class DownloadService extends Service {
    private static final String TAG = "imooc";

    public interface OnProgressListener {
        void onProgress(float rate);
    }

    public class DownloadBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    private final DownloadBinder binder = new DownloadBinder();
    private final OkHttpClient client = new OkHttpClient();
    private OnProgressListener onProgressListener;
    /**最近一次的进度，监听器设置得晚时补发；小于0表示还没有进度*/
    private float lastRate = -1;
    private Call call;

    @Override
    public IBinder onBind(Intent intent) {
        String url = intent.getStringExtra("download_url");
        String dir = Environment.getExternalStorageDirectory().getPath() + Constant.tbsReaderTemp;
        File target = new File(dir, intent.getStringExtra("download_tmp") + intent.getStringExtra("download_md5"));
        download(url, target);
        return binder;
    }

    public void setOnProgressListener(OnProgressListener listener) {
        float rate;
        // The listener is swapped and the last rate read under one lock, and the listener is
        // called outside it.
        synchronized (this) {
            onProgressListener = listener;
            rate = lastRate;
        }
        if (listener != null && rate >= 0) {
            listener.onProgress(rate);
        }
    }

    /**
     * Runs on OkHttp's callback thread, so listeners are called there and not on the main thread;
     * calling them outside the lock keeps a slow listener from blocking setOnProgressListener.
     */
    private void publish(float rate) {
        OnProgressListener listener;
        synchronized (this) {
            lastRate = rate;
            listener = onProgressListener;
        }
        if (listener != null) {
            listener.onProgress(rate);
        }
    }

    private void download(String url, final File target) {
        call = client.newCall(new Request.Builder().url(url).build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure is only logged, so a listener just sees the rate stop.
                LogUtil.e(TAG, "下载失败：" + e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the body on every path, including the early return
                // below.
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        LogUtil.e(TAG, "下载失败：" + response.code());
                        return;
                    }
                    // The folder is created first, because FileOutputStream does not create
                    // missing parent directories.
                    target.getParentFile().mkdirs();
                    // -1 when the server sends no length; then only 0 and 2 are published.
                    long total = body.contentLength();
                    long done = 0;
                    publish(0);
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(target)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            done += n;
                            if (total > 0) {
                                // 3 MB done of 4 MB publishes 0.75; casting to float first keeps
                                // the fraction.
                                publish((float) done / total);
                            }
                        }
                    }
                    // 2 lies outside the 0..1 range of fractions, which lets a listener tell
                    // completion apart from progress.
                    publish(2);//下载完成
                } catch (IOException e) {
                    LogUtil.e(TAG, "下载失败：" + e);
                    // The partly written file is deleted, so no truncated document is left under
                    // the target name.
                    target.delete();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // call is null if the service is destroyed without ever having been bound.
        if (call != null) {
            call.cancel();
        }
    }
}
