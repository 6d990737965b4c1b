/*
 * Locates a bordered card in the image held in mMat, warps it to a fixed 800x1200 or 1200x1700
 * card image, and reads a QR code from preset regions of the result. findCard drives the work.
 * find shrinks a grayscale, blurred, thresholded copy and looks for the card outline as nested
 * quadrilateral contours. If that fails it retries after an erode-dilate pass, and for deviceType
 * 3 it falls back to a run-length scan of the border lines, grouped by handleLineClassify into
 * LineClassify buckets. The four corners are then sorted, checked, scaled back to full resolution
 * and handed to ImgProcess.warpPerspective. findCard stores the warped card in mMat, so getCard
 * and scanQRCode see the corrected card only after it returns true; when isTest is set, the
 * drawing helpers mark points and regions on mMat and find returns that annotated image instead.
 */
package com.milera.iasnative.imgprocess;

import com.google.zxing.Result;
import com.milera.iasnative.Config;
import com.milera.iasnative.image.Image;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Holds one image per instance: find and findCard replace the constructor's Mat in place, so later
 * calls start from the last stored result.
 */
public class Detector {

    /**
     * Output sizes as OpenCV Size(width, height); both are portrait. find also treats an input of
     * exactly 800x1200 as an already warped card, and one of 1700x1200 as a warped card after a
     * 90-degree rotation.
     */
    public static final Size CARD_SIZE_A3 = new Size(1200, 1700);
    public static final Size CARD_SIZE_A4 = new Size(800, 1200);
    /**
     * Values returned by checkCardType, which itself returns only the A3 or A4 value; find picks
     * CARD_SIZE_A3 only for CARD_TYPE_A3 and CARD_SIZE_A4 otherwise.
     */
    public static final int CARD_TYPE_UNKNOWN = 0;
    public static final int CARD_TYPE_A3 = 1;
    public static final int CARD_TYPE_A4 = 2;

    /**
     * Working image: find reads it, and replaces it for a rotated 1700x1200 input and when isTest
     * is set. findCard replaces it with the warped card, and circle and rectangle draw on it.
     */
    private Mat mMat;

    private Image mImage;

    /**
     * Values compared against from in scanQRCode: KE_TANG tries scanKTQRCode first, and any other
     * value, XUE_TANG included, tries scanXTQRCode first.
     */
    public static final int KE_TANG = 1;
    public static final int XUE_TANG = 2;
    private int from;

    /**
     * Only the value 3 changes behaviour. It raises the minimum contour area in findFourCorners
     * from 20% to 50% of the image, enlarges the kernel in findFourCornersEnhance, enables the
     * border line scan fallback and adds checkCardLine and checkDegree to find.
     */
    private int deviceType = 1;

    /**
     * Black counts of the four 30-pixel corner patches of the warped card, in top-left, top-right,
     * bottom-right, bottom-left order; findCard fills it before isCard and overturnCorrection read
     * it.
     */
    private List<Integer> corners = new ArrayList<>();
    /**
     * Set by find when the input already has a card size, so findCard skips the corner check and
     * the 180-degree flip for such images.
     */
    private boolean isPureCard = false;

    /**
     * When true, find returns the thresholded image with marked points instead of a warped card,
     * and the drawing helpers paint onto mMat; when false they draw nothing.
     */
    private boolean isTest = false;


    public Detector(Mat mat, Image image,int from) {
        mImage = image;
        mMat = mat;
        this.from = from;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * Solves the law of cosines, b² = a² + c² − 2ac·cos(angle), for the angle between sides a and
     * c. Example: a = 3, b = 5, c = 4 gives (25 − 9 − 16) / (−24) = 0, and acos(0) = 90 degrees.
     * Math.acos returns NaN for arguments outside −1 to 1, which happens when the three lengths
     * cannot form a triangle.
     */
    private double degree(int a, int b, int c) {
        // 余弦定理求a、c两边的夹角，b为该角的对边
        double angle = Math.toDegrees(Math.acos((b * b - a * a - c * c) * 1.0 / (a * -2 * c)));
        System.out.println(angle);
        return angle;
    }

    /**
     * Returns the factor that brings the shorter image side down to scale, floored to two decimals
     * so the scaled shorter side is at most the target. Example: a 2448x3264 image with scale 900
     * gives 900 / 2448 = 0.3676, which is formatted as "0.36" and parsed back to 0.36. A shorter
     * side below scale gives a value above 1, which find treats as no scaling.
     */
    public double calculateScale(double scale) {
        int width = mMat.width();
        int height = mMat.height();

        double m = Math.min(width, height);
        double result = scale / m;
        DecimalFormat df = new DecimalFormat();
        // Root-locale symbols keep a decimal point in the string that parseDouble reads.
        df.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.ROOT));
        df.setMaximumFractionDigits(2);
        // Grouping size 0 keeps separators out of the integer part, so parseDouble never meets
        // one.
        df.setGroupingSize(0);
        // FLOOR truncates toward smaller values: 0.679 becomes 0.67, not 0.68.
        df.setRoundingMode(RoundingMode.FLOOR);
        return Double.parseDouble(df.format(result));
    }

    /**
     * Returns the warped card at CARD_SIZE_A3 or CARD_SIZE_A4, the input itself when it already
     * has a card size, the annotated image when isTest is set, or null when the image is too small
     * or no four corners pass the checks. Detection runs on a shrunken copy; only the final
     * corners are divided by the scale and applied to the full-resolution mMat.
     */
    public Mat find() {
        long startTime = System.currentTimeMillis();
        double scale = 1;
        if (mMat == null) return null;

        // 过滤掉太小的图片
        if (mMat.width() <= 500 || mMat.height() <= 500) return null;

        // A 1700x1200 landscape input is taken as an already warped A3 card and turned upright to
        // 1200x1700; mMat is replaced before it is returned.
        if (mMat.width() == 1700 && mMat.height() == 1200) {
            mMat = ImgProcess.rotateBitmap(mMat, 90);
            isPureCard = true;
            return mMat;
        }

        // An 800x1200 input is taken as an already warped A4 card and returned unchanged.
        if (mMat.width() == 800 && mMat.height() == 1200) {
            isPureCard = true;
            return mMat;
        }

        Mat mat = new Mat();

        // Target length for the shorter side of the working copy; Config.platform values 2 and 3
        // use 1000 instead of 900.
        int MAX_LIMIT = 900;

        // 平台为2或3时以1000为基准缩放
        if (Config.platform == 2 || Config.platform == 3) {
            MAX_LIMIT = 1000;
        }

        // Example: a 2448x3264 photo with the 900 target gives 0.36, so the working copy is about
        // 881x1175 pixels.
        scale = calculateScale(MAX_LIMIT);

        // 缩放到固定大小，提高速率
        if (scale < 1) {
            ImgProcess.scaleImage(mMat, mat, scale);
        } else {
            // The clone keeps the in-place gray conversion and blur off mMat, and forcing scale to
            // 1 makes the later division of corner coordinates a no-op.
            mat = mMat.clone();
            scale = 1;
        }
        Mat source = new Mat();

        // Single-channel input is left as is; anything else is converted in place from BGRA to
        // gray before blurring.
        if (mat.channels() != 1)
            Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGRA2GRAY, 1);
        ImgProcess.blur(mat, 3);

        double c = 12;
        // 二值化，将图片完全变黑白灰，因不需要彩色图，方便后续处理
        ImgProcess.adaptiveThreshold(mat, source, 39, c);
        System.out.println(mat.width()+","+mat.height()+" 预处理耗时:"+(System.currentTimeMillis()-startTime));

        // source stays untouched for the fallbacks below, each of which receives its own clone, so
        // the contour search works on a copy.
        Mat temp = source.clone();
        // 查找试卷的四个角点

        List<Point> validPoints = findFourCorners(temp, deviceType);

        // The contour search gave no quadrilateral here. Only deviceType 3 tries the border line
        // scan at this point; other types go straight to the enhanced retry further down.
        if (validPoints.size() != 4) {

            if (deviceType == 3) {
                // 处理有毛边的边框轮扩
                System.out.println("边框断裂1");
                // When isTest is set, mMat is swapped for a colour copy of the thresholded image
                // so the marks drawn later are visible on it.
                if (isTest) {
                    mMat = source.clone();
                    Imgproc.cvtColor(mMat, mMat, Imgproc.COLOR_GRAY2BGRA, 4);
                }
                // Returns the four border intersections in top-left, top-right, bottom-right,
                // bottom-left order, or an empty list when any side is not found or a corner lies
                // outside the image.
                validPoints = findFourCornersByLine(source.clone());
                // 第一次基础识别出四个角，确保顺时针排序
                if (validPoints.size() == 4) {

                    validPoints = ImgProcess.sortFourCorners(validPoints);
                    // 再次根据边框角点附近的内容区域确定角点
                    List<Point> points = new CornerFind(mMat).findFourCornersByCorners(source.clone(), validPoints);

                    circle(points);
                    System.out.println("新角:" + points.size());
                    if (points.size() == 4) {
                        validPoints = points;
                    }
                }
                if (isTest) {
                    circle(validPoints);
                    return mMat;
                }
            }
        } else {
            // The contour points come in outline order, so consecutive indices are adjacent
            // corners, which is all the side-ratio test needs before sorting. A failed ratio
            // triggers the erode-dilate retry, whose result may have fewer than four points.
            if (!checkCardByRectRate(validPoints)) {
                System.out.println("不符合比例,可能边框断裂");
                // 再找一次边框
                validPoints = findFourCornersEnhance(source.clone());
            }
            if (isTest) {
                mMat = source.clone();
                Imgproc.cvtColor(mMat, mMat, Imgproc.COLOR_GRAY2BGRA, 4);
            }
            if (validPoints.size() == 4) {
                circle(validPoints);

                // Sorting puts the corners in the clockwise order starting top-left that
                // checkCardType, checkCardLine and checkDegree index by position.
                validPoints = ImgProcess.sortFourCorners(validPoints);
                // 再次根据边框角点附近的内容区域确定角点
                List<Point> points = new CornerFind(mMat).findFourCornersByCorners(source.clone(), validPoints);
                circle(points);
                if (points.size() == 4) {
                    validPoints = points;
                }
            } else {
                // The ratio retry did not give four points; deviceType 3 tries the line scan, and
                // an empty result still gets the enhanced retry below.
                if (deviceType == 3) {
                    System.out.println("边框断裂2");
                    // 处理有毛边的边框轮扩
                    validPoints = findFourCornersByLine(source.clone());
                }
            }

        }

        System.out.println("findFourCorners:" + (System.currentTimeMillis() - startTime));
        // Last attempt for every path that still lacks four corners, including a line scan that
        // returned nothing.
        if (validPoints.size() != 4) {
            validPoints = findFourCornersEnhance(source.clone());
            System.out.println("findFourCorners2:" + (System.currentTimeMillis() - startTime));
        }
        if (validPoints.size() == 4) {
            // Sorted again because points from the enhanced retry or the line scan may arrive in
            // another order.
            validPoints = ImgProcess.sortFourCorners(validPoints);

            // deviceType 3 also rejects quadrilaterals whose opposite sides differ too much or
            // whose opposite angles do not sum to about 180 degrees.
            if(deviceType == 3){
                // 校验边框
                boolean b = checkCardLine(validPoints);
                if(!b){
                    System.out.println("不符合比例,边框识别失败");
                    return null;
                }
                b = checkDegree(validPoints);
                if(!b){
                    System.out.println("角度不符合比例,边框识别失败");
                    return null;
                }
            }
            // Card type is judged on the shrunken gray copy, whose coordinates still match
            // validPoints because the scaling back happens afterwards.
            int cardType = checkCardType(mat, validPoints);
            if (isTest) {
                circle(validPoints);
                return mMat;
            } else {

                Size size;

                if (cardType == CARD_TYPE_A3) {
                    size = CARD_SIZE_A3;
                } else {
                    size = CARD_SIZE_A4;
                }

                // Maps corners back to full resolution in place. Example: scale 0.36 and x = 300
                // give 300 / 0.36 = 833.3, rounded to 833.
                for (int i = 0; i < validPoints.size(); i++) {
                    Point point = validPoints.get(i);
                    point.x = Math.round(point.x / scale);
                    point.y = Math.round(point.y / scale);
                }

                mat = ImgProcess.warpPerspective(mMat, validPoints, size);
                System.out.println("校正耗时:"+(System.currentTimeMillis()-startTime));
                return mat;
            }
        }
        return null;
    }

    /**
     * 找四个角点的比例,A4卡的比例是800/1200,A3卡的比例是1200/1700
     *
     * @param points
     * @return
     */
    private boolean checkCardByRectRate(List<Point> points) {
        // 找左侧距离
        int left = (int) ImgProcess.pointDistance(points.get(0), points.get(3));
        // 找右侧距离
        int right = (int) ImgProcess.pointDistance(points.get(1), points.get(2));
        // 找上侧距离
        int top = (int) ImgProcess.pointDistance(points.get(0), points.get(1));
        // 找下侧距离
        int bottom = (int) ImgProcess.pointDistance(points.get(2), points.get(3));
        // 计算上下两边的平均长度
        int tbLong = (top + bottom) / 2;

        // 计算左右两边的平均长度
        int lrLong = (left + right) / 2;

        // rate is the mean top/bottom length over the mean left/right length. Example: sides 600
        // wide and 400 tall give 1.5, accepted as landscape; 500 wide and 800 tall give 0.625,
        // accepted as portrait. A square at 1.0 falls in neither window and is refused.
        double rate = tbLong * 1.0 / lrLong;

        System.out.println(tbLong + "," + lrLong + " RectRate:" + rate);

        if (tbLong >= lrLong) {
            // A3 长边是上下两边
            if (rate > 1.35 && rate < 1.75) return true;
        } else {
            // A4卡 长边是左右两边
            if (rate < 0.86 && rate > 0.46) return true;
        }
        return false;
    }

    /**
     * 校验对边长度是否一致
     * @param points
     * @return
     */
    private boolean checkCardLine(List<Point> points) {

        // 找左侧距离
        int left = (int) ImgProcess.pointDistance(points.get(0), points.get(3));
        // 找右侧距离
        int right = (int) ImgProcess.pointDistance(points.get(1), points.get(2));
        // 找上侧距离
        int top = (int) ImgProcess.pointDistance(points.get(0), points.get(1));
        // 找下侧距离
        int bottom = (int) ImgProcess.pointDistance(points.get(2), points.get(3));

        // Opposite sides must have a ratio between 0.85 and 1.18. Example: left 400 and right 460
        // give 0.87 and pass; left 400 and right 330 give 1.21 and fail. Left/right is tested
        // before top/bottom, and the first failure returns.
        double rate = left * 1.0 / right;

        if (rate > 1.18 || rate < 0.85) {
            System.out.println("左右边框不正常");
            return false;
        }

        rate = top * 1.0 / bottom;

        if (rate > 1.18 || rate < 0.85) {
            System.out.println("上下边框不正常");
            return false;
        }

        return true;
    }

    /**
     * 校验角度是不是正常
     * @param points
     * @return
     */
    private boolean checkDegree(List<Point> points){
        // 找左侧距离
        int left = (int) ImgProcess.pointDistance(points.get(0), points.get(3));
        // 找右侧距离
        int right = (int) ImgProcess.pointDistance(points.get(1), points.get(2));
        // 找上侧距离
        int top = (int) ImgProcess.pointDistance(points.get(0), points.get(1));
        // 找下侧距离
        int bottom = (int) ImgProcess.pointDistance(points.get(2), points.get(3));

        // 对角线长度
        int diagonal = (int) ImgProcess.pointDistance(points.get(1), points.get(3));

        // Adds the angle at corner 0 (between left and top) and the angle at corner 2 (between
        // right and bottom); both sit opposite the diagonal from corner 1 to corner 3. A rectangle
        // gives 90 + 90 = 180, while angles of 95 and 92 give 187 and fall outside the 176 to 184
        // window.
        double degree = 0;

        degree += degree(left,diagonal,top);

        degree += degree(right,diagonal,bottom);
        if(degree > 184 || degree < 176){
            return false;
        }
        return true;
    }

    /**
     * 试卷纠正
     */
    public boolean findCard() {

        Mat mat = find();
        if (mat == null) {
            return false;
        }

        // Warped cards from the contour path must show at least one dark corner patch; cards that
        // were already card-sized skip both this check and the flip.
        if(!isPureCard) {
            // Patches are 30 pixels square at the four image corners of the warped card, counted
            // by ImgProcess.blackCount after ImgProcess.gamma.
            corners = getCornersBlackCount(mat, 30);

            // At least one patch must count more than 225; otherwise findCard returns false and
            // the warped image is not stored.
            if (!isCard(225)) {
                System.out.println("校正的不是答题卡");
                return false;
            }
            mat = overturnCorrection(mat);
        }
        // getCard and scanQRCode read the card stored here.
        mMat = mat;
        return true;
    }


    /**
     * 图片倒转校正，根据四个角点颜色特征判断是否倒转
     *
     * @param mat
     * @return
     */
    private Mat overturnCorrection(Mat mat) {

        // The card is turned 180 degrees when a top corner (index 0 or 1) holds the largest black
        // count. Example: counts 40, 300, 20, 10 put the maximum at top-right, so the card is
        // rotated; counts 10, 20, 300, 40 leave it as is. A tie between a top and a bottom corner
        // also rotates.
        int max = getMax(corners);

        if (corners.get(0) != max && corners.get(1) != max) {
            return mat;
        }
        return ImgProcess.rotateBitmap(mat,180);
    }


    /**
     * 求两条直线的交点
     *
     * @param px1 第一条直线上的点
     * @param px2 第一条直线上的点
     * @param py1 第二条直线上的点
     * @param py2 第二条直线上的点
     * @return
     */
    private Point intersectPoint(Point px1, Point px2, Point py1, Point py2) {

        // k is the cross product of the two direction vectors, and both coordinates are
        // determinant formulas divided by k, then floored. Example: first line (0,0)-(10,0),
        // second line (5,−5)-(5,5): k = 10·(−10) − 0 = −100, x = (−50·10) / −100 = 5 and y = 0,
        // giving (5,0). Parallel lines make k zero, and the double division then yields infinite
        // or NaN coordinates.
        double k = (px2.x - px1.x) * (py1.y - py2.y) - (py2.x - py1.x) * (px1.y - px2.y);
        double x = Math.floor(((py1.y * py2.x - py1.x * py2.y) * (px2.x - px1.x) - (px1.y * px2.x - px1.x * px2.y) * (py2.x - py1.x)) / k);
        double y = Math.floor(((px2.x * px1.y - px1.x * px2.y) * (py1.y - py2.y) - (py1.y * py2.x - py1.x * py2.y) * (px1.y - px2.y)) / k);
        return new Point(x, y);
    }

    /**
     * Returns the corners of a quadrilateral contour found by contour analysis, or an empty list.
     * The binary mat is searched with RETR_LIST, and ImgProcess.wipeSmallContours drops contours
     * outside the area bounds. Survivors are reduced to polygons, and findPointBySquare, then
     * findPointByRect, pick a quadrilateral whose next-largest contour has nearly the same area.
     * The input mat goes straight to findContours, so callers hand it a copy.
     */
    public static List<Point> findFourCorners(Mat mat, int deviceType) {
        System.out.println("findFourCorners");
        List<MatOfPoint> arrayList = new ArrayList<>();
        List<Point> validPoint = new ArrayList<>();

        Mat hierarchy = new Mat();
        // Example: a 900x1200 working copy has area 1,080,000, so the bounds passed on are 216,000
        // (540,000 for deviceType 3) and 1,026,000, which is 95%.
        int totalArea = mat.rows() * mat.cols();
        int minArea;
        if (deviceType == 3) {
            minArea = (int) (totalArea * 0.5);
        } else {
            minArea = (int) (totalArea * 0.2);
        }

        // RETR_LIST returns every contour with no nesting, so nested outlines of the same shape
        // are all kept, which the area-pair tests below depend on.
        Imgproc.findContours(mat, arrayList, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);

        List<MatOfPoint2f> contours = ImgProcess.wipeSmallContours(arrayList, minArea, (int) (totalArea * 0.95));
        // 找出比较大的目标轮廓
        System.out.println("curves " + contours.size());
        // 轮廓数量小于2，说明只找到除边框外的内容区域
        if (contours.size() < 2) {
            return validPoint;
        }


        // epsilon is 20% of the image width (about 180 pixels for a width of 900), so only coarse
        // corners survive the approximation; the result overwrites each contour in place.
        for (MatOfPoint2f matOfPoint2f : contours) {

            // 多边形拟合，也就是将一个轮廓折线化，近似拟合出一条直线
            Imgproc.approxPolyDP(matOfPoint2f, matOfPoint2f, mat.cols() * 0.2, true);
        }

        // 先按四边形找出所有符合要求的四边形，然后从大到小按面积排序

        MatOfPoint rect = findPointBySquare(contours);

        if (rect == null) {
            System.out.println("再找一次边框");
            rect = findPointByRect(contours);
        }
        if (rect != null) {
            validPoint = rect.toList();
        }

        return validPoint;
    }

    /**
     * Runs an opening (erode, then dilate with the same square kernel) on the given mat in place,
     * so nonzero features narrower than the kernel are removed before findFourCorners runs again.
     * Example: a longest side of 1175 gives an 11-pixel kernel, or 14 for deviceType 3. Callers
     * pass a clone because the mat is overwritten.
     */
    private List<Point> findFourCornersEnhance(Mat mat) {

        // 高增强 先腐蚀再膨胀，减少毛边的影响，降低误判率

        int max = Math.max(mat.width(), mat.height());
        int kSize;
        if (deviceType == 3) {
            kSize = (int) (max * 0.012);
        } else {
            kSize = (int) (max * 0.01);
        }
        System.out.println("kSize=" + kSize);
        Mat element = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(kSize, kSize));
        Imgproc.erode(mat, mat, element);
        Imgproc.dilate(mat, mat, element);
        return findFourCorners(mat, deviceType);
    }

    /**
     * 按四边条件过滤出矩形
     *
     * @param contours
     * @return
     */
    public static MatOfPoint findPointByRect(List<MatOfPoint2f> contours) {

        List<MatOfPoint> squares = new ArrayList<>();
        MatOfPoint rectShape = null;
        for (MatOfPoint2f contour : contours) {
            Point[] points = contour.toArray();
            // 记录所有多边形
            squares.add(new MatOfPoint(points));
            System.out.println(points.length + "边形");
        }

        System.out.println("四边形数量:" + squares.size());

        // Areas are truncated to int before subtracting, so polygons whose areas differ by less
        // than one compare equal.
        Collections.sort(squares, new Comparator<MatOfPoint>() {
            @Override
            public int compare(MatOfPoint o1, MatOfPoint o2) {
                int i1 = (int) Imgproc.contourArea(o1);
                int i2 = (int) Imgproc.contourArea(o2);
                // 从大到小排序
                return i2 - i1;
            }
        });
        for (int j = 0; j < squares.size(); j++) {
            // 在最大的四边形里包含的另一个
            if (j == squares.size() - 1) {
                break;
            }
            MatOfPoint mat1 = squares.get(j);
            // 只要是四边形就可以
            if (mat1.toArray().length != 4) {
                continue;
            }

            // 需要对四边形进行过滤，因为有可能找到一些无规矩的四边形

            // 长宽比
            Size size = ImgProcess.getRectSize(mat1.toList());
            // Dividing the shorter side by the longer keeps rate between 0 and 1 in either
            // orientation. Example: a size of 600 by 850 gives 0.706 and passes; 600 by 620 gives
            // 0.97 and is skipped.
            double rate = 0;
            if (size.width > size.height) {
                rate = size.height / size.width;
            } else {
                rate = size.width / size.height;
            }

            System.out.println(size + "长方形:" + rate);

            if (!(rate > 0.5 && rate < 0.85)) {
                continue;
            }

            System.out.println("可能是答题卡");
            // The successor may have any number of vertices, and bounding boxes rather than
            // contour areas are compared here.
            MatOfPoint mat2 = squares.get(j + 1);
            Rect rect1 = Imgproc.boundingRect(mat1);
            Rect rect2 = Imgproc.boundingRect(mat2);

            int area1 = rect1.width * rect1.height;
            int area2 = rect2.width * rect2.height;

            System.out.println("area1=" + area1);
            System.out.println("area2=" + area2);

            // 若下一个矩形与该矩形的面积比值不小于0.94，则取该矩形为答题卡
            if (area2 * 1.0F / area1 >= 0.94) {
                rectShape = mat1;
                break;
            }
        }
        return rectShape;
    }


    /**
     * 按四边条件过滤出矩形
     *
     * @param contours
     * @return
     */
    public static MatOfPoint findPointBySquare(List<MatOfPoint2f> contours) {

        List<MatOfPoint> squares = new ArrayList<>();
        MatOfPoint rectShape = null;
        for (MatOfPoint2f contour : contours) {
            Point[] points = contour.toArray();
            // 获取多边形角点数量，符合四边形就记录
            if (points.length != 4) {
                continue;
            }
            squares.add(new MatOfPoint(points));
        }

        System.out.println("四边形数量:" + squares.size());

        if (squares.size() < 2) {
            return null;
        }

        Collections.sort(squares, new Comparator<MatOfPoint>() {
            @Override
            public int compare(MatOfPoint o1, MatOfPoint o2) {
                int i1 = (int) Imgproc.contourArea(o1);
                int i2 = (int) Imgproc.contourArea(o2);
                // 从大到小排序
                return i2 - i1;
            }
        });
        for (int j = 0; j < squares.size(); j++) {
            // 在最大的四边形里包含的另一个
            if (j == squares.size() - 1) {
                break;
            }
            MatOfPoint mat1 = squares.get(j);
            MatOfPoint mat2 = squares.get(j + 1);

            int area1 = (int) Imgproc.contourArea(mat1);
            int area2 = (int) Imgproc.contourArea(mat2);

            // 若下一个四边形与该四边形的面积比值不小于0.95，则取该四边形为答题卡
            if (area2 * 1.0F / area1 >= 0.95) {
                rectShape = mat1;
                break;
            }
        }
        return rectShape;
    }

    /**
     * 纠正检测
     *
     * @return
     */
    public Mat getCard() {
        return mMat;
    }

    /**
     * 校验是不是答题卡，通过角点灰度值是不是跟校正一致
     *
     * @param l1
     * @return
     */
    private boolean isCard(int l1) {
        for (int i = 0; i < corners.size(); i++) {
            if (corners.get(i) > l1) {
                return true;
            }
        }
        return false;
    }

    /**
     * 将四个角截取出来返回黑点数量
     *
     * @param size 取得内容前几个像素
     * @return
     */
    private List<Integer> getCornersBlackCount(Mat mat, int size) {
        List<Integer> list = new ArrayList<>();

        Mat p1 = ImgProcess.cropBitmap(mat, 0, 0, size, size);

        Mat p2 = ImgProcess.cropBitmap(mat, mat.width() - size, 0, size, size);

        Mat p3 = ImgProcess.cropBitmap(mat, mat.width() - size, mat.height() - size, size, size);

        Mat p4 = ImgProcess.cropBitmap(mat, 0, mat.height() - size, size, size);

        ImgProcess.gamma(p1);
        ImgProcess.gamma(p2);
        ImgProcess.gamma(p3);
        ImgProcess.gamma(p4);

        list.add(ImgProcess.blackCount(p1));
        list.add(ImgProcess.blackCount(p2));
        list.add(ImgProcess.blackCount(p3));
        list.add(ImgProcess.blackCount(p4));
        return list;
    }

    /**
     * 从List<Integer>中找到最大值
     *
     * @param list
     * @return
     */
    private int getMax(List<Integer> list) {
        int total = 0;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) > total) {
                total = list.get(i);
            }
        }
        return total;
    }

    /**
     * 根据四个角的黑点数量判断是A3还是A4答题卡
     *
     * @param validPoints
     * @return
     */
    private int checkCardType(Mat mat, List<Point> validPoints) {

        boolean isHorizontal = ImgProcess.isHorizontal(validPoints);

        int width = mat.width();
        int height = mat.height();

        // 取边框平均长度
        int v = (int) ImgProcess.pointDistance(validPoints.get(0), validPoints.get(3));
        int v1 = (int) ImgProcess.pointDistance(validPoints.get(1), validPoints.get(2));
        int h1 = (int) ImgProcess.pointDistance(validPoints.get(0), validPoints.get(1));
        int h2 = (int) ImgProcess.pointDistance(validPoints.get(2), validPoints.get(3));

        int avg = (v + v1 + h1 + h2) / 4;

        int length = (int) (avg * 0.025);

        List<Integer> list = new ArrayList<>();

        Point corners1 = validPoints.get(0);
        // 左上角
        Mat p1 = ImgProcess.cropBitmap(mat, (int) corners1.x - 3, (int) corners1.y - 3, length, length);

        Point corners2 = validPoints.get(1);
        // 右上角
        int min = Math.min((int) corners2.x - length + 3, width - length);
        Mat p2 = ImgProcess.cropBitmap(mat, min, (int) corners2.y - 3, length, length);

        Point corners3 = validPoints.get(2);
        // 右下角
        int minX = Math.min((int) corners3.x - length + 3, width - length);
        int minY = Math.min((int) corners3.y - length + 3, height - length);
        Mat p3 = ImgProcess.cropBitmap(mat, minX, minY, length, length);

        Point corners4 = validPoints.get(3);
        // 左下角
        min = Math.min((int) corners4.y - length + 3, height - length);
        Mat p4 = ImgProcess.cropBitmap(mat, (int) corners4.x - 3, min, length, length);

        ImgProcess.gamma(p1);
        ImgProcess.gamma(p2);
        ImgProcess.gamma(p3);
        ImgProcess.gamma(p4);

        list.add(ImgProcess.blackCount(p1));
        list.add(ImgProcess.blackCount(p2));
        list.add(ImgProcess.blackCount(p3));
        list.add(ImgProcess.blackCount(p4));

        int max = getMax(list);

        // When ImgProcess.isHorizontal is true, the maximum at corner 0 or 2 means A3; otherwise
        // the maximum at corner 1 or 3 means A3. Any other case returns A4.
        if (isHorizontal) {
            if (list.get(0) == max || list.get(2) == max) {
                System.out.println("A3答题卡");
                return CARD_TYPE_A3;
            } else {
                System.out.println("A4答题卡");
                return CARD_TYPE_A4;
            }
        }

        if (list.get(1) == max || list.get(3) == max) {

            System.out.println("A3答题卡");
            return CARD_TYPE_A3;
        } else {
            System.out.println("A4答题卡");
            return CARD_TYPE_A4;
        }
    }

    /**
     * @param mat
     * @return
     */
    public boolean isA3(Mat mat) {

        if (mat == null) return false;

        Mat p1 = ImgProcess.cropBitmap(mat, 2, mat.height() - 32, 30, 30);

        Mat p2 = ImgProcess.cropBitmap(mat, mat.width() - 32, mat.height() - 32, 30, 30);

        ImgProcess.gamma(p1);
        ImgProcess.gamma(p2);

        int c1 = ImgProcess.blackCount(p1);
        int c2 = ImgProcess.blackCount(p2);

        return c1 > c2;
    }

    // 学堂答题卡扫描二维码
    public Result scanXTQRCode(Mat mat) {
        Rect rect = new Rect(0, (int) (mat.height() * 0.8), (int) (mat.width() * 0.6), (int) (mat.height() * 0.2));

        Mat card = ImgProcess.cropBitmap(mat, rect);
        Result result = mImage.scanQRCode(card);

        return result;
    }

    // 科唐答题卡扫描二维码
    public Result scanKTQRCode(Mat mat) {
        Result result = null;
        if (isA3(mat)) {
            System.out.println("isA3");
            // 右上角
            Rect rect = new Rect((int) (mat.width() * 0.72), 10, (int) (mat.width() * 0.28) - 20, (int) (mat.height() * 0.25));
            long start = System.currentTimeMillis();
            Mat card = ImgProcess.cropBitmap(mat, rect);

            card = ImgProcess.rotateBitmap(card,270);
            result = mImage.scanQRCode(card);
            if (result != null) return result;

            // The rotated crop is enlarged by ImgProcess.scaleImage with factor 2 before the
            // remaining attempts.
            card = ImgProcess.scaleImage(card,2);

            result = mImage.scanQRCode(card);
            System.out.println("耗时4:" + (System.currentTimeMillis() - start));
            if (result == null) {
                System.out.println("二值化后扫一次");
                Mat mat1 = card.clone();
                ImgProcess.blur(mat1, 3);
                ImgProcess.adaptiveThreshold(mat1, mat1, 43, 6);
                result = mImage.scanQRCode(mat1);
            }

            if (result == null) {
                Mat mat1 = card.clone();
                ImgProcess.gamma(mat1);
                result = mImage.scanQRCode(mat1);
            }

            if (result == null) {
                ImgProcess.strongBlack(card,70);
                result = mImage.scanQRCode(card);
            }

            if (result == null) {

                // Fallback region for A3, the same as the A4 primary region. Example: on 1200x1700
                // it is x 120, y 10, 540 wide and 289 tall, scaled by 2 with no other
                // preprocessing.
                rect = new Rect((int) (mat.width() * 0.1), 10, (int) (mat.width() * 0.45), (int) (mat.height() * 0.17));

                card = ImgProcess.cropBitmap(mat, rect);
                card = ImgProcess.scaleImage(card,2);
                result = mImage.scanQRCode(card);

            }

        } else {
            // 取上方横向10%起、宽45%、高17%的区域
            System.out.println("isA4");
            // Example: on an 800x1200 card the crop is x 80, y 10, 360 wide and 204 tall.
            Rect rect = new Rect((int) (mat.width() * 0.1), 10, (int) (mat.width() * 0.45), (int) (mat.height() * 0.17));

            Mat card = ImgProcess.cropBitmap(mat, rect);
            card = ImgProcess.scaleImage(card,2);

            result = mImage.scanQRCode(card);
            if (result == null) {
                System.out.println("二值化后扫一次");
                Mat mat1 = card.clone();
                ImgProcess.blur(mat1, 3);
                ImgProcess.adaptiveThreshold(mat1, mat1, 39, 6);
                result = mImage.scanQRCode(mat1);
            }

            if (result == null) {
                Mat mat1 = card.clone();
                ImgProcess.gamma(mat1);
                result = mImage.scanQRCode(mat1);
            }

            if (result == null) {
                ImgProcess.strongBlack(card,70);
                result = mImage.scanQRCode(card);
            }

            if (result == null) {
                // Fallback to the top-right strip; here the crop is scaled before the 270-degree
                // rotation, the reverse of the A3 order.
                rect = new Rect((int) (mat.width() * 0.72), 10, (int) (mat.width() * 0.28) - 20, (int) (mat.height() * 0.25));
                card = ImgProcess.cropBitmap(mat, rect);
                card = ImgProcess.scaleImage(card,2);
                card = ImgProcess.rotateBitmap(card,270);
                result = mImage.scanQRCode(card);
            }
        }

        return result;
    }

    // 扫描二维码
    public Result scanQRCode() {

        Result result;
        if (from == KE_TANG) {
            // 优先扫描科唐的二维码
            result = scanKTQRCode(mMat);
            if (result != null) return result;

            result = scanXTQRCode(mMat);

        } else {
            // 优先扫描学堂的二维码
            result = scanXTQRCode(mMat);
            if (result != null) return result;

            result = scanKTQRCode(mMat);
        }

        return result;
    }

    /**
     * Finds the border by scanning the thresholded image for short runs of black pixels (value 0)
     * that cross each border line, fitting a straight line to each side and intersecting them.
     * Margins come first: xLeft and xRight are the first columns from each side whose black count
     * falls below 30% of the height, and yUp and yDown are found the same way for rows. Each side
     * band is scanned across its line, runs are grouped by handleLineClassify, and the largest
     * group gives two points through getLinePoints. Any side without a group of at least two
     * segments ends the search with an empty list.
     */
    public List<Point> findFourCornersByLine(Mat mat) {

        long start = System.currentTimeMillis();

        System.out.println("findFourCornersByLine");

        List<Point> list = new ArrayList<>();

        List<LineClassify> lineClassifies = new ArrayList<>();

        // pixels is indexed [x][y], and 0 marks a black pixel, as every loop here reads it.
        int[][] pixels = ImgProcess.getPixels(mat);

        int w = mat.width();
        int h = mat.height();

        // An 8-pixel frame on every side is left out of the margin search.
        int px1 = 8, py1 = 8, px2 = w - 8, py2 = h - 8;

        int yUp = 0;
        int yDown = 0;
        int xRight = 0;
        int xLeft = 0;

        // 统计最左，最上的点
        for (int x = px1; x < px2; x++) {
            int blackCount = 0;
            for (int y = py1; y < py2; y++) {
                if (pixels[x][y] == 0) {
                    blackCount++;
                }
            }
            if (blackCount < h * 0.3) {
                xLeft = x;
                break;
            }
        }

        // The right margin search stops at 80% of the width. If nothing qualifies, xRight stays 0,
        // the later column loops from xLeft to xRight do nothing, and the method returns an empty
        // list.
        for (int x = px2, l = (int) (w * 0.8); x > l; x--) {
            int blackCount = 0;
            for (int y = py1; y < py2; y++) {
                if (pixels[x][y] == 0) {
                    blackCount++;
                }
            }
            if (blackCount < h * 0.3) {
                xRight = x;
                break;
            }
        }

        // Rows are counted only across the columns from 80% of the width to px2, and the count is
        // compared with 30% of the full width.
        for (int y = py1; y < py2; y++) {
            int blackCount = 0;
            for (int x = (int) (w * 0.8); x < px2; x++) {
                if (pixels[x][y] == 0) {
                    blackCount++;
                }
            }
            if (blackCount < w * 0.3) {
                yUp = y;
                break;
            }
        }

        for (int y = py2; y > py1; y--) {
            int blackCount = 0;
            for (int x = (int) (w * 0.8); x < px2; x++) {
                if (pixels[x][y] == 0) {
                    blackCount++;
                }
            }
            if (blackCount < w * 0.3) {
                yDown = y;
                break;
            }
        }

        // 上边框

        int count = 0;

        int start1 = 0;

        int maxCount;
        LineClassify beforeLine = null;
        for (int x = xLeft; x < xRight; x++) {
            maxCount = 0;
            count = 0;
            // Top band: each column is read from yUp down to 20% of the height. A run is closed
            // only by the next non-black pixel, so a run that reaches the end of the band is never
            // recorded.
            for (int y = yUp, l = (int) (h * 0.2); y < l; y++) {
                if (pixels[x][y] == 0) {
                    if (count == 0) {
                        start1 = y;
                    }
                    count++;
                } else {

                    // 统计连续黑点的个数，如果小于x个,跳过，不适合计数

                    if (count > 3 && count < 12) {
                        // Runs of 4 to 11 pixels become vertical segments from the run's first to
                        // last row; the returned group is remembered for the short-run rule.
                        beforeLine = handleLineClassify(lineClassifies, new Line(x, start1, x, y - 1), 0);
                        maxCount++;
                        // 每列最多记录6条线段
                        if (maxCount >= 6) {
                            // After six segments in one column, the two increments plus the loop's
                            // own skip two columns, and the break leaves the rest of the column
                            // unread.
                            x++;
                            x++;
                            break;
                        }
                    } else if (beforeLine != null && count > 2 && count <= 3) {
                        // 较短的线段需靠近已有直线才记录
                        if (Math.abs(beforeLine.centerY - y) < 4) {
                            // A 3-pixel run is kept only when the pixel just past it lies within 4
                            // rows of the last group's center; runs of 1 or 2 pixels and runs of
                            // 12 or more are dropped. beforeLine carries over from column to
                            // column.
                            beforeLine = handleLineClassify(lineClassifies, new Line(x, start1, x, y - 1), 0);
                            maxCount++;
                            if (maxCount >= 6) {
                                x++;
                                x++;
                                break;
                            }
                        }
                    }
                    // Any non-black pixel resets the run, whether or not a segment was recorded.
                    count = 0;
                }
            }
        }
        if (lineClassifies.size() == 0) {
            return list;
        }

        // Picks the group with the most segments; on a tie the earlier group wins because the test
        // is strictly greater.
        int maxLength = 0;
        int maxIndex = 0;
        for (int cc = 0; cc < lineClassifies.size(); cc++) {
            LineClassify classify = lineClassifies.get(cc);

            int lineCount = classify.lines.size();
            if (lineCount > maxLength) {
                maxLength = lineCount;
                maxIndex = cc;
            }
        }

        List<Line> lines = lineClassifies.get(maxIndex).lines;

        // getLinePoints needs at least two segments to average the two ends of the line.
        if (lines.size() < 2) return list;

        // direction 0 takes segment start points, which in the top band are the upper ends of the
        // runs, so the fitted line follows the outer edge of the top border.
        Point[] topPoint = getLinePoints(lines, 60, 0);

        circle(topPoint);

        // 下边框

        lineClassifies.clear();

        start1 = 0;
        beforeLine = null;
        for (int x = xLeft; x < xRight; x++) {
            maxCount = 0;
            count = 0;
            // The bottom band is scanned upward from yDown to 80% of the height; each segment runs
            // from the row after the closing white pixel down to the run's first, lowest pixel.
            for (int y = yDown, l = (int) (h * 0.8); y > l; y--) {
                if (pixels[x][y] == 0) {
                    if (count == 0) {
                        start1 = y;
                    }
                    count++;
                } else {

                    // 统计连续黑点的个数，如果小于x个,跳过，不适合计数

                    if (count > 3 && count < 12) {
                        beforeLine = handleLineClassify(lineClassifies, new Line(x, y + 1, x, start1), 0);
                        maxCount++;
                        // 每列最多记录6条线段
                        if (maxCount >= 6) {
                            x++;
                            x++;
                            break;
                        }
                    } else if (beforeLine != null && count > 2 && count <= 3) {
                        // 较短的线段需靠近已有直线才记录
                        if (Math.abs(beforeLine.centerY - y) < 4) {
                            beforeLine = handleLineClassify(lineClassifies, new Line(x, y + 1, x, start1), 0);
                            maxCount++;
                            if (maxCount >= 6) {
                                x++;
                                x++;
                                break;
                            }
                        }
                    }
                    count = 0;
                }
            }
        }
        if (lineClassifies.size() == 0) {
            return list;
        }

        maxLength = 0;
        maxIndex = 0;
        for (int cc = 0; cc < lineClassifies.size(); cc++) {
            LineClassify classify = lineClassifies.get(cc);

            int lineCount = classify.lines.size();
            if (lineCount > maxLength) {
                maxLength = lineCount;
                maxIndex = cc;
            }
        }

        lines = lineClassifies.get(maxIndex).lines;

        if (lines.size() < 2) return list;

        // direction 1 takes segment end points, here the lowest pixel of each run, so this line
        // also follows the outer edge.
        Point[] bottomPoint = getLinePoints(lines, 60, 1);


        circle(bottomPoint);

        lineClassifies.clear();
        // 检测左侧竖线

        start1 = 0;
        beforeLine = null;
        for (int y = yUp; y < yDown; y++) {
            maxCount = 0;
            count = 0;
            // Left band: each row is read from xLeft to 20% of the width, and the horizontal
            // segments are grouped by center column.
            for (int x = xLeft, l = (int) (w * 0.2); x < l; x++) {
                if (pixels[x][y] == 0) {
                    if (count == 0) {
                        start1 = x;
                    }
                    count++;
                } else {

                    // 统计连续黑点的个数，如果小于x个,跳过，不适合计数

                    if (count > 3 && count < 12) {
                        beforeLine = handleLineClassify(lineClassifies, new Line(start1, y, x - 1, y), 1);
                        maxCount++;
                        // 每行最多记录6条线段
                        if (maxCount >= 6) {
                            y++;
                            y++;
                            break;
                        }
                    } else if (beforeLine != null && count > 2 && count <= 3) {
                        if (Math.abs(beforeLine.centerX - x) < 4) {
                            beforeLine = handleLineClassify(lineClassifies, new Line(start1, y, x - 1, y), 1);
                            maxCount++;
                            if (maxCount >= 6) {
                                y++;
                                y++;
                                break;
                            }
                        }
                    }
                    count = 0;
                }
            }
        }
        if (lineClassifies.size() == 0) {
            return list;
        }

        maxLength = 0;
        maxIndex = 0;
        for (int cc = 0; cc < lineClassifies.size(); cc++) {
            LineClassify classify = lineClassifies.get(cc);

            int lineCount = classify.lines.size();
            if (lineCount > maxLength) {
                maxLength = lineCount;
                maxIndex = cc;
            }
        }

        lines = lineClassifies.get(maxIndex).lines;

        if (lines.size() < 2) return list;

        // Start points here are the leftmost pixels of the runs.
        Point[] leftPoint = getLinePoints(lines, 60, 0);


        circle(leftPoint);

        lineClassifies.clear();
        beforeLine = null;
        // 检测右侧竖线
        int xLimit = (int) (w * 0.8);
        // Draws the right band only when isTest is set.
        rectangle(new Point(xLimit, yUp), new Point(xRight, yDown));
        for (int y = yUp; y < yDown; y++) {
            maxCount = 0;
            count = 0;
            // The right band is scanned leftward from xRight to 80% of the width; each segment
            // ends at the run's rightmost pixel, which direction 1 picks below.
            for (int x = xRight; x > xLimit; x--) {
                if (pixels[x][y] == 0) {
                    if (count == 0) {
                        start1 = x;
                    }
                    count++;
                } else {

                    if (count > 3 && count < 12) {
                        beforeLine = handleLineClassify(lineClassifies, new Line(x + 1, y, start1, y), 1);
                        maxCount++;
                        // 每行最多记录6条线段
                        if (maxCount >= 6) {
                            y++;
                            y++;
                            break;
                        }
                    } else if (beforeLine != null && count > 2 && count <= 3) {
                        if (Math.abs(beforeLine.centerX - x) < 4) {
                            beforeLine = handleLineClassify(lineClassifies, new Line(x + 1, y, start1, y), 1);
                            maxCount++;
                            if (maxCount >= 6) {
                                y++;
                                y++;
                                break;
                            }
                        }
                    }
                    count = 0;
                }
            }
        }
        if (lineClassifies.size() == 0) {
            return list;
        }

        maxLength = 0;
        maxIndex = 0;
        for (int cc = 0; cc < lineClassifies.size(); cc++) {
            LineClassify classify = lineClassifies.get(cc);

            int lineCount = classify.lines.size();
            if (lineCount > maxLength) {
                maxLength = lineCount;
                maxIndex = cc;
            }
        }

        lines = lineClassifies.get(maxIndex).lines;
        if (lines.size() < 2) return list;

        Point[] rightPoint = getLinePoints(lines, 60, 1);


        circle(rightPoint);

        // 找出4个交点
        list.add(intersectPoint(topPoint[0], topPoint[1], leftPoint[0], leftPoint[1]));
        list.add(intersectPoint(topPoint[0], topPoint[1], rightPoint[0], rightPoint[1]));
        list.add(intersectPoint(rightPoint[0], rightPoint[1], bottomPoint[0], bottomPoint[1]));
        list.add(intersectPoint(leftPoint[0], leftPoint[1], bottomPoint[0], bottomPoint[1]));

        for (int j = 0; j < list.size(); j++) {
            // 超出边界6个像素以内的坐标修正到边界
            Point point = list.get(j);

            // Example: with w = 881, x = 885 is pulled back to 881, while x = 888 fails the check
            // below and empties the result.
            if (point.x > w && point.x <= w + 6) {
                point.x = w;
            }

            if (point.y > h && point.y <= h + 6) {
                point.y = h;
            }

            if (point.x < 0 && point.x >= -6) {
                point.x = 0;
            }

            if (point.y < 0 && point.y >= -6) {
                point.y = 0;
            }

            if (point.x > w || point.y > h || point.x < 0 || point.y < 0) {
                // 取点异常，重新检查角点
                System.out.println("坐标错误:" + point);
                // A fresh empty list makes find move on to its next attempt.
                return new ArrayList<>();
            }
        }
        long end = System.currentTimeMillis();
        System.out.println("耗时:" + (end - start));

        return list;
    }

    /**
     * Refines four rough corners by scanning a window around each for one horizontal and one
     * vertical border line and intersecting the two. Windows reach 50 pixels outward and 140
     * inward horizontally, and 40 and 140 vertically. For the top corners the horizontal line is
     * found first and the vertical window is re-centred on its mean row; for the bottom corners
     * the vertical line comes first and the horizontal window is re-centred on its mean column. A
     * failed scan returns the corners gathered so far, so the list can hold fewer than four.
     */
    public List<Point> findFourCornersByLineCorners(Mat mat, List<Point> validPoint) {

        long startTime = System.currentTimeMillis();

        System.out.println("findFourCornersByLineCorners");

        List<Point> list = new ArrayList<>();

        int[][] pixels = ImgProcess.getPixels(mat);

        int w = mat.width();
        int h = mat.height();

        int xLeft, xRight, yUp, yDown;

        int offset = 50;
        // 左上角
        Point p = validPoint.get(0);
        // Example: a top-left estimate at (100, 120) gives a window from x 50 to 240 and y 80 to
        // 260, clipped to the image.
        xLeft = (int) Math.max(p.x - offset, 0);
        xRight = (int) Math.min(p.x + (offset + 90), w - 1);
        yUp = (int) Math.max(p.y - (offset - 10), 0);
        yDown = (int) Math.min(p.y + (offset + 90), h - 1);

        rectangle(new Point(xLeft, yUp), new Point(xRight, yDown));
        Point[] bottomPoint = scanBottomLine(pixels, xLeft, xRight, yUp, yDown, 0);
        if (bottomPoint == null) return list;

        // 竖线
        int midY = (int) ((bottomPoint[0].y + bottomPoint[1].y) / 2);
        yUp = Math.max(midY - (offset - 10), 0);
        yDown = Math.min(midY + (offset + 90), h - 1);

        rectangle(new Point(xLeft, yUp), new Point(xRight, yDown));
        Point[] rightPoint = scanRightLine(pixels, xLeft, xRight, yUp, yDown, 0);
        if (rightPoint == null) return list;

        list.add(intersectPoint(bottomPoint[0], bottomPoint[1], rightPoint[0], rightPoint[1]));

        // 右上
        p = validPoint.get(1);

        xLeft = (int) Math.max(p.x - (offset + 90), 0);
        xRight = (int) Math.min(p.x + offset, w - 1);
        yUp = (int) Math.max(p.y - (offset - 10), 0);
        yDown = (int) Math.min(p.y + (offset + 90), h - 1);

        rectangle(new Point(xLeft, yUp), new Point(xRight, yDown));
        bottomPoint = scanBottomLine(pixels, xLeft, xRight, yUp, yDown, 0);
        if (bottomPoint == null) return list;

        // 竖线
        midY = (int) ((bottomPoint[0].y + bottomPoint[1].y) / 2);
        yUp = Math.max(midY - (offset - 10), 0);
        yDown = Math.min(midY + (offset + 90), h - 1);

        rectangle(new Point(xLeft, yUp), new Point(xRight, yDown));
        Point[] leftPoint = scanLeftLine(pixels, xLeft, xRight, yUp, yDown, 1);
        if (leftPoint == null) return list;

        list.add(intersectPoint(bottomPoint[0], bottomPoint[1], leftPoint[0], leftPoint[1]));

        // 右下
        p = validPoint.get(2);

        xLeft = (int) Math.max(p.x - (offset + 90), 0);
        xRight = (int) Math.min(p.x + (offset), w - 1);
        yUp = (int) Math.max(p.y - (offset + 90), 0);
        yDown = (int) Math.min(p.y + (offset), h - 1);

        rectangle(new Point(xLeft, yUp), new Point(xRight, yDown));
        leftPoint = scanLeftLine(pixels, xLeft, xRight, yUp, yDown, 1);
        if (leftPoint == null) return list;

        // 横线
        int midX = (int) ((leftPoint[0].x + leftPoint[1].x) / 2);
        xLeft = Math.max(midX - (offset + 90), 0);
        xRight = Math.min(midX + (offset), w - 1);

        rectangle(new Point(xLeft, yUp), new Point(xRight, yDown));
        Point[] topPoint = scanTopLine(pixels, xLeft, xRight, yUp, yDown, 1);
        if (topPoint == null) return list;

        list.add(intersectPoint(leftPoint[0], leftPoint[1], topPoint[0], topPoint[1]));

        // 左下

        p = validPoint.get(3);

        xLeft = (int) Math.max(p.x - (offset), 0);
        xRight = (int) Math.min(p.x + (offset + 90), w - 1);
        yUp = (int) Math.max(p.y - (offset + 90), 0);
        yDown = (int) Math.min(p.y + (offset), h - 1);

        rectangle(new Point(xLeft, yUp), new Point(xRight, yDown));
        rightPoint = scanRightLine(pixels, xLeft, xRight, yUp, yDown, 0);
        if (rightPoint == null) return list;

        // 横线
        midX = (int) ((rightPoint[0].x + rightPoint[1].x) / 2);
        xLeft = Math.max(midX - (offset), 0);
        xRight = Math.min(midX + (offset + 90), w - 1);

        rectangle(new Point(xLeft, yUp), new Point(xRight, yDown));
        topPoint = scanTopLine(pixels, xLeft, xRight, yUp, yDown, 1);
        if (topPoint == null) return list;

        list.add(intersectPoint(rightPoint[0], rightPoint[1], topPoint[0], topPoint[1]));

        for (int j = 0; j < list.size(); j++) {
            circle(list.get(j));
            Point point = list.get(j);
            // A point past the width or height empties the whole result.
            if (point.x > w || point.y > h) {
                return new ArrayList<>();
            }
        }

        long end = System.currentTimeMillis();
        System.out.println("findFourCornersByLineCorners耗时:" + (end - startTime));

        return list;
    }

    /**
     * Scans each column of the window upward from py2 and records runs of 4 to 11 black pixels as
     * vertical segments, grouped by center row; there is no 3-pixel rule as in
     * findFourCornersByLine. Returns null when no group forms or the largest group has fewer than
     * two segments; otherwise returns the two points getLinePoints gives for direction.
     */
    private Point[] scanBottomLine(int[][] pixels, int px1, int px2, int py1, int py2, int direction) {
        int count = 0;
        int start1 = 0;

        int maxCount;
        List<LineClassify> lineClassifies = new ArrayList<>();
        for (int x = px1; x < px2; x++) {
            maxCount = 0;
            count = 0;
            for (int y = py2; y > py1; y--) {
                if (pixels[x][y] == 0) {
                    if (count == 0) {
                        start1 = y;
                    }
                    count++;
                } else {

                    if (count > 3 && count < 12) {
                        handleLineClassify(lineClassifies, new Line(x, y + 1, x, start1), 0);
                        maxCount++;
                        // 每列最多记录6条线段
                        if (maxCount >= 6) {
                            x++;
                            x++;
                            break;
                        }
                    }
                    count = 0;
                }
            }
        }
        if (lineClassifies.size() == 0) {
            return null;
        }

        int maxLength = 0;
        int maxIndex = 0;
        for (int cc = 0; cc < lineClassifies.size(); cc++) {
            LineClassify classify = lineClassifies.get(cc);

            int lineCount = classify.lines.size();
            if (lineCount > maxLength) {
                maxLength = lineCount;
                maxIndex = cc;
            }
        }

        List<Line> lines = lineClassifies.get(maxIndex).lines;

        for (int k = 0; k < lines.size(); k++) {
            Line line = lines.get(k);
            Point point = new Point(line.startX, line.startY);
            circle(point);
        }

        if (lines.size() < 2) return null;

        Point[] points = getLinePoints(lines, 60, direction);
        circle(points);
        return points;
    }

    /**
     * Works like scanBottomLine but reads each column downward from py1, so segments start at the
     * upper end of each run.
     */
    private Point[] scanTopLine(int[][] pixels, int px1, int px2, int py1, int py2, int direction) {
        int count = 0;
        int start1 = 0;

        int maxCount;
        List<LineClassify> lineClassifies = new ArrayList<>();
        for (int x = px1; x < px2; x++) {
            maxCount = 0;
            count = 0;
            for (int y = py1; y < py2; y++) {
                if (pixels[x][y] == 0) {
                    if (count == 0) {
                        start1 = y;
                    }
                    count++;
                } else {

                    if (count > 3 && count < 12) {
                        handleLineClassify(lineClassifies, new Line(x, start1, x, y - 1), 0);
                        maxCount++;
                        // 每列最多记录6条线段
                        if (maxCount >= 6) {
                            x++;
                            x++;
                            break;
                        }
                    }
                    count = 0;
                }
            }
        }
        if (lineClassifies.size() == 0) {
            return null;
        }

        int maxLength = 0;
        int maxIndex = 0;
        for (int cc = 0; cc < lineClassifies.size(); cc++) {
            LineClassify classify = lineClassifies.get(cc);

            int lineCount = classify.lines.size();
            if (lineCount > maxLength) {
                maxLength = lineCount;
                maxIndex = cc;
            }
        }

        List<Line> lines = lineClassifies.get(maxIndex).lines;

        for (int k = 0; k < lines.size(); k++) {
            Line line = lines.get(k);
            Point point = new Point(line.centerX, line.centerY);
            circle(point);
        }

        if (lines.size() < 2) return null;

        Point[] points = getLinePoints(lines, 60, direction);
        circle(points);
        return points;
    }

    /**
     * Scans each row of the window rightward from px1 and groups horizontal segments by center
     * column, with the same run limits and null cases as scanBottomLine.
     */
    private Point[] scanLeftLine(int[][] pixels, int px1, int px2, int py1, int py2, int direction) {
        int count = 0;
        int start1 = 0;

        int maxCount;
        List<LineClassify> lineClassifies = new ArrayList<>();
        for (int y = py1; y < py2; y++) {
            maxCount = 0;
            count = 0;

            for (int x = px1; x < px2; x++) {
                if (pixels[x][y] == 0) {
                    if (count == 0) {
                        start1 = x;
                    }
                    count++;
                } else {

                    // 统计连续黑点的个数，如果小于x个,跳过，不适合计数

                    if (count > 3 && count < 12) {
                        handleLineClassify(lineClassifies, new Line(start1, y, x - 1, y), 1);
                        maxCount++;
                        // 每行最多记录6条线段
                        if (maxCount >= 6) {
                            y++;
                            y++;
                            break;
                        }
                    }
                    count = 0;
                }
            }
        }
        if (lineClassifies.size() == 0) {
            return null;
        }

        int maxLength = 0;
        int maxIndex = 0;
        for (int cc = 0; cc < lineClassifies.size(); cc++) {
            LineClassify classify = lineClassifies.get(cc);

            int lineCount = classify.lines.size();
            if (lineCount > maxLength) {
                maxLength = lineCount;
                maxIndex = cc;
            }
        }

        List<Line> lines = lineClassifies.get(maxIndex).lines;

        for (int k = 0; k < lines.size(); k++) {
            Line line = lines.get(k);
            Point point = new Point(line.centerX, line.centerY);
            circle(point);
        }

        if (lines.size() < 2) return null;

        Point[] points = getLinePoints(lines, 60, direction);
        circle(points);
        return points;
    }

    /**
     * Mirrors scanLeftLine but reads each row leftward from px2, so the segment end is the
     * rightmost pixel of each run.
     */
    private Point[] scanRightLine(int[][] pixels, int px1, int px2, int py1, int py2, int direction) {
        int count = 0;
        int start1 = 0;

        int maxCount;
        List<LineClassify> lineClassifies = new ArrayList<>();
        for (int y = py1; y < py2; y++) {
            maxCount = 0;
            count = 0;
            for (int x = px2; x > px1; x--) {
                if (pixels[x][y] == 0) {
                    if (count == 0) {
                        start1 = x;
                    }
                    count++;
                } else {

                    if (count > 3 && count < 12) {
                        handleLineClassify(lineClassifies, new Line(x + 1, y, start1, y), 1);
                        maxCount++;
                        // 每行最多记录6条线段
                        if (maxCount >= 6) {
                            y++;
                            y++;
                            break;
                        }
                    }
                    count = 0;
                }
            }
        }
        if (lineClassifies.size() == 0) {
            return null;
        }

        int maxLength = 0;
        int maxIndex = 0;
        for (int cc = 0; cc < lineClassifies.size(); cc++) {
            LineClassify classify = lineClassifies.get(cc);

            int lineCount = classify.lines.size();
            if (lineCount > maxLength) {
                maxLength = lineCount;
                maxIndex = cc;
            }
        }

        List<Line> lines = lineClassifies.get(maxIndex).lines;

        for (int k = 0; k < lines.size(); k++) {
            Line line = lines.get(k);
            Point point = new Point(line.startX, line.startY);
            circle(point);
        }

        if (lines.size() < 2) return null;

        Point[] points = getLinePoints(lines, 60, direction);
        circle(points);
        return points;
    }

    /**
     * 分别取线段列表首尾若干条线段端点的平均值，得到直线上的两个点
     *
     * @param list
     * @param count
     * @param direction 0取起点，否则取终点
     * @return
     */
    private Point[] getLinePoints(List<Line> list, int count, int direction) {

        Point[] points = new Point[2];

        int x = 0;
        int y = 0;
        // When fewer segments exist than requested, each average leaves one out. Example: 10
        // segments give count 9, so the first point averages segments 0 to 8 and the second
        // segments 1 to 9; two segments give count 1, so each point is one segment's endpoint.
        if (count > list.size()) {
            count = list.size() - 1;
        }

        if (direction == 0) {
            for (int i = 0; i < count; i++) {

                Line line = list.get(i);

                x += line.startX;
                y += line.startY;
            }
        } else {
            for (int i = 0; i < count; i++) {

                Line line = list.get(i);

                x += line.endX;
                y += line.endY;
            }
        }

        // The sums are ints and the division truncates: endpoints 10, 11 and 13 average to 34 / 3
        // = 11.
        points[0] = new Point(x / count, y / count);
        x = 0;
        y = 0;

        // 第二个点

        if (direction == 0) {
            for (int i = list.size() - 1, e = list.size() - count - 1; i > e; i--) {

                Line line = list.get(i);

                x += line.startX;
                y += line.startY;
            }
        } else {
            for (int i = list.size() - 1, e = list.size() - count - 1; i > e; i--) {

                Line line = list.get(i);

                x += line.endX;
                y += line.endY;
            }
        }
        points[1] = new Point(x / count, y / count);

        return points;
    }

    /**
     * 对连续线条进行分类，取最大的那个
     *
     * @param lineClassifies
     * @param newLine
     * @param direction 0按中心Y坐标分类，否则按中心X坐标分类
     * @return
     */
    private LineClassify handleLineClassify(List<LineClassify> lineClassifies, Line newLine, int direction) {
        if (lineClassifies.size() == 0) {
            LineClassify classify = new LineClassify(newLine);

            lineClassifies.add(classify);
            return classify;
        }

        int y = newLine.centerY;
        int x = newLine.centerX;

        LineClassify target = null;
        if (direction == 0) {
            for (int i = 0; i < lineClassifies.size(); i++) {
                LineClassify classify = lineClassifies.get(i);
                if (Math.abs(y - classify.centerY) > 6) continue;

                if (target == null) {
                    target = classify;
                    continue;
                }

                int b1 = Math.abs(x - target.centerX) + Math.abs(y - target.centerY);
                int b2 = Math.abs(x - classify.centerX) + Math.abs(y - classify.centerY);

                // 如果新值比较小，或者相等且长度更大
                if (b2 < b1 || (b1 == b2 && classify.lines.size() > target.lines.size())) {
                    target = classify;
                }
            }
        } else {
            for (int i = 0; i < lineClassifies.size(); i++) {
                LineClassify classify = lineClassifies.get(i);
                if (Math.abs(x - classify.centerX) > 6) continue;

                if (target == null) {
                    target = classify;
                    continue;
                }

                int b1 = Math.abs(x - target.centerX) + Math.abs(y - target.centerY);
                int b2 = Math.abs(x - classify.centerX) + Math.abs(y - classify.centerY);

                // 如果新值比较小，或者相等且长度更大
                if (b2 < b1 || (b1 == b2 && classify.lines.size() > target.lines.size())) {
                    target = classify;
                }
            }
        }

        if (target == null) {
            target = new LineClassify(newLine);
            lineClassifies.add(target);
        } else {
            target.addLine(newLine);
        }

        return target;
    }


/**8888888888888888888888888888888888888888888888888888888888888888888888888888888888888888888888888888888888888888888888888888888888888888888
 *
 * -----------------调试辅助方法------------------
 *
 * 88888888888888888888888888888888888888888888888888888888888888888888888888888888888888888888888888888888888888888888888888888888888888888888*/
    private void circle(List<Point> points) {
        // Draws each point as a radius-1 dot on mMat when isTest is set; a null list draws
        // nothing.
        if (points == null) return;
        if (isTest) {
            for (int i = 0; i < points.size(); i++) {
                Imgproc.circle(mMat, points.get(i), 1, new Scalar(0, 255, 0), 2);
            }
        }
    }

    /**
     * Marks one point on mMat when isTest is set, in a different colour from the list and array
     * variants.
     */
    private void circle(Point point) {
        if (isTest) {
            Imgproc.circle(mMat, point, 1, new Scalar(255, 0, 0), 2);
        }
    }

    /**
     * Draws each array point on mMat when isTest is set, as the fitted line points; a null array
     * draws nothing.
     */
    private void circle(Point[] points) {
        if (points == null) return;
        if (isTest) {
            for (int i = 0; i < points.length; i++) {
                Imgproc.circle(mMat, points[i], 1, new Scalar(255, 255, 0), 2);
            }
        }
    }

    /**
     * Draws a box from point spanning w by h on mMat when isTest is set.
     */
    private void rectangle(Point point, int w, int h) {
        if (isTest) {
            Imgproc.rectangle(mMat, point, new Point(point.x + w, point.y + h), new Scalar(255, 0, 0));
        }
    }

    /**
     * Draws a box between two opposite corners when isTest is set; the line scans use it to show
     * the windows they read.
     */
    private void rectangle(Point p1, Point p2) {
        if (isTest) {
            Imgproc.rectangle(mMat, p1, p2, new Scalar(255, 0, 0));
        }
    }

    /**
     * 用来保存直线的类
     */
    public static class Line {
        public int startX;
        public int startY;
        public int endX;
        public int endY;
        public int length;
        public int centerX;
        public int centerY;

        public Line(final int head_x, final int head_y,
                    final int last_x, final int last_y) {
            this.startX = head_x;
            this.startY = head_y;
            this.endX = last_x;
            this.endY = last_y;

            // 记录直线的长度与中心点,方便后面判定与分类
            if (head_x == last_x) {
                length = last_y - head_y;
                centerY = head_y + length / 2;
                centerX = head_x;
            } else {
                // 横线
                length = last_x - head_x;
                centerX = head_x + length / 2;
                centerY = head_y;
            }
        }
    }

    /**
     * Groups segments that lie on one border line; lines keeps them in insertion order, which
     * getLinePoints relies on to take points from both ends of the line.
     */
    public static class LineClassify {

        public List<Line> lines = new ArrayList<>();

        public int centerX = 0;
        public int centerY = 0;

        public Line startLine;

        /**
         * The first segment sets the center directly because centerX starts at 0.
         */
        public LineClassify(Line line) {
            startLine = line;
            addLine(line);
        }

        public void addLine(Line line) {
            lines.add(line);

            // The center moves at most one pixel per added segment, toward the midpoint of the
            // current center and the segment's center, so a single outlier barely shifts it.
            // Example: center (100, 50) and a segment centred at (110, 50) give midpoint 105, so
            // centerX becomes 101. A centerX of 0 counts as unset, so the next segment overwrites
            // both coordinates.
            if (centerX > 0) {
                int x = (line.centerX + centerX) / 2;
                int y = (line.centerY + centerY) / 2;
                if (centerX > x)
                    centerX--;
                else if (centerX < x) {
                    centerX++;
                }

                if (centerY > y)
                    centerY--;
                else if (centerY < y) {
                    centerY++;
                }
            } else {
                centerX = line.centerX;
                centerY = line.centerY;
            }
        }
    }
}
