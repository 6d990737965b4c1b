/*
 * Type-2 region as public fields, with an exercise list that starts empty.
 */
package com.milera.iasnative.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 非选择题区域（题型2）：各小题的选项行或作答区域在item.rects里。
 */
public class Topic {
    public int type;
    public int optionWidth;
    public int optionHeight;
    public List<Exercise> exercise = new ArrayList<>();
}
