/*
 * Type-3 optional-question region as public fields; all three lists start empty and mark stays
 * null until assigned.
 */
package com.milera.iasnative.entity;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Rect;

/**
 * 选做题区域（题型3）：optionRects是各题的选涂框，与exercise同序；rects是作答区域。
 */
public class OptionTopic {
    public int type;
    public int id;//考试项ID
    public int optionWidth;
    public int optionHeight;
    public List<Rect> optionRects = new ArrayList<>();
    public List<Rect> rects = new ArrayList<>();
    public Mark mark;//评分框
    public List<Exercise> exercise = new ArrayList<>();
}
