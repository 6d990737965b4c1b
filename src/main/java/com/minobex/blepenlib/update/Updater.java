/*
 * Runs the three HTTP calls on ThreadManager's pool and posts every callback to the main thread
 * through one Handler. check and downloadAndUnzip each make a blocking GET on a pool thread.
 * downloadAndUnzip buffers the whole body in memory while posting percent progress, then splits
 * the zip into packets. uploadUpdateLog only logs its result, and the shared client and Handler
 * need no setup call first.
 */
package com.minobex.blepenlib.update;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.minobex.blepenlib.callback.BleCheckVersionCallback;
import com.minobex.blepenlib.callback.BleDownLoadCallback;
import com.minobex.blepenlib.utils.BleLog;
import com.minobex.blepenlib.utils.ThreadManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The firmware update path: asks the update server for a newer firmware, downloads and unzips it
 * into packets of hex commands, and reports a finished update. The server is the fixed address
 * that BlePenStreamManager.checkVersion names.
 */
public final class Updater {

    private static final String UPDATE_LOG_URL = "http://203.0.113.10:83/Main/UpdateLog";

    /**
     * One client serves every call, so they share its connection pool; its execute calls block,
     * which is why each one runs inside a pool task.
     */
    private static final OkHttpClient client = new OkHttpClient();
    /**
     * Bound to the main looper, so callbacks run on the UI thread whichever pool thread finished
     * the work.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Updater() {
    }

    /** Hands the server's answer to the version query on, or why it failed. */
    public static void check(final String url, final BleCheckVersionCallback callback) {
        ThreadManager.getThreadPollProxy().execute(new Runnable() {
            @Override
            public void run() {
                try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                    // The body is read here on the pool thread because try-with-resources closes
                    // the response when this block ends, before the posted runnable runs.
                    final String body = response.body() == null ? "" : response.body().string();
                    final boolean ok = response.isSuccessful();
                    final int code = response.code();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (ok) {
                                callback.onCheckSuccess(body);
                            } else {
                                // A non-2xx answer is reported by its status alone, for example
                                // "HTTP 404"; the body read above is then dropped.
                                callback.onCheckFailure("HTTP " + code);
                            }
                        }
                    });
                } catch (final IOException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A network failure is reported by the exception's toString, so the
                            // message carries its class name.
                            callback.onCheckFailure(e.toString());
                        }
                    });
                }
            }
        });
    }

    /**
     * Downloads the firmware zip and reads each file in it as one packet: one hex command a line,
     * in the order of its lines. Null goes to the callback when anything fails.
     */
    public static void downloadAndUnzip(final String url, final BleDownLoadCallback callback) {
        ThreadManager.getThreadPollProxy().execute(new Runnable() {
            @Override
            public void run() {
                // Stays null unless unzip succeeds, so an HTTP error, a missing body and an
                // IOException all reach the callback as null; a zip with no file entries gives an
                // empty list instead.
                ArrayList<SparseArray<String>> packets = null;
                try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                    ResponseBody body = response.body();
                    if (response.isSuccessful() && body != null) {
                        // download returns only after the whole body is read, and all posts go
                        // through the same main Handler in order, so every onDownLoading runs
                        // before onDownLoadFinished.
                        packets = unzip(new ByteArrayInputStream(download(body, callback)));
                    }
                } catch (IOException e) {
                    BleLog.d("downloadAndUnzip failed: " + e);
                }
                // A final copy, because the anonymous runnable can capture only effectively final
                // locals.
                final ArrayList<SparseArray<String>> result = packets;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onDownLoadFinished(result);
                    }
                });
            }
        });
    }

    /** Tells the server that the pen with this serial number now runs this firmware version. */
    public static void uploadUpdateLog(final String softVersion, final String penSyncNum) {
        ThreadManager.getThreadPollProxy().execute(new Runnable() {
            @Override
            public void run() {
                // The query builder percent-encodes both values before they are sent.
                HttpUrl url = HttpUrl.get(UPDATE_LOG_URL).newBuilder()
                        .addQueryParameter("version", softVersion)
                        .addQueryParameter("pensn", penSyncNum)
                        .build();
                try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                    // Only the status code is logged; no callback tells the caller whether the
                    // server accepted the report.
                    BleLog.d("uploadUpdateLog: " + response.code());
                } catch (IOException e) {
                    BleLog.d("uploadUpdateLog failed: " + e);
                }
            }
        });
    }

    private static byte[] download(ResponseBody body, final BleDownLoadCallback callback) throws IOException {
        // contentLength is -1 when the server sends no length, and then progress stays at 0
        // throughout.
        long total = body.contentLength();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        InputStream in = body.byteStream();
        int read;
        // Starting at -1 makes the first chunk always post, even at 0%.
        int lastProgress = -1;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            // 8192 bytes read of 20000 gives 819200 / 20000 = 40, cut to a whole percent.
            final int progress = total > 0 ? (int) (out.size() * 100 / total) : 0;
            // Only a change of whole percent posts, so there is at most one post per percent value
            // instead of one per 8 KB read.
            if (progress != lastProgress) {
                lastProgress = progress;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onDownLoading(progress);
                    }
                });
            }
        }
        return out.toByteArray();
    }

    private static ArrayList<SparseArray<String>> unzip(InputStream in) throws IOException {
        ArrayList<SparseArray<String>> packets = new ArrayList<>();
        // Closing the ZipInputStream also closes the ByteArrayInputStream under it.
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                SparseArray<String> packet = new SparseArray<>();
                // The reader is never closed, because closing it would close the zip stream and
                // end the loop over entries; it stops at each entry's end because the zip stream
                // reports end of stream there.
                BufferedReader reader = new BufferedReader(new InputStreamReader(zip, "US-ASCII"));
                String line;
                while ((line = reader.readLine()) != null) {
                    if (!line.trim().isEmpty()) {
                        // Blank lines are skipped and the rest are trimmed, so keys run 0, 1, 2
                        // without gaps and keep the command order.
                        packet.put(packet.size(), line.trim());
                    }
                }
                // Packets follow the order of the entries in the zip; directories produce none.
                packets.add(packet);
            }
        }
        return packets;
    }
}
