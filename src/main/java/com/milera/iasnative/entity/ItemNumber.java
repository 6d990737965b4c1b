/*
 * Groups one sub-question's answer and exercise number with the name and image lists, both empty
 * at construction.
 */
package com.milera.iasnative.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个小题待远程识别的分数图片：nameList与imgList同序，无数字的位为null。
 */
public class ItemNumber {
    public Exam.ItemAnswer itemAnswer;
    public String exerciseNum;
    public List<String> nameList = new ArrayList<>();
    public List<String> imgList = new ArrayList<>();

    public ItemNumber(Exam.ItemAnswer itemAnswer, String exerciseNum) {
        this.itemAnswer = itemAnswer;
        this.exerciseNum = exerciseNum;
    }
}
