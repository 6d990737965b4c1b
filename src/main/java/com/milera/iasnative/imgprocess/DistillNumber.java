/*
 * Turns a marked region of a source image into digit images, one slot per cell. getScoreMat crops
 * the region, settles the cell rectangles (DetectReact, then checkMarkRect), finds red ink blobs
 * and places them in cells (filterRect, then checkNumBit). Each occupied cell gets a cleaned,
 * binarised crop that getMat and setMat narrow to the digit. Shape tests there may return a drawn
 * replacement early, and every image that comes back is 28x28. Cells without a blob go through
 * secondRecognizer instead. All state is static: getScoreMat must set image first, and two flags
 * carry decisions between setMat's steps.
 */
package com.milera.iasnative.imgprocess;

import com.milera.iasnative.Config;
import com.milera.iasnative.entity.Mark;
import com.milera.iasnative.image.Image;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class DistillNumber {

    /**
     * Shared helper that turns a Mat into an int matrix for every scan, and that saveMat uses to
     * write files. Only getScoreMat assigns it, so public methods such as checkOne and
     * cleanOtherPoint depend on getScoreMat having run first; until then the field is null.
     */
    private static Image image;
    /**
     * When true, setMat runs cleanZero. cleanNumOutLongLine sets it to false whenever it trims the
     * crop, and setMat restores true just before its final return, so the decision covers one
     * digit only.
     */
    static boolean isCheckZero = true;
    /**
     * When true, setMat runs checkNineIsBig. cleanZero clears it after replacing the digit with a
     * drawn ring, so the ring is not analysed again; setMat sets it back to true at its end.
     */
    static boolean isContinueCheck = true;
    /**
     * Column value meaning every cell rather than one cell index. Cell indexes passed as column
     * run from 0 to mark.total - 1, so 5 cannot be confused with them while totals stay at 2 or 3.
     */
    private static int RECONGNIZER_ALL = 5;


    /**
     * Cleans a binarised digit and evens out its stroke width; setMat calls it last, with edge_tag
     * as up_down. It drops pixels with fewer than two 4-neighbours, trims rows beyond the
     * outermost gap rows when up_down is 0 or 1, and crops to the ink. Then, for rows split into
     * exactly two runs, it thins each run to its middle pixel and redraws it three pixels wide.
     * The result is a Mat separate from the input, but the input is thresholded in place first.
     */
    private static Mat UniformLineWidth(Mat laplacianOfGaussian, int up_down) {

        // Source and destination are the same Mat, so the caller's image is thresholded too, and
        // later reads of laplacianOfGaussian see the thresholded values.
        ImgProcess.threshold(laplacianOfGaussian, laplacianOfGaussian, 20);
        // Output canvas of the same size and type. It starts all white, and only ink pixels that
        // pass the neighbour test are copied back into it.
        Mat logMat = new Mat(laplacianOfGaussian.size(), laplacianOfGaussian.type());
        // Ink points of the thresholded input; they are the candidates for the neighbour filter
        // below.
        int[][] original_matrix = image.getImageMat(laplacianOfGaussian);
        List<Point> original_List = ImgProcess.scanColorZone(original_matrix, 0, new Rect(0, 0, laplacianOfGaussian.width(), laplacianOfGaussian.height()), laplacianOfGaussian.width(), laplacianOfGaussian.height(), 0);

        for (int row = 0; row < logMat.height(); row++) {
            for (int col = 0; col < logMat.width(); col++) {
                logMat.put(row, col, new double[]{255});

            }
        }

        // 黑色点滤波
        int count = 0;
        // Keeps an ink pixel only when at least two of its four direct neighbours are ink too. An
        // isolated dot (0 neighbours) or the tip of a one-pixel spur (1 neighbour) stays white;
        // e.g. a pixel with ink only to its left counts 1 and is dropped. The test reads
        // original_List, so dropping one pixel never changes the count for the next. contains on a
        // list makes this quadratic in the number of ink pixels.
        for (int i = 0; i < original_List.size(); i++) {
            Point point = original_List.get(i);
            Point p1 = new Point(point.x - 1, point.y);
            Point p2 = new Point(point.x + 1, point.y);
            Point p3 = new Point(point.x, point.y - 1);
            Point p4 = new Point(point.x, point.y + 1);

            if (original_List.contains(p1)) {
                count++;
            }
            if (original_List.contains(p2)) {
                count++;
            }

            if (original_List.contains(p4)) {
                count++;
            }

            if (original_List.contains(p3)) {
                count++;
            }

            if (count < 2) {
                logMat.put((int) point.y, (int) point.x, new double[]{255});
            } else {
                double[] doubles = laplacianOfGaussian.get((int) point.y, (int) point.x).clone();
                logMat.put((int) point.y, (int) point.x, doubles);
            }
            // count is declared outside the loop and reused later for the gap count, so it must be
            // reset for each pixel.
            count = 0;
        }


        // Margin kept below the lowest gap row when trimming the bottom: 1 pixel for crops up to
        // 19 wide, 2 for wider ones.
        int column_offset = 1;
        if (logMat.width() > 19) {
            column_offset = 2;
        }


        // Runs for edge_tag 0 (ink box near the top) and 1 (near the bottom) alike, and -1 skips
        // the trim. Both ends are examined in either case.
        if (up_down >= 0) {
            int[][] imageMat = image.getImageMat(logMat);
            List<Point> points = ImgProcess.scanColorZone(imageMat, 0, new Rect(0, 0, logMat.width(), logMat.height()), logMat.width(), logMat.height(), 0);
            // Sorts by x so that each row's points, gathered below, are in left-to-right order,
            // and neighbouring entries give the gaps between runs.
            Collections.sort(points, new Comparator<Point>() {
                @Override
                public int compare(Point p1, Point p2) {
                    return (int) (p1.x - p2.x);
                }
            });
            List<Point> distanceList = new ArrayList<>();
            List<List<Point>> lineList = new ArrayList<>();
            // For every row with more than two ink pixels, stores the row in lineList and adds to
            // distanceList the pixel just left of each gap wider than one. Rows are visited top to
            // bottom, so distanceList is ordered by y: its first entry is the highest gap row and
            // its last entry the lowest.
            for (int i = 0; i < logMat.height(); i++) {
                List<Point> pointList = new ArrayList<>();
                for (int j = 0; j < points.size(); j++) {
                    Point point = points.get(j);
                    if (point.y == i) {
                        pointList.add(point);
                    }
                }

                if (pointList.size() > 2) {
                    lineList.add(pointList);

                    for (int p = 0; p < pointList.size() - 1; p++) {
                        double distance = pointList.get(p + 1).x - pointList.get(p).x;
                        if (distance > 1) {
                            distanceList.add(pointList.get(p));
                        }
                    }
                }
            }
            // Needs at least four gap points, so that the two top entries and two bottom entries
            // compared next exist.
            if (distanceList.size() > 3) {
                double d_up_min = distanceList.get(0).y;
                double d_down_max = distanceList.get(distanceList.size() - 1).y;

                boolean d_down_valid = false;
                boolean d_up_valid = false;

                // The lowest gap row counts only if the gap point before it is on the same or the
                // adjacent row. The highest counts only if the next gap point is exactly one row
                // below. A single stray gap therefore does not set a trim line.
                if (d_down_max - distanceList.get(distanceList.size() - 2).y <= 1) {
                    d_down_valid = true;
                }

                if (distanceList.get(1).y - d_up_min == 1) {
                    d_up_valid = true;
                }

                // Limits where the trim lines may sit, using integer half height. For height 30
                // the half is 15, so the top line must be at row 7.5 or above and the bottom line
                // at row 22.5 or below; otherwise that side is left untouched.
                if (d_up_min > ((logMat.height() / 2) * 0.5)) {
                    d_up_valid = false;
                }

                if (d_down_max < ((logMat.height() / 2) * 1.5)) {
                    d_down_valid = false;
                }


                // Width of the row at the highest gap row. If any row above it is wider, the ink
                // above does not narrow into a cap, and the top trim is cancelled.
                int sameUpLineWidth = 0;

                for (int i = 0; i < lineList.size(); i++) {
                    List<Point> list = lineList.get(i);
                    if (list.get(0).y == d_up_min) {
                        sameUpLineWidth = (int) (list.get(list.size() - 1).x - list.get(0).x);
                        break;
                    }
                }

                if (sameUpLineWidth != 0) {
                    for (int i = 0; i < lineList.size(); i++) {
                        List<Point> list = lineList.get(i);
                        if (list.get(0).y < d_up_min) {
                            int upwidth = (int) (list.get(list.size() - 1).x - list.get(0).x);
                            if (upwidth > sameUpLineWidth) {
                                d_up_valid = false;
                                break;
                            }
                        }
                    }
                }


                // Whitens ink more than two rows above the highest gap row, but only when that row
                // lies below row 2. Example: first gap rows 5 and 6 in a 30-high crop pass the
                // checks, and every ink pixel in rows 0 to 2 is removed.
                if (d_up_min > 2 && d_up_valid) {
                    for (int i = 0; i < points.size(); i++) {
                        Point point = points.get(i);
                        if (point.y < d_up_min - 2) {
                            logMat.put((int) point.y, (int) point.x, new double[]{255});
                        }
                    }

                }
                // Whitens ink more than column_offset rows below the lowest gap row, when more
                // than column_offset rows lie below that row. points was read from logMat before
                // either trim, so both trims test the same pixel set.
                if (logMat.height() - d_down_max > column_offset && d_down_valid) {
                    System.out.println("处理下面出界");
                    for (int i = 0; i < points.size(); i++) {
                        Point point = points.get(i);
                        if (point.y > d_down_max + column_offset) {
                            logMat.put((int) point.y, (int) point.x, new double[]{255});
                        }
                    }
                }

            }
        }


        // Crops to the bounding box of the remaining ink. getStandRect reads the first and last
        // point, so at least one ink pixel must survive the filtering above.
        logMat = ImgProcess.cropBitmap(logMat, getStandRect(ImgProcess.scanColorZone(image.getImageMat(logMat), 0, new Rect(0, 0, logMat.width(), logMat.height()), logMat.width(), logMat.height(), 0)));

        // 黑色线统一宽度
        List<Point> blankList = ImgProcess.scanColorZone(image.getImageMat(logMat), 0, new Rect(0, 0, logMat.width(), logMat.height()), logMat.width(), logMat.height(), 0);
        // Java's sort is stable, so the points of one row keep the order scanColorZone gave them.
        // The gap test below treats consecutive entries as left-to-right neighbours.
        Collections.sort(blankList, new Comparator<Point>() {
            @Override
            public int compare(Point p1, Point p2) {
                return (int) (p1.y - p2.y);
            }
        });
        // left and column collect the left and right runs of each split row, top to bottom.
        List<List<Point>> column = new ArrayList<>();
        List<List<Point>> left = new ArrayList<>();
        // Visits rows 1 to height inclusive. A row with more than four ink pixels and exactly one
        // gap is split at that gap into a left run and a right run; rows with no gap, or with two
        // or more, take no part in the thinning. Example: x 2,3,4,9,10,11 has one gap after index
        // 2, giving left 2-4 and right 9-11.
        for (int row = 1; row < logMat.height() + 1; row++) {
            List<Point> rowList = new ArrayList<>();
            for (int j = 0; j < blankList.size(); j++) {
                Point point = blankList.get(j);
                if (point.y == row) {
                    rowList.add(point);
                }
            }
            if (rowList.size() > 4) {
                List<Point> leftList = new ArrayList<>();
                List<Point> rightList = new ArrayList<>();
                count = 0;
                int tagIndex = 0;
                for (int c = 0; c < rowList.size() - 1; c++) {
                    double width = rowList.get(c + 1).x - rowList.get(c).x;
                    if (width > 1) {
                        count++;
                        tagIndex = c;
                    }
                }

                if (count == 1) {

                    for (int c = 0; c <= tagIndex; c++) {
                        leftList.add(rowList.get(c));
                    }
                    for (int c = tagIndex + 1; c < rowList.size(); c++) {
                        rightList.add(rowList.get(c));
                    }
                    left.add(leftList);
                    column.add(rightList);
                }
            }

        }

        // Centres of left and right runs that pass the length filter. They decide both which rows
        // are thinned and where the stroke is redrawn.
        List<Point> centerOfRows = new ArrayList<>();
        List<Point> centerOfColumns = new ArrayList<>();


        // Thinning needs more than three split rows on each side; otherwise the crop is returned
        // as cropped.
        if (left.size() > 3 && column.size() > 3) {
            // Takes the middle pixel of each left run 4 to 9 pixels long as that run's centre.
            // Runs outside that length get no centre and keep their pixels.
            for (int i = 0; i < left.size(); i++) {
                List<Point> pointList = left.get(i);
                if (pointList.size() > 3 && pointList.size() < 10) {
                    Point center = pointList.get(pointList.size() / 2);
                    centerOfRows.add(center);
                }
            }

            if (centerOfRows.size() > 4) {
                // 剔除那些根本不是在一条斜线上的点
                List<Integer> break_line = new ArrayList<>();
                // Marks a break wherever two consecutive centres are more than one row apart, i.e.
                // where the left stroke is interrupted. break_line holds the index of the last
                // centre before each break.
                for (int x = 0; x < centerOfRows.size() - 1; x++) {
                    if (centerOfRows.get(x + 1).y - centerOfRows.get(x).y > 1) {
                        break_line.add(x);
                    }
                }

                // Drops short pieces so only long stretches are thinned: the piece before the
                // first break when its index is below 3, a middle piece spanning fewer than three
                // indexes, or the piece after the last break when fewer than three centres follow
                // it. With a single break only the leading piece is tested, since b is then 0.
                // Example: centres on rows 3,4,5 and 8 to 13 break after index 2, and rows 3 to 5
                // are dropped.
                if (break_line.size() > 0) {
                    List<Point> newList = new ArrayList<>();
                    int size = centerOfRows.size();
                    for (int b = 0; b < break_line.size(); b++) {
                        if (b == 0) {
                            Integer value = break_line.get(b);
                            if (value < 3) {
                                for (int t = 0; t < size; t++) {
                                    if (t <= value) {
                                        newList.add(centerOfRows.get(t));
                                    }
                                }
                            }
                        } else {
                            if (b == break_line.size() - 1) {
                                if (centerOfRows.size() - break_line.get(b) - 1 < 3) {
                                    for (int t = 0; t < size; t++) {
                                        if (t > break_line.get(b)) {
                                            newList.add(centerOfRows.get(t));
                                        }
                                    }
                                }
                            } else {
                                int sectionCount = break_line.get(b) - break_line.get(b - 1);
                                if (sectionCount < 3) {
                                    for (int t = 0; t < size; t++) {
                                        if (t > break_line.get(b - 1) && t <= break_line.get(b)) {
                                            newList.add(centerOfRows.get(t));
                                        }
                                    }
                                }
                            }
                        }

                    }

                    // Removes the dropped centres by value; OpenCV's Point compares coordinates
                    // for equality, so each listed point is found.
                    if (newList.size() > 0) {
                        for (int t = 0; t < newList.size(); t++) {
                            Point point = newList.get(t);
                            if (centerOfRows.contains(point)) {
                                centerOfRows.remove(point);
                            }
                        }
                    }
                }

                // Thins only rows whose first pixel shares a row with a surviving centre and whose
                // run is 4 to 9 long. Every pixel but the middle one turns white, leaving a
                // one-pixel line that the redraw loops widen again.
                if (centerOfRows.size() > 4) {
                    for (int i = 0; i < left.size(); i++) {
                        List<Point> pointList = left.get(i);
                        Point root = pointList.get(0);

                        boolean isInCenter = false;
                        for (int d = 0; d < centerOfRows.size(); d++) {
                            Point point = centerOfRows.get(d);
                            if (root.y == point.y) {
                                isInCenter = true;
                                break;
                            }
                        }
                        if (pointList.size() > 3 && pointList.size() < 10 && isInCenter) {
                            for (int d = 0; d < pointList.size(); d++) {
                                Point point = pointList.get(d);
                                if (d != pointList.size() / 2) {
                                    logMat.put((int) point.y, (int) point.x, new double[]{255});
                                }
                            }
                        }
                    }

                }
            } else {
                // With four or fewer centres the left side is not thinned. Clearing the list also
                // keeps the redraw loop from painting anything for that side.
                centerOfRows.clear();
            }


            // Same centre selection for the right run of each split row.
            for (int i = 0; i < column.size(); i++) {
                List<Point> pointList = column.get(i);
                if (pointList.size() > 3 && pointList.size() < 10) {
                    Point center = pointList.get(pointList.size() / 2);
                    centerOfColumns.add(center);
                }
            }

            if (centerOfColumns.size() > 4) {
                // 剔除那些根本不是在一条斜线上的点
                List<Integer> break_line = new ArrayList<>();
                for (int x = 0; x < centerOfColumns.size() - 1; x++) {
                    // For the right side a break is any step other than exactly one row; the rest
                    // of the filtering matches the left side.
                    if (centerOfColumns.get(x + 1).y - centerOfColumns.get(x).y != 1) {
                        break_line.add(x);
                    }
                }

                if (break_line.size() > 0) {
                    List<Point> newList = new ArrayList<>();
                    int size = centerOfColumns.size();
                    for (int b = 0; b < break_line.size(); b++) {
                        if (b == 0) {
                            Integer value = break_line.get(b);
                            if (value < 3) {
                                for (int t = 0; t < size; t++) {
                                    if (t <= value) {
                                        newList.add(centerOfColumns.get(t));
                                    }
                                }
                            }
                        } else {
                            if (b == break_line.size() - 1) {
                                if (centerOfColumns.size() - break_line.get(b) - 1 < 3) {
                                    for (int t = 0; t < size; t++) {
                                        if (t > break_line.get(b)) {
                                            newList.add(centerOfColumns.get(t));
                                        }
                                    }
                                }
                            } else {
                                int sectionCount = break_line.get(b) - break_line.get(b - 1);
                                if (sectionCount < 3) {
                                    for (int t = 0; t < size; t++) {
                                        if (t > break_line.get(b - 1) && t <= break_line.get(b)) {
                                            newList.add(centerOfColumns.get(t));
                                        }
                                    }
                                }
                            }
                        }

                    }

                    if (newList.size() > 0) {
                        for (int t = 0; t < newList.size(); t++) {
                            Point point = newList.get(t);
                            if (centerOfColumns.contains(point)) {
                                centerOfColumns.remove(point);
                            }
                        }
                    }
                }

                // Thins the right runs tied to surviving centres, as for the left side.
                if (centerOfColumns.size() > 4) {
                    for (int i = 0; i < column.size(); i++) {
                        List<Point> pointList = column.get(i);
                        Point root = pointList.get(0);

                        boolean isInCenter = false;
                        for (int d = 0; d < centerOfColumns.size(); d++) {
                            Point point = centerOfColumns.get(d);
                            if (root.y == point.y) {
                                isInCenter = true;
                                break;
                            }
                        }
                        if (pointList.size() > 3 && pointList.size() < 10 && isInCenter) {
                            for (int d = 0; d < pointList.size(); d++) {
                                Point point = pointList.get(d);
                                if (d != pointList.size() / 2) {
                                    logMat.put((int) point.y, (int) point.x, new double[]{255});
                                }
                            }
                        }
                    }


                }
            } else {
                // As for the left side: too few centres means no thinning and nothing to redraw.
                centerOfColumns.clear();
            }


            // Redraws each surviving centre as a stroke three pixels wide. The pixels to its left
            // and right are painted black, plus two diagonal or vertical neighbours chosen by
            // where the next centre lies. Example: centre (5,10) with the next centre at x 6 gives
            // dif 1, so (4,11) and (6,9) are painted. The last centre gets only the horizontal
            // pair.
            for (int i = 0; i < centerOfRows.size(); i++) {
                Point point = centerOfRows.get(i);
                Point p1 = new Point(point.x - 1, point.y);
                Point p2 = new Point(point.x + 1, point.y);
                logMat.put((int) p1.y, (int) p1.x, new double[]{0});
                logMat.put((int) p2.y, (int) p2.x, new double[]{0});

                if (i != centerOfRows.size() - 1) {
                    double dif = centerOfRows.get(i + 1).x - point.x;
                    if (dif > 0) {
                        Point dp1 = new Point(point.x - 1, point.y + 1);
                        Point dp2 = new Point(point.x + 1, point.y - 1);
                        logMat.put((int) dp1.y, (int) dp1.x, new double[]{0});
                        logMat.put((int) dp2.y, (int) dp2.x, new double[]{0});

                    } else if (dif < 0) {
                        Point dp1 = new Point(point.x - 1, point.y - 1);
                        Point dp2 = new Point(point.x + 1, point.y + 1);
                        logMat.put((int) dp1.y, (int) dp1.x, new double[]{0});
                        logMat.put((int) dp2.y, (int) dp2.x, new double[]{0});

                    } else {
                        Point dp1 = new Point(point.x, point.y + 1);
                        Point dp2 = new Point(point.x, point.y - 1);
                        logMat.put((int) dp1.y, (int) dp1.x, new double[]{0});
                        logMat.put((int) dp2.y, (int) dp2.x, new double[]{0});

                    }
                }
            }

            // Same redraw for the right-stroke centres.
            for (int i = 0; i < centerOfColumns.size(); i++) {
                Point point = centerOfColumns.get(i);
                Point p1 = new Point(point.x - 1, point.y);
                Point p2 = new Point(point.x + 1, point.y);
                logMat.put((int) p1.y, (int) p1.x, new double[]{0});
                logMat.put((int) p2.y, (int) p2.x, new double[]{0});
                if (i != centerOfColumns.size() - 1) {
                    double dif = centerOfColumns.get(i + 1).x - point.x;
                    if (dif > 0) {
                        Point dp1 = new Point(point.x - 1, point.y + 1);
                        Point dp2 = new Point(point.x + 1, point.y - 1);
                        logMat.put((int) dp1.y, (int) dp1.x, new double[]{0});
                        logMat.put((int) dp2.y, (int) dp2.x, new double[]{0});
                    } else if (dif < 0) {
                        Point dp1 = new Point(point.x - 1, point.y - 1);
                        Point dp2 = new Point(point.x + 1, point.y + 1);
                        logMat.put((int) dp1.y, (int) dp1.x, new double[]{0});
                        logMat.put((int) dp2.y, (int) dp2.x, new double[]{0});
                    } else {
                        Point dp1 = new Point(point.x, point.y + 1);
                        Point dp2 = new Point(point.x, point.y - 1);
                        logMat.put((int) dp1.y, (int) dp1.x, new double[]{0});
                        logMat.put((int) dp2.y, (int) dp2.x, new double[]{0});
                    }
                }
            }

        }

        // Returns the cropped and possibly thinned copy. When too few rows split into two runs, it
        // is just the filtered crop.
        return logMat;
    }

    /**
     * Smallest rectangle covering both inputs, built from its top-left and bottom-right corners.
     * Example: (0,0,4,4) and (2,3,5,5) give left 0, top 0, right 7 and bottom 8, so Rect
     * (0,0,7,8).
     */
    private static Rect addRect(Rect r1, Rect r2) {

        int left = r1.x > r2.x ? r2.x : r1.x;
        int top = r1.y > r2.y ? r2.y : r1.y;
        int right = r1.x + r1.width > r2.x + r2.width ? r1.x + r1.width : r2.x + r2.width;
        int bottom = r1.y + r1.height > r2.y + r2.height ? r1.y + r1.height : r2.y + r2.height;

        return new Rect(new Point(left, top), new Point(right, bottom));
    }


    /**
     * Screens small or heavily inked crops, which setMat passes when both sides are under 20.
     * setMat checks the result by identity: getting gauLog back lets it carry on, and anything
     * else (null or a drawn ring) becomes setMat's answer.
     */
    private static Mat changeNumRecognizer(Mat gauLog, int column, List<Rect> markList) {

        double originWidth = gauLog.width();
        double originHeight = gauLog.height();
        double totalCount = originWidth * originHeight;

        int[][] original_matrix = image.getImageMat(gauLog);
        List<Point> blankList = ImgProcess.scanColorZone(original_matrix, 0, new Rect(0, 0, gauLog.width(), gauLog.height()), gauLog.width(), gauLog.height(), 0);
        // Fraction of the crop's pixels that are ink; e.g. 70 ink points in a 10x10 crop gives
        // 0.7.
        double blankFate = blankList.size() / totalCount;

        // Applies to crops shorter than 9, to crops under 10 on both sides, and to crops that are
        // more than 65% ink.
        if (gauLog.height() < 9 || (gauLog.width() < 10 && gauLog.height() < 10) || blankFate > 0.65) {
            // With three cells, column 1 becomes a 28x28 white image holding a ring of radius 8
            // and thickness 2 at (14,14), and columns 0 and 2 give null. With any other cell
            // count, columns 0 and 1 give null. Other column values, such as RECONGNIZER_ALL, fall
            // through and keep the crop.
            if (markList.size() == 3) {
                if (column == 2) {
                    return null;
                } else if (column == 1) {
                    Rect markRect1 = markList.get(0);
                    // markList can be the per-cell list from checkNumBit here, and its entries may
                    // be null.
                    if (markRect1 == null) {
                        return null;
                    }

                    Mat newMat = new Mat(new Size(28, 28), gauLog.type());
                    for (int row = 0; row < 28; row++) {
                        for (int col = 0; col < 28; col++) {
                            newMat.put(row, col, new double[]{255});
                        }
                    }
                    Point point = new Point(28 / 2, 28 / 2);
                    Imgproc.circle(newMat, point, 8, new Scalar(0, 0, 0), 2);

                    return newMat;
                } else if (column == 0) {
                    return null;
                }
            } else {
                if (column == 1) {
                    return null;
                } else if (column == 0) {
                    return null;
                }
            }
        }

        return gauLog;
    }

    /**
     * Decides whether checkNineIsBig should rebuild the digit with fixNum. With more than 9 gap
     * rows it goes on only if fewer than 90% of those gaps are wider than 4 pixels. Example: 10
     * rows with 8 wide gaps give 0.8, so fixNum runs; 9 wide gaps give 0.9 and null. With 9 or
     * fewer rows fixNum always runs. Returns fixNum's image, or null when fixNum fails or is
     * skipped.
     */
    private static Mat checkCircleWidth(Mat gauLog, int originHeight, int originWidth, List<Point> point, boolean isUp, List<Integer> arcWidthList, int headRow, int lastRow) {

        if (arcWidthList.size() > 9) {
            double rate = 0;
            for (int i = 0; i < arcWidthList.size(); i++) {
                int width = arcWidthList.get(i);
                if (width > 4) {
                    rate++;
                }
            }

            double positive_fate = rate / (double) arcWidthList.size();
            if (positive_fate < 0.9) {
                gauLog = fixNum(gauLog, originHeight, originWidth, point, headRow, lastRow, isUp);
                if (gauLog != null) {
                    return gauLog;
                }
            }
        } else {
            gauLog = fixNum(gauLog, originHeight, originWidth, point, headRow, lastRow, isUp);
            if (gauLog != null) {
                return gauLog;
            }
        }

        return null;
    }

    /**
     * Completes the cell rectangles when detection found fewer than mark.total, copying the found
     * rect's y and the mark's size. The last cell sits an extra 12 pixels to the right of its
     * neighbour; the other cells butt against each other. The result is the input itself when the
     * counts are equal, otherwise a new list of exactly mark.total entries. It is empty when no
     * case below fits, e.g. two cells with one rect at x 30.
     */
    private static List<Rect> checkMarkRect(List<Rect> markList, Mark mark) {
        List<Rect> newList = new ArrayList<>();

        if (mark.total == markList.size()) {
            return markList;
        }

        // Two cells: a rect left of x 26 is taken as the first cell, and one right of x 50 as the
        // second.
        if (mark.total == 2) {
            if (markList.size() == 1) {
                Rect rect = markList.get(0);
                if (rect.x < 26) {
                    newList.add(rect);
                    newList.add(new Rect(rect.x + mark.width + 12, rect.y, mark.width, mark.height));
                } else if (rect.x > 50) {
                    newList.add(new Rect(rect.x - mark.width - 12, rect.y, mark.width, mark.height));
                    newList.add(rect);
                }
            }
        } else if (mark.total == 3) {
            // Three cells from one rect: left of x 26 it is the first cell, below x 60 the middle
            // one, right of x 85 the last. Example: x 40 with width 30 yields cells at x 10, 40
            // and 82.
            if (markList.size() == 1) {
                Rect rect = markList.get(0);
                if (rect.x < 26) {
                    newList.add(rect);
                    newList.add(new Rect(rect.x + mark.width, rect.y, mark.width, mark.height));
                    newList.add(new Rect(rect.x + mark.width * 2 + 12, rect.y, mark.width, mark.height));
                } else if (rect.x < 60) {
                    newList.add(new Rect(rect.x - mark.width, rect.y, mark.width, mark.height));
                    newList.add(rect);
                    newList.add(new Rect(rect.x + mark.width + 12, rect.y, mark.width, mark.height));
                } else if (rect.x > 85) {
                    newList.add(new Rect(rect.x - mark.width * 2 - 12, rect.y, mark.width, mark.height));
                    newList.add(new Rect(rect.x - mark.width - 12, rect.y, mark.width, mark.height));
                    newList.add(rect);
                }
            } else if (markList.size() == 2) {
                Rect rect1 = markList.get(0);
                Rect rect2 = markList.get(1);
                if (rect1.x > 26) {
                    newList.add(new Rect(rect1.x - mark.width, rect1.y, mark.width, mark.height));
                    newList.add(rect1);
                    newList.add(rect2);
                } else if (rect2.x < 87) {
                    newList.add(rect1);
                    newList.add(rect2);
                    newList.add(new Rect(rect2.x + mark.width + 12, rect2.y, mark.width, mark.height));
                } else {
                    newList.add(rect1);
                    newList.add(new Rect(rect1.x + mark.width, rect1.y, mark.width, mark.height));
                    newList.add(rect2);
                }
            }
        }

        return newList;
    }

    /**
     * Looks for a hole bounded by ink above and below within one half of the digit. When the hole
     * and the rows around it pass the checks, checkCircleWidth may replace the digit with a fixNum
     * drawing; otherwise the input comes back unchanged.
     */
    private static Mat checkNineIsBig(Mat gaussian_log) {
        int[][] original_matrix = image.getImageMat(gaussian_log);
        int originHeight = gaussian_log.height();
        int originWidth = gaussian_log.width();
        List<Point> blankList = ImgProcess.scanColorZone(original_matrix, 0, new Rect(0, 0, gaussian_log.width(), originHeight), gaussian_log.width(), originHeight);

        // 去掉上下弧线
        Collections.sort(blankList, new Comparator<Point>() {
            @Override
            public int compare(Point p1, Point p2) {
                return (int) (p1.y - p2.y);
            }
        });

        List<Integer> arcWidthList = new ArrayList<>();
        List<Integer> arcHeightList = new ArrayList<>();
        List<Integer> rowList = new ArrayList<>();
        List<Point> minX = new ArrayList<>();
        List<Point> maxX = new ArrayList<>();
        boolean isCircle = true;
        // For each row, its ink count goes into rowList, with 0 for empty rows, so the list index
        // equals the row number. Rows with fewer than 12 ink pixels are recorded once in
        // arcHeightList if they have a gap wider than one. Their widest gap's edge pixels and
        // width go into minX, maxX and arcWidthList. arcHeightList and arcWidthList grow under the
        // same condition, so their indexes match.
        for (int row = 0; row < originHeight; row++) {
            List<Point> finalList = new ArrayList<>();
            for (int j = 0; j < blankList.size(); j++) {
                Point point = blankList.get(j);
                if (point.y == row) {
                    finalList.add(point);
                }
            }

            int shopWidth = 0;
            rowList.add(finalList.size());

            int sub_index = 0;
            boolean isArcRow = false;
            for (int k = 0; k < finalList.size() - 1; k++) {
                Point p1 = finalList.get(k);
                Point p2 = finalList.get(k + 1);
                int subWidth = (int) (p2.x - p1.x);

                // A row of 12 or more ink pixels makes the method return the input unchanged,
                // though the remaining rows are still scanned.
                if (finalList.size() < 12) {
                    if (subWidth > 1) {
                        if (!isArcRow) {
                            arcHeightList.add(row);
                            isArcRow = true;
                        }
                        if (subWidth > shopWidth) {
                            shopWidth = subWidth;
                            sub_index = k;
                        }
                    }
                } else {
                    isCircle = false;
                    break;
                }

            }


            if (shopWidth > 1) {
                minX.add(finalList.get(sub_index));
                maxX.add(finalList.get(sub_index + 1));
                arcWidthList.add(shopWidth);
            }
        }


        // Counts gap rows in the upper and lower halves. isTop holds when more of them lie in the
        // upper half and sets the direction of the scans below; a tie counts as lower.
        int arcRowCount = arcWidthList.size();
        int top_count = 0;
        int bottom_count = 0;
        for (int i = 0; i < arcHeightList.size(); i++) {
            int row = arcHeightList.get(i);
            if (row < originHeight / 2) {
                top_count++;
            } else {
                bottom_count++;
            }
        }

        boolean isTop = false;
        if (top_count > bottom_count) {
            isTop = true;
        }


        if (isCircle) {

            // Too many gap rows (over 40% of the height, e.g. more than 12 of 30) or fewer than 2
            // mean there is no bounded hole to treat.
            if (arcRowCount > originHeight * 0.4 || arcRowCount < 2) {
                return gaussian_log;
            }

            // diff_row holds each index in arcHeightList where the gap rows stop being
            // consecutive, i.e. the start of a new run.
            List<Integer> diff_row = new ArrayList<>();
            for (int i = 0; i < arcHeightList.size() - 1; i++) {
                if (arcHeightList.get(i + 1) - arcHeightList.get(i) != 1) {
                    diff_row.add(i + 1);
                }
            }

            // Picks one run of gap rows as jump_index plus length. With two or more breaks it
            // takes the longest run between two breaks. With one break it takes the later run if
            // that is longer, otherwise the upper run when isTop and the lower run when not. With
            // no break it takes all rows. Example: rows 3,4,5,6,12,13 in a 20-high crop break at
            // index 4; the later run of 2 is shorter and isTop holds, so rows 3 to 6 are kept.
            int subRowCount = 0;
            int jump_index = 0;
            if (diff_row.size() > 1) {
                for (int k = 0; k < diff_row.size() - 1; k++) {
                    int subDiif = diff_row.get(k + 1) - diff_row.get(k);
                    if (subDiif > subRowCount) {
                        subRowCount = subDiif;
                        jump_index = diff_row.get(k);
                    }
                }

            } else if (diff_row.size() == 1) {
                Integer integer = diff_row.get(0);

                if (arcHeightList.size() - integer > integer) {
                    jump_index = diff_row.get(0);
                    subRowCount = arcHeightList.size() - integer;
                } else {
                    if (isTop) {
                        subRowCount = diff_row.get(0);
                    } else {
                        jump_index = diff_row.get(0);
                        subRowCount = arcHeightList.size() - integer;
                    }
                }
            } else {
                subRowCount = arcHeightList.size();
            }
            int stopIndex = jump_index + subRowCount;

            // Narrows all four lists to the chosen run, so their indexes still match.
            arcHeightList = arcHeightList.subList(jump_index, stopIndex);
            arcWidthList = arcWidthList.subList(jump_index, stopIndex);
            minX = minX.subList(jump_index, stopIndex);
            maxX = maxX.subList(jump_index, stopIndex);

            // 找到弧线不再相连的位置
            int index = 0;
            // Finds where the widest gaps of neighbouring rows stop overlapping; rows i and i+1
            // overlap when each gap's left edge lies left of the other's right edge. For an upper
            // hole the scan runs down from the top, and index is the first row that breaks. For a
            // lower hole it runs up from the bottom. index stays 0 when all rows overlap.
            if (isTop) {
                for (int i = 0; i < minX.size() - 1; i++) {
                    Point p1 = minX.get(i);
                    Point p2 = minX.get(i + 1);

                    Point p3 = maxX.get(i);
                    Point p4 = maxX.get(i + 1);


                    if (!(p2.x < p3.x && p4.x > p1.x)) {
                        index = i;
                        break;
                    }
                }

            } else {
                for (int i = minX.size() - 1; i > 0; i--) {
                    Point p1 = minX.get(i);
                    Point p2 = minX.get(i - 1);

                    Point p3 = maxX.get(i);
                    Point p4 = maxX.get(i - 1);

                    if (!(p2.x < p3.x && p4.x > p1.x)) {
                        index = i;
                        break;
                    }
                }
            }

            // Keeps the first index gap rows for an upper hole, or the last index rows for a lower
            // one; with index 0 the whole run is kept.
            if (isTop) {
                if (index != 0) {
                    arcHeightList = arcHeightList.subList(0, index);
                    arcWidthList = arcWidthList.subList(0, index);
                }
            } else {
                if (index != 0) {
                    arcHeightList = arcHeightList.subList(arcHeightList.size() - index, arcHeightList.size());
                    arcWidthList = arcWidthList.subList(arcWidthList.size() - index, arcWidthList.size());
                }
            }


            // headRow and lastRow bound the kept gap rows. A single row (dif 0) is not treated as
            // a hole.
            int headRow = arcHeightList.get(0);
            int lastRow = arcHeightList.get(arcHeightList.size() - 1);
            int dif = lastRow - headRow;

            if (dif == 0) {
                return gaussian_log;
            }

            // The run must lie in one half, with four rows of slack across the middle. Example:
            // height 24 has half 12, and rows 4 to 9 pass because 4 < 12 and 9 <= 16.
            if ((headRow < originHeight / 2 && lastRow <= (originHeight / 2 + 4)) || (headRow >= (originHeight / 2 - 4) && lastRow > (originHeight / 2))) {

                // Needs a row above and a row below the run. Their ink counts must exceed the
                // first and last gap widths by more than 2, showing the hole is closed by ink on
                // both sides.
                if (headRow - 1 >= 0 && lastRow + 1 < rowList.size() - 1) {

                    int headWidth = rowList.get(headRow - 1);
                    int lastWidth = rowList.get(lastRow + 1);

                    int headA = arcWidthList.get(0);
                    int lastA = arcWidthList.get(arcWidthList.size() - 1);

                    if (headWidth > headA + 2 && lastWidth > lastA + 2) {
                        Mat fixedMat = checkCircleWidth(gaussian_log, originHeight, originWidth, blankList, isTop, arcWidthList, headRow, lastRow);
                        if (fixedMat != null) {
                            return fixedMat;
                        }
                    }
                }
            }
        }
        return gaussian_log;
    }

    /**
     * Spreads the blobs matched by filterRect over the cells, one slot per cell, with null for a
     * cell that got no blob. A blob's cell is found from its integer centre (2x + w) / 2, (2y + h)
     * / 2. When the blob count already equals the cell count, the input list is returned as it is.
     * When no branch fits, fewer slots come back, possibly none; for cell counts other than 2 or 3
     * the list is always empty.
     */
    private static List<Rect> checkNumBit(List<Rect> finalRect, int markTagCount, List<Rect> markList) {

        List<Rect> newList = new ArrayList<>(markTagCount);
        // With cell rectangles, the slot is the cell that contains the blob's centre. Without
        // them, the fixed x ranges further down are used.
        if (markList.size() > 0) {
            if (markTagCount == 2) {

                if (markTagCount == finalRect.size()) {
                    return finalRect;
                }

                // One blob goes into whichever of the two cells holds its centre. Zero blobs, or
                // three or more, give two empty slots.
                if (finalRect.size() == 1) {
                    Rect rect = finalRect.get(0);
                    // Integer centre: (2x + w) / 2 equals x + w / 2 rounded down; e.g. x 10 with
                    // width 7 gives 13.
                    int x = (rect.x * 2 + rect.width) / 2;
                    int y = (rect.y * 2 + rect.height) / 2;

                    Rect mark1 = markList.get(0);
                    Rect mark2 = markList.get(1);

                    if (mark1.contains(new Point(x, y))) {
                        newList.add(rect);
                        newList.add(null);
                    } else if (mark2.contains(new Point(x, y))) {
                        newList.add(null);
                        newList.add(rect);
                    }
                } else {
                    System.out.println("没有检测到数字或检测到的过多...");
                    newList.add(null);
                    newList.add(null);
                }
            } else if (markTagCount == 3) {

                Rect mark1 = markList.get(0);
                Rect mark2 = markList.get(1);
                Rect mark3 = markList.get(2);

                if (markTagCount == finalRect.size()) {
                    return finalRect;
                }

                if (finalRect.size() == 1) {
                    Rect rect = finalRect.get(0);
                    int centerX1 = (rect.x * 2 + rect.width) / 2;
                    int centerY1 = (rect.y * 2 + rect.height) / 2;
                    if (mark1.contains(new Point(centerX1, centerY1))) {
                        newList.add(rect);
                        newList.add(null);
                        newList.add(null);
                    } else if (mark2.contains(new Point(centerX1, centerY1))) {
                        newList.add(null);
                        newList.add(rect);
                        newList.add(null);
                    } else if (mark3.contains(new Point(centerX1, centerY1))) {
                        newList.add(null);
                        newList.add(null);
                        newList.add(rect);
                    }
                } else if (finalRect.size() == 2) {
                    Rect rect1 = finalRect.get(0);
                    int centerX1 = (rect1.x * 2 + rect1.width) / 2;
                    int centerY1 = (rect1.y * 2 + rect1.height) / 2;

                    Rect rect2 = finalRect.get(1);
                    int centerX2 = (rect2.x * 2 + rect2.width) / 2;
                    int centerY2 = (rect2.y * 2 + rect2.height) / 2;

                    if (!mark3.contains(new Point(centerX2, centerY2))) {
                        newList.add(rect1);
                        newList.add(rect2);
                        newList.add(null);
                    } else {
                        if (!mark1.contains(new Point(centerX1, centerY1))) {
                            newList.add(null);
                            newList.add(rect1);
                            newList.add(rect2);
                        } else {
                            newList.add(rect1);
                            newList.add(null);
                            newList.add(rect2);
                        }
                    }
                } else {
                    System.out.println("没有检测到数字或检测到的过多...");
                    newList.add(null);
                    newList.add(null);
                    newList.add(null);
                }
            }

        } else {
            if (markTagCount == 2) {
                if (markTagCount == finalRect.size()) {
                    return finalRect;
                }

                // Without cell rectangles, a centre x below 60 is the first cell and one between
                // 65 and 110 is the second. A centre from 60 to 65, or at 110 or beyond, fits
                // neither and leaves the list empty.
                if (finalRect.size() == 1) {
                    Rect rect = finalRect.get(0);
                    int x = (rect.x * 2 + rect.width) / 2;
                    if (x < 60) {
                        newList.add(rect);
                        newList.add(null);
                    } else if (x < 110 && x > 65) {
                        newList.add(null);
                        newList.add(rect);
                    }
                } else {
                    System.out.println("没有检测到数字或检测到的过多...");
                    newList.add(null);
                    newList.add(null);
                }
            } else if (markTagCount == 3) {
                if (markTagCount == finalRect.size()) {
                    return finalRect;
                }

                // One blob among three cells, by centre x: below 50 it is the first, between 55
                // and 90 the middle, above 100 the last.
                if (finalRect.size() == 1) {
                    Rect rect = finalRect.get(0);
                    int x = (rect.x * 2 + rect.width) / 2;
                    if (x < 50) {
                        newList.add(rect);
                        newList.add(null);
                        newList.add(null);
                    } else if (x < 90 && x > 55) {
                        newList.add(null);
                        newList.add(rect);
                        newList.add(null);
                    } else if (x > 100) {
                        newList.add(null);
                        newList.add(null);
                        newList.add(rect);
                    }
                } else if (finalRect.size() == 2) {
                    Rect rect1 = finalRect.get(0);
                    int x1 = (rect1.x * 2 + rect1.width) / 2;

                    Rect rect2 = finalRect.get(1);
                    int x2 = (rect2.x * 2 + rect2.width) / 2;

                    if (x1 < 50 && x2 < 90) {
                        newList.add(rect1);
                        newList.add(rect2);
                        newList.add(null);
                    } else if (x1 > 50 && x1 < 90) {
                        newList.add(null);
                        newList.add(rect1);
                        newList.add(rect2);
                    } else if (x1 < 50 && x2 > 100) {
                        newList.add(rect1);
                        newList.add(null);
                        newList.add(rect2);
                    }
                } else {
                    System.out.println("没有检测到数字或检测到的过多...");
                    newList.add(null);
                    newList.add(null);
                    newList.add(null);
                }
            }
        }

        return newList;
    }

    /**
     * Screens a large digit crop for a cell that is mostly ink. setMat compares the result by
     * identity: goodMat means carry on, and a ring image or null ends setMat with that value.
     */
    private static Mat checkNumIsGood(Mat goodMat, int column, List<Rect> markList) {
        // Inner area with 19% trimmed off each side and 15% off top and bottom. Example: a 20x30
        // crop gives cuts of 3 and 4, so the inner area runs from (3,4) to (17,26).
        int cutWidth = (int) (goodMat.width() * 0.19);
        int cutHeight = (int) (goodMat.height() * 0.15);
        Mat smallMat = ImgProcess.cropBitmap(goodMat, new Rect(new Point(cutWidth, cutHeight), new Point(goodMat.width() - cutWidth, goodMat.height() - cutHeight)));

        List<Point> smallBlankList = ImgProcess.scanColorZone(image.getImageMat(smallMat), 0, new Rect(0, 0, smallMat.width(), smallMat.height()), smallMat.width(), smallMat.height(), 0);
        List<Point> blankList = ImgProcess.scanColorZone(image.getImageMat(goodMat), 0, new Rect(0, 0, goodMat.width(), goodMat.height()), goodMat.width(), goodMat.height(), 0);

        Collections.sort(smallBlankList, new Comparator<Point>() {
            @Override
            public int compare(Point p1, Point p2) {
                return (int) (p1.y - p2.y);
            }
        });

        Collections.sort(blankList, new Comparator<Point>() {
            @Override
            public int compare(Point p1, Point p2) {
                return (int) (p1.y - p2.y);
            }
        });

        int abnormal_count = 0;


        // Counts inner rows whose ink is one unbroken run less than 5 pixels wide (span equals
        // point count minus one). When more than 28% of the inner rows are like that, the crop is
        // returned unchanged.
        for (int row = 0; row < smallMat.height(); row++) {
            List<Point> finalList = new ArrayList<>();
            for (int j = 0; j < smallBlankList.size(); j++) {
                Point point = smallBlankList.get(j);
                if (row == point.y) {
                    finalList.add(point);
                }
            }

            if (finalList.size() > 0) {
                double subWidth1 = finalList.get(finalList.size() - 1).x - finalList.get(0).x;
                if (subWidth1 < 5) {
                    if (subWidth1 == finalList.size() - 1) {
                        abnormal_count++;
                    }
                }
            }
        }

        if (abnormal_count > smallMat.height() * 0.28) {
            return goodMat;
        }


        // Second score: each gap after the first in an inner row adds one, and so does each jump
        // of more than one row between consecutive entries of row. row gets one entry per gap, so
        // it can hold the same row twice.
        abnormal_count = 0;
        List<Integer> row = new ArrayList<>();
        for (int i = 0; i < goodMat.height(); i++) {
            List<Point> finalList = new ArrayList<>();
            for (int j = 0; j < smallBlankList.size(); j++) {
                Point point = smallBlankList.get(j);
                if (i == point.y) {
                    finalList.add(point);
                }
            }

            if (finalList.size() > 0) {
                int count = 0;
                for (int k = 0; k < finalList.size() - 1; k++) {
                    Point p1 = finalList.get(k);
                    Point p2 = finalList.get(k + 1);

                    double subWidth = p2.x - p1.x;
                    if (subWidth > 1) {
                        count++;
                        row.add((int) finalList.get(k + 1).y);
                        if (count > 1) {
                            abnormal_count++;
                        }
                    }
                }
            }
        }

        for (int i = 0; i < row.size() - 1; i++) {
            int rowDif = row.get(i + 1) - row.get(i);
            if (rowDif > 1) {
                abnormal_count++;
            }
        }

        // Ink fraction of the inner area. 70% or more, or 60% or more with more than one
        // irregularity, counts as a filled cell.
        double smallArea = smallMat.width() * smallMat.height();
        double fate = smallBlankList.size() / smallArea;

        if (fate >= 0.7 || (fate >= 0.6 && abnormal_count > 1)) {
            // For a filled cell among three cells, column 1 becomes the 28x28 ring image and
            // column 2 gives null. Every other filled case also ends in null.
            if (markList.size() == 3) {
                if (column == 2) {

                    return null;
                } else if (column == 1) {
                    Rect markRect1 = markList.get(0);
                    if (markRect1 == null) {
                        return null;
                    }

                    Mat newMat = new Mat(new Size(28, 28), goodMat.type());
                    for (int x = 0; x < 28; x++) {
                        for (int y = 0; y < 28; y++) {
                            newMat.put(x, y, new double[]{255});
                        }
                    }
                    Point point = new Point(28 / 2, 28 / 2);
                    Imgproc.circle(newMat, point, 8, new Scalar(0, 0, 0), 2);
                    return newMat;
                }
            }
        } else {
            return goodMat;
        }

        return null;
    }

    /**
     * Tests whether the ink forms one thin, roughly straight stroke from top to bottom. Returns
     * true for such a stroke, and also when there are fewer than two ink points. accuratleValue is
     * the share of ink that must lie on the top-to-bottom line; callers in this class pass 0.2 or
     * 0.4. With isLeven set, crops under 10 high fail at once.
     */
    public static boolean checkOne(Mat gaussian_log, double originWidth, double originHeight, boolean isLeven, double accuratleValue) {
        if (isLeven && originHeight < 10) {
            return false;
        }
        int[][] imageMat = image.getImageMat(gaussian_log);
        // Scans the whole crop from originWidth and originHeight, so these must match the Mat's
        // size.
        List<Point> blackList = ImgProcess.scanColorZone(imageMat, 0, new Rect(0, 0, (int) originWidth, (int) originHeight), (int) originWidth, (int) originHeight, 0);

        if (blackList.size() > 1) {
            // Sorted by y only. Within a row the scan order is kept, and the per-row logic reads
            // it as left to right.
            Collections.sort(blackList, new Comparator<Point>() {
                @Override
                public int compare(Point o1, Point o2) {
                    return (int) o1.y - (int) o2.y;
                }
            });

            // rootPoint and lastPoint hold the first and last pixel of each non-empty row.
            // maxWidthCount counts wide rows near the top, and smallFate counts two-pixel gaps
            // elsewhere.
            List<Point> rootPoint = new ArrayList<>();
            List<Point> lastPoint = new ArrayList<>();
            int maxWidthCount = 0;
            int smallFate = 0;
            // Per row: more than 7 ink pixels fails. In rows 0 to 4, a row with 5 to 7 pixels
            // counts as a wide head instead of being checked, and two such rows fail. Everywhere
            // else a gap of more than 2 fails, a gap of exactly 2 is counted, and two such gaps
            // fail. Example: a row with x 4,5,7 has one gap of 2, so smallFate becomes 1.
            for (double row = 0; row < originHeight; row++) {
                List<Point> rowList = new ArrayList<>();

                for (int i = 0; i < blackList.size(); i++) {
                    Point point = blackList.get(i);
                    if (point.y == row) {
                        rowList.add(point);
                    }
                }

                if (rowList.size() > 0) {
                    Point point = rowList.get(0);
                    rootPoint.add(point);

                    Point point11 = rowList.get(rowList.size() - 1);
                    lastPoint.add(point11);
                }


                if (rowList.size() > 7) {
                    return false;
                } else {
                    if (rowList.size() < 5 || row > 4) {
                        for (int i = 0; i < rowList.size() - 1; i++) {
                            Point point = rowList.get(i);
                            double subWidth = rowList.get(i + 1).x - point.x;
                            if (subWidth > 2) {
                                return false;
                            } else if (subWidth > 1) {
                                smallFate++;
                            }
                        }

                    } else {
                        maxWidthCount++;
                    }
                }
            }

            if (smallFate > 1) {
                return false;
            }

            if (maxWidthCount >= 2) {
                return false;
            }

            // Consecutive non-empty rows must touch. The next row may end no more than one pixel
            // left of where this row starts, and may start no more than one pixel right of where
            // this row ends. Example: a row ending at x 6 followed by a row starting at x 8 gives
            // 2 and fails.
            for (int i = 0; i < rootPoint.size() - 1; i++) {
                Point p1 = rootPoint.get(i);
                Point p2 = rootPoint.get(i + 1);
                Point l1 = lastPoint.get(i);
                Point l2 = lastPoint.get(i + 1);

                double subRootWidth = l2.x - p1.x;
                double subLastWidth = p2.x - l1.x;

                if (subRootWidth < -1 || subLastWidth > 1) {
                    return false;
                }
            }


            // The top ink row, the bottom ink row and the row halfway between them are the three
            // reference rows for the line fits.
            Point firstHeadPoint = blackList.get(0);
            Point lastPoint1 = blackList.get(blackList.size() - 1);
            double locateOne = firstHeadPoint.y;
            double locateTwo = lastPoint1.y;
            int locateThree = (int) ((locateOne + locateTwo) / 2);


            // Pixels of the top, bottom and middle rows; the middle row is the integer mean of the
            // other two.
            List<Point> onePointList = new ArrayList<>();
            List<Point> twoPointList = new ArrayList<>();
            List<Point> threePointList = new ArrayList<>();

            for (int i = 0; i < blackList.size(); i++) {
                Point point = blackList.get(i);
                if (point.y == locateOne) {
                    onePointList.add(point);
                } else if (point.y == locateTwo) {
                    twoPointList.add(point);
                } else if (point.y == locateThree) {
                    threePointList.add(point);
                }
            }


            // Fails when the middle row holds exactly one pixel; a middle row with no pixel fails
            // a little further on.
            if (onePointList.size() == 0 || twoPointList.size() == 0 || threePointList.size() == 1) {
                return false;
            }


            Point point11 = onePointList.get(0);
            Point point12 = twoPointList.get(0);

            // Draws a 2-pixel black line from the first top pixel to the first bottom pixel on a
            // white canvas and counts how much of the ink lies on it. Example: 20 of 30 ink pixels
            // on the line give 0.67, which passes a threshold of 0.4; 5 of 30 give 0.17 and fail
            // 0.2.
            Mat newMat1 = new Mat(new Size(originWidth, originHeight), gaussian_log.type());


            for (int x = 0; x < originHeight; x++) {
                for (int y = 0; y < originWidth; y++) {
                    newMat1.put(x, y, new double[]{255});
                }
            }

            Scalar scalar = new Scalar(0, 0, 0);
            Imgproc.line(newMat1, point11, point12, scalar, 2);

            List<Point> linePointList = ImgProcess.scanColorZone(image.getImageMat(newMat1), 0, new Rect(0, 0, (int) originWidth, (int) originHeight), (int) originWidth, (int) originHeight, 0);
            double validCount1 = 0;


            for (int a = 0; a < blackList.size(); a++) {
                if (linePointList.contains(blackList.get(a))) {
                    validCount1++;
                }
            }


            double validFate1 = validCount1 / blackList.size();

            // 准确率
            double accuracyRate = accuratleValue;

            if (validFate1 < accuracyRate) {
                return false;
            }

            if (threePointList.size() == 0) {
                return false;
            }

            double check = 0;

            // Picks the pixel just right of the middle of the centre row, clamped to the last one:
            // 2 pixels give index 1, 3 give 2, and 4 give 2.
            int accurateIndex_1 = (threePointList.size() + 1) / 2;
            int accurateIndex;

            if (accurateIndex_1 < threePointList.size()) {
                accurateIndex = accurateIndex_1;
            } else {
                accurateIndex = threePointList.size() - 1;
            }

            Point point13 = threePointList.get(accurateIndex);

            // Line from the top pixel to the centre pixel. The line's pixels that are ink in the
            // upper half must number at least half of the upper-half ink.
            Mat newMat2 = new Mat(new Size(originWidth, originHeight), gaussian_log.type());
            for (int x = 0; x < originHeight; x++) {
                for (int y = 0; y < originWidth; y++) {
                    newMat2.put(x, y, new double[]{255});
                }
            }


            Scalar scalar1 = new Scalar(0, 0, 0);
            Imgproc.line(newMat2, point11, point13, scalar1, 2);

            int[][] original_2 = image.getImageMat(newMat2);
            List<Point> pointList_2 = ImgProcess.scanColorZone(original_2, 0, new Rect(0, 0, (int) originWidth, (int) originHeight), (int) originWidth, (int) originHeight, 0);

            int[][] newGaussian = image.getImageMat(gaussian_log);
            List<Point> original_pointList_1 = ImgProcess.scanColorZone(newGaussian, 0, new Rect(0, 0, (int) originWidth, (int) (originHeight / 2)), (int) originWidth, (int) (originHeight / 2), 0);
            double correctCount = 0;
            for (int i = 0; i < pointList_2.size(); i++) {
                Point point = pointList_2.get(i);
                if (original_pointList_1.contains(point)) {
                    correctCount++;
                }
            }

            double correctFate = correctCount / original_pointList_1.size();
            if (correctFate < 0.5) {
                return false;
            }

            // Same check for the line from the centre pixel to the bottom pixel, against the ink
            // in the lower half.
            Mat newMat3 = new Mat(new Size(originWidth, originHeight), gaussian_log.type());
            for (int x = 0; x < originHeight; x++) {
                for (int y = 0; y < originWidth; y++) {
                    newMat3.put(x, y, new double[]{255});
                }
            }
            Scalar scalar2 = new Scalar(0, 0, 0);
            Imgproc.line(newMat3, point13, point12, scalar2, 2);

            int[][] newGaussianImageMat = image.getImageMat(newMat3);
            List<Point> newMapPointList = ImgProcess.scanColorZone(newGaussianImageMat, 0, new Rect(0, 0, (int) originWidth, (int) originHeight), (int) originWidth, (int) originHeight, 0);

            int[][] newGaussianImageMat2 = image.getImageMat(gaussian_log);
            List<Point> newPointList_2 = ImgProcess.scanColorZone(newGaussianImageMat2, 0, new Rect(0, (int) (originHeight / 2), (int) originWidth, (int) originHeight), (int) originWidth, (int) (originHeight / 2), 0);
            for (int i = 0; i < newMapPointList.size(); i++) {
                Point point = newMapPointList.get(i);
                if (newPointList_2.contains(point)) {
                    check++;
                }
            }

            double checkFate = check / newPointList_2.size();
            if (checkFate < 0.5) {
                return false;
            }


            // Fails a bend: the stroke moves right by more than 3 down to the centre row, then
            // left by more than 3 and by more than half that amount. Example: +4 then -5 fails,
            // while +4 then -2 passes.
            double fate1 = point13.x - point11.x;
            double fate2 = point12.x - point13.x;
            if (fate1 > 3 && fate2 < -3 && Math.abs(fate2) > fate1 / 2) {
                return false;
            }


            return true;
        }


        return true;
    }

    public static boolean checkOneIsPrecise(Mat gaussian_log, double originWidth, double originHeight, boolean isLeven) {
        if (isLeven && originHeight < 10) {
            return false;
        }
        int[][] imageMat = image.getImageMat(gaussian_log);
        List<Point> blackList = ImgProcess.scanColorZone(imageMat, 0, new Rect(0, 0, (int) originWidth, (int) originHeight), (int) originWidth, (int) originHeight, 0);

        if (blackList.size() > 1) {
            Collections.sort(blackList, new Comparator<Point>() {
                @Override
                public int compare(Point o1, Point o2) {
                    return (int) o1.y - (int) o2.y;
                }
            });

            List<Point> rootPoint = new ArrayList<>();
            List<Point> lastPoint = new ArrayList<>();
            int maxWidthCount = 0;
            int smallFate = 0;
            for (double row = 0; row < originHeight; row++) {
                List<Point> rowList = new ArrayList<>();

                for (int i = 0; i < blackList.size(); i++) {
                    Point point = blackList.get(i);
                    if (point.y == row) {
                        rowList.add(point);
                    }
                }

                if (rowList.size() > 0) {
                    Point point = rowList.get(0);
                    rootPoint.add(point);

                    Point point11 = rowList.get(rowList.size() - 1);
                    lastPoint.add(point11);
                }


                if (rowList.size() > 7) {
                    return false;
                } else {
                    if (rowList.size() < 5 || row > 4) {
                        for (int i = 0; i < rowList.size() - 1; i++) {
                            Point point = rowList.get(i);
                            double subWidth = rowList.get(i + 1).x - point.x;
                            if (subWidth > 2) {
                                return false;
                            } else if (subWidth > 1) {
                                smallFate++;
                            }
                        }

                    } else {
                        maxWidthCount++;
                    }
                }
            }

            if (smallFate > 1) {
                return false;
            }

            if (maxWidthCount >= 2) {
                return false;
            }

            for (int i = 0; i < rootPoint.size() - 1; i++) {
                Point p1 = rootPoint.get(i);
                Point p2 = rootPoint.get(i + 1);
                Point l1 = lastPoint.get(i);
                Point l2 = lastPoint.get(i + 1);

                double subRootWidth = l2.x - p1.x;
                double subLastWidth = p2.x - l1.x;

                if (subRootWidth < -1 || subLastWidth > 1) {
                    return false;
                }
            }


            Point firstHeadPoint = blackList.get(0);
            Point lastPoint1 = blackList.get(blackList.size() - 1);
            double locateOne = firstHeadPoint.y;
            double locateTwo = lastPoint1.y;
            int locateThree = (int) ((locateOne + locateTwo) / 2);


            List<Point> onePointList = new ArrayList<>();
            List<Point> twoPointList = new ArrayList<>();
            List<Point> threePointList = new ArrayList<>();

            for (int i = 0; i < blackList.size(); i++) {
                Point point = blackList.get(i);
                if (point.y == locateOne) {
                    onePointList.add(point);
                } else if (point.y == locateTwo) {
                    twoPointList.add(point);
                } else if (point.y == locateThree) {
                    threePointList.add(point);
                }
            }


            if (onePointList.size() == 0 || twoPointList.size() == 0 || threePointList.size() == 1) {
                return false;
            }


            Point point11 = onePointList.get(0);
            Point point12 = twoPointList.get(0);

            Mat newMat1 = new Mat(new Size(originWidth, originHeight), gaussian_log.type());


            for (int x = 0; x < originHeight; x++) {
                for (int y = 0; y < originWidth; y++) {
                    newMat1.put(x, y, new double[]{255});
                }
            }

            Scalar scalar = new Scalar(0, 0, 0);
            Imgproc.line(newMat1, point11, point12, scalar, 2);

            List<Point> linePointList = ImgProcess.scanColorZone(image.getImageMat(newMat1), 0, new Rect(0, 0, (int) originWidth, (int) originHeight), (int) originWidth, (int) originHeight, 0);
            double validCount1 = 0;


            for (int a = 0; a < blackList.size(); a++) {
                if (linePointList.contains(blackList.get(a))) {
                    validCount1++;
                }
            }


            double validFate1 = validCount1 / blackList.size();

            // 准确率
            double accuracyRate = 0.6;

            if (validFate1 < accuracyRate) {
                return false;
            }

            if (threePointList.size() == 0) {
                return false;
            }

            double check = 0;

            int accurateIndex_1 = (threePointList.size() + 1) / 2;
            int accurateIndex;

            if (accurateIndex_1 < threePointList.size()) {
                accurateIndex = accurateIndex_1;
            } else {
                accurateIndex = threePointList.size() - 1;
            }

            Point point13 = threePointList.get(accurateIndex);

            Mat newMat2 = new Mat(new Size(originWidth, originHeight), gaussian_log.type());
            for (int x = 0; x < originHeight; x++) {
                for (int y = 0; y < originWidth; y++) {
                    newMat2.put(x, y, new double[]{255});
                }
            }


            Scalar scalar1 = new Scalar(0, 0, 0);
            Imgproc.line(newMat2, point11, point13, scalar1, 2);

            int[][] original_2 = image.getImageMat(newMat2);
            List<Point> pointList_2 = ImgProcess.scanColorZone(original_2, 0, new Rect(0, 0, (int) originWidth, (int) originHeight), (int) originWidth, (int) originHeight, 0);

            int[][] newGaussian = image.getImageMat(gaussian_log);
            List<Point> original_pointList_1 = ImgProcess.scanColorZone(newGaussian, 0, new Rect(0, 0, (int) originWidth, (int) (originHeight / 2)), (int) originWidth, (int) (originHeight / 2), 0);
            double correctCount = 0;
            for (int i = 0; i < pointList_2.size(); i++) {
                Point point = pointList_2.get(i);
                if (original_pointList_1.contains(point)) {
                    correctCount++;
                }
            }

            double correctFate = correctCount / original_pointList_1.size();
            // Upper-half share is 0.65 here, not 0.5.
            if (correctFate < 0.65) {
                return false;
            }

            Mat newMat3 = new Mat(new Size(originWidth, originHeight), gaussian_log.type());
            for (int x = 0; x < originHeight; x++) {
                for (int y = 0; y < originWidth; y++) {
                    newMat3.put(x, y, new double[]{255});
                }
            }
            Scalar scalar2 = new Scalar(0, 0, 0);
            Imgproc.line(newMat3, point13, point12, scalar2, 2);

            int[][] newGaussianImageMat = image.getImageMat(newMat3);
            List<Point> newMapPointList = ImgProcess.scanColorZone(newGaussianImageMat, 0, new Rect(0, 0, (int) originWidth, (int) originHeight), (int) originWidth, (int) originHeight, 0);

            int[][] newGaussianImageMat2 = image.getImageMat(gaussian_log);
            List<Point> newPointList_2 = ImgProcess.scanColorZone(newGaussianImageMat2, 0, new Rect(0, (int) (originHeight / 2), (int) originWidth, (int) originHeight), (int) originWidth, (int) (originHeight / 2), 0);
            for (int i = 0; i < newMapPointList.size(); i++) {
                Point point = newMapPointList.get(i);
                if (newPointList_2.contains(point)) {
                    check++;
                }
            }

            double checkFate = check / newPointList_2.size();
            // Lower-half share, also 0.65.
            if (checkFate < 0.65) {
                return false;
            }


            double fate1 = point13.x - point11.x;
            double fate2 = point12.x - point13.x;
            if (fate1 > 3 && fate2 < -3 && Math.abs(fate2) > fate1 / 2) {
                return false;
            }


            return true;
        }


        return true;
    }

    /**
     * Whitens small contours around a reference contour in a padded copy of targetMap, using
     * position and overlap rules, and returns that padded grayscale copy. The reference is the
     * contour with the second largest area, and every contour smaller than it may be removed.
     */
    private static Mat cleanBigOtherArea(Rect originRect, Mat targetMap, int mapWidth) {

        // Decided on the unpadded input with a 0.4 line share; it decides whether larger blobs in
        // the upper right are erased.
        boolean isOne = checkOne(targetMap, targetMap.width(), targetMap.height(), true, 0.4);

        Mat gaussian_log = targetMap.clone();
        // Two white pixels of padding on each side. The returned image keeps this padding, so its
        // coordinates are shifted by 2 from targetMap.
        Core.copyMakeBorder(gaussian_log, gaussian_log, 2, 2, 2, 2, Core.BORDER_CONSTANT, new Scalar(255, 255, 255));

        if (gaussian_log.channels() != 1) {
            Imgproc.cvtColor(gaussian_log, gaussian_log, Imgproc.COLOR_BGR2GRAY);
        }
        Mat newMat = gaussian_log.clone();


        List<MatOfPoint> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        // findContours gets a clone, so gaussian_log itself is left as it is.
        Imgproc.findContours(gaussian_log.clone(), contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);


        Rect markRect = null;
        int markSize = 0;
        if (contours.size() > 1) {

            // Sorted by ascending area, with differences cut to int, so contours whose areas
            // differ by less than 1 compare equal.
            Collections.sort(contours, new Comparator<MatOfPoint>() {
                @Override
                public int compare(MatOfPoint o1, MatOfPoint o2) {
                    double firstArea = Imgproc.contourArea(o1);
                    double secondArea = Imgproc.contourArea(o2);
                    int result = (int) (firstArea - secondArea);
                    return result;
                }
            });

            // Reference contour: the second largest by area. Its area and bounding box steer the
            // removal below.
            MatOfPoint matOfPoint = contours.get(contours.size() - 2);
            markSize = (int) Imgproc.contourArea(matOfPoint);
            markRect = Imgproc.boundingRect(matOfPoint);
        }


        // markSize becomes 30 while it is still 0, e.g. with at most one contour. Without a
        // reference (markRect null), every contour under that area is erased.
        for (int i = 0; i < contours.size(); i++) {
            MatOfPoint mark = contours.get(i);

            if (markSize == 0) {
                markSize = 30;
            }

            if (Imgproc.contourArea(mark) < markSize) {
                if (markRect != null) {
                    Rect rect = Imgproc.boundingRect(mark);
                    // A contour ending above the reference is erased when it ends more than 3 rows
                    // above it, or when it is small (width at most 5 or height at most 3).
                    if (rect.y + rect.height < markRect.y) {
                        if (rect.y + rect.height < markRect.y - 3) {
                            Imgproc.drawContours(newMat, contours, i, new Scalar(255), -1);
                        } else if (rect.width <= 5 || rect.height <= 3) {
                            Imgproc.drawContours(newMat, contours, i, new Scalar(255), -1);
                        }

                    } else {
                        // In the upper right (right of both the reference and the middle minus 2,
                        // and starting above the reference's middle), small pieces are erased, and
                        // larger ones only when the input looked like a single stroke.
                        if (rect.x > markRect.x && rect.x > mapWidth / 2 - 2 && rect.y < markRect.y + markRect.height / 2) {
                            if (rect.width > 5 && rect.height > 3) {
                                if (isOne) {
                                    Imgproc.drawContours(newMat, contours, i, new Scalar(255), -1);
                                }
                            } else {
                                Imgproc.drawContours(newMat, contours, i, new Scalar(255), -1);
                            }
                        } else {
                            // A one-row dash over 2 pixels wide that starts above originRect is
                            // erased.
                            if (rect.y < originRect.y && rect.width > 2 && rect.height == 1) {
                                Imgproc.drawContours(newMat, contours, i, new Scalar(255), -1);
                            } else {
                                // Enlarges the reference by 4 rows at each end before the overlap
                                // test. The change is made to markRect itself, so it adds up each
                                // time a contour reaches this branch.
                                markRect.y -= 4;
                                markRect.height += 8;
                                Point point = new Point(rect.x + rect.width / 2, rect.y + rect.height / 2);


                                // Only contours that are short or centred outside originRect, and
                                // also near a side or thin, and also near the top or bottom or
                                // narrow, go on to the overlap test.
                                if (rect.height <= 15 || !originRect.contains(point)) {
                                    if (rect.x <= 8 || rect.x > targetMap.width() - 3 || rect.height <= 10) {
                                        if (point.y <= 8 || point.y > targetMap.height() - 3 || rect.width <= 10) {
                                            // An overlapping contour is erased when less than 60%
                                            // of its box lies inside the enlarged reference; e.g.
                                            // a 24-pixel overlap of a 40-pixel box gives 0.6 and
                                            // stays. Contours that do not overlap it are erased.
                                            if (markRect.x + markRect.width > rect.x && rect.x + rect.width > markRect.x && markRect.y + markRect.height > rect.y && rect.y + rect.height > markRect.y) {
                                                int right = Math.min(markRect.x + markRect.width, rect.x + rect.width);
                                                int left = Math.max(markRect.x, rect.x);

                                                int bottom = Math.min(markRect.y + markRect.height, rect.y + rect.height);
                                                int top = Math.max(markRect.y, rect.y);

                                                int cleanArea = (right - left) * (bottom - top);
                                                double likeValue = cleanArea / rect.area();
                                                if (likeValue < 0.6) {
                                                    Imgproc.drawContours(newMat, contours, i, new Scalar(255), -1);
                                                }

                                            } else {
                                                Imgproc.drawContours(newMat, contours, i, new Scalar(255), -1);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    }
                } else {
                    Imgproc.drawContours(newMat, contours, i, new Scalar(255), -1);
                }
            }
        }

        return newMat;
    }

    /**
     * Clears ruled lines from a cell crop of gaussian_log: full-width rows within rows 44 to 49
     * and in the top 21%, and full-height columns near the left and right edges. Stray edge pixels
     * and detached fragments go next. Pixels where a stroke crosses a line are kept. Works on a
     * clone and returns it.
     */
    private static Mat cleanLine(Mat mat) {
        Mat compareMat = mat.clone();
        int matSize = mat.rows();
        int matWidth = mat.cols();

        int[][] original_matrix = image.getImageMat(compareMat);
        List<Point> blankList = ImgProcess.scanColorZone(original_matrix, 0, new Rect(0, 0, compareMat.width(), compareMat.height()), compareMat.width(), compareMat.height(), 0);

        // 去掉横线
        List<List<Point>> centerRowList = new ArrayList<>();

        // 去掉44-49行内的横线
        for (int row = 44; row < 50; row++) {
            // Collects the row's ink. A row with ink across more than 70% of the width is taken as
            // part of a line; e.g. 29 pixels in a 40-wide crop.
            List<Point> finalList = new ArrayList<>();
            for (int j = 0; j < blankList.size(); j++) {
                Point point = blankList.get(j);
                if (point.y == row) {
                    finalList.add(point);
                }
            }

            // 有可能是横线
            if (finalList.size() > compareMat.width() * 0.7) {
                centerRowList.add(finalList);
            }
        }

        // For each line pixel, checks the pixel just above the whole band and the one just below
        // it, counting on the candidate rows being consecutive: with rows 45 and 46, above is row
        // 44 and below is row 47 for both. If ink continues past that pixel (one of the three
        // further out), a stroke crosses the line and the pixel is kept. The same test is tried
        // one column to the side. Other line pixels are whitened, and all tests read blankList,
        // the ink before any whitening.
        if (centerRowList.size() > 0) {
            for (int f = 0; f < centerRowList.size(); f++) {
                List<Point> pointList = centerRowList.get(f);
                for (int a = 0; a < pointList.size(); a++) {
                    Point point = pointList.get(a);
                    Point headUpPoint = new Point(point.x, point.y - f - 1);
                    Point headDownPoint = new Point(point.x, point.y - f + centerRowList.size());

                    Point headUpLine = new Point(headUpPoint.x + 1, headUpPoint.y);
                    Point headDownLine = new Point(headDownPoint.x - 1, headDownPoint.y);

                    boolean isRemove = false;
                    // 检查横线上下方的点是否连通
                    if (blankList.contains(headUpPoint)) {
                        if (blankList.contains(new Point(headUpPoint.x, headUpPoint.y - 1)) || blankList.contains(new Point(headUpPoint.x + 1, headUpPoint.y - 1)) || blankList.contains(new Point(headUpPoint.x - 1, headUpPoint.y - 1))) {
                            isRemove = true;
                        }
                    } else if (blankList.contains(headDownPoint)) {
                        if (blankList.contains(new Point(headDownPoint.x, headDownPoint.y + 1)) || blankList.contains(new Point(headDownPoint.x + 1, headDownPoint.y + 1)) || blankList.contains(new Point(headDownPoint.x - 1, headDownPoint.y + 1))) {
                            isRemove = true;
                        }
                    }

                    if (!isRemove) {
                        // 检查相邻列的点是否连通
                        if (blankList.contains(headUpLine)) {
                            if (blankList.contains(new Point(headUpLine.x, headUpLine.y - 1)) || blankList.contains(new Point(headUpLine.x + 1, headUpLine.y - 1)) || blankList.contains(new Point(headUpLine.x - 1, headUpLine.y - 1))) {
                                isRemove = true;
                            }
                        } else if (blankList.contains(headDownLine)) {
                            if (blankList.contains(new Point(headDownLine.x, headDownLine.y + 1)) || blankList.contains(new Point(headDownLine.x + 1, headDownLine.y + 1)) || blankList.contains(new Point(headDownLine.x - 1, headDownLine.y + 1))) {
                                isRemove = true;
                            }
                        }
                    }

                    if (!isRemove) {
                        compareMat.put((int) point.y, (int) point.x, new double[]{255});
                    }
                }
            }
        }

        // 去掉顶部的横线
        centerRowList.clear();
        // Same line removal for rows 3 up to 21% of the height; e.g. rows 3 to 10 in a 52-row
        // crop.
        for (double row = 3; row <= matSize * 0.21; row++) {
            List<Point> finalList = new ArrayList<>();
            for (int j = 0; j < blankList.size(); j++) {
                Point point = blankList.get(j);
                if (point.y == row) {
                    finalList.add(point);
                }
            }

            // 有可能是横线
            if (finalList.size() > compareMat.width() * 0.7) {
                centerRowList.add(finalList);
            }
        }


        if (centerRowList.size() > 0) {
            for (int f = 0; f < centerRowList.size(); f++) {
                List<Point> pointList = centerRowList.get(f);
                for (int a = 0; a < pointList.size(); a++) {
                    Point point = pointList.get(a);


                    Point headUpPoint = new Point(point.x, point.y - f - 1);
                    Point headDownPoint = new Point(point.x, point.y - f + centerRowList.size());


                    Point headUpLine = new Point(headUpPoint.x + 1, headUpPoint.y);
                    Point headDownLine = new Point(headDownPoint.x - 1, headDownPoint.y);

                    boolean isRemove = false;
                    // 检查横线上下方的点是否连通
                    if (blankList.contains(headUpPoint)) {
                        if (blankList.contains(new Point(headUpPoint.x, headUpPoint.y - 1)) || blankList.contains(new Point(headUpPoint.x + 1, headUpPoint.y - 1)) || blankList.contains(new Point(headUpPoint.x - 1, headUpPoint.y - 1))) {
                            isRemove = true;
                        }
                    } else if (blankList.contains(headDownPoint)) {
                        if (blankList.contains(new Point(headDownPoint.x, headDownPoint.y + 1)) || blankList.contains(new Point(headDownPoint.x + 1, headDownPoint.y + 1)) || blankList.contains(new Point(headDownPoint.x - 1, headDownPoint.y + 1))) {
                            isRemove = true;
                        }
                    }

                    if (!isRemove) {
                        // 检查相邻列的点是否连通
                        if (blankList.contains(headUpLine)) {
                            if (blankList.contains(new Point(headUpLine.x, headUpLine.y - 1)) || blankList.contains(new Point(headUpLine.x + 1, headUpLine.y - 1)) || blankList.contains(new Point(headUpLine.x - 1, headUpLine.y - 1))) {
                                isRemove = true;
                            }
                        } else if (blankList.contains(headDownLine)) {
                            if (blankList.contains(new Point(headDownLine.x, headDownLine.y + 1)) || blankList.contains(new Point(headDownLine.x + 1, headDownLine.y + 1)) || blankList.contains(new Point(headDownLine.x - 1, headDownLine.y + 1))) {
                                isRemove = true;
                            }
                        }
                    }

                    if (!isRemove) {
                        compareMat.put((int) point.y, (int) point.x, new double[]{255});
                    }
                }
            }
        }


        // 先清除竖排中有黑色点
        for (int col = 0; col < matWidth; col++) {
            // Columns in the outer eighth on each side (e.g. 0 to 5 and 35 to 39 when 40 wide)
            // that have ink in more than 65% of their rows are whitened whole.
            if (col <= matWidth * 0.125 || col >= matWidth * 0.875) {
                List<Point> finalList = new ArrayList<>();
                for (int j = 0; j < blankList.size(); j++) {
                    Point point = blankList.get(j);
                    if (point.x == col) {
                        finalList.add(point);
                    }
                }

                if (finalList.size() > compareMat.height() * 0.65) {
                    for (int k = 0; k < finalList.size(); k++) {
                        Point point1 = finalList.get(k);
                        compareMat.put((int) point1.y, (int) point1.x, new double[]{255});
                    }

                }
            }
        }

        List<Point> centerRowList1 = new ArrayList<>();
        // Rescans the cleaned image. Both edge cleaners judge neighbours from this list, so pixels
        // whitened by the first still count as neighbours in the second.
        int[][] compareMap = image.getImageMat(compareMat);
        centerRowList1 = ImgProcess.scanColorZone(compareMap, 0, new Rect(0, 0, compareMat.width(), compareMat.height()), compareMat.width(), compareMat.height(), 0);

        Collections.sort(centerRowList1, new Comparator<Point>() {
            @Override
            public int compare(Point p1, Point p2) {
                return (int) (p1.y - p2.y);
            }
        });
        compareMat = upAndDownCleanOtherPoint(compareMat, matSize, compareMap, centerRowList1);
        compareMat = leftAndRightCleanOtherPoint(compareMat, compareMap, centerRowList1, matWidth);

        // The last step drops ink fragments that empty rows separate from the digit near the top
        // or bottom.
        compareMat = cleanNoConntionNumLine(compareMat);

        return compareMat;
    }

    /**
     * Variant of cleanLine without the crossing test. Rows in the top and bottom 21% with ink over
     * more than half the width, and columns in the outer eighths with ink over more than half the
     * height, are whitened outright. The same edge cleaners then run on a clone of targetMap.
     */
    private static Mat cleanLine2(Rect originRect, Mat targetMap, Size goodSize) {
        Mat compareMat = targetMap.clone();
        int matSize = targetMap.rows();
        int matWidth = targetMap.cols();

        List<Point> blankList = ImgProcess.scanColorZone(image.getImageMat(compareMat), 0, new Rect(0, 0, compareMat.width(), compareMat.height()), compareMat.width(), compareMat.height(), 0);

        // 先清除横排中的黑色点
        for (int row = 0; row < matSize; row++) {
            if (row <= matSize * 0.21 || row >= matSize * 0.79) {
                List<Point> finalList = new ArrayList<>();
                for (int j = 0; j < blankList.size(); j++) {
                    Point point = blankList.get(j);
                    if (point.y == row) {
                        finalList.add(point);
                    }
                }

                if (finalList.size() > compareMat.width() * 0.5) {
                    for (int k = 0; k < finalList.size(); k++) {
                        Point point1 = finalList.get(k);
                        compareMat.put((int) point1.y, (int) point1.x, new double[]{255});
                    }

                }
            }
        }

        // 先清除竖排中有黑色点
        for (int col = 0; col < matWidth; col++) {
            if (col <= matWidth * 0.125 || col >= matWidth * 0.875) {
                List<Point> finalList = new ArrayList<>();
                for (int j = 0; j < blankList.size(); j++) {
                    Point point = blankList.get(j);
                    if (point.x == col) {
                        finalList.add(point);
                    }
                }

                if (finalList.size() > compareMat.height() * 0.5) {
                    for (int k = 0; k < finalList.size(); k++) {
                        Point point1 = finalList.get(k);
                        compareMat.put((int) point1.y, (int) point1.x, new double[]{255});
                    }
                }
            }
        }

        List<Point> centerRowList = new ArrayList<>();
        int[][] compareMap = image.getImageMat(compareMat);
        centerRowList = ImgProcess.scanColorZone(compareMap, 0, new Rect(0, 0, compareMat.width(), compareMat.height()), compareMat.width(), compareMat.height(), 0);

        Collections.sort(centerRowList, new Comparator<Point>() {
            @Override
            public int compare(Point p1, Point p2) {
                return (int) (p1.y - p2.y);
            }
        });
        compareMat = upAndDownCleanOtherPoint(compareMat, matSize, compareMap, centerRowList);
        compareMat = leftAndRightCleanOtherPoint(compareMat, compareMap, centerRowList, matWidth);

        return compareMat;
    }

    /**
     * Returns a copy with a white frame: rows 0 to 4, the last 8 rows, columns 0 to 3 and the last
     * 6 columns become 255, and everything else is copied. Example: a 100x60 region keeps rows 5
     * to 51 and columns 4 to 93. A colour input is turned gray in place first.
     */
    private static Mat cleanMat(Mat updateMat) {

        if (updateMat.channels() != 1) {
            Imgproc.cvtColor(updateMat, updateMat, Imgproc.COLOR_BGR2GRAY, 1);
        }
        Mat newMat = updateMat.clone();

        Mat laplacianOfGaussian = new Mat(updateMat.size(), updateMat.type());
        int rows = laplacianOfGaussian.rows();
        int cols = laplacianOfGaussian.cols();

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                if (row > 4) {
                    if (row < rows - 8) {
                        if (col < cols - 6) {
                            if (col > 3) {
                                double[] doubles = newMat.get(row, col).clone();
                                laplacianOfGaussian.put(row, col, doubles);
                            } else {
                                laplacianOfGaussian.put(row, col, new double[]{255});
                            }
                        } else {
                            laplacianOfGaussian.put(row, col, new double[]{255});
                        }
                    } else {
                        laplacianOfGaussian.put(row, col, new double[]{255});
                    }

                } else {
                    laplacianOfGaussian.put(row, col, new double[]{255});
                }
            }
        }
        return laplacianOfGaussian;
    }

    /**
     * Walks the ink rows top to bottom. At an empty band of at least one row after an earlier ink
     * row, there are two cases. If that ink row is at most 9, everything at or above it is
     * whitened as a loose top fragment. If it is lower, the band spans more than two rows, and the
     * current row is 45 or more, everything from the current row down is whitened. Example: ink in
     * rows 2 to 4 and again from row 8 whitens rows 0 to 4. Ink ending at row 0 is not treated,
     * since 0 also means no ink row yet.
     */
    private static Mat cleanNoConntionNumLine(Mat gauLog) {
        List<Point> blackList = ImgProcess.scanColorZone(image.getImageMat(gauLog), 0, new Rect(0, 0, gauLog.width(), gauLog.height()), gauLog.width(), gauLog.height(), 0);
        Collections.sort(blackList, new Comparator<Point>() {
            @Override
            public int compare(Point p1, Point p2) {
                return (int) (p1.y - p2.y);
            }
        });
        int lastWidthRow = 0;

        for (int row = 0; row < gauLog.height(); row++) {
            List<Point> pointList = new ArrayList<>();
            for (int j = 0; j < blackList.size(); j++) {
                Point point = blackList.get(j);
                if (point.y == row) {
                    pointList.add(point);
                }
            }

            if (pointList.size() > 0) {
                int dif = row - lastWidthRow;
                if (dif >= 2) {
                    if (lastWidthRow != 0) {
                        if (lastWidthRow <= 9) {
                            for (int a = 0; a < blackList.size(); a++) {
                                Point po = blackList.get(a);
                                double y = po.y;
                                if (y <= lastWidthRow) {
                                    gauLog.put((int) y, (int) po.x, new double[]{255});
                                }
                            }
                        } else {
                            if (dif > 3) {
                                if (row >= 45) {
                                    for (int a = 0; a < blackList.size(); a++) {
                                        Point po = blackList.get(a);
                                        double y = po.y;
                                        if (y >= row) {
                                            gauLog.put((int) y, (int) po.x, new double[]{255});
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                lastWidthRow = row;
            }
        }

        return gauLog;
    }

    /**
     * Trims a long line running above or below a digit. A tall narrow crop whose body below row 7
     * is a single stroke is cut to 1.7 times its width. Otherwise, when some row has a gap and at
     * least five rows span more than 6 pixels, it tests each part for a single stroke. If the
     * lower part is one, cutMatLine keeps the upper rows; if the upper part is one, it keeps the
     * lower rows. Each trim clears isCheckZero, and when nothing fits the input comes back.
     */
    private static Mat cleanNumOutLongLine(Mat gauLog) {

        Mat newMat = gauLog;
        double originWidth = gauLog.width();
        double originHeight = gauLog.height();

        // Example: a 14-wide, 40-high crop qualifies, and its kept part is rows 0 to 22, since 1.7
        // x 14 = 23.8 and Rect cuts the size to 23.
        if (originHeight >= 30 && originWidth <= 20 && originWidth > 9) {

            Mat smallMat = ImgProcess.cropBitmap(gauLog, new Rect(new Point(0, 7), new Size(originWidth, originHeight)));

            Rect standRect = getStandRect(ImgProcess.scanColorZone(image.getImageMat(smallMat), 0, new Rect(0, 0, smallMat.width(), smallMat.height()), smallMat.width(), smallMat.height(), 0));
            Mat smallStandMat = ImgProcess.cropBitmap(smallMat, standRect);

            if (checkOneIsPrecise(smallStandMat, smallStandMat.width(), smallStandMat.height(), false)) {
                isCheckZero = false;
                return ImgProcess.cropBitmap(gauLog, new Rect(new Point(0, 0), new Size(originWidth, 1.7 * originWidth)));
            }
        }


        List<Point> blackList = ImgProcess.scanColorZone(image.getImageMat(gauLog), 0, new Rect(0, 0, (int) originWidth, (int) originHeight), (int) originWidth, (int) originHeight, 0);

        Collections.sort(blackList, new Comparator<Point>() {
            @Override
            public int compare(Point o1, Point o2) {
                return (int) o1.y - (int) o2.y;
            }
        });


        boolean isDuan = false;
        List<Integer> line_width = new ArrayList<>();

        // line_width gets the span of each ink row, and isDuan turns true when any row has two
        // neighbouring pixels that are not side by side.
        for (double row = 0; row < originHeight; row++) {
            List<Point> finalList = new ArrayList<>();
            for (int j = 0; j < blackList.size(); j++) {
                Point point = blackList.get(j);
                if (point.y == row) {
                    finalList.add(point);
                }
            }

            if (finalList.size() > 0) {
                line_width.add((int) (finalList.get(finalList.size() - 1).x - finalList.get(0).x));
            }


            for (int i = 0; i < finalList.size() - 1; i++) {
                Point po = finalList.get(i);
                if (finalList.get(i + 1).x - po.x != 1) {
                    isDuan = true;
                }
            }
        }

        // A crop whose rows are all unbroken is returned as it is.
        if (!isDuan) {
            return gauLog;
        }

        int count = 0;
        for (int i = 0; i < line_width.size(); i++) {
            int width = line_width.get(i);

            if (width > 6) {
                count++;
            }
        }

        // Fewer than 5 rows spanning more than 6 pixels means there is no long line to trim.
        if (count < 5) {
            return gauLog;
        }

        // The lower part starts at half height minus 3 for crops wider than 22, else at half plus
        // 1; e.g. height 40 and width 15 start at row 21.
        double easyOriginHeight;
        if (originWidth > 22) {
            easyOriginHeight = originHeight / 2 - 3;

        } else {
            easyOriginHeight = originHeight / 2 + 1;
        }

        Rect validRect = new Rect(new Point(0, easyOriginHeight), new Size(originWidth, originHeight));
        Mat smallMat2 = ImgProcess.cropBitmap(gauLog, validRect);

        Rect rect1 = getStandRect(ImgProcess.scanColorZone(image.getImageMat(smallMat2), 0, new Rect(0, 0, smallMat2.width(), smallMat2.height()), smallMat2.width(), smallMat2.height(), 0));
        Mat smallMat3 = ImgProcess.cropBitmap(smallMat2, rect1);


        // If the lower part is a single stroke, cutMatLine with tag 2 keeps the upper rows.
        if (checkOne(smallMat3, smallMat3.width(), smallMat3.height(), false, 0.4)) {
            isCheckZero = false;
            return cutMatLine(gauLog, 2);
        } else {
            // The upper part ends at half height plus 4 for wide crops, or plus 2; e.g. 22 rows
            // for a 40-high, 15-wide crop.
            if (originWidth > 22) {
                easyOriginHeight = originHeight / 2 + 4;
            } else {
                easyOriginHeight = originHeight / 2 + 2;
            }
            Rect rect = new Rect(new Point(0, 0), new Size(originWidth, easyOriginHeight));
            Mat smallMat4 = ImgProcess.cropBitmap(gauLog, rect);

            Rect rect2 = getStandRect(ImgProcess.scanColorZone(image.getImageMat(smallMat4), 0, new Rect(0, 0, smallMat4.width(), smallMat4.height()), smallMat4.width(), smallMat4.height(), 0));
            Mat smallMat5 = ImgProcess.cropBitmap(smallMat4, rect2);

            // If the upper part is a single stroke, cutMatLine with tag 1 keeps the lower rows.
            if (checkOne(smallMat5, smallMat5.width(), smallMat5.height(), false, 0.4)) {
                isCheckZero = false;
                return cutMatLine(gauLog, 1);
            }
        }

        return newMat;
    }

    /**
     * Erases small contours that are not part of the digit and returns an image of the input's
     * size. The input Mat itself is padded by 2 white pixels and turned gray, so callers see it
     * changed. The second largest contour is the reference, and it is itself erased when it ends
     * within the top third plus 2 rows or starts below the lower third. Contours smaller than
     * allowMarkSize are erased outright when the reference reads as a single stroke; otherwise
     * they are kept only when enough ink lies next to them.
     */
    public static Mat cleanOtherPoint(Mat mat, double allowMarkSize) {
        int width = mat.width();
        int height = mat.height();

        Core.copyMakeBorder(mat, mat, 2, 2, 2, 2, Core.BORDER_CONSTANT, new Scalar(255, 255, 255));
        if (mat.channels() != 1) {
            Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2GRAY);
        }

        Mat newMat = mat.clone();
        List<MatOfPoint> contours = new ArrayList<>();

        Mat hierarchy = new Mat();
        Imgproc.findContours(mat.clone(), contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);

        Rect markRect = null;
        int markAreaPosition = -1;
        if (contours.size() > 1) {
            // Sorted by ascending area, with differences cut to int; the reference sits at index
            // size - 2.
            Collections.sort(contours, new Comparator<MatOfPoint>() {
                @Override
                public int compare(MatOfPoint o1, MatOfPoint o2) {
                    double firstArea = Imgproc.contourArea(o1);
                    double secondArea = Imgproc.contourArea(o2);
                    int result = (int) (firstArea - secondArea);
                    return result;
                }
            });
            // markAreaPosition lets the loop below treat the reference apart from the other
            // contours.
            MatOfPoint matOfPoint = contours.get(contours.size() - 2);
            markAreaPosition = contours.size() - 2;
            markRect = Imgproc.boundingRect(matOfPoint);

        }

        boolean isOne = false;
        if (markRect != null) {
            Mat cropBitmap = ImgProcess.cropBitmap(mat, markRect);
            // The single-stroke test runs on the reference's crop with a 0.2 line share.
            isOne = checkOne(cropBitmap, cropBitmap.width(), cropBitmap.height(), true, 0.2);
        }


        // Contours are handled smallest first, and the ink lists below are read from newMat, so
        // pieces already erased no longer count as neighbours for later ones.
        for (int i = 0; i < contours.size(); i++) {
            MatOfPoint mark = contours.get(i);
            if (i == markAreaPosition) {
                if (markRect != null) {
                    // Example with a 60-high padded image: the reference is erased when its bottom
                    // is above row 22 or its top below row 42.
                    if (markRect.y + markRect.height < ((mat.height() / 3) + 2)) {
                        Imgproc.drawContours(newMat, contours, i, new Scalar(255), -1);

                    } else {
                        if (markRect.y > ((mat.height() / 3) * 2 + 2)) {
                            Imgproc.drawContours(newMat, contours, i, new Scalar(255), -1);
                        }
                    }
                }
            } else {
                // Contours of allowMarkSize or more are kept, and so is every contour when there
                // is no reference.
                if (Imgproc.contourArea(mark) < allowMarkSize) {
                    if (markRect != null) {
                        Rect rect = Imgproc.boundingRect(mark);

                        if (isOne) {
                            Imgproc.drawContours(newMat, contours, i, new Scalar(255), -1);
                        } else {

                            // Handles a blob right of the reference and of the middle, in the
                            // upper half and over 6 in area. The ink inside its box is collected;
                            // 4 or fewer pixels mean it is erased outright. Otherwise a window 6
                            // rows high is placed at one pixel of the leftmost column, running
                            // from 4 pixels left of that column to the rightmost ink column. Fewer
                            // than 3 ink pixels in that window outside the blob means nothing
                            // joins it, and it is erased.
                            if (rect.x > markRect.x && rect.x > mat.width() / 2 && rect.y < mat.height() / 2 && Imgproc.contourArea(mark) > 6) {
                                // 检查该轮廓左侧附近是否还有其它黑点
                                int[][] imgMat = image.getImageMat(newMat);
                                List<Point> blankList = ImgProcess.scanColorZone(imgMat, 0, new Rect(0, 0, mat.width(), mat.height()), mat.width(), mat.height(), 0);

                                List<Point> zero_list_1 = new ArrayList<>();

                                for (int a = 0; a < blankList.size(); a++) {
                                    Point po = blankList.get(a);
                                    if (rect.contains(po)) {
                                        zero_list_1.add(po);
                                    }
                                }

                                if (zero_list_1.size() > 4) {
                                    Collections.sort(zero_list_1, new Comparator<Point>() {
                                        @Override
                                        public int compare(Point p1, Point p2) {
                                            return (int) (p1.x - p2.x);
                                        }
                                    });

                                    double x = zero_list_1.get(0).x;
                                    int count_1 = 0;
                                    for (int b = 0; b < zero_list_1.size(); b++) {
                                        if (zero_list_1.get(b).x == x) {
                                            count_1++;
                                        }
                                    }

                                    // Row of the window: the pixel at index count_1 / 2 among
                                    // those in the leftmost column.
                                    double y_1 = zero_list_1.get(count_1 / 2).y;

                                    Point one_point = new Point(x, y_1);
                                    int recongize_width = (int) (zero_list_1.get(zero_list_1.size() - 1).x - x + 5);
                                    Rect zero_rect = new Rect((int) one_point.x - 4, (int) one_point.y, recongize_width, 6);

                                    List<Point> other_point = new ArrayList<>();
                                    for (int b = 0; b < blankList.size(); b++) {
                                        Point po = blankList.get(b);
                                        if (zero_rect.contains(po)) {
                                            if (!zero_list_1.contains(po)) {
                                                other_point.add(po);
                                            }
                                        }
                                    }

                                    if (other_point.size() < 3) {
                                        Imgproc.drawContours(newMat, contours, i, new Scalar(255), -1);
                                    }
                                } else {
                                    Imgproc.drawContours(newMat, contours, i, new Scalar(255), -1);
                                }

                            } else {
                                // A wider blob (over 7 wide, over 2 high, over 8 in area) is kept
                                // only if at least 3 ink pixels within 3 columns and 4 rows of its
                                // box lie inside the reference's box and outside the blob's own
                                // box. Smaller pieces are erased.
                                if (rect.width > 7 && rect.height > 2 && Imgproc.contourArea(mark) > 8) {
                                    int[][] imgMat = image.getImageMat(newMat);
                                    List<Point> blankList = ImgProcess.scanColorZone(imgMat, 0, new Rect(0, 0, mat.width(), mat.height()), mat.width(), mat.height(), 0);

                                    List<Point> oneList = new ArrayList<>();
                                    List<Point> mark_point = new ArrayList<>();
                                    List<Point> edge_point = new ArrayList<>();

                                    Rect beyond = new Rect(rect.x - 3, rect.y - 4, rect.width + 6, rect.height + 8);

                                    for (int a = 0; a < blankList.size(); a++) {
                                        Point p1 = blankList.get(a);
                                        if (rect.contains(p1)) {
                                            oneList.add(p1);
                                        }

                                        if (markRect.contains(p1)) {
                                            mark_point.add(p1);
                                        }

                                        if (beyond.contains(p1)) {
                                            edge_point.add(p1);
                                        }
                                    }

                                    int count = 0;
                                    for (int a = 0; a < edge_point.size(); a++) {
                                        Point p1 = edge_point.get(a);
                                        if (mark_point.contains(p1) && !oneList.contains(p1)) {
                                            count++;
                                        }
                                    }
                                    if (count < 3) {
                                        Imgproc.drawContours(newMat, contours, i, new Scalar(255), -1);
                                    }


                                } else {
                                    Imgproc.drawContours(newMat, contours, i, new Scalar(255), -1);
                                }
                            }

                        }
                    }
                }
            }
        }
        // Crops the 2-pixel padding away, restoring the input's original width and height.
        return ImgProcess.cropBitmap(newMat, new Rect(2, 2, width, height));
    }

    /**
     * Same as cleanMat with a different frame: rows 0 to 9, the last 9 rows, columns 0 to 2 and
     * the last 2 columns turn white. Example: a 40-high crop keeps rows 10 to 30.
     */
    private static Mat cleanRedMat(Mat updateMat) {

        if (updateMat.channels() != 1) {
            Imgproc.cvtColor(updateMat, updateMat, Imgproc.COLOR_BGR2GRAY, 1);
        }
        Mat newMat = updateMat.clone();


        Mat laplacianOfGaussian = new Mat(updateMat.size(), updateMat.type());
        int originWidth = laplacianOfGaussian.width();
        int originHeight = laplacianOfGaussian.height();

        for (int row = 0; row < originHeight; row++) {
            for (int col = 0; col < originWidth; col++) {
                if (row > 9) {
                    if (row < originHeight - 9) {
                        if (col > 2) {
                            if (col < originWidth - 2) {
                                double[] doubles = newMat.get(row, col).clone();
                                laplacianOfGaussian.put(row, col, doubles);
                            } else {
                                laplacianOfGaussian.put(row, col, new double[]{255});
                            }
                        } else {
                            laplacianOfGaussian.put(row, col, new double[]{255});
                        }

                    } else {
                        laplacianOfGaussian.put(row, col, new double[]{255});
                    }

                } else {
                    laplacianOfGaussian.put(row, col, new double[]{255});
                }
            }
        }

        return laplacianOfGaussian;
    }

    /**
     * Recognises a 0 whose inner hole shows as a gap in 5 to 17 rows and replaces the crop with a
     * drawn ring; otherwise returns the input. For each row only its first gap wider than one is
     * recorded: the pixel left of the gap, the row, and the gap width.
     */
    private static Mat cleanZero(Mat gauLog) {
        Mat newMat = gauLog;
        int originWidth = gauLog.width();
        int originHeight = gauLog.height();

        List<Point> blackList = ImgProcess.scanColorZone(image.getImageMat(gauLog), 0, new Rect(0, 0, originWidth, originHeight), originWidth, originHeight, 0);

        Collections.sort(blackList, new Comparator<Point>() {
            @Override
            public int compare(Point p1, Point p2) {
                return (int) (p1.y - p2.y);
            }
        });

        List<Integer> rowList = new ArrayList<>();
        List<Point> minWidthList = new ArrayList<>();
        List<Integer> rowList_2 = new ArrayList<>();
        List<Integer> shop_width = new ArrayList<>();
        int sub_width_fate = 0;

        for (int row = 0; row < originHeight; row++) {

            List<Point> finalList = new ArrayList<>();
            for (int j = 0; j < blackList.size(); j++) {
                Point point = blackList.get(j);
                if (point.y == row) {
                    finalList.add(point);
                }
            }

            // rowList counts ink rows only, so its index equals the row number only while no empty
            // row lies above.
            if (finalList.size() != 0) {
                rowList.add(finalList.size());
            }

            for (int k = 0; k < finalList.size() - 1; k++) {
                Point pointFirst = finalList.get(k);
                Point pointSecond = finalList.get(k + 1);

                double subWidth = pointSecond.x - pointFirst.x;
                if (subWidth > 1) {
                    minWidthList.add(finalList.get(k));
                    rowList_2.add(row);
                    shop_width.add((int) (pointSecond.x - pointFirst.x));
                    sub_width_fate++;
                    break;
                }
            }
        }

        // isAccurateZero and isUpShop are the two stages of the test; the ring is drawn only when
        // both hold.
        boolean isAccurateZero = false;
        boolean isUpShop = false;


        // 出现断开的行数在5到17之间时才可能是数字0
        if (sub_width_fate > 4 && sub_width_fate < 18) {

            // A row with fewer than 4 ink pixels counts as thin, and five such rows rule out a 0.
            // A row of more than 11 pixels returns the input at once, unless its index is both at
            // most the first gap row and within the last 5 rows.
            int start_row_2 = rowList_2.get(0);
            int rowFate = 0;
            for (int k = 0; k < rowList.size(); k++) {
                int count = rowList.get(k);
                if (count < 4) {
                    rowFate++;
                } else if (count > 11 && !(k <= start_row_2 && k >= originHeight - 5)) {
                    return gauLog;
                }
            }

            // The first gap row must not be row 0. The row before it must hold more ink pixels
            // than the first gap width plus 2, closing the hole on top. The fourth gap's left
            // pixel must lie left of the first gap's right edge. minWidthList has at least 5
            // entries here, so index 3 exists. Example: a first gap from x 3 with width 6 gives 9,
            // and a fourth left edge at x 2 passes.
            if (rowFate < 5 && start_row_2 != 0) {

                int preCount = rowList.get(start_row_2 - 1);
                int start_shop_width_2 = shop_width.get(0);

                int accurateValue = (int) (minWidthList.get(0).x + start_shop_width_2);

                double root_x = minWidthList.get(3).x;
                if (preCount > start_shop_width_2 + 2 && root_x < accurateValue) {
                    isAccurateZero = true;
                }
            }


            // Gap rows must cross the middle: the last one at or below half height, and the first
            // one at or above it.
            if (isAccurateZero) {
                int end_row_2 = rowList_2.get(rowList_2.size() - 1);
                if (end_row_2 < originHeight / 2) {
                    return gauLog;
                } else {
                    if (start_row_2 > originHeight / 2) {
                        return gauLog;
                    } else {
                        Mat zero_mat = gauLog.clone();
                        Imgproc.cvtColor(zero_mat, zero_mat, Imgproc.COLOR_GRAY2BGRA, 3);

                        double root_x_1 = minWidthList.get(0).x;
                        double root_y_1 = minWidthList.get(0).y;
                        Point point1 = new Point(root_x_1, root_y_1);


                        double last_x = minWidthList.get(minWidthList.size() - 1).x;
                        double last_y = minWidthList.get(minWidthList.size() - 1).y;


                        // Draws a 3-pixel line through the first and last gap-left pixels and
                        // checks that more than 80% of all gap-left pixels lie on it, i.e. the
                        // hole's left edge is straight. Example: 9 of 10 on the line give 0.9 and
                        // pass.
                        Mat newMat1 = new Mat(new Size(originWidth, originHeight), gauLog.type());
                        for (int x = 0; x < originHeight; x++) {
                            for (int y = 0; y < originWidth; y++) {
                                newMat1.put(x, y, new double[]{255});
                            }
                        }
                        Point last_point1 = new Point(last_x, last_y);

                        Scalar scalar = new Scalar(0, 0, 0);
                        Imgproc.line(newMat1, point1, last_point1, scalar, 3);

                        Scalar scalar_color = new Scalar(0, 255, 0);
                        Imgproc.line(zero_mat, point1, last_point1, scalar_color, 1);


                        List<Point> oneList = new ArrayList<>();
                        oneList = ImgProcess.scanColorZone(image.getImageMat(newMat1), 0, new Rect(0, 0, originWidth, originHeight), originWidth, originHeight, 0);

                        int true_count = 0;
                        for (int a = 0; a < minWidthList.size(); a++) {
                            Point p = minWidthList.get(a);
                            if (oneList.contains(p)) {
                                true_count++;
                            }
                        }

                        double final_fate = (double) true_count / minWidthList.size();
                        if (final_fate > 0.8) {
                            isUpShop = true;

                            // 断开的行之间间距过大时不处理
                            int difRow = 3;

                            // Any jump of more than 3 rows between recorded gap rows keeps the
                            // input.
                            for (int a = 0; a < rowList_2.size() - 1; a++) {
                                int a0 = rowList_2.get(a);
                                int a1 = rowList_2.get(a + 1);
                                if (a1 - a0 > difRow) {
                                    return newMat;
                                }
                            }


                            if (isUpShop) {
                                // Draws a ring of radius 9 and thickness 2 in the middle of a
                                // white canvas of the crop's size, padded on any side shorter than
                                // 22: 14 wide pads 4 on each side, while 15 pads 3 and ends at 21.
                                // Clearing isContinueCheck stops setMat from running
                                // checkNineIsBig on the drawing.
                                newMat1 = new Mat(new Size(originWidth, originHeight), gauLog.type());
                                for (int x = 0; x < originHeight; x++) {
                                    for (int y = 0; y < originWidth; y++) {
                                        newMat1.put(x, y, new double[]{255});
                                    }
                                }

                                if (originWidth < 22) {
                                    int value = (22 - originWidth) / 2;
                                    Core.copyMakeBorder(newMat1, newMat1, 0, 0, value, value, Core.BORDER_CONSTANT, new Scalar(255, 255, 255));
                                }

                                if (originHeight < 22) {
                                    int value = (22 - originHeight) / 2;
                                    Core.copyMakeBorder(newMat1, newMat1, value, value, 0, 0, Core.BORDER_CONSTANT, new Scalar(255, 255, 255));
                                }

                                // The ring's centre is the middle of the padded canvas.
                                int form_width = (newMat1.width() / 2);
                                int form_height = (newMat1.height() / 2);
                                Point center = new Point(form_width, form_height);

                                Scalar scal = new Scalar(0, 0, 0);
                                Imgproc.circle(newMat1, center, 9, scal, 2);
                                // Crops the canvas to the drawn ring's bounding box.
                                Rect _sRect1 = getStandRect(ImgProcess.scanColorZone(image.getImageMat(newMat1), 0, new Rect(0, 0, newMat1.width(), newMat1.height()), newMat1.width(), newMat1.height(), 0));
                                newMat = ImgProcess.cropBitmap(newMat1, _sRect1);

                                isContinueCheck = false;
                            }

                        }
                    }
                }
            }
        }


        return newMat;
    }

    /**
     * When the bottom 30% of the crop reads as a single stroke with a 0.2 line share, drops the
     * last 3 rows; e.g. a 40-high crop checks rows 28 on and keeps rows 0 to 36.
     */
    private static Mat cutDownALitle(Mat goodMat) {
        double originHeight = goodMat.height();
        double originWidth = goodMat.width();

        int start_pos = (int) (originHeight * 0.7);
        Mat smallMat = ImgProcess.cropBitmap(goodMat, new Rect(0, start_pos, (int) originWidth, (int) originHeight));

        if (checkOne(smallMat, smallMat.width(), smallMat.height(), false, 0.2)) {
            goodMat = ImgProcess.cropBitmap(goodMat, new Rect(0, 0, (int) originWidth, (int) (originHeight - 3)));
        }

        return goodMat;
    }

    /**
     * Blanks one side of the digit, using the count of body-like rows in one half, then crops to
     * the ink. Tag 2 measures rows 0 to half height and whitens rows from cutHeight down. Tag 1
     * measures from half height to the bottom and whitens rows above height - cutHeight. The input
     * is changed in place before the crop.
     */
    private static Mat cutMatLine(Mat gauLog, int tag) {
        int originHeight = gauLog.height();
        int originWidth = gauLog.width();

        List<Point> blackList = ImgProcess.scanColorZone(image.getImageMat(gauLog), 0, new Rect(0, 0, originWidth, originHeight), originWidth, originHeight, 0);

        Collections.sort(blackList, new Comparator<Point>() {
            @Override
            public int compare(Point p1, Point p2) {
                return (int) p1.y - (int) p2.y;
            }
        });

        boolean isLarge = false;
        int minRow = 0;
        int maxRow = 0;
        if (tag == 2) {
            minRow = 0;
            maxRow = originHeight / 2;
        } else if (tag == 1) {
            minRow = originHeight / 2;
            maxRow = originHeight;
        }

        int numHeight = 0;
        int maxIsWidth = 0;
        // Counts rows that look like digit body: 10 or more pixels (which also marks a wide bar),
        // 5 to 9 pixels, or fewer than 5 with a gap wider than one. Rows of fewer than 5 pixels
        // without such a gap are not counted.
        for (int row = minRow; row <= maxRow; row++) {

            List<Point> finalList = new ArrayList<>();
            for (int j = 0; j < blackList.size(); j++) {
                Point point = blackList.get(j);
                if (point.y == row) {
                    finalList.add(point);
                }
            }

            if (finalList.size() > 0) {

                if (finalList.size() >= 10) {
                    numHeight++;
                    isLarge = true;
                    maxIsWidth = (originHeight * 2) - 2;
                } else if (finalList.size() < 5) {
                    // 干掉重影数字长线的倾斜
                    for (int y = 0; y < finalList.size() - 1; y++) {
                        double root_x = finalList.get(y).x;
                        double last_x = finalList.get(y + 1).x;
                        double subWidth1 = last_x - root_x;
                        if (subWidth1 > 1) {
                            numHeight++;
                            break;
                        }
                    }
                } else {
                    numHeight++;
                }
            }
        }

        System.out.println("numHeight  = " + numHeight);

        // Height to keep, 24 unless a rule below applies. With a wide bar and 2 to 10 counted
        // rows, it is 2 x height - 2, or 34 when that exceeds 35. Otherwise it is twice the count
        // when that is above 22, and 35 when that is above 36. Without a bar it is twice (count +
        // 2) when above 22, capped at 34. Example: no bar and 12 rows give 28.
        int cutHeight = 24;
        if (isLarge) {
            if (numHeight >= 2 && numHeight <= 10) {
                if (maxIsWidth > 35) {
                    cutHeight = 34;
                } else {
                    cutHeight = maxIsWidth;
                }
            } else {
                numHeight = numHeight * 2;
                if (numHeight > 22) {
                    if (numHeight > 36) {
                        cutHeight = 35;
                    } else {
                        cutHeight = numHeight;
                    }
                }
            }

        } else {
            numHeight = (numHeight + 2) * 2;
            if (numHeight > 22) {
                if (numHeight > 34) {
                    cutHeight = 34;
                } else {
                    cutHeight = numHeight;
                }
            }
        }


        // Blanking covers the full width of each affected row before the crop.
        if (tag == 1) {
            // 切除上面多余的部分
            int cutRow = originHeight - cutHeight;
            for (int a = 0; a < originHeight; a++) {
                for (int b = 0; b < originWidth; b++) {
                    if (a < cutRow) {
                        gauLog.put(a, b, new double[]{255});
                    }
                }
            }

        } else if (tag == 2) {
            // 去掉下面多余的部分
            for (int a = 0; a < originHeight; a++) {
                for (int b = 0; b < originWidth; b++) {
                    if (a >= cutHeight) {
                        gauLog.put(a, b, new double[]{255});
                    }
                }
            }
        }


        // getStandRect needs ink left after the blanking.
        gauLog = ImgProcess.cropBitmap(gauLog, getStandRect(ImgProcess.scanColorZone(image.getImageMat(gauLog), 0, new Rect(0, 0, gauLog.width(), gauLog.height()), gauLog.width(), gauLog.height(), 0)));

        return gauLog;
    }

    /**
     * Matches the red blobs to cells. When none were found, cell rects default to fixed places at
     * y 15: x 15 and 27 + width for two cells, or x 15, 15 + width and 27 + 2 x width for three. A
     * blob is kept when a cell holds its centre, or when it starts right of x 10 and below y 5 and
     * overlaps a cell. Kept blobs are then thinned out by containment and paired: two neighbouring
     * blobs in one cell merge into one box. Output order follows the input, which getContoursRect
     * sorted by x.
     */
    private static List<Rect> filterRect(List<Rect> finalRect, List<Rect> markList, Mark mark) {
        List<Rect> contains = new ArrayList<>();

        if (markList.size() == 0) {
            // 没有标记框时按默认位置生成
            markList = new ArrayList<>();
            if (mark.total == 2) {
                markList.add(new Rect(15, 15, mark.width, mark.height));
                markList.add(new Rect(27 + mark.width, 15, mark.width, mark.height));
            } else {
                markList.add(new Rect(15, 15, mark.width, mark.height));
                markList.add(new Rect(15 + mark.width, 15, mark.width, mark.height));
                markList.add(new Rect(27 + mark.width * 2, 15, mark.width, mark.height));
            }
        }


        List<Rect> rectList = new ArrayList<Rect>();

        if (markList.size() > 0) {
            for (int i = 0; i < finalRect.size(); i++) {
                Rect rect = finalRect.get(i);
                int centerX1 = (rect.x * 2 + rect.width) / 2;
                int centerY1 = (rect.y * 2 + rect.height) / 2;
                boolean isContrains = false;
                for (int j = 0; j < markList.size(); j++) {
                    Rect rect1 = markList.get(j);//大矩形
                    if (rect1.contains(new Point(centerX1, centerY1))) {
                        if (isContrains) {
                        } else {
                            rectList.add(rect);
                        }
                        isContrains = true;
                    } else if (rect.x > 10 && rect.y > 5 && rect.x + rect.width > rect1.x && rect1.x + rect1.width > rect.x && rect.y + rect.height > rect1.y && rect1.y + rect1.height > rect.y) {
                        if (isContrains) {
                        } else {
                            rectList.add(rect);
                        }
                        isContrains = true;
                    }
                }
            }
        } else {
            rectList = finalRect;
        }


        // Each blob is added once. For every later blob whose centre it contains, the outer index
        // moves on by one, so that many following blobs are skipped.
        for (int i = 0; i < rectList.size(); i++) {
            Rect rect1 = rectList.get(i);//大矩形
            boolean isContrains = false;
            for (int j = i + 1; j < rectList.size(); j++) {
                Rect rect = rectList.get(j);
                int centerX1 = (rect.x * 2 + rect.width) / 2;
                int centerY1 = (rect.y * 2 + rect.height) / 2;
                if (rect1.contains(new Point(centerX1, centerY1))) {
                    i = i + 1;
                    if (isContrains) {
                    } else {
                        contains.add(rect1);
                    }
                    isContrains = true;
                } else {
                    if (isContrains) {
                    } else {
                        contains.add(rect1);
                    }
                    isContrains = true;
                }
            }
            if (!isContrains) {
                contains.add(rect1);
            }
        }


        List<Rect> newRectList = new ArrayList<>();
        List<Integer> numTag = new ArrayList<>();
        for (int a = 0; a < contains.size(); a++) {
            Rect rect1 = contains.get(a);
            int centerX1 = (rect1.x * 2 + rect1.width) / 2;
            int centerY1 = (rect1.y * 2 + rect1.height) / 2;

            Rect next_rect = null;
            int next_x = 0;
            int next_y = 0;

            // The last blob is added when a cell not yet used holds its centre moved 2 left. For
            // other blobs, when one cell holds this centre moved 2 right and the next blob's
            // centre moved 2 left and 2 down, both merge into their joint box and the next blob is
            // skipped. Example: (20,18,8,20) and (29,18,8,20) in cell (15,15,30,30) have centres
            // (24,28) and (33,28), giving (20,18,17,20). Otherwise the blob goes to the first
            // unused cell holding its shifted centre.
            for (int j = 0; j < markList.size(); j++) {
                Rect markRect = markList.get(j);//标记点小矩形

                if (a == contains.size() - 1) {
                    if (!numTag.contains(j)) {
                        if (markRect.contains(new Point(centerX1 - 2, centerY1))) {
                            newRectList.add(rect1);
                            break;
                        }
                    }
                } else {
                    next_rect = contains.get(a + 1);
                    next_x = (next_rect.x * 2 + next_rect.width) / 2;
                    next_y = (next_rect.y * 2 + next_rect.height) / 2;
                }


                if (markRect.contains(new Point(centerX1 + 2, centerY1)) && markRect.contains(new Point(next_x - 2, next_y + 2))) {

                    int contrainsX = 0;
                    if (rect1.x < next_rect.x) {
                        contrainsX = rect1.x;
                    } else {
                        contrainsX = next_rect.x;
                    }
                    int contrainsWidth = 0;


                    if (rect1.x + rect1.width > next_rect.x + next_rect.width) {
                        contrainsWidth = rect1.x + rect1.width - contrainsX;
                    } else {
                        contrainsWidth = next_rect.x + next_rect.width - contrainsX;
                    }


                    int contrainsY = 0;
                    if (rect1.y < next_rect.y) {
                        contrainsY = rect1.y;
                    } else {
                        contrainsY = next_rect.y;
                    }

                    int contrainsHeight = 0;
                    if (rect1.y + rect1.height > next_rect.y + next_rect.height) {
                        contrainsHeight = rect1.y + rect1.height - contrainsY;
                    } else {
                        contrainsHeight = next_rect.y + next_rect.height - contrainsY;
                    }

                    Rect newRect = new Rect(contrainsX, contrainsY, contrainsWidth, contrainsHeight);

                    newRectList.add(newRect);
                    numTag.add(j);
                    a = a + 1;
                    break;

                } else {
                    if (!numTag.contains(j) && markRect.contains(new Point(centerX1 + 2, centerY1))) {
                        newRectList.add(rect1);
                        numTag.add(j);
                        break;
                    }
                }
            }
        }

        return newRectList;
    }

    /**
     * Keeps the part beyond the gap rows, with 3 rows of margin: from lastRow + 3 down for an
     * upper gap, or rows 0 to headRow - 3 otherwise. If that part is one stroke, returns a new
     * 20x20 image. It holds a 2-pixel vertical line and a radius-4 ring: line at x 14 with ring at
     * (10,5) for an upper gap, line at x 6 with ring at (10,15) for a lower one. Otherwise returns
     * null.
     */
    private static Mat fixNum(Mat gauLog, int originHeight, int originWidth, List<Point> point, int headRow, int lastRow, boolean isUp) {
        Mat newMat;

        if (isUp) {
            newMat = ImgProcess.cropBitmap(gauLog, new Rect(0, lastRow + 3, originWidth, originHeight));
        } else {
            newMat = ImgProcess.cropBitmap(gauLog, new Rect(0, 0, originWidth, headRow - 3));
        }

        // The kept part must still contain ink for getStandRect; the stroke test then uses a 0.2
        // line share.
        Rect rect1 = getStandRect(ImgProcess.scanColorZone(image.getImageMat(newMat), 0, new Rect(0, 0, newMat.width(), newMat.height()), newMat.width(), newMat.height(), 0));
        Mat smallNewMat = ImgProcess.cropBitmap(newMat, rect1);

        if (checkOne(smallNewMat, smallNewMat.width(), smallNewMat.height(), false, 0.2)) {
            Mat newMat1 = new Mat(new Size(20, 20), smallNewMat.type());
            for (int x = 0; x < newMat1.height(); x++) {
                for (int y = 0; y < newMat1.width(); y++) {
                    newMat1.put(x, y, new double[]{255});
                }
            }

            if (isUp) {
                Point centerNew = new Point(14, 0);
                Point centerNew2 = new Point(14, 20);
                Point roundNew = new Point(10, 5);
                Scalar scalar = new Scalar(0, 0, 0);
                Imgproc.line(newMat1, centerNew, centerNew2, scalar, 2);
                Imgproc.circle(newMat1, roundNew, 4, scalar, 2);
            } else {
                Point centerNew = new Point(6, 0);
                Point centerNew2 = new Point(6, 20);
                Point roundNew = new Point(10, 15);
                Scalar scalar = new Scalar(0, 0, 0);
                Imgproc.line(newMat1, centerNew, centerNew2, scalar, 2);
                Imgproc.circle(newMat1, roundNew, 4, scalar, 2);
            }
            return newMat1;
        }
        return null;
    }

    /**
     * Sorts the contours left to right by bounding-box x, in the caller's own list, and returns
     * the boxes no wider than maxWidth in that order.
     */
    private static List<Rect> getContoursRect(List<MatOfPoint> matOfPointList, int maxWidth) {
        List<Rect> beforAddRect = new ArrayList<>();

        Collections.sort(matOfPointList, new Comparator<MatOfPoint>() {
            @Override
            public int compare(MatOfPoint o1, MatOfPoint o2) {
                Rect rect = Imgproc.boundingRect(o1);
                int x = rect.x;
                Rect rect1 = Imgproc.boundingRect(o2);
                int x1 = rect1.x;
                return x - x1;
            }
        });

        for (int j = 0; j < matOfPointList.size(); j++) {
            Rect rect = Imgproc.boundingRect(matOfPointList.get(j));
            if (rect.width <= maxWidth) {
                beforAddRect.add(rect);
            }
        }

        return beforAddRect;
    }

    /**
     * Public step from a cell crop to the final digit image. After cleanOtherPoint removes stray
     * contours, it looks for the digit's ink in a centred window 60% of the crop's size. It tries
     * three scans with growing settings, the last over a wider window. The first scan that finds
     * more than 30 ink pixels sends their bounding box to setMat. Returns null when all three find
     * 30 or fewer.
     */
    public static Mat getMat(Rect rect, Mat newCross, int column, List<Rect> markList, Rect originLargeRect) {

        newCross = cleanOtherPoint(newCross, 70);

        // Example: a 40x52 crop gives a 24x31 window at (8,10), since 40 / 2 is integer division
        // and Rect cuts the double values.
        double originWidth = newCross.width() * 0.6;
        double originHeight = newCross.height() * 0.6;

        Size size = new Size(originWidth, originHeight);
        double x_pos = newCross.width() / 2 - originWidth / 2;
        double y_pos = newCross.height() / 2 - originHeight / 2;

        Rect rect1 = new Rect(new Point(x_pos, y_pos), size);

        int[][] imageMat = image.getImageMat(newCross.clone());
        // The first scan passes the cell's own width and height with a last argument of 2; the
        // next two pass sizes 2 larger, with 6 and then 4.
        List<Point> coreList = ImgProcess.scanColorZone(imageMat, 0, rect1, rect.width, rect.height, 2);

        if (coreList.size() > 30) {
            Rect rect11 = getStandRect(coreList);
            return setMat(newCross, rect11, column, markList, originLargeRect);
        }

        coreList = ImgProcess.scanColorZone(imageMat, 0, rect1, rect.width + 2, rect.height + 2, 6);

        if (coreList.size() > 30) {
            Rect rect11 = getStandRect(coreList);
            return setMat(newCross, rect11, column, markList, originLargeRect);
        }


        // The last try widens the window by 5 pixels on each side.
        rect1.width = rect1.width + 10;
        rect1.x = rect1.x - 5;
        coreList = ImgProcess.scanColorZone(imageMat, 0, rect1, rect.width + 2, rect.height + 2, 4);
        if (coreList.size() > 30) {
            Rect rect11 = getStandRect(coreList);
            return setMat(newCross, rect11, column, markList, originLargeRect);
        }

        return null;
    }

    /**
     * Finds contours on updateMat; getScoreMat passes a clone and secondRecognizer its own copy.
     * After ImgProcess.wipeSmallContours, each contour is simplified with approxPolyDP (tolerance
     * 2, closed). The caller's contours list is replaced by the simplified shapes, and those with
     * an area between the two limits inclusive are returned.
     */
    private static List<MatOfPoint> getMatOfPoint(List<MatOfPoint> contours, Mat updateMat, Mat hierarchy, int mix_removeWidth, int max_removeWidth) {

        Imgproc.findContours(updateMat, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);

        List<MatOfPoint2f> contours2f = ImgProcess.wipeSmallContours(contours, mix_removeWidth, max_removeWidth);

        // 多边形逼近
        for (MatOfPoint2f tempMat : contours2f) {
            Imgproc.approxPolyDP(tempMat, tempMat, 2, true);
        }

        // Convert back to MatOfPoint and put the new values back into the contours list
        contours.clear();
        for (MatOfPoint2f tempMat : contours2f) {
            Point[] points = tempMat.toArray();
            MatOfPoint matOfPoint = new MatOfPoint(points);
            contours.add(matOfPoint);
        }

        List<MatOfPoint> matOfPointList = new ArrayList<MatOfPoint>();

        for (int j = 0; j < contours.size(); j++) {
            MatOfPoint matOfPoint = contours.get(j);
            int area = (int) Imgproc.contourArea(matOfPoint);
            if (area >= mix_removeWidth && area <= max_removeWidth) {
                matOfPointList.add(matOfPoint);
            }
        }

        return matOfPointList;
    }


    /**
     * Public entry point. Returns one entry per slot from checkNumBit, null where a cell gave no
     * usable digit, or else the list from secondRecognizer, which can itself be null. It sets the
     * shared image first, so every helper below can use it.
     */
    public static List<Mat> getScoreMat(Mat srcMat, Mark mark, Image image, int deviceType) {
        DistillNumber.image = image;
        int height = mark.height;
        int width = mark.width;

        Mat srcMat_2 = ImgProcess.cropBitmap(srcMat, mark.rect);
        Mat gaussian_log = srcMat_2.clone();

        // Cell rectangles are found on a copy of the region and completed by checkMarkRect, which
        // leaves the list empty or exactly mark.total long.
        List<Rect> markList = new DetectReact().detect(srcMat_2.clone(), new Size(width, height), mark.total, deviceType);
        markList = checkMarkRect(markList, mark);
        // Red mask of the region, black where red ink is and white elsewhere, with its frame
        // whitened by cleanMat.
        Mat redMat = reconginzerRed(srcMat, mark);
        Mat updateMat = cleanMat(redMat.clone());


        // Erode then dilate with an 8x8 block. On dark ink over a white background this closes the
        // ink, joining strokes less than the block apart into single blobs before contours are
        // taken.
        Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(8, 8));
        Imgproc.erode(updateMat, updateMat, kernel);
        Imgproc.dilate(updateMat, updateMat, kernel);

        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        Mat hierarchy = new Mat();
        if (updateMat.channels() != 1) {
            Imgproc.cvtColor(updateMat, updateMat, Imgproc.COLOR_BGR2GRAY);
        }
        int mix_removeWidth = 7;
        // Blob areas must lie between 7 and 45% of a cell's area; e.g. a 30x40 cell allows up to
        // 540.
        int max_removeWidth = (int) (width * height * 0.45);
        // getMatOfPoint also refills contours with the simplified shapes, besides returning the
        // filtered list.
        List<MatOfPoint> matOfPointList = getMatOfPoint(contours, updateMat.clone(), hierarchy, mix_removeWidth, max_removeWidth);

        List<Rect> finalRect = null;
        if (matOfPointList.size() > 0) {
            int allowMaxWidth = 50;
            // Boxes wider than 50 are dropped before matching to cells.
            List<Rect> beforAddRect = getContoursRect(matOfPointList, allowMaxWidth);

            finalRect = filterRect(beforAddRect, markList, mark);
        }


        // The plain grayscale crop is thresholded in place. It feeds the line cleaning and the
        // fallback path.
        ImgProcess.adaptiveThreshold(gaussian_log, gaussian_log, 35, 10);


        // Without any blob or any cell rectangle, every cell goes through secondRecognizer.
        if (finalRect == null || markList.size() == 0) {
            return secondRecognizer(gaussian_log, markList, RECONGNIZER_ALL, mark);
        } else {
            // From here finalRect holds one slot per cell, null where no blob matched. It holds
            // fewer slots when the blobs could not be placed.
            finalRect = checkNumBit(finalRect, mark.total, markList);

            // An empty slot list means no blob could be placed, so all cells fall back to
            // secondRecognizer.
            if (finalRect.size() > 0) {
                List<Mat> newCrossList = new ArrayList<>();
                for (int j = 0; j < finalRect.size(); j++) {
                    Rect rect = finalRect.get(j);
                    if (rect != null) {
                        // Crops by the cell rectangle, not by the blob, grown by 6 rows up and
                        // down. The change is written into markList's own Rect, so the cell stays
                        // enlarged afterwards; currentRect keeps a copy from before.
                        Rect currentRect = markList.get(j).clone();
                        rect = markList.get(j);
                        rect.y = rect.y - 6;
                        rect.height = rect.height + 12;

                        Mat smallMat = ImgProcess.cropBitmap(redMat, rect);

                        // Red mask for this cell, framed white and thresholded.
                        Mat red_smallMat = cleanRedMat(smallMat);
                        ImgProcess.adaptiveThreshold(red_smallMat, red_smallMat, 35, 30);

                        // Grayscale crop cleaned of ruled lines and thresholded.
                        Mat cleanLineMat = ImgProcess.cropBitmap(gaussian_log, rect);
                        cleanLineMat = cleanLine(cleanLineMat);

                        ImgProcess.adaptiveThreshold(cleanLineMat, cleanLineMat, 35, 30);

                        Mat smlllMat = new Mat(red_smallMat.size(), red_smallMat.type());
                        // The two crops are averaged with equal weight and thresholded again,
                        // giving the cell image that getMat works on.
                        Core.addWeighted(red_smallMat, 0.5, cleanLineMat, 0.5, 0, smlllMat);
                        // 最终结果
                        ImgProcess.adaptiveThreshold(smlllMat, smlllMat, 35, 20);

                        // getMat receives the slot index as column and the per-cell list from
                        // checkNumBit as markList, so changeNumRecognizer and checkNumIsGood read
                        // that list, nulls included.
                        Mat cross = getMat(rect, smlllMat, j, finalRect, currentRect);
                        newCrossList.add(cross);
                    } else {
                        // An empty slot is handed to secondRecognizer for that one cell. It
                        // filters gaussian_log again in place, so cells handled after it crop from
                        // the re-filtered image.
                        List<Mat> mats = secondRecognizer(gaussian_log, markList, j, mark);
                        if (mats != null) {
                            newCrossList.add(mats.get(0));
                        } else {
                            newCrossList.add(null);
                        }
                    }
                }
                return newCrossList;
            } else {

                return secondRecognizer(gaussian_log, markList, RECONGNIZER_ALL, mark);
            }
        }
    }

    /**
     * Bounding box of the points with both ends included: width is max x - min x + 1, and height
     * likewise. Example: (3,5), (7,2) and (4,9) give Rect (3,2,5,8). The list is sorted in place
     * and left in y order; an empty list throws at get(0).
     */
    private static Rect getStandRect(List<Point> coreList) {
        Collections.sort(coreList, new Comparator<Point>() {
            @Override
            public int compare(Point o1, Point o2) {
                return (int) o1.x - (int) o2.x;
            }
        });
        Point point1 = coreList.get(0);   // 第一个点
        Point pointLast = coreList.get(coreList.size() - 1); // 最后一个点

        double left = point1.x;
        double right = pointLast.x;

        // 宽度包含首尾两个点，所以加1
        double kWidth = right - left + 1;

        Collections.sort(coreList, new Comparator<Point>() {
            @Override
            public int compare(Point o1, Point o2) {
                return (int) o1.y - (int) o2.y;
            }
        });

        // 高度包含首尾两个点，所以加1
        Point point2 = coreList.get(coreList.size() - 1);// 最后一个点
        Point point3 = coreList.get(0); // 第一个点

        double up = point2.y;
        double down = point3.y;

        double kHeight = up - down + 1;
        Point point = new Point(left, down);
        Size size = new Size(kWidth, kHeight);
        Rect rect = new Rect(point, size);
        return rect;
    }

    /**
     * Whitens pixels in the outer 7.5% of columns on each side (e.g. columns 0 to 3 and 37 to 39
     * when 40 wide) that have fewer than 2 ink pixels among the three to their right and the three
     * to their left. Neighbours come from centerRowList, taken before any whitening, so the result
     * does not depend on visiting order.
     */
    private static Mat leftAndRightCleanOtherPoint(Mat mat, int[][] original_matrix, List<Point> centerRowList, int matWidth) {

        List<Point> pointList = ImgProcess.scanColorZone(image.getImageMat(mat), 0, new Rect(0, 0, mat.width(), mat.height()), mat.width(), mat.height(), 0);

        Collections.sort(pointList, new Comparator<Point>() {
            @Override
            public int compare(Point p1, Point p2) {
                int i = (int) (p1.x - p2.x);
                return i;
            }
        });

        // 处理线竖着的点
        for (int col = 0; col < matWidth; col++) {
            if (col <= matWidth * 0.075 || col >= matWidth * 0.925) {
                List<Point> finalList = new ArrayList<>();
                for (int j = 0; j < centerRowList.size(); j++) {
                    Point point = centerRowList.get(j);
                    if (point.x == col) {
                        finalList.add(point);
                    }
                }
                if (finalList.size() > 0) {
                    for (int k = 0; k < finalList.size(); k++) {
                        Point point1 = finalList.get(k);
                        Point left_one_point1 = new Point(point1.x + 1, point1.y);
                        Point left_one_point2 = new Point(point1.x + 1, point1.y - 1);
                        Point left_one_point3 = new Point(point1.x + 1, point1.y + 1);

                        Point point2 = new Point(point1.x - 1, point1.y);
                        Point point3 = new Point(point1.x - 1, point1.y + 1);
                        Point point4 = new Point(point1.x - 1, point1.y - 1);

                        int is_other_line = 0;
                        if (centerRowList.contains(left_one_point1)) {
                            is_other_line++;
                        }
                        if (centerRowList.contains(left_one_point2)) {
                            is_other_line++;
                        }
                        if (centerRowList.contains(left_one_point3)) {
                            is_other_line++;
                        }
                        if (centerRowList.contains(point2)) {
                            is_other_line++;
                        }
                        if (centerRowList.contains(point3)) {
                            is_other_line++;
                        }
                        if (centerRowList.contains(point4)) {
                            is_other_line++;
                        }

                        if (is_other_line < 2) {
                            mat.put((int) point1.y, (int) point1.x, new double[]{255});
                        }
                    }
                }
            }
        }

        return mat;
    }

    /**
     * Looks for a 4 drawn with an open top: a row within the first five that holds two separate
     * strokes. The lower third must be a single stroke. So must the rest after stripping the top 7
     * rows and all but the two rightmost pixels of each row. When both hold, the two strokes on
     * that row are joined with a 2-pixel line drawn into the input. The input comes back either
     * way.
     */
    private static Mat numIsFour(Mat gaussian_log) {

        Mat newMat;
        newMat = gaussian_log;


        Rect originRect = new Rect(0, 0, newMat.width(), newMat.height());
        int originWidth = newMat.width();
        int originHeight = newMat.height();

        List<Point> blackList = ImgProcess.scanColorZone(image.getImageMat(newMat), 0, originRect, originWidth, originHeight, 0);

        Collections.sort(blackList, new Comparator<Point>() {
            @Override
            public int compare(Point p1, Point p2) {
                return (int) (p1.y - p2.y);
            }
        });


        List<List<Point>> lineList = new ArrayList<>();
        boolean isFind = false;
        int y = 0;
        int x_1 = 0;
        int x_2 = 0;
        // Searches rows 0 to 4 for the first row with more than two pixels and a gap wider than 3
        // (row 0) or wider than 1 (later rows). Its gap edges x_1 and x_2 and its row y are kept.
        // Row 0 has no earlier row to compare.
        search:
        for (int row = 0; row < originHeight; row++) {
            if (row <= 4) {
                List<Point> finalList = new ArrayList<>();
                for (int j = 0; j < blackList.size(); j++) {
                    Point point = blackList.get(j);
                    if (point.y == row) {
                        finalList.add(point);
                    }
                }

                lineList.add(finalList);

                if (finalList.size() > 2) {
                    for (int i = 0; i < finalList.size() - 1; i++) {
                        double subWidth1 = finalList.get(i + 1).x - finalList.get(i).x;

                        // 第一行存在2条线情况
                        if (subWidth1 > 3 && row == 0 || subWidth1 > 1 && row > 0) {

                            x_1 = (int) finalList.get(i).x;
                            x_2 = (int) finalList.get(i + 1).x;


                            y = row;
                            if (row > 0) {
                                double x_3 = finalList.get(i + 1).x;
                                double x_4 = finalList.get(i).x;

                                // If the row above fills the gap exactly (gap width equals the
                                // pixels strictly between, plus 1), the top is closed and the
                                // search ends without a find. Example: a gap from x 2 to 6 with
                                // pixels at 3, 4 and 5 above gives 4 = 3 + 1.
                                List<Point> points = lineList.get(row - 1);
                                int count_width = 0;
                                for (int j = 0; j < points.size(); j++) {
                                    Point point = points.get(j);
                                    double x = point.x;
                                    if (x > x_4 && x < x_3) {
                                        count_width++;
                                    }
                                }

                                if (subWidth1 == count_width + 1) {
                                    break search;
                                }
                            }
                            // Any other gap row counts as an open top, including row 0.
                            isFind = true;
                            break search;
                        }
                    }
                }
            } else {
                break;
            }
        }


        if (isFind) {

            // 只取下面三分之一
            Rect newRect = new Rect(0, originHeight / 3 * 2 + 2, originWidth, originHeight);
            Mat noUseMat = ImgProcess.cropBitmap(newMat, newRect);
            Mat clone = newMat.clone();

            boolean isYes = false;

            // 判断下部是否为竖线
            isYes = DistillNumber.checkOneIsPrecise(noUseMat, noUseMat.width(), noUseMat.height(), false);
            if (isYes) {

                for (int row = 0; row < originHeight; row++) {
                    List<Point> finalList = new ArrayList<>();
                    for (int j = 0; j < blackList.size(); j++) {
                        Point point = blackList.get(j);
                        if (point.y == row) {
                            finalList.add(point);
                        }
                    }

                    if (finalList.size() > 0) {

                        if (row < 7) {
                            // 去掉上面几行都不要
                            for (int a = 0; a < finalList.size(); a++) {
                                Point point = finalList.get(a);
                                double x12 = point.x;
                                double y12 = point.y;

                                clone.put((int) y12, (int) x12, new double[]{255});
                            }
                        } else {
                            // 每行只保留最右边的两个点
                            for (int a = 0; a < finalList.size() - 1; a++) {
                                Point po = finalList.get(a);
                                if (a != finalList.size() - 1 && a != finalList.size() - 2) {
                                    double x_p = po.x;
                                    double y_p = po.y;
                                    clone.put((int) y_p, (int) x_p, new double[]{255});
                                }
                            }
                        }

                    }
                }


                // After stripping the top rows and all but the right edge, the remainder must
                // still be a precise single stroke.
                Rect standRect1 = getStandRect(ImgProcess.scanColorZone(image.getImageMat(clone), 0, originRect, originWidth, originHeight, 0));
                newMat = ImgProcess.cropBitmap(clone, standRect1);

                isYes = DistillNumber.checkOneIsPrecise(newMat, newMat.width(), newMat.height(), false);
                if (isYes) {

                    // Closes the open top by joining the gap edges on the found row, drawn into
                    // the input itself.
                    Point point1 = new Point(x_1, y);
                    Point point2 = new Point(x_2, y);

                    Scalar scalar = new Scalar(0, 0, 0);
                    Imgproc.line(gaussian_log, point1, point2, scalar, 2);
                }
            }
        }

        return gaussian_log;
    }

    /**
     * Builds a mask of red ink from the source image. After cropping to mark.rect, it converts to
     * HSV. Pixels turn black when hue is below 22 or above 150 and below 200, saturation is 96 to
     * 239, and value is above 210; all others turn white. Those hue bands lie at both ends of
     * OpenCV's 0 to 179 hue scale, where red sits. All three channels are set equal, so a later
     * gray conversion reads the same value.
     */
    private static Mat reconginzerRed(Mat srcMat, Mark mark) {

        srcMat = ImgProcess.cropBitmap(srcMat, mark.rect);

        // Stretches the values to the full 0 to 255 range before the colour test.
        Core.normalize(srcMat, srcMat, 0, 255, Core.NORM_MINMAX, -1, new Mat());

        Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(1, 1));
        Imgproc.erode(srcMat, srcMat, kernel);
        Imgproc.dilate(srcMat, srcMat, kernel);

        Mat newMat = new Mat(srcMat.size(), srcMat.type());
        Imgproc.cvtColor(srcMat, newMat, Imgproc.COLOR_BGR2HSV);

        int rows = newMat.rows();
        int cols = newMat.cols();

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                double[] doubles = newMat.get(row, col).clone();
                double v = doubles[0];

                // The bottom 5 rows are always white.
                if (row >= rows - 5) {
                    doubles[0] = 255;
                    doubles[1] = 255;
                    doubles[2] = 255;
                    newMat.put(row, col, doubles);
                } else if ((v >= 0 && v < 22) || (v > 150 && v < 200)) {
                    if (doubles[1] > 95 && doubles[1] < 240) {
                        if (doubles[2] > 210) {
                            doubles[0] = 0;
                            doubles[1] = 0;
                            doubles[2] = 0;
                            newMat.put(row, col, doubles);
                        } else {
                            doubles[0] = 255;
                            doubles[1] = 255;
                            doubles[2] = 255;
                            newMat.put(row, col, doubles);
                        }
                    } else {
                        doubles[0] = 255;
                        doubles[1] = 255;
                        doubles[2] = 255;
                        newMat.put(row, col, doubles);
                    }
                } else {
                    doubles[0] = 255;
                    doubles[1] = 255;
                    doubles[2] = 255;
                    newMat.put(row, col, doubles);
                }
            }
        }
        ImgProcess.blur(newMat, 1);

        return newMat;
    }

    /**
     * Writes the image as a PNG named by the current time in milliseconds, under the num folder of
     * Config.save_path, passing 100 to saveImage.
     */
    private static void saveMat(Mat nineMat) {
        File file1 = new File(Config.save_path + "num/" + System.currentTimeMillis() + ".png");
        image.saveImage(nineMat, file1, 100);
    }

    /**
     * Collects ink in a window a quarter of rect1's width and three times its height, centred on
     * mat1. It returns the first scan that finds more than 10 points. After the first tries, the
     * window is widened twice by 3 pixels on every side. Returns null when every try finds 10 or
     * fewer.
     */
    private static List<Point> scanRedPoint(Rect rect1, Mat mat1) {
        double redWidth = rect1.width * 0.25;
        double redHeight = rect1.height * 3;

        Size size1 = new Size(redWidth, redHeight);
        double x_pos = mat1.width() / 2 - redWidth / 2;
        double y_pos = mat1.height() / 2 - redHeight / 2;

        Rect rect2 = new Rect(new Point(x_pos, y_pos), size1);

        int[][] imageMat = image.getImageMat(mat1.clone());
        List<Point> coreRedList = ImgProcess.scanColorZone(imageMat, 0, rect2, rect1.width + 2, rect1.height + 2, 6);

        if (coreRedList.size() > 10) {
            return coreRedList;
        } else {
            coreRedList = ImgProcess.scanColorZone(imageMat, 0, rect2, rect1.width + 2, rect1.height + 2, 6);
            if (coreRedList.size() > 10) {
                return coreRedList;
            } else {

                rect2.width = rect2.width + 6;
                rect2.height = rect2.height + 6;
                rect2.x = rect2.x - 3;
                rect2.y = rect2.y - 3;

                coreRedList = ImgProcess.scanColorZone(imageMat, 0, rect2, rect1.width + 2, rect1.height + 2, 8);

                if (coreRedList.size() > 10) {
                    return coreRedList;
                }


                rect2.width = rect2.width + 6;
                rect2.height = rect2.height + 6;
                rect2.x = rect2.x - 3;
                rect2.y = rect2.y - 3;

                coreRedList = ImgProcess.scanColorZone(imageMat, 0, rect2, rect1.width + 2, rect1.height + 2, 6);

                if (coreRedList.size() > 10) {
                    return coreRedList;
                }
            }
        }

        return null;
    }

    /**
     * Fallback path. It blurs and thresholds gaussian_log in place, then builds each cell's crop
     * from the known cell rectangles or, when none exist, from large contours in the thresholded
     * image. column is RECONGNIZER_ALL for all cells, or one index. The list holds one image per
     * handled cell, possibly null, and null itself comes back when the contour search finds
     * nothing.
     */
    private static List<Mat> secondRecognizer(Mat gaussian_log, List<Rect> markList, int column, Mark mark) {

        List<Mat> newCrossList = new ArrayList<>();

        // 图像滤波并二值化
        ImgProcess.blur(gaussian_log, 1);
        // The caller's gaussian_log is blurred and thresholded in place, so repeated calls filter
        // it again.
        ImgProcess.adaptiveThreshold(gaussian_log, gaussian_log, 31, 8);

        if (markList.size() > 0) {
            // 校验模式
            if (column == RECONGNIZER_ALL) {
                // Relies on markList holding exactly mark.total cells, which checkMarkRect ensures
                // whenever the list is non-empty.
                for (int j = 0; j < mark.total; j++) {
                    Rect currentRect = markList.get(j).clone();
                    Rect rect = markList.get(j);

                    // Resizes each cell to 52 rows around its centre: a 40-high cell moves up 6
                    // and grows by 12, and a taller one shrinks the same way. The Rect in markList
                    // is changed itself; currentRect keeps the earlier size.
                    int sub_height = rect.height;
                    double add_height = 52 - sub_height;
                    rect.y = (int) (rect.y - add_height / 2);
                    rect.height = (int) (sub_height + add_height);

                    Mat cleanLineMat = ImgProcess.cropBitmap(gaussian_log, rect);
                    cleanLineMat = cleanLine(cleanLineMat);

                    Mat cropBitmap = getMat(rect, cleanLineMat, column, markList, currentRect);
                    newCrossList.add(cropBitmap);
                }
                return newCrossList;
            } else {
                // 单选模式-校验模式
                System.out.println(".......markList...single...");
                // Only the given column is processed, so the returned list has one entry.
                Rect currentRect = markList.get(column).clone();
                Rect rect = markList.get(column);

                int sub_height = rect.height;
                double add_height = 52 - sub_height;
                rect.y = (int) (rect.y - add_height / 2);
                rect.height = (int) (sub_height + add_height);


                Mat cleanLineMat = ImgProcess.cropBitmap(gaussian_log, rect);
                cleanLineMat = cleanLine(cleanLineMat);

                Mat cropBitmap = getMat(rect, cleanLineMat, column, markList, currentRect);
                newCrossList.add(cropBitmap);

                return newCrossList;
            }
        }

        System.out.println(".......getMatOfPoint......");
        Mat updateMat = gaussian_log.clone();
        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        Mat hierarchy = new Mat();

        if (updateMat.channels() != 1) {
            Imgproc.cvtColor(updateMat, updateMat, Imgproc.COLOR_BGR2GRAY);
        }
        int width = mark.width;
        int height = mark.height;
        //总面积
        int totalArea = width * height;
        // 最小面积
        int mix_removeWidth = (int) (totalArea * 0.3);
        //最大面积
        int max_removeWidth = (int) (totalArea * 1.7);

        // Contours on the thresholded copy must have an area between 30% and 170% of a cell; e.g.
        // a 30x40 cell allows 360 to 2040.
        List<MatOfPoint> matOfPointList = getMatOfPoint(contours, updateMat, hierarchy, mix_removeWidth, max_removeWidth);

        System.out.println(".......matOfPointList.size() " + matOfPointList.size());

        if (matOfPointList.size() > 0) {
            int allowMinWidth = 53;
            // Boxes up to 53 wide are kept, sorted left to right.
            List<Rect> beforAddRect = getContoursRect(matOfPointList, allowMinWidth);

            if (beforAddRect.size() == 0) {
                return null;
            }

            // 去掉重叠矩形
            List<Rect> after_addRect = new ArrayList<Rect>();
            // Drops nested boxes. When a box contains a later box's top-left corner, the later box
            // is kept instead if it is wider than 30, and the outer index moves on by one. Any
            // other box appears once.
            for (int k = 0; k < beforAddRect.size(); k++) {
                Rect rect1 = beforAddRect.get(k);
                boolean isContrains = false;
                for (int j = k + 1; j < beforAddRect.size(); j++) {
                    Rect rect = beforAddRect.get(j);
                    int centerX1 = rect.x;
                    int centerY1 = rect.y;
                    if (rect1.contains(new Point(centerX1, centerY1))) {
                        k = k + 1;
                        if (isContrains) {
                        } else {
                            if (rect.width > 30) {
                                after_addRect.add(rect);
                            } else {
                                after_addRect.add(rect1);
                            }
                        }
                        isContrains = true;
                    } else {
                        if (isContrains) {
                        } else {
                            after_addRect.add(rect1);
                        }
                        isContrains = true;
                    }
                }
                if (!isContrains) {
                    after_addRect.add(rect1);
                }
            }

            List<Rect> finalAddRect;
            // Fills missing cells around the boxes found. The result is empty or mark.total long,
            // so the size checks below either pass for every cell or give nulls.
            finalAddRect = checkMarkRect(after_addRect, mark);

            if (column == RECONGNIZER_ALL) {

                for (int j = 0; j < mark.total; j++) {

                    if (finalAddRect.size() >= mark.total) {
                        Rect currentRect = finalAddRect.get(j).clone();
                        Rect rect = finalAddRect.get(j);

                        int sub_height = rect.height;
                        double add_height = 52 - sub_height;
                        rect.y = (int) (rect.y - add_height / 2);
                        rect.height = (int) (sub_height + add_height);

                        Mat cleanLineMat = ImgProcess.cropBitmap(gaussian_log, rect);
                        cleanLineMat = cleanLine(cleanLineMat);

                        Mat cm = getMat(rect, cleanLineMat, column, finalAddRect, currentRect);
                        newCrossList.add(cm);
                    } else {
                        newCrossList.add(null);
                    }
                }
            } else {
                // 单选模式
                if (finalAddRect.size() >= column + 1) {
                    Rect currentRect = finalAddRect.get(column).clone();
                    Rect rect = finalAddRect.get(column);

                    int sub_height = rect.height;
                    double add_height = 52 - sub_height;
                    rect.y = (int) (rect.y - add_height / 2);
                    rect.height = (int) (sub_height + add_height);

                    Mat cleanLineMat = ImgProcess.cropBitmap(gaussian_log, rect);
                    cleanLineMat = cleanLine(cleanLineMat);

                    Mat cm = getMat(rect, cleanLineMat, column, finalAddRect, currentRect);
                    newCrossList.add(cm);
                } else {
                    newCrossList.add(null);
                }
            }
        } else {
            return null;
        }

        return newCrossList;
    }

    /**
     * Turns the digit box inside a cleaned cell crop into a 28x28 image, or null. It first rejects
     * tiny or solid crops. checkNumIsGood, checkOne and changeNumRecognizer may then return a
     * replacement early. Otherwise it trims long lines, adjusts odd proportions, runs the 4, 0 and
     * loop checks, and evens the stroke width. Then it pads the crop to a square, scales it to
     * 20x20 and adds a 4-pixel white border.
     */
    private static Mat setMat(Mat newCross, Rect rect1, int column, List<Rect> markList, Rect originLargeRect) {

        // 数字是否靠近上下边界
        int edge_tag = -1;

        // edge_tag records whether the digit box comes within 6 pixels of the top (0) or the
        // bottom (1) of the crop. UniformLineWidth trims only in those cases.
        if (rect1.y <= 6) {
            System.out.println("上面格子出界了");
            edge_tag = 0;
        } else {
            if ((rect1.y + rect1.height) >= newCross.height() - 6) {
                System.out.println("下面格子出界了");
                edge_tag = 1;
            }
        }


        Mat goodMat = ImgProcess.cropBitmap(newCross, rect1);
        if (goodMat.height() < 6) {
            return null;
        } else {
            // A crop under 10 on both sides is rejected when more than 80% of its pixels below row
            // 3 are ink; e.g. an 8x8 crop has 40 such pixels, so 33 ink pixels reject it.
            if (goodMat.height() < 10 && goodMat.width() < 10) {
                Rect rect = new Rect(0, 3, goodMat.width(), goodMat.height());
                int[][] imageMat = image.getImageMat(goodMat);
                List<Point> pointList = ImgProcess.scanColorZone(imageMat, 0, rect, goodMat.width(), goodMat.height() - 3, 0);
                double blackFate = (double) pointList.size() / ((goodMat.height() - 3) * goodMat.width());
                if (blackFate > 0.8) {
                    return null;
                }
            }
        }

        // 检查数字是否被涂满
        if (goodMat.width() > 15 && goodMat.height() > 20) {
            Mat newMat = checkNumIsGood(goodMat, column, markList);
            if (newMat != goodMat) {
                return newMat;
            } else {
                goodMat = newMat;
            }
        }

        // 判断是否为数字1
        if (checkOne(goodMat.clone(), goodMat.width(), goodMat.height(), true, 0.2)) {
            Mat newMat = new Mat(new Size(28, 28), goodMat.type());
            for (int i = 0; i < 28; i++) {
                for (int j = 0; j < 28; j++) {
                    newMat.put(i, j, new double[]{255});
                }
            }

            Point p1 = new Point(14, 6);
            Point p2 = new Point(14, 22);
            Imgproc.line(newMat, p1, p2, new Scalar(0, 255, 0), 2);
            return newMat;
        }


        // Small crops (both sides under 20, wider than 5) go through changeNumRecognizer, again
        // compared by identity.
        if (goodMat.height() < 20 && goodMat.width() < 20 && goodMat.width() > 5) {
            Mat numberOne = changeNumRecognizer(goodMat, column, markList);
            if (numberOne != goodMat) {
                return numberOne;
            } else {
                goodMat = numberOne;
            }
        }

        // 去掉数字上面或下面满打的线
        if (goodMat.height() > 24 && goodMat.width() > 10) {
            goodMat = cleanNumOutLongLine(goodMat);
        }


        double originHeight = goodMat.height();
        double originWidth = goodMat.width();

        // Crops over 32 high or at most 11 wide, whose width is also at most about half the
        // height, may lose three bottom rows in cutDownALitle. Example: 11x25 qualifies (0.44).
        // 12x30 does not, being neither over 32 high nor 11 wide or less.
        if ((originHeight > 32 || originWidth <= 11) && originWidth / originHeight <= 0.5142857142857142) {
            goodMat = cutDownALitle(goodMat);
            System.out.println("宽高比例失常");
        }
        // The remaining shape checks run in order: numIsFour always, then cleanZero unless a long
        // line was trimmed, then checkNineIsBig unless cleanZero drew a ring or the crop is 15
        // rows or fewer.
        Mat gauLog = numIsFour(goodMat);

        if (isCheckZero) {
            gauLog = cleanZero(gauLog);
        }

        if (isContinueCheck) {
            if (gauLog.height() > 15) {

                gauLog = checkNineIsBig(gauLog);
            }
        }

        gauLog = UniformLineWidth(gauLog, edge_tag);


        // Pads the shorter side with white to make a square. With an odd difference one pixel is
        // lost; e.g. 15x30 pads 7 on each side to 29x30.
        double width_1 = gauLog.width();
        double height_1 = gauLog.height();
        if (height_1 > width_1) {
            double _width = height_1 - width_1;
            int __width = (int) (_width / 2);
            Core.copyMakeBorder(gauLog, gauLog, 0, 0, __width, __width, Core.BORDER_CONSTANT, new Scalar(255, 255, 255));
        } else {
            double _height = width_1 - height_1;
            int __height = (int) (_height / 2);
            Core.copyMakeBorder(gauLog, gauLog, __height, __height, 0, 0, Core.BORDER_CONSTANT, new Scalar(255, 255, 255));
        }

        // Binarises the square before scaling.
        ImgProcess.adaptiveThreshold(gauLog, gauLog, 35, 20);

        Size sz = new Size(20, 20);
        // dst and gauLog are the same Mat object, so the 20x20 resize and the 4-pixel border both
        // land in gauLog, giving 28x28.
        Mat dst = gauLog;
        Imgproc.resize(gauLog, dst, sz, 0, 0, Imgproc.INTER_CUBIC);
        Core.copyMakeBorder(gauLog, dst, 4, 4, 4, 4, Core.BORDER_CONSTANT, new Scalar(255, 255, 255));

        if (gauLog.channels() != 1) {
            Imgproc.cvtColor(gauLog, gauLog, Imgproc.COLOR_BGR2GRAY, 1);
        }

        // Thresholds again after the cubic resize, which blends edge pixels into gray.
        ImgProcess.threshold(gauLog, gauLog, 20);

        // Restores the flags for the next digit. The early returns above all come before either
        // flag can change.
        isCheckZero = true;
        isContinueCheck = true;
        return gauLog;
    }

    /**
     * Whitens pixels that have fewer than 2 ink pixels among the three above and the three below.
     * It covers rows 2 to 17.4% of the height, and rows from 82.6% of it down to row 51; e.g. rows
     * 2 to 9 and 43 to 51 for 52 rows. Neighbour tests read centerRowList, collected before any
     * change.
     */
    private static Mat upAndDownCleanOtherPoint(Mat mat, int matHeight, int[][] original_matrix, List<Point> centerRowList) {

        // 处理线横着的点
        for (int row = 0; row < matHeight; row++) {
            if ((row >= 2 && row <= matHeight * 0.174) || (row <= 51 && row >= matHeight * 0.826)) {
                List<Point> finalList = new ArrayList<>();
                for (int j = 0; j < centerRowList.size(); j++) {
                    Point point = centerRowList.get(j);
                    if (point.y == row) {
                        finalList.add(point);
                    }
                }
                if (finalList.size() > 0) {

                    for (int k = 0; k < finalList.size(); k++) {
                        Point point1 = finalList.get(k);
                        Point top_point = new Point(point1.x, point1.y - 1);
                        Point top_right_point = new Point(point1.x + 1, point1.y - 1);
                        Point top_left_point = new Point(point1.x - 1, point1.y - 1);

                        Point down_point = new Point(point1.x, point1.y + 1);
                        Point down_right_point = new Point(point1.x + 1, point1.y + 1);
                        Point down_left_point = new Point(point1.x - 1, point1.y + 1);

                        int s = 0;
                        if (centerRowList.contains(top_point)) {
                            s++;
                        }
                        if (centerRowList.contains(top_right_point)) {
                            s++;
                        }
                        if (centerRowList.contains(top_left_point)) {
                            s++;
                        }

                        if (centerRowList.contains(down_point)) {
                            s++;
                        }
                        if (centerRowList.contains(down_right_point)) {
                            s++;
                        }
                        if (centerRowList.contains(down_left_point)) {
                            s++;
                        }

                        if (s < 2) {
                            mat.put((int) point1.y, (int) point1.x, new double[]{255});

                        }
                    }
                }
            }
        }
        return mat;
    }

}
