/*
 * Builds, by backtracking, every ordered arrangement of n distinct characters from a set. The
 * arrangements go into one static list that every call appends to and returns. listPermutations
 * fills n slots with '#' placeholders, then listAll fills them left to right and skips characters
 * already placed.
 */
package com.google.zxing.test;

import java.util.ArrayList;
import java.util.List;

/**
 * 列出从字符集中取n个不重复字符的所有排列
 */

public  class ListChars {
    /**
     * 保存所有可能的排列
     */
    static List<String> result = new ArrayList<String>();

    public static List<String> listPermutations(char[] set, int n) {
        if (n <= 0 || set == null)
            return result;
        List<Character> cList = new ArrayList<Character>();
        for (int i = 0; i < n; i++) {
            cList.add('#');
        }
        listAll(cList, set, n);
        return result;
    }

    /**
     *
     * @param cList 保存排列元素
     * @param set 所有元素
     * @param n 剩余待填的位置数
     */
    public static void listAll(List<Character> cList, char[] set, int n) {

        if (n == 0) {//当n为0时，代表已经找到了一个完整的排列。
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < cList.size(); j++)
                sb.append(cList.get(j));
            result.add(sb.toString());
            return;
        }
        for (char c : set) {
            if (!cList.contains(c)) {
                // cList.size() - n is the first unfilled slot. With 4 slots and n = 4 it is slot
                // 0, and on the next call it is slot 1.
                cList.set(cList.size() - n, c);
                listAll(cList, set, n - 1);
                // Putting the placeholder back lets the contains check treat c as free again in
                // later branches.
                cList.set(cList.size() - n, '#');//重置，准备下个排列
            }
        }
    }

    public static void main(String[] args) {
        char[] set = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-".toCharArray();
        long startTime = System.currentTimeMillis();
        // 64 characters taken 4 at a time give 64 * 63 * 62 * 61 = 15249024 strings.
        listPermutations(set, 4);
        System.out.println(result.size());
        long endTime = System.currentTimeMillis();
        System.out.println("计算排列耗时:" + (endTime - startTime));
    }
}
