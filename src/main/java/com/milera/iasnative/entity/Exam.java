/*
 * Plain data holders for an exam's answer key. An exam lists exercises, each exercise lists its
 * sub-item answers, and SubjectiveAnswer carries reference data for subjective items. None of the
 * shown classes has logic beyond constructors that copy their arguments.
 */
package com.milera.iasnative.entity;

import java.util.ArrayList;
import java.util.List;

public class Exam {
    /**
     * Exercises of the exam, each holding its own ItemAnswer list.
     */
    public List<ExerciseAnswer> exercises = new ArrayList<>();
    public List<Integer> choiceExamItemIDs = new ArrayList<>();//选择题的考试项ID列表（顺序题号）
    public static class ExerciseAnswer{
        public int exerciseID;//习题ID
        public int type;//题型
        public String num;//小题题号
        public int itemHandle = 0;//是否人工核分：0否 1是
        public int itemCount;//小题数量

        public List<ItemAnswer> items = new ArrayList<>();

        /**
         * The no-argument constructor defaults itemCount to 1; both constructors leave items empty
         * for the caller to fill.
         */
        public ExerciseAnswer() {
            this.itemCount = 1;
        }

        public ExerciseAnswer(int exerciseID, int type, String num, int itemCount) {
            this.exerciseID = exerciseID;
            this.type = type;
            this.num = num;
            this.itemCount = itemCount;
        }
    }

    public static class ItemAnswer{
        public int exerciseItemID;//小题的习题ID
        public int type;//题型
        public String num;//选择题题号
        /**
         * Defaults to 4 options; none of the constructors change it.
         */
        public int optionsnum = 4;//选择题选项数量
        public int subjectiveHandle = 0;//是否人工核分：0否 1是
        public List<Integer> optionsIDs = new ArrayList<>();//选择题选项ID
        public List<Object> option = new ArrayList<>();//主观题网格点位
        public List<Object> answers = new ArrayList<>();//参考答案
        public double itemScore;//这个小题的总分值
        public List<Integer> numList;//大题题号,不含大题的，值为null

        public ItemAnswer() {
        }

        public ItemAnswer(int exerciseItemID, int type, String num, List<Integer> numList, double itemScore) {
            this.exerciseItemID = exerciseItemID;
            this.type = type;
            this.num = num;
            this.numList = numList;
            this.itemScore = itemScore;
        }

        /**
         * This constructor leaves numList null and itemScore 0.
         */
        public ItemAnswer(int exerciseItemID, int type, String num) {
            this.exerciseItemID = exerciseItemID;
            this.type = type;
            this.num = num;
        }
    }

    public static class SubjectiveAnswer{
        public int order;//考试项顺序
        public int subjectiveID;//主观题号
        public String answer;//参考答案
        public int total;//总分值
        public int subjectiveAppend = 0;//是否加续页：1是 0否
        public List<String> latticeUrl = new ArrayList<>();
    }
}
