/*
 * Locates a four-cornered region in a photo, straightens it with a perspective warp, and measures
 * dark pixels inside image regions, all with OpenCV Mats. correctionByLines binarizes the picture
 * and finds long Hough segments. It intersects the outermost horizontal and vertical segments into
 * four corners and hands them to warpPerspective. findFourCorners2 and findOptionFourCorners pick
 * corners from contours instead, and sortFourCorners and getRectSize give the corner order and
 * output size that warpPerspective expects. Pixel work goes through int arrays from getPixels,
 * indexed [x][y] and read by scanColor, or from getPixels2/getPixels3, indexed [y][x] and read by
 * scanColorZone, scanLineH and checkNumIsOne, so the array layout must match the scanner. Many
 * helpers rewrite the Mat or Rect they are given (gray, blur, getPixels*, strongBlack, the
 * cropBitmap Rect form, scanColorZone's rect), so callers pass clones when they need the original.
 */
package com.milera.iasnative.imgprocess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class ImgProcess {
    /**
     * Direction codes read by sortLines: HORIZONTAL orders by midpoint y and VERTICAL by midpoint
     * x.
     */
    public static final int HORIZONTAL = 1;
    public static final int VERTICAL = 2;

    //除掉非题区域
    public static Mat correctionByLines(Mat src, Size size) {
        // src is converted to gray and binarized in place, so the caller's Mat ends up holding the
        // thresholded image, which is also the image that gets warped. The Hough segments, marker
        // lines and corner circles are drawn only onto canny. If no segment falls into the
        // horizontal list or the vertical list, the get(0) calls further down throw
        // IndexOutOfBoundsException.
        Mat canny = new Mat();
        List<Line> horLines = new ArrayList<>();
        List<Line> verLines = new ArrayList<>();
        List<Point> four = new ArrayList<>();
        Mat mLines = new Mat();
        Scalar scalarRed = new Scalar(255, 0, 0);

        // Mean adaptive threshold over a 35×35 neighbourhood with offset 8: a pixel becomes 255
        // when it is brighter than its local mean minus 8, otherwise 0.
        Imgproc.cvtColor(src, src, Imgproc.COLOR_BGRA2GRAY, 1);
        Imgproc.adaptiveThreshold(src, src, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 35, 8);
        // Canny on the binary image with hysteresis thresholds 15 and 45 and a 3×3 Sobel aperture
        // yields thin edges for the Hough step.
        Imgproc.Canny(src, canny, 15, 45, 3, false);
        // Probabilistic Hough transform with 1-pixel and one-degree resolution and 10 votes. It
        // keeps segments at least a fifth of the image width long and bridges gaps up to 15
        // pixels. For a 1000-pixel-wide image only segments of 200 pixels or more come back.
        Imgproc.HoughLinesP(canny, mLines, 1, 0.017453292222222222, 10, src.width() / 5, 15);
        Imgproc.cvtColor(canny, canny, Imgproc.COLOR_GRAY2BGRA, 4);
        System.out.println("HoughLinesP " + mLines.rows() + "," + mLines.cols());
        // One row per segment, each holding x1, y1, x2, y2.
        for (int x = 0; x < mLines.rows(); x++) {
            double[] vec = mLines.get(x, 0);
            double x1 = vec[0],
                    x2 = vec[2],
                    y1 = vec[1],
                    y2 = vec[3];
            double dvalueX = x1 - x2;
            double dvalueY = y1 - y2;
            Point start = new Point(x1, y1);
            Point end = new Point(x2, y2);
            Line line = new Line(start, end);
            // A segment counts as horizontal when it spans more in x than in y. A 45-degree
            // segment, whose spans are equal, goes to the vertical list. Example: (0,0)-(100,10)
            // has dx 100 and dy 10, so it is horizontal.
            if (Math.abs(dvalueX) > Math.abs(dvalueY)) {
                horLines.add(line);
            } else {
                verLines.add(line);
            }
            // canny was turned into a four-channel copy just above, so these coloured strokes land
            // on the edge map and not on src.
            Imgproc.line(canny, start, end, scalarRed, 2);
        }
        // After sorting, index 0 of horLines is the segment with the highest midpoint in the image
        // and the last index the lowest. verLines runs from the leftmost midpoint to the
        // rightmost. These four outermost segments are treated as the region's edges.
        ImgProcess.sortLines(horLines, ImgProcess.HORIZONTAL);
        ImgProcess.sortLines(verLines, ImgProcess.VERTICAL);
        Scalar color = new Scalar(255, 255, 0);
        Imgproc.line(canny, horLines.get(0).start, horLines.get(0).end, color, 2);
        Imgproc.line(canny, horLines.get(horLines.size() - 1).start, horLines.get(horLines.size() - 1).end, color, 2);
        Imgproc.line(canny, verLines.get(0).start, verLines.get(0).end, color, 2);
        Imgproc.line(canny, verLines.get(verLines.size() - 1).start, verLines.get(verLines.size() - 1).end, color, 2);
        // Corners are added as top-left, top-right, bottom-right, bottom-left, the order
        // warpPerspective maps them in. computeIntersect gives null for parallel lines.
        four.add(computeIntersect(horLines.get(0), verLines.get(0)));
        four.add(computeIntersect(horLines.get(0), verLines.get(verLines.size() - 1)));
        four.add(computeIntersect(horLines.get(horLines.size() - 1), verLines.get(verLines.size() - 1)));
        four.add(computeIntersect(verLines.get(0), horLines.get(horLines.size() - 1)));
        for (int i = 0; i < four.size(); i++) {
            Imgproc.circle(canny, four.get(i), 10, color);
        }
        // The corner list order matches the source quad order in warpPerspective, and size sets
        // the output width and height.
        return ImgProcess.warpPerspective(src, four, size);
    }

    /**
     * A segment with its endpoints and a precomputed midpoint. sortLines orders segments by the
     * midpoint, and computeIntersect uses the endpoints to define an infinite line.
     */
    public static class Line {
        Point start;
        Point end;
        Point center;

        public Line(Point start, Point end) {
            this.start = start;
            this.end = end;
            // The midpoint is fixed at construction and does not follow later changes to start or
            // end. Example: (0,10) to (100,20) gives center (50,15).
            this.center = new Point((start.x + end.x) / 2.0, (start.y + end.y) / 2.0);
        }

    }

    /**
     * Sorts the list in place, ascending by center y for HORIZONTAL or by center x for VERTICAL.
     * Any other direction leaves both keys at 0, so every pair compares equal, and the stable
     * Collections.sort keeps the original order.
     */
    public static void sortLines(List<Line> list, final int direction) {
        Collections.sort(list, new Comparator<Line>() {
            @Override
            public int compare(Line o1, Line o2) {
                double v1 = 0, v2 = 0;
                if (direction == HORIZONTAL) {
                    v1 = o1.center.y;
                    v2 = o2.center.y;
                } else if (direction == VERTICAL) {
                    v1 = o1.center.x;
                    v2 = o2.center.x;
                }

                // A three-way compare instead of subtraction, so a fractional difference such as
                // 0.5 between midpoints is not truncated to 0.
                if (v1 > v2) {
                    return 1;
                } else if (v1 < v2) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
    }

    /**
     * Builds an 8-bit single-channel Mat from an array indexed [x][y]. w is the column count
     * (pixs.length) and h the row count (pixs[0].length), so pixs must be non-empty and
     * rectangular. Example: a 3×2 array (3 columns, 2 rows) places pixs[j][i] at flat index i*3+j.
     */
    public static Mat pix2mat(final int[][] pixs) {
        int w = pixs.length;
        int h = pixs[0].length;
        int[] pixs2 = new int[w * h];
        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
                pixs2[i * w + j] = pixs[j][i];
            }
        }
        // Values go in as 32-bit ints to match the int[] put. convertTo to CV_8UC1 then saturates
        // anything outside 0..255 to the nearest end.
        Mat mat = Mat.zeros(new Size(w, h), CvType.CV_32SC1);
        mat.put(0, 0, pixs2);
        mat.convertTo(mat, CvType.CV_8UC1);
        return mat;
    }

    /**
     * 清除长度小于length的垂直和水平黑色线段
     */
    public static Mat clearNoiseLine(Mat m, int length) {
        // getPixels converts m in place to gray CV_8UC1, and all work happens on the [x][y] array
        // it returns; the result is a new Mat. Only pixels exactly 0 count as black, so m should
        // already be binary.
        int[][] pix = getPixels(m);
        int h = m.height();
        int w = m.width();
        List<Point> zonePoints = new ArrayList<>();
        //去除垂直线
        for (int i = 0; i < w; i++) {
            // Column pass: for each column i, walk down the rows collecting consecutive black
            // pixels. When a white pixel ends a run, the run is whitened if it is shorter than
            // length. Example with length 5: a vertical run of 3 black pixels becomes 255, while a
            // run of 5 stays.
            for (int j = 0; j < h; j++) {
                if (pix[i][j] == 0) {
                    zonePoints.add(new Point(i, j));
                } else if (zonePoints.size() > 0) {
                    if (zonePoints.size() < length) {
                        setPointsColor(zonePoints, pix, 255);
                    }
                    zonePoints.clear();
                }
            }
            // A run still open at the bottom of the column is judged the same way, and clearing
            // zonePoints keeps it from joining the next column's run.
            if (zonePoints.size() > 0) {
                if (zonePoints.size() < length) {
                    setPointsColor(zonePoints, pix, 255);
                }
                zonePoints.clear();
            }
        }
        //去除水平线
        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
                if (pix[j][i] == 0) {
                    zonePoints.add(new Point(j, i));
                } else if (zonePoints.size() > 0) {
                    if (zonePoints.size() < length) {
                        setPointsColor(zonePoints, pix, 255);
                    }
                    zonePoints.clear();
                }
            }
            if (zonePoints.size() > 0) {
                if (zonePoints.size() < length) {
                    setPointsColor(zonePoints, pix, 255);
                }
                zonePoints.clear();
            }
        }

        return pix2mat(pix);
    }

    /**
     * 将List中的点的颜色值改成color
     */
    public static void setPointsColor(List<Point> zonePoints, int[][] piexs, int color) {
        // Each point indexes the array as [x][y], the getPixels layout that clearNoiseLine passes
        // in, with coordinates truncated to int. A null list or null array does nothing.
        if (zonePoints == null || piexs == null) return;
        for (int i = 0; i < zonePoints.size(); i++) {
            Point p = zonePoints.get(i);
            piexs[(int) p.x][(int) p.y] = color;
        }
    }

    //直接计算两条线的交点坐标
    //方法示意：直线段p1p2与直线段p3p4的交点坐标( X, Y ) 为
    //  X = ( ( x1 * y2 - y1 * x2 )( x3 - x4 ) - ( x1 - x2 )( x3 * y4 - y3 * x4 ) ) /
    //         ( ( x1 - x2 )( y3 - y4 ) - ( y1 - y2 )( x3 - x4 ) )
    // Y = ( ( x1 * y2 - y1 * x2 )( y3 - y4 ) - ( y1 - y2 )( x3 * y4 - y3 * x4 ) ) /
    //         ( ( x1 - x2 )( y3 - y4 ) - ( y1 - y2 )( x3 - x4 ) )
    public static Point computeIntersect(Line line1, Line line2) {
        // Intersects the infinite lines through each segment's endpoints, so the point may lie
        // outside both segments. d is the cross product of the two direction vectors; it is 0 for
        // parallel or coincident lines, and then null is returned. Example: (0,0)-(10,0) and
        // (5,-5)-(5,5) give d = 100, x = 500/100 = 5 and y = 0, so the point is (5,0).
        double x1 = line1.start.x, x2 = line1.end.x, y1 = line1.start.y, y2 = line1.end.y,
                x3 = line2.start.x, x4 = line2.end.x, y3 = line2.start.y, y4 = line2.end.y;
        double d = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4);
        System.out.println("d = " + d);
        if (d != 0) {
            Point pt = new Point();
            pt.x = ((x1 * y2 - y1 * x2) * (x3 - x4) - (x1 - x2) * (x3 * y4 - y3 * x4)) / d;
            pt.y = ((x1 * y2 - y1 * x2) * (y3 - y4) - (y1 - y2) * (x3 * y4 - y3 * x4)) / d;
            System.out.println("pt.x = " + pt.x);
            System.out.println("pt.y = " + pt.y);
            return pt;
        } else {
            return null;
        }
    }

    // 计算一组点的中心，结果取整
    public static Point computePointsCenter(List<Point> points) {
        // Averages x and y, then rounds with Math.rint, which sends a .5 value to the even
        // neighbour. Example: x values 0, 1, 4, 5 average 2.5 and round to 2. A null or empty list
        // returns (0,0).
        Point center = new Point(0.0, 0.0);
        if (points != null && points.size() > 0) {
            for (Point p : points) {
                center.x += p.x;
                center.y += p.y;
            }
            center.x /= points.size();
            center.y /= points.size();
            center.x = Math.rint(center.x);
            center.y = Math.rint(center.y);
        }
        return center;
    }

    //在图片上画出检测到的线段
    public static void drawLine(Mat m, Mat mLines) {
        // mLines is read as HoughLinesP output, one row per segment with x1, y1, x2, y2 in a
        // single four-element cell. Each segment is drawn 3 pixels thick into m, which is
        // modified.
        Scalar scalarRed = new Scalar(255, 0, 0);
        for (int x = 0; x < mLines.rows(); x++) {
            double[] vec = mLines.get(x, 0);
            double x1 = vec[0],
                    x2 = vec[2],
                    y1 = vec[1],
                    y2 = vec[3];
            Point start = new Point(x1, y1);//起点
            Point end = new Point(x2, y2);//终点
            Imgproc.line(m, start, end, scalarRed, 3);
        }
    }

    // 保留面积在[minArea, maxArea]之间的轮廓
    public static List<MatOfPoint> filterlContours(List<MatOfPoint> contours, int minArea, int maxArea) {
        // Keeps, in input order, the contours whose contourArea lies within the inclusive range.
        // The returned list holds the same MatOfPoint objects as the input.
        List<MatOfPoint> result = new ArrayList<>();
        for (int i = 0; i < contours.size(); i++) {
            MatOfPoint contour = contours.get(i);
            double area = Imgproc.contourArea(contour);
            if (area <= maxArea && area >= minArea) {
                result.add(contour);
            }
        }
        return result;
    }

    /**
     * Finds a large quadrilateral contour in a binary image and returns its four points in contour
     * order, unsorted. An empty list comes back when no four-point contour survives. m itself is
     * converted to BGRA and has the surviving contours drawn on it, so the caller's Mat is
     * modified.
     */
    public static List<Point> findFourCorners2(Mat m) {
        //输入需为8位单通道图像，非零像素被视为1
        long t = System.currentTimeMillis();
        List<MatOfPoint> contours = new ArrayList<>();
        Mat copyimg = m.clone();
        // findContours runs on a clone, so whatever it does to its input does not reach m.
        // RETR_LIST returns every contour without hierarchy, and CHAIN_APPROX_SIMPLE compresses
        // straight runs to their endpoints, so an axis-aligned rectangle outline comes out as four
        // points.
        Imgproc.findContours(copyimg, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
        System.out.println("findContours:" + (System.currentTimeMillis() - t));
        int totalPiexs = m.rows() * m.cols();
        // The area window is 0.08% to 95% of the image. For 1000×1000 = 1,000,000 pixels that is
        // 800 to 950,000, which drops specks and a contour hugging the whole frame.
        List<MatOfPoint2f> curves = wipeSmallContours(contours, (int) (totalPiexs * 0.0008), (int) (totalPiexs * 0.95));
        System.out.println("contours " + contours.size());
        System.out.println("wipeSmallContours:" + (System.currentTimeMillis() - t));
        List<MatOfPoint> contours2 = ImgProcess.point2f2Point(curves);
        // m becomes four-channel in place so the contours can be drawn onto it in colour.
        Imgproc.cvtColor(m, m, Imgproc.COLOR_GRAY2BGRA, 4);
        Imgproc.drawContours(m, contours2, -1, new Scalar(255, 0, 0), 5);
        contours.clear();
        System.out.println("curves = " + curves.size());
        for (MatOfPoint2f curve : curves) {
            Point[] temp = curve.toArray();
            if (temp.length >= 4) {
                System.out.println("Point 10" + temp.length);
            }
            // No polygon approximation happens here, so only contours that CHAIN_APPROX_SIMPLE
            // already reduced to exactly four vertices qualify. A tilted or uneven edge leaves
            // more points and is skipped.
            if (temp.length == 4) {
                MatOfPoint point = new MatOfPoint(temp);
                contours.add(point);
            }
        }
        // Largest area first; each area is truncated to int before the subtraction.
        Collections.sort(contours, new Comparator<MatOfPoint>() {
            @Override
            public int compare(MatOfPoint o1, MatOfPoint o2) {
                int v1 = (int) Imgproc.contourArea(o1);
                int v2 = (int) Imgproc.contourArea(o2);
                return v2 - v1;
            }
        });
        // With an empty list the loop never runs, and this empty MatOfPoint yields the empty point
        // list that is returned.
        MatOfPoint temp = new MatOfPoint();
        // Walks down the sorted areas and stops at the first contour whose successor is within 5%
        // of its own area, taking that contour; with no such pair the last, smallest one is kept.
        // Example: for areas 10000, 8000, 7800, the gap 10000-8000 = 2000 exceeds 500, then
        // 8000-7800 = 200 is at most 400, so the 8000 contour is returned.
        for (int i = 0; i < contours.size(); i++) {
            temp = contours.get(i);
            if (i == contours.size() - 1) {
                break;
            }
            MatOfPoint temp2 = contours.get(i + 1);
            int v1 = (int) Imgproc.contourArea(temp);
            int v2 = (int) Imgproc.contourArea(temp2);
            if (v1 - v2 <= v1 * 0.05) {
                break;
            }
        }
        System.out.println("contourArea:" + (System.currentTimeMillis() - t));
        contours.clear();
        contours.add(temp);

        List<Point> pPoints = temp.toList();
        for (Point point : pPoints) {
            System.out.println(point);
        }
        return pPoints;
    }

    /**
     * m is handed straight to findContours, while copy keeps the pixels for cropping. The first
     * area window is wide (0.8 × minArea to 1.5 × maxArea). After approxPolyDP with a
     * 2-pixel tolerance it is narrowed to [minArea, maxArea].
     */
    public static MatOfPoint findOptionFourCorners(Mat m, int minArea, int maxArea) {
        List<MatOfPoint> contours = new ArrayList<>();
        Mat copy = m.clone();
        Imgproc.findContours(m, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
        // 细节调整
        List<MatOfPoint2f> curves = wipeSmallContours(contours, (int) (minArea * 0.8), (int) (maxArea * 1.5));
        // approxPolyDP writes the simplified closed polygon back into the same curve, so the area
        // tests and bounding boxes below use the simplified shapes.
        for (MatOfPoint2f curve : curves) {
            Imgproc.approxPolyDP(curve, curve, 2, true);
        }
        contours.clear();
        for (MatOfPoint2f curve : curves) {
            Point[] temp = curve.toArray();
            MatOfPoint point = new MatOfPoint(temp);
            contours.add(point);
        }
        // Largest area first, so the first candidate that passes the dark-pixel test is the
        // largest acceptable one.
        Collections.sort(contours, new Comparator<MatOfPoint>() {
            @Override
            public int compare(MatOfPoint o1, MatOfPoint o2) {
                int v1 = (int) Imgproc.contourArea(o1);
                int v2 = (int) Imgproc.contourArea(o2);
                return v2 - v1;
            }
        });
        MatOfPoint temp2 = null;
        for (int i = 0; i < contours.size(); i++) {
            MatOfPoint temp = contours.get(i);
            int v1 = (int) Imgproc.contourArea(temp);
            if (v1 >= minArea && v1 <= maxArea) {
                // Each in-range candidate's bounding box is cropped from the untouched copy,
                // converted to gray if needed and thresholded with block 35. getPixels3 then gives
                // a [y][x] array of the crop.
                Rect rect = Imgproc.boundingRect(temp);
                Mat numTemp = cropBitmap(copy, rect);
                if (numTemp.channels() != 1) {
                    Imgproc.cvtColor(numTemp, numTemp, Imgproc.COLOR_BGR2GRAY, 1);
                }
                adaptiveThreshold(numTemp, numTemp, 35);
                int[][] piexs = getPixels3(numTemp);
                // rect2 covers the whole crop, and maxWidth and maxHeight equal its size, so
                // scanColorZone clears its growth flags at once and just lists every pixel equal
                // to 0 in the crop.
                Rect rect2 = new Rect();
                rect2.x = 0;
                rect2.y = 0;
                rect2.width = numTemp.width();
                rect2.height = numTemp.height();
                List<Point> points = scanColorZone(piexs, 0, rect2, rect2.width, rect2.height, 1);
                // A candidate is accepted when it has more than 30% of minArea dark pixels;
                // with minArea 1000 it needs over 300. If none passes, the smallest in-range
                // candidate is returned, or null when there is none.
                if ((0.3 * minArea) < points.size()) {
                    System.out.println("符合了大小" + (points.size() * 1f / minArea));
                    return temp;
                }
                temp2 = temp;
            }
        }
        return temp2;
    }

    /**
     * 切割图像
     */
    public static Mat cropBitmap(final Mat src, int x, int y, int w, int h) {
        // Returns src itself when the request is the whole image. Otherwise it returns a clone of
        // the sub-region, so changes to the result never reach src. The bounds checks run before
        // negative x or y is clamped to 0, and clamping keeps w and h, so x = -5 with w = 20 crops
        // columns 0 through 19.
        if (x == 0 && y == 0 && w == src.width() && h == src.height()) {
            return src;
        } else {
            if (x + w > src.width()) {
                throw new IllegalArgumentException("x + width must be <= src.width()");
            } else if (y + h > src.height()) {
                throw new IllegalArgumentException("y + height must be <= src.height()");
            } else {
                // Negative origins are moved to 0 only after the checks above, with the width and
                // height left as given.
                x = x < 0 ? 0 : x;
                y = y < 0 ? 0 : y;
                Rect rect = new Rect(x, y, w, h);
                Mat mat = new Mat(src, rect);
                return mat.clone();
            }
        }
    }


    /**
     * 切割图像，rect会被限制在图像范围内
     */
    public static Mat cropBitmap(final Mat src, Rect rect) {
        // rect is clamped in place, so the caller sees the adjusted values. Example on a 100×80
        // image: x 90 with width 30 becomes width 10, and x -4 becomes 0 with width 30 unchanged.
        // A null src or rect returns src, and a whole-image rect returns src itself rather than a
        // copy.
        if (src != null && rect != null) {
            if (rect.x == 0 && rect.y == 0 && rect.width == src.width() && rect.height == src
                    .height()) {
                return src;
            } else {
                rect.x = Math.max(rect.x, 0);
                rect.x = Math.min(rect.x, src.width());
                rect.y = Math.max(rect.y, 0);
                rect.y = Math.min(rect.y, src.height());
                rect.width = rect.width + rect.x > src.width() ? src.width() - rect.x : rect.width;
                rect.height = rect.height + rect.y > src.height() ? src.height() - rect.y : rect
                        .height;
                Mat mat = new Mat(src, rect);
                return mat.clone();
            }
        } else {
            return src;
        }
    }

    /**
     * 获取旋转后的图像
     *
     * @param src
     *         原图，不可为null
     * @param angle
     *         夹角
     */
    public static Mat rotate(Mat src, double angle) {
        // Rotates about the image centre by angle degrees, counter-clockwise for positive values,
        // with scale 1 and cubic interpolation. The output keeps the input size, so corners that
        // rotate outside the frame are cut off and uncovered areas are filled with zeros.
        Mat dst = src.clone();
        System.out.println(src.width() / 2.0);
        System.out.println(src.height() / 2.0);
        Mat matrix = Imgproc.getRotationMatrix2D(new Point(src.width() / 2.0, src.height() / 2.0),
                angle, 1);
        Imgproc.warpAffine(src, dst, matrix, dst.size(), Imgproc.INTER_CUBIC);
        return dst;
    }

    /**
     * Rotates by exact quarter turns through a perspective warp of the four corners. Multiples of
     * 360 return src unchanged, and 90, 180 and 270 are rotated. Any other value, such as 450 or
     * -90, also returns src unchanged.
     */
    public static Mat rotateBitmap(Mat src, double angle) {
        Mat bitmap = src;
        if (angle % 360 == 0) {
            return bitmap;
        }
        Size sz;
        double w = bitmap.width();
        double h = bitmap.height();
        // Quarter turns swap the sides, so a 640×480 image becomes 480×640 for 90 or 270.
        if (angle == 90 || angle == 270) {
            sz = new Size(bitmap.height(), bitmap.width());
        } else if (angle == 180) {
            sz = new Size(bitmap.width(), bitmap.height());
        } else {
            return src;
        }
        // Both corner sets are 4×1 two-channel float Mats, the form getPerspectiveTransform takes.
        Mat srcPoint = new Mat(4, 1, CvType.CV_32FC2);
        Mat dstPoint = new Mat(4, 1, CvType.CV_32FC2);
        // 给源点赋值
        Mat dstTemp = Mat.zeros(sz, CvType.CV_32FC2);
        // Source corners in the order top-left, top-right, bottom-right, bottom-left.
        double[] temp = new double[]{0.0, 0.0, w, 0.0, w, h, 0.0, h};
        srcPoint.put(0, 0, temp);

        double dw = sz.width;
        double dh = sz.height;
        // 判断角度，给目标点赋值
        if (angle == 90) {
            // For 90, top-left goes to (dw,0) and top-right to (dw,dh), a clockwise quarter turn
            // with y pointing down. 270 sends top-left to (0,dh), a counter-clockwise turn. 180
            // sends each corner to the opposite one.
            dstPoint.put(0, 0, new double[]{dw, 0, dw, dh, 0.0, dh, 0.0, 0.0});
        } else if (angle == 180) {
            dstPoint.put(0, 0, new double[]{dw, dh, 0.0, dh, 0.0, 0.0, dw, 0.0});
        } else if (angle == 270) {
            dstPoint.put(0, 0, new double[]{0.0, dh, 0.0, 0.0, dw, 0.0, dw, dh});
        }
        // 变形
        Imgproc.warpPerspective(bitmap, dstTemp,
                Imgproc.getPerspectiveTransform(srcPoint, dstPoint), dstTemp.size());
        // dstTemp only fixes the output size; warpPerspective allocates the result with the
        // source's type.
        return dstTemp;
    }

    /**
     * 获取矫正的长方形
     */
    public static Mat warpPerspective(Mat src, List<Point> sortPoints, Size rectSize) {
        // sortPoints must hold four corners ordered top-left, top-right, bottom-right,
        // bottom-left, as sortFourCorners produces. Each corner is mapped to the matching corner
        // of a w×h rectangle. warped is a zeros Mat only to fix the output size, and the result
        // takes the type of src.
        Mat warped = Mat.zeros(rectSize, CvType.CV_32FC2);
        double w, h;
        w = rectSize.width;
        h = rectSize.height;
        Mat srcPoint = new Mat(4, 1, CvType.CV_32FC2);
        Mat dstPoint = new Mat(4, 1, CvType.CV_32FC2);
        srcPoint.put(0, 0, new double[]{sortPoints.get(0).x, sortPoints.get(0).y, sortPoints.get(1)
                .x, sortPoints.get(1).y, sortPoints.get(2).x, sortPoints.get(2).y, sortPoints.get
                (3).x, sortPoints.get(3).y});//先上后下 ,左上，右上，右下，左下
        // When the requested size is portrait but the quad's top edge is longer than its left
        // edge, the targets turn a quarter clockwise so the landscape quad fills the portrait
        // output. Example: a 300×200 quad warped into 200×300 has its top edge along the output's
        // right side.
        if (rectSize.width < rectSize.height && isHorizontal(sortPoints)) {
            dstPoint.put(0, 0, new double[]{w, 0.0, w, h, 0.0, h, 0, 0.0});//横竖调整
        } else {
            dstPoint.put(0, 0, new double[]{0.0, 0.0, w, 0.0, w, h, 0, h});//先上后下，左上，右上，右下，左下
        }
        //对获得的四边形图像进行校正
        Imgproc.warpPerspective(src, warped, Imgproc.getPerspectiveTransform(srcPoint, dstPoint),
                warped.size());
        return warped;
    }

    //判断是否是水平放置的图片
    public static boolean isHorizontal(List<Point> sortPoints) {
        // Compares the top edge (corner 0 to 1) with the left edge (corner 0 to 3), so the list
        // must already be in top-left, top-right, bottom-right, bottom-left order. Equal lengths
        // give false.
        if (pointDistance(sortPoints.get(0), sortPoints.get(1)) > pointDistance(sortPoints.get(0),
                sortPoints.get(3))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 两点间的距离
     */
    public static double pointDistance(Point p1, Point p2) {
        // Euclidean distance, for example 5 from (0,0) to (3,4). A null point yields 0.0 instead
        // of an exception, so isHorizontal and getRectSize treat a missing corner as a zero-length
        // edge.
        if (p1 == null || p2 == null) return 0.0;
        return Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
    }

    /**
     * 获取矫正后的长方形的长度
     */
    public static Size getRectSize(List<Point> sourcePoints) {
        // A null list or fewer than four points gives 0×0. sortFourCorners also reorders the
        // caller's list in place before use.
        if (sourcePoints == null || sourcePoints.size() < 4) {
            return new Size(0.0, 0.0);
        }
        sourcePoints = sortFourCorners(sourcePoints);
        Point p0 = sourcePoints.get(0);
        Point p1 = sourcePoints.get(1);
        Point p2 = sourcePoints.get(2);
        Point p3 = sourcePoints.get(3);
        // Width averages the top and bottom edges, and height averages the right and left edges.
        // Example: corners (0,0), (100,0), (110,60), (-10,60) give width (100+120)/2 = 110 and
        // height about (60.8+60.8)/2 = 60.8.
        double width = (pointDistance(p1, p0) + pointDistance(p2, p3)) / 2;
        double height = (pointDistance(p1, p2) + pointDistance(p0, p3)) / 2;
        return new Size(width, height);
    }

    // 按左上、右上、右下、左下的顺序排列四个角点
    public static List<Point> sortFourCorners(List<Point> elementPoint) {
        // A null list, or any size other than four, comes back unchanged. Otherwise the input list
        // itself is sorted by y in place, and a new list is returned.
        if (elementPoint == null) {
            return elementPoint;
        }
        if (elementPoint.size() != 4) {
            return elementPoint;
        }
        List<Point> result = new ArrayList<>();
        Collections.sort(elementPoint, new Comparator<Point>() {
            @Override
            public int compare(Point p1, Point p2) {
                if (p1.y < p2.y) {
                    return -1;
                } else if (p1.y > p2.y) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
        // The two points with the smallest y form the top pair and are split by x; the other two
        // form the bottom pair. Example: (90,5), (10,0), (95,80), (5,85) sort to (10,0), (90,5),
        // (95,80), (5,85). That gives top-left (10,0), top-right (90,5), bottom-right (95,80) and
        // bottom-left (5,85). When x values tie, the earlier point of the pair is taken as left.
        Point element_left_top = elementPoint.get(0).x > elementPoint.get(1).x ? elementPoint.get
                (1) : elementPoint.get(0);
        Point element_right_top = elementPoint.get(0).x > elementPoint.get(1).x ? elementPoint
                .get(0) : elementPoint.get(1);
        Point element_left_bottom = elementPoint.get(2).x > elementPoint.get(3).x ?
                elementPoint.get(3) : elementPoint.get(2);
        Point element_right_bottom = elementPoint.get(2).x > elementPoint.get(3).x ?
                elementPoint.get(2) : elementPoint.get(3);
        result.add(element_left_top);
        result.add(element_right_top);
        result.add(element_right_bottom);
        result.add(element_left_bottom);
        return result;
    }

    /**
     * The file format follows the path's extension, and imwrite returns false when the image
     * cannot be written.
     */
    public static boolean saveImage(String path, Mat mat) {
        return Imgcodecs.imwrite(path, mat);
    }

    /**
     * Resizes in place with cubic interpolation and returns the same Mat, so 800×600 at scale 0.5
     * becomes 400×300. A null src is returned as null.
     */
    public static Mat scaleImage(Mat src, double scale) {
        if (src != null) {
            Imgproc.resize(src, src, new Size(src.width() * scale, src.height() * scale), 0, 0, Imgproc.INTER_CUBIC);
        }
        return src;
    }

    /**
     * Writes the resized image into dst and leaves src as it was; the return value is src, not
     * dst.
     */
    public static Mat scaleImage(Mat src, Mat dst, double scale) {
        if (src != null) {
            Imgproc.resize(src, dst, new Size(src.width() * scale, src.height() * scale), 0, 0, Imgproc.INTER_CUBIC);
        }
        return src;
    }

    /**
     * Converts each integer contour to a float point Mat for functions such as approxPolyDP. Null
     * in gives null out, and an empty list gives an empty list.
     */
    public static List<MatOfPoint2f> point2Point2f(List<MatOfPoint> contours) {
        if (contours == null) {
            return null;
        }
        List<MatOfPoint2f> result = new ArrayList<>();
        for (int i = 0; i < contours.size(); i++) {
            Point[] points = contours.get(i).toArray();
            result.add(new MatOfPoint2f(points));
        }
        return result;
    }

    /**
     * Reverse conversion: MatOfPoint stores integer coordinates, so fractional values such as
     * those from approxPolyDP are truncated.
     */
    public static List<MatOfPoint> point2f2Point(List<MatOfPoint2f> curves) {
        if (curves == null) {
            return null;
        }
        List<MatOfPoint> result = new ArrayList<>();
        for (int i = 0; i < curves.size(); i++) {
            Point[] points = curves.get(i).toArray();
            result.add(new MatOfPoint(points));
        }
        return result;
    }

    /**
     * Single-contour form of point2Point2f, used by wipeSmallContours.
     */
    public static MatOfPoint2f pointtopoint2f(MatOfPoint contour) {
        Point[] points = contour.toArray();
        return new MatOfPoint2f(points);
    }

    // 保留面积绝对值在[minArea, maxArea]之间的轮廓，并转换为MatOfPoint2f
    public static List<MatOfPoint2f> wipeSmallContours(List<MatOfPoint> contours, int minArea, int maxArea) {
        // The same inclusive area window as filterlContours, but on the absolute area, and each
        // kept contour is converted to MatOfPoint2f. The size filters in findFourCorners2 and
        // findOptionFourCorners depend on it.
        List<MatOfPoint2f> result = new ArrayList<>();
        for (int i = 0; i < contours.size(); i++) {
            MatOfPoint contour = contours.get(i);
            double area = Math.abs(Imgproc.contourArea(contour));
            if (area <= maxArea && area >= minArea) {
                result.add(pointtopoint2f(contour));
            }
        }
        return result;
    }

    /**
     * Default block size 35, the neighbourhood correctionByLines also uses.
     */
    public static void adaptiveThreshold(Mat src, Mat dst) {
        adaptiveThreshold(src, dst, 35);
    }

    /**
     * Default offset C of 8.0.
     */
    public static void adaptiveThreshold(Mat src, Mat dst, int BlockSize) {
        adaptiveThreshold(src, dst, BlockSize, 8.0);
    }

    /**
     * Defaults of block 55 and offset 3.0 for counting dark pixels.
     */
    public static int blackCount(Mat bitmap) {
        return blackCount(bitmap, 55, 3.0);
    }

    /**
     * Counts pixels that are 0 after a mean adaptive threshold; bitmap is overwritten, first
     * turned to gray if needed and then binarized in place. The Rect covers the full image and the
     * limits equal its size, so scanColorZone does no growing, and the count is every 0 pixel.
     */
    public static int blackCount(Mat bitmap, int BlockSize, double C) {
        Rect rect = new Rect(0, 0, bitmap.width(), bitmap.height());
        if (bitmap.channels() != 1) {
            Imgproc.cvtColor(bitmap, bitmap, Imgproc.COLOR_BGR2GRAY, 1);
        }
        adaptiveThreshold(bitmap, bitmap, BlockSize, C);
        int[][] pixels = getPixels3(bitmap);
        List<Point> points = scanColorZone(pixels, 0, rect, bitmap.width(), bitmap.height(), 0);
        return points.size();
    }

    // 统计每一行中黑色像素的断开次数，少于3次视为数字1
    public static boolean checkNumIsOne(Mat bitmap) {
        // The image must already be binary with black as 0, and getPixels2 also turns bitmap in
        // place into single-channel 8-bit. Every black pixel is collected and sorted by row.
        // Collections.sort is stable, so within a row the points keep the increasing-x order in
        // which scanColorZone produced them.
        List<Point> points = scanColorZone(getPixels2(bitmap), 0, new Rect(0, 0, bitmap.width(), bitmap.height()),
                bitmap.width(), bitmap.height(), 0);
        Collections.sort(points, new Comparator<Point>() {
            @Override
            public int compare(Point p1, Point p2) {
                return (int) p1.y - (int) p2.y;
            }
        });
        // breaks is summed over all rows: each gap wider than one pixel between neighbouring black
        // points in a row adds one. Example: a row with black at x = 3, 4, 8, 9 has one break, and
        // three such rows give 3, so the method returns false.
        int breaks = 0;
        // Each row rescans the whole point list, so the cost grows with the height times the
        // number of black pixels.
        for (int y = 0; y < bitmap.height(); y++) {
            List<Point> rowPoints = new ArrayList<>();
            for (int j = 0; j < points.size(); j++) {
                Point p = points.get(j);
                if (p.y == y) {
                    rowPoints.add(p);
                }
            }
            if (rowPoints.size() > 0) {
                for (int j = 0; j < rowPoints.size() - 1; j++) {
                    if (rowPoints.get(j + 1).x - rowPoints.get(j).x > 1.0) {
                        breaks++;
                    }
                }
            }
        }
        return breaks < 3;
    }

    /**
     * Converts only when the channel count differs from type. When it already matches, dst is left
     * untouched, so callers passing a separate dst must handle single-channel input themselves, as
     * adaptiveThreshold and threshold do.
     */
    public static void gray(Mat src, Mat dst, int type) {
        if (src != null && src.channels() != type) {
            Imgproc.cvtColor(src, dst, Imgproc.COLOR_BGRA2GRAY, type);
        }
    }

    /**
     * For multi-channel input, gray first fills dst and the threshold then runs within dst;
     * single-channel input goes straight from src into dst. A pixel becomes 255 when it exceeds
     * the mean of its BlockSize×BlockSize neighbourhood minus C, otherwise 0. OpenCV requires
     * BlockSize to be odd and greater than 1.
     */
    public static void adaptiveThreshold(Mat src, Mat dst, int BlockSize, double C) {
        if (src.channels() != 1) {
            gray(src, dst, 1);
            Imgproc.adaptiveThreshold(dst, dst, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, BlockSize, C);
        } else {
            Imgproc.adaptiveThreshold(src, dst, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, BlockSize, C);
        }
    }

    /**
     * Same gray-then-threshold structure as adaptiveThreshold, but THRESH_OTSU chooses one global
     * cut from the histogram in place of the 127 passed here. Pixels above the cut become 255 and
     * the rest 0.
     */
    public static void threshold(Mat src, Mat dst, double value) {
        if (src.channels() != 1) {
            gray(src, dst, 1);
            Imgproc.threshold(dst, dst, 127, 255, Imgproc.THRESH_OTSU);
        } else {
            Imgproc.threshold(src, dst, 127, 255, Imgproc.THRESH_OTSU);
        }
    }

    /**
     * 模糊处理
     * 使用归一化滤波器进行模糊处理(均值滤波)，kernalSize越大模糊越强
     */
    public static void blur(Mat src, int kernalSize) {
        // Works in place: colour input is first turned to gray in src, then a
        // kernalSize×kernalSize box filter replaces each pixel with the mean of its block. For
        // example, kernalSize 3 averages 9 pixels.
        if (src.channels() != 1) {
            gray(src, src, 1);
        }
        Imgproc.blur(src, src, new Size(kernalSize, kernalSize));
    }


    /**
     * Builds a 256-entry lookup table and remaps src in place with Core.LUT, which needs 8-bit
     * input. Each level is scaled by 1.1 and raised to gamma in the 0..1 range, so mid-tones
     * darken. Example: level 128 gives 128×1.1/255 ≈ 0.552, raised to 1.4286 that is ≈ 0.428, and
     * times 255 ≈ 109.
     */
    public static void gamma(Mat src) {
        double gamma = 1.4285714285714286d;
        Mat lut = new Mat(1, 256, CvType.CV_8UC1);
        lut.setTo(new Scalar(0));
        for (int i = 0; i < 256; i++) {
            // 亮度提高10%后做gamma校正
            double value[] = {Math.pow(i * 1.1 / 255.0, gamma) * 255.0};
            lut.put(0, i, value);
        }
        Core.LUT(src, lut, src);
    }

    /**
     * 图片越模糊，getBlurry 得到的值越小
     */
    public static int getBlurry(Mat m) {
        // Applies a Sobel operator with first derivatives in both x and y (the mixed derivative)
        // into an 8-bit result, so negative responses saturate to 0. The responses are then read
        // back as ints.
        Mat lap = new Mat();
        Imgproc.Sobel(m, lap, CvType.CV_8U, 1, 1);
        lap.convertTo(lap, CvType.CV_32S);
        int[] pix = new int[(int) lap.total()];
        lap.get(0, 0, pix);
        int h = lap.height();
        int w = lap.width();
        double avg = 0.0;
        double average = 0.0;
        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
                // avg stays 0, so this sums the squares of the responses themselves; dividing by
                // the pixel count gives their mean square, truncated to int. Example: a 2×2 result
                // of 0, 0, 10, 20 gives (100+400)/4 = 125, and sharper edges give larger values.
                double temp = pix[i * w + j] - avg;
                average += (temp * temp);
            }
        }
        average = average * 1.0 / (w * h);
        return (int) average;
    }


    /**
     * Darkens the whole image through the three-argument form.
     */
    public static void strongBlack(Mat bitmap, int value) {
        strongBlack(bitmap, null, value);
    }

    /**
     * 加黑
     * 灰度值不高于(平均灰度-6)的像素按比例压暗，value越大越黑；iRect为空时处理整幅图像
     */
    public static void strongBlack(Mat bitmap, Rect iRect, int value) {
        System.out.println("strongBlack");
        // bitmap changes in place: it becomes gray, is processed as 32-bit ints, and is converted
        // back to its original depth at the end. convertTo keeps the single channel, so colour
        // input comes back gray.
        if (bitmap == null) {
            return;
        }
        int type = bitmap.type();
        gray(bitmap, bitmap, 1);
        bitmap.convertTo(bitmap, CvType.CV_32S);
        Mat src = bitmap;
        // A partial iRect is clamped to the image in place, so the caller's Rect changes too. The
        // region is taken as a view sharing bitmap's data, so the put below writes straight into
        // bitmap. A null iRect, or one covering the whole image, processes everything.
        if (iRect != null && !(iRect.x == 0 && iRect.y == 0 && iRect.width == bitmap.width() && iRect.height == bitmap.height())) {
            iRect.x = Math.max(iRect.x, 0);
            iRect.x = Math.min(iRect.x, bitmap.width());
            iRect.y = Math.max(iRect.y, 0);
            iRect.y = Math.min(iRect.y, bitmap.height());
            iRect.width = iRect.width + iRect.x > bitmap.width() ? bitmap.width() - iRect.x : iRect.width;
            iRect.height = iRect.height + iRect.y > bitmap.height() ? bitmap.height() - iRect.y : iRect.height;
            src = new Mat(bitmap, iRect);
        }
        int[] piexls = new int[(int) src.total()];
        src.get(0, 0, piexls);
        int total = 0;
        for (int pixl : piexls) {
            total += pixl;
        }
        // The threshold is the region's mean gray level minus 6. Each pixel at or below it loses
        // value times its ratio to the threshold and is floored at 0. Example: a mean of 106 gives
        // threshold 100; with value 20, pixel 50 becomes 40, pixel 100 becomes 80, and pixel 101
        // is unchanged.
        total = (int) (total / src.total()) - 6;
        int x;
        for (int i = 0; i < piexls.length; i++) {
            int pixl = piexls[i];
            if (pixl <= total) {
                int pe = (int) (pixl * 1.0 / total * value);
                x = pixl - pe;
                x = x < 0 ? 0 : x;
                piexls[i] = x;
            }
        }
        src.put(0, 0, piexls);
        bitmap.convertTo(bitmap, type);
    }

    /**
     * 得到二维像素数组，result[x][y]
     */
    public static int[][] getPixels(Mat bitmap) {
        // Gives result[x][y], the layout scanColor and setPointsColor read. As a side effect
        // bitmap becomes gray if needed and ends as CV_8UC1 after the temporary 32-bit pass used
        // to copy it into an int array.
        if (bitmap.channels() != 1) {
            gray(bitmap, bitmap, 1);
        }
        bitmap.convertTo(bitmap, CvType.CV_32S);
        int pixels[] = new int[(int) bitmap.total()];
        // The outer array length is the width and each inner array is one column of height values.
        int[][] result = new int[bitmap.width()][bitmap.height()];
        int height = bitmap.height();
        int width = bitmap.width();
        bitmap.get(0, 0, pixels);
        bitmap.convertTo(bitmap, CvType.CV_8UC1);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                result[x][y] = pixels[y * width + x];
            }
        }
        return result;
    }

    /**
     * The same data as getPixels3, result[y][x] with height rows of width columns; only the loop
     * order differs, walking columns outer and rows inner. It also leaves bitmap gray and CV_8UC1.
     */
    public static int[][] getPixels2(Mat bitmap) {
        if (bitmap.channels() != 1) {
            gray(bitmap, bitmap, 1);
        }
        bitmap.convertTo(bitmap, CvType.CV_32S);
        int pixels[] = new int[(int) bitmap.total()];
        int[][] result = new int[bitmap.height()][bitmap.width()];
        int height = bitmap.height();
        int width = bitmap.width();
        bitmap.get(0, 0, pixels);
        bitmap.convertTo(bitmap, CvType.CV_8UC1);
        for (int y = 0; y < width; y++) {
            for (int x = 0; x < height; x++) {
                result[x][y] = pixels[x * width + y];
            }
        }
        return result;
    }


    /**
     * 得到二维像素数组，result[y][x]
     */
    public static int[][] getPixels3(Mat bitmap) {
        // Gives result[y][x], the layout scanColorZone, scanLineH and checkNumIsOne read. The flat
        // index y*width+x follows OpenCV's row-major storage, so in a 4-wide image pixel (x=1,
        // y=2) is flat index 9. bitmap ends as gray CV_8UC1.
        if (bitmap.channels() != 1) {
            gray(bitmap, bitmap, 1);
        }
        bitmap.convertTo(bitmap, CvType.CV_32S);
        int pixels[] = new int[(int) bitmap.total()];
        int[][] result = new int[bitmap.height()][bitmap.width()];
        int height = bitmap.height();
        int width = bitmap.width();
        bitmap.get(0, 0, pixels);
        bitmap.convertTo(bitmap, CvType.CV_8UC1);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                result[y][x] = pixels[y * width + x];
            }
        }
        return result;
    }

    /**
     * Single-value form: only pixels exactly equal to color match.
     */
    public static List<Point> scanColor(int[][] pixels, int color, Rect rect, int maxWidth, int maxHeight, int spaceing) {
        return scanColor(pixels, color, color, rect, maxWidth, maxHeight, spaceing);
    }

    /**
     * 一个颜色区域
     *
     * @param pixels
     * @param start  最小颜色值
     * @param end    最大颜色值
     * @param rect
     * @return
     */
    public static List<Point> scanColor(int[][] pixels, int start, int end, Rect rect, int maxWidth, int maxHeight, int spaceing) {
        // Region growing on a [x][y] array in the getPixels layout, with width pixels.length and
        // height pixels[0].length. It lists every pixel whose value lies in [start, end] inside
        // rect. While matches touch a side of the scanned area, it adds a spaceing-wide strip on
        // that side via getIncreaseRect and scans the strip. rect grows in place and ends as the
        // total area covered.
        List<Point> list = new ArrayList<>();
        int width = pixels.length;
        int height = pixels[0].length;
        Rect rectR = new Rect();
        getIncreaseRect(rect, rectR, 0, spaceing, width, height);
        int left = rectR.x, top = rectR.y, right = left + rectR.width, bottom = top + rectR.height;
        boolean topLine = false, bottomLine = false, leftLine = false, rightLine = false;
        int temp;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                temp = pixels[x][y];
                if (temp >= start && temp <= end) {
                    if (!topLine && y == top) {
                        topLine = true;
                    }
                    if (!leftLine && x == left) {
                        leftLine = true;
                    }
                    if (!bottomLine && y == bottom - 1) {
                        bottomLine = true;
                    }
                    if (!rightLine && x == right - 1) {
                        rightLine = true;
                    }
                    list.add(new Point(x, y));
                }
            }
        }
        // Once the grown rect reaches maxHeight the top and bottom stop expanding, and once it
        // reaches maxWidth the left and right stop. Passing the full image size as both limits
        // turns the call into one scan of rect.
        if (rect.height >= maxHeight) {
            topLine = false;
            bottomLine = false;
        }
        if (rect.width >= maxWidth) {
            leftLine = false;
            rightLine = false;
        }
        // Each pass tries top, bottom, left and right in that order. A strip can re-arm the flag
        // of the side it grew toward and of the two sides perpendicular to it. The loop ends when
        // no open edge has a match or the size limits clear every flag.
        while (bottomLine || leftLine || rightLine || topLine) {
            if (topLine) {
                //向上扩展
                getIncreaseRect(rect, rectR, 1, spaceing, width, height);
                left = rectR.x;
                top = rectR.y;
                right = left + rectR.width;
                bottom = top + rectR.height;
                topLine = false;
                for (int y = top; y < bottom; y++) {
                    for (int x = left; x < right; x++) {
                        temp = pixels[x][y];
                        if (temp >= start && temp <= end) {
                            // y != 0 stops upward growth once the strip reaches the first row, and
                            // x != 0 does the same at the left edge.
                            if (!topLine && y == top && y != 0) {
                                topLine = true;
                            }
                            if (!leftLine && x == left && x != 0) {
                                leftLine = true;
                            }
                            if (!rightLine && x == right - 1) {
                                rightLine = true;
                            }
                            list.add(new Point(x, y));
                        }
                    }
                }
                if (rect.height >= maxHeight) {
                    topLine = false;
                    bottomLine = false;
                }
                if (rect.width >= maxWidth) {
                    leftLine = false;
                    rightLine = false;
                }
            }
            if (bottomLine) {
                getIncreaseRect(rect, rectR, 2, spaceing, width, height);
                left = rectR.x;
                top = rectR.y;
                right = left + rectR.width;
                bottom = top + rectR.height;
                bottomLine = false;
                for (int y = top; y < bottom; y++) {
                    for (int x = left; x < right; x++) {
                        temp = pixels[x][y];
                        if (temp >= start && temp <= end) {
                            if (!leftLine && x == left) {
                                leftLine = true;
                            }
                            if (!rightLine && x == (right - 1)) {
                                rightLine = true;
                            }
                            if (!bottomLine && y == bottom - 1) {
                                bottomLine = true;
                            }
                            list.add(new Point(x, y));
                        }
                    }
                }
                if (rect.height >= maxHeight) {
                    topLine = false;
                    bottomLine = false;
                }
                if (rect.width >= maxWidth) {
                    leftLine = false;
                    rightLine = false;
                }
            }
            if (leftLine) {
                getIncreaseRect(rect, rectR, 3, spaceing, width, height);
                left = rectR.x;
                top = rectR.y;
                right = left + rectR.width;
                bottom = top + rectR.height;
                leftLine = false;
                for (int y = top; y < bottom; y++) {
                    for (int x = left; x < right; x++) {
                        temp = pixels[x][y];
                        if (temp >= start && temp <= end) {
                            if (!leftLine && x == left) {
                                leftLine = true;
                            }
                            if (!topLine && y == top) {
                                topLine = true;
                            }
                            if (!bottomLine && y == (bottom - 1)) {
                                bottomLine = true;
                            }
                            list.add(new Point(x, y));
                        }
                    }
                }
                if (rect.height >= maxHeight) {
                    topLine = false;
                    bottomLine = false;
                }
                if (rect.width >= maxWidth) {
                    leftLine = false;
                    rightLine = false;
                }
            }
            if (rightLine) {
                getIncreaseRect(rect, rectR, 4, spaceing, width, height);
                left = rectR.x;
                top = rectR.y;
                right = left + rectR.width;
                bottom = top + rectR.height;
                rightLine = false;
                for (int y = top; y < bottom; y++) {
                    for (int x = left; x < right; x++) {
                        temp = pixels[x][y];
                        if (temp >= start && temp <= end) {
                            if (!topLine && y == top) {
                                topLine = true;
                            }
                            if (!rightLine && x == (right - 1)) {
                                rightLine = true;
                            }
                            if (!bottomLine && y == (bottom - 1)) {
                                bottomLine = true;
                            }
                            list.add(new Point(x, y));
                        }
                    }
                }
                if (rect.height >= maxHeight) {
                    topLine = false;
                    bottomLine = false;
                }
                if (rect.width >= maxWidth) {
                    leftLine = false;
                    rightLine = false;
                }
            }
        }
        return list;
    }

    /**
     * Variant on a [y][x] array in which every expansion uses the single given direction code,
     * whichever side's flag was raised. With direction 2, for instance, every pass adds strips
     * below. The first scan and the maxWidth and maxHeight limits work as in scanColorZone.
     */
    public static List<Point> scanColorZoneSingle(int direction, int[][] pixels, int start, int end, Rect rect, int maxWidth, int maxHeight, int spaceing) {
        List<Point> list = new ArrayList<>();
        // height is pixels[0].length (the column count) and width is pixels.length (the row
        // count). They are passed to getIncreaseRect in swapped order, so x is still clipped to
        // the columns and y to the rows.
        int height = pixels[0].length;
        int width = pixels.length;
        Rect rectR = new Rect();
        getIncreaseRect(rect, rectR, 0, spaceing, height, width);
        int left = rectR.x, top = rectR.y, right = left + rectR.width, bottom = top + rectR.height;
        boolean topLine = false, bottomLine = false, leftLine = false, rightLine = false;
        int temp;
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                temp = pixels[y][x];
                if (temp >= start && temp <= end) {
                    if (!leftLine && x == left) {
                        leftLine = true;
                    }
                    if (!topLine && y == top) {
                        topLine = true;
                    }
                    if (!rightLine && x == right - 1) {
                        rightLine = true;
                    }
                    if (!bottomLine && y == bottom - 1) {
                        bottomLine = true;
                    }
                    list.add(new Point(x, y));
                }
            }
        }
        if (rect.height >= maxHeight) {
            topLine = false;
            bottomLine = false;
        }
        if (rect.width >= maxWidth) {
            leftLine = false;
            rightLine = false;
        }
        while (bottomLine || leftLine || rightLine || topLine) {
            if (topLine) {
                getIncreaseRect(rect, rectR, direction, spaceing, height, width);
                left = rectR.x;
                top = rectR.y;
                right = left + rectR.width;
                bottom = top + rectR.height;
                topLine = false;
                for (int x = left; x < right; x++) {
                    for (int y = top; y < bottom; y++) {
                        temp = pixels[y][x];
                        if (temp >= start && temp <= end) {
                            if (!leftLine && x == left) {
                                leftLine = true;
                            }
                            if (!topLine && y == top) {
                                topLine = true;
                            }
                            if (!rightLine && x == right - 1) {
                                rightLine = true;
                            }
                            list.add(new Point(x, y));
                        }
                    }
                }
                if (rect.height >= maxHeight) {
                    topLine = false;
                    bottomLine = false;
                }
                if (rect.width >= maxWidth) {
                    leftLine = false;
                    rightLine = false;
                }
            }
            if (bottomLine) {
                getIncreaseRect(rect, rectR, direction, spaceing, height, width);
                left = rectR.x;
                top = rectR.y;
                right = left + rectR.width;
                bottom = top + rectR.height;
                bottomLine = false;
                for (int x = left; x < right; x++) {
                    for (int y = top; y < bottom; y++) {
                        temp = pixels[y][x];
                        if (temp >= start && temp <= end) {
                            if (!leftLine && x == left) {
                                leftLine = true;
                            }
                            if (!rightLine && x == (right - 1)) {
                                rightLine = true;
                            }
                            if (!bottomLine && y == bottom - 1) {
                                bottomLine = true;
                            }
                            list.add(new Point(x, y));
                        }
                    }
                }
                if (rect.height >= maxHeight) {
                    topLine = false;
                    bottomLine = false;
                }
                if (rect.width >= maxWidth) {
                    leftLine = false;
                    rightLine = false;
                }
            }
            if (leftLine) {
                getIncreaseRect(rect, rectR, direction, spaceing, height, width);
                left = rectR.x;
                top = rectR.y;
                right = left + rectR.width;
                bottom = top + rectR.height;
                leftLine = false;
                for (int x = left; x < right; x++) {
                    for (int y = top; y < bottom; y++) {
                        temp = pixels[y][x];
                        if (temp >= start && temp <= end) {
                            if (!leftLine && x == left) {
                                leftLine = true;
                            }
                            if (!topLine && y == top) {
                                topLine = true;
                            }
                            if (!bottomLine && y == (bottom - 1)) {
                                bottomLine = true;
                            }
                            list.add(new Point(x, y));
                        }
                    }
                }
                if (rect.height >= maxHeight) {
                    topLine = false;
                    bottomLine = false;
                }
                if (rect.width >= maxWidth) {
                    leftLine = false;
                    rightLine = false;
                }
            }
            if (rightLine) {
                getIncreaseRect(rect, rectR, direction, spaceing, height, width);
                left = rectR.x;
                top = rectR.y;
                right = left + rectR.width;
                bottom = top + rectR.height;
                rightLine = false;
                // The loop advances left itself, so afterwards left equals right; every branch
                // reassigns left before using it again.
                for (; left < right; left++) {
                    for (int y = top; y < bottom; y++) {
                        temp = pixels[y][left];
                        if (temp >= start && temp <= end) {
                            if (!topLine && y == top) {
                                topLine = true;
                            }
                            if (!rightLine && left == (right - 1)) {
                                rightLine = true;
                            }
                            if (!bottomLine && y == (bottom - 1)) {
                                bottomLine = true;
                            }
                            list.add(new Point(left, y));
                        }
                    }
                }
                if (rect.height >= maxHeight) {
                    topLine = false;
                    bottomLine = false;
                }
                if (rect.width >= maxWidth) {
                    leftLine = false;
                    rightLine = false;
                }
            }
        }
        return list;
    }

    // 从(x, y)开始向下跟踪黑色竖线，遇到连续超过lostLimit个非黑点时停止
    public static Point scanLineH(int[][] pixels, int x, int y) {
        // Follows a dark vertical stroke downward in a [y][x] array from (x, y). In each row where
        // the current column is not 0, the trace steps one column to a 0 neighbour, trying left
        // first, and otherwise counts a miss. With lostLimit 1 a second consecutive miss ends the
        // trace. Reaching the bottom returns the last row visited, and a miss-stop returns the row
        // of the second miss.
        int width = pixels[0].length;
        int height = pixels.length;
        int lastY = y;
        int lostP = 0;
        int lostLimit = 1;//连续丢失点的个数
        while (true) {
            if (y >= height) {
                y = lastY;
                break;
            }
            int[] row = pixels[y];
            if (row[x] != 0) {
                // x - 1 > 0 means column 0 is never stepped into, and x + 1 < width keeps the
                // right step inside the row.
                if (x - 1 > 0 && row[x - 1] == 0) {
                    lostP = 0;
                    x -= 1;
                } else if (x + 1 < width && row[x + 1] == 0) {
                    lostP = 0;
                    x += 1;
                } else if (++lostP > lostLimit) {
                    break;
                }
            } else {
                lostP = 0;
            }
            lastY = y;
            y++;
        }
        return new Point(x, y);
    }

    /**
     * Matches only color, with the default strip width of 3.
     */
    public static List<Point> scanColorZone(int[][] pixels, int color, Rect rect, int maxWidth, int maxHeight) {
        return scanColorZone(pixels, color, color, rect, maxWidth, maxHeight, 3);
    }

    /**
     * A single value with a caller-chosen strip width. blackCount, checkNumIsOne and
     * findOptionFourCorners use it with value 0 to list black pixels.
     */
    public static List<Point> scanColorZone(int[][] pixels, int start, Rect rect, int maxWidth, int maxHeight, int spaceing) {
        return scanColorZone(pixels, start, start, rect, maxWidth, maxHeight, spaceing);
    }


    /**
     * A value range with the default strip width of 3.
     */
    public static List<Point> scanColorZone(int[][] pixels, int start, int end, Rect rect, int maxWidth, int maxHeight) {
        return scanColorZone(pixels, start, end, rect, maxWidth, maxHeight, 3);
    }

    /**
     * 连通区域
     *
     * @param pixels
     * @param start  最小颜色值
     * @param end    最大颜色值
     * @param rect
     * @return
     */
    public static List<Point> scanColorZone(int[][] pixels, int start, int end, Rect rect, int maxWidth, int maxHeight, int spaceing) {
        // Connected-area growth on a [y][x] array in the getPixels3 layout; otherwise the same
        // algorithm as scanColor. rect grows in place. Example: with rect (10,10,5,5) and spaceing
        // 3, a match at y = 10 raises topLine. The next pass scans rows 7 to 9 over columns 10 to
        // 14, and rect becomes (10,7,5,8).
        List<Point> list = new ArrayList<>();
        // The names are swapped as in scanColorZoneSingle: height counts columns and width counts
        // rows, and the swapped argument order to getIncreaseRect keeps the clipping correct.
        int height = pixels[0].length;
        int width = pixels.length;
        Rect rectR = new Rect();
        getIncreaseRect(rect, rectR, 0, spaceing, height, width);
        int left = rectR.x, top = rectR.y, right = left + rectR.width, bottom = top + rectR.height;
        boolean topLine = false, bottomLine = false, leftLine = false, rightLine = false;
        int temp;
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                temp = pixels[y][x];
                if (temp >= start && temp <= end) {
                    if (!leftLine && x == left) {
                        leftLine = true;
                    }
                    if (!topLine && y == top) {
                        topLine = true;
                    }
                    if (!rightLine && x == right - 1) {
                        rightLine = true;
                    }
                    if (!bottomLine && y == bottom - 1) {
                        bottomLine = true;
                    }
                    list.add(new Point(x, y));
                }
            }
        }
        // The limits are checked against the grown rect, not against the strip just scanned.
        if (rect.height >= maxHeight) {
            topLine = false;
            bottomLine = false;
        }
        if (rect.width >= maxWidth) {
            leftLine = false;
            rightLine = false;
        }
        // Each pass handles top, bottom, left and right in turn and ends when no flag remains.
        while (bottomLine || leftLine || rightLine || topLine) {
            if (topLine) {
                //向上扩展
                getIncreaseRect(rect, rectR, 1, spaceing, height, width);
                left = rectR.x;
                top = rectR.y;
                right = left + rectR.width;
                bottom = top + rectR.height;
                topLine = false;
                for (int x = left; x < right; x++) {
                    for (int y = top; y < bottom; y++) {
                        temp = pixels[y][x];
                        if (temp >= start && temp <= end) {
                            if (!leftLine && x == left) {
                                leftLine = true;
                            }
                            // Upward growth stops once a strip reaches row 0.
                            if (!topLine && y == top && y != 0) {
                                topLine = true;
                            }
                            if (!rightLine && x == right - 1) {
                                rightLine = true;
                            }
                            list.add(new Point(x, y));
                        }
                    }
                }
                if (rect.height >= maxHeight) {
                    topLine = false;
                    bottomLine = false;
                }
                if (rect.width >= maxWidth) {
                    leftLine = false;
                    rightLine = false;
                }
            }
            if (bottomLine) {
                getIncreaseRect(rect, rectR, 2, spaceing, height, width);
                left = rectR.x;
                top = rectR.y;
                right = left + rectR.width;
                bottom = top + rectR.height;
                bottomLine = false;
                for (int x = left; x < right; x++) {
                    for (int y = top; y < bottom; y++) {
                        temp = pixels[y][x];
                        if (temp >= start && temp <= end) {
                            if (!leftLine && x == left) {
                                leftLine = true;
                            }
                            if (!rightLine && x == (right - 1)) {
                                rightLine = true;
                            }
                            if (!bottomLine && y == bottom - 1) {
                                bottomLine = true;
                            }
                            list.add(new Point(x, y));
                        }
                    }
                }
                if (rect.height >= maxHeight) {
                    topLine = false;
                    bottomLine = false;
                }
                if (rect.width >= maxWidth) {
                    leftLine = false;
                    rightLine = false;
                }
            }
            if (leftLine) {
                getIncreaseRect(rect, rectR, 3, spaceing, height, width);
                left = rectR.x;
                top = rectR.y;
                right = left + rectR.width;
                bottom = top + rectR.height;
                leftLine = false;
                for (int x = left; x < right; x++) {
                    for (int y = top; y < bottom; y++) {
                        temp = pixels[y][x];
                        if (temp >= start && temp <= end) {
                            if (!leftLine && x == left) {
                                leftLine = true;
                            }
                            if (!topLine && y == top) {
                                topLine = true;
                            }
                            if (!bottomLine && y == (bottom - 1)) {
                                bottomLine = true;
                            }
                            list.add(new Point(x, y));
                        }
                    }
                }
                if (rect.height >= maxHeight) {
                    topLine = false;
                    bottomLine = false;
                }
                if (rect.width >= maxWidth) {
                    leftLine = false;
                    rightLine = false;
                }
            }
            if (rightLine) {
                getIncreaseRect(rect, rectR, 4, spaceing, height, width);
                left = rectR.x;
                top = rectR.y;
                right = left + rectR.width;
                bottom = top + rectR.height;
                rightLine = false;
                // As in scanColorZoneSingle, left serves as the loop variable and is reassigned
                // before its next use.
                for (; left < right; left++) {
                    for (int y = top; y < bottom; y++) {
                        temp = pixels[y][left];
                        if (temp >= start && temp <= end) {
                            if (!topLine && y == top) {
                                topLine = true;
                            }
                            if (!rightLine && left == (right - 1)) {
                                rightLine = true;
                            }
                            if (!bottomLine && y == (bottom - 1)) {
                                bottomLine = true;
                            }
                            list.add(new Point(left, y));
                        }
                    }
                }
                if (rect.height >= maxHeight) {
                    topLine = false;
                    bottomLine = false;
                }
                if (rect.width >= maxWidth) {
                    leftLine = false;
                    rightLine = false;
                }
            }
        }
        return list;
    }

    // direction 0 源  1 上 2 下 3 左 4 右
    public static void getIncreaseRect(Rect parent, Rect target, int direction, int step, int width, int height) {
        // Turns parent into the next area to scan. Direction 0 copies parent into target, and 1 to
        // 4 put a step-wide strip just above, below, left of or right of parent into target and
        // enlarge parent to include it. parent grows even when the strip is later clipped away, so
        // its size keeps rising toward the caller's limits.
        if (direction == 0) {//源
            target.x = parent.x;
            target.y = parent.y;
            target.width = parent.width;
            target.height = parent.height;
        } else if (direction == 1) {//向上
            int y = parent.y;
            // The upward step is shortened so the strip never starts above row 0: parent.y 2 with
            // step 3 gives a 2-row strip over rows 0 and 1, and parent.y becomes 0.
            if (y - step <= 0) {
                step = y;
            }
            target.x = parent.x;
            target.y = y - step;
            target.height = step;
            target.width = parent.width;
            // parent keeps its bottom edge and grows upward by the strip height.
            parent.y -= step;
            parent.height += step;
        } else if (direction == 2) {//向下
            target.x = parent.x;
            target.y = parent.y + parent.height;
            target.height = step;
            target.width = parent.width;
            // For downward growth only the height grows, because the top edge stays where it is.
            parent.height += step;
        } else if (direction == 3) {//向左
            target.x = parent.x - step;
            target.y = parent.y;
            target.height = parent.height;
            target.width = step;
            parent.x -= step;
            parent.width += step;
        } else if (direction == 4) {//向右
            target.x = parent.x + parent.width;
            target.y = parent.y;
            target.height = parent.height;
            target.width = step;
            parent.width += step;
        }
        // width and height are the bounds the strip is clipped to. A strip that runs past the edge
        // is cut short: with width 100, target.x 98 and step 3, target.width becomes 2. A strip
        // starting at the edge ends with zero width or height and scans nothing.
        target.x = Math.min(target.x, width);
        target.x = Math.max(target.x, 0);
        target.y = Math.min(target.y, height);
        target.y = Math.max(target.y, 0);
        if (target.x + target.width > width) {
            target.width = width - target.x;
        }
        if (target.y + target.height > height) {
            target.height = height - target.y;
        }
    }
}
