/*
 * Reads answer-sheet regions from an OpenCV image by turning each crop into a black/white int
 * matrix (getFinalMat), finding the printed black blocks along one edge, offsetting their centers
 * onto the option bubbles, and counting dark pixels per bubble to pick answers or student-number
 * digits. recognizeChoice picks a horizontal, vertical or mixed reader; these pass each item's
 * options to itemRecongnizer or mixItemRecongnizer, which rerun a second thresholding pass when
 * the first read is empty or ambiguous. State crosses calls through instance fields: each
 * getFinalMat replaces MMat (the debug drawing target), recognizeChoice stores the source image in
 * bmp for the second pass, and itemOptionCount, isReflect and itemNumberList carry values across
 * items. recognizeTopic reads boxed option rows, queues subjective crops on the executor and runs
 * score-digit tasks on a shared thread pool.
 */
package com.milera.iasnative.imgprocess;

import cn.taldalin.threadpool4j.ThreadPoolManager;

import com.milera.iasnative.Config;
import com.milera.iasnative.entity.CallableAnsyTask;
import com.milera.iasnative.entity.Choice;
import com.milera.iasnative.entity.ChoiceResult;
import com.milera.iasnative.entity.Exam;
import com.milera.iasnative.entity.Exercise;
import com.milera.iasnative.entity.Item;
import com.milera.iasnative.entity.ItemNumber;
import com.milera.iasnative.entity.Mark;
import com.milera.iasnative.entity.Option;
import com.milera.iasnative.entity.OptionTopic;
import com.milera.iasnative.entity.StudentIDInfo;
import com.milera.iasnative.entity.StudentIDResult;
import com.milera.iasnative.entity.Topic;
import com.milera.iasnative.image.Image;
import com.milera.iasnative.interfaces.NumPredict;
import com.milera.iasnative.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class Recognizer {
  /**
   * Static, so it sums over every Recognizer in the process; sorceRecognizerTask adds each
   * predicted digit while holding the Recognizer.class lock.
   */
  public static int totalScore = 0;
  /**
   * Reassigned by every getFinalMat overload and by recognizeOption2, so each rectangle or circle
   * drawn on it uses the coordinate frame of the most recently thresholded crop.
   */
  public Mat MMat;
  /**
   * getFinalMat converts MMat to a four-channel RGBA image, so the first component of these
   * scalars is the red channel.
   */
  public static Scalar RED = new Scalar(255, 0, 0);
  public static Scalar Green = new Scalar(0, 255, 0);

  /**
   * Options per item (optionCount / itemCount), written by recognizeHChoiceItem and
   * recognizeVChoiceItem; secondRecongnizer reads it, so it holds a valid value only after one of
   * those readers has run for the current choice block.
   */
  int itemOptionCount;

  private String fileHost = null;

  private String saveDir = null;

  public long saveTime;
  /**
   * A value of 3 changes behaviour in several places: smaller padding in recognizeOption, no glare
   * check in the Mat overload of recognizeOption, and JPEG quality 70 in recognizeTopic.
   */
  public int deviceType = 1;
  /**
   * Wrapped with Collections.synchronizedList so entries added by sorceRecognizerTask can come
   * from more than one thread without corrupting the list.
   */
  public List<ItemNumber> itemNumberList = Collections.synchronizedList(new ArrayList<ItemNumber>());
  public final Image image;
  private final NumPredict numPredict;
  /**
   * Set to true whenever any reader flags a glare-suspected bubble; nothing in this class sets it
   * back to false.
   */
  public boolean isReflect = false;
  public ExecutorService executorService;
  /**
   * Futures of the crop-saving tasks that recognizeTopic submits; a caller can wait on them to
   * know the subjective images are on disk.
   */
  public List<Future<String>> cardFileSaveTaskList = new ArrayList<Future<String>>();

  public Recognizer(Image image, NumPredict numPredict, ExecutorService executorService) {
    this.image = image;
    this.numPredict = numPredict;
    this.executorService = executorService;
  }

  // Checks that a second block lies directly below the given one.
  private boolean checkPiecesCenterV(int[][] dst, Rect rect, int width, int height, Point cur) {
    // The search window runs from one width left of cur (but not left of rect.x) to one width
    // right, and from one block height below cur down to three heights below, clipped to the
    // matrix bounds.
    Rect rect1 = rect.clone();
    int startX = (int) cur.x - width;
    int xStart = Math.max(rect1.x, startX);
    int xEnd = Math.min((int) cur.x + width, dst[0].length);
    int yEnd = Math.min((int) cur.y + height * 3, dst.length);
    int detectHeight = height+2;
    int detectWidth =  width +4;
    // A probe counts as a block only if its dark count lies strictly between 0.85 and 1.6 times
    // the nominal area; for a 20x10 block that means more than 170 and fewer than 320 points.
    int maxBlockArea = (int) (height * width * 1.6);
    int minBlockArea = (int) (height * width * 0.85);
    // Number of consecutive dark pixels along a row that triggers a probe; width 20 gives
    // ceil(20/3) = 7.
    int lineCount = (int) Math.ceil(width*1.0 / 3);

    for (int y = (int) cur.y + height; y < yEnd; y++) {
      int k = 0;
      for (int x = xStart; x < xEnd; x++) {
        // A matrix value of 0 is treated as dark throughout this class.
        if (dst[y][x] == 0) {
          k++;
          if (k == lineCount) {
            Point pt1 = new Point(x, y);
            // The probe is a half-size rectangle whose corner sits at the end of the dark run,
            // pushed down a quarter block so it lands inside the block rather than on its top
            // edge.
            pt1.y +=  (height/2)/2;
            Rect rect2 = new Rect(pt1, new Size(width/2, height/2));
            // The size of the point list scanColorZone returns for colour 0 is used as the block's
            // dark area, and computePointsCenter turns the same points into the block center.
            List<Point> temp = ImgProcess.scanColorZone(dst, 0, rect2, detectWidth, detectHeight, 2);
            if(temp.size()>minBlockArea&&temp.size()<maxBlockArea){
              Point xia = ImgProcess.computePointsCenter(temp);
              if(xia.x >xStart && xia.x <xEnd){
                // Only a block more than one height below cur is judged; it passes when it drifts
                // at most half a width sideways and the vertical gap is 1.55 to 2.25 heights, e.g.
                // height 10 allows a gap of 15.5 to 22.5 px.
                if(xia.y-cur.y >height){
                  int dy = (int) Math.abs(xia.y-cur.y);
                  if(Math.abs(xia.x-cur.x) <= width/2 && dy <= 2.25*height && dy >= 1.55*height){
                    return true;
                  }
                  // A block at the wrong spacing is outlined on MMat and ends the whole check with
                  // false instead of searching further down.
                  Imgproc.rectangle(MMat, rect2.tl(), rect2.br(), RED, 1);
                  System.out.println("检查黑块=" + cur);
                  System.out.println("下个黑块=" + xia);
                  System.out.println("倾斜太厉害了,不是黑块");
                  return false;
                }
              }else{
                System.out.println("太靠边了");
              }
            }
            // After any probe the scan jumps four rows (three plus the loop step) and restarts the
            // row, so the same block is not probed again on the next line.
            y+=3;
            break;
          }
        } else {
          k = 0;
        }
      }
    }
    // Reached when the window holds no block of the right size at the right offset.
    return false;
  }


  // Checks that a second block lies directly to the right of the given one.
  private boolean checkBlockPiecesCenter(int[][] dst, Rect rect, int width, int height, Point cur) {
    // The window spans columns from one width to two widths right of cur, and rows from height + 2
    // above cur (not above rect.y) to height + 2 below it, clipped to the matrix.
    Rect rect1 = rect.clone();
    int xStart = (int) cur.x + width;
    int yStart = Math.max((int) cur.y - height - 2, rect1.y);
    int yEnd = (int) cur.y + height + 2;
    int xEnd = Math.min((int) cur.x + 2 * width, dst[0].length);
    yEnd = Math.min(yEnd, dst.length);
    int detectHeight = height+4;
    int detectWidth =  width +4;
    int maxBlockArea = (int) (height * width * 1.6);
    int minBlockArea = (int) (height * width * 0.85);
    // Consecutive dark pixels down a column needed to probe; height 12 gives ceil(24/3) = 8.
    int lineCount = (int) Math.ceil(height*2.0 / 3);

    for (int x = xStart; x < xEnd; x++) {
      int k = 0;
      for (int y = yStart; y < yEnd; y++) {
        if (dst[y][x] == 0) {
          k++;
          if (k == lineCount) {
            // The probe starts a quarter width right of the column and (height/2)*2/3 above the
            // trigger pixel, since the trigger is found part-way down the block; for height 12
            // that is 4 px up.
            Point pt1 = new Point(x + width/2, y);
            pt1.x -=  (width/2)/2;
            pt1.y -=  (height/2)*2.0/3;
            Rect rect2 = new Rect(pt1, new Size(width/2, height/2));
            List<Point> temp = ImgProcess.scanColorZone(dst, 0, rect2, detectWidth, detectHeight, 2);
            if(temp.size()>minBlockArea&&temp.size()<maxBlockArea ) {
              Point xia = ImgProcess.computePointsCenter(temp);
              // The center must fall inside the row window and lie more than one width right of
              // cur; otherwise the candidate is skipped without a verdict.
              if(xia.y >yStart && xia.y <yEnd&&xia.x-cur.x >width){
                // A second block more than 1.5 heights off vertically (truncated to int) or more
                // than two widths away rejects cur outright.
                if(Math.abs(xia.y-cur.y) >(int)(height*1.5) || Math.abs(xia.x-cur.x) >2*width){
                  System.out.println("不是平行且挨着的两个黑块");
                  return false;
                }
                return true;
              }
            }
            // Skips five columns (four plus the loop step) past a probed block before scanning
            // again.
            x+=4;
            break;
          }
        } else {
          k = 0;
        }
      }
    }
    return false;
  }

  /**
   * Evaluates one item from a row: copies count options starting at offset into a ChoiceResult,
   * maps each returned index that is in range to the item's option id, then decides on a second
   * pass. Items of type 6 or 9 always get a second pass in mode 1; other items get mode 1 when
   * nothing was read and mode 2 when more than one index came back. points holds the option
   * centers the second pass rescans.
   */
  private void itemRecongnizer(Choice choice, Option[] options, int count, List<Exam.ItemAnswer> choiceItemAns,
                               List<Item> items, int itemIndex, int offset, Point[] points) {
    Item item = items.get(itemIndex);
    Exam.ItemAnswer ans = choiceItemAns.get(itemIndex);
    ChoiceResult res = new ChoiceResult(choice.optionWidth, choice.optionHeight);
    // The result id is 1-based, derived from the item's position in the items list rather than
    // from the item record.
    res.id = itemIndex + 1;
    res.num = res.id + "";
    // Example: offset 4 and count 4 take options[4..7], the second item of an eight-option row.
    Option[] ops = new Option[count];
    for (int i = 0; i < count; i++) {
      ops[i] = options[i + offset];
    }
    res.options = ops;
    List<Integer> indexes = null;
    if (item.type == 6 || item.type == 9) {
      indexes = res.getMultipleIndex();
    } else {
      indexes = res.getSingleChoiceResult();
    }
    for (int j = 0; j < indexes.size(); j++) {
      int index = indexes.get(j);
      // An index with no matching option id is dropped instead of throwing.
      if (index < ans.optionsIDs.size()) {
        ans.option.add(ans.optionsIDs.get(index));
      }
    }
    // The mode only selects getFinalMat parameters in secondRecongnizer: mode 1 uses blur 3 with C
    // 9, mode 2 blur 2 with C 17.
    if (indexes.size() == 0) {
      secondRecongnizer(choice, offset, itemIndex, points, ans, item, 1, res.options);
    } else if (indexes.size() > 1 && item.type != 6 && item.type != 9) {
      secondRecongnizer(choice, offset, itemIndex, points, ans, item, 2, res.options);
    } else if (indexes.size() > 0 && (item.type == 6 || item.type == 9)) {
      secondRecongnizer(choice, offset, itemIndex, points, ans, item, 1, res.options);
    }
  }

  /**
   * Same decision rules as itemRecongnizer, but options already holds only this item's options
   * from index 0, the result takes its id and num from the answer record, and the rerun goes to
   * mixSecondRecongnizer with points covering just this item.
   */
  private void mixItemRecongnizer(Choice choice, Option[] options, int count,
                                  List<Exam.ItemAnswer> choiceItemAns,
                                  List<Item> items, int itemIndex, Point[] points) {
    Item item = items.get(itemIndex);
    Exam.ItemAnswer ans = choiceItemAns.get(itemIndex);
    ChoiceResult res = new ChoiceResult(choice.optionWidth, choice.optionHeight);
    res.id = ans.exerciseItemID;
    res.num = ans.num;
    Option[] ops = new Option[count];
    for (int i = 0; i < count; i++) {
      ops[i] = options[i ];
    }
    res.options = ops;
    List<Integer> indexes = null;
    if (item.type == 6 || item.type == 9) {
      indexes = res.getMultipleIndex();
    } else {
      indexes = res.getSingleChoiceResult();
    }
    for (int j = 0; j < indexes.size(); j++) {
      int index = indexes.get(j);
      if (index < ans.optionsIDs.size()) {
        ans.option.add(ans.optionsIDs.get(index));
      }
    }
    if (indexes.size() == 0) {
      mixSecondRecongnizer(choice, itemIndex, points, ans, item, 1, res.options);
    } else if (indexes.size() > 1 && item.type != 6 && item.type != 9) {
      mixSecondRecongnizer(choice, itemIndex, points, ans, item, 2, res.options);
    } else if (indexes.size() > 0 && (item.type == 6 || item.type == 9)) {
      mixSecondRecongnizer(choice, itemIndex, points, ans, item, 1, res.options);
    }
  }

  private void mixSecondRecongnizer(Choice choice, int itemIndex, Point[] points,
                                 Exam.ItemAnswer ans, Item item, int type, Option[] options) {
    System.out.println("第" + ans.num + "题二次识别");
    // The crop spans the item's first to last option: half an option plus 6 px left and plus 8 px
    // above the first center, half an option past the last, then widened by 6 and 8. Example with
    // centers (50,40) and (110,40) and 20x14 options: left 34, top 25, right 120, bottom 47, so
    // bound is (rect.x+34, rect.y+25, 92, 30).
    int n = points.length -1;
    Point ptStart = points[0].clone();
    Point ptEnd = points[n].clone();
    double left = ptStart.x - choice.optionWidth / 2 - 6;
    double top = ptStart.y - choice.optionHeight / 2 - 8;
    double right = ptEnd.x + choice.optionWidth / 2;
    double bottom = ptEnd.y + choice.optionHeight / 2;
    Rect bound = new Rect((int) (choice.rect.x + left), (int) (choice.rect.y + top), (int) (right - left) + 6, (int) (bottom - top) + 8);
    int blockSize = 0;
    int C = 0;
    int[][] dst = null;
    if (type == 1) {
      blockSize = 3;
      C = 35;
      // Crops from the bmp field stored by recognizeChoice, offset by choice.rect because the
      // points are relative to that block; the call also makes MMat this small crop.
      dst = getFinalMat(bmp, bound, blockSize, C, 150, 9, false);

    } else if (type == 2) {
      blockSize = 2;
      C = 35;
      dst = getFinalMat(bmp, bound, blockSize, C, 150, 17, false);

    }

    Option[] secondOptions = new Option[points.length];
    for (int i = 0; i < points.length; i++) {
      // Moves each center into the crop's frame by subtracting the crop's left and top offsets.
      Point point = points[i].clone();
      point.y = point.y - top;
      point.x = point.x - left;
      Point center = new Point(point.x, point.y);
      // The probe is 0.6 by 0.8 of the option height, centered on the point; height 15 gives a
      // 9x12 probe.
      Size size = new Size(choice.optionHeight * 0.6, choice.optionHeight * 0.8);
      center.x -= size.width / 2;
      center.y -= size.height / 2;
      if (i==3) {
        size.width =size.width-1;
      }
      Rect rect1 = new Rect(center, size);
      List<Point> temp = ImgProcess.scanColorZone(dst, 0, rect1, choice.optionWidth + 4, choice.optionHeight + 4, 1);
      Imgproc.rectangle(MMat, rect1.tl(), rect1.br(), RED, 1);
      secondOptions[i] = new Option(temp.size(), rect1, new Point(point.x, point.y));
      // Below 55 % fill, a central strip 0.3 of an option wide is scanned and strip area minus its
      // returned count is added to the option's area. Example: a 4.5x12 strip gives 54; a count of
      // 10 adds 44, and since 10 is under 35 % of the int-sized 4x12 rect (16.8) the option is
      // flagged for glare.
      if (temp.size() < rect1.area() * 0.55) {
        Size newSize = new Size(choice.optionWidth * 0.3, size.height);
        center.x += (size.width-newSize.width)/2;
        Rect rect2 = new Rect(center, newSize);
        List<Point> points4 = ImgProcess.scanColorZone(dst, 0, rect2, (int) newSize.width, (int) newSize.height, 0);
        secondOptions[i].area += (int) (newSize.width * newSize.height) - points4.size() ;
        if (points4.size() < rect2.area() * 0.35) {
          secondOptions[i].isReflect = true;
          isReflect = true;
          System.out.println("黑点数很少,可能反光了" + (points4.size() / rect2.area()));
        }

      }
    }

    // Reuses the first pass's single or multiple decision; on an empty second result the
    // first-pass options stay in ans.option.
    ChoiceResult res = new ChoiceResult(choice.optionWidth, choice.optionHeight);
    res.id = itemIndex + 1;
    res.options = secondOptions;
    res.num = ans.num;
    List<Integer> indexes = null;
    if (item.type == 6 || item.type == 9) {
      indexes = res.getMultipleIndex();
    } else {
      indexes = res.getSingleChoiceResult();
    }
    if (indexes.size() == 0) {
      System.out.println("..............................第二次识别失败");
    } else {
    // Cleared first so the second pass replaces the first-pass picks rather than adding to them.
    ans.option.clear();
      for (int i = 0; i < indexes.size(); i++) {
        int idx = indexes.get(i);
        if (idx < ans.optionsIDs.size()) {
          ans.option.add(ans.optionsIDs.get(idx));
        }
      }
      System.out.println("第二次识别成功");
    }
  }


  /**
   * Reads a horizontal layout: points holds one position per option column, and each outer pass
   * scans one row across all columns, closing an item every itemOptionCount options. After each
   * scan the column's point is re-centred on the dark mark and moved one option pitch down for the
   * next row, so skew in the scan is followed row by row.
   */
  private List<Exam.ExerciseAnswer> recognizeHChoiceItem(int[][] dst, Choice choice, Point[] points, int[][] matrix, Mat bmpMat) {
    System.out.println("recognizeHChoiceItem");
    // choiceAnss gets every item while items keeps only types 1, 6, 7 and 9; itemRecongnizer
    // indexes both with the same itemID, so they line up only when every item in the block has one
    // of those types.
    List<Exam.ItemAnswer> choiceAnss = new ArrayList<Exam.ItemAnswer>();
    Point[] ptsTemp = new Point[points.length];
    Option[] ops = new Option[choice.optionCount];
    List<Exam.ExerciseAnswer> exercises = new ArrayList<Exam.ExerciseAnswer>();
    int offsetY = choice.optionHeight + choice.optionVSpace;
    // Sets the shared field that secondRecongnizer later reads for this block.
    itemOptionCount = choice.optionCount / choice.itemCount;
    // Number of rows: for 20 items of 4 options over 16 columns, ceil(80 / 16) = 5.
    int count = (int) Math.ceil(choice.total * itemOptionCount * 1.0 / choice.optionCount);
    List<Item> items = new ArrayList<Item>();
    for (int k = 0, j = choice.exercise.size(); k < j; k++) {
      Exercise ex = choice.exercise.get(k);
      List<Item> temp = ex.item;
      Exam.ExerciseAnswer exer = new Exam.ExerciseAnswer(ex.id, ex.type, ex.num, ex.itemCount);
      for (int i = 0, m = temp.size(); i < m; i++) {
        Exam.ItemAnswer ia = new Exam.ItemAnswer();
        Item item = temp.get(i);
        if (item.type == 1 || item.type == 6 || item.type == 7 || item.type == 9) {
          items.add(item);
        }
        if (item.optionsIDs.size() > 0) {
          ia.optionsIDs = item.optionsIDs;
        } else {
          // An item without option ids aborts the whole block.
          throw new RuntimeException();
        }
        ia.num = item.num;
        ia.exerciseItemID = item.id;
        ia.type = item.type;
        ia.optionsnum = item.optionsnum;
        choiceAnss.add(ia);
        exer.items.add(ia);
      }
      exercises.add(exer);
    }


    int limit = 0;
    int itemID = 0;
    int offset = 0;

    for (int i = 0; i < count; i++) {
      for (int j = 0; j < points.length; j++) {
        Point point = points[j].clone();
        Imgproc.circle(MMat, points[j], 1, Green, 2);
        double x = point.x;
        double y = point.y;
        // Probe is 0.6 by 0.8 of the option height, with its top-left found by shifting the center
        // up and left by half those sizes.
        point.y -= (choice.optionHeight * 0.8 / 2);
        point.x -= (choice.optionHeight * 0.6 / 2);
        Size size = new Size(choice.optionHeight * 0.6, choice.optionHeight * 0.8);
        Rect rect1 = new Rect(point, size);
        List<Point> temp = ImgProcess.scanColorZone(dst, 0, rect1, choice.optionWidth + 4, choice.optionHeight + 4, 2);

        // Five or fewer dark points in a probe that is still at most 2 px over its nominal size is
        // read as glare: the probe is moved up 2 px, made 3 px taller, and the nominal probe area
        // is added to the new count so the option scores as filled (e.g. 9x12 adds 108).
        if (temp.size() <= 5 && rect1.height <= size.height + 2 && rect1.width <= size.width + 2) {
          System.out.println("可能反光了");
          rect1.y -= 2;
          rect1.height += 3;
          temp = ImgProcess.scanColorZone(dst, 0, rect1, choice.optionWidth + 4, choice.optionHeight + 4, 2);
          int areaV = (int) (temp.size() + size.width * size.height);
          ops[j] = new Option(areaV, rect1, new Point(x, y));
        } else {
          ops[j] = new Option(temp.size(), rect1, new Point(x, y));
        }
        // Keeps this row's pre-update position, which is what itemRecongnizer passes on to the
        // second pass; it has to be saved before points[j] is moved down.
        ptsTemp[j] = points[j];

        // A center with a zero coordinate is taken as "no mark found" and the old position just
        // steps down. Otherwise drift of 2 px or more is cut to 1 px toward the mark (x 100, mark
        // at 104 gives 101), while smaller drift keeps the mark's value, and the point then moves
        // one pitch down.
        Point center = ImgProcess.computePointsCenter(temp);
        points[j] = center;
        if (center.x == 0 || center.y == 0) {
          points[j] = new Point(x, y + offsetY);
        } else {
          if (Math.abs(points[j].x - x) >= 2) {
            if (points[j].x < x) {
              points[j].x = x - 1;
            } else {
              points[j].x = x + 1;
            }
          }
          if (Math.abs(points[j].y - y) >= 2) {
            if (points[j].y < y) {
              points[j].y = y - 1;
            } else {
              points[j].y = y + 1;
            }
          }
          points[j].y += offsetY;
        }
        Imgproc.rectangle(MMat, rect1.tl(), rect1.br(), RED, 1);

        limit++;
        // offset is where the finished item starts within the row and wraps to 0 at the row's end.
        if (limit % (itemOptionCount) == 0) {
          itemRecongnizer(choice, ops, itemOptionCount, choiceAnss, items, itemID, offset, ptsTemp);
          offset += itemOptionCount;
          if (offset == choice.optionCount) {
            offset = 0;
          }
          itemID++;
        }

        // Ends the row as soon as the last item's options are scanned, so unused columns of a
        // partial final row are not read.
        if (limit == choice.total * itemOptionCount) {
          break;
        }

      }

    }

    return exercises;

  }

  /**
   * Reads a mixed layout where each item carries its own start column (col, 1-based) and option
   * count. Each item scans points[col-1 ...] for its options, re-centres them and moves them one
   * pitch down, so later items in the same columns read the next row. Group ends add extra
   * vertical space, and columns no item covered in the row are re-estimated so they stay aligned.
   */
  private List<Exam.ExerciseAnswer> recognizeMixChoiceItem(int[][] dst, Choice choice, Point[] points,
                                                 int[][] matrix, Mat bmpMat) {
    System.out.println(".............recognizeMixChoiceItem..................");
    int offsetX = choice.optionHSpace + choice.optionWidth;
    int offsetY = choice.optionHeight + choice.optionVSpace;
    int count = choice.exercise.size();
    System.out.println("size="+count);
    List<Exam.ExerciseAnswer> exercises = new ArrayList<Exam.ExerciseAnswer>();
    List<Exam.ItemAnswer> choiceAnsAll = new ArrayList<Exam.ItemAnswer>();
    List<Item> itemsAll = new ArrayList<Item>();
    for (int k = 0,j = choice.exercise.size(); k < j; k++) {
      Exercise ex = choice.exercise.get(k);
      List<Item> temp = ex.item;
      Exam.ExerciseAnswer exer = new Exam.ExerciseAnswer(ex.id, ex.type, ex.num, ex.itemCount);
      for (int i = 0, m = temp.size(); i < m; i++) {
        Exam.ItemAnswer ia = new Exam.ItemAnswer();
        Item item = temp.get(i);
        if (item.type == 1 || item.type == 6 || item.type == 7 || item.type == 9) {
          itemsAll.add(item);
        }
        if (item.optionsIDs.size() > 0) {
          ia.optionsIDs = item.optionsIDs;
        } else {
          throw new RuntimeException();
        }
        ia.num = item.num;
        ia.exerciseItemID = item.id;
        ia.type = item.type;
        ia.optionsnum = item.optionsnum;
        choiceAnsAll.add(ia);
        exer.items.add(ia);
      }
      exercises.add(exer);
    }
    // The last item's row number is used as the final row; items in it skip the gap-column
    // estimate below.
    int groupCount = itemsAll.get(itemsAll.size()-1).row;
    for(int index=0;index<itemsAll.size();index++){
      Item itemC = itemsAll.get(index);
      int col = itemC.col;
      int optionCount = itemC.optionsnum;
      Option[] ops = new Option[optionCount];
      Point[] paramPoints = new Point[optionCount];
    // A col of 0 is treated like col 1.
    int startIndex = col-1<0 ?  0 : col-1;
    Point pt0 = points[startIndex].clone();
    double y0 = pt0.y;
    int optionIndex = 0;

    for(int i=startIndex;i<itemC.optionsnum+startIndex;i++){
      Point point = points[i].clone();
      Point paramPt = points[i].clone();

      // out of line with the first option of the item: estimate from the previous option
      if(Math.abs(point.y-y0)>5){
        // This branch cannot hit the item's first option, since y0 is that option's own y, so
        // points[i-1] is always the previous option of the same item; it has already moved down a
        // row, but only its x is used.
        point.x = points[i-1].x + offsetX;
        point.y =y0 ;
        System.out.println("手动计算");
      }
      double x = point.x;
      double y = point.y;
      point.y -= (choice.optionHeight * 0.8 / 2);
      point.x -= (choice.optionHeight * 0.6 / 2);
      Size size = new Size(choice.optionHeight * 0.6, choice.optionHeight * 0.8);
      Rect rect1 = new Rect(point, size);
      List<Point> temp = ImgProcess.scanColorZone(dst, 0, rect1, choice.optionWidth + 4, choice.optionHeight + 4, 1);

      Imgproc.rectangle(MMat, rect1.tl(), rect1.br(), new Scalar(0, 255, 0), 1);

      Point pst = new Point(x-choice.optionWidth/2,y-choice.optionHeight/2);
      Rect detectWhite = new Rect(pst, new Size(choice.optionWidth, choice.optionHeight));
      ImgProcess.scanColorZone(matrix, 0, 255, detectWhite, choice.optionWidth, choice.optionHeight, 0);
        ops[optionIndex] = new Option(temp.size(), rect1, new Point(x, y));

      // When no dark points are found the unchanged point stands in for the centroid, which then
      // passes the drift checks below.
      Point pointPart = paramPt;
      if (temp.size() > 0) {
        pointPart = ImgProcess.computePointsCenter(temp);
      }
      points[i] = pointPart;

      // A zero coordinate means no usable centroid: the point steps down from its old place, and
      // the old place is what the second pass gets.
      if (points[i].x == 0 || points[i].y == 0) {
        points[i] = new Point(x, offsetY+y);
        paramPoints[optionIndex] =  new Point(x, y);
      } else {
        if (Math.abs(points[i].x - x) >= 2) {
          if (points[i].x < x) {
            points[i].x = x - 1;
          } else {
            points[i].x = x + 1;
          }
        }
        if (Math.abs(points[i].y - y) >= 2) {
          if (points[i].y < y) {
            points[i].y = y - 1;
          } else {
            points[i].y = y + 1;
          }
        }
        // paramPoints records this row's corrected position for mixItemRecongnizer before the
        // point is moved to the next row.
        paramPoints[optionIndex] = new Point(points[i].x,points[i].y);
        points[i].y += offsetY;
      }
      optionIndex++;
      // Item positions in itemsAll are counted in groups of groupItemCount; each option of a
      // group's last item gets the extra gap, e.g. with 5 per group after index 4, 9, 14 and so
      // on.
      if(index>0&&(index+1)%choice.groupItemCount==0 ){
        points[i].y = points[i].y + (choice.groupVSpace-choice.optionVSpace);
        // Only after the group's last option, and not for the last row, are the columns between
        // this item and the next item's start re-estimated; if the next item starts at a lower
        // column (a new row), every column to the end of points is re-estimated.
        if(itemC.row<groupCount && i==itemC.optionsnum+startIndex-1){
          if(i != points.length-1){
            int start = itemsAll.get(index + 1).col;
            if (start < i) {
              start = points.length + 1;
            }
            // The first gap column averages two guesses: one from the pre-step last option plus
            // option height and group gap, one from the stepped point. It uses the measured column
            // spacing when that is within 3 px of offsetX, otherwise it drops offsetX. Further gap
            // columns keep their x and copy the previous column's y.
            for (int j = i + 1; j < start - 1; j++) {
              if (j == i + 1) {
                double x_temp = points[j].x - points[j - 1].x;
                if (Math.abs(x_temp - offsetX) > 3) {
                  points[j] = new Point((paramPoints[optionCount-1].x + x_temp * (j - i) + (points[i].x + x_temp * (j - i))) / 2,
                      (paramPoints[optionCount-1].y+ choice.optionHeight + choice.groupVSpace + points[i].y) / 2);
                } else {
                  points[j] = new Point((paramPoints[optionCount-1].x + x_temp * (j - i) + (points[i].x + (j - i) * offsetX)) / 2,
                      (paramPoints[optionCount-1].y+ choice.optionHeight + choice.groupVSpace + points[i].y) / 2);
                  Imgproc.circle(MMat, points[j], 1, Green, 1);
                }

              } else {
                points[j] = new Point(points[j].x, points[j - 1].y);
              }
            }


          }
        }
      }
      // Once the item's last option is scanned the item is evaluated and the inner loop ends, so
      // the rest of points waits for later items.
      if(optionIndex == itemC.optionsnum){
        mixItemRecongnizer(choice,ops,itemC.optionsnum,choiceAnsAll,itemsAll,index,paramPoints);
        break;
      }
    }
  }

    return exercises;

  }

  /**
   * Reads a vertical layout: the option columns split into bands of itemOptionCount, and each pass
   * of the outer loop walks groupItemCount items down one band before moving to the next band,
   * wrapping to band 0 below the previous group. Items are therefore numbered down a band first: 1
   * to 5 in band 0, then 6 to 10 in band 1.
   */
  private List<Exam.ExerciseAnswer> recognizeVChoiceItem(int[][] dst, Choice choice, Point[] points, int[][] matrix, Mat bmpMat) {
    System.out.println("recognizeVChoiceItem");
    List<Exam.ItemAnswer> choiceAnss = new ArrayList<Exam.ItemAnswer>();
    itemOptionCount = choice.optionCount / choice.itemCount;
    Point[] ptsTemp = new Point[choice.optionCount];
    int offset = 0;
    Option[] ops = new Option[choice.optionCount];
    List<Exam.ExerciseAnswer> exercises = new ArrayList<Exam.ExerciseAnswer>();
    int offsetY = choice.optionHeight + choice.optionVSpace;
    // Number of band passes: 40 items in groups of 5 need 8; with 16 columns of 4 options that is
    // four bands across, each used twice.
    int count = (int) Math.ceil(choice.total * 1.0 / choice.groupItemCount);
    List<Item> items = new ArrayList<Item>();
    for (int k = 0, j = choice.exercise.size(); k < j; k++) {
      Exercise ex = choice.exercise.get(k);
      List<Item> temp = ex.item;
      Exam.ExerciseAnswer exer = new Exam.ExerciseAnswer(ex.id, ex.type, ex.num, ex.itemCount);

      for (int i = 0, m = temp.size(); i < m; i++) {
        Exam.ItemAnswer ia = new Exam.ItemAnswer();
        Item item = temp.get(i);
        if (item.type == 1 || item.type == 6 || item.type == 7 || item.type == 9) {
          items.add(item);
        }
        if (item.optionsIDs.size() > 0) {
          ia.optionsIDs = item.optionsIDs;
        } else {
          throw new RuntimeException();
        }
        ia.num = item.num;
        ia.exerciseItemID = item.id;
        ia.type = item.type;
        ia.optionsnum = item.optionsnum;
        choiceAnss.add(ia);
        exer.items.add(ia);
      }
      exercises.add(exer);
    }

    int limit = 0;
    int itemID = 0;
    offset = 0;
    for (int m = 0; m < count; m++) {
      outer:
      for (int n = 0; n < choice.groupItemCount; n++) {
        for (int i = offset; i < offset+itemOptionCount; i++) {

          Point point = points[i].clone();
          Imgproc.circle(MMat, points[i], 1, Green, 2);
          double x = point.x;
          double y = point.y;
          point.y -= (choice.optionHeight * 0.8 / 2);
          point.x -= (choice.optionHeight * 0.6 / 2);
          Size size = new Size(choice.optionHeight * 0.6, choice.optionHeight * 0.8);
          Rect rect1 = new Rect(point, size);
          List<Point> temp = ImgProcess.scanColorZone(dst, 0, rect1, choice.optionWidth + 4, choice.optionHeight + 4, 2);

          ops[i] = new Option(temp.size(), rect1,new Point(x, y));
          // Same re-centring as the horizontal reader (zero coordinate means keep and step, larger
          // drift capped at 1 px), except ptsTemp here stores the corrected position before the
          // step.
          Point center = ImgProcess.computePointsCenter(temp);
          points[i] = center;
          if (center.x == 0 || center.y == 0) {
            points[i] = new Point(x, y + offsetY);
            ptsTemp[i] = new Point(x, y);
          } else {
            if (Math.abs(points[i].x - x) >= 2) {
              if (points[i].x < x) {
                points[i].x = x - 1;
              } else {
                points[i].x = x + 1;
              }
            }
            if (Math.abs(points[i].y - y) >= 2) {
              if (points[i].y < y) {
                points[i].y = y - 1;
              } else {
                points[i].y = y + 1;
              }
            }
            ptsTemp[i] = new Point(points[i].x,points[i].y);
            points[i].y += offsetY;
          }
          // After the group's last item in a band, the band's points get the extra group gap so
          // the next wrap starts below the group.
          if(n==choice.groupItemCount-1){
            points[i].y = points[i].y + (choice.groupVSpace-choice.optionVSpace);
          }
        Imgproc.rectangle(MMat, rect1.tl(), rect1.br(), RED, 1);
          limit++;
        // offset is the band start, so itemRecongnizer and the second pass read this band's slice
        // of ops and ptsTemp.
        if (limit % (itemOptionCount) == 0) {
          itemRecongnizer(choice, ops, itemOptionCount, choiceAnss, items, itemID, offset, ptsTemp);
            itemID++;
          }

          // Leaves both inner loops once all items are read.
          if (limit == choice.total * itemOptionCount) {
            break outer;
          }

        }
      }
      // Moves to the next band and wraps to 0 after the last, where the points already sit below
      // the finished group.
      offset += itemOptionCount;
      if (offset == choice.optionCount) {
        offset = 0;
      }

    }

    return exercises;

  }

  // Rescans one item's options on a freshly thresholded crop when the first pass was ambiguous.
  private void secondRecongnizer(Choice choice, int offset, int itemIndex, Point[] points,
                                 Exam.ItemAnswer ans, Item item, int type, Option[] options) {
    System.out.println("第" + ans.num + "题二次识别");
    // Index of the item's last option within the row, using the shared itemOptionCount.
    int n = offset + itemOptionCount - 1;
    Point ptStart = points[offset].clone();
    Point ptEnd = points[n].clone();
    double left = ptStart.x - choice.optionWidth / 2 - 6;
    double top = ptStart.y - choice.optionHeight / 2 - 8;
    double right = ptEnd.x + choice.optionWidth / 2;
    double bottom = ptEnd.y + choice.optionHeight / 2;
    // Same crop layout as mixSecondRecongnizer: a margin around the first and last option centers,
    // shifted by choice.rect's origin.
    Rect bound = new Rect((int) (choice.rect.x + left), (int) (choice.rect.y + top), (int) (right - left) + 6, (int) (bottom - top) + 8);
    int[][] dst = null;
    if (type == 1) {
      // Depends on bmp from recognizeChoice, and replaces MMat with this crop.
      dst = getFinalMat(bmp, bound, 3, 35, 150, 9, false);
    } else if (type == 2) {
      dst = getFinalMat(bmp, bound, 2, 35, 150, 17, false);
    }

    // Returns one Option per option of the item; the scan below reads points[offset .. offset +
    // itemOptionCount - 1].
    Option[] secondOptions = new Option[itemOptionCount];
    for (int i = 0; i < itemOptionCount; i++) {
      Point point = points[offset + i].clone();
      point.y = point.y - top;
      point.x = point.x - left;
      Point center = new Point(point.x, point.y);
      Imgproc.circle(MMat, center, 1, Green, 1);
      // The probe is 0.6 by 1.0 option heights, taller than the first pass's 0.8, to catch marks
      // that sit off-center vertically.
      double optionW = choice.optionHeight * 0.6;
      double optionH = choice.optionHeight * 1.0;
      center.x -= optionW / 2;
      center.y -= optionH / 2;
      Size size = new Size(i == 3 ? optionW - 1 : optionW, optionH);
      Rect rect1 = new Rect(center, size);
      List<Point> temp = ImgProcess.scanColorZone(dst, 0, rect1, choice.optionWidth + 4, choice.optionHeight + 4, 1);
      secondOptions[i] = new Option(temp.size(), rect1, new Point(point.x, point.y));
      // Same low-fill strip check as mixSecondRecongnizer, using a strip 0.3 option widths wide
      // and 0.8 option heights tall.
      if (temp.size() < rect1.area() * 0.55) {
        Size newSize = new Size(choice.optionWidth * 0.3, choice.optionHeight * 0.8);
        center.x += (optionW - newSize.width) / 2;
        Rect rect2 = new Rect(center, newSize);
        List<Point> points4 = ImgProcess.scanColorZone(dst, 0, rect2, (int) newSize.width, (int) newSize.height, 0);
        secondOptions[i].area += (int) (newSize.width * newSize.height) - points4.size();
        if (points4.size() < rect2.area() * 0.35) {
          secondOptions[i].isReflect = true;
          isReflect = true;
          System.out.println("黑点数很少,可能反光了" + (points4.size() / rect2.area()));
        }
      }
    }

    // On an empty result the first-pass answer is kept; otherwise it is replaced.
    ChoiceResult res = new ChoiceResult(choice.optionWidth, choice.optionHeight);
    res.id = itemIndex + 1;
    res.options = secondOptions;
    res.num = ans.num;
    List<Integer> indexes = null;
    if (item.type == 6 || item.type == 9) {
      indexes = res.getMultipleIndex();
    } else {
      indexes = res.getSingleChoiceResult();
    }
    if (indexes.size() == 0) {
      System.out.println("..............................第二次识别失败");
    } else {
      ans.option.clear();
      for (int i = 0; i < indexes.size(); i++) {
        int idx = indexes.get(i);
        if (idx < ans.optionsIDs.size()) {
          ans.option.add(ans.optionsIDs.get(idx));
        }
      }
      System.out.println("第二次识别成功");
    }
  }

  public boolean checkLack(Mat bmpMat, Rect rect1) {
    // Pads the rectangle by 10 px on every side so the threshold has context, then looks at the
    // original area at (10,10) inside the padded crop.
    int w = rect1.width;
    int h = rect1.height;
    Rect rect2 = new Rect();
    rect2.x = rect1.x - 10;
    rect2.y = rect1.y - 10;
    rect2.width = w + 20;
    rect2.height = h + 20;
    int[][] matrix = getFinalMat(bmpMat, rect2, 2, 39, 140, 12, false);
    Rect orc = new Rect(10, 10, w, h);
    List<Point> temp = ImgProcess.scanColorZone(matrix, 0, orc, rect2.width, rect2.height, 2);
    System.out.println(orc+" "+temp.size());
   // Stage one needs the grown dark zone to reach the full nominal area; stage two recentres a box
   // 4 px smaller on the dark centroid and needs at least 60 % dark. For 20x10: at least 200
   // points, then at least 58 of the 16x6 = 96.
   if( temp.size()*1.0/w/h >= 1){
        w = w - 4;
        h = h - 4;
       Point point = ImgProcess.computePointsCenter(temp);
       orc.x = (int)(point.x-w/2);
       orc.y = (int)(point.y-h/2);
       orc.width =w;
       orc.height =h;
       temp = ImgProcess.scanColorZone(matrix, 0, orc, w, h, 0);
        System.out.println(orc+" "+temp.size());
        if(temp.size()*1.0/w/h >= 0.6){
          System.out.println("缺考了");
          return  true;
        }

    }
    System.out.println("未缺考");
    return false;
  }

  // Finds the centers of the timing blocks laid out left to right.
  public List<Point> getBlockPiecesCenter(int[][] dst, Rect rect, int width, int height, int total) {
    // Scans columns left to right inside rect, counting dark pixels down each column; a run of
    // cutCount triggers a half-size probe. Accepted centers are added left to right, and the scan
    // stops once total are found.
    List<Point> result = new ArrayList<Point>();
    Rect rect1 = rect.clone();
    int xStart = rect1.x;
    int xEnd = rect1.width + xStart;
    int yStart = rect1.y;
    int yEnd = rect1.height + yStart;
    xEnd = Math.min(xEnd, dst[0].length);
    yEnd = Math.min(yEnd, dst.length);
    int detectHeight = height+4;
    int detectWidth =  width+4;
    int maxBlockArea = (int) (height * width * 1.6);
    int minBlockArea = (int) (height * width * 0.85);
    // Run length that triggers a probe; height 12 gives 8.
    int cutCount = (int) Math.ceil(height*2.0 / 3);
    int amount = 0;
    for (int x = xStart; x < xEnd; x++) {
      if (amount > 0) {
        Point lastPoint = result.get(amount - 1);
        // Once a block is found, later columns start scanning from the previous block's top minus
        // 2 px; the max keeps yStart from moving back up.
        yStart = Math.max((int) lastPoint.y - height - 2, yStart);
      }
      int k = 0;
      for (int y = yStart; y < yEnd; y++) {
        if (dst[y][x] == 0) {
          k++;
          if (k == cutCount) {
            Point pt1 = new Point(x + width/2, y);
            pt1.x -=  (width/2)/2;
            pt1.y -=  (height/2)*2.0/3;
            Rect rect2 = new Rect(pt1, new Size(width/2, height/2));
            List<Point> temp = ImgProcess.scanColorZone(dst, 0, rect2, detectWidth, detectHeight, 2);
            // Same size band as the checkers: strictly between 0.85 and 1.6 times width x height.
            if(temp.size()>minBlockArea&&temp.size()<maxBlockArea ){
              Point center = ImgProcess.computePointsCenter(temp);
              // A center outside the row band is skipped; k is not reset, so the rest of this run
              // cannot trigger another probe until a light pixel breaks it.
              if(!(center.y > yStart && center.y < yEnd)){
                System.out.println("太靠边");
                continue;
              }
              // A later block must be more than 1.35 widths right of the previous one (27 px for
              // width 20) and within 1.5 heights vertically; the scan then jumps past the probe.
              if(amount>0 ){
                Point last = result.get(amount - 1);
                if(center.x-last.x >width*1.35){
                  if(Math.abs(center.y-last.y) <= (int)(height*1.5)){
                    result.add(center);
                    amount++;
                    x =  rect2.x+rect2.width+2;
                    continue;
                  }
                  System.out.println("倾斜黑块"+amount+"="+center);
                  System.out.println("倾斜太厉害了,放弃了");
                }
                // A candidate too close to the previous block, or too far off vertically, is
                // ignored.
                continue;
              }
              // The first block is accepted only if checkBlockPiecesCenter finds a matching
              // neighbour to its right, which keeps a lone dark mark from starting the sequence.
              if(checkBlockPiecesCenter(dst,rect,width,height,center)){
                result.add(center);
                amount++;
                x+=width;
                continue;
              }
              // A rejected first candidate skips one block height down and nudges the column on.
              y+=height+2;
              x+=2;
            }else{
              // After at least one block, a wrongly sized probe ends the column and the scan moves
              // five columns right.
              if(amount!=0){
                x += 4;
                break ;
              }
              y += height;
            }
            k = 0;
          }
        } else {
          k = 0;
        }
      }
      // Returns as soon as the requested count is reached; otherwise the list may hold fewer
      // blocks and callers compare its size.
      if (amount == total) {
        return result;
      }
    }
    return result;
  }

  // Finds the centers of the timing blocks laid out top to bottom.
  public List<Point> getBlockPiecesCenterV(int[][] dst, Rect rect, int width, int height, int total) {
    List<Point> result = new ArrayList<Point>();
    // Vertical twin of getBlockPiecesCenter: scans rows top to bottom, triggers on cutCount dark
    // pixels along a row, and collects centers downward until total are found.
    Rect rect1 = rect.clone();
    int xStart = rect1.x;
    int xEnd = rect1.width + xStart;
    int yStart = rect1.y;
    int yEnd = rect1.height + yStart;
    xEnd = Math.min(xEnd, dst[0].length);
    yEnd = Math.min(yEnd, dst.length);
    int detectHeight = height+2;
    int detectWidth =  width+4;
    int maxBlockArea = (int) (height * width * 1.6);
    int minBlockArea = (int) (height * width * 0.85);
    // Trigger run along a row; width 20 gives 7.
    int cutCount = (int) Math.ceil(width*1.0/ 3);

    int amount = 0;
    for (int y = yStart; y < yEnd; y++) {
      if (amount > 0) {
        Point lastPoint = result.get(amount - 1);
        // After the first block each row starts one width left of the last center, not left of
        // rect.x; unlike the horizontal scan this start can move either way.
        xStart = Math.max((int) lastPoint.x - width, rect1.x);
      }
      int k = 0;
      for (int x = xStart; x < xEnd; x++) {
        if (dst[y][x] == 0) {
          k++;
          if (k != cutCount) {
            continue;
          }
          Point pt1 = new Point(x, y);
          pt1.y +=  (height/2)/2;
          Rect rect2 = new Rect(pt1, new Size(width/2, height/2));
          Imgproc.rectangle(MMat, rect2.tl(), rect2.br(), RED, 1);
          List<Point> temp = ImgProcess.scanColorZone(dst, 0, rect2, detectWidth, detectHeight, 2);
          // A wrongly sized probe ends the row (skipping four rows) once a block has been found;
          // before that, the scan jumps one width right and keeps searching the row.
          if(temp.size()<=minBlockArea||temp.size()>=maxBlockArea ){
            if(amount!=0){
              y += 3;
              break ;
            }
            x += width;
            k = 0;
            continue;
          }
          Point center = ImgProcess.computePointsCenter(temp);
          if(!(center.x > xStart && center.x < xEnd)){
            continue;
          }
          // The first block needs checkPiecesCenterV to confirm a block below it.
          if(amount<=0 ){
            if(checkPiecesCenterV(dst,rect,width,height,center)){
              result.add(center);
              amount++;
              y+=height;
              continue;
            }
            x+=width+2;
            k = 0;
            continue;
          }
          Point last = result.get(amount - 1);
          // Later blocks must be more than one height below the previous block and within one
          // width of it sideways; a more slanted candidate is logged and skipped.
          if(!(center.y-last.y >height)){
            continue;
          }
          if(Math.abs(center.x-last.x) <= width){
            result.add(center);
            amount++;
            y+=height;
            continue;
          }
          System.out.println("倾斜黑块"+amount+"="+center);
          System.out.println("倾斜太厉害了,放弃这个");
          x+=width;
          y+=3;
          k = 0;
        } else {
          k = 0;
        }
      }
      if (amount == total) {
        return result;
      }

    }
    return result;
  }

  public String getFileHost() {
    return fileHost;
  }

  /**
   * Shorthand with thresholdV 140, C 8 and no normalisation.
   */
  public int[][] getFinalMat(Mat srcMat, Rect rect, int blurValue, int aT) {
    return getFinalMat(srcMat,rect,blurValue,aT,140,8,false);
  }




  public String getSaveDir() {
    return saveDir;
  }

  /**
   * Source image of the latest recognizeChoice call; both second-pass methods crop from it, so
   * they are only meaningful within that call.
   */
  private Mat bmp;
  private Choice info;

  public List<Exam.ExerciseAnswer> recognizeChoice(Mat bmp, Choice choice) {
    // Stored before anything else because the second-pass methods reached from here read these
    // fields.
    this.bmp = bmp;
    this.info = choice;
    Mat bmpMat = ImgProcess.cropBitmap(bmp, choice.rect);
    if (bmpMat.channels() != 1) {
      Imgproc.cvtColor(bmpMat, bmpMat, Imgproc.COLOR_BGR2GRAY, 1);
    }

    int[][] matrix = image.getImageMat(bmpMat.clone());
    int offsetY;
    int[][] dst;
    Point[] ptsTemp;
    // dst is in choice.rect's frame; blockPiecesRect and all option points are expressed in that
    // same frame.
    dst = getFinalMat(bmp, choice.rect, 3, 45,0,12,false);



    Imgproc.rectangle(MMat, choice.blockPiecesRect.tl(), choice.blockPiecesRect.br(), RED, 1);
    // Expects one block per option column, optionCount in all.
    List<Point> bCenters = getBlockPiecesCenter(dst, choice.blockPiecesRect, choice.optionWidth, choice.optionHeight, choice.optionCount);
    // Any orderType other than 0 or 1 uses the mixed reader.
    if (!(choice.orderType == 0 || choice.orderType == 1)) {
      if (bCenters.size() < choice.optionCount) {
        // Retry: darken the block area of a fresh crop with strongBlack, threshold it without
        // cropping again (it is already cropped), and search again; if blocks are still missing
        // the call throws. The retried dst is also the one used to read the options.
        Mat bmpMatStronger = ImgProcess.cropBitmap(bmp, choice.rect);
        ImgProcess.strongBlack(bmpMatStronger , choice.blockPiecesRect,60);
        System.out.println("type:"+bmpMatStronger.type());
        dst = getFinalMat(bmpMatStronger, null, 2, 45,140,12,false);
        bCenters = getBlockPiecesCenter(dst, choice.blockPiecesRect, choice.optionWidth, choice.optionHeight, choice.optionCount);
        if (bCenters.size() < choice.optionCount) {
          throw new RuntimeException();
        }
      }
      // Distance from a block center to the first option row: half block height, the printed
      // spacing, and half option height. For optionHeight 14 and spacing 10 that is 24.
      offsetY = choice.optionHeight / 2 + choice.blockPieceOptionSpace + choice.optionHeight / 2;
      ptsTemp = new Point[bCenters.size()];
      for (int i = 0; i < bCenters.size(); i++) {
        ptsTemp[i] = bCenters.get(i);
        // The Points from bCenters are moved in place rather than copied.
        ptsTemp[i].y += offsetY;
      }
      return recognizeMixChoiceItem(dst, choice, ptsTemp, matrix, bmpMat);


    } else {
      if (bCenters.size() != choice.optionCount) {
        System.out.println("recognizeChoice "+bCenters.size());
        Mat bmpMatStronger = ImgProcess.cropBitmap(bmp, choice.rect);
        ImgProcess.strongBlack(bmpMatStronger , choice.blockPiecesRect,60);
        System.out.println("type:"+bmpMatStronger.type());
        dst = getFinalMat(bmpMatStronger, null, 2, 45,140,12,false);
        bCenters = getBlockPiecesCenter(dst, choice.blockPiecesRect, choice.optionWidth, choice.optionHeight, choice.optionCount);
        if (bCenters.size() != choice.optionCount) {
          throw new RuntimeException();
        }
      }
      // Same offset as the mixed path; here the block count must match optionCount exactly.
      offsetY = choice.optionHeight / 2 + choice.blockPieceOptionSpace + choice.optionHeight / 2;
      ptsTemp = new Point[choice.optionCount];
      for (int i = 0; i < bCenters.size(); i++) {
        ptsTemp[i] = bCenters.get(i);
        ptsTemp[i].y += offsetY;
      }
      // orderType 0 reads row by row, 1 band by band down the columns.
      if (choice.orderType == 0) {
        return recognizeHChoiceItem(dst, choice, ptsTemp, matrix, bmpMat);
      } else if (choice.orderType == 1) {
        return recognizeVChoiceItem(dst, choice, ptsTemp, matrix, bmpMat);
      }
    }
    return null;
  }

 /**
  * Reads one row of count options from a crop already around the option frame: it finds the first
  * column from the left with a dark vertical run about as tall as an option, takes that as the
  * frame's top-left, and cuts count cells of the given width from there.
  */
 public List<Integer> recognizeOption(Mat bmpMat, int width, int height, int count, int type){
   int blur = 2;
   int[][] dst = getFinalMat(bmpMat.clone(), null, blur, 45,0,4,false);
   // rows holds the matrix width and cols its height; inx walks x and h walks y.
   int rows = dst[0].length;
   int cols = dst.length;
   int inx = 0;
   Point begin = new Point();
   boolean hasBlack = false;
   int blockThreshold = height-2;
   int h = 2,H =2,k = 0;
   // find the first column holding a vertical black run at least as tall as an option
   outer:
   while (inx < rows) {
     k = 0;
     h = H;
     while (h < cols) {
       if (dst[h][inx] == 0) {
         k++;
         // Two dark pixels in a column trigger scanLineH; its end y minus h plus 2 is taken as the
         // run length, which must reach height - 2 (14 px for height 16).
         int cutCount = 2;
         if (k == cutCount) {
           double blackArea = ImgProcess.scanLineH(dst, inx, h).y - h + 2;

           if (blackArea >= blockThreshold) {
             // Moves begin up the two pixels already counted, so it sits at the top of the run.
             h -= 2;
             begin = new Point(inx, h);
             hasBlack = true;
             break outer;
           } else {
             k = 0;
           }
         }
       } else if (cols - h < blockThreshold) {
         break;
       }
       h++;
     }
     inx++;
   }

   if(hasBlack){
     // A copy is thresholded, so bmpMat stays the original crop for the second try below.
     dst = getFinalMat(bmpMat.clone(), null, 2, 35,0,8,false);
     ChoiceResult res = new ChoiceResult(width, height);
     Option[] options = new Option[count];
     Size size = new Size(width * count* 0.8, height);
     Rect rect = new Rect((int) begin.x, (int) begin.y, (int) size.width, (int) size.height);
     int hh = height+6;
     List<Point> temp = ImgProcess.scanColorZone(dst, 0, rect, (int)( width * count* 1.2), hh, 1);
     int ww = rect.width - width*(count);
     if(ww>count){
       width = width + 1;
     }

      for (int i = 0; i < count; i++) {

        // Cells sit side by side at begin.x + i * width; begin.x 3 and width 20 give x = 3, 23, 43
        // and so on.
        Rect rect1 = new Rect((int) begin.x + i * width, (int) begin.y, width, height);
        temp = ImgProcess.scanColorZone(dst, 0, rect1, width, hh, 1);
        options[i] = new Option(temp.size(), rect1, new Point ((int) begin.x + i * width+width/2,(int) begin.y + height/2));
        Point pt1 = new Point(rect1.x + rect1.width / 2, rect1.y + rect1.height / 2);
        Rect rect2 = new Rect();
        // The glare probe is a central patch height/2 + 2 by width/4 + 1 (10x6 for a 20x16 cell);
        // a dark share under 0.3 for cells 0 and 2, or under 0.33 for the others, flags the
        // option.
        rect2.height = height/2+2;
        rect2.width = width/4+1;
        rect2.x = (int) (pt1.x - rect2.width / 2);
        rect2.y = (int) (pt1.y - rect2.height / 2);

        temp= ImgProcess.scanColorZone(dst, 0,rect2,rect2.width,rect2.height,2);
        // deviceType 3 skips the glare check entirely.
        if(deviceType!=3){
          double yg= temp.size()*1.0/(rect2.height*rect2.width);
          System.out.println("检测反光:"+yg);
          if(i==2||i==0){
            if(yg<0.3){
              System.out.println("选项反光了");
              options[i].isReflect = true;
              isReflect = true;
            }
          }else {
            if(yg<0.33){
              System.out.println("选项反光了");
              options[i].isReflect = true;
              isReflect = true;
            }
          }
        }
      }
      res.options = options;
     // Types 6 and 9 return the multiple-index read with no retry; other types retry with
     // secondRecognizeOption from the same begin point when nothing was read.
     if(type == 6 || type == 9) {
         return res.getMultipleIndex2();
      } else {
        List<Integer> indexes = res.getSingleChoiceResult2();
        if(indexes.size()==0){
          indexes = secondRecognizeOption(bmpMat, width, height, count, type, begin);
        }
      return indexes;
     }
   } else {
     System.out.println("没找到选项哦");
      return new ArrayList<Integer>();
   }


  }


  /**
   * Re-reads the same cells with a different threshold (C 10). getFinalMat works on bmpMat itself
   * here, so the caller's Mat ends up as the four-channel thresholded image.
   */
  public List<Integer> secondRecognizeOption(Mat bmpMat, int width, int height, int count, int type, Point startPoint) {
    System.out.println("secondRecognizeOption");
    List<Integer> indexes = new ArrayList<Integer>();
    int[][] dst = getFinalMat(bmpMat, null, 2, 35,140,10,false);
    ChoiceResult res = new ChoiceResult(width, height);
    Option[] options = new Option[count];
    for (int i = 0; i < count; i++) {

      Rect rect1 = new Rect((int) startPoint.x + i * width, (int) startPoint.y, width,
          height);
      List<Point> temp = ImgProcess.scanColorZone(dst, 0, rect1, width, height + 6, 1);
      options[i] = new Option(temp.size(), rect1, new Point((int) startPoint.x + i * width + width / 2, (int) startPoint.y + height / 2));
    }
    res.options = options;
    if (type == 6 || type == 9) {
      indexes = res.getMultipleIndex2();
    } else {
      indexes = res.getSingleChoiceResult2();
    }
    return indexes;
  }

  public void setDeviceType(int deviceType) {
    this.deviceType = deviceType;
  }

  public void setFileHost(String fileHost) {
    this.fileHost = fileHost;
  }

  /**
   * With filePath "/data/" and sn "A1" the directory becomes "/data/A1/<date string>/"; a null
   * filePath leaves saveDir null, which recognizeTopic replaces with Config.save_path.
   */
  public void setSaveDir(String filePath, String sn) {
    this.saveDir = filePath;
    if (filePath != null) {
      this.saveDir = filePath + sn + File.separator + StringUtils.getDateStr() + File.separator;
    }
  }

  /**
   * Extracts the score digit images for one item and either predicts them here or stores them for
   * later; itemA is changed in place and returned.
   */
  public Exam.ItemAnswer  sorceRecognizerTask(Mat src, Exercise ex, Exam.ItemAnswer itemA, Mark mark) {
    long st = System.currentTimeMillis();
    // Each list entry is one digit image, or null where DistillNumber found none.
    List<Mat> numbersMat = DistillNumber.getScoreMat(src, mark, image,deviceType);
    boolean hasNumber = false;
    if (numbersMat != null) {
      for (Mat m : numbersMat) {
        if (m != null) {
          hasNumber = true;
          break;
        }
      }
      if (hasNumber) {
        // Local prediction runs when not packaged as a jar, or on platform 3 when a predictor was
        // supplied; otherwise the digit images are serialised into itemNumberList.
        if (!Config.isJar || (Config.platform == 3 && numPredict != null)) {
          List<Integer> numbers = new ArrayList<Integer>();
          for(int i=0;i<numbersMat.size();i++){
          if (numbersMat.get(i) != null) {
            int numberTemp = numPredict.predict(numbersMat.get(i));
            numbers.add(numberTemp);
            // Locked on the class because totalScore is static and several score tasks may run at
            // once.
            synchronized (Recognizer.class) {
              totalScore += numberTemp;
            }
          } else {
            // A null placeholder keeps list positions aligned with the digit slots.
            numbers.add(null);
          }
        }
          System.out.println("识别第"+ex.num+"-"+itemA.num+"题分数");
          System.out.println("numList = " + numbers);
          System.out.println("分数处理耗时: "+(System.currentTimeMillis() - st));
          itemA.numList = numbers;
        } else {
          // no local predictor: keep the digit images for recognition elsewhere
          ItemNumber itemNumber = new ItemNumber(itemA, ex.num);
          // Each digit image is thresholded in place (mean adaptive, inverted, block 45, C 8)
          // before getPixString turns it into text; null slots add null to both lists so the names
          // and images stay paired.
          for (int j = 0; j < numbersMat.size(); j++) {
            Mat number = numbersMat.get(j);
          if (number != null) {

            String fileName = StringUtils.getRandomStr(4)+StringUtils.getRandomStr(3)+".png";

            Imgproc.adaptiveThreshold(number , number , 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY_INV, 45, 8);
            String content = StringUtils.getPixString(number);

             itemNumber.nameList.add(fileName);
             itemNumber.imgList.add(content);
           } else {
             itemNumber.nameList.add(null);
             itemNumber.imgList.add(null);
           }
         }
        itemNumberList.add(itemNumber);
        }
      }
    }


    // Returns the same object it was given, now holding numList or queued in itemNumberList.
    return itemA;
  }


  /**
   * Pipeline: optional crop, grayscale, optional blur, optional min-max normalisation to
   * [thresholdV, 255], adaptive threshold with block aThreshold and constant C, then conversion to
   * the int matrix. thresholdV matters only when norm is true.
   */
  public int[][] getFinalMat(Mat src, Rect rect, int blurValue, int aThreshold, int thresholdV,double C,boolean norm) {
    // With a null rect no crop is made and the caller's Mat itself is changed, which is why
    // several callers pass a clone.
    if(rect!=null){
      src = ImgProcess.cropBitmap(src, rect);
    }
    if (src.channels() != 1) {
     Imgproc.cvtColor(src, src, Imgproc.COLOR_BGR2GRAY, 1);
    }

    if (blurValue > 0) {
      ImgProcess.blur(src, blurValue);
    }

    if(norm){
      Core.normalize( src,  src, thresholdV, 255.0, Core.NORM_MINMAX);
    }

    ImgProcess.adaptiveThreshold(src, src, aThreshold,C);

    // The matrix is taken before the RGBA conversion, so it reflects the single-channel
    // thresholded image, while MMat becomes a colour copy for the debug drawing.
    int[][] dst = image.getImageMat(src);
    MMat = src;
    Imgproc.cvtColor(src, src, Imgproc.COLOR_GRAY2RGBA, 4);
    return dst;
  }


  /**
   * Variant that applies a fixed binary threshold at aThreshold unless threshold is true, in which
   * case it uses the adaptive threshold with ImgProcess's default constant.
   */
  public int[][] getFinalMat(Mat src, Rect rect, int blurValue, int aThreshold,boolean threshold) {
    if(rect!=null){
      src = ImgProcess.cropBitmap(src, rect);
    }
    int rows = src.rows();
    int cols = src.cols();
    System.out.println("rows:" + rows+"--cols:"+cols);
    if (src.channels() != 1) {
      Imgproc.cvtColor(src, src, Imgproc.COLOR_BGR2GRAY, 1);
    }
    ImgProcess.blur(src, blurValue);
    if(threshold){
      ImgProcess.adaptiveThreshold(src, src, aThreshold);
    }else{
      Imgproc.threshold(src, src, aThreshold, 255.0, Imgproc.THRESH_BINARY);
    }
    int[][] dst = image.getImageMat(src);
    MMat = src;
    Imgproc.cvtColor(src, src, Imgproc.COLOR_GRAY2RGBA, 4);
    return dst;
  }

  /**
   * Pads the option box by 8 px up and left, and by 16 px (deviceType 3) or 20 px in total size,
   * e.g. (100,50,80,20) becomes (92,42,100,40). recognizeOption2 then looks for the frame; if it
   * fails, the unpadded box shifted 2 px right is read directly.
   */
  public List<Integer> recognizeOption(Mat bmpMat, Rect rect, int optionWidth, int optionHeight, int optionCount, int type) {
    Rect rect1 = rect.clone();
    rect1.y -= 8;
    rect1.x -= 8;
    if(deviceType == 3){
      rect1.height += 16;
      rect1.width += 16;
    }else{
      rect1.height += 20;
      rect1.width += 20;
    }
    Mat bmpMatTest = ImgProcess.cropBitmap(bmpMat, rect1);
    List<Integer> indexes = recognizeOption2(bmpMatTest, optionWidth, optionHeight, optionCount, type);
    if(indexes == null){
      rect1 = rect.clone();
      rect1.x += 2;
      rect1.width -= 2;
      Mat bmpMatTest2 = ImgProcess.cropBitmap(bmpMat, rect1);
      return recognizeOption(bmpMatTest2, optionWidth, optionHeight, optionCount, type);
    }
    return indexes;
  }

  public List<Integer> recognizeOption2(Mat areaMat, int optioWidth, int optioHeight, int optionCount, int type) {
    System.out.println("recognizeOption2");

      // Works on a clone so areaMat stays unaltered for the final crop.
      Mat gray = areaMat.clone();
      Mat dst1 = new Mat();
      if (gray.channels() != 1) {
          Imgproc.cvtColor(gray, gray, Imgproc.COLOR_BGR2GRAY, 1);
      }
      ImgProcess.blur(gray, 2);
      // Nominal frame area; findOptionFourCorners accepts 0.8 to 2 times it. Four 20x15 options
      // give base 80 and a window of 960 to 2400.
      int base = optioWidth * optionCount;
      int detectArea = base * optioHeight;
     // Erode then dilate with a 2x2 kernel is a morphological opening, which removes specks
     // smaller than the kernel.
     Mat element = Imgproc.getStructuringElement(Imgproc.CV_SHAPE_RECT, new Size(2, 2));
     Imgproc.erode(gray, gray, element);
     Imgproc.dilate(gray, gray, element);
    MatOfPoint maxPoint = null ;
    int j =0;
    // try adaptive thresholds first, then fixed thresholds, until the option frame is found
    for(int i = 0;i<5;i++){
        // Tries adaptive block sizes 35, 45, 55, 65 and 75 with C 6; if none yields a frame, the
        // loop below tries fixed thresholds 155 to 200 in steps of 5.
        ImgProcess.adaptiveThreshold(gray, dst1, 35 + (i * 10),6);
      maxPoint = ImgProcess.findOptionFourCorners(dst1, (int) (detectArea * 0.8),detectArea*2);
      if( maxPoint != null){
          break;
        }
    }

      if (maxPoint == null) {
          for ( j = 0; j < 10; j++) {
              Imgproc.threshold(gray, dst1, 155 + (j * 5), 255.0, Imgproc.THRESH_BINARY);
            maxPoint = ImgProcess.findOptionFourCorners(dst1, (int) (detectArea * 0.8),detectArea*2);
          if ( maxPoint != null) {
              break;
          }
      }
    }


  // MMat is the last binary image tried, whether or not a frame was found.
  MMat = dst1;
      if (maxPoint != null) {

          Rect bounding = Imgproc.boundingRect(maxPoint);
      // A frame narrower than 95 % of the expected width returns null so the caller falls back to
      // the unpadded crop.
      if (bounding.width < base * 0.95) {
              System.out.println("选项宽度不够:"+bounding.width);
              return null;
      }
          // Grows the box by 2 px up and left and by 4 px in size, clamped to areaMat so the crop
          // stays inside the image.
          bounding.y = Math.max(0, bounding.y - 2);
          if (areaMat.height() > bounding.y + bounding.height + 4) {
              bounding.height = bounding.height + 4;
          } else {
              bounding.height = areaMat.height() - bounding.y;
          }
          bounding.x = Math.max(0, bounding.x - 2);
          if (areaMat.width() > bounding.x + bounding.width + 4) {
              bounding.width = bounding.width + 4;
          } else {
              bounding.width = areaMat.width() - bounding.x;
          }

          // The crop comes from the untouched areaMat; the Mat overload of recognizeOption then
          // locates the cells inside it.
          Mat nowMat = ImgProcess.cropBitmap(areaMat, bounding);
          System.out.println("找到了选项");
          return recognizeOption(nowMat, optioWidth, optioHeight, optionCount, type);
      } else {
          System.out.println("没找到选项");
          return null;
      }


  }

  public List<Exam.ExerciseAnswer> recognizeOptionTopic(Mat mat, OptionTopic topic) {
    return new OptionTopicRecognizer(this).recognize(mat, topic);
  }

  // Student number with digits laid out in rows; the bubbles of a digit run bottom (0) to top (9).
  public String recognizeStudentIDH(Mat bmpMat, StudentIDInfo info) {
    // Uses the short getFinalMat overload (threshold 140, C 8).
    int[][] dst = getFinalMat(bmpMat, info.rect, 3, 33);
    Imgproc.rectangle(MMat, info.blockPiecesRect.tl(), info.blockPiecesRect.br(), RED, 1);
    // Needs exactly one block per digit, and throws without a strongBlack retry when the count
    // differs.
    List<Point> bCenters = getBlockPiecesCenter(dst, info.blockPiecesRect, info.optionWidth, info.optionHeight, info.total);
    // Points start one option row above each block and then step up one pitch per bubble.
    int offsetY = info.optionHeight / 2 + info.blockPieceOptionSpace + info.optionHeight / 2;
    int total = info.total;
    if (bCenters.size() != total) {
      throw new RuntimeException();
    }
    Point[] points = new Point[total];
    for (int i = 0; i < bCenters.size(); i++) {
      points[i] = bCenters.get(i);
      points[i].y -= offsetY;
    }
    int stepY = info.optionHeight + info.optionVSpace;
    List<int[]> areas = new ArrayList<int[]>();
    for (int i = 0; i < total; i++) {
      System.out.println(points[i]);
      // counts[j] holds bubble j, counting upward from the row nearest the blocks; the digit
      // written for it is 9 - j.
      int[] counts = new int[10];
      for (int j = 0; j < 10; j++) {
        Imgproc.circle(MMat, points[i], 2, Green, 2);
        Point point = points[i];
        double x = point.x;
        double y = point.y;
        // The probe is a square of side optionHeight centered on the point; this moves the Point
        // object itself, but points[i] is replaced right after.
        point.x = x - info.optionHeight / 2;
        point.y = y - info.optionHeight / 2;
        double side = info.optionHeight;
        Rect rect1 = new Rect(point, new Size(side, side));
        List<Point> temp = ImgProcess.scanColorZone(dst, 0, rect1, info.optionWidth + 6, info.optionHeight + 6, 3);
        Point center = ImgProcess.computePointsCenter(temp);
        // Unlike the other readers there is no 1 px clamp: the point jumps to the mark's centroid
        // before stepping up.
        points[i] = center;
        if (center.x != 0 && center.y != 0) {
          points[i] = new Point(center.x, center.y - stepY);
        } else {
          points[i] = new Point(x, y - stepY);
        }
        counts[j] = temp.size();
        // The glare fallback runs only when the probe is wider than optionWidth + 1, and then
        // below 42 % fill it adds the central strip's area minus its returned count.
        if (rect1.width > info.optionWidth + 1) {
          Option option = new Option(temp.size(), rect1, new Point(x, y));
          if (option.area < rect1.area() * 0.42) {
            double newHeight = 0.8 * side;
            double newWidth = info.optionWidth * 0.3;
            Size newSize = new Size(newWidth, newHeight);
            point.x += (side - newWidth) / 2;
            Rect rect2 = new Rect(point, newSize);
            Imgproc.rectangle(MMat, rect2.tl(), rect2.br(), Green, 1);
            List<Point> temp2 = ImgProcess.scanColorZone(dst, 0, rect2, (int) newWidth, (int) newHeight, 0);
            System.out.println("反光了,黑点太少.......... ");
            counts[j] = option.area = option.area + (int) (newWidth * newHeight) - temp2.size();
          }
        }
      }
      areas.add(counts);
    }
    String studentID = "";
    for (int i = 0; i < areas.size(); i++) {
      int[] counts = areas.get(i);
      // A bubble must exceed 0.9 of the option area (176 for 14x14) and be the largest; a digit
      // with no such bubble adds nothing, so the string can be shorter than total.
      int threshold = (int) (info.optionHeight * info.optionWidth * 0.9);
      int maxIndex = -1;
      int maxArea = 0;
      for (int j = 0; j < counts.length; j++) {
        System.out.println((i + 1) + ". " + counts[j]);
        int area = counts[j];
        if (area > maxArea && area > threshold) {
          maxIndex = 9 - j;
          maxArea = area;
        }
      }
      if (maxIndex >= 0) {
        studentID = studentID + maxIndex;
      }
      System.out.println((i + 1) + ".max = " + maxIndex);
    }
    System.out.println("studentID = " + studentID);
    return studentID;
  }

  // Student number with digits laid out in columns; bubble rows 0..9 run upward from the blocks.
  public StudentIDResult recognizeStudentIDV(Mat bmpMat, StudentIDInfo info) {
    System.out.println("recognizeStudentIDV--");
    StudentIDResult result = new StudentIDResult();
    int[][] dst = getFinalMat(bmpMat, info.rect, 2, 45, 140, 8, false);
    Imgproc.rectangle(MMat, info.blockPiecesRect.tl(), info.blockPiecesRect.br(), RED, 1);
    // Expects ten blocks left to right, one per digit value; after a strongBlack retry a shortfall
    // returns status 13 with a message instead of throwing.
    List<Point> bCenters = getBlockPiecesCenter(dst, info.blockPiecesRect, info.optionWidth, info.optionHeight, 10);
    int offsetY = info.optionHeight / 2 + info.blockPieceOptionSpace + info.optionHeight / 2;
    if (bCenters.size() != 10) {
      Mat bmpMatStronger = ImgProcess.cropBitmap(bmpMat, info.rect);
      ImgProcess.strongBlack(bmpMatStronger, info.blockPiecesRect, 60);
      dst = getFinalMat(bmpMatStronger, null, 2, 45, 140, 8, false);
      bCenters = getBlockPiecesCenter(dst, info.blockPiecesRect, info.optionWidth, info.optionHeight, 10);
      if (bCenters.size() != 10) {
        result.status = 13;
        result.msg = "黑块识别异常";
        return result;
      }
    }
    // points[j] follows the column for digit value j; each outer pass reads one row of ten bubbles
    // and then moves all points up one pitch.
    Point[] points = new Point[10];
    for (int i = 0; i < bCenters.size(); i++) {
      points[i] = bCenters.get(i);
      points[i].y -= offsetY;
    }
    int stepY = info.optionHeight + info.optionVSpace;
    List<int[]> areas = new ArrayList<int[]>();
    for (int i = 0; i < info.total; i++) {
      int[] counts = new int[10];
      for (int j = 0; j < 10; j++) {
        Imgproc.circle(MMat, points[j], 2, Green, 1);
        Point point = points[j];
        double x = point.x;
        double y = point.y;
        point.x = x - info.optionHeight / 2 + 1.0;
        point.y = y - info.optionHeight / 2 + 1.0;
        // The probe is 0.8 option heights square and not centered: for height 15 it starts at x -
        // 6 (15/2 = 7, plus 1) and is 12 wide.
        Size size = new Size(info.optionHeight * 0.8, info.optionHeight * 0.8);
        Rect rect1 = new Rect(point, size);
        Imgproc.rectangle(MMat, rect1.tl(), rect1.br(), Green, 1);
        List<Point> temp = ImgProcess.scanColorZone(dst, 0, rect1, info.optionWidth + 4, info.optionHeight + 4, 2);
        // Same glare rule as the horizontal choice reader: near-empty probes are rescanned taller
        // and credited with the nominal probe area.
        if (temp.size() <= 5 && rect1.height == size.height && rect1.width == size.width) {
          rect1.y -= 2;
          rect1.height += 3;
          temp = ImgProcess.scanColorZone(dst, 0, rect1, info.optionWidth + 4, info.optionHeight + 4, 2);
          counts[j] = (int) (temp.size() + size.width * size.height);
        } else {
          counts[j] = temp.size();
        }
        if (rect1.width > info.optionWidth + 1) {
          Option option = new Option(temp.size(), rect1, new Point(x, y));
          System.out.println("option.area. " + option.area);
          if (option.area < rect1.area() * 0.45) {
            double newWidth = info.optionWidth * 0.3;
            Size newSize = new Size(newWidth, size.height);
            point.x += (size.width - newWidth) / 2;
            Rect rect2 = new Rect(point, newSize);
            Imgproc.rectangle(MMat, rect2.tl(), rect2.br(), Green, 1);
            List<Point> temp2 = ImgProcess.scanColorZone(dst, 0, rect2, (int) newWidth, (int) size.height, 0);
            System.out.println("反光了,黑点太少.......... ");
            counts[j] = option.area = option.area + (int) (newWidth * size.height) - temp2.size();
          }
        }
        Imgproc.rectangle(MMat, rect1.tl(), rect1.br(), Green, 1);
        Point center = ImgProcess.computePointsCenter(temp);
        points[j] = center;
        if (center.x != 0 && center.y != 0) {
          // Drift is capped at 1 px sideways and 2 px vertically before the point steps up one
          // pitch.
          if (Math.abs(points[j].x - x) >= 2) {
            if (points[j].x < x) {
              points[j].x = x - 1;
            } else {
              points[j].x = x + 1;
            }
          }
          if (Math.abs(points[j].y - y) >= 2) {
            if (points[j].y < y) {
              points[j].y = y - 2;
            } else {
              points[j].y = y + 2;
            }
          }
          points[j] = new Point(points[j].x, points[j].y - stepY);
        } else {
          points[j] = new Point(x, y - stepY);
        }
      }
      areas.add(counts);
    }
    String studentID = "";
    // Rows are joined from the last one read (the top) down to the first, so the top row gives the
    // first digit.
    for (int i = areas.size() - 1; i >= 0; i--) {
      int[] counts = areas.get(i);
      // Digits need more than 0.7 of the option area, a lower bar than recognizeStudentIDH.
      int threshold = (int) (info.optionHeight * info.optionWidth * 0.7);
      int maxIndex = -1;
      int maxArea = 0;
      for (int j = 0; j < counts.length; j++) {
        int area = counts[j];
        if (area > maxArea && area > threshold) {
          maxIndex = j;
          maxArea = area;
        }
      }
      if (maxIndex >= 0) {
        studentID = studentID + maxIndex;
      }
    }
    System.out.println("studentID = " + studentID);
    result.studentID = studentID;
    return result;
  }

  // Student number read from vertically stacked blocks; digit columns run leftward from the blocks.
  public StudentIDResult recognizeStudentIDV2(Mat bmpMat, StudentIDInfo info, int length) {
    System.out.println("recognizeStudentIDV2=" + length);
    StudentIDResult result = new StudentIDResult();
    // A length of 0 or less means read all info.total digit columns.
    int maxLength = length <= 0 ? info.total : length;
    int[][] dst = getFinalMat(bmpMat, info.rect, 2, 45, 140, 8, false);
    Imgproc.rectangle(MMat, info.blockPiecesRect.tl(), info.blockPiecesRect.br(), RED, 1);
    // Here the ten blocks run top to bottom, so points[j] follows the row for digit value j and
    // moves one column pitch left per digit.
    List<Point> bCenters = getBlockPiecesCenterV(dst, info.blockPiecesRect, info.optionWidth, info.optionHeight, 10);
    if (bCenters.size() != 10) {
      Mat bmpMatStronger = ImgProcess.cropBitmap(bmpMat, info.rect);
      ImgProcess.strongBlack(bmpMatStronger, info.blockPiecesRect, 60);
      dst = getFinalMat(bmpMatStronger, null, 2, 45, 140, 8, false);
      bCenters = getBlockPiecesCenterV(dst, info.blockPiecesRect, info.optionWidth, info.optionHeight, 10);
      if (bCenters.size() != 10) {
        System.out.println("bCenters " + bCenters.size());
        result.status = 13;
        result.msg = "黑块识别异常";
        return result;
      }
    }
    // Distance from a block center to the nearest bubble column, measured horizontally.
    int offsetX = info.optionWidth / 2 + info.blockPieceOptionSpace + info.optionWidth / 2;
    Point[] points = new Point[10];
    for (int i = 0; i < bCenters.size(); i++) {
      points[i] = bCenters.get(i);
      points[i].x -= offsetX;
    }
    int stepX = info.optionWidth + info.optionHSpace;
    List<int[]> areas = new ArrayList<int[]>();
    for (int i = 0; i < info.total; i++) {
      int[] counts = new int[10];
      for (int j = 0; j < 10; j++) {
        Imgproc.circle(MMat, points[j], 2, Green, 1);
        Point point = points[j];
        double x = point.x;
        double y = point.y;
        // Unlike recognizeStudentIDV, this probe is centered on the point.
        Size size = new Size(info.optionHeight * 0.8, info.optionHeight * 0.8);
        point.x = x - size.width / 2;
        point.y = y - size.height / 2;
        Rect rect1 = new Rect(point, size);
        Imgproc.rectangle(MMat, rect1.tl(), rect1.br(), Green, 1);
        List<Point> temp = ImgProcess.scanColorZone(dst, 0, rect1, info.optionWidth + 4, info.optionHeight + 4, 2);
        if (temp.size() <= 5 && rect1.height == size.height && rect1.width == size.width) {
          rect1.y -= 2;
          rect1.height += 3;
          temp = ImgProcess.scanColorZone(dst, 0, rect1, info.optionWidth + 4, info.optionHeight + 4, 2);
          counts[j] = (int) (temp.size() + size.width * size.height);
        } else {
          counts[j] = temp.size();
        }
        if (rect1.width > info.optionWidth + 1) {
          Option option = new Option(temp.size(), rect1, new Point(x, y));
          if (option.area < rect1.area() * 0.45) {
            double newWidth = info.optionWidth * 0.3;
            Size newSize = new Size(newWidth, size.height);
            point.x += (size.width - newWidth) / 2;
            Rect rect2 = new Rect(point, newSize);
            Imgproc.rectangle(MMat, rect2.tl(), rect2.br(), Green, 1);
            List<Point> temp2 = ImgProcess.scanColorZone(dst, 0, rect2, (int) newWidth, (int) size.height, 0);
            counts[j] = option.area = option.area + (int) (newWidth * size.height) - temp2.size();
          }
        }
        Imgproc.rectangle(MMat, rect1.tl(), rect1.br(), Green, 1);
        Point center = ImgProcess.computePointsCenter(temp);
        points[j] = center;
        if (center.x != 0 && center.y != 0) {
          if (Math.abs(points[j].x - x) >= 2) {
            if (points[j].x < x) {
              points[j].x = x - 1;
            } else {
              points[j].x = x + 1;
            }
          }
          if (Math.abs(points[j].y - y) >= 2) {
            if (points[j].y < y) {
              points[j].y = y - 2;
            } else {
              points[j].y = y + 2;
            }
          }
          // Same capped re-centring as recognizeStudentIDV, but the step is leftward by stepX.
          points[j] = new Point(points[j].x - stepX, points[j].y);
        } else {
          points[j] = new Point(x - stepX, y);
        }
      }
      areas.add(counts);
    }
    String studentID = "";
    int digits = 0;
    // Columns are joined from the farthest left back toward the blocks; the counter includes
    // columns with no mark, so total 10 and length 8 read areas[9] down to areas[2].
    for (int i = areas.size() - 1; i >= 0; i--) {
      digits++;
      int[] counts = areas.get(i);
      int threshold = (int) (info.optionHeight * info.optionWidth * 0.7);
      int maxIndex = -1;
      int maxArea = 0;
      for (int j = 0; j < counts.length; j++) {
        int area = counts[j];
        if (area > maxArea && area > threshold) {
          maxIndex = j;
          maxArea = area;
        }
      }
      if (maxIndex >= 0) {
        studentID = studentID + maxIndex;
      }
      if (digits >= maxLength) {
        break;
      }
    }
    System.out.println("studentID = " + studentID);
    result.studentID = studentID;
    return result;
  }


  public List<Exam.ExerciseAnswer> recognizeTopic(Mat bitmap, Topic topic) {
    List<Exam.ExerciseAnswer> exercises = new ArrayList<Exam.ExerciseAnswer>();
    // Subjective crops go to saveDir, or to Config.save_path when none was set; the directory is
    // created if missing.
    String fullSaveDir = saveDir;
    if (saveDir == null) {
      fullSaveDir = Config.save_path;
    }
    File saveFile = new File(fullSaveDir);
    if (!saveFile.exists()) {
      saveFile.mkdirs();
    }
    List<Exercise> temp = topic.exercise;
    List<CallableAnsyTask > calls = new ArrayList<CallableAnsyTask >();
    for (int k = 0, n = temp.size(); k < n; k++) {
      Exercise ex = temp.get(k);
      List<Item> items = ex.item;
      Exam.ExerciseAnswer exer = new Exam.ExerciseAnswer(ex.id, ex.type, ex.num, ex.itemCount);

      for (int i = 0, m = items.size(); i < m; i++) {
        Item item = items.get(i);
        Exam.ItemAnswer itemA = new Exam.ItemAnswer(item.id, item.type, item.num, null, item.score);
        if (item.mark != null) {
          Mark mark = item.mark;
          // Score digits are read only for marks with a positive total and when Config.pixel
          // exceeds 5,000,000; the tasks are collected and run together at the end.
          if(mark.total >0){
            if(Config.pixel>5000000){
                calls.add(new CallableAnsyTask(bitmap, ex, itemA, item.mark,this));
            }
          }
        }
        List<Rect> rects = item.rects;
        List<Integer> subjectiveIDs = item.subjectives;

        if (rects.size() > 0) {
          for (int j = 0; j < rects.size(); j++) {
            Rect rect = rects.get(j);
            // Items of type 1, 6, 7, 8 or 9 are read from each rect as an option row; the returned
            // indexes are mapped directly onto optionsIDs.
            if((item.type == 1 || item.type == 6 ||item.type == 7 || item.type == 8 || item.type == 9)){
              System.out.println("第" + ex.num + "-" + item.num + "题");
              itemA.optionsnum = item.optionsnum;
              List<Integer> opts = recognizeOption(bitmap, rect, topic.optionWidth, topic.optionHeight, item.optionsnum, item.type);
              if (item.optionsIDs.size() > 0) {
                itemA.optionsIDs = item.optionsIDs;
              } else {
                throw new RuntimeException();
              }
              for (int a = 0; a < opts.size(); a++) {
                itemA.option.add(item.optionsIDs.get((opts.get(a))));
              }
            }else{
              // Other item types are cropped and written asynchronously; only the future is kept,
              // so the file may not exist yet when this method returns.
              Mat imgBitmap = ImgProcess.cropBitmap(bitmap, rect);
              String randomNumStr = StringUtils.getRandomStr(4);
              // Name is current millis, four random characters, then exercise, item and rect
              // numbers, so several crops of one item stay distinct.
              String fileName = System.currentTimeMillis()+randomNumStr+"-"+ex.num +"-"+item.num+"-"+j+".jpg";
              int imgQuality = 80;
              if(deviceType == 3){
                imgQuality = 70;
              }
              CardFileSaveTask cardTask = new CardFileSaveTask(image,imgBitmap,fullSaveDir + fileName,imgQuality);
              cardFileSaveTaskList.add(executorService.submit(cardTask) );
              Exam.SubjectiveAnswer subjective = new Exam.SubjectiveAnswer();
              if(fileHost!=null){
                subjective.answer = fileHost + fullSaveDir + fileName;
              }else{
                subjective.answer = "file://" + new File(fullSaveDir + fileName).getAbsolutePath();
              }
              // subjectives is indexed by the rect position, so it has to hold one id per rect.
              subjective.subjectiveID = subjectiveIDs.get(j);
              itemA.answers.add(subjective);
              // When subjectivesInfo exists but is shorter than the rect list, total and order are
              // left unset; the 1/1 default applies only when the list is null.
              if(item.subjectivesInfo!=null){
                if(j<item.subjectivesInfo.size()){
                  subjective.total = item.subjectivesInfo.get(j).total;
                  subjective.order = item.subjectivesInfo.get(j).order;
                }

              }else{
                subjective.total = 1;
                subjective.order = 1;
              }
            }
          }
        } else {
          // An item with no rects but a single rect set aborts the topic.
          if(item.rect!=null){
            throw new RuntimeException();
          }

        }
        exer.items.add(itemA);
      }
      // Exercises whose item list is empty are left out of the result.
      if (exer.items.size() > 0) {
        exercises.add(exer);
      }
    }
    if(calls.size() == 0){
      return exercises;
    }

    // invokeAll waits at most 10 seconds for all score tasks together and cancels any still
    // running; each task was given its ItemAnswer, which is already part of exercises.
    List<Future<Exam.ItemAnswer>> futureList = ThreadPoolManager.getSingleton().getThreadPool().invokeAll(calls,10, TimeUnit.SECONDS);
    // get() only surfaces failures or cancellations, which are printed; the returned values are
    // not used.
    for(Future<Exam.ItemAnswer> future : futureList){
      try {
        future.get();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }


    return exercises;
  }
}
