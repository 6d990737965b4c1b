/*
 * Describes one type-1 choice region as public fields, which fits JsonUtils' field-by-field
 * mapping. Both lists start empty rather than null, so callers can iterate over them or append to
 * them without null checks.
 */
package com.milera.iasnative.entity;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Point;
import org.opencv.core.Rect;

/**
 * 选择题区域（题型1）的识别规则：一行定位黑块，其下是按orderType排列的选项格。
 * rect是区域在卡上的位置，blockPiecesRect和bPoints是区域内的坐标。
 */
public class Choice {
    public int type;
    public Rect rect;//选择题区域
    public Rect blockPiecesRect;//定位黑块所在区域
    public List<Point> bPoints = new ArrayList<>();//定位黑块的参考中心
    public int optionCount;//定位黑块数量，即选项的列数
    public int itemCount;//每行的小题数
    public int total;//小题总数
    public int orderType;//1竖排，2、3混排
    public int optionWidth;
    public int optionHeight;
    public int optionHSpace;//选项横向间距
    public int optionVSpace;//选项纵向间距
    public int blockPieceOptionSpace;//黑块与第一行选项的间距
    public int groupItemCount;//每组小题数
    public int groupVSpace;//组间距
    public List<Exercise> exercise = new ArrayList<>();
}
