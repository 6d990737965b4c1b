/*
 * Reads a student number from one captured answer-sheet image as a Callable, so it can be run on
 * an executor. The type in StudentIDInfo picks the path. Type 0 hands the whole image to the
 * Recognizer and returns its result directly. Type 1 crops a padded rectangle and decodes it as a
 * barcode. Any other type yields an empty StudentIDResult.
 */
package com.milera.iasnative.imgprocess;

import com.google.zxing.Result;
import com.milera.iasnative.entity.StudentIDInfo;
import com.milera.iasnative.entity.StudentIDResult;
import com.milera.iasnative.image.Image;

import java.util.concurrent.Callable;

import org.opencv.core.Mat;
import org.opencv.core.Rect;

public class StudentIDTask implements Callable<StudentIDResult> {
    private StudentIDInfo studentIDInfo;
    private Mat imageMat;
    private int studentNoLength;
    private Recognizer recognizer;
    private Image image;

    public StudentIDTask(Mat imageMat, StudentIDInfo studentIDInfo, Image image,Recognizer recognizer,
                         int studentNoLength) {
        this.imageMat = imageMat;
        this.studentIDInfo = studentIDInfo;
        this.studentNoLength = studentNoLength;
        this.recognizer = recognizer;
        this.image = image;
    }

    @Override
    public StudentIDResult call() throws Exception {
        StudentIDResult studentIDResult = new StudentIDResult();
        int type = studentIDInfo.type;

        String barcode;
        if (type == 0) {
            // A total of 3 goes to recognizeStudentIDV; any other total uses recognizeStudentIDV2,
            // which also takes the expected student-number length.
            return studentIDInfo.total == 3 ?
                    recognizer.recognizeStudentIDV(imageMat, studentIDInfo) :
                    recognizer.recognizeStudentIDV2(imageMat, studentIDInfo, studentNoLength);
        } else if(type == 1){
            // Cloned so the padding below leaves the rect held by studentIDInfo unchanged. Growing
            // by 5 pixels per side turns (100,50,200,40) into (95,45,210,50).
            Rect rect = studentIDInfo.rect.clone();
            rect.x -= 5;
            rect.y -= 5;
            rect.width += 10;
            rect.height += 10;
            Mat cropMat = ImgProcess.cropBitmap(imageMat, rect);
            Result barcodeResult = image.scanBarcode(cropMat);
            // A failed decode, or one without text, is stored as "0" rather than null.
            if (barcodeResult == null || barcodeResult.getText() == null) {
                barcode = "0";
            } else {
                barcode = barcodeResult.getText();
                System.out.println("扫描到条形码考号:" + barcode);
            }
            studentIDResult.studentID = barcode;
        }
        return studentIDResult;
    }
}
