/*
 * One exercise and its sub-questions; itemCount defaults to 1 and item starts empty, not null.
 */
package com.milera.iasnative.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 一道习题（大题）及其小题。
 */
public class Exercise {
    public int id;//习题ID
    public int type;//题型
    public String num;//题号
    public int itemCount = 1;//小题数量
    public List<Item> item = new ArrayList<>();
}
