/*
 * Platform abstraction over image work on OpenCV Mats: loading scaled images from a path or from
 * bytes, saving, reading pixels and decoding codes.
 */
package com.milera.iasnative.image;

import com.google.zxing.Result;

import java.io.File;

import org.opencv.core.Mat;

/**
 * 平台相关的图像操作：读取缩放图片、保存、取灰度像素、扫二维码和条形码。
 */
public interface Image {

    Mat getScaledImage(String pathName, int w, int h);

    Mat getScaledImage(byte[] data, int w, int h);

    boolean saveImage(Mat bm, File file, int quality);

    /** 灰度值，按[行][列]排列。 */
    int[][] getImageMat(Mat img);

    int[] mat2Pixels(Mat mat);

    /**
     * Returns com.google.zxing.Result, not the entity class of the same name.
     */
    Result scanQRCode(Mat bm);

    Result scanBarcode(Mat bm);
}
