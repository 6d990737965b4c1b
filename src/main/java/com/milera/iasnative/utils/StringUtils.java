/*
 * Static helpers that convert full-width characters to half-width, find the longest common
 * substring of two strings, format dates, build a random alphanumeric string, and turn an image
 * Mat into a run-length letter string and back. getPixString and getStringPix are a pair: a run of
 * nonzero pixels becomes an uppercase letter and a run of zero pixels a lowercase one, with
 * 'a'/'A' meaning 1 and 'z'/'Z' meaning 26. getStringPix decodes uppercase as 255 and lowercase as
 * 0. The class keeps no state, so the methods can be called in any order.
 */
package com.milera.iasnative.utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class StringUtils {

    /**
     * 获取全角字符转半角字符
     */

    public static String ToDBC(String input) {
        // Maps the ideographic space (12288) to an ASCII space and shifts chars 65281..65374 down
        // by 65248, so 'Ａ' (65313) becomes 'A' (65); all other chars are kept, and a null input
        // throws NullPointerException.
        char[] c = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == 12288) {
                c[i] = (char) 32;
                continue;
            }
            if (c[i] > 65280 && c[i] < 65375) {
                c[i] = (char) (c[i] - 65248);
            }
        }
        return new String(c);
    }

    /**
     * 获取相同字符串
     */

    public static String commonStr(String strA, String strB) {
        // Null or empty input on either side yields "" instead of a substring.
        if (strA == null || strB == null || strA.equals("") || strB.equals("")) {
            return "";
        }
        char[] strAs = strA.toCharArray();
        char[] strBs = strB.toCharArray();
        // m holds the index in strA where the longest match ends and max holds its length; len
        // counts the current run of equal chars along one diagonal.
        int m = 0, len = 0, max = 0;
        int i = strBs.length - 1;
        int start = 0;
        // Walk every diagonal: first shifting strB's start down to 0, then strA's start up
        while (start < strAs.length) {
            len = 0;
            for (int j = i, k = start; j < strBs.length && k < strAs.length; j++, k++) {

                if (strBs[j] != strAs[k]) {
                    len = 0;
                } else {
                    len++;
                }
                // The strict comparison keeps the first longest match found when two matches tie.
                if (len > max) {
                    max = len;
                    m = k;
                }
            }
            if (i > 0) {
                i--;
                continue;
            }
            start++;
        }
        // For strA "abcde" and strB "xbcd" the run ends at m=3 with max=3, giving "bcd"; with no
        // common char max=0 and m=0, so substring(1,1) returns "".
        return strA.substring(m - max + 1, m + 1);
    }

    public static String getDateStr() {
        Date now = new Date();
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        return sdf.format(now);
    }

    public static String getDateStr(Calendar c, String format) {
        Date now = c.getTime();
        // An invalid pattern makes the SimpleDateFormat constructor throw
        // IllegalArgumentException.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(now);
    }

    public static String getPixString(Mat mat) {

        // Converts the caller's Mat in place to 32-bit ints so that get can fill an int[] with
        // every element, read from (0,0) onward.
        mat.convertTo(mat, CvType.CV_32S);
        int pixcount = (int) mat.total();

        int[] pix = new int[pixcount];

        mat.get(0, 0, pix);

        // The Mat is converted back in place, so the caller's Mat ends up as 8-bit.
        mat.convertTo(mat, CvType.CV_8UC1);

        String pixstr = "";

        // Any nonzero pixel counts as '1', so for example pixels 0,0,9,9,9,0,0 give "0011100".
        for (int i = 0; i < pixcount; i++) {
            if (pix[i] == 0) {
                pixstr += "0";
            } else {
                pixstr += "1";
            }
        }

        String zimu = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String zimu1 = "abcdefghijklmnopqrstuvwxyz";
        Map<Integer, String> zimuMap = new HashMap<Integer, String>();
        Map<Integer, String> zimuMap1 = new HashMap<Integer, String>();
        for (int i = 0; i < 26; i++) {
            zimuMap.put(i + 1, String.valueOf(zimu.charAt(i)));
            zimuMap1.put(i + 1, String.valueOf(zimu1.charAt(i)));
        }

        // Each encoded run shrinks to one letter, so after i runs, position i is the first
        // unencoded digit and last equals i.
        int last = 0;

        for (int i = 0; i < pixstr.length(); i++) {
            int x = 0;
            char c = pixstr.charAt(i);
            if (c == '0') {
                // The next opposite digit after position i ends the current run; x -= last then
                // turns that index into the run length.
                x = pixstr.indexOf("1", last + 1);
            } else {
                x = pixstr.indexOf("0", last + 1);
            }
            if (x > 0) {
                x -= last;
            } else if (last < pixstr.length()) {
                // No opposite digit remains, so the run goes to the end of the string. For
                // "0011100" the runs become "b", "C", "b", giving "bCb".
                x = pixstr.length() - last;
            } else {
                last = i + 1;
                continue;
            }
            if (x > 26) {
                // A run longer than 26 is split: 30 zeros become "z" for the first 26, and the 4
                // left over are encoded on the next pass as "d".
                x = 26;
            }
            String src = "";
            for (int j = 0; j < x; j++) {
                src += c;
            }
            if (c == '0') {
                // Everything before position i is already letters, so the first match of src
                // starts at i.
                pixstr = pixstr.replaceFirst(src, zimuMap1.get(x));
            } else {
                pixstr = pixstr.replaceFirst(src, zimuMap.get(x));
            }
            last = i + 1;
        }
        return pixstr;

    }

    public static String getRandomStr(int length) {
        String base = "qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM1234567890";
        char[] strArray = base.toCharArray();
        List<Character> datas = new ArrayList<Character>();
        for (char a : strArray) {
            datas.add(a);
        }

        String str = "";

        Collections.shuffle(datas);

        Random r = new Random();
        // nextInt needs a positive bound, so length must be below 62. The start index leaves room
        // for length chars of the shuffled list, and no char can appear twice.
        int x = r.nextInt(strArray.length - length);

        for (int i = x; i < x + length; i++) {
            if (i < strArray.length) {
                str += datas.get(i);
            }
        }

        return str;
    }

    public static int[] getStringPix(String pixString) {
        String zimu = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String zimu1 = "abcdefghijklmnopqrstuvwxyz";
        Map<String, Integer> zimuMap = new HashMap<String, Integer>();
        Map<String, Integer> zimuMap1 = new HashMap<String, Integer>();
        for (int i = 0; i < 26; i++) {
            zimuMap.put(String.valueOf(zimu.charAt(i)), i + 1);
            zimuMap1.put(String.valueOf(zimu1.charAt(i)), i + 1);
        }
        int size = pixString.length();
        // The output always has 784 entries; positions past the decoded runs stay 0.
        int[] src = new int[784];
        int index = 0;
        for (int i = 0; i < size; i++) {
            int pix = 0;
            Integer count = zimuMap.get(String.valueOf(pixString.charAt(i)));
            // Any char other than an ASCII letter leaves count null, and unboxing it in the loop
            // below throws NullPointerException.
            if (count == null) {
                count = zimuMap1.get(String.valueOf(pixString.charAt(i)));
                pix = 0;
            } else {
                pix = 255;
            }
            for (int j = 0; j < count; j++) {
                src[index] = pix;
                index++;
            }
        }

        return src;
    }
}
