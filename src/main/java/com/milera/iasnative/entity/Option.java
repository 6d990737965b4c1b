/*
 * Measurements of one option cell. The constructor sets only area, rect and center; every other
 * field stays 0 or false until assigned.
 */
package com.milera.iasnative.entity;

import org.opencv.core.Point;
import org.opencv.core.Rect;

/**
 * 一个选项格的测量值。
 */
public class Option {
    public int area;//黑色像素数
    public Rect rect;
    public Point center;
    public int lightArea;
    public int darkArea;
    public int centerArea;
    public int bigCenterArea;
    public int pixMean;
    public int leftBlackMin;
    public int rightBlackMin;
    public boolean isFill;
    public boolean isReflect;

    public Option(int area, Rect rect, Point center) {
        this.area = area;
        this.rect = rect;
        this.center = center;
    }
}
