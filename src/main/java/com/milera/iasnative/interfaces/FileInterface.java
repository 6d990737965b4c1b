/*
 * Platform hooks for the model bytes, native library loading and the core thread count.
 */
package com.milera.iasnative.interfaces;

/**
 * 平台相关的文件和运行环境：数字模型、本地库和线程数。
 */
public interface FileInterface {

    byte[] readGraph();

    void loadLibrary(String libraryName);

    int coreThreadSize();
}
