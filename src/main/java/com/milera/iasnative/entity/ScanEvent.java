/*
 * Event object carrying a type, status, message and delay in milliseconds, all set at
 * construction.
 */
package com.milera.iasnative.entity;

/**
 * 页面发给扫描界面的事件：type 1提示并在delayed毫秒后继续扫描，2关闭，3设置标题。
 */
public class ScanEvent {
    public int type;
    public int status;
    public String msg;
    public long delayed;

    public ScanEvent(int type, int status, String msg, long delayed) {
        this.type = type;
        this.status = status;
        this.msg = msg;
        this.delayed = delayed;
    }
}
