/*
 * Finds the filled answer bubbles in the choice-question region of a scanned sheet and turns them
 * into option IDs for each item. recognizeChoice crops choice.rect, thresholds it and finds a row
 * of black blocks inside blockPiecesRect. It retries on a darkened copy and returns status 13 when
 * the block count differs from optionCount. The block centers, moved down by a fixed offset,
 * become one cursor per column. recognizeVChoiceItem or recognizeMixChoiceItem, chosen by
 * orderType, walk those cursors down row by row, refine each bubble center from dark pixels and
 * send each item's options through itemRecognizer to ChoiceResults. MMat is a shared debug canvas
 * that most steps draw on.
 */
package com.milera.iasnative.imgprocess;

import com.milera.iasnative.entity.Choice;
import com.milera.iasnative.entity.ChoiceResults;
import com.milera.iasnative.entity.Exam.ExerciseAnswer;
import com.milera.iasnative.entity.Exam.ItemAnswer;
import com.milera.iasnative.entity.Exercise;
import com.milera.iasnative.entity.ExerciseResult;
import com.milera.iasnative.entity.Item;
import com.milera.iasnative.entity.Option;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class ChoiceRecognizer {
    /**
     * Debug canvas in BGRA. Only getFinalMat and getThresholdMat assign it, and each call replaces
     * it, so one of them must run before any method here that draws.
     */
    public Mat MMat;
    /**
     * Set by recognizeChoice for each call. recognizeChoice reads its blockPieceOptionSpace.
     */
    private Choice info;
    private Mat bmp;
    /**
     * Value 3 turns on the reference-point checks in scanBlockPiecesPoints and the guided search,
     * and halves the allowed vertical step between blocks in the free scan.
     */
    private int deviceType = 1;
    /**
     * Channel tuples used only as drawing colors on MMat.
     */
    public static Scalar RED = new Scalar(255, 0, 0);
    public static Scalar Green = new Scalar(0, 255, 0);
    /**
     * Options per item in the vertical layout, set to optionCount / itemCount at the start of
     * recognizeVChoiceItem.
     */
    private int itemOptionCount;
    /**
     * Set to true whenever any item's ChoiceResults reports isReflect. Nothing in this class
     * resets it, so it stays true for later calls on the same instance.
     */
    public boolean isReflect = false;

    /**
     * Confirms a candidate block at pointF by looking for a second block to its right. Pixel grids
     * are indexed [x][y], and 0 is black. The scan covers the band from one to two option widths
     * right of pointF, vertically pointF.y ± (height + 2), with the top clipped to rect.y. It
     * returns true only for a blob whose center lies more than one width right and at most 1.5
     * heights above or below.
     */
    private boolean checkBlockPiecesCenter(int[][] pixels, Rect rect, int opitonWidth, int optionHeight, Point pointF) {
        Rect rect22 = rect.clone();
        //  开始扫描的位置
        int startx = (int) pointF.x;
        int endx = (int) pointF.x + opitonWidth * 2;

        // Only the top edge is clipped to rect. The bottom and right are clipped to the image
        // below.
        int starty = Math.max((int) pointF.y - optionHeight - 2, rect22.y);
        int endy = (int) pointF.y + optionHeight + 2;

        endx = Math.min(endx, pixels.length);
        endy = Math.min(endy, pixels[0].length);

        // 扫描区域的宽高
        int w = opitonWidth + 4;
        int h = optionHeight + 4;
        // Blob size window. With width 20 and height 15, a probe must find more than 255 and fewer
        // than 480 black points. The run that starts a probe is ceil(10) = 10 pixels.
        int maxcount = (int) (1.6 * optionHeight * opitonWidth);
        int mincount = (int) (0.85 * optionHeight * opitonWidth);

        //yicount   连续黑色像素达到该数量时开始扫描
        int yicount = (int) Math.ceil(optionHeight * 2d / 3d);
        //  扫描到的点
        int colorPiexl = 0;

        // Starts one width right of the candidate, so the candidate's own pixels are not probed
        // again.
        for (int i = startx + opitonWidth; i < endx; i++) {
            colorPiexl = 0;
            for (int j = starty; j < endy; j++) {
                if (pixels[i][j] == 0) {
                    colorPiexl++;
                    if (colorPiexl == yicount) {
                        //  从当前位置产生矩形,并进行扫码
                        Point seed = new Point(i + opitonWidth / 2, j);
                        // Places a half-size probe near the run's top. With width 20 and height
                        // 15: seed x = i + 10 - 5, seed y = j - 7·2/3 ≈ j - 4.67, size 10×7 (Rect
                        // truncates to int).
                        seed.x = seed.x - opitonWidth / 2 / 2;
                        seed.y = seed.y - optionHeight / 2 * 2d / 3d;
                        Rect rect2 = new Rect(seed, new Size(opitonWidth / 2, optionHeight / 2));
                        List<Point> listPoint = ImgProcess.scanColor(pixels, 0, rect2, w, h, 2);
                        if (listPoint.size() > mincount && listPoint.size() < maxcount) {
                            Point center = ImgProcess.computePointsCenter(listPoint);
                            // A center no more than one width right of pointF is ignored, and the
                            // column skips ahead as after a failed probe.
                            if (center.y > starty && center.y < endy && center.x - pointF.x > opitonWidth) {
                                // Past one width, a center more than 1.5 heights off vertically or
                                // more than two widths right rejects the candidate at once, with
                                // no further scanning.
                                if (Math.abs(center.y - pointF.y) > (int) (1.5 * optionHeight) || Math.abs(center.x - pointF.x) > 2 * opitonWidth) {
                                    System.out.println("不是平行且挨着的两个黑块");
                                    return false;
                                }
                                return true;
                            }
                        }
                        // After a probe with no match, the column skips ahead: the break plus the
                        // loop's own increment moves on five columns.
                        i = i + 4;
                        break;
                    }
                } else {
                    colorPiexl = 0;
                }
            }
        }
        return false;
    }


    /**
     * Passes only when each found point's x is within 25 px of the reference point at the same
     * index. Only x is compared, and points2 must hold at least as many points as points.
     */
    private boolean checkBlockPiecesPoints(List<Point> points, List<Point> points2) {

        //逐点比较两组点的x偏差
        int count = points.size();
        for (int i = 0; i < count; i++) {
            if (Math.abs(points.get(i).x - points2.get(i).x) > 25) {
                return false;
            }
        }
        return true;

    }

    /**
     * Accepts a found center when its distance to a found neighbour matches the reference spacing
     * within 6 px and their y values differ by less than 4. A center with x or y equal to 0 counts
     * as not found. Index 0 reads index 1, so at least two points are required.
     */
    private boolean checkRight(Point[] define, List<Point> defaultPoint, int index) {
        Point default1 = defaultPoint.get(index);
        Point dayu1 = define[index];
        if (dayu1.x == 0 || dayu1.y == 0) {
            return false;
        }

        if (index == 0) {
            Point default_right = defaultPoint.get(index + 1);
            Point define_right = define[index + 1];
            // Example: reference x 100 and 130 give a spacing of 30. Found x 102 and 131 are 29
            // apart, |29 - 30| = 1 < 6, so with a y gap under 4 index 0 passes.
            if (Math.abs(Math.abs(define_right.x - dayu1.x) - (default_right.x - default1.x)) < 6 && Math.abs(define_right.y - dayu1.y) < 4) {
                return true;
            }
        } else if (index == define.length - 1) {
            Point default_left = defaultPoint.get(index - 1);
            Point define_left = define[index - 1];
            if (Math.abs(Math.abs(define_left.x - dayu1.x) - (default1.x - default_left.x)) < 6 && Math.abs(define_left.y - dayu1.y) < 4) {
                return true;
            }
        } else {
            Point default_right = defaultPoint.get(index + 1);
            Point define_right = define[index + 1];

            Point default_left = defaultPoint.get(index - 1);
            Point define_left = define[index - 1];
            if (Math.abs(Math.abs(define_right.x - dayu1.x) - (default_right.x - default1.x)) < 6 && Math.abs(define_right.y - dayu1.y) < 4) {
                return true;
            }
            if (Math.abs(Math.abs((define_left.x - dayu1.x)) - (default1.x - default_left.x)) < 6 && Math.abs(define_left.y - dayu1.y) < 4) {
                return true;
            }

        }
        return false;
    }

    /**
     * Fills result[startindex..endIndex) by searching around each reference x (shifted by offsetX)
     * at the shared row starty. A first blob centroid recenters the window, and a second scan
     * there gives the final center. If the second blob has no more than 80% of the option area,
     * the entry is (0,0), which checkRight treats as a miss.
     */
    private void computePiecesCenter(int[][] pixels, int starty, int offsetX, Point[] result, List<Point> centerPoint, int startindex, int endIndex, int opitonWidth, int optionHeight) {
        System.out.println("dX=" + offsetX);
        // The names are swapped: w holds height+6 and h holds width+6. The call passes h before w,
        // so scanColor gets width+6 then height+6, the same order as the other calls.
        int w = optionHeight + 6;
        int h = opitonWidth + 6;
        int min = (int) (opitonWidth * optionHeight * 0.8);
        for (int i = startindex; i < endIndex; i++) {
            Point refPoint = centerPoint.get(i);
            // Window of (width+2)×(height+4) around the shifted reference. Example: width 20,
            // height 15, ref x 200, offset 6, starty 80 → x 195, y 71, size 22×19.
            Rect rect2 = new Rect((int) (refPoint.x + offsetX - opitonWidth / 2 - 1), starty - optionHeight / 2 - 2, opitonWidth + 2, optionHeight + 4);
            List<Point> listPoint = ImgProcess.scanColor(pixels, 0, rect2, h, w, 2);
            Point firstCenter = ImgProcess.computePointsCenter(listPoint);
            // The second window is centered on the first centroid, so a block cut off by the first
            // window is caught whole.
            rect2 = new Rect((int) (firstCenter.x - opitonWidth / 2 - 1),
                    (int) (firstCenter.y - optionHeight / 2 - 2), opitonWidth + 2, optionHeight + 4);
            listPoint = ImgProcess.scanColor(pixels, 0, rect2, h, w, 2);
            // Example: 20×15 options need more than 240 black points.
            if (listPoint.size() > min) {
                Point point = ImgProcess.computePointsCenter(listPoint);
                result[i] = point;
            } else {
                result[i] = new Point(0, 0);
            }

        }
    }

    /**
     * Snaps every option center of one item onto a fitted row. y goes to the mean y. x goes to the
     * mean left offset plus i·hspace. The Points are changed in place, so the Option objects that
     * ChoiceResults reads see the corrected centers.
     */
    private void correctionCenter(Option[] result, Choice info) {
        double v = 0, x = 0;
        int hspace = info.optionHSpace + info.optionWidth;
        for (int i = 0; i < result.length; i++) {
            Option optionInfo = result[i];
            Point center = optionInfo.center;
            v += center.y;
            // Subtracting i·hspace turns each x into an estimate of the first option's x. Example
            // with hspace 30 and x 100, 131, 160: the estimates are 100, 101, 100, the mean is
            // 100.33, and option 1's target is 130.33.
            x += (center.x - i * hspace);
        }
        v = v / result.length;
        x = x / result.length;
        for (int i = 0; i < result.length; i++) {
            Option optionInfo = result[i];
            Point center = optionInfo.center;
            // Moves only by the integer part of the gap, and only when it is at least 1. Mean 50.7
            // and y 49 → +1 to 50. In the example above, 131 vs 130.33 is under 1, so x stays.
            if (v - center.y >= 1) {
                center.y = center.y + (int) (v - center.y);
            } else if (center.y - v >= 1) {
                center.y = center.y - (int) (center.y - v);
            }
            if ((x + i * hspace) - center.x >= 1) {
                center.x = center.x + (int) ((x + i * hspace) - center.x);
            } else if ((center.x - (x + i * hspace)) >= 1) {
                center.x = center.x - (int) (center.x - (x + i * hspace));
            }
            // Debug only: a dot plus an outer (w+6)×(h+6) box and an inner box of w/10·6 by h/5·4
            // (integer division).
            Imgproc.circle(MMat, center, 1, Green, 1);
            Rect rest1 = new Rect(center, new Size(info.optionWidth + 6, info.optionHeight + 6));
            rest1.x = rest1.x - rest1.width / 2;
            rest1.y = rest1.y - rest1.height / 2;
            Imgproc.rectangle(MMat, rest1.tl(), rest1.br(), new Scalar(0, 255, 0), 1);
            rest1 = new Rect(center, new Size(info.optionWidth / 10 * 6, info.optionHeight / 5 * 4));
            rest1.x = rest1.x - rest1.width / 2;
            rest1.y = rest1.y - rest1.height / 2;
            Imgproc.rectangle(MMat, rest1.tl(), rest1.br(), new Scalar(0, 255, 0), 1);
        }
    }

    /**
     * Crops a half-width strip starting 5 px right of a box whose left edge is at point.x +
     * width/2, vertically centered on point.y. It outlines the strip on MMat and returns its
     * pixels.
     */
    private int[][] getBackgroundPix(Mat finalMat, Point point, int width, int height) {
        Rect rect2 = new Rect(point, new Size(width / 2, height));
        rect2.x = rect2.x + rect2.width + 5;
        rect2.y = rect2.y - rect2.height / 2;
        Mat mat = ImgProcess.cropBitmap(finalMat, rect2);
        Imgproc.rectangle(MMat, rect2.tl(), rect2.br(), new Scalar(0, 255, 0), 1);
        return ImgProcess.getPixels(mat);
    }

    /**
     * Picks the valid block index to borrow from for an invalid one. rightIndexList must be
     * non-empty and ascending, which the caller guarantees. The first and last indices map to the
     * first and last valid index.
     */
    private int getNextRightIndex(List<Integer> rightIndexList, int unrightIndex, int allcount) {
        int p = rightIndexList.size();
        if (unrightIndex == 0) return rightIndexList.get(0);
        if (unrightIndex == allcount - 1) return rightIndexList.get(p - 1);
        for (int i = 0; i < p; i++) {
            int rightiIndex = rightIndexList.get(i);
            if (rightiIndex > unrightIndex) {
                // Takes the first valid index above the invalid one, unless the preceding valid
                // index's gap is larger. Example: valid [1,2,6], invalid 4 → gaps 2 and 2 → 6.
                // Invalid 5 → gaps 3 and 1 → 2. With no valid index above, it falls through to the
                // last.
                if (i > 0 && (unrightIndex - rightIndexList.get(i - 1)) > rightiIndex - unrightIndex) {
                    return rightIndexList.get(i - 1);
                }
                return rightiIndex;
            }
        }
        return rightIndexList.get(p - 1);
    }

    /**
     * Outlines a (width+4)×(height+4) box and a narrower inner box of width/5·1.5 by height/5·4
     * around point on MMat, then returns the pixels of the outer box.
     */
    private int[][] getOptionOriginalPix(Mat finalMat, Point point, int width, int height) {
        Rect rect2 = new Rect(point, new Size(width + 4, height + 4));
        rect2.x = rect2.x - rect2.width / 2;
        rect2.y = rect2.y - rect2.height / 2;
        Imgproc.rectangle(MMat, rect2.tl(), rect2.br(), new Scalar(0, 255, 0), 1);

        Rect rect3 = new Rect(point, new Size(width / 5 * 1.5, height / 5 * 4));
        rect3.x = rect3.x - rect3.width / 2;
        rect3.y = rect3.y - rect3.height / 2;
        Imgproc.rectangle(MMat, rect3.tl(), rect3.br(), new Scalar(0, 255, 0), 1);

        Mat mat = ImgProcess.cropBitmap(finalMat, rect2);
        return ImgProcess.getPixels(mat);
    }

    /**
     * Decides the marked options for one item and appends their IDs to itemAnswer.option. The
     * centers are corrected first, because ChoiceResults reads them from itemOption.
     */
    private void itemRecognizer(Choice info, Option[] itemOption, ItemAnswer itemAnswer, int[][] originalPixes, int[][] thresholdPixes, int[][] pakePixes) {
        correctionCenter(itemOption, info);
        ChoiceResults choiceResults = new ChoiceResults(info.optionWidth, info.optionHeight, originalPixes, thresholdPixes, pakePixes);
        choiceResults.id = itemAnswer.exerciseItemID;
        choiceResults.num = itemAnswer.num;
        choiceResults.options = itemOption;
        List<Integer> answers = null;
        // Types 6 and 9 may return several indices. Every other type goes through the
        // single-choice path.
        if (itemAnswer.type == 6 || itemAnswer.type == 9) {
            answers = choiceResults.getMultipleIndex();
        } else {
            answers = choiceResults.getSingleChoiceResult();
        }
        if (choiceResults.isReflect) isReflect = true;
        for (int i = 0; i < answers.size(); i++) {
            int l = answers.get(i);
            // An index at or beyond the number of option IDs is dropped and adds nothing.
            if (l < itemAnswer.optionsIDs.size()) {
                itemAnswer.option.add(itemAnswer.optionsIDs.get(l));
            }
        }
    }

    /**
     * Walks items placed freely on the block columns: item.col (1-based) and optionsnum pick the
     * columns. centerPoint holds one cursor per column that only moves down by one row pitch after
     * each use, so each column reads its rows in the order the items are listed. Returns the
     * answers for all exercises, with non-choice items left without options.
     */
    private List<ExerciseAnswer> recognizeMixChoiceItem(Choice info, Point[] centerPoint, int[][] originalPixes, int[][] thresholdPixes, int[][] pakePixes) {
        System.out.println(".............recognizeMixChoiceItem..................");
        int hspace = info.optionHSpace + info.optionWidth;
        int w = info.optionWidth;
        int h = info.optionHeight;
        int vspace = info.optionHeight + info.optionVSpace;
        List<Exercise> exercise = info.exercise;
        //练习数量
        int exerciseLenght = exercise.size();
        System.out.println("size=" + exerciseLenght);
        //选择题结果
        List<ExerciseAnswer> exerciseAnswers = new ArrayList<>();
        List<ItemAnswer> itemAnswerList = new ArrayList<>();
        List<Item> chooseItemList = new ArrayList<>();
        List<Item> item = new ArrayList<>();
        for (int a = 0; a < exerciseLenght; a++) {
            Exercise exercise1 = exercise.get(a);
            List<Item> itemList = exercise1.item;
            ExerciseAnswer exerciseAnswer = new ExerciseAnswer(exercise1.id, exercise1.type, exercise1.num, exercise1.itemCount);
            int itemLenght = itemList.size();
            for (int i = 0; i < itemLenght; i++) {
                ItemAnswer itemAnswer = new ItemAnswer();
                Item item1 = itemList.get(i);
                // Only types 1, 6, 7 and 9 enter item and itemAnswerList, at matching indices, so
                // index below selects the right answer. Other types go only into exerciseAnswer.
                if (item1.type == 1 || item1.type == 6 || item1.type == 9 || item1.type == 7) {
                    chooseItemList.add(item1);
                    item.add(item1);
                    itemAnswerList.add(itemAnswer);
                }
                // Any item, choice or not, without option IDs throws and aborts the whole
                // recognition.
                if (item1.optionsIDs.size() > 0) {
                    itemAnswer.optionsIDs = item1.optionsIDs;
                } else {
                    throw new RuntimeException();
                }
                itemAnswer.num = item1.num;
                itemAnswer.exerciseItemID = item1.id;
                itemAnswer.type = item1.type;
                itemAnswer.optionsnum = item1.optionsnum;
                exerciseAnswer.items.add(itemAnswer);
            }
            exerciseAnswers.add(exerciseAnswer);
        }

        //最后一题所在行
        int lastItemRow = item.get(item.size() - 1).row;
        int startIndex = 0;
        int optionCount = 0;
        for (int index = 0; index < item.size(); index++) {
            Item item11 = item.get(index);
            // Example: col 3 with optionsnum 4 uses columns 2–5. Col 0 or below is clamped to
            // column 0.
            startIndex = item11.col - 1;
            startIndex = startIndex < 0 ? 0 : startIndex;
            optionCount = item11.optionsnum;
            Option[] options = new Option[optionCount];
            Point[] centers = new Point[optionCount];
            // Row height taken from the item's first column.
            double dy = centerPoint[startIndex].clone().y;
            for (int j = startIndex, ss = 0; j < optionCount + startIndex; j++, ss++) {
                Point point1 = centerPoint[j].clone();
                Point trueCenter = point1.clone();
                // A cursor more than 5 px off that row is rebuilt one hspace right of the column
                // to its left, at dy. The first column always equals dy, so j-1 is never read
                // there.
                if ((Math.abs(point1.y - dy) > 5)) {
                    point1 = new Point(centerPoint[j - 1].x + hspace, dy);
                    System.out.println("手动计算");
                }
                // 网格点
                double gridX = point1.x;
                double gridY = point1.y;
                point1.x = gridX - w * 1.2 / 2;
                point1.y = gridY - h * 0.8 / 2;
                Rect rect = new Rect(point1, new Size(w * 1.2, h * 0.8));
                // Probe window 1.2w × 0.8h centered on the grid point. It scans the grid the
                // caller passes as thresholdPixes.
                List<Point> list = ImgProcess.scanColor(thresholdPixes, 0, rect, w + 6, h + 4, 1);

                if (list.size() > 0) {
                    trueCenter = ImgProcess.computePointsCenter(list);
                }
                centerPoint[j] = trueCenter;
                if (trueCenter.x != 0 && trueCenter.y != 0) {
                    //计算出的点和网格点进行对比,数值偏差过大,向网格点靠拢
                    if (Math.abs(trueCenter.x - gridX) >= 2) {
                        if (centerPoint[j].x < gridX) {
                            centerPoint[j].x = gridX - 2;
                        } else {
                            centerPoint[j].x = gridX + 2;
                        }
                    }
                    if (Math.abs(centerPoint[j].y - gridY) >= 2) {
                        if (centerPoint[j].y < gridY) {
                            centerPoint[j].y = gridY - 1;
                        } else {
                            centerPoint[j].y = gridY + 1;
                        }
                    }
                    centers[ss] = new Point(centerPoint[j].x, centerPoint[j].y);
                    // Advances this column's cursor to the next row, one row pitch (height +
                    // optionVSpace) below the kept center.
                    centerPoint[j] = new Point(centerPoint[j].x, centerPoint[j].y + vspace);

                } else {
                    System.out.println("保留原中心点");
                    // No usable center, so the grid point is kept both as the option center and as
                    // the base for the next row.
                    centerPoint[j] = new Point(gridX, gridY + vspace);
                    centers[ss] = new Point(gridX, gridY);
                }
                options[ss] = new Option(list.size(), rect, centers[ss]);
                // After the last item of each group, e.g. indices 4, 9, 14 for groupItemCount 5,
                // the cursors of that item's columns move down by the extra group gap.
                if (index > 0 && (index + 1) % info.groupItemCount == 0) {
                    centerPoint[j].y = centerPoint[j].y + (info.groupVSpace - info.optionVSpace);
                    if (item11.row < lastItemRow) {
                        if (j == startIndex + item11.optionsnum - 1 && j != centerPoint.length - 1) {

                            // Columns between this item's last option and the next item's first
                            // are not visited by this item, so their cursors are realigned here.
                            // col is 1-based, so y < col-1 stops just before the next item's first
                            // column. A next col at or before j sends the loop to the end of the
                            // array.
                            int nextitemStartIndex = item.get(index + 1).col;
                            if (nextitemStartIndex < j) {
                                nextitemStartIndex = centerPoint.length + 1;
                            }
                            for (int y = j + 1; y < nextitemStartIndex - 1; y++) {
                                if (y == j + 1) {
                                    // For the first gap column, x averages two guesses: one from
                                    // the item's last found center stepped by the measured spacing
                                    // dx, and one from the advanced cursor. The second guess uses
                                    // hspace when dx is within 3 of it and dx otherwise. y
                                    // averages the last center pushed down by optionHeight +
                                    // groupVSpace with the cursor.
                                    double dx = centerPoint[y].x - centerPoint[y - 1].x;
                                    if (Math.abs(dx - hspace) > 3) {
                                        double cx = (centers[optionCount - 1].x + dx * (y - j) + (centerPoint[j].x + dx * (y - j))) / 2;
                                        double cy = (centers[optionCount - 1].y + info.optionHeight + info.groupVSpace + centerPoint[j].y) / 2;
                                        centerPoint[y] = new Point(cx, cy);
                                    } else {
                                        double cx = (centers[optionCount - 1].x + dx * (y - j) + (centerPoint[j].x + hspace * (y - j))) / 2;
                                        double cy = (centers[optionCount - 1].y + info.optionHeight + info.groupVSpace + centerPoint[j].y) / 2;
                                        centerPoint[y] = new Point(cx, cy);
                                        Imgproc.circle(MMat, centerPoint[y], 1, Green, 1);
                                    }
                                } else {
                                    // Further gap columns keep their x and copy the y of the
                                    // column to their left.
                                    centerPoint[y] = new Point(centerPoint[y].x, centerPoint[y - 1].y);
                                }

                            }
                        }

                    }
                }

                // Runs on the item's last option, when all optionsnum entries of options are
                // filled.
                if ((j - startIndex + 1) == item11.optionsnum) {
                    System.out.println("第" + (index + 1) + "题");
                    itemRecognizer(info, options, itemAnswerList.get(index), originalPixes, thresholdPixes, pakePixes);
                }

            }
        }
        return exerciseAnswers;
    }

    /**
     * Vertical layout: the columns split into blocks of itemOptionCount, and items are numbered
     * down one block for groupItemCount rows, then the next block. After the last block it wraps
     * to block 0 below. Example: optionCount 20, itemCount 4 → 5 options per item. Items 1–5 go
     * down block 0, items 6–10 down block 1, and after block 3 the walk wraps back to block 0.
     */
    private List<ExerciseAnswer> recognizeVChoiceItem(Choice info, Point[] centerPoint, int[][] originalPixes, int[][] thresholdPixes, int[][] pakePixes) {
        System.out.println("recognizeVChoiceItem");

        int w = info.optionWidth;
        int h = info.optionHeight;
        int vspace = info.optionHeight + info.optionVSpace;
        int optionCount = info.optionCount;
        // Integer division: itemCount must divide optionCount for the blocks to line up.
        itemOptionCount = optionCount / info.itemCount;

        Point[] centers = new Point[optionCount];
        Point trueCenters;
        Option[] options = new Option[optionCount];
        int group = (int) Math.ceil(info.total * itemOptionCount * 1.0d / info.optionCount);
        // Number of groups, e.g. total 40 and groupItemCount 5 → 8.
        int itemGroup = (int) Math.ceil(info.total * 1.0 / info.groupItemCount);
        int itemIndex = 0;
        //选择题结果
        List<ExerciseAnswer> exerciseAnswers = new ArrayList<>();

        List<Item> chooseItemList = new ArrayList<>();
        List<ItemAnswer> itemAnswerList = new ArrayList<>();
        List<Exercise> exercise = info.exercise;
        //练习数量
        int exerciseLenght = exercise.size();
        for (int a = 0; a < exerciseLenght; a++) {
            Exercise exercise1 = exercise.get(a);
            List<Item> itemList = exercise1.item;
            ExerciseAnswer exerciseAnswer = new ExerciseAnswer(exercise1.id, exercise1.type, exercise1.num, exercise1.itemCount);
            int itemLenght = itemList.size();
            for (int i = 0; i < itemLenght; i++) {
                ItemAnswer itemAnswer = new ItemAnswer();
                Item item1 = itemList.get(i);
                if (item1.type == 1 || item1.type == 6 || item1.type == 9 || item1.type == 7) {
                    chooseItemList.add(item1);
                    itemAnswerList.add(itemAnswer);
                }
                if (item1.optionsIDs.size() > 0) {
                    itemAnswer.optionsIDs = item1.optionsIDs;
                } else {
                    throw new RuntimeException();
                }
                itemAnswer.num = item1.num;
                itemAnswer.exerciseItemID = item1.id;
                itemAnswer.type = item1.type;
                itemAnswer.optionsnum = item1.optionsnum;
                exerciseAnswer.items.add(itemAnswer);
            }
            exerciseAnswers.add(exerciseAnswer);
        }
        int count = 0;
        // End (exclusive) of the current column block. It advances by itemOptionCount after each
        // group.
        int lastGroupIndex = itemOptionCount;
        for (int g = 0; g < itemGroup; g++, lastGroupIndex = lastGroupIndex + itemOptionCount) {
            groupLoop:
            for (int m = 0; m < info.groupItemCount; m++) {
                // Each pass over this slice reads one row of one item's options.
                for (int i = lastGroupIndex - itemOptionCount; i < lastGroupIndex; i++) {
                    Point point1 = centerPoint[i].clone();
                    Point tempPoint = point1.clone();
                    point1.x = point1.x - w * 1.2 / 2;
                    point1.y = point1.y - h * 0.8 / 2;
                    Rect rect = new Rect(point1, new Size(w * 1.2, h * 0.8));
                    List<Point> list = ImgProcess.scanColor(thresholdPixes, 0, rect, w + 6, h + 4, 1);
                    trueCenters = ImgProcess.computePointsCenter(list);
                    // A center with a zero coordinate is treated as not found, and the grid point
                    // is kept.
                    if (trueCenters.x != 0 && trueCenters.y != 0) {
                        //计算出的点和网格点进行对比,数值偏差过大,向网格点靠拢
                        if (Math.abs(trueCenters.x - tempPoint.x) >= 2) {
                            if (trueCenters.x < tempPoint.x) {
                                trueCenters.x = tempPoint.x - 2;
                            } else {
                                trueCenters.x = tempPoint.x + 2;
                            }
                        }
                        if (Math.abs(trueCenters.y - tempPoint.y) >= 2) {
                            if (trueCenters.y < tempPoint.y) {
                                trueCenters.y = tempPoint.y - 1;
                            } else {
                                trueCenters.y = tempPoint.y + 1;
                            }
                        }
                        centers[i] = new Point(trueCenters.x, trueCenters.y);
                        centerPoint[i] = new Point(trueCenters.x, trueCenters.y + vspace);
                    } else {
                        centerPoint[i] = new Point(tempPoint.x, vspace + tempPoint.y);
                        centers[i] = new Point(tempPoint.x, tempPoint.y);
                    }
                    options[i] = new Option(list.size(), rect, centers[i]);
                    Imgproc.circle(MMat, centers[i], 1, Green, 1);
                    // On a group's last row, the cursors also get the extra group gap, ready for
                    // the band below after the wrap.
                    if (m == info.groupItemCount - 1) {
                        centerPoint[i].y += (info.groupVSpace - info.optionVSpace);
                    }
                    Imgproc.rectangle(MMat, rect.tl(), rect.br(), Green, 1);
                    count++;

                    // Each slice adds exactly itemOptionCount to count, so this fires once per
                    // item. Answers are taken from itemAnswerList in walk order.
                    if (count % itemOptionCount == 0) {
                        System.out.println("第" + ((itemIndex + 1)) + "题");
                        ItemAnswer itemAnswer = itemAnswerList.get(itemIndex);
                        Option[] optionInfos = new Option[itemOptionCount];
                        for (int k = 0; k < itemOptionCount; k++) {
                            // options is indexed by column and holds the latest row, so this
                            // copies just the current block.
                            optionInfos[k] = options[k + lastGroupIndex - itemOptionCount];
                        }
                        itemRecognizer(info, optionInfos, itemAnswer, originalPixes, thresholdPixes, pakePixes);
                        itemIndex++;
                    }
                    // Stops once total items' options are read. The label leaves only the row
                    // loop.
                    if (count == (info.total * itemOptionCount)) {
                        break groupLoop;
                    }
                }
            }
            // Wraps so the loop's increment restarts at the first block.
            if (lastGroupIndex == info.optionCount) {
                lastGroupIndex = 0;
            }
        }
        return exerciseAnswers;
    }

    /**
     * Returns the block centers, or a list of the wrong size on failure. Without deviceType 3 and
     * reference bPoints it returns the free scan as is. With them, the result always comes from
     * the guided search: a failed x check reruns it, and a passed check clears the list, so the
     * check below reruns it as well.
     */
    private List<Point> scanBlockPiecesPoints(int[][] thresholdPixes, Choice info) {
        List<Point> centers = getBlockPiecesCenter(thresholdPixes, info.blockPiecesRect, info.optionWidth, info.optionHeight, info.optionCount);
        if (centers.size() == info.optionCount && info.bPoints != null && info.bPoints.size() > 0 && deviceType == 3) {
            if (!checkBlockPiecesPoints(centers, info.bPoints)) {
                System.out.println("定位点校验不通过,重新识别");
                centers = getBlockPiecesCenter(thresholdPixes, info.blockPiecesRect, info.optionWidth, info.optionHeight, info.optionCount, info.bPoints);
            } else {
                centers.clear();
            }
        }
        // Also covers a free scan that found the wrong number of blocks.
        if (centers.size() != info.optionCount) {
            if (info.bPoints != null && info.bPoints.size() > 0 && deviceType == 3) {
                centers = getBlockPiecesCenter(thresholdPixes, info.blockPiecesRect, info.optionWidth, info.optionHeight, info.optionCount, info.bPoints);
            }
        }
        return centers;
    }

    /**
     * Guided search around the reference centers in centerPoint, in three passes. Pass 1 searches
     * every index at its own reference y. The averaged y and x shift from the first half then
     * re-aim pass 2 (first half) and pass 3 (second half). Misses are rebuilt from the nearest
     * valid block. An empty list signals failure.
     */
    public List<Point> getBlockPiecesCenter(int[][] pixels, Rect rect, int opitonWidth, int optionHeight, int optionCount, List<Point> centerPoint) {
        List<Point> piecesPoint = new ArrayList<>();
        Point[] origin = new Point[optionCount];
        //扫描组1
        computePiecesCenter(pixels, (int) centerPoint.get(0).y, 0, origin, centerPoint, 0, optionCount, opitonWidth, optionHeight);
        // Example: 11 blocks → indices 0–4 form the first half and 5–10 the second.
        int middleIndex = optionCount / 2;

        int yCount = 0;
        int dxCount1 = 0;
        int yStart = 0;
        int dx1 = 0;
        // Only the first half feeds the averages. A y counts when within 15 px of the reference.
        // An x shift counts only when its size is over 3 and under 12 px, which leaves out jitter
        // and gross misses. Example: shifts 5, 7 and 20 give dX = (5+7)/2 = 6. With no y within
        // 15 px the list comes back empty, which the caller takes as a failed search.
        for (int i = 0; i < middleIndex; i++) {
            Point point1 = centerPoint.get(i);
            Point point2 = origin[i];
            //Y平均值
            if (Math.abs(point2.y - point1.y) < 15) {
                yStart += point2.y;
                yCount++;
            }
            //距离平均值
            if (Math.abs(point2.x - point1.x) > 3 && Math.abs(point2.x - point1.x) < 12) {
                dx1 += (point2.x - point1.x);
                dxCount1++;
            }
        }
        int dX = dxCount1 > 0 ? dx1 / dxCount1 : 0;
        if (yCount == 0) {
            return piecesPoint;
        }
        //扫描组2

        computePiecesCenter(pixels, yStart / yCount, dX, origin, centerPoint, 0, middleIndex, opitonWidth, optionHeight);
        int dxCount2 = 0;
        int dx2 = 0;
        int yStart2 = 0;
        int yCount2 = 0;
        // Same filters as above, on the pass-2 points. These averages aim pass 3 at the second
        // half.
        for (int i = 0; i < middleIndex; i++) {
            Point point1 = centerPoint.get(i);
            Point point2 = origin[i];
            //Y平均值
            if (Math.abs(point2.y - point1.y) < 15) {
                yStart2 += point2.y;
                yCount2++;
            }
            //距离平均值
            if (Math.abs(point2.x - point1.x) > 3 && Math.abs(point2.x - point1.x) < 12) {
                dx2 += (point2.x - point1.x);
                dxCount2++;
            }
        }
        dX = dxCount2 > 0 ? dx2 / dxCount2 : 0;
        if (yCount2 == 0) {
            return piecesPoint;
        }
        //扫描组3
        computePiecesCenter(pixels, yStart2 / yCount2, dX, origin, centerPoint, middleIndex, optionCount, opitonWidth, optionHeight);

        // checkRight sorts each index as valid or invalid, by its spacing to a found neighbour.
        List<Integer> unRightIndex = new ArrayList<>();
        List<Integer> rightIndex = new ArrayList<>();

        for (int j = 0; j < optionCount; j++) {
            if (!checkRight(origin, centerPoint, j)) {
                unRightIndex.add(j);
                System.out.println("unRightIndex:" + j);
            } else {
                rightIndex.add(j);
            }
        }
        if (rightIndex.size() == 0) {
            return piecesPoint;
        }
        for (int j = 0; j < unRightIndex.size(); j++) {
            int unipos = unRightIndex.get(j);
            int rightpos = getNextRightIndex(rightIndex, unipos, optionCount);
            Point point = origin[rightpos];
            Point rightPoint = centerPoint.get(rightpos);
            Point unrightPoint = centerPoint.get(unipos);
            // Rebuilds a miss from a valid block using the reference spacing. Example: valid block
            // found at x 212 with reference 210, invalid reference 180 → x 212 - 30 = 182, at the
            // valid block's y.
            double newX = point.x - (rightPoint.x - unrightPoint.x);
            origin[unipos] = new Point(newX, point.y);
        }

        for (int i = 0; i < optionCount; i++) {
            Point point = origin[i];
            int index = i + 1;
            System.out.println(index + ".原点:" + centerPoint.get(i) + " 新点:" + point);
            // On device 3, any final point more than 25 px from its reference x makes the whole
            // search fail.
            if (deviceType == 3 && Math.abs(point.x - centerPoint.get(i).x) > 25) {
                return piecesPoint;
            }
            piecesPoint.add(point);
        }

        return piecesPoint;
    }

    /**
     * Converts bmp to gray in place, blurs it and applies the adaptive threshold. The pixels are
     * read before bmp itself becomes MMat and is converted to BGRA, so afterwards the caller's Mat
     * has four channels.
     */
    public int[][] getFinalMat(Mat bmp, int blur, int blockSize, double maxMinus) {
        if (bmp.channels() != 1) {
            Imgproc.cvtColor(bmp, bmp, Imgproc.COLOR_BGR2GRAY, 1);
        }
        if (blur > 0) {
            ImgProcess.blur(bmp, blur);
        }
        ImgProcess.adaptiveThreshold(bmp, bmp, blockSize, maxMinus);

        int[][] pixels = ImgProcess.getPixels(bmp);
        MMat = bmp;
        Imgproc.cvtColor(MMat, MMat, Imgproc.COLOR_GRAY2BGRA, 4);
        return pixels;
    }

    /**
     * Same steps as getFinalMat, but on a clone, so bmp is left as it is. MMat becomes a separate
     * BGRA copy, and the single-channel result is returned.
     */
    public Mat getThresholdMat(Mat bmp, int blur, int blockSize, double maxMinus) {
        Mat mat = bmp.clone();
        if (mat.channels() != 1) {
            Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2GRAY, 1);
        }
        if (blur > 0) {
            ImgProcess.blur(mat, blur);
        }
        ImgProcess.adaptiveThreshold(mat, mat, blockSize, maxMinus);

        MMat = mat.clone();
        Imgproc.cvtColor(MMat, MMat, Imgproc.COLOR_GRAY2BGRA, 4);
        return mat;
    }

    /**
     * Entry point. Returns answers plus isReflect, status 13 when the blocks cannot be matched,
     * and unset answers for an unhandled orderType. Each threshold call replaces MMat, so the
     * final canvas holds only the drawings made after the last one.
     */
    public ExerciseResult recognizeChoice(Mat bitmap, Choice choice) {
        ExerciseResult result = new ExerciseResult();
        bmp = bitmap;
        info = choice;
        Mat choiceMat = ImgProcess.cropBitmap(bitmap, choice.rect);

        if (choiceMat.channels() != 1) {
            Imgproc.cvtColor(choiceMat, choiceMat, Imgproc.COLOR_BGR2GRAY, 1);
        }
        // originalPixes come from this blurred gray crop. The threshold calls blur their own
        // copies once more.
        ImgProcess.blur(choiceMat, 2);
        int[][] originalPixes = ImgProcess.getPixels(choiceMat);

        // Threshold with constant 12, used to find the blocks.
        int[][] pakePixes = ImgProcess.getPixels(getThresholdMat(choiceMat, 2, 45, 12));
        //先用二值化结果识别定位黑块,失败后加强黑色再识别
        Imgproc.rectangle(MMat, choice.blockPiecesRect.tl(), choice.blockPiecesRect.br(), RED, 1);
        List<Point> centers = scanBlockPiecesPoints(pakePixes, choice);

        // Fallback: a fresh crop with blockPiecesRect darkened (strongBlack, 60), thresholded in
        // place with the same settings.
        if (centers.size() != choice.optionCount) {
            System.out.println("recognizeChoice " + centers.size());
            Mat strongMat = ImgProcess.cropBitmap(bitmap, choice.rect);
            ImgProcess.strongBlack(strongMat, choice.blockPiecesRect, 60);
            pakePixes = getFinalMat(strongMat, 2, 45, 12);

            centers = scanBlockPiecesPoints(pakePixes, choice);
        }
        if (centers.size() != choice.optionCount) {
            result.status = 13;
            result.msg = "黑块识别异常";
            return result;
        }

        // Second threshold with constant 9, taken from the gray crop and not from the darkened
        // copy.
        int[][] thresholdPixes = ImgProcess.getPixels(getThresholdMat(choiceMat, 2, 45, 9));

        // Offset from the block row to the first option row. Example: height 15 and space 10 → 7 +
        // 10 + 7 = 24.
        int y = choice.optionHeight / 2 + info.blockPieceOptionSpace + choice.optionHeight / 2;
        Point[] point = new Point[choice.optionCount];
        for (int i = 0; i < centers.size(); i++) {
            point[i] = centers.get(i);
            // The Point objects from centers are changed in place and then serve as the column
            // cursors.
            point[i].y = point[i].y + y;
        }
        // Both walkers receive the constant-12 grid in their thresholdPixes slot and the
        // constant-9 grid in their pakePixes slot.
        switch (choice.orderType) {
            case 1:
                result.exerciseAnswers = recognizeVChoiceItem(choice, point, originalPixes, pakePixes, thresholdPixes);
                result.isReflect = isReflect;
                break;
            case 2:
            case 3:
                result.exerciseAnswers = recognizeMixChoiceItem(choice, point, originalPixes, pakePixes, thresholdPixes);
                result.isReflect = isReflect;
                break;
            default:
                break;
        }

        return result;
    }




    /**
     * 3 enables the reference checks and the tighter tilt limit. Any other value uses the
     * defaults.
     */
    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * Free scan for the block row: moves right column by column inside rect and probes wherever a
     * vertical run of black pixels is long enough. The first block must have a neighbour confirmed
     * by checkBlockPiecesCenter. Each later block must be over 1.3 widths right of the previous
     * one and within maxOffsetY vertically. The scan stops at optionCount blocks.
     */
    public List<Point> getBlockPiecesCenter(int[][] pixels, Rect rect, int opitonWidth, int optionHeight, int optionCount) {


        List<Point> result = new ArrayList<>();
        Rect rect22 = rect.clone();
        //  开始扫描的位置
        int startx = rect22.x;
        int endx = rect22.x + rect22.width;

        // 竖直方向从上到下扫描
        int starty = rect22.y;
        int endy = rect22.y + rect22.height;

        // Clips to the image. pixels must have at least one column.
        endx = Math.min(endx, pixels.length);
        endy = Math.min(endy, pixels[0].length);

        // 扫描区域的宽高
        int mw = opitonWidth + 4;
        int mh = optionHeight + 4;


        int maxcount = (int) (1.6 * optionHeight * opitonWidth);
        int mincount = (int) (0.85 * optionHeight * opitonWidth);

        //yicount 连续黑色像素达到该数量时开始扫描
        int yicount = (int) Math.ceil(optionHeight * 2d / 3d);
        // 相邻黑块允许的最大y偏差
        int maxOffsetY;
        // Device 3 allows half an option height of vertical step between blocks, others a full
        // height.
        if (deviceType == 3) {
            maxOffsetY = optionHeight / 2;
        } else {
            maxOffsetY = optionHeight;
        }
        //  扫描到的点
        int colorPiexl = 0;

        // 已找到的黑块数量
        int piecesCount = 0;

        for (int i = startx; i < endx; i++) {
            if (piecesCount > 0) {
                // After the first block, the vertical band follows the previous block: y ±
                // 1.6·height, clipped to the image.
                starty = Math.max((int) (result.get(piecesCount - 1).y - optionHeight * 1.6), 0);
                endy = Math.min((int) (result.get(piecesCount - 1).y + optionHeight * 1.6), pixels[0].length);
            }
            colorPiexl = 0;
            for (int j = starty; j < endy; j++) {
                if (pixels[i][j] == 0) {
                    colorPiexl++;
                    if (colorPiexl == yicount) {
                        //  从当前位置产生矩形,并进行扫码
                        Point seed = new Point(i + opitonWidth / 2, j);
                        // Same probe placement as checkBlockPiecesCenter: with width 20 and height
                        // 15, x = i + 5, y ≈ j - 4.67, size 10×7.
                        seed.x = seed.x - opitonWidth / 2 / 2;
                        seed.y = seed.y - optionHeight / 2 * 2d / 3d;
                        Rect rect2 = new Rect(seed, new Size(opitonWidth / 2, optionHeight / 2));
                        Imgproc.rectangle(MMat, rect2.tl(), rect2.br(), RED, 1);
                        List<Point> listPoint = ImgProcess.scanColor(pixels, 0, rect2, mw, mh, 2);
                        if (listPoint.size() > mincount && listPoint.size() < maxcount) {
                            Point center = ImgProcess.computePointsCenter(listPoint);
                            // A center outside the band is ignored. The continue skips the run
                            // reset, so the count stays above yicount and there is no new probe
                            // until a white pixel resets it.
                            if (!(center.y > starty && center.y < endy)) {
                                System.out.println("太靠边:" + center);
                                continue;
                            }
                            if (piecesCount > 0) {
                                // Example: width 20 needs a gap over 26 px.
                                if (center.x - result.get(piecesCount - 1).x > opitonWidth * 1.3) {
                                    //判断从上本次的黑块到上次的黑块的y方向的夹角,
                                    if (Math.abs(center.y - result.get(piecesCount - 1).y) > maxOffsetY) {
                                        System.out.println("倾斜黑块" + piecesCount + "=" + center);
                                        System.out.println("倾斜太厉害了,放弃了");
                                    } else {
                                        result.add(center);
                                        Imgproc.circle(MMat, center, 1, Green, 2);
                                        System.out.println("黑块" + piecesCount + "=" + result.get(piecesCount));
                                        piecesCount++;
                                        // Jumps past the probe box plus 3. The continue resumes
                                        // the downward scan in that new column at the next row,
                                        // and the band only moves on the next column pass.
                                        i = rect2.x + rect2.width + 3;
                                        continue;
                                    }
                                } else {
                                    System.out.println("间隔太短了");
                                }
                                continue;
                            }
                            // A first block counts only when checkBlockPiecesCenter confirms a
                            // neighbour to its right.
                            if (checkBlockPiecesCenter(pixels, rect, opitonWidth, optionHeight, center)) {
                                result.add(center);
                                piecesCount++;
                                // Skips one width and keeps scanning down in the new column.
                                i = i + opitonWidth;
                                continue;
                            }
                            // Unconfirmed first block: skip height+2 rows and two columns right,
                            // still inside the same row loop.
                            j = j + optionHeight + 2;
                            i = i + 2;
                        } else {
                            // A probe of the wrong size: once blocks are found, move on to a later
                            // column, otherwise skip height rows in this column.
                            if (piecesCount != 0) {
                                i = i + 4;
                                break;
                            }
                            j = j + optionHeight;
                        }
                        colorPiexl = 0;
                    }
                } else {
                    colorPiexl = 0;
                }
            }
            // Enough blocks found, so the scan stops. Fewer than optionCount leaves a short list,
            // which callers read as failure.
            if (piecesCount == optionCount) {
                break;
            }
        }


        return result;
    }
}
