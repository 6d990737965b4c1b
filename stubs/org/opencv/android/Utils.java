/*
 * Stand-in for OpenCV's Android-only Utils, which is not served for a JVM: converts between
 * android.graphics.Bitmap and OpenCV Mats through pixel arrays. bitmapToMat gives an RGBA
 * CV_8UC4 Mat; matToBitmap takes a CV_8UC1 (grey), CV_8UC3 (RGB) or CV_8UC4 (RGBA) Mat of the
 * bitmap's size. Only the members the app calls are here.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Utils {

    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] pixels = new int[w * h];
        // getPixels yields unpremultiplied colours, so translucent pixels differ from OpenCV's
        // default, which copies the bitmap's premultiplied bytes as they are.
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] rgba = new byte[w * h * 4];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            rgba[i * 4] = (byte) (p >> 16);
            rgba[i * 4 + 1] = (byte) (p >> 8);
            rgba[i * 4 + 2] = (byte) p;
            rgba[i * 4 + 3] = (byte) (p >>> 24);
        }
        mat.create(h, w, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int w = mat.cols();
        int h = mat.rows();
        if (w != bmp.getWidth() || h != bmp.getHeight()) {
            throw new IllegalArgumentException("Mat and Bitmap differ in size");
        }
        Mat rgba = mat;
        if (mat.channels() == 1) {
            rgba = new Mat();
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA);
        } else if (mat.channels() == 3) {
            rgba = new Mat();
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA);
        } else if (mat.channels() != 4) {
            throw new IllegalArgumentException("Mat has " + mat.channels() + " channels");
        }
        if (!rgba.isContinuous()) {
            rgba = rgba.clone();
        }
        byte[] data = new byte[w * h * 4];
        rgba.get(0, 0, data);
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (data[i * 4 + 3] & 0xff) << 24 | (data[i * 4] & 0xff) << 16
                    | (data[i * 4 + 1] & 0xff) << 8 | (data[i * 4 + 2] & 0xff);
        }
        // setPixels premultiplies by alpha, whereas OpenCV by default copies the Mat's bytes into
        // the bitmap unchanged.
        bmp.setPixels(pixels, 0, w, 0, 0, w, h);
    }
}
