/*
 * Holds one scan-screen action code, set at construction.
 */
package com.milera.iasnative.entity;

/**
 * 扫描界面的操作：1返回，2提交，3来电。
 */
public class ClickEvent {
    public int action;

    public ClickEvent(int action) {
        this.action = action;
    }
}
