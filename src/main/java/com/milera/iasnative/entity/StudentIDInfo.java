/*
 * Student-number region layout as public fields, with both rectangles null until assigned.
 */
package com.milera.iasnative.entity;

import org.opencv.core.Rect;

/**
 * 考号区域：type 0为涂卡格（total列，每列0-9），type 1为条形码。
 */
public class StudentIDInfo {
    public int type;
    public Rect rect;
    public Rect blockPiecesRect;//定位黑块所在区域，rect内的坐标
    public int total;//考号位数
    public int optionWidth;
    public int optionHeight;
    public int optionHSpace;
    public int optionVSpace;
    public int blockPieceOptionSpace;
}
