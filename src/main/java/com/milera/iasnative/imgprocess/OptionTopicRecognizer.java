/*
 * Works out which optional question a student marked on an answer sheet and builds the answer
 * entries for it. recognize first fills default answers for every exercise. recognizeOptions then
 * crops each option box, measures the dark zone inside it through recognizeOption and
 * getBlockPiecesPoint, and hands the counts to choiceOption, which returns a chosen index or -1.
 * For the chosen exercise, each item's subjective regions are cropped and saved asynchronously on
 * the Recognizer's executor, and the answers get links to the saved files.
 */
package com.milera.iasnative.imgprocess;

import com.milera.iasnative.Config;
import com.milera.iasnative.entity.Exam;
import com.milera.iasnative.entity.Exercise;
import com.milera.iasnative.entity.Item;
import com.milera.iasnative.entity.Mark;
import com.milera.iasnative.entity.OptionTopic;
import com.milera.iasnative.entity.SubjectItem;
import com.milera.iasnative.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * 选做题识别
 */
public class OptionTopicRecognizer {


    /**
     * Supplies the save directory, file host, image writer, executor and the list that collects
     * save futures.
     */
    private Recognizer recognizer;

    public OptionTopicRecognizer(Recognizer recognizer) {
        this.recognizer = recognizer;
    }

    /**
     * 选择哪道选做题
     *
     * @param tiaoxingmaWeights 每个选择题占多少像素点数
     * @param w
     * @param h
     */
    public int choiceOption(int[] tiaoxingmaWeights, int w, int h) {
        //占了多少个题目框
        double area = w * h;
        // Example: w 40 and h 30 give area 1200 and full 1020.
        int full = (int) (0.85 * area);//这道选做题可能的最小值,每道选做题都会通过这个初步筛选
        List<Integer> selected = new ArrayList<>();
        List<Integer> finalChoice = new ArrayList<>();
        int max = 0;
        int min = 0;
        int choice = 0;
        for (int i = 0; i < tiaoxingmaWeights.length; i++) {//在题型数组里面找最大值
            System.out.println("选项:"+tiaoxingmaWeights[i]);
            if (tiaoxingmaWeights[i] >= full) {
                selected.add(i);
            }

            if (tiaoxingmaWeights[i] > max) {
                max = tiaoxingmaWeights[i];
                choice = i;
            }
            // Because min==0 also allows a replacement, a zero weight does not stay the minimum
            // once a later weight is seen.
            if (tiaoxingmaWeights[i] < min||min==0) {
                min = tiaoxingmaWeights[i];
            }
        }

        System.out.println("min="+min);
        // With only one weight at or above full, that weight is also the maximum, so choice equals
        // the selected index.
        if (selected.size() == 1) return choice;//只有1个就可以了，就没必要采用更高级的算法了
        else if (selected.size() >= 1) {//选接近最大值且明显大于最小值的第一个，没有的话选第一个
            for (int i = 0; i < selected.size(); i++) {
                // Example with full 1020: weights 1100, 1050 and 300 give max 1100 and min 300;
                // both index 0 and index 1 pass, so 0 is returned.
                if (tiaoxingmaWeights[selected.get(i)]*1.0f / max > 0.8&&tiaoxingmaWeights[selected.get(i)]>min*1.1) {
                    finalChoice.add(selected.get(i));
                }
            }
            if (finalChoice.size() > 0) return finalChoice.get(0);
            else {
                return selected.get(0);
            }

        } else if (selected.size() == 0) {
            // Example: weights 950, 200 and 300 with area 1200; 950 reaches 900, the others
            // average 250, and 3.8 exceeds 1.4, so index 0 is chosen.
            if (max >= area * 0.75) {//排除十字线类干扰//达到了一个题目那么大的时候
                if (tiaoxingmaWeights.length > 1) {
                    int s = 0;
                    for (int i = 0; i < tiaoxingmaWeights.length; i++) {
                        if (i == choice) continue;
                        s += tiaoxingmaWeights[i];
                    }
                    // s is divided as an integer before the float division.
                    double m = max*1.0f/(s / (tiaoxingmaWeights.length-1));
                    if (m > 1.4) {//最大值明显大于其余的均值
                        finalChoice.add(choice);
                    }
                } else {
                    finalChoice.add(choice);
                }
            }
        }
        if (finalChoice.size() > 0) return finalChoice.get(0);
        // -1 means no option was judged marked.
        return -1;
    }

    /**
     * 根据阈值截取选项的图片端
     *
     * @param blur
     * @param w
     * @param h
     * @return
     */
    public List<Point> getBlockPiecesPoint(int[][] blur, int w, int h) {
        List<Point> res = new ArrayList<>();
        // The grid is read as rows by columns, and each column j is scanned from top to bottom.
        int width = blur[0].length;
        int height = blur.length;

        int bw = w+4 ;
        int bh = h+4 ;

        double area = w * h;
        // Example: w 40 and h 30 give area 1200, step 20, and an accepted zone size strictly
        // between 960 and 1920.
        int avgMax = (int) ((1.6)*area);//最大范围检测
        int avgMin = (int) (0.8*area);//最小范围检测
        int step = (int) Math.ceil(h * 2.0 / 3);//连续黑点数达到该值时检测

        for (int j = 1; j < width; j++) {
            int l = 0;
            for (int i = 1; i < height; i++) {
                if (blur[i][j] == 0) {
                    l++;

                    // The zone scan runs once per run of consecutive black pixels, exactly at the
                    // step-th pixel.
                    if (l != step) continue;
                    //直接滑窗
                    Point center = new Point(j + w/2, i);
                    center.y = center.y - (h/2) * 2.0 / 3;
                    // OpenCV's Rect(Point, Size) uses the point as the top-left corner, so this
                    // half-size box starts half a width right of the column and about h/3 above
                    // the current row.
                    Rect rect = new Rect(center, new Size(w/2, h/2));
                    List<Point> zone = ImgProcess.scanColorZone(blur, 0, rect, bw, bh, 2);

                    if (zone.size() > avgMin&&zone.size()<avgMax) {//找个合适的返回
                        System.out.println(rect);
                        return zone;
                    }
                    // A rejected zone skips half a marker height down, and l is reset below before
                    // counting starts again.
                    i = (int) (i + h * 0.5);
                }
                l = 0;
            }
        }
        // The list is empty when no column held a fitting zone, which recognizeOption turns into
        // weight 0.
        return res;
    }

    /**
     * 根据勾画了多少个题，然后根据是否有字迹，缺省填充值，为对象赋相应属性？
     *
     * @param mat
     * @param paper
     * @return
     */
    public List<Exam.ExerciseAnswer> recognize(Mat mat, OptionTopic paper) {
        List<Exam.ExerciseAnswer> exerciseAnswers = new ArrayList<>();

        List<Exercise> exercises = paper.exercise;
        int size = exercises.size();
        for (int index = 0; index < size; index++) {
            Exercise ex = exercises.get(index);
            Exam.ExerciseAnswer exerciseAnswer = new Exam.ExerciseAnswer(ex.id,ex.type, ex.num, ex.itemCount);
            List<Item> items = ex.item;
            int itemSize = items.size();
            for (int j = 0; j < itemSize; j++) {
                Item selectTopicItem = items.get(j);
                // Every item starts with a null mark, so exercises that are not chosen, or a sheet
                // with nothing chosen, come back with these defaults.
                Exam.ItemAnswer itemAnswer = new Exam.ItemAnswer(selectTopicItem.id,selectTopicItem.type, selectTopicItem.num, null, selectTopicItem.score);//默认不标记，选做题不方便识别
                exerciseAnswer.items.add(itemAnswer);
            }
            exerciseAnswers.add(exerciseAnswer);
        }
        int result = recognizeOptions(mat,paper);
        // A negative index returns the defaults without creating the save directory.
        if(result<0) return exerciseAnswers;//识别不到就不分析
        String saveDir;
        if (recognizer.getSaveDir() != null) {
            saveDir = recognizer.getSaveDir();
        } else {
            saveDir = Config.save_path;//目录
        }
        File file = new File(saveDir);
        if (!file.exists()) file.mkdirs();
        // This index is used into both exercises and exerciseAnswers, so optionRects must follow
        // the order of paper.exercise.
        Exercise selectTopic = exercises.get(result);//接下来操作这道题
        List<Item> items = selectTopic.item;
        Exam.ExerciseAnswer ea=exerciseAnswers.get(result);
        int size1 = items.size();
        for (int t = 0; t < size1; t++) {
            Item item = items.get(t);
            Exam.ItemAnswer itemAnswer = ea.items.get(t);
            Mark mark=paper.mark;
            // Scores are recognised only when a mark scheme with a positive total exists and the
            // configured pixel count exceeds 5000000.
            if(mark!=null&&mark.total>0&&Config.pixel>5000000){//评分标准存在
                //识别分数
                recognizer.sorceRecognizerTask(mat,selectTopic,itemAnswer,mark);
            }
            // The same paper-level rects are cropped for every item of the chosen exercise.
            List<Rect> rects = paper.rects;//一题的整图块区域
            List<Integer> subjectives = item.subjectives;

            // If paper.rects is empty and the item has its own rect, recognition throws a
            // RuntimeException; if it has neither, the item keeps its default answer.
            if (rects.size() > 0) {

               //分块处理主观题，切图、填充好item、赋值

                for (int i = 0; i < rects.size(); i++) {
                    Mat crop = ImgProcess.cropBitmap(mat, rects.get(i));
                    // The name is appended directly to saveDir, so saveDir needs a trailing
                    // separator for the file to land inside it; the time plus four random
                    // characters keep names apart.
                    String fileName = System.currentTimeMillis() + StringUtils.getRandomStr(4)+ "-"+selectTopic.num+"-"+item.num+"-"+i + ".jpg";
                    //submit提交一个任务
                    int quality = recognizer.deviceType==3?70:80;

                    CardFileSaveTask cardFileSaveTask = new CardFileSaveTask(recognizer.image, crop, saveDir + fileName,quality);
                    // The future goes into the recognizer's list, and the answer link is set while
                    // the file may not be written yet.
                    Future<String> submit = recognizer.executorService.submit(cardFileSaveTask);
                    recognizer.cardFileSaveTaskList.add(submit);
                    Exam.SubjectiveAnswer subjectiveAnswer = new Exam.SubjectiveAnswer();
                    if(recognizer.getFileHost()!=null)
                        subjectiveAnswer.answer = recognizer.getFileHost()+saveDir + fileName;
                    else
                        subjectiveAnswer.answer = "file://"+new File(saveDir + fileName).getAbsolutePath();
                    // subjectives must be non-empty, because every crop takes its first ID.
                    subjectiveAnswer.subjectiveID=subjectives.get(0);
                    itemAnswer.answers.add(subjectiveAnswer);
                    List<SubjectItem> si=item.subjectivesInfo;
                    if (si!=null) {
                        // When subjectivesInfo exists but has fewer entries than there are crops,
                        // the later crops keep their default total and order.
                        if (i < si.size()) {
                            SubjectItem subjectItem = item.subjectivesInfo.get(0);//只用赋值到第一个
                            subjectiveAnswer.total = subjectItem.total;
                            subjectiveAnswer.order = subjectItem.order;
                        }
                    }else{
                        //没有分块信息时默认总分和序号为1
                        subjectiveAnswer.total= 1;
                        subjectiveAnswer.order= 1;
                    }
                }

            }else if(item.rect!=null){
                //这种情况未处理
                throw new RuntimeException();
            }
        }
        System.out.println("exerciseAnswers:"+exerciseAnswers.size());
        return exerciseAnswers;
    }
    public int recognizeOption(Mat op,int w,int h) {
        Mat original = op.clone();
        // The gray conversion treats a multi-channel crop as BGR.
        if(original.channels()!=1)Imgproc.cvtColor(original, original, Imgproc.COLOR_BGR2GRAY, 1);
        Mat structure = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(2, 2));//过滤毛边
        Imgproc.erode(original, original, structure);
        // Erosion followed by dilation with the 2×2 kernel removes specks thinner than the kernel
        // and keeps larger strokes.
        Imgproc.dilate(original, original, structure);
        int[][] source = recognizer.getFinalMat(original, null, 2, 45, 0, 6.0, false);

        List<Point> pixelCache = getBlockPiecesPoint(source, w, h);
        // The point count of the first fitting zone, or 0 when none fits, becomes this option's
        // weight.
        return pixelCache.size();

    }
    public int recognizeOptions(Mat mat , OptionTopic paper){
        int result = -1;
        //分块识别选做题
        List<Rect> rects = paper.optionRects;
        int w = paper.optionWidth;
        int h = paper.optionHeight;
        int size = rects.size();
        int[] tiaoxingWeights = new int[size];//每个选项上的字迹像素数，选择出浓度最重的那个，如果没岀现就不选

        for (int i = 0; i < size; i++) {
            Rect rect = rects.get(i).clone();
            // Example: box (100, 200, 50, 30) becomes (80, 190, 90, 50), adding 20 pixels of
            // margin at left and right and 10 above and below.
            rect.y -= 10;
            rect.height += 20;
            rect.x -= 20;
            rect.width += 40;
            Mat option = ImgProcess.cropBitmap(mat, rect);

            tiaoxingWeights[i] = recognizeOption(option, w, h);
        }
        result = choiceOption(tiaoxingWeights, w, h);

        if (result >= 0) System.out.println("选考题选了第" + (result + 1) + "题");
        else System.out.println("选考题没选");
        return result;
    }
}
