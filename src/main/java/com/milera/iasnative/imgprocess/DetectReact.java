/*
 * Finds small dark square markers by sliding a w×h outline over a binarised image. detect prepares
 * a private gray, blurred and adaptively thresholded copy and keeps it in the public mat field as
 * BGRA. It passes that copy's pixel grid to detectRect, which checks each candidate outline with
 * getRectPoints and getBlackPoints. For device type 3, a result with the wrong marker count is
 * replaced by a fixed layout.
 */
package com.milera.iasnative.imgprocess;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class DetectReact {
    public Mat mat;


    public List<Rect> detect(Mat mat, Size size,int num,int deviceType) {
        // Cloning leaves the caller's Mat unchanged, and the processed copy is what ends up in the
        // mat field.
        mat = mat.clone();
        if(mat.channels()!=1)
            ImgProcess.gray(mat, mat, 1);
        Imgproc.blur(mat,mat,new Size(2,2));
        //边角开始
        ImgProcess.adaptiveThreshold(mat, mat, 45, 4);
        int[][] pixels = ImgProcess.getPixels(mat);
        this.mat = mat;
        // The pixel array is read before this conversion, so detection works on single-channel
        // thresholded values while mat holds a colour copy.
        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_GRAY2BGRA, 4);

        return detectRect(pixels, size,num,deviceType);
    }


    /**
     * 根据像素点查找四边黑点
     *
     * @param pixels
     * @param size
     */
    public List<Rect> detectRect(int[][] pixels, Size size,int num,int deviceType) {
        List<Rect> res = new ArrayList<>();
        //滑窗
        int width = pixels.length;
        int height = pixels[0].length;

        int w = (int) size.width;
        int h = (int) size.height;


        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                if (pixels[i][j] == 0) {
                    // A candidate needs a black pixel at its top-left corner and another h below
                    // it before the whole outline is counted.
                    if ((j + h)<height && pixels[i][j + h] == 0) {
                        List<Point> lst = getRectPoints(i, j, w, h);
                        List<Point> blackPoints = getBlackPoints(pixels, lst);
                        double ratio = blackPoints.size() * 1.0f / lst.size();


                        // Example: a 20×20 marker has 80 outline points, so 72 must be black on
                        // device type 3 and 69 on other devices.
                        if (ratio >= (deviceType==3?0.9:0.86)) {
                            res.add(new Rect(i, j, w, h));//左上角
                            if(res.size()==num-1) {
                                // Skipping w columns, plus the loop's own increment, keeps the
                                // same marker from being found again, and the break leaves the
                                // column after its first hit.
                                i = i +w+3;
                            }else {
                                i = i + w;
                            }
                            break;
                        }

                    }
                }
                if (j + h >= height) break;
            }
        }
        if(res.size()!=num&&deviceType==3){
            res.clear();
            // Example: num 3, width 600 and w 20 give rects at x 15, 55 and 565, all at y 15.
            for (int i = 0; i < num-1; i++) {
                res.add(new Rect(15+i*40, 15, w, h));
            }
            res.add(new Rect(width-15-w, 15, w, h));
        }
        return res;
    }

    public List<Point> getBlackPoints(int[][] pixels, List<Point> lst) {
        List<Point> res = new ArrayList<>();
        int width = pixels.length;
        int height = pixels[0].length;
        for (int i = 0; i < lst.size(); i++) {
            Point point = lst.get(i);
            int x = (int)point.x;
            int y = (int)point.y;
            // Only upper bounds are checked, because points from detectRect start at non-negative
            // indices.
            if (x < width && y < height && pixels[x][y] == 0) {
                res.add(point);
            }
        }
        return res;
    }

    /**
     * The outline has 2w + 2h points: w along the top and bottom, h on each side.
     */
    public List<Point> getRectPoints(int x, int y, int w, int h) {
        List<Point> res = new ArrayList<>();
        for (int i = 0; i < w; i++) {
            res.add(new Point(x + i, y));//上横线
        }
        for (int i = 0; i < h; i++) {
            // The right and bottom sides sit at x+w and y+h, one pixel past the end of the top and
            // left runs.
            res.add(new Point(x + w, y + i));//右竖线
        }
        for (int i = 0; i < w; i++) {
            res.add(new Point(x + i, y + h));//下横线
        }
        for (int i = 0; i < h; i++) {
            res.add(new Point(x, y + i));//左竖线
        }
        return res;
    }
}
