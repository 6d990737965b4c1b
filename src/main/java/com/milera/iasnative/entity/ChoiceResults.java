/*
 * Decides which choice options of one question count as marked, using per-option pixel counts
 * taken from grayscale, light and dark images of the question area. Each Option supplies a centre
 * and receives the counts and flags computed here: getOptionArea fills lightArea or darkArea plus
 * two centre-box counts, checkFill and checkReflect set isFill and isReflect, and checkAnswer
 * stores per-half column minima. getMultipleIndex and getSingleChoiceResult run that pipeline
 * themselves, while getMultipleIndex2, getSingleChoiceResult2 and getReflect read whatever an
 * earlier scan left on the options. Each decider compares the strongest option with the mean of
 * the others, falls through further tests that end with a darkPix pass or the reflected options,
 * and returns chosen indices while printing a log line. options and num are not set by the
 * constructor and must be assigned before any decider runs.
 */
package com.milera.iasnative.entity;

import com.milera.iasnative.imgprocess.ImgProcess;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;

/**
 * Holds one question's option layout, its pixel arrays and the derived box sizes; deciders return
 * indices in options order, which num2ABCDE turns into letters A to J for the log.
 */
public class ChoiceResults {

    /**
     * Question label written at the start of every log string the deciders build, as num followed
     * by a dot.
     */
    public String num;
    /**
     * 选项集合
     */
    public Option[] options;
    /**
     * 选框长宽
     */
    public int optionWidth, optionHeight;

    public int id;

    /**
     * 源灰度图像素数据
     */
    public int[][] srcPix;
    /**
     * Images scanned by getOptionArea, type 1 picking lightPix and any other type darkPix;
     * checkAnswer also reads darkPix directly, counting entries equal to 0, indexed as [x][y].
     */
    public int[][] lightPix, darkPix;
    /**
     * 背景像素
     */
    public int[][] backgroundPix =null;
    /**
     * 背景像素均值
     */
    public int backgroundMean = 0;
    /**
     * 选项面积
     */
    public int area;

    /**
     * Set to true by the deciders' reflection fallbacks and by getSingleChoiceResult2 when
     * getReflect finds anything; nothing in this class clears it.
     */
    public boolean isReflect = false;

    public Size optionSize;
    public Size centerSize;
    public Size bigCenterSize;

    public ChoiceResults(int optionWidth, int optionHeight,
                         int[][] srcPix,
                         int[][] lightPix, int[][] darkPix) {
        this.optionHeight = optionHeight;
        this.optionWidth = optionWidth;
        this.srcPix = srcPix;
        this.lightPix = lightPix;
        this.darkPix = darkPix;
        // Nominal pixel count of one option box; most decider thresholds are fractions of it, e.g.
        // 30 by 20 gives 600, so the 65% fill mark is 390.
        area = optionHeight * optionWidth;
        // Outer scan box adds 6 to each dimension, three pixels per side once centred; 30 by 20
        // becomes 36 by 26.
        optionSize = new Size(optionWidth + 6, optionHeight + 6);
        // Integer division runs before the double factor, so width 30 gives 30/5*1.5 = 9.0 and
        // height 20 gives 20/5*4 = 16; width 35 gives 10.5, which Rect truncates to 10.
        centerSize = new Size(optionWidth / 5 * 1.5, optionHeight / 5 * 4);
        // Wider centre box: width 30 gives 30/10*6 = 18 and height 20 gives 16, so its area is 288
        // pixels.
        bigCenterSize = new Size(optionWidth / 10 * 6, optionHeight / 5 * 4);
    }


    /**
     * 判断该点处是否反光
     *
     * @param pix 源图像数据
     */
    private boolean checkReflect2(int[][] pix, int y, int x) {
        // Returns true when the pixel at row y, column x is less than 10% brighter than each of
        // its four direct neighbours, so a lone bright speck fails; the caller must keep one pixel
        // of margin from every edge. Division is in double, so a zero neighbour gives Infinity and
        // rejects the point, while 0 over 0 gives NaN and lets that check pass.
        int shapeRate = 1;
        int[] line = pix[y];
        double data0 = line[x];
        if (data0 / pix[y - shapeRate][x] >= 1.1)
            return false;
        if (data0 / line[x - shapeRate] >= 1.1)
            return false;
        if (data0 / line[x + shapeRate] >= 1.1)
            return false;
        if (data0 / pix[y + shapeRate][x] >= 1.1)
            return false;
        return true;
    }


    /**
     * 判断是否反光
     *
     * @param pix 源图像数据
     */
    private boolean checkReflect(int[][] pix) {
        // Counts interior pixels more than 2% above backgroundMean that checkReflect2 also
        // accepts, and reports reflection at 10 or more; backgroundMean comes from
        // getBackgroundMean. Rows and columns start at 2 and stop 4 before the far edge, which
        // keeps the neighbour reads in range; 20 rows give y from 2 to 15.
        int y1 = pix.length, x1 = pix[0].length, count = 0;

        int d = 2;
        y1 = y1 - d * 2;
        x1 = x1 - d * 2;
        double rate = 1.02;
        for (int y = d; y < y1; y++) {
            for (int x = d; x < x1; x++) {
                if (pix[y][x] * 1.0 / backgroundMean > rate) {

                    if (checkReflect2(pix, y, x)) {
                        count++;
                    }
                }
            }
        }
        System.out.println("checkReflect:" + count);
        return count >= 10;
    }

    /**
     * Two-pass trimmed mean: the plain mean of backgroundPix, then the mean of only the pixels
     * strictly within 0.85 to 1.15 of it. Example: 100, 100, 100, 100, 40 give 440/5 = 88; the 40
     * (ratio 0.45) is dropped and the four 100s (ratio 1.14) average to 100. If no pixel falls
     * inside the band, count stays 0 and the integer division throws ArithmeticException; an
     * all-zero array does this too, since every ratio is NaN.
     */
    private void getBackgroundMean() {
        int x1 = backgroundPix.length, y1 = backgroundPix[0].length;
        int mean = 0;
        for (int x = 0; x < x1; x++) {
            for (int y = 0; y < y1; y++) {
                mean += backgroundPix[x][y];
            }
        }
        mean = mean / x1 / y1;
        int sum = 0;
        int count = 0;
        for (int x = 0; x < x1; x++) {
            for (int y = 0; y < y1; y++) {
                int pix = backgroundPix[x][y];
                if (pix * 1.0 / mean > 0.85 && pix * 1.0 / mean < 1.15) {
                    sum += pix;
                    count++;
                }
            }
        }
        backgroundMean = sum / count;
        System.out.println("backgroundMean=" + backgroundMean);
    }

    /**
     * Minimum box count as a fraction of area by type: types 0 and 1 get 88%, all others 90%; area
     * 600 gives 528 or 540.
     */
    private int getMinArea(int type) {
        int area = this.area;
        switch (type) {
            case 0:
            case 1:
                return (int) (area * 0.88);
            default:
                return (int) (area * 0.9);
        }
    }

    /**
     * Same pattern with lower fractions: types 0, 1 and 2 get 75% and all others 80%, so area 600
     * gives 450 or 480.
     */
    private int getMultipleMinArea(int type) {
        int area = this.area;
        switch (type) {
            case 0:
            case 1:
            case 2:
                return (int) (area * 0.75);
            default:
                return (int) (area * 0.8);
        }
    }

    /**
     * 扫描每个选项面积
     */
    private void getOptionArea(int type) {
        // Type 1 scans lightPix and records lightArea; every other value scans darkPix and records
        // darkArea.
        int[][] pix = null;
        if (type == 1) {
            pix = lightPix;
        } else {
            pix = darkPix;
        }
        Rect rect;
        Point center;
        for (int i = 0; i < options.length; i++) {
            int area = 0;
            Option option = options[i];
            center = option.center;
            // Rect(Point, Size) puts the corner at the centre point, so half the size is
            // subtracted to centre the box; centre (100, 50) with a 36 by 26 box gives a corner at
            // (82, 37).
            rect = new Rect(center, optionSize);
            rect.x = rect.x - rect.width / 2;
            rect.y = rect.y - rect.height / 2;
            // Each count is the length of the point list ImgProcess.scanColor returns for value 0
            // within the box; this full-box list becomes lightArea or darkArea below.
            List<Point> points = ImgProcess.scanColor(pix, 0, rect, rect.width, rect.height, 1);
            rect = new Rect(center, centerSize);
            rect.x = rect.x - rect.width / 2;
            rect.y = rect.y - rect.height / 2;
            // centerArea and bigCenterArea are overwritten on every call from whichever image the
            // type selects, so after getOptionArea(2) they hold darkPix counts while lightArea
            // keeps its earlier value.
            option.centerArea = ImgProcess.scanColor(pix, 0, rect, rect.width, rect.height, 1).size();

            rect = new Rect(center, bigCenterSize);
            rect.x = rect.x - rect.width / 2;
            rect.y = rect.y - rect.height / 2;
            // The wide centre scan is given two extra rows beyond bigCenterSize.
            option.bigCenterArea = ImgProcess.scanColor(pix, 0, rect, rect.width, rect.height + 2, 1).size();


            area = points.size();

            if (type == 1) {
                option.lightArea = area;
            } else {
                option.darkArea = area;
            }
        }
    }

    /**
     * Per option, sums srcPix over the outer box, subtracts the sum over the centre box and
     * divides by the ring's pixel count, leaving pixMean as the integer mean of the border ring. A
     * 36 by 26 outer box around a 9 by 16 centre leaves 936 - 144 = 792 pixels. srcPix is indexed
     * [x][y] here and both boxes must lie inside it.
     */
    private void getOptionMean() {
        Rect rect;
        Point center;
        System.out.println(srcPix[0].length);
        System.out.println(srcPix.length);
        for (int i = 0; i < options.length; i++) {
            Option option = options[i];
            center = option.center;
            rect = new Rect(center, optionSize);
            rect.x = rect.x - rect.width / 2;
            rect.y = rect.y - rect.height / 2;
            int xs = rect.x;
            int ys = rect.y;
            int x1 = xs + rect.width, y1 = ys + rect.height;
            int outerArea = rect.width * rect.height;
            System.out.println(rect);
            int sum = 0;
            for (int x = xs; x < x1; x++) {
                for (int y = ys; y < y1; y++) {
                    int pix = srcPix[x][y];
                    sum += pix;
                }
            }
            rect = new Rect(center, centerSize);
            rect.x = rect.x - rect.width / 2;
            rect.y = rect.y - rect.height / 2;
            xs = rect.x;
            ys = rect.y;
            x1 = xs + rect.width;
            y1 = ys + rect.height;
            for (int x = xs; x < x1; x++) {
                for (int y = ys; y < y1; y++) {
                    sum -= srcPix[x][y];
                }
            }
            option.pixMean = sum / (outerArea - rect.width * rect.height);
            System.out.println("pixMean:" + option.pixMean);
        }
    }

    /**
     * Maps indices 0 to 9 to letters A to J and anything else to a dash; used only for log text.
     */
    private String num2ABCDE(int num) {
        String result = "-";
        switch (num) {
            case 0:
                result = "A";
                break;
            case 1:
                result = "B";
                break;
            case 2:
                result = "C";
                break;
            case 3:
                result = "D";
                break;
            case 4:
                result = "E";
                break;
            case 5:
                result = "F";
                break;
            case 6:
                result = "G";
                break;
            case 7:
                result = "H";
                break;
            case 8:
                result = "I";
                break;
            case 9:
                result = "J";
                break;
            default:
        }
        return result;
    }


    /**
     * For each column of a box slightly narrower and taller than the option, counts darkPix
     * entries equal to 0, then splits the columns into left and right halves. Stores each half's
     * smallest column count on the option and returns false only when both halves contain a column
     * with fewer than 2 such entries and at least one half contains a column with none; otherwise
     * true.
     */
    public boolean checkAnswer(Option option) {
        Point point = option.center;

        // Box is 90% of the width after integer division and 4 rows taller: width 30 and height 20
        // give 27 by 24.
        int newWidth = optionWidth / 10 * 9;
        int newHeight = optionHeight + 4;
        // 点位
        int minX = (int) (point.x - newWidth / 2);
        // newWidth / 2 is integer division, so with centre x 100 and newWidth 27 the columns run
        // from 87 to 112, 26 in all rather than 27.
        int minY = (int) (point.y - newHeight / 2);
        int maxX = (int) (point.x + newWidth / 2);
        int maxY = (int) (point.y + newHeight / 2);

        // Minima start at the box height, an upper bound for any column count, and are written
        // back to the option for getSingleChoiceResult.
        int leftBlackMin = newHeight,
                rightBlackMin = newHeight;
        boolean isLeftStart = false, isRightStart = false;
        List<Integer> list = new ArrayList<>();

        for (int x = minX; x < maxX; x++) {
            int count = 0;
            for (int y = minY; y < maxY; y++) {
                if (darkPix[x][y] == 0) {
                    count++;
                }
            }

            list.add(count);
        }

        int size = list.size();
        int leftBlank = 0, rightBlank = 0;
        for (int i = 0; i < list.size(); i++) {
            int count = list.get(i);
            if (count < 2) {
                // Columns before size / 2 form the left half; with 26 columns, 0 to 12 are left
                // and 13 to 25 right, and an odd count puts the middle column on the right.
                if (i < size / 2) {
                    isLeftStart = true;
                } else {
                    isRightStart = true;
                }
            }

            if (count == 0) {
                if (i < size / 2) {
                    leftBlank = 1;
                } else {
                    rightBlank = 1;
                }
            }
            if (i < size / 2) {
                leftBlackMin = Math.min(leftBlackMin, count);
            } else {
                rightBlackMin = Math.min(rightBlackMin, count);
            }
        }

        option.leftBlackMin = leftBlackMin;
        option.rightBlackMin = rightBlackMin;

        // True when every column has at least one zero entry, or when either half has no column
        // under 2; one empty column on the left plus a column of 1 on the right gives false.
        if (leftBlank == 0 && rightBlank == 0) {
            return true;
        } else if (isLeftStart == false || isRightStart == false) {
            return true;
        }

        return false;
    }

    /**
     * Sets isFill for options that pass checkAnswer and never clears it, so a mark from an earlier
     * call stays; each call also refreshes leftBlackMin and rightBlackMin on every option.
     */
    public void checkFill() {
        for (int i = 0; i < options.length; i++) {
            Option option = options[i];
            if (checkAnswer(option)) {
                options[i].isFill = true;
            }
        }
    }

    /**
     * 检查反光
     */
    public void checkReflect() {
        // Marks options whose centerArea, from the last getOptionArea call, is small: at most 30%
        // of the centre box, 25% for the option at index 2, or 45% for an option already flagged
        // by checkFill. A 144-pixel centre box gives limits of 43, 36 and 64. Flags are only set
        // here, never cleared.
        Option option;
        // 反光判定面积
        int reflectArea = (int) (centerSize.area() * 0.3);
        for (int i = 0; i < options.length; i++) {
            option = options[i];
            if (i == 2) {
                if (option.centerArea <= (int) (centerSize.area() * 0.25)) {
                    option.isReflect = true;
                }
            } else {
                if (option.centerArea <= reflectArea) {
                    option.isReflect = true;
                }
            }
            if (option.isReflect == false
                    && option.isFill && option.centerArea <= (int) (centerSize.area() * 0.45)) {
                option.isReflect = true;
            }
        }
    }

    /**
     * Rescans lightPix, then runs checkFill before checkReflect, since the 45% reflection rule
     * reads isFill. Among filled options it keeps the index with the largest lightArea and their
     * lightArea total, and sums lightArea over all options for the means below.
     */
    public List<Integer> getMultipleIndex() {
        System.out.println("getMultipleIndex");

        List<Integer> resultFill = new ArrayList<>();
        List<Integer> result = new ArrayList<>();
        StringBuilder resultString = new StringBuilder();
        List<Integer> resultReflect = new ArrayList<>();
        resultString.append(num + ".");
        int maxNum = 0, sum = 0, index = 0;
        int fillSum = 0;
        getOptionArea(1);
        checkFill();
        checkReflect();

        if (options == null)
            return result;
        int len = options.length;
        StringBuilder fillList = new StringBuilder();
        StringBuilder reflectList = new StringBuilder();

        for (int i = 0; i < options.length; i++) {
            if (options[i].isFill) {
                resultFill.add(i);
                Option option = options[i];
                int lightArea = option.lightArea;
                if (lightArea > maxNum) {
                    maxNum = lightArea;
                    index = i;
                }
                fillSum += lightArea;
                fillList.append(num2ABCDE(i));

            }

            if (options[i].isReflect) {
                resultReflect.add(i);
                reflectList.append(num2ABCDE(i));
            }
            sum += options[i].lightArea;
            resultString.append(num2ABCDE(i));
            resultString.append("=");
            resultString.append(options[i].lightArea);
            resultString.append(" ");
        }


        if (resultReflect.size() > 0) {
            System.out.println("发现反光" + reflectList);
        }
        if (resultFill.size() > 0) {
            System.out.println("可能涂了" + fillList);
        }

        int avgResult = sum / len;
        resultString.append("选了:");
        int fillIndex = 0;
        Option option = options[index];
        // A single fill wins when its lightArea exceeds the integer mean of the others by more
        // than 10%: 500 against 300, 320 and 280 gives 500 / 300 = 1.67. At least two options are
        // needed since len - 1 divides; a weaker single fill drops to the reflection fallback at
        // the end.
        if (resultFill.size() == 1) {
            fillIndex = resultFill.get(0);
            option = options[fillIndex];
            int fillLightArea = option.lightArea;
            double rate = (sum - fillLightArea) / (len - 1);
            rate = fillLightArea * 1.0 / rate;
            if (rate > 1.1) {
                resultString.append(num2ABCDE(fillIndex));
                System.out.println(resultString);
                return resultFill;

            }
        }

        // Several fills: each is kept if its count exceeds area, reaches over 75% of the fills'
        // mean lightArea, or is reflecting; fills of 500 and 300 give mean 400, and 300 / 400 =
        // 0.75 is not enough. If none is kept, the reflection fallback runs.
        if (resultFill.size() > 1) {
            avgResult = fillSum / resultFill.size();


            for (int j = 0; j < resultFill.size(); j++) {
                Option fillOption = options[resultFill.get(j)];
                int fillLightArea = fillOption.lightArea;
                double rate = fillOption.lightArea * 1.0F / avgResult;
                if (fillLightArea > area
                        || rate > 0.75
                        || fillOption.isReflect) {
                    resultString.append(num2ABCDE(resultFill.get(j)));
                    result.add(resultFill.get(j));
                }
            }
            System.out.println(resultString);
            if (result.size() > 0) {
                return result;
            }
        } else if (resultFill.size() == 0 && resultReflect.size() == 0) {
            // With no fill and no reflection, rescan on darkPix, which also replaces centerArea
            // and bigCenterArea, and consider the option with the largest darkArea.
            getOptionArea(2);
            sum = 0;
            maxNum = 0;
            for (int i = 0; i < options.length; i++) {
                Option fillOption = options[i];
                int area = fillOption.darkArea;
                sum += area;
                if (area > maxNum) {
                    maxNum = area;
                    index = i;
                }
            }
            option = options[index];
            // Needs more than 1.3 times the integer mean of the rest: dark counts 400, 200, 250,
            // 150 give (1000 - 400) / 3 = 200 and 400 / 200 = 2.0, so A is chosen.
            if (option.darkArea * 1.0 / ((sum - option.darkArea) / (len - 1)) > 1.3) {
                System.out.println("选了个最大的:" + (num2ABCDE(index)));
                resultString.append(num2ABCDE(index));
                System.out.println(resultString);
                result.add(index);
                return result;
            }
        }

        // Last resort: every reflected option is returned and the instance-wide isReflect is set;
        // with nothing reflected the returned list is empty.
        if (resultReflect.size() > 0) {
            isReflect = true;
            for (int i = 0; i < resultReflect.size(); i++) {
                resultString.append(num2ABCDE(resultReflect.get(i)));
                result.add(resultReflect.get(i));
            }
            System.out.println(resultString);
            return result;
        }
        System.out.println(resultString);
        return result;
    }

    /**
     * 多选判定
     */
    public List<Integer> getMultipleIndex2() {
        // Reads lightArea and centerArea as an earlier getOptionArea left them and scans nothing
        // until its dark pass. A fill is any lightArea of at least 65% of area, 390 for a 30 by 20
        // option, and sum totals only fills; index tracks the largest lightArea over all options.
        double rate = 0;
        // 填涂判定面积
        int fillArea = (int) (optionHeight * optionWidth * 0.65);
        List<Integer> resultFill = new ArrayList<>();
        List<Integer> result = new ArrayList<>();
        StringBuilder resultString = new StringBuilder();
        resultString.append(num + ".");
        int maxNum = 0, sum = 0, index = 0;

        if (options == null)
            return result;
        for (int i = 0; i < options.length; i++) {
            Option option = options[i];

            if (option.lightArea >= fillArea) {
                resultFill.add(i);
                sum += option.lightArea;
            }

            resultString.append(num2ABCDE(i));
            resultString.append("=");
            resultString.append(options[i].lightArea);
            resultString.append(" ");


            if (option.lightArea > maxNum) {
                maxNum = option.lightArea;
                index = i;
            }
        }

        int avgResult;
        resultString.append("选了:");
        Option option = options[index];
        // With a single fill, the overall maximum at index is that fill, since the rest fall below
        // the threshold, and checkAnswer must accept it; if it refuses, the next branch retests
        // the same option at ratio 1.0, refuses again and returns an empty list.
        if (resultFill.size() == 1) {
            if (checkAnswer(option)) {
                resultString.append(num2ABCDE(resultFill.get(0)));
                System.out.println(resultString);
                return resultFill;
            }
        }

        // Keeps each fill that exceeds 90% of area or 90% of the fills' mean and passes
        // checkAnswer, and returns the list even when empty.
        if (resultFill.size() >= 1) {
            avgResult = sum / resultFill.size();


            for (int j = 0; j < resultFill.size(); j++) {
                Option fillOption = options[resultFill.get(j)];
                rate = fillOption.lightArea * 1.0F / avgResult;
                System.out.println((float) rate);
                int fillArea2 = fillOption.lightArea;
                if (fillArea2 > area * 0.90 || rate > 0.90) {

                    if (checkAnswer(fillOption)) {
                        resultString.append(num2ABCDE(resultFill.get(j)));
                        result.add(resultFill.get(j));
                    } else System.out.println("没涂好");

                }
            }
            System.out.println(resultString);
            return result;
        } else if (resultFill.size() == 0) {


            // No fill: compare the largest lightArea with the integer mean of the other options;
            // options.length - 1 divides, so at least two options are required.
            sum = 0;
            for (int i = 0; i < options.length; i++) {
                Option option1 = options[i];
                if (i != index) {
                    sum += option1.lightArea;
                }
            }
            avgResult = sum / (options.length - 1);
            option = options[index];
            // Strong mark: at least half of area and 1.2 times the others' mean, confirmed by
            // checkAnswer; area 600 needs 300 or more, e.g. 320 against a mean of 250 gives 1.28.
            if (option.lightArea >= area * 0.5 && option.lightArea * 1.0F / avgResult >= 1.2) {
                if (checkAnswer(option)) {
                    resultString.append(num2ABCDE(index));
                    result.add(index);
                } else {
                    System.out.println("没涂好");
                }
            } else if (option.lightArea >= area * 0.45) {
                option = options[index];
                rate = option.lightArea * 1.0F / avgResult;
                if (rate > 1.4) {
                    if (checkAnswer(option)) {
                        resultString.append(num2ABCDE(index));
                        result.add(index);
                    } else {
                        System.out.println("没涂好");
                    }
                } else if (option.centerArea < centerSize.area() * 0.35&& rate >= 1.2) {
                    System.out.println("反光比较厉害");
                    resultString.append(num2ABCDE(index));
                    result.add(index);
                } else {
                    // Otherwise getReflect decides: one reflected option is taken when its
                    // lightArea is at least 1.05 times the mean or its centre count is under 10%
                    // of the centre box; several reflected options select nothing.
                    List<Integer> reflect = getReflect();
                    if (reflect.size() > 0) {
                        if (reflect.size() == 1) {
                            rate = options[reflect.get(0)].lightArea * 1.0F / avgResult;
                            if (rate >= 1.05) {
                                System.out.println("反光很厉害");
                                resultString.append(num2ABCDE(reflect.get(0)));
                                result.add(reflect.get(0));
                            } else if (options[reflect.get(0)].centerArea < centerSize.area() * 0.1) {
                                System.out.println("反光超级厉害");
                                resultString.append(num2ABCDE(reflect.get(0)));
                                result.add(reflect.get(0));
                            }
                        } else System.out.println("多个反光");
                    } else {
                        System.out.println("没发现反光");
                        rate = 0;
                        // Final pass: rescan on darkPix, which refills bigCenterArea, and take the
                        // option with the largest wide-centre count.
                        getOptionArea(2);
                        System.out.println("最后的一招");
                        maxNum = 0;
                        for (int i = 0; i < options.length; i++) {
                            Option option1 = options[i];
                            if (option1.bigCenterArea > maxNum) {
                                maxNum = option1.bigCenterArea;
                                index = i;
                            }
                        }
                        sum = 0;
                        for (int i = 0; i < options.length; i++) {
                            Option option1 = options[i];
                            if (i != index) {
                                sum += option1.bigCenterArea;
                            }
                        }
                        avgResult = sum / (options.length - 1);
                        option = options[index];
                        rate = option.bigCenterArea;
                        System.out.println(rate / avgResult);
                        System.out.println(option.bigCenterArea > bigCenterSize.area() * 0.95);
                        // && binds tighter than ||, so this accepts above 95% of the wide centre
                        // box, or above 75% together with more than 1.2 times the others' mean; a
                        // 288-pixel box gives 273.6 and 216. A zero integer mean makes the double
                        // ratio Infinity.
                        if (option.bigCenterArea > bigCenterSize.area() * 0.95
                                || option.bigCenterArea > bigCenterSize.area() * 0.75
                                && option.bigCenterArea * 1.0 / avgResult > 1.2) {
                            if (checkAnswer(option)) {
                                System.out.println("拍得淡");
                                resultString.append(num2ABCDE(index));
                                result.add(index);
                            } else System.out.println("没涂好");
                        }
                    }
                }
            } else {
                // Below 45% of area only the dark pass runs, its middle bound relaxed to 70%,
                // which is 201.6 for a 288-pixel box.
                getOptionArea(2);
                System.out.println("最后的一招");
                maxNum = 0;
                for (int i = 0; i < options.length; i++) {
                    Option option1 = options[i];
                    if (option1.bigCenterArea > maxNum) {
                        maxNum = option1.bigCenterArea;
                        index = i;
                    }
                }
                sum = 0;
                for (int i = 0; i < options.length; i++) {
                    Option option1 = options[i];
                    if (i != index) {
                        sum += option1.bigCenterArea;
                    }
                }
                avgResult = sum / (options.length - 1);
                option = options[index];
                rate = option.bigCenterArea;
                System.out.println(rate / bigCenterSize.area());
                System.out.println(avgResult);
                if (option.bigCenterArea > bigCenterSize.area() * 0.95
                        || option.bigCenterArea > bigCenterSize.area() * 0.7 &&
                        rate / avgResult > 1.2) {
                    if (checkAnswer(option)) {
                        System.out.println("拍得淡");
                        resultString.append(num2ABCDE(index));
                        result.add(index);
                    } else System.out.println("没涂好");
                }
            }
        }

        System.out.println(resultString);

        return result;
    }

    /**
     * 获取反光选项
     */
    public List<Integer> getReflect() {
        // Lists indices whose centerArea is at most 30% of the centre box, 43 for 144 pixels,
        // without checkReflect's index-2 and filled-option rules and without setting any flag.
        List<Integer> result = new ArrayList<>();
        Option option;
        // 反光判定面积
        int reflectArea = (int) (centerSize.area() * 0.30);
        for (int i = 0; i < options.length; i++) {
            option = options[i];
            if (option.centerArea <= reflectArea) {
                result.add(i);
            }
        }

        return result;
    }

    /**
     * 单选判定
     */
    public List<Integer> getSingleChoiceResult() {

        List<Integer> result = new ArrayList<>();
        List<Integer> fillArray = new ArrayList<>();

        StringBuilder resultString = new StringBuilder("单选 ");
        List<Integer> resultReflect = new ArrayList<>();
        resultString.append(num + ".");
        int maxNum = 0, sum = 0, index = 0;
        // Same preparation as getMultipleIndex; checkFill here also leaves leftBlackMin and
        // rightBlackMin on each option, read by the single-fill and several-fill tests below.
        getOptionArea(1);
        checkFill();
        checkReflect();

        if (options == null)
            return result;
        int len = options.length;
        StringBuilder fillList = new StringBuilder();
        StringBuilder reflectList = new StringBuilder();

        for (int i = 0; i < options.length; i++) {
            if (options[i].isFill) {
                fillArray.add(i);
                int lightArea = options[i].lightArea;
                if (lightArea > maxNum) {
                    maxNum = lightArea;
                    index = i;
                }
                fillList.append(num2ABCDE(i));

            }

            if (options[i].isReflect) {
                resultReflect.add(i);
                reflectList.append(num2ABCDE(i));
            }
            sum += options[i].lightArea;
            resultString.append(num2ABCDE(i));
            resultString.append("=");
            resultString.append(options[i].lightArea);
            resultString.append(" ");
        }


        int avgResult = sum / len;

        if (resultReflect.size() > 0) {
            System.out.println("发现反光" + reflectList);
        }
        if (fillArray.size() > 0) {
            resultString.append("可能涂了" + fillList + " ");
        }
        resultString.append("选了:");
        // One reflected option among several fills wins outright when it is itself filled and its
        // centre count is under 5% of the centre box, 7.2 for 144 pixels.
        if(resultReflect.size() == 1 && fillArray.size()>1){
            if(options[resultReflect.get(0)].isFill && options[resultReflect.get(0)].centerArea<centerSize.area()*0.05){
                resultString.append(num2ABCDE(resultReflect.get(0)));
                result.add(resultReflect.get(0));
                System.out.println(resultString);
                return result;
            }
        }

        int fillIndex = 0;
        Option option = options[index];
        // A single fill is taken when it beats the others' integer mean by more than 10%, or
        // failing that when one of its halves had at least 3 zero entries in every column.
        if (fillArray.size() == 1) {
            fillIndex = fillArray.get(0);
            option = options[fillIndex];
            int fillLightArea = option.lightArea;
            double rate = (sum - fillLightArea) / (len - 1);
            rate = fillLightArea * 1.0 / rate;
            if (rate > 1.1) {

                resultString.append(num2ABCDE(fillIndex));

                System.out.println(resultString);
                return fillArray;

            } else if (option.leftBlackMin > 2 || option.rightBlackMin > 2) {
                resultString.append(num2ABCDE(fillArray.get(0)));
                System.out.println("拍得比较淡--");
                System.out.println(resultString);
                return fillArray;
            }
        }

        // Several fills: the fill with the largest lightArea, still held by option from the
        // earlier assignment, wins alone if it is also reflected.
        if (fillArray.size() > 1) {
            if (option.isReflect && option.isFill) {
                resultString.append(num2ABCDE(index));
                result.add(index);
                System.out.println(resultString);
                return result;
            }
            double rate = 0;
            // Otherwise keep fills above 90% of that maximum whose halves both had at least 2 zero
            // entries per column; if none qualifies, keep fills with 3 or more per column on
            // either half. An empty outcome drops to the reflection fallback.
            for (int j = 0; j < fillArray.size(); j++) {
                Option fillOption = options[fillArray.get(j)];
                rate = fillOption.lightArea * 1.0F / maxNum;
                if (rate > 0.90) {

                    if (fillOption.rightBlackMin > 1 && fillOption.leftBlackMin > 1) {
                        resultString.append(num2ABCDE(fillArray.get(j)));
                        result.add(fillArray.get(j));
                    }
                }
            }
            if (result.size() == 0) {
                for (int j = 0; j < fillArray.size(); j++) {
                    option = options[fillArray.get(j)];
                    if (option.leftBlackMin > 2 || option.rightBlackMin > 2) {
                        resultString.append(num2ABCDE(fillArray.get(j)));
                        result.add(fillArray.get(j));
                    }
                }
            }
            System.out.println(resultString);
            if (result.size() > 0) {
                return result;
            }
        } else if (fillArray.size() == 0 && resultReflect.size() == 0) {
            // No fill and no reflection: the same darkPix comparison as in getMultipleIndex,
            // accepting the largest darkArea above 1.3 times the integer mean of the rest.
            getOptionArea(2);
            sum = 0;
            maxNum = 0;
            for (int i = 0; i < options.length; i++) {
                Option fillOption = options[i];
                int area = fillOption.darkArea;
                sum += area;
                if (area > maxNum) {
                    maxNum = area;
                    index = i;
                }
            }
            option = options[index];
            if (option.darkArea * 1.0 / ((sum - option.darkArea) / (len - 1)) > 1.3) {
                System.out.println("选了个最大的:" + (num2ABCDE(index)));
                resultString.append(num2ABCDE(index));
                System.out.println(resultString);
                result.add(index);
                return result;
            }
        }

        // Fallback returns every reflected option and sets the instance-wide isReflect.
        if (resultReflect.size() > 0) {

            isReflect = true;
            for (int i = 0; i < resultReflect.size(); i++) {
                System.out.println("反光的");

                resultString.append(num2ABCDE(resultReflect.get(i)));
                result.add(resultReflect.get(i));
            }
            System.out.println(resultString);
            return result;
        }
        System.out.println(resultString);
        return result;
    }

    /**
     * 单选判定
     */
    public List<Integer> getSingleChoiceResult2() {
        // Performs no light scan and accepts options through isFill or isReflect where
        // getMultipleIndex2 calls checkAnswer; getReflect runs here, before any dark rescan can
        // change centerArea.
        System.out.println("getSingleChoiceResult");
        double rate = 0;
        // 填涂判定面积
        int fillArea = (int) (optionHeight * optionWidth * 0.65);
        List<Integer> resultFill = new ArrayList<>();
        List<Integer> result = new ArrayList<>();
        StringBuilder resultString = new StringBuilder();
        resultString.append(num + ".");
        int maxNum = 0, sum = 0, index = 0;

        if (options == null)
            return result;
        for (int i = 0; i < options.length; i++) {
            Option option = options[i];

            if (option.lightArea >= fillArea) {
                resultFill.add(i);
            }

            resultString.append(num2ABCDE(i));
            resultString.append("=");
            resultString.append(options[i].lightArea);
            resultString.append(" ");


            if (option.lightArea > maxNum) {
                maxNum = option.lightArea;
                index = i;
            }
        }

        int avgResult;
        resultString.append("选了:");
        List<Integer> reflect = getReflect();
        Option option = options[index];
        // A single option at 65% of area or more is the overall maximum and is chosen when it
        // carries either flag; otherwise neither following branch applies and the list returns
        // empty.
        if (resultFill.size() == 1) {
            if (option.isFill || option.isReflect) {
                resultString.append(num2ABCDE(resultFill.get(0)));
                System.out.println(resultString);
                return resultFill;
            }
        }

        // Several such options: keep those within 90% of the largest lightArea that carry either
        // flag; with none kept the list returns empty, as this method has no reflection fallback.
        if (resultFill.size() > 1) {


            for (int j = 0; j < resultFill.size(); j++) {
                Option fillOption = options[resultFill.get(j)];
                rate = fillOption.lightArea * 1.0F / maxNum;
                if (rate > 0.90) {
                    if (fillOption.isFill || fillOption.isReflect) {
                        resultString.append(num2ABCDE(resultFill.get(j)));
                        result.add(resultFill.get(j));
                    } else System.out.println("没涂好");
                }
            }
            System.out.println(resultString);
            if (result.size() > 0) {
                return result;
            }
        } else if (resultFill.size() == 0) {


            sum = 0;
            for (int i = 0; i < options.length; i++) {
                Option option1 = options[i];
                if (i != index) {
                    sum += option1.lightArea;
                }
            }
            // No option reaches 65%: the same tiers as getMultipleIndex2, with the flag check in
            // place of checkAnswer and isReflect in place of the 35% centre rule.
            avgResult = sum / (options.length - 1);
            option = options[index];
            if (option.lightArea >= area * 0.5 && option.lightArea * 1.0F / avgResult >= 1.2) {
                if (option.isFill || option.isReflect) {
                    resultString.append(num2ABCDE(index));
                    result.add(index);
                } else {
                    System.out.println("没涂好");
                }
            } else if (option.lightArea >= area * 0.45) {
                option = options[index];
                rate = option.lightArea * 1.0F / avgResult;
                if (rate > 1.4) {
                    if (option.isFill || option.isReflect) {
                        resultString.append(num2ABCDE(index));
                        result.add(index);
                    } else {
                        System.out.println("没涂好");
                    }
                } else if (option.isReflect && rate >= 1.2) {
                    System.out.println("反光比较厉害");
                    resultString.append(num2ABCDE(index));
                    result.add(index);
                } else {
                    // Any reflected option sets the instance-wide isReflect, even when the tests
                    // below then select nothing.
                    if (reflect.size() > 0) {
                        isReflect = true;
                        if (reflect.size() == 1) {
                            rate = options[reflect.get(0)].lightArea * 1.0F / avgResult;
                            if (rate >= 1.05) {
                                System.out.println("反光很厉害");
                                resultString.append(num2ABCDE(reflect.get(0)));
                                result.add(reflect.get(0));
                            } else if (options[reflect.get(0)].centerArea < centerSize.area() * 0.1) {
                                System.out.println("反光超级厉害");
                                resultString.append(num2ABCDE(reflect.get(0)));
                                result.add(reflect.get(0));
                            }
                        } else System.out.println("多个反光");
                    } else {
                        System.out.println("没发现反光");
                        rate = 0;
                        // Dark pass with a 70% middle bound; the final confirmation still uses
                        // checkAnswer.
                        getOptionArea(2);
                        System.out.println("最后的一招");
                        maxNum = 0;
                        for (int i = 0; i < options.length; i++) {
                            Option option1 = options[i];
                            if (option1.bigCenterArea > maxNum) {
                                maxNum = option1.bigCenterArea;
                                index = i;
                            }
                        }
                        sum = 0;
                        for (int i = 0; i < options.length; i++) {
                            Option option1 = options[i];
                            if (i != index) {
                                sum += option1.bigCenterArea;
                            }
                        }
                        avgResult = sum / (options.length - 1);
                        option = options[index];
                        rate = option.bigCenterArea;
                        System.out.println(rate / avgResult);
                        if (option.bigCenterArea > bigCenterSize.area() * 0.95
                                || option.bigCenterArea > bigCenterSize.area() * 0.7 &&
                                rate / avgResult > 1.2) {
                            if (checkAnswer(option)) {
                                System.out.println("拍得淡");
                                resultString.append(num2ABCDE(index));
                                result.add(index);
                            } else System.out.println("没涂好");
                        }
                    }
                }
            } else {
                // Below 45% of area only the dark pass runs, with the same bounds as the pass
                // above.
                getOptionArea(2);
                System.out.println("最后的一招");
                maxNum = 0;
                for (int i = 0; i < options.length; i++) {
                    Option option1 = options[i];
                    if (option1.bigCenterArea > maxNum) {
                        maxNum = option1.bigCenterArea;
                        index = i;
                    }
                }
                sum = 0;
                for (int i = 0; i < options.length; i++) {
                    Option option1 = options[i];
                    if (i != index) {
                        sum += option1.bigCenterArea;
                    }
                }
                avgResult = sum / (options.length - 1);
                option = options[index];
                rate = option.bigCenterArea;
                System.out.println(rate / bigCenterSize.area());
                System.out.println(avgResult);
                if (option.bigCenterArea > bigCenterSize.area() * 0.95
                        || option.bigCenterArea > bigCenterSize.area() * 0.7 &&
                        rate / avgResult > 1.2) {
                    if (checkAnswer(option)) {
                        System.out.println("拍得淡");
                        resultString.append(num2ABCDE(index));
                        result.add(index);
                    } else System.out.println("没涂好");
                }
            }
        }

        System.out.println(resultString);

        return result;
    }


}
