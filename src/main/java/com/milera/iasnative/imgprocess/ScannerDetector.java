/*
 * Finds the outline of an answer card in an OpenCV image and reads its QR code with ZXing results.
 * find() shrinks, grays, blurs and adaptively thresholds the input, stores the binary result in
 * mMat, and passes a single-channel clone to findFourCornersByLine. That method turns short dark
 * pixel runs near each border into four edge lines, intersects them into corners, and draws marks
 * on mMat. mMat is the state every public method shares: getCard returns it and scanQRCode crops
 * it, so calling find first changes what those see. scanQRCode tries crop regions for two layouts,
 * in an order chosen by the constructor's type.
 */
package com.milera.iasnative.imgprocess;

import com.google.zxing.Result;
import com.milera.iasnative.Config;
import com.milera.iasnative.image.Image;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class ScannerDetector {

    /**
     * Values for the constructor's type; scanQRCode checks only for KE_TANG and handles every
     * other value like XUE_TANG.
     */
    public static final int KE_TANG = 1;
    public static final int XUE_TANG = 2;

    /**
     * Layout order set in the constructor: KE_TANG makes scanQRCode try scanKTQRCode before
     * scanXTQRCode.
     */
    private int from;

    private Image mImage;


    public static final Size CARD_SIZE_A3 = new Size(1200, 1700);
    public static final Size CARD_SIZE_A4 = new Size(800, 1200);

    public static final int CARD_TYPE_UNKNOWN = 0;
    public static final int CARD_TYPE_A3 = 1;
    public static final int CARD_TYPE_A4 = 2;

    private int deviceType = 1;

    /**
     * Working image shared by all methods: the caller's Mat until find replaces it with the
     * thresholded copy, which findFourCornersByLine then converts to BGRA and draws on.
     */
    private Mat mMat;
    /**
     * Black-pixel counts per corner, read by isCard and overturnCorrection; overturnCorrection
     * needs at least two entries.
     */
    private List<Integer> corners = new ArrayList<>();

    /**
     * mat becomes the working image that find later replaces; type sets the scan order used by
     * scanQRCode.
     */
    public ScannerDetector(Mat mat, Image image, int type) {
        mImage = image;
        mMat = mat;
        this.from = type;
    }

    /**
     * Expects points ordered top-left, top-right, bottom-right, bottom-left, as
     * findFourCornersByLine returns them; each crop is offset so its square lies inside the card
     * at that corner.
     */
    private int checkCardType(Mat mat, List<Point> points) {
        boolean isHorizontal = ImgProcess.isHorizontal(points);
        int d1 = (int) ImgProcess.pointDistance(points.get(0), points.get(3));
        int d2 = (int) ImgProcess.pointDistance(points.get(1), points.get(2));
        int d3 = (int) ImgProcess.pointDistance(points.get(0), points.get(1));
        int d4 = (int) ImgProcess.pointDistance(points.get(2), points.get(3));
        // d1 and d2 are the left and right sides, d3 and d4 the top and bottom; with an average
        // side of 800 the sample square is 20 pixels wide.
        int avgWidth = (d1 + d2 + d3 + d4) / 4;
        int width = (int) (avgWidth * 0.025);
        System.out.println("width=" + width);
        Point p1 = points.get(0);
        Point p2 = points.get(1);
        Point p3 = points.get(2);
        Point p4 = points.get(3);
        Mat mat1 = ImgProcess.cropBitmap(mat, (int) p1.x, (int) p1.y, width, width);
        Mat mat2 = ImgProcess.cropBitmap(mat, (int) p2.x - width, (int) p2.y, width, width);
        Mat mat3 = ImgProcess.cropBitmap(mat, (int) p3.x - width, (int) p3.y - width, width, width);
        Mat mat4 = ImgProcess.cropBitmap(mat, (int) p4.x, (int) p4.y - width, width, width);

        ImgProcess.gamma(mat1);
        ImgProcess.gamma(mat2);
        ImgProcess.gamma(mat3);
        ImgProcess.gamma(mat4);
        List<Integer> blackList = new ArrayList<>();
         int b1=ImgProcess.blackCount(mat1);
         int b2=ImgProcess.blackCount(mat2);
        int b3=ImgProcess.blackCount(mat3);
        int b4=ImgProcess.blackCount(mat4);
        blackList.add(b1);
        blackList.add(b2);
        blackList.add(b3);
        blackList.add(b4);
        // getMax starts from 0, so if no square has any black pixels maxCount is 0, the first test
        // below matches, and the card is called A3.
        int maxCount = getMax(blackList);
        int type = CARD_TYPE_UNKNOWN;
        // A3 is chosen when the darkest square lies on one diagonal: top-left or bottom-right for
        // a horizontal card, top-right or bottom-left otherwise; ties are settled by the order of
        // the tests.
        if (isHorizontal) {
            if (blackList.get(0) == maxCount || blackList.get(2) == maxCount) {
                System.out.println("A3答题卡");
                type = CARD_TYPE_A3;
            } else {
                System.out.println("A4答题卡");
                type = CARD_TYPE_A4;
            }
        } else {
            if (blackList.get(1) == maxCount || blackList.get(3) == maxCount) {
                System.out.println("A3答题卡");
                type = CARD_TYPE_A3;
            } else {
                System.out.println("A4答题卡");
                type = CARD_TYPE_A4;
            }
        }
        return type;
    }

    /**
     * Scalar(255, 0, 0) is blue in the BGRA image that findFourCornersByLine makes of mMat before
     * drawing.
     */
    private void circle(Point point) {
        Imgproc.circle(mMat, point, 1, new Scalar(255, 0, 0), 1);
    }



    /**
     * Returns black counts for distance-sized squares at the image's own corners, ordered
     * top-left, top-right, bottom-right, bottom-left, each passed through gamma first.
     */
    private List<Integer> getCornersBlackCount(Mat mat, int distance) {
        List<Integer> list = new ArrayList<>();


        Mat cornerA = ImgProcess.cropBitmap(mat, 0, 0, distance, distance);
        Mat cornerB = ImgProcess.cropBitmap(mat, mat.width() - distance, 0, distance, distance);
        Mat cornerC = ImgProcess.cropBitmap(mat, mat.width() - distance, mat.height() - distance, distance, distance);
        Mat cornerD = ImgProcess.cropBitmap(mat, 0, mat.height() - distance, distance, distance);
        ImgProcess.gamma(cornerA);
        ImgProcess.gamma(cornerB);
        ImgProcess.gamma(cornerC);
        ImgProcess.gamma(cornerD);
        list.add(ImgProcess.blackCount(cornerA));
        list.add(ImgProcess.blackCount(cornerB));
        list.add(ImgProcess.blackCount(cornerC));
        list.add(ImgProcess.blackCount(cornerD));

        return list;
    }

    // flag 0:起点均值坐标  1:终点均值坐标
    private Point[] getLinePoints(List<Line> lines, int average, int flag) {
        // Returns two points: the mean of the first average lines and the mean of the last average
        // lines, so for runs stored in scan order they sit near the two ends of the edge. If
        // average exceeds the list size it becomes size minus one: with 40 lines and average 60,
        // the first 39 and the last 39 are averaged, overlapping in the middle. A list of exactly
        // 60 keeps all 60.
        Point[] points = new Point[2];
        int ax = 0, ay = 0;
        if (average > lines.size()) {
            average = lines.size() - 1;
        }
        if (flag == 0) {
            for (int i = 0; i < average; i++) {
                Line line = lines.get(i);
                ax += line.startX;
                ay += line.startY;
            }
        } else {
            for (int i = 0; i < average; i++) {
                Line line = lines.get(i);
                ax += line.endX;
                ay += line.endY;
            }
        }
        // Sums are ints and the mean uses integer division, so each coordinate is truncated.
        points[0] = new Point(ax / average, ay / average);
        int bx = 0, by = 0;
        if (flag == 0) {
            for (int i = lines.size() - 1, count = 0; count < average; count++, i--) {
                Line line = lines.get(i);
                bx += line.startX;
                by += line.startY;
            }
        } else {
            for (int i = lines.size() - 1, count = 0; count < average; count++, i--) {
                Line line = lines.get(i);
                bx += line.endX;
                by += line.endY;
            }
        }
        points[1] = new Point(bx / average, by / average);
        return points;
    }

    /**
     * Largest value, never below 0: an empty list, or one holding only negatives, gives 0.
     */
    private int getMax(List<Integer> indexs) {
        int max = 0;
        for (int i = 0; i < indexs.size(); i++) {
            if (indexs.get(i) > max) {
                max = indexs.get(i);
            }
        }
        return max;
    }
//    判断找到的点是否正确, 即大于一个阈值
    private boolean isCard(int yz) {
        // Prints each count and returns true at the first one above yz; an empty corners list
        // gives false.
        for (int i = 0; i < corners.size(); i++) {
            System.out.println(corners.get(i));
            if (corners.get(i) > yz) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clusters runs into candidate edges. Direction 0, used for the vertical runs of the top and
     * bottom scans, admits a cluster only if its centerY is within 6 pixels of the run's;
     * direction 1, for the horizontal runs of the side scans, tests centerX instead. Among
     * admitted clusters the nearest by Manhattan distance wins, ties going to the cluster with
     * more lines; if none is admitted the run starts a new cluster.
     */
    private void handleLineClassify(List<LineClassify> list, Line line, int direction) {
        if (list.size() == 0) {
            list.add(new LineClassify(line));
            return;
        }
        LineClassify useLineClassify = null;
        int ly = line.centerY;
        int lx = line.centerX;
        if (direction == 0) {
            for (int i = 0; i < list.size(); i++) {
                LineClassify lineClassify = list.get(i);
                // A run centred at y=103 may join a cluster centred at y=98 (bias 5) but not one
                // at y=110 (bias 7).
                int twinsBias = Math.abs(ly - lineClassify.centerY);
                if (twinsBias > 6) {
                    continue;
                }
                if (useLineClassify == null) {
                    useLineClassify = lineClassify;
                } else {
                    int distance = Math.abs(lx - lineClassify.centerX) + Math.abs(ly - lineClassify.centerY);
                    int useDistance = Math.abs(lx - useLineClassify.centerX) + Math.abs(ly - useLineClassify.centerY);
                    if (distance < useDistance) {
                        useLineClassify = lineClassify;
                    } else if (distance == useDistance) {
                        if (lineClassify.lines.size() > useLineClassify.lines.size()) {
                            useLineClassify = lineClassify;
                        }
                    }
                }
            }
        } else {
            for (int i = 0; i < list.size(); i++) {
                LineClassify lineClassify = list.get(i);
                int twinsBias = Math.abs(lx - lineClassify.centerX);
                if (twinsBias > 6) {
                    continue;
                }
                if (useLineClassify == null) {
                    useLineClassify = lineClassify;
                } else {
                    int distance = Math.abs(lx - lineClassify.centerX) + Math.abs(ly - lineClassify.centerY);
                    int useDistance = Math.abs(lx - useLineClassify.centerX) + Math.abs(ly - useLineClassify.centerY);
                    if (distance < useDistance) {
                        useLineClassify = lineClassify;
                    } else if (distance == useDistance) {
                        if (lineClassify.lines.size() > useLineClassify.lines.size()) {
                            useLineClassify = lineClassify;
                        }
                    }
                }
            }
        }
        if (useLineClassify == null) {
            list.add(new LineClassify(line));
        } else {
            useLineClassify.addLine(line);
        }
    }
//      直接使用直线求交点
    private Point intersectPoint(Point p1, Point p2, Point p3, Point p4) {
        // Intersects the infinite line through p1 and p2 with the one through p3 and p4 by the
        // two-point determinant form, then floors both coordinates. Example: (0,0)-(10,0) and
        // (5,-5)-(5,5) give a denominator of -100 and the point (5,0). Parallel lines make the
        // denominator zero, and with doubles the result then comes out infinite or NaN rather than
        // throwing.
        double x1 = p1.x;
        double y1 = p1.y;
        double x2 = p2.x;
        double y2 = p2.y;
        double x3 = p3.x;
        double y3 = p3.y;
        double x4 = p4.x;
        double y4 = p4.y;
        double x = (x2 - x1) * (y3 - y4) - (x4 - x3) * (y1 - y2);//分母
        double x5 = ((y3 * x4 - x3 * y4) * (x2 - x1) - (y1 * x2 - x1 * y2) * (x4 - x3)) / x;
        double y5 = ((x2 * y1 - x1 * y2) * (y3 - y4) - (y3 * x4 - x3 * y4) * (y1 - y2)) / x;
        return new Point(Math.floor(x5), Math.floor(y5));
    }
//    计算图片的缩放系数
    public double calculateScale(double length) {
        // Scale that brings the shorter side of mMat to length, floored to two decimals: 900
        // against a 2448-pixel short side is 0.3676…, formatted as 0.36 and parsed back. Flooring
        // keeps the scaled short side at or just under length.
        double min = Math.min(mMat.width(), mMat.height());
        double scale = length / min;
        DecimalFormat df = new DecimalFormat();
        // Root-locale symbols keep a decimal point in the string that parseDouble reads.
        df.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.ROOT));
        df.setMaximumFractionDigits(2);
        df.setGroupingSize(0);
        df.setRoundingMode(RoundingMode.FLOOR);
        return Double.parseDouble(df.format(scale));
    }
//    直线检测查找角点
public Mat find() {
    // Returns null, changing nothing, when mMat is missing or either side is 500 pixels or less;
    // otherwise returns the blurred grayscale working copy, while mMat ends up as the thresholded
    // image with the marks drawn by findFourCornersByLine.
    long st = System.currentTimeMillis();
    if (mMat == null || mMat.width() <= 500 || mMat.height() <= 500) {
        return null;
    }
    Mat tm = new Mat();
    int targetLength = 900;
    // Config platforms 2 and 3 work at a 1000-pixel short side instead of 900.
    if (Config.platform == 2 || Config.platform == 3) {
        targetLength = 1000;
    }
    double scale = calculateScale(targetLength);
    // Only shrinks: a 600×800 input gives scale 1.5, so a full-size clone is used instead.
    if (scale < 1) {
        ImgProcess.scaleImage(mMat, tm, scale);
    } else {
        tm = mMat.clone();
    }
    Mat copyMat = new Mat();
    if (tm.channels() != 1) {
        Imgproc.cvtColor(tm, tm, Imgproc.COLOR_BGRA2GRAY, 1);
    }
    ImgProcess.blur(tm, 3);
    // Block size 45 and constant 12 set which pixels turn black; copyMat is the binary image the
    // corner search reads, with 0 as black.
    ImgProcess.adaptiveThreshold(tm, copyMat, 45, 12.0);
    System.out.println(tm.width() + "," + tm.height() + " 预处理耗时:" + (System.currentTimeMillis() - st));

    // From here mMat, and so getCard and scanQRCode, see the downscaled binary image instead of
    // the caller's Mat.
    mMat = copyMat;
    // The clone must be taken now: findFourCornersByLine converts mMat to four channels before it
    // reads pixels from this single-channel copy.
    Mat mat1 = copyMat.clone();
//    使用直线检测去找角点
    findFourCornersByLine(mat1);

    System.out.println("findFourCorners:" + (System.currentTimeMillis() - st));
    System.out.println("校正耗时:" + (System.currentTimeMillis() - st));
    return tm;
}

    public boolean findCard() {
        // True whenever the size check in find passes; the corners found do not affect it.
        return find() != null;
    }

    public Mat getCard() {
        return mMat;
    }

    private Mat overturnCorrection(Mat mat) {
        // Rotates 180 degrees when the largest count in corners is at index 0 or 1, and returns
        // the input unchanged otherwise.
        int maxCount = getMax(corners);
        int count0 = corners.get(0);
        int count1 = corners.get(1);
        if (count0 == maxCount || count1 == maxCount) {
            return ImgProcess.rotateBitmap(mat, 180);
        }
        return mat;
    }
//    判断是否是A3
    public boolean isA3(Mat mat) {
        // Compares 30-pixel squares two pixels in from the bottom-left and bottom-right corners
        // after gamma; A3 only when the left square has strictly more black pixels, so equal
        // counts mean A4.
        if (mat == null) {
            return false;
        }
        boolean a3 = false;

        Mat mat1 = ImgProcess.cropBitmap(mat, 2, mat.height() - 32, 30, 30);
        Mat mat2 = ImgProcess.cropBitmap(mat, mat.width() - 32, mat.height() - 32, 30, 30);
        ImgProcess.gamma(mat1);
        ImgProcess.gamma(mat2);
        int m1 = ImgProcess.blackCount(mat1);
        int m2 = ImgProcess.blackCount(mat2);
        if (m1 > m2) {
            a3 = true;
        }


        return a3;
    }

    public Result scanKTQRCode(Mat mat) {
        Result result = null;
        if (isA3(mat)) {
            System.out.println("isA3");
            // The A3 region is a strip at the top right: on a 1000×1400 image it starts at x=720,
            // y=10 and is 260 wide and 350 high, ending 20 pixels short of the right edge. It is
            // turned 270 degrees before scanning.
            int shortLength = (int) (mat.width() * 0.28);
            int shortHeight = (int) (mat.height() * 0.25);
            Rect rect = new Rect((int) (mat.width() * 0.72), 10, shortLength - 20, shortHeight);
            long st = System.currentTimeMillis();
            Mat mat1 = ImgProcess.cropBitmap(mat, rect);
            mat1 = ImgProcess.rotateBitmap(mat1, 270);
            result = mImage.scanQRCode(mat1);
            if (result != null) {
                return result;
            }
            // Each later attempt runs only when the one before found nothing: the crop doubled in
            // size, then a blurred and thresholded clone, then a gamma clone.
            mat1 = ImgProcess.scaleImage(mat1, 2);
            result = mImage.scanQRCode(mat1);
            System.out.println("耗时4:" + (System.currentTimeMillis() - st));
            if (result == null) {
                System.out.println("二值化后扫一次");
                Mat mat2 = mat1.clone();
                ImgProcess.blur(mat2, 3);
                ImgProcess.adaptiveThreshold(mat2, mat2, 43, 6.0);
                result = mImage.scanQRCode(mat2);
            }
            if (result == null) {
                Mat mat2 = mat1.clone();
                ImgProcess.gamma(mat2);
                result = mImage.scanQRCode(mat2);
            }
            if (result == null) {
                // strongBlack alters mat1 itself, so it comes after the attempts that work on
                // clones.
                ImgProcess.strongBlack(mat1, 70);
                result = mImage.scanQRCode(mat1);
            }
            if (result == null) {
                // Last attempt uses the A4 region at the upper left: on 1000×1400 it starts at
                // x=100, y=10 and is 450 by 238.
                rect = new Rect((int) (mat.width() * 0.1), 10, (int) (mat.width() * 0.45), (int) (mat.height() * 0.17));
                mat1 = ImgProcess.cropBitmap(mat, rect);
                mat1 = ImgProcess.scaleImage(mat1, 2);
                result = mImage.scanQRCode(mat1);
            }
        } else {
            System.out.println("isA4");
            // Same escalation with the regions swapped: the upper-left A4 strip first, thresholded
            // with block size 39 instead of 43, then the A3 strip, which here is scaled before it
            // is rotated.
            int shortLength = (int) (mat.width() * 0.45);
            int shortHeight = (int) (mat.height() * 0.17);
            Rect rect = new Rect((int) (mat.width() * 0.1), 10, shortLength, shortHeight);
            Mat mat1 = ImgProcess.cropBitmap(mat, rect);
            mat1 = ImgProcess.scaleImage(mat1, 2);
            result = mImage.scanQRCode(mat1);
            if (result == null) {
                System.out.println("二值化后扫一次");
                Mat mat2 = mat1.clone();
                ImgProcess.blur(mat2, 3);
                ImgProcess.adaptiveThreshold(mat2, mat2, 39, 6.0);
                result = mImage.scanQRCode(mat2);
            }
            if (result == null) {
                Mat mat2 = mat1.clone();
                ImgProcess.gamma(mat2);
                result = mImage.scanQRCode(mat2);
            }
            if (result == null) {
                ImgProcess.strongBlack(mat1, 70);
                result = mImage.scanQRCode(mat1);
            }
            if (result == null) {
                shortLength = (int) (mat.width() * 0.28);
                shortHeight = (int) (mat.height() * 0.25);
                Rect rect2 = new Rect((int) (mat.width() * 0.72), 10, shortLength - 20, shortHeight);
                Mat mat3 = ImgProcess.cropBitmap(mat, rect2);
                mat3 = ImgProcess.scaleImage(mat3, 2);
                mat3 = ImgProcess.rotateBitmap(mat3, 270);
                result = mImage.scanQRCode(mat3);
            }
        }
        return result;
    }

    public Result scanQRCode() {
        Result result = null;
        // Works on mMat, so after find it scans the downscaled binary image with its drawn marks.
        // KE_TANG tries the KT regions and falls back to the XT band; any other type uses the
        // reverse order.
        if (from == KE_TANG) {
            result = scanKTQRCode(mMat);
            if (result == null) {
                result = scanXTQRCode(mMat);

            }
        } else {
            result = scanXTQRCode(mMat);
            if (result == null) {
                result = scanKTQRCode(mMat);
            }
        }
        return result;
    }

    //获取二维码
    public Result scanXTQRCode(Mat mat) {
        // One band only: the left 60 percent of the bottom 20 percent, on 1000×1400 the rect (0,
        // 1120, 600, 280).
        Mat mat1 = ImgProcess.cropBitmap(mat, new Rect(0, (int) (mat.height() * 0.8), (int) (mat.width() * 0.6), (int) (mat.height() * 0.2)));
        return mImage.scanQRCode(mat1);
    }

    public void setDeviceType(int type) {
        deviceType = type;
    }

    private void circle(Point[] points) {
        if (points == null) {
            return;
        }
        for (int i = 0; i < points.length; i++) {
            // Thickness 5 draws these averaged points larger than the single corner marks from
            // circle(Point).
            Imgproc.circle(mMat, points[i], 1, new Scalar(255, 0, 0), 5);
        }
    }
//    找4个角
    public List<Point> findFourCornersByLine(Mat mat) {
        // Reads pixels from mat, where 0 is black, and draws on mMat; mat must be single-channel
        // and separate from mMat, because mMat is converted to BGRA first for coloured marks.
        // Returns the corners top-left, top-right, bottom-right, bottom-left, or an empty list as
        // soon as an edge yields no cluster or one with fewer than two runs.
        Imgproc.cvtColor(mMat, mMat, Imgproc.COLOR_GRAY2BGRA, 4);
        long st = System.currentTimeMillis();
        System.out.println("findFourCornersByLine");
        List<Point> points = new ArrayList<>();
        int min = 10;
        List<LineClassify> list = new ArrayList<>();
        // pixles is indexed [x][y]: the loops below use the first index for columns.
        int[][] pixles = ImgProcess.getPixels(mat);
        int width = mat.width();
        int height = mat.height();
        int l = 0, t = 0, b = 0, r = 0;
        // A 15-pixel margin (min * 3 / 2) is left out of every border scan.
        int maxX = width - min * 3 / 2;
        int maxY = height - min * 3 / 2;
//                从左到右扫描
        for (int i = min * 3 / 2; i < maxX; i++) {
            // l is the first column from the left whose black pixels number under 20 percent of
            // the height, so a dark band along the border is skipped; if none qualifies l stays 0.
            int count = 0;
            for (int j = min * 3 / 2; j < maxY; j++) {
                if (pixles[i][j] == 0) {
                    count++;
                }
            }
            if (count < height * 0.2) {
                l = i;
                break;
            }
        }
        // col, 72 percent across, bounds the right-hand scans; if no column qualifies r stays 0,
        // the top-edge loop then covers no columns, and the method returns an empty list.
        int col = (int) (width * 0.72);
        //从右到左扫描
        for (int i = maxX; i > col; i--) {
            int count = 0;
            for (int j = min * 3 / 2; j < maxY; j++) {
                if (pixles[i][j] == 0) {
                    count++;
                }
            }
            if (count < height * 0.2) {
                r = i;
                break;
            }
        }
        //从上到下扫描
        for (int i = min * 3 / 2; i < maxY; i++) {
            // t and b come from rows counted only between col and maxX, the right-hand part of the
            // image, yet compared against 20 percent of the full width.
            int count = 0;
            for (int j = col; j < maxX; j++) {
                if (pixles[j][i] == 0) {
                    count++;
                }
            }
            if (count < width * 0.2) {
                t = i;
                break;
            }
        }
        //从下到上扫描
        for (int i = maxY; i > min * 3 / 2; i--) {
            int count = 0;
            for (int j = col; j < maxX; j++) {
                if (pixles[j][i] == 0) {
                    count++;
                }
            }
            if (count < width * 0.2) {
                b = i;
                break;
            }
        }
//                 上边线
        int endY = (int) (height * 0.28);
        // For each column, walks down from t to 28 percent of the height looking for dark runs of
        // 4 to 11 pixels; each becomes a vertical Line from its first to its last dark pixel, and
        // a run still open at endY is dropped. After six runs in one column two extra columns are
        // skipped, so the scan moves three columns ahead.
        for (int i = l; i < r; i++) {
            int runStart = 0;
            int count = 0;
            int found = 0;
            for (int j = t; j < endY; j++) {
                if (pixles[i][j] == 0) {
                    if (count == 0) {
                        runStart = j;
                    }
                    count++;
                } else {
                    if (count > 3 && count < 12) {
                        handleLineClassify(list, new Line(i, runStart, i, j - 1), 0);
                        found++;
                        if (found >= 6) {
                            i += 2;
                            break;
                        }
                    }
                    count = 0;
                }
            }
        }
        if (list.size() == 0) {
            return points;
        }
        int maxSize = 0;
        int maxIndex = 0;
        // The edge is the cluster with the most runs; ties keep the earliest cluster.
        for (int i = 0; i < list.size(); i++) {
            LineClassify classify = list.get(i);
            if (classify.lines.size() > maxSize) {
                maxSize = classify.lines.size();
                maxIndex = i;
            }
        }
        List<Line> arr = list.get(maxIndex).lines;
        // A single line gives no direction, and getLinePoints would average over zero lines.
        if (arr.size() < 2) return points;
        // Runs were added column by column from the left, so these are the mean uppermost dark
        // pixels of the cluster's leftmost and rightmost runs.
        Point[] topPoints = getLinePoints(arr, 60, 0);
        circle(topPoints);
        // The list is reused for the next edge.
        list.clear();
//                 下边线
        endY = (int) (height * 0.72);
        // Mirrors the top scan, walking up from b to 72 percent of the height; the first dark
        // pixel met is the lowest and is kept as runStart.
        for (int i = l; i < r; i++) {
            int runStart = 0;
            int count = 0;
            int found = 0;
            for (int j = b; j > endY; j--) {
                if (pixles[i][j] == 0) {
                    if (count == 0) {
                        runStart = j;
                    }
                    count++;
                } else {
                    if (count > 3 && count < 12) {
                        handleLineClassify(list, new Line(i, j - 1, i, runStart), 0);
                        found++;
                        if (found >= 6) {
                            i += 2;
                            break;
                        }
                    }
                    count = 0;
                }
            }
        }
        if (list.size() == 0) {
            return points;
        }
        maxSize = 0;
        maxIndex = 0;
        for (int i = 0; i < list.size(); i++) {
            LineClassify classify = list.get(i);
            if (classify.lines.size() > maxSize) {
                maxSize = classify.lines.size();
                maxIndex = i;
            }
        }
        arr = list.get(maxIndex).lines;
        if (arr.size() < 2) return points;
        // Flag 1 takes end points, which here hold runStart, the lowest dark pixel of each run,
        // so again the outer side.
        Point[] bottomPoints = getLinePoints(arr, 60, 1);
        circle(bottomPoints);
        list.clear();
//                 左边线
        endY = (int) (width * 0.28);
        // Rows from t to b, scanning right from l to 28 percent of the width, with endY now an x
        // limit; runs become horizontal Lines clustered by centerX.
        for (int i = t; i < b; i++) {
            int runStart = 0;
            int count = 0;
            int found = 0;
            for (int j = l; j < endY; j++) {
                if (pixles[j][i] == 0) {
                    if (count == 0) {
                        runStart = j;
                    }
                    count++;
                } else {
                    if (count > 3 && count < 12) {
                        handleLineClassify(list, new Line(runStart, i, j - 1, i), 1);
                        found++;
                        if (found >= 6) {
                            i += 2;
                            break;
                        }
                    }
                    count = 0;
                }
            }
        }
        if (list.size() == 0) {
            return points;
        }
        maxSize = 0;
        maxIndex = 0;
        for (int i = 0; i < list.size(); i++) {
            LineClassify classify = list.get(i);
            if (classify.lines.size() > maxSize) {
                maxSize = classify.lines.size();
                maxIndex = i;
            }
        }
        arr = list.get(maxIndex).lines;
        if (arr.size() < 2) return points;
        // Start x is runStart, the leftmost dark pixel of each run.
        Point[] leftPoints = getLinePoints(arr, 60, 0);
        circle(leftPoints);
        list.clear();
//                 右边线
        for (int i = t; i < b; i++) {
            // Rows from t to b, scanning left from r down to col; the first dark pixel met, the
            // rightmost, becomes the Line's end.
            int runStart = 0;
            int count = 0;
            int found = 0;
            for (int j = r; j > col; j--) {
                if (pixles[j][i] == 0) {
                    if (count == 0) {
                        runStart = j;
                    }
                    count++;
                } else {
                    if (count > 3 && count < 12) {
                        handleLineClassify(list, new Line(j - 1, i, runStart, i), 1);
                        found++;
                        if (found >= 6) {
                            i += 2;
                            break;
                        }
                    }
                    count = 0;
                }
            }
        }
        if (list.size() == 0) {
            return points;
        }
        maxSize = 0;
        maxIndex = 0;
        for (int i = 0; i < list.size(); i++) {
            LineClassify classify = list.get(i);
            if (classify.lines.size() > maxSize) {
                maxSize = classify.lines.size();
                maxIndex = i;
            }
        }
        arr = list.get(maxIndex).lines;
        if (arr.size() < 2) return points;
        // End x is runStart, the rightmost dark pixel of each run.
        Point[] rightPoints = getLinePoints(arr, 60, 1);
        circle(rightPoints);
        // Each corner pairs two edges, clockwise from top-left; each edge is the line through its
        // two averaged points.
        Point p1 = intersectPoint(topPoints[0], topPoints[1], leftPoints[0], leftPoints[1]);
        Point p2 = intersectPoint(topPoints[0], topPoints[1], rightPoints[0], rightPoints[1]);
        Point p3 = intersectPoint(rightPoints[0], rightPoints[1], bottomPoints[0], bottomPoints[1]);
        Point p4 = intersectPoint(leftPoints[0], leftPoints[1], bottomPoints[0], bottomPoints[1]);
        points.add(p1);
        points.add(p2);
        points.add(p3);
        points.add(p4);

        for (int i = 0; i < points.size(); i++) {
            circle(points.get(i));
        }
        System.out.println("耗时:" + (System.currentTimeMillis() - st));
        return points;
    }

    /**
     * A dark run as a segment along one axis; length and center are derived in the constructor.
     */
    private static class Line {
        public int startX, startY, endX, endY, length, centerY, centerX;

        /**
         * x1 equal to x2 means a vertical run: Line(40, 100, 40, 107) has length 7, centerY 103
         * and centerX 40. Otherwise the run is taken as horizontal at y1.
         */
        public Line(int x1, int y1, int x2, int y2) {
            startX = x1;
            startY = y1;
            endX = x2;
            endY = y2;
            if (x1 == x2) {
                length = y2 - y1;
                centerY = y1 + length / 2;
                centerX = x1;
            } else {
                length = x2 - x1;
                centerX = x1 + length / 2;
                centerY = y1;
            }
        }

        @Override
        public String toString() {
            return startX + "," + startY + " " + centerX + "," + centerY + " " + endX + "," + endY + " " + length;
        }
    }

    /**
     * A cluster of runs taken to lie on one edge, with a center that handleLineClassify measures
     * new runs against.
     */
    private static class LineClassify {
        public int centerX = 0, centerY = 0;
        public Line startLine;
        public List<Line> lines = new ArrayList<>();

        public LineClassify(Line line) {
            startLine = line;
            addLine(line);
        }

        /**
         * The center is a half-and-half blend, so recent runs weigh more than in a plain mean:
         * center (100, 50) plus a run centred at (104, 52) becomes (102, 51). A centerX of 0
         * counts as unset, so the next run replaces the center outright.
         */
        public void addLine(Line line) {
            lines.add(line);
            if (centerX > 0) {
                centerX = (line.centerX + centerX) / 2;
                centerY = (line.centerY + centerY) / 2;
            } else {
                centerX = line.centerX;
                centerY = line.centerY;
            }
        }
    }
}
