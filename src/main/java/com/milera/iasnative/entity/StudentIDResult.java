/*
 * Student-number reading whose studentID starts as an empty string rather than null.
 */
package com.milera.iasnative.entity;

/**
 * 考号识别结果，status为0时studentID有效。
 */
public class StudentIDResult {
    public int status;
    public String msg;
    public String studentID = "";
}
