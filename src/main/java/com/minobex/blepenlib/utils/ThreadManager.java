/*
 * Lazily creates one fixed pool of three threads for the whole library; the lock on the getter
 * keeps two first callers from making two pools, and a fourth task waits in the pool's queue.
 */
package com.minobex.blepenlib.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The library's background threads (firmware download, log replay). */
public final class ThreadManager {

    private static ExecutorService threadPollProxy;

    private ThreadManager() {
    }

    public static synchronized ExecutorService getThreadPollProxy() {
        if (threadPollProxy == null) {
            threadPollProxy = Executors.newFixedThreadPool(3);
        }
        return threadPollProxy;
    }
}
