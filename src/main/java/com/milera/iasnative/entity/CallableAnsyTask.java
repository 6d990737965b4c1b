/*
 * Wraps one sub-question's score-box recognition as a Callable so it can run on a pool thread.
 * call hands the stored frame, exercise, answer and mark to the given Recognizer and returns the
 * answer it produces. Any exception it throws surfaces through the task's Future.
 */
package com.milera.iasnative.entity;

import com.milera.iasnative.imgprocess.Recognizer;

import java.util.concurrent.Callable;

import org.opencv.core.Mat;

/**
 * 在线程池里识别一个小题的分数框。
 */
public class CallableAnsyTask implements Callable<Exam.ItemAnswer> {
    private final Mat bitmap;
    private final Exercise exercise;
    private final Exam.ItemAnswer itemAnswer;
    private final Mark mark;
    private final Recognizer recognizer;

    public CallableAnsyTask(Mat bitmap, Exercise exercise, Exam.ItemAnswer itemAnswer, Mark mark, Recognizer recognizer) {
        this.bitmap = bitmap;
        this.exercise = exercise;
        this.itemAnswer = itemAnswer;
        this.mark = mark;
        this.recognizer = recognizer;
    }

    @Override
    public Exam.ItemAnswer call() throws Exception {
        return recognizer.sorceRecognizerTask(bitmap, exercise, itemAnswer, mark);
    }
}
