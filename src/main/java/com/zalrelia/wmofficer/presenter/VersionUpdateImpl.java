/*
 * Single-method interface; the implementing screen owns the service binding that follows.
 */
package com.zalrelia.wmofficer.presenter;

/**
 * 由需要下载文档的界面实现：VersionUpdate.checkVersion 把下载地址和文件名交给它去绑定下载服务。
 */
public interface VersionUpdateImpl {
    void bindService(String url, String name);
}
