/*
 * One sub-question's data as public fields. The three lists start empty, while rect,
 * subjectivesInfo and mark stay null until assigned; optionsnum defaults to 4.
 */
package com.milera.iasnative.entity;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Rect;

/**
 * 一个小题：选择题的选项ID和格子位置，或主观题的作答区域与评分框。
 */
public class Item {
    public int id;//小题的习题ID
    public int type;//题型
    public String num;//小题题号
    public double score;//分值
    public int optionsnum = 4;//选项数量
    public List<Integer> optionsIDs = new ArrayList<>();//选项ID
    public int row;//所在行，从1开始
    public int col;//第一个选项所在列，从1开始
    public Rect rect;
    public List<Rect> rects = new ArrayList<>();//选项行或作答区域
    public List<Integer> subjectives = new ArrayList<>();//每个作答区域的主观题号
    public List<SubjectItem> subjectivesInfo;//每个作答区域的总分和顺序
    public Mark mark;//评分框
}
