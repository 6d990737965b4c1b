/*
 * One answer area's total and order, as two public int fields.
 */
package com.milera.iasnative.entity;

/**
 * 主观题一个作答区域的总分值和顺序。
 */
public class SubjectItem {
    public int order;
    public int total;
}
