/*
 * Predicts one handwritten digit from a Mat and returns it as an int.
 */
package com.milera.iasnative.interfaces;

import org.opencv.core.Mat;

/**
 * 本地识别一位手写数字。
 */
public interface NumPredict {

    int predict(Mat mat);
}
