/*
 * Status and message of one choice region's reading, plus isReflect and an answer list that starts
 * empty.
 */
package com.milera.iasnative.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个选择题区域的识别结果，status为0时exerciseAnswers有效。
 */
public class ExerciseResult {
    public int status;
    public String msg;
    public boolean isReflect;
    public List<Exam.ExerciseAnswer> exerciseAnswers = new ArrayList<>();
}
