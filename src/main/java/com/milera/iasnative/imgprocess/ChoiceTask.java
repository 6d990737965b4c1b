/*
 * Runs choice-question recognition on one captured image as a Callable. Each call builds its own
 * ChoiceRecognizer, so concurrent tasks share only the Mat and Choice passed in.
 */
package com.milera.iasnative.imgprocess;

import com.milera.iasnative.entity.Choice;
import com.milera.iasnative.entity.ExerciseResult;

import java.util.concurrent.Callable;

import org.opencv.core.Mat;

public class ChoiceTask implements Callable<ExerciseResult> {

    private int deviceType;

    private Mat imageMat;//拍摄图像

    private Choice choice;//识别规则

    public ChoiceTask(Mat imageMat,Choice choice,int deviceType) {
        this.imageMat = imageMat;
        this.deviceType = deviceType;
        this.choice = choice;
    }

    @Override
    public ExerciseResult call() throws Exception {
        ChoiceRecognizer recognizer = new ChoiceRecognizer();
        recognizer.setDeviceType(deviceType);
        return recognizer.recognizeChoice(imageMat,choice);
    }
}
