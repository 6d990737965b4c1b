/*
 * Score-box geometry as public fields, all unset until assigned.
 */
package com.milera.iasnative.entity;

import org.opencv.core.Rect;

/**
 * 手写分数框：rect是框所在区域，total是数字位数，width、height是一位数字格的大小。
 */
public class Mark {
    public Rect rect;
    public int total;
    public int width;
    public int height;
}
