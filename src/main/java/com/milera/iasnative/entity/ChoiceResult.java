/*
 * Decides which bubbles of one choice question were filled, using the filled area counted for each
 * entry in options. The constructor fixes the nominal bubble area as optionWidth × optionHeight.
 * Every decision method compares option areas against fractions of that area: getMinArea gives the
 * single-choice thresholds and getMultipleMinArea the lower multi-select ones. Each result method
 * first collects the options over threshold, then narrows several candidates or, when there are
 * none, judges the largest option alone, and finally falls back to options flagged isReflect.
 * Methods return option indexes, or letters via num2ABCDE, and print a trace line of all areas.
 */
package com.milera.iasnative.entity;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Rect;

public class ChoiceResult {
    public int id;//序号（从0开始，数组顺序）
    public String num;//选择题号
    public Option[] options;//选项

    public int optionWidth;//选项宽
    public int optionHeight;//选项高
    /**
     * Nominal full-bubble area in pixels, optionWidth × optionHeight; for example, 20 × 10 gives
     * 200. Set once by the constructor.
     */
    public int area;

    public ChoiceResult(int optionWidth, int optionHeight) {
        this.optionHeight = optionHeight;
        this.optionWidth = optionWidth;
        this.area = optionWidth * optionHeight;
    }

    /**
     * Minimum filled area for an option to count in single-choice reading: 88% of area for the
     * first two options and 90% for the rest, so with area 200 option A needs 176 and option D
     * needs 180.
     */
    private int getMinArea(int i){
        switch (i){
            case 0:
                return (int) (area * 0.88);
            case 1:
                return  (int) (area * 0.88);
            case 2:
                return (int) (area * 0.9);
            case 3:
                return (int) (area * 0.9);
            default:
                return (int) (area * 0.9);
        }
    }

    /**
     * Looser multi-select threshold: 75% of area for options 0–2 and 80% after that, so with area
     * 200 option A needs 150 and option D needs 160.
     */
    private int getMultipleMinArea(int i){
        switch (i){
            case 0:
                return (int) (area * 0.75);
            case 1:
                return  (int) (area * 0.75);
            case 2:
                return  (int) (area * 0.75);
            case 3:
                return  (int) (area * 0.8);
            default:
                return (int) (area * 0.8);
        }
    }

    /**
     * Maps index 0–9 to the letters A–J; any other index yields "-".
     */
    private String num2ABCDE(int i) {
        String result = "-";
        switch (i) {
            case 0:
                result = "A";
                break;
            case 1:
                result = "B";
                break;
            case 2:
                result = "C";
                break;
            case 3:
                result = "D";
                break;
            case 4:
                result = "E";
                break;
            case 5:
                result = "F";
                break;
            case 6:
                result = "G";
                break;
            case 7:
                result = "H";
                break;
            case 8:
                result = "I";
                break;
            case 9:
                result = "J";
                break;
        }
        return result;
    }

    /**
     * Multi-select reading. Candidates are options at or above getMultipleMinArea. A single
     * candidate is returned as is, several are filtered against their own mean, and none triggers
     * the same largest-option checks used by getSingleChoiceResult. Returns an empty list when
     * options is null.
     */
    public List<Integer> getMultipleIndex() {
        List<Integer> optionIndex = new ArrayList<>();
        List<Integer> realIndex = new ArrayList<>();

        StringBuilder result = new StringBuilder();
        result.append(num);
        result.append(".");
        int max = 0;
        int maxIndex = 0;
        int maxSum = 0;

        if (options != null) {
            for (int i = 0; i < options.length; i++) {
                int min = getMultipleMinArea(i);
                if (options[i].area >= min) {
                    optionIndex.add(i);
                    // maxSum adds only candidate areas, so avgSum below is the mean of the
                    // candidates alone.
                    maxSum += options[i].area;
                }

                result.append(num2ABCDE(i));
                result.append("=");
                result.append(options[i].area);
                result.append(" ");
                if (options[i].area > max) {
                    max = options[i].area;
                    maxIndex = i;
                }
            }

            result.append("选了:");
            if (optionIndex.size() == 1) {//选了一个
                result.append(num2ABCDE(optionIndex.get(0)));
                System.out.println(result);
                return optionIndex;
            } else if (optionIndex.size() >= 1) {
                int avgSum = maxSum / optionIndex.size();
                for (int i = 0; i < optionIndex.size(); i++) {
                    // A candidate stays if it exceeds 95% of the nominal area or 75% of the
                    // candidates' mean; for example, candidates 180 and 120 give a mean of 150,
                    // and 120/150 = 0.8 keeps both.
                    if (( options[optionIndex.get(i)].area > this.area * 0.95)
                        || options[optionIndex.get(i)].area * 1.0f / avgSum > 0.75) {
                        result.append(num2ABCDE(optionIndex.get(i)));
                        realIndex.add(optionIndex.get(i));//添加到真实的选项中
                    }
                }
                System.out.println(result);
                return realIndex;
            } else if (optionIndex.size() == 0) {
                // No option reached its threshold, so the largest one is judged alone. maxScale is
                // its filled area over the area of its detected rect, which is a fill ratio for
                // that box.
                Option option = options[maxIndex];
                double maxScale = max / option.rect.area();
                System.out.println("最大的填涂比例:" + maxScale);
                if (max >= area * 0.6 && maxScale > 0.6) {
                    result.append(num2ABCDE(maxIndex));
                    realIndex.add(maxIndex);//添加到真实的选项中
                } else if (max >= area * 0.5  ){//最大值超过了面积的0.5
                    double optionMinX = options[maxIndex].rect.x;
                    double optionCenterX = options[maxIndex].center.x;
                    // Checks that the detected rect spans the nominal width centred on the option,
                    // within 1 pixel; optionWidth / 2 is integer division, so a width of 21 uses
                    // 10.
                    if (optionMinX <= (optionCenterX - optionWidth / 2 + 1) &&
                            (option.rect.x + option.rect.width) >= optionCenterX + optionWidth / 2 - 1) {//填涂的矩形框没有偏移

                        int sum = 0;//非最大值的总和，除最大的外的其他选项的平均值
                        for (int i = 0; i < options.length; i++) {
                            if (i != maxIndex)
                            sum += options[i].area;
                        }
                        // Mean of the other options. The largest must stand out from it by a
                        // factor of 1.8 at 60% fill or 2.0 at 50% fill. For example, with area
                        // 200, max 110 and the others averaging 50, 110 < 120 skips the 1.8 test,
                        // and 110/50 = 2.2 passes the 2.0 test.
                        int avgOption = sum / (options.length - 1);
                        if (max >= area * 0.6 && max * 1.0f / avgOption > 1.8) {//最大值占平均值大于某个值
                            result.append(num2ABCDE(maxIndex));
                            realIndex.add(maxIndex);//添加到真实的选项中
                        } else if (max >= area * 0.5 && max * 1.0f / avgOption > 2.0f) {
                            result.append(num2ABCDE(maxIndex));
                            realIndex.add(maxIndex);//添加到真实的选项中
                        }
                    }

                }
            }


            // Last resort when nothing was picked: every option flagged isReflect is taken,
            // however many there are. Only the no-candidate branch reaches this, because the other
            // branches return early.
            if (realIndex.size() == 0) {
                for (int i = 0; i < options.length; i++) {
                    if (options[i].isReflect) {
                        result.append(num2ABCDE(i));
                        realIndex.add(i);//添加到真实的选项中
                    }
                }
            }
            System.out.println(result);
        }
        return realIndex;
    }
    /**
     * Variant of getMultipleIndex with different narrowing. Several candidates are compared to the
     * largest area instead of to their mean. With no candidates, the largest needs 80% of the
     * nominal area, or 70% together with 1.65 times the mean of the others.
     */
    public List<Integer> getMultipleIndex2() {
        List<Integer> optionIndex = new ArrayList<>();
        List<Integer> realIndex = new ArrayList<>();

        StringBuilder result = new StringBuilder();
        result.append(num);
        result.append(".");
        int max = 0;
        int maxIndex = 0;

        if (options != null) {
            for (int i = 0; i < options.length; i++) {
                int min = getMultipleMinArea(i);
                if (options[i].area >= min) {
                    optionIndex.add(i);
                }

                result.append(num2ABCDE(i));
                result.append("=");
                result.append(options[i].area);
                result.append(" ");
                if (options[i].area > max) {
                    max = options[i].area;
                    maxIndex = i;
                }

            }

            result.append("选了:");
            if (optionIndex.size() == 1) {//选了一个
                result.append(num2ABCDE(optionIndex.get(0)));
                System.out.println(result);
                return optionIndex;
            } else if (optionIndex.size() >= 1) {
                for (int i = 0; i < optionIndex.size(); i++) {
                    // Keeps a candidate above 110% of the nominal area or above 75% of the
                    // largest; for example, with max 190 it keeps 150 (0.79) but drops 140 (0.74).
                    if (( options[optionIndex.get(i)].area > this.area * 1.1)
                            || options[optionIndex.get(i)].area * 1.0f / max > 0.75) {
                        result.append(num2ABCDE(optionIndex.get(i)));
                        realIndex.add(optionIndex.get(i));//添加到真实的选项中
                    }
                }
                System.out.println(result);
                return realIndex;
            } else if (optionIndex.size() == 0) {
                if (max >= area * 0.8) {
                    result.append(num2ABCDE(maxIndex));
                    realIndex.add(maxIndex);//添加到真实的选项中
                } else if (max >= area * 0.7) {
                    int sum = 0;
                    for (int i = 0; i < options.length; i++) {
                        if (i != maxIndex)
                           sum+=options[i].area;
                    }
                    int avgOption = sum / (options.length - 1);
                    if (max * 1.0f / avgOption > 1.65){
                        result.append(num2ABCDE(maxIndex));
                        realIndex.add(maxIndex);//添加到真实的选项中
                    }
                }
            }


            if (realIndex.size() == 0) {
                for (int i = 0; i < options.length; i++) {
                    if (options[i].isReflect) {
                        result.append(num2ABCDE(i));
                        realIndex.add(i);//添加到真实的选项中
                    }
                }
            }
            System.out.println(result);
        }
        return realIndex;
    }

    /**
     * Returns the letters of every option that reaches getMinArea, in index order (for example
     * "AC"), or "-" when none does; no narrowing or fallback is applied.
     */
    public String getMultipleResult() {
        StringBuilder result = new StringBuilder();
        if (options != null) {
            for (int i = 0; i < options.length; i++) {
                int min = getMinArea(i);
                if (options[i].area >= min) {
                    result.append(num2ABCDE(i));
                }
                System.out.println(id + ". " + num2ABCDE(i) + " = " + options[i].area);
            }
        }
        if (result.length() == 0) {
            return "-";
        } else {
            return result.toString();
        }
    }



    /**
     * Single-choice reading with the tighter getMinArea thresholds. It follows the same flow as
     * getMultipleIndex, except for how several candidates are narrowed and that the reflection
     * fallback is discarded when it finds more than one flagged option.
     */
    public List<Integer> getSingleChoiceResult(){
        List<Integer> optionIndex = new ArrayList<>();//超过min面积的选项
        List<Integer> realIndex = new ArrayList<>();//填涂的选项(排除掉误差选项

        StringBuilder result = new StringBuilder();
        result.append(num);
        result.append(".");
        int max = 0;
        int maxIndex = 0;

        if (options != null) {
            for (int i = 0; i < options.length; i++) {//遍历找到哪些选项超过了标准值
                int min = getMinArea(i);
                if (options[i].area >= min) {
                    optionIndex.add(i);
                }

                result.append(num2ABCDE(i));
                result.append("=");
                result.append(options[i].area);
                result.append(" ");
                if (options[i].area > max) {//找出最大值
                    max = options[i].area;
                    maxIndex = i;
                }

            }

            result.append("选了:");
            if (optionIndex.size() == 1) {//选了一个，就是这个
                result.append(num2ABCDE(optionIndex.get(0)));
                System.out.println(result);
                return optionIndex;
            } else if (optionIndex.size() >= 1) {//不止一个
                for (int i = 0; i < optionIndex.size(); i++) {
                    // Keeps candidates within 85% of the largest area, so near-equal marks are all
                    // returned; for example, with max 190 it keeps 170 (0.89) and drops 160
                    // (0.84).
                    if (options[optionIndex.get(i)].area * 1.0f / max > 0.85) {//超过最大面积的0.85
                        result.append(num2ABCDE(optionIndex.get(i)));
                        realIndex.add(optionIndex.get(i));//添加到真实的选项中
                    }
                }
                System.out.println(result);
                return realIndex;
            } else if (optionIndex.size() == 0) {
                Option option = options[maxIndex];
                double maxScale = max / option.rect.area();
                System.out.println("最大的填涂比例:" + maxScale);
                if (max >= area * 0.6 && maxScale > 0.6) {
                    result.append(num2ABCDE(maxIndex));
                    realIndex.add(maxIndex);//添加到真实的选项中
                } else if (max >= area * 0.5  ){//最大值超过了面积的0.5
                    double optionMinX = options[maxIndex].rect.x;
                    double optionCenterX = options[maxIndex].center.x;
                    if (optionMinX <= (optionCenterX - optionWidth / 2 + 1) &&
                            (option.rect.x + option.rect.width) >= optionCenterX + optionWidth / 2 - 1) {//填涂的矩形框没有偏移

                        int sum = 0;//非最大值的总和，除最大的外的其他选项的平均值
                        for (int i = 0; i < options.length; i++) {
                            if (i != maxIndex)
                                sum += options[i].area;
                        }
                        int avgOption = sum / (options.length - 1);
                        if (max >= area * 0.6 && max * 1.0f / avgOption > 1.8) {//最大值占平均值大于某个值
                            result.append(num2ABCDE(maxIndex));
                            realIndex.add(maxIndex);//添加到真实的选项中
                        } else if (max >= area * 0.5 && max * 1.0f / avgOption > 2.0f) {
                            result.append(num2ABCDE(maxIndex));
                            realIndex.add(maxIndex);//添加到真实的选项中
                        }
                    }

                }
            }


            if (realIndex.size() == 0) {//没选中的，就是反光导致的
                for (int i = 0; i < options.length; i++) {
                    if (options[i].isReflect) {
                        result.append(num2ABCDE(i));
                        realIndex.add(i);//添加到真实的选项中
                    }
                }
                if (realIndex.size()>1){
                    realIndex.clear();//多个的，就是误差的
                }
            }
            System.out.println(result);
        }
        return realIndex;
    }


    /**
     * Variant of getSingleChoiceResult that also tracks the smallest option area and requires a
     * picked option to exceed it by 10%, so a question where every bubble reads about the same
     * picks nothing.
     */
    public List<Integer> getSingleChoiceResult2(){
        List<Integer> optionIndex = new ArrayList<>();//超过min面积的选项
        List<Integer> realIndex = new ArrayList<>();//填涂的选项(排除掉误差选项

        StringBuilder result = new StringBuilder();
        result.append(num);
        result.append(".");
        int max = 0;
        int min = 0;
        int maxIndex = 0;

        if (options != null) {
            for (int i = 0; i < options.length; i++) {//遍历找到哪些选项超过了标准值
                int minArea = getMinArea(i);
                if (options[i].area >= minArea) {
                    optionIndex.add(i);
                }

                result.append(num2ABCDE(i));
                result.append("=");
                result.append(options[i].area);
                result.append(" ");
                if (options[i].area > max) {//找出最大值
                    max = options[i].area;
                    maxIndex = i;
                }
                // i == 0 seeds min with the first area, because min starts at 0 and no area would
                // compare below it.
                if (options[i].area < min || i == 0) {//找出最小值
                    min = options[i].area;
                }

            }
            System.out.println("min="+min);

            result.append("选了:");
            if (optionIndex.size() == 1) {//选了一个，就是这个
                // A lone candidate not above 1.1 × min falls through to the loop below, which
                // applies the same test, so the method returns an empty list there without
                // reaching the reflection fallback.
                if ( options[optionIndex.get(0)].area > min * 1.1){//大于最小值的1.1倍
                    result.append(num2ABCDE(optionIndex.get(0)));
                    System.out.println(result);
                    return optionIndex;
                }
            }

             if (optionIndex.size() >= 1) {//不止一个
                for (int i = 0; i < optionIndex.size(); i++) {
                    if (options[optionIndex.get(i)].area * 1.0f / max > 0.85
                            && options[optionIndex.get(i)].area > min * 1.1){//超过最大面积的0.85且大于最小值的1.1倍
                        result.append(num2ABCDE(optionIndex.get(i)));
                        realIndex.add(optionIndex.get(i));//添加到真实的选项中
                    }
                }
                System.out.println(result);
                return realIndex;
            } else if (optionIndex.size() == 0) {
                 // With no candidate, the largest needs 65% of the nominal area and more than 1.15
                 // times the others' mean; for example, with area 200, max 140 and the others
                 // averaging 110, the ratio is 1.27, so it is picked.
                 if (max >= area * 0.65) {
                     int sum = 0;
                     for (int i = 0; i < options.length; i++) {
                         if (i != maxIndex)
                             sum += options[i].area;
                     }
                     int avgOption = sum / (options.length - 1);
                     if (max * 1.0f / avgOption > 1.15) {
                         result.append(num2ABCDE(maxIndex));
                         realIndex.add(maxIndex);//添加到真实的选项中
                     }
                 }
            }


            if (realIndex.size() == 0) {//没选中的，就是反光导致的
                for (int i = 0; i < options.length; i++) {
                    if (options[i].isReflect) {
                        result.append(num2ABCDE(i));
                        realIndex.add(i);//添加到真实的选项中
                    }
                }
                if (realIndex.size()>1){
                    realIndex.clear();//多个的，就是误差的
                }
            }
            System.out.println(result);
        }
        return realIndex;
    }
}
