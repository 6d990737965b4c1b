/*
 * Locates, and where needed repairs, the four corners of a box drawn with horizontal and vertical
 * strokes of zero-valued pixels, starting from approximate corner points supplied by the caller.
 * findFourCornersByCorners first checks each corner by scanning two small windows for a horizontal
 * and a vertical stroke. The scan helpers turn runs of zero pixels into short segments, cluster
 * them through handleLineClassify, and return the largest cluster. A corner that fails is then
 * sought from a neighbouring corner that passed: the shared edge is collected and handed to
 * findHorizontalLine or findVerticalLine, which look for where a perpendicular stroke meets it.
 * Corners are repaired in the fixed order top-left, top-right, bottom-right, bottom-left, so a
 * corner repaired earlier can seed a later one.
 */
package com.milera.iasnative.imgprocess;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class CornerFind {
    /**
     * Only the target of the test-mode drawing helpers; all detection works on the pixel array
     * built inside findFourCornersByCorners, not on this Mat.
     */
    private Mat mMat;
    /** 是否进行矫正时的图像处理可视化显示，false则不进行处理，true则进行处理 */
    private boolean isTest = false;

    /**
     * No processing happens here; the Mat is kept only so scan windows and points can be drawn on
     * it while isTest is true.
     */
    public CornerFind(Mat mat) {
        mMat = mat;
    }

    /**
     * Outlines a scan window on mMat, and only in test mode, so in normal runs this call has no
     * effect.
     */
    private void rectangle(Point startPoint, Point endPoint) {
        if (isTest) {
            Imgproc.rectangle(mMat, startPoint, endPoint, new Scalar(255, 0, 0));
        }
    }

    private void rectangle(Point startPoint, int deltaX, int deltaY) {
        if (isTest) {
            Imgproc.rectangle(mMat, startPoint, new Point(startPoint.x + deltaX, startPoint.y + deltaY), new Scalar(255, 0, 0));
        }
    }

    /**
     * Marks a single point, such as a recovered corner or a segment start, again only in test
     * mode.
     */
    private void circle(Point point) {
        if (isTest) {
            Imgproc.circle(mMat, point, 1, new Scalar(255, 0, 0), 2);
        }
    }

    private void circle(Point[] point) {
        if (point == null) {
            return;
        }
        if (isTest) {
            for (int i = 0; i < point.length; i++) {
                Imgproc.circle(mMat, point[i], 1, new Scalar(255, 255, 0), 2);
            }
        }
    }

    private void circle(List<Point> point) {
        if (point == null) {
            return;
        }
        if (isTest) {
            for (int i = 0; i < point.size(); i++) {
                Imgproc.circle(mMat, point.get(i), 1, new Scalar(0, 255, 0), 2);
            }
        }
    }

    /**
     * Given the row segments cut across a vertical stroke (as returned by the vertical scans),
     * finds where that stroke meets a horizontal stroke and returns a point one pixel outside the
     * junction, or null. corner is the index of the point being repaired in
     * findFourCornersByCorners (0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left, per its
     * log messages). Each tried entry must first show the vertical stroke continuing over more
     * than 35 rows, then a horizontal stroke over more than 35 columns. The first entry that
     * passes both checks wins.
     */
    private Point findHorizontalLine(int[][] pixels, List<Detector.Line> verticalLineList, int orientation, int corner) {
        int size = verticalLineList.size();
        int width = pixels.length;
        int height = pixels[0].length;
        // Entries are visited from the last index backwards in steps of 3, and index 0 is never
        // tried: with 10 entries, the loop checks indices 9, 6 and 3.
        for (int i = size - 1; i > 0; i -= 3) {
            Detector.Line line = verticalLineList.get(i);
            // 向前向后扫描
            int s1, e1, s2, e2;
            // Corners 0 and 1 look down from the segment (6 rows above to 50 below), the others
            // look up (50 above to 6 below). x spans ±10 around startX, and every bound is clamped
            // into the array.
            if (corner == 0 || corner == 1) {
                s1 = Math.max(line.startX - 10, 0);
                e1 = Math.min(line.startX + 10, width - 1);
                s2 = Math.max(line.startY - 6, 0);
                e2 = Math.min(line.startY + 50, height - 1);
            } else {
                s1 = Math.max(line.startX - 10, 0);
                e1 = Math.min(line.startX + 10, width - 1);
                s2 = Math.max(line.endY - 50, 0);
                e2 = Math.min(line.endY + 6, height - 1);
            }
            // The row scan runs top-down for corners 0 and 1 and bottom-up otherwise, matching the
            // side the window extends to.
            List<Detector.Line> bList = scanVerticalAllLine(pixels, s1, e1, s2, e2, (corner == 0 || corner == 1) ? 0 : 1);
            // 50 * 0.7 is 35.0, so at least 36 confirming row segments are needed out of a window
            // of roughly 57 rows.
            if (bList != null && bList.size() > (50 * 0.7)) {
                int _startX, _endX, _startY, _endY;
                // orientation 0 seeks a horizontal stroke running right from the segment's start
                // (6 left to 50 right), and orientation 1 one running left from its end (50 left
                // to 6 right). y is ±8 around the segment's row.
                if (orientation == 0) {
                    _startX = Math.max(line.startX - 6, 0);
                    _endX = Math.min(line.startX + 50, width - 1);
                    _startY = Math.max(line.startY - 8, 0);
                    _endY = Math.min(line.startY + 8, height - 1);
                } else {
                    _startX = Math.max(line.endX - 50, 0);
                    _endX = Math.min(line.endX + 6, width - 1);
                    _startY = Math.max(line.startY - 8, 0);
                    _endY = Math.min(line.startY + 8, height - 1);
                }
                List<Detector.Line> fList = scanHorizontalAllLine(pixels, _startX, _endX, _startY, _endY, orientation);
                // A vertical stroke without a matching horizontal one is skipped, and the next
                // tried entry is examined.
                if (fList == null || fList.size() <= (50 * 0.7)) {
                    continue;
                }
                // This default survives only if corner is outside 0 to 3.
                int x = line.endX;
                int y = line.startY - 1;
                // Steps one pixel outside the junction toward the corner. Example: for a segment
                // with startX 30, endX 35 on row 60, corner 0 gives (29, 59), 1 gives (36, 59), 2
                // gives (36, 61) and 3 gives (29, 61).
                if (corner == 0) {
                    x = line.startX - 1;
                    y = line.startY - 1;
                } else if (corner == 1) {
                    x = line.endX + 1;
                    y = line.endY - 1;
                } else if (corner == 2) {
                    x = line.endX + 1;
                    y = line.endY + 1;
                } else if (corner == 3) {
                    x = line.startX - 1;
                    y = line.startY + 1;
                }
                return new Point(x, y);
            }
        }
        return null;
    }

    /**
     * Counterpart of findHorizontalLine for the column segments cut across a horizontal stroke
     * (from the horizontal scans). For each tried entry it first confirms the horizontal stroke
     * over more than 35 columns, then a vertical stroke over more than 35 rows at the segment, and
     * returns a point one pixel outside that junction, or null. Entries are visited from the last
     * index backwards in steps of 3, skipping index 0. corner has the same meaning as in
     * findHorizontalLine.
     */
    private Point findVerticalLine(int[][] pixels, List<Detector.Line> horizontalLineList, int orientation, int corner) {
        System.out.println("findVerticalLine");
        int size = horizontalLineList.size();
        int width = pixels.length;
        int height = pixels[0].length;
        for (int i = size - 1; i > 0; i -= 3) {
            Detector.Line line = horizontalLineList.get(i);
            // 向前向后扫描
            int s1, e1, s2, e2;
            // 左上左下
            if (corner == 0 || corner == 3) {
                s1 = Math.max(line.startX - 6, 0);
                e1 = Math.min(line.startX + 50, width - 1);
                s2 = Math.max(line.startY - 10, 0);
                e2 = Math.min(line.startY + 10, height - 1);
            } else {// 右上右下
                s1 = Math.max(line.endX - 50, 0);
                e1 =  Math.min(line.endX + 6, width - 1);
                s2 = Math.max(line.startY - 10, 0);
                e2 = Math.min(line.startY + 10, height - 1);
            }
            // Corners 0 and 3 confirm the stroke extending right of the segment (scanned left to
            // right); corners 1 and 2 confirm it extending left (scanned right to left). y is ±10
            // around the segment's startY.
            List<Detector.Line> bList = scanHorizontalAllLine(pixels, s1, e1, s2, e2, (corner == 0 || corner == 3) ? 0 : 1);
            if (bList != null && bList.size() > (50 * 0.7)) {
                int _startX, _endX, _startY, _endY;
                // orientation 0 seeks a vertical stroke going down from the segment's top (6 above
                // to 50 below); orientation 1 seeks one going up from its bottom. x is ±8 around
                // the column.
                if (orientation == 0) {
                    _startX = Math.max(line.startX - 8, 0);
                    _endX = Math.min(line.startX + 8, width - 1);
                    _startY = Math.max(line.startY - 6, 0);
                    _endY = Math.min(line.startY + 50, height - 1);
                } else {
                    _startX = Math.max(line.startX - 8, 0);
                    _endX = Math.min(line.startX + 8, width - 1);
                    _startY = Math.max(line.endY - 50, 0);
                    _endY = Math.min(line.endY + 6, height - 1);
                }
                // The same 35-segment threshold applies. Failing here moves on to the next tried
                // entry rather than ending the search.
                List<Detector.Line> fList = scanVerticalAllLine(pixels, _startX, _endX, _startY, _endY, orientation);
                if (fList == null || fList.size() <= (50 * 0.7)) {
                    continue;
                }
                int x = line.endX;
                int y = line.startY - 1;
                // Example: for a segment in column 200 whose startY is 40 and endY is 45, corner 0
                // gives (199, 39), 1 gives (201, 39), 2 gives (201, 46) and 3 gives (199, 46).
                if (corner == 0) {
                    x = line.startX - 1;
                    y = line.startY - 1;
                } else if (corner == 1) {
                    x = line.startX + 1;
                    y = line.startY - 1;
                } else if (corner == 2) {
                    x = line.endX + 1;
                    y = line.endY + 1;
                } else if (corner == 3) {
                    x = line.endX - 1;
                    y = line.endY + 1;
                }
                return new Point(x, y);
            }
        }
        return null;
    }

    /**
     * Assigns a segment to the nearest existing cluster or starts a new one, and returns the
     * cluster used; the list is changed in place. orientation 0 admits clusters whose centerY is
     * within 6 of the segment's centerY, and orientation 1 compares centerX instead. Among
     * admitted clusters, the smallest Manhattan distance between centres wins, and ties go to the
     * cluster holding more segments. Example: for a segment centred at (50, 100), cluster A at
     * (40, 104) scores 14, B at (52, 97) scores 5, and C at (50, 108) is not admitted, so B
     * receives the segment.
     */
    private Detector.LineClassify handleLineClassify(List<Detector.LineClassify> lineClassifyList, Detector.Line line, int orientation) {
        // The first segment of every scan lands here and opens the first cluster.
        if (lineClassifyList.size() == 0) {
            Detector.LineClassify lineClassify = new Detector.LineClassify(line);
            lineClassifyList.add(lineClassify);
            return lineClassify;
        }
        int centerY = line.centerY;
        int centerX = line.centerX;
        Detector.LineClassify lineClassify = null;
        if (orientation == 0) { // 横向扫描
            for (int i = 0; i < lineClassifyList.size(); i++) {
                Detector.LineClassify tmp = lineClassifyList.get(i);
                // A cluster more than 6 pixels off across the stroke is ignored; the empty branch
                // just skips it.
                if (Math.abs(centerY - tmp.centerY) > 6) {
                } else {
                    if (lineClassify == null) {
                        lineClassify = tmp;
                    } else {
                        // delta1 scores the candidate and delta2 the best so far; both use the
                        // full centre distance, not only the admitted axis.
                        int delta1 = Math.abs(centerX - tmp.centerX) + Math.abs(centerY - tmp.centerY);
                        int delta2 = Math.abs(centerX - lineClassify.centerX) + Math.abs(centerY - lineClassify.centerY);
                        // 更接近与更长
                        if (delta1 < delta2 || (delta1 == delta2 && tmp.lines.size() > lineClassify.lines.size())) {
                            lineClassify = tmp;
                        }
                    }
                }
            }
        } else {
            for (int i = 0; i < lineClassifyList.size(); i++) {
                Detector.LineClassify tmp = lineClassifyList.get(i);
                if (Math.abs(centerX - tmp.centerX) > 6) {
                } else {
                    if (lineClassify == null) {
                        lineClassify = tmp;
                    } else {
                        int delta1 = Math.abs(centerX - tmp.centerX) + Math.abs(centerY - tmp.centerY);
                        int delta2 = Math.abs(centerX - lineClassify.centerX) + Math.abs(centerY - lineClassify.centerY);
                        // 更接近与更长
                        if (delta1 < delta2 || (delta1 == delta2 && tmp.lines.size() > lineClassify.lines.size())) {
                            lineClassify = tmp;
                        }
                    }
                }
            }
        }
        // With no admitted cluster, the segment opens a new one at the end of the list, so
        // separate parallel strokes end up in separate clusters.
        if (lineClassify == null) {
            lineClassify = new Detector.LineClassify(line);
            lineClassifyList.add(lineClassify);
        } else {
            lineClassify.addLine(line);
        }
        return lineClassify;
    }

    // 间隔3和多长都进行扫描，间隔不连续部分丢给handle处理
    private List<Detector.Line> scanHorizontalAllLine(int[][] pixels, int startX, int endX, int startY, int endY, int orientation) {
        // Collects vertical cross-sections of horizontal strokes inside the window. Each column is
        // scanned from endY up to startY, and every run of 4 to 35 consecutive zero pixels becomes
        // a one-column segment, clustered by its vertical centre. Returns the segments of the most
        // populated cluster, or null when nothing was found or that cluster holds fewer than 2.
        // Only endY is clamped here, so callers must keep startX, endX and startY inside the
        // array.
        List<Detector.LineClassify> lineClassifyList = new ArrayList<>();
        int h = pixels[0].length - 1;
        endY = Math.min(endY, h);
        // orientation 0 walks columns left to right and excludes endX; orientation 1 walks right
        // to left and includes both endX and startX.
        if (orientation == 0) {
            for (int j = startX; j < endX; j++) {
                // 从下往上扫描
                int count = 0, start = 0;
                // start holds the y of the run's lower end (the first zero met going up), and
                // count is the run's length so far.
                for (int i = endY; i >= startY; i--) {
                    if (pixels[j][i] == 0) {
                        if (count == 0) {
                            start = i;
                        }
                        count++;

                        // A run still open at the top row is closed here, because the loop ends
                        // before any non-zero pixel could close it.
                        if (i == startY && count > 3 && count < 36) {
                            Detector.Line line = new Detector.Line(j, i + 1, j, start);
                            handleLineClassify(lineClassifyList, line, 0);
                        }
                    } else {
                        // A non-zero pixel ends the run. Lengths 1 to 3 and 36 or more are
                        // dropped. Example: zeros at y 55 down to 50 with a non-zero pixel at 49
                        // give count 6, start 55, and a segment from (j, 50) to (j, 55).
                        if (count > 3 && count < 36) {
                            Detector.Line line = new Detector.Line(j, i + 1, j, start);
                            handleLineClassify(lineClassifyList, line, 0);
                        }
                        count = 0;
                    }
                }
            }
        } else {
            for (int j = endX; j >= startX; j--) {
                // 从下往上扫描
                int count = 0, start = 0;
                for (int i = endY; i >= startY; i--) {
                    if (pixels[j][i] == 0) {
                        if (count == 0) {
                            start = i;
                        }
                        count++;

                        if (i == startY && count > 3 && count < 36) {
                            Detector.Line line = new Detector.Line(j, i + 1, j, start);
                            // Grouping mode 0 is used in both directions, so clusters are always
                            // separated by vertical centre here.
                            handleLineClassify(lineClassifyList, line, 0);
                        }
                    } else {
                        if (count > 3 && count < 36) {
                            Detector.Line line = new Detector.Line(j, i + 1, j, start);
                            handleLineClassify(lineClassifyList, line, 0);
                        }
                        count = 0;
                    }
                }
            }
        }
        if (lineClassifyList.size() == 0) {
            return null;
        }
        // The strict comparison keeps the earliest cluster when counts tie.
        int maxIndex = 0, maxCount = 0;
        for (int i = 0; i < lineClassifyList.size(); i++) {
            Detector.LineClassify lineClassify = lineClassifyList.get(i);
            if (lineClassify.lines.size() > maxCount) {
                maxCount = lineClassify.lines.size();
                maxIndex = i;
            }
        }
        Detector.LineClassify lineClassify = lineClassifyList.get(maxIndex);
        List<Detector.Line> hLineList = lineClassify.lines;
        // Marks each kept segment's start, only in test mode.
        for (int i = 0; i < hLineList.size(); i++) {
            Detector.Line line = hLineList.get(i);
            circle(new Point(line.startX, line.startY));
        }
        // A single segment is not accepted as a stroke.
        return hLineList.size() < 2 ? null : hLineList;
    }

    // 间隔3或间隔2
    private List<Detector.Line> scanHorizontalLine(int[][] pixels, int startX, int endX, int startY, int endY, int orientation) {
        // Same cross-section scan as scanHorizontalAllLine, but it locks onto the stroke once
        // there is enough evidence. After more than 10 accepted segments, each new column's y
        // range is narrowed around the latest cluster, and runs of exactly 3 pixels near that
        // cluster are also accepted, bridging thin spots. No test-mode marking is done. Returns
        // the largest cluster's segments, or null if there are none or fewer than 2.
        List<Detector.LineClassify> lineClassifyList = new ArrayList<>();
        int h = pixels[0].length - 1;
        endY = Math.min(endY, h);
        // Holds the cluster returned by the latest handleLineClassify call. It is non-null
        // whenever totalLineCount is above 0, which is why both the narrowing and the short-run
        // rule test totalLineCount before dereferencing it.
        Detector.LineClassify cacheLineClassify = null;
        if (orientation == 0) {
            // Running sum of accepted segments' length values and their count, giving the average
            // stroke thickness.
            int total = 0;
            int totalLineCount = 0;
            int start = 0;
            for (int j = startX; j < endX; j++) {
                // Example: 11 segments with total length 110 give _avg = 110 / 11 / 2 = 5; with
                // the cluster centred at y 100, the next column scans y 93 to 107. The narrowed
                // bounds overwrite startY and endY, so they also apply to all later columns.
                if (totalLineCount > 10) {
                    // 根据平均值，计算扫描Y值
                    int _avg = total / totalLineCount / 2;
                    startY = Math.max(cacheLineClassify.centerY - _avg - 2, 0);
                    endY = Math.min(cacheLineClassify.centerY + _avg + 2, h);
                }
                // 从下往上扫描
                int n = 0;
                // start is declared outside the column loop but is reset each time n is 0, so no
                // value leaks between runs.
                for (int i = endY; i >= startY; i--) {
                    if (pixels[j][i] == 0) {
                        if (n == 0) {
                            start = i;
                        }
                        n++;

                        // 完全到头的线进行记录，下次循环扫描通过平均宽度判断是否还有

                        if (i == startY && n > 3 && n < 36) {
                            // Closing a run at the window's top also feeds the totals, so
                            // edge-touching strokes still count toward narrowing.
                            Detector.Line line = new Detector.Line(j, i + 1, j, start);
                            cacheLineClassify = handleLineClassify(lineClassifyList, line, 0);
                            total += line.length;
                            totalLineCount++;
                        }
                    } else { // 相邻两空隔白点
                        if (n > 3 && n < 36) {
                            Detector.Line line = new Detector.Line(j, i + 1, j, start);
                            cacheLineClassify = handleLineClassify(lineClassifyList, line, 0);
                            total += line.length;
                            totalLineCount++;
                        } else if (n > 2 && n <= 3 && totalLineCount > 10 && Math.abs(cacheLineClassify.centerY - i) < 4) {// 大于间隔2
                            // A run of exactly 3 counts only after more than 10 segments, and only
                            // when the pixel that ended it (row i) lies within 3 of the cluster
                            // centre, so short specks away from the stroke are still dropped.
                            Detector.Line line = new Detector.Line(j, i + 1, j, start);
                            cacheLineClassify = handleLineClassify(lineClassifyList, line, 0);
                            total += line.length;
                            totalLineCount++;
                        }
                        // The counter is reset on every non-zero pixel, whether the run was
                        // accepted or not.
                        n = 0;
                    }
                }
            }
        } else {
            int total = 0;
            int totalLineCount = 0;
            int start = 0;
            // Right-to-left variant, inclusive of both x bounds; it uses the same narrowing and
            // short-run rules.
            for (int j = endX; j >= startX; j--) {
                if (totalLineCount > 10) {
                    // 根据平均值，计算扫描Y值
                    int _avg = total / totalLineCount / 2;
                    startY = Math.max(cacheLineClassify.centerY - _avg - 2, 0);
                    endY = Math.min(cacheLineClassify.centerY + _avg + 2, h);
                }
                // 从下往上扫描
                int n = 0;
                for (int i = endY; i >= startY; i--) {
                    if (pixels[j][i] == 0) {
                        if (n == 0) {
                            start = i;
                        }
                        n++;

                        // 完全到头的线进行记录，下次循环扫描通过平均宽度判断是否还有
                        if (i == startY && n > 3 && n < 36) {
                            Detector.Line line = new Detector.Line(j, i + 1, j, start);
                            cacheLineClassify = handleLineClassify(lineClassifyList, line, 0);
                            total += line.length;
                            totalLineCount++;
                        }
                    } else {
                        if (n > 3 && n < 36) {
                            Detector.Line line = new Detector.Line(j, i + 1, j, start);
                            cacheLineClassify = handleLineClassify(lineClassifyList, line, 0);
                            total += line.length;
                            totalLineCount++;
                        } else if (n > 2 && n <= 3 && totalLineCount > 10 && Math.abs(cacheLineClassify.centerY - i) < 4) {// 大于间隔2
                            Detector.Line line = new Detector.Line(j, i + 1, j, start);
                            cacheLineClassify = handleLineClassify(lineClassifyList, line, 0);
                            total += line.length;
                            totalLineCount++;
                        }
                        n = 0;
                    }
                }
            }
        }
        if (lineClassifyList.size() == 0) {
            return null;
        }
        int maxIndex = 0, maxCount = 0;
        for (int i = 0; i < lineClassifyList.size(); i++) {
            Detector.LineClassify lineClassify = lineClassifyList.get(i);
            if (lineClassify.lines.size() > maxCount) {
                maxCount = lineClassify.lines.size();
                maxIndex = i;
            }
        }
        Detector.LineClassify lineClassify = lineClassifyList.get(maxIndex);
        List<Detector.Line> hLineList = lineClassify.lines;
        // Unlike the All variant, segments are not marked in test mode.
        return hLineList.size() < 2 ? null : hLineList;
    }

    /**
     * Transposed counterpart of scanHorizontalAllLine. Each row is scanned from endX leftwards to
     * startX, and runs of 4 to 35 zero pixels become one-row segments cut across a vertical
     * stroke, clustered by their horizontal centre. No bound is clamped here, so every index
     * passed must lie inside the array. Returns the largest cluster's segments, or null if there
     * are none or fewer than 2.
     */
    private List<Detector.Line> scanVerticalAllLine(int[][] pixels, int startX, int endX, int startY, int endY, int orientation) {
        List<Detector.LineClassify> lineClassifyList = new ArrayList<>();
        // orientation 0 walks rows top to bottom and excludes endY; orientation 1 walks bottom to
        // top and includes both endY and startY.
        if (orientation == 0) {
            for (int j = startY; j < endY; j++) {   // 从上向下
                int count = 0, start = 0;
                // 从右向左扫描
                for (int i = endX; i >= startX; i--) {
                    // The array is indexed [x][y], so i is the column and j the row.
                    if (pixels[i][j] == 0) {
                        if (count == 0) {
                            start = i;
                        }
                        count++;
                        // 完全到头的线进行记录，下次循环扫描通过平均宽度判断是否还有
                        if (i == startX && count > 3 && count < 36) {
                            // The segment spans x from i + 1 to start on row j, with start being
                            // the right end where the run began.
                            Detector.Line line = new Detector.Line(i + 1, j, start, j);
                            // Grouping mode 1 clusters these row segments by horizontal centre,
                            // separating parallel vertical strokes.
                            handleLineClassify(lineClassifyList, line, 1);
                            break;
                        }
                    } else {
                        if (count > 3 && count < 36) {
                            Detector.Line line = new Detector.Line(i + 1, j, start, j);
                            handleLineClassify(lineClassifyList, line, 1);
                        }
                        count = 0;
                    }
                }
            }
        } else {
            for (int j = endY; j >= startY; j--) { // 从下向上
                int count = 0, start = 0;
                // 从右向左扫描
                for (int i = endX; i >= startX; i--) {
                    if (pixels[i][j] == 0) {
                        if (count == 0) {
                            start = i;
                        }
                        count++;
                        // 完全到头的线进行记录，下次循环扫描通过平均宽度判断是否还有
                        if (i == startX && count > 3 && count < 36) {
                            Detector.Line line = new Detector.Line(i + 1, j, start, j);
                            handleLineClassify(lineClassifyList, line, 1);
                            break;
                        }
                    } else {
                        if (count > 3 && count < 36) {
                            Detector.Line line = new Detector.Line(i + 1, j, start, j);
                            handleLineClassify(lineClassifyList, line, 1);
                        }
                        count = 0;
                    }
                }
            }
        }
        // An empty cluster list means no qualifying run occurred anywhere in the window.
        if (lineClassifyList.size() == 0) {
            return null;
        }
        int maxIndex = 0, maxCount = 0;
        for (int i = 0; i < lineClassifyList.size(); i++) {
            Detector.LineClassify lineClassify = lineClassifyList.get(i);
            if (lineClassify.lines.size() > maxCount) {
                maxCount = lineClassify.lines.size();
                maxIndex = i;
            }
        }
        Detector.LineClassify lineClassify = lineClassifyList.get(maxIndex);
        List<Detector.Line> vLineList = lineClassify.lines;
        for (int i = 0; i < vLineList.size(); i++) {
            Detector.Line line = vLineList.get(i);
            circle(new Point(line.startX, line.startY));
        }
        // As in the horizontal scan, fewer than 2 segments yields null.
        return vLineList.size() < 2 ? null : vLineList;
    }

    /**
     * Vertical counterpart of scanHorizontalLine. Rows are scanned from endX leftwards, and after
     * more than 10 accepted segments the x range narrows to the latest cluster's centerX plus or
     * minus half the average length plus 2, clamped to 0 and the last column. Runs of exactly 3
     * near that centre are then accepted too.
     */
    private List<Detector.Line> scanVerticalLine(int[][] pixels, int startX, int endX, int startY, int endY, int orientation) {
        List<Detector.LineClassify> lineClassifyList = new ArrayList<>();
        int w = pixels.length - 1;
        if (orientation == 0) {
            int total = 0;
            int totalLineCount = 0;
            Detector.LineClassify cacheLineClassify = null;
            for (int j = startY; j < endY; j++) {   // 从上向下
                // Example: 12 segments totalling 96 give _avg = 96 / 12 / 2 = 4; with centerX 300,
                // later rows scan x 294 to 306.
                if (totalLineCount > 10) {
                    // 根据平均值，计算扫描X值
                    int _avg = total / totalLineCount / 2;
                    startX = Math.max(cacheLineClassify.centerX - _avg - 2, 0);
                    endX = Math.min(cacheLineClassify.centerX + _avg + 2, w);
                }
                int count = 0, start = 0;
                // 从右向左扫描
                for (int i = endX; i >= startX; i--) {
                    if (pixels[i][j] == 0) {
                        if (count == 0) {
                            start = i;
                        }
                        count++;
                        // 完全到头的线进行记录，下次循环扫描通过平均宽度判断是否还有
                        if (i == startX && count > 3 && count < 36) {
                            // Recording a run that reached startX feeds the totals like any other
                            // accepted run.
                            Detector.Line line = new Detector.Line(i + 1, j, start, j);
                            cacheLineClassify = handleLineClassify(lineClassifyList, line, 1);
                            total += line.length;
                            totalLineCount++;
                            break;
                        }
                    } else {
                        if (count > 3 && count < 36) {
                            Detector.Line line = new Detector.Line(i + 1, j, start, j);
                            cacheLineClassify = handleLineClassify(lineClassifyList, line, 1);
                            total += line.length;
                            totalLineCount++;
                        } else if (count > 2 && count <= 3 && totalLineCount > 10 && Math.abs(cacheLineClassify.centerX - i) < 4) {// 大于间隔2
                            // The exactly-3 rule needs more than 10 prior segments and the ending
                            // pixel within 3 columns of the cluster centre.
                            Detector.Line line = new Detector.Line(i + 1, j, start, j);
                            cacheLineClassify = handleLineClassify(lineClassifyList, line, 1);
                            total += line.length;
                            totalLineCount++;
                        }
                        count = 0;
                    }
                }
            }
        } else {
            int total = 0;
            int totalLineCount = 0;
            Detector.LineClassify cacheLineClassify = null;
            // Bottom-up variant, inclusive of both y bounds; the narrowing and short-run rules are
            // unchanged.
            for (int j = endY; j >= startY; j--) { // 从下向上
                if (totalLineCount > 10) {
                    // 根据平均值，计算扫描X值
                    int _avg = total / totalLineCount / 2;
                    startX = Math.max(cacheLineClassify.centerX - _avg - 2, 0);
                    endX = Math.min(cacheLineClassify.centerX + _avg + 2, w);
                }
                int count = 0, start = 0;
                // 从右向左扫描
                for (int i = endX; i >= startX; i--) {
                    if (pixels[i][j] == 0) {
                        if (count == 0) {
                            start = i;
                        }
                        count++;
                        // 完全到头的线进行记录，下次循环扫描通过平均宽度判断是否还有
                        if (i == startX && count > 3 && count < 36) {
                            Detector.Line line = new Detector.Line(i + 1, j, start, j);
                            cacheLineClassify = handleLineClassify(lineClassifyList, line, 1);
                            total += line.length;
                            totalLineCount++;
                            break;
                        }
                    } else {
                        if (count > 3 && count < 36) {
                            Detector.Line line = new Detector.Line(i + 1, j, start, j);
                            cacheLineClassify = handleLineClassify(lineClassifyList, line, 1);
                            total += line.length;
                            totalLineCount++;
                        } else if (count > 2 && count <= 3 && totalLineCount > 10 && Math.abs(cacheLineClassify.centerX - i) < 4) {// 大于间隔2
                            Detector.Line line = new Detector.Line(i + 1, j, start, j);
                            cacheLineClassify = handleLineClassify(lineClassifyList, line, 1);
                            total += line.length;
                            totalLineCount++;
                        }
                        count = 0;
                    }
                }
            }
        }
        if (lineClassifyList.size() == 0) {
            return null;
        }
        int maxIndex = 0, maxCount = 0;
        for (int i = 0; i < lineClassifyList.size(); i++) {
            Detector.LineClassify lineClassify = lineClassifyList.get(i);
            if (lineClassify.lines.size() > maxCount) {
                maxCount = lineClassify.lines.size();
                maxIndex = i;
            }
        }
        Detector.LineClassify lineClassify = lineClassifyList.get(maxIndex);
        List<Detector.Line> vLineList = lineClassify.lines;
        for (int i = 0; i < vLineList.size(); i++) {
            Detector.Line line = vLineList.get(i);
            circle(new Point(line.startX, line.startY));
        }

        // Segments were marked above in test mode; a lone segment is still rejected.
        return vLineList.size() < 2 ? null : vLineList;
    }

    /**
     * Checks and repairs the approximate corners and returns them, or an empty list if any corner
     * stays unresolved. corners must hold at least four points, read by index as top-left,
     * top-right, bottom-right and bottom-left, matching the log messages. mat is read through
     * ImgProcess.getPixels into the [x][y] array the scans use, so it must share the corners'
     * coordinate space. Test-mode marks go to the constructor's Mat, not to mat.
     */
    public List<Point> findFourCornersByCorners(Mat mat, List<Point> corners) {
        List<Point> outCorners = new ArrayList<>();

        List<Point> points = new ArrayList<Point>();
        for (int i = 0; i < corners.size(); i++) {
            // Clones are taken so that repairs overwrite copies and the caller's points stay
            // unchanged.
            points.add(corners.get(i).clone());
        }
        int[][] pixels = ImgProcess.getPixels(mat);

        int width = mat.width(), height = mat.height();

        // lineCount is the window length along each edge. _minLineCount is (int)(36 * 0.7) = 25,
        // so more than 25 segments (at least 26) are required in each direction.
        int lineCount = 36;
        int _x1 = 0, _x2 = 0, _y1 = 0, _y2 = 0;
        int _minLineCount = (int) (lineCount * 0.7);

        // 左上角
        boolean leftTop = true;
        Point point = points.get(0);
        // 横线
        _x1 = (int) Math.max(0, point.x - 6);
        // Top-left horizontal window: from 6 left of the point to 36 right, and 6 above to 12
        // below, clamped. Example: point (100, 80) in a 640-wide image gives x 94 to 136 and y 74
        // to 92.
        _x2 = (int) Math.min(point.x + lineCount, width - 1);
        _y1 = (int) Math.max(point.y - 6, 0);
        _y2 = (int) Math.min(point.y + 12, height - 1);
        rectangle(new Point(_x1, _y1), new Point(_x2, _y2));
        List<Detector.Line> hLineList = scanHorizontalLine(pixels, _x1, _x2, _y1, _y2, 0);

        // Top-left vertical window: from 6 left to 12 right, and 6 above to 36 below, scanned
        // top-down.
        _x1 = (int) Math.max(0, point.x - 6);
        _x2 = (int) Math.min(point.x + 12, width - 1);
        _y1 = (int) Math.max(point.y - 6, 0);
        _y2 = (int) Math.min(point.y + lineCount, height - 1);
        rectangle(new Point(_x1, _y1), new Point(_x2, _y2));
        List<Detector.Line> vLineList = scanVerticalLine(pixels, _x1, _x2, _y1, _y2, 0);
        // Both lists must exist and exceed 25 segments. The null checks come first so size is
        // never called on null, and any failure marks the corner for repair.
        if (vLineList == null || hLineList == null || vLineList.size() <= _minLineCount || hLineList.size() <= _minLineCount) {
            System.out.println("左上角不正常");
            leftTop = false;
        } else {
            System.out.println("左上角正常");
        }

        // 右上角
        boolean rightTop = true;
        // Top-right windows extend left of the point; the horizontal band is scanned right to left
        // and the vertical band top-down.
        point = points.get(1);

        // 横线
        _x1 = (int) Math.max(point.x - lineCount, 0);
        _x2 = (int) Math.min(point.x + 6, width - 1);
        _y1 = (int) Math.max(point.y - 6, 0);
        _y2 = (int) Math.min(point.y + 12, height - 1);
        rectangle(new Point(_x1, _y1), new Point(_x2, _y2));
        hLineList = scanHorizontalLine(pixels, _x1, _x2, _y1, _y2, 1);

         _x1 = (int) Math.max(0, point.x - 12);
        _x2 = (int) Math.min(point.x + 6, width - 1);
        _y1 = (int) Math.max(0, point.y - 6);
        _y2 = (int) Math.min(point.y + lineCount, height - 1);
        rectangle(new Point(_x1, _y1), new Point(_x2, _y2));
        vLineList = scanVerticalLine(pixels, _x1, _x2, _y1, _y2, 0);
        if (hLineList == null || vLineList == null || hLineList.size() <= _minLineCount || vLineList.size() <= _minLineCount) {
            System.out.println("右上角不正常");
            rightTop = false;
        } else {
            System.out.println("右上角正常");
        }

        // 右下角
        boolean rightBottom = true;
        // Bottom-right windows extend up and left of the point; the vertical band is scanned
        // bottom-up and the horizontal band right to left.
        point = points.get(2);
        _x1 = (int) Math.max(0, point.x - 12);
        _x2 = (int) Math.min(point.x + 6, width - 1);
        _y1 = (int) Math.max(0, point.y - lineCount);
        _y2 = (int) Math.min(point.y + 6, height - 1);
        rectangle(new Point(_x1, _y1), new Point(_x2, _y2));
        vLineList = scanVerticalLine(pixels, _x1, _x2, _y1, _y2, 1);

        _x1 = (int) Math.max(point.x - lineCount, 0);
        _x2 = (int) Math.min(point.x + 6, width - 1);
        _y1 = (int) Math.max(point.y - 12, 0);
        _y2 = (int) Math.min(point.y + 6, height - 1);
        rectangle(new Point(_x1, _y1), new Point(_x2, _y2));
        hLineList = scanHorizontalLine(pixels, _x1, _x2, _y1, _y2, 1);
        if (vLineList == null || hLineList == null || vLineList.size() <= _minLineCount || hLineList.size() <= _minLineCount) {
            System.out.println("右下角不正常");
            rightBottom = false;
        } else {
            System.out.println("右下角正常");
        }

        // 左下角
        boolean leftBottom = true;
        // Bottom-left windows extend up and right of the point; the vertical band is scanned
        // bottom-up and the horizontal band left to right.
        point = points.get(3);
        _x1 = (int) Math.max(0, point.x - 6);
        _x2 = (int) Math.min(point.x + 12, width - 1);
        _y1 = (int) Math.max(0, point.y - lineCount);
        _y2 = (int) Math.min(point.y + 6, height - 1);
        rectangle(new Point(_x1, _y1), new Point(_x2, _y2));
        vLineList = scanVerticalLine(pixels, _x1, _x2, _y1, _y2, 1);

        _x1 = (int) Math.max(0, point.x - 6);
        _x2 = (int) Math.min(point.x + lineCount, width - 1);
        _y1 = (int) Math.max(0, point.y - 12);
        _y2 = (int) Math.min(point.y + 6, height - 1);
        rectangle(new Point(_x1, _y1), new Point(_x2, _y2));
        hLineList = scanHorizontalLine(pixels, _x1, _x2, _y1, _y2, 0);
        if (vLineList == null || hLineList == null || vLineList.size() <= _minLineCount || hLineList.size() <= _minLineCount) {
            System.out.println("左下角不正常");
            leftBottom = false;
        } else {
            System.out.println("左下角正常");
        }

        // Repair phase. Each failed corner is sought from its two neighbours in turn, and a corner
        // set to true here can serve as a neighbour in a later block. Example: if top-left and
        // top-right fail but bottom-left passes, top-left is found from bottom-left, and then
        // top-right from the repaired top-left. tmpList and tmpPoint are scratch values reused
        // between attempts.
        List<Detector.Line> tmpList = null;
        if (!leftTop) {
            Point tmpPoint = null;
            if (rightTop) {
                point = points.get(1);
                // From top-right, scan the top edge band (±10 rows) from x 15 to 10 past that
                // corner, right to left. Then findVerticalLine with corner 0 looks for the left
                // edge dropping down from that band.
                _x1 = 15;
                _x2 = (int) Math.min(point.x + 10, width - 1);
                _y1 = (int) Math.max(0, point.y - 10);
                _y2 = (int) Math.min(point.y + 10, height - 1);
                tmpList = scanHorizontalLine(pixels, _x1, _x2, _y1, _y2, 1);
                if (tmpList != null) {
                    tmpPoint = findVerticalLine(pixels, tmpList, 0, 0);
                }

                if (tmpPoint != null) {
                    // Only the coordinates of the cloned point are overwritten, so the list keeps
                    // its order.
                    points.get(0).x = tmpPoint.x;
                    points.get(0).y = tmpPoint.y;

                    System.out.println("右上角扫左上角成功");

                    leftTop = true;
                }
            }
            // Tried only if top-right did not already supply the corner. The left edge band around
            // bottom-left (±10 columns) is scanned bottom-up to row 15, and findHorizontalLine
            // with orientation 0 looks for a top edge running right.
            if (!leftTop && leftBottom) {   // 左下角
                point = points.get(3);
                _x1 = (int) Math.max(0, point.x - 10);
                _x2 = (int) Math.min(point.x + 10, width - 1);
                _y1 = 15;
                _y2 = (int) Math.min(point.y + 10, height - 1);
                tmpList = scanVerticalLine(pixels, _x1, _x2, _y1, _y2, 1);

                if (tmpList != null) {
                    tmpPoint = findHorizontalLine(pixels, tmpList, 0, 0);
                }

                if (tmpPoint != null) {
                    points.get(0).x = tmpPoint.x;
                    points.get(0).y = tmpPoint.y;

                    System.out.println("左下角扫左上角成功");

                    leftTop = true;
                }
            }
        }

        if (!rightTop) {
            Point tmpPoint = null;

            // From top-left, scan the top edge band left to right, stopping 15 columns short of
            // the right image edge. findVerticalLine with corner 1 looks for a right edge going
            // down.
            if (leftTop) {  // 左上角
                point = points.get(0);
                _x1 = (int) Math.max(0, point.x - 10);
                _x2 = pixels.length - 15;   // 避开已知边
                _y1 = (int) Math.max(0, point.y - 10);
                _y2 = (int) Math.min(point.y + 10, height - 1);
                tmpList = scanHorizontalLine(pixels, _x1, _x2, _y1, _y2, 0);
                if (tmpList != null) {
                    tmpPoint = findVerticalLine(pixels, tmpList, 0, 1);
                }
                if (tmpPoint != null) {
                    points.get(1).x = tmpPoint.x;
                    points.get(1).y = tmpPoint.y;

                    System.out.println("左上角扫右上角成功");

                    rightTop = true;
                }
            }
            if (!rightTop && rightBottom) { // 右下角
                point = points.get(2);
                _x1 = (int) Math.max(0, point.x - 10);
                _x2 = (int) Math.min(point.x + 10, width - 1);
                _y1 = 15;   // 避开已知边
                _y2 = (int) Math.min(point.y + 10, height - 1);
                // From bottom-right, scan the right edge band bottom-up to row 15.
                // findHorizontalLine with orientation 1 and corner 1 looks for a top edge running
                // left.
                tmpList = scanVerticalLine(pixels, _x1, _x2, _y1, _y2, 1);
                if (tmpList != null) {
                    tmpPoint = findHorizontalLine(pixels, tmpList, 1, 1);
                }
                if (tmpPoint != null) {
                    points.get(1).x = tmpPoint.x;
                    points.get(1).y = tmpPoint.y;

                    System.out.println("右下角扫右上角成功");

                    rightTop = true;
                }
            }
        }

        if (!rightBottom) {
            Point tmpPoint = null;

            if (rightTop) { // 右上角
                point = points.get(1);
                _x1 = (int) Math.max(0, point.x - 10);
                _x2 = (int) Math.min(point.x + 10, width - 1);
                _y1 = (int) Math.max(point.y - 5, 0);
                _y2 = pixels[0].length - 15;
                // From top-right, scan the right edge band top-down, from 5 rows above it to 15
                // rows short of the bottom image edge. findHorizontalLine with orientation 1 and
                // corner 2 looks for a bottom edge running left.
                tmpList = scanVerticalLine(pixels, _x1, _x2, _y1, _y2, 0);
                if (tmpList != null) {
                    tmpPoint = findHorizontalLine(pixels, tmpList, 1, 2);
                }
                if (tmpPoint != null) {
                    points.get(2).x = tmpPoint.x;
                    points.get(2).y = tmpPoint.y;

                    System.out.println("右上角扫右下角成功");

                    rightBottom = true;
                } else {
                    System.out.println("右上角扫右下角失败");
                }
            }
            if (!rightBottom && leftBottom) {   // 左下角
                point = points.get(3);
                _x1 = (int) Math.max(0, point.x - 10);
                _x2 = pixels.length - 15;   // 避开已知边
                _y1 = (int) Math.max(0, point.y - 10);
                _y2 = (int) Math.min(point.y + 10, height - 1);
                // From bottom-left, scan the bottom edge band left to right. findVerticalLine with
                // orientation 1 and corner 2 looks for a right edge rising from it.
                tmpList = scanHorizontalLine(pixels, _x1, _x2, _y1, _y2, 0);
                if (tmpList != null) {
                    tmpPoint = findVerticalLine(pixels, tmpList, 1, 2);
                }
                if (tmpPoint != null) {
                    circle(tmpPoint);
                    System.out.println(tmpPoint);
                    points.get(2).x = tmpPoint.x;
                    points.get(2).y = tmpPoint.y;

                    System.out.println("左下角扫右下角成功");

                    rightBottom = true;
                } else {
                    System.out.println("左下角扫右下角失败");
                }
            }
        }
        if (!leftBottom) {
            Point tmpPoint = null;
            if (leftTop) { // 左上角
                point = points.get(0);
                _x1 = (int) Math.max(0, point.x - 10);
                _x2 = (int) Math.min(point.x + 10, width - 1);
                _y1 = (int) Math.max(point.y - 5, 0);
                _y2 = pixels[0].length - 15;
                // From top-left, scan the left edge band top-down to 15 rows short of the bottom.
                // findHorizontalLine with orientation 0 and corner 3 looks for a bottom edge
                // running right.
                tmpList = scanVerticalLine(pixels, _x1, _x2, _y1, _y2, 0);
                if (tmpList != null) {
                    tmpPoint = findHorizontalLine(pixels, tmpList, 0, 3);
                }
                if (tmpPoint != null) {
                    points.get(3).x = tmpPoint.x;
                    points.get(3).y = tmpPoint.y;

                    System.out.println("左上角扫左下角成功");

                    leftBottom = true;
                }
            }
            if (!leftBottom && rightBottom) {   // 右下角
                point = points.get(2);
                _x1 = 15;   // 避开已知边
                _x2 = (int) Math.min(point.x + 10, width - 1);
                _y1 = (int) Math.max(0, point.y - 10);
                _y2 = (int) Math.min(point.y + 10, height - 1);
                // From bottom-right, scan the bottom edge band right to left down to x 15.
                // findVerticalLine with orientation 1 and corner 3 looks for a left edge rising
                // from it.
                tmpList = scanHorizontalLine(pixels, _x1, _x2, _y1, _y2, 1);
                if (tmpList != null) {
                    tmpPoint = findVerticalLine(pixels, tmpList, 1, 3);
                }
                if (tmpPoint != null) {
                    points.get(3).x = tmpPoint.x;
                    points.get(3).y = tmpPoint.y;

                    System.out.println("右下角扫左下角成功");

                    leftBottom = true;
                }
            }
        }

        // Only a full set of four resolved corners is returned, as the cloned list (including any
        // extra input points); otherwise the result stays the empty list created at the start.
        if (leftTop && rightTop && leftBottom && rightBottom) {
            outCorners = points;
        }
        return outCorners;
    }
}
