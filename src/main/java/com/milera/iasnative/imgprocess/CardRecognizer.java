/*
 * Turns a photo, file or byte array of an answer sheet into a Result holding the recognized exam
 * as JSON. Entry methods scale the image and hand it to a Detector, which corrects the card and
 * reads its QR code. The QR text selects the card layout, taken from the static cache or fetched
 * over HTTP, and the image is rotated and resized to that layout. A sharpness check against a
 * running static mean rejects blurry shots. recognizeCard then spreads the work over two thread
 * pools, can send digit crops to a remote service, and builds the result. Every error path goes
 * through getErrorResult, which shuts down the pools and releases the image.
 */
package com.milera.iasnative.imgprocess;

import cn.taldalin.threadpool4j.ThreadPoolConfig;
import cn.taldalin.threadpool4j.ThreadPoolManager;

import com.milera.iasnative.Config;
import com.milera.iasnative.entity.CardCode;
import com.milera.iasnative.entity.Choice;
import com.milera.iasnative.entity.Exam;
import com.milera.iasnative.entity.ExerciseResult;
import com.milera.iasnative.entity.ItemNumber;
import com.milera.iasnative.entity.OptionTopic;
import com.milera.iasnative.entity.Result;
import com.milera.iasnative.entity.StudentIDInfo;
import com.milera.iasnative.entity.StudentIDResult;
import com.milera.iasnative.image.Image;
import com.milera.iasnative.interfaces.FileInterface;
import com.milera.iasnative.interfaces.NumPredict;
import com.milera.iasnative.utils.HttpRequest;
import com.milera.iasnative.utils.JsonUtils;
import com.milera.iasnative.utils.LogUtils;
import com.milera.iasnative.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Instance fields such as code, cardnum, eid, extra and retryCount keep their values between
 * calls, so a second recognition on the same object reuses the first QR text instead of scanning
 * again. The static fields are shared by all instances.
 */
public class CardRecognizer {
    //答题卡信息缓存，键为答题卡号或短码
    public static Map<Object, JSONObject> cardCodeMap = new HashMap<>();

    /**
     * Running average of the sharpness of accepted cards, weighted by successCount. It is reset to
     * Config.minBlurry when a card from a different eid arrives.
     */
    public static double meanBlurry = Config.minBlurry + 10;

    /**
     * successCount is the weight of the current mean and is capped at 20 after each update.
     * failCount counts consecutive blurry rejections, is set to 0 on success, and above 3 switches
     * platform 2 to a looser threshold.
     */
    public static int successCount = 1;
    public static int failCount = 1;


    private final Image image;
    /**
     * Stays 1 unless the constructor receives exactly KE_TANG or XUE_TANG. It is compared with the
     * card's belong value to reject cards of the other kind.
     */
    private int from = 1;  //1：课堂  2:学堂
    public static final int KE_TANG = 1;
    public static final int XUE_TANG = 2;
    /**
     * Base address of the card info service. The constructor overwrites it when it receives a
     * non-empty host.
     */
    private String host = "http://card-service.example";
    private Mat imageMat;

    private String cardNumber; //答题卡号
    private ThreadPoolExecutor executorService;
    private ThreadPoolExecutor recognizerExecutorService;

    /**
     * Copied from the card data when present and written into cardInfo. If later card data has no
     * "extra", the earlier value is kept.
     */
    private JSONObject extra = null;

    private String fileHost = null;

    /**
     * When null, remotePredict posts to Config.NUM_UPLOAD_HOST instead.
     */
    private String numHost = null;
    private String ssk;

    private String code;

    private String saveDir = null; //图片保存路径

    /**
     * Set only for bracketed QR codes. It stays 0 for short codes, which makes the result's
     * cardnum fall back to the code string.
     */
    private int cardnum;

    /**
     * Read from the card info only when it has a "card" object. Otherwise it keeps its previous
     * value.
     */
    public int eid;

    //记录最后一次的eid
    public static int preEid=0;

    /**
     * Shared by all remotePredict calls on this instance and never reset, so the object gets at
     * most three retries in total.
     */
    private int retryCount=0;

    /**
     * Type 3 skips the sharpness check entirely, and getBlurry returns 500 for it.
     */
    private int deviceType = 1; // 设备类型


    /**
     * Sharpness of the last card checked. It is reported in the result as "blurry".
     */
    private int blurry;

    private int studentNoLength = 0; //学号位数

    /**
     * 为true时跳过题目区域的识别
     */
    private boolean isTest = false;


    /**
     * A null or empty host falls back to the default service. A from value other than 1 or 2 is
     * ignored, leaving the card type at 1.
     */
    public CardRecognizer(Image image, NumPredict numPredict, String ssk, String host, int from,FileInterface mFileInterface) {
        this.numPredict = numPredict;
        this.image = image;
        this.ssk = ssk;
        this.mFileInterface=mFileInterface;
        if (host != null && !host.isEmpty()) {
            this.host = host;
        }else {
            this.host = "http://card-service.example";
        }
        if (from == KE_TANG || from == XUE_TANG) {
            this.from = from;
        }
    }

    /**
     * Passed on to every Recognizer this object creates.
     */
    private final NumPredict numPredict;
    private FileInterface mFileInterface;

    /**
     * 获取学号分块格子的平均尺寸
     */
    private Size getBlockPiecesSize(Mat mat, CardCode codeTemp,Recognizer recognizer) {
        // Crops the student ID area, converts it to gray, and binarizes it with getFinalMat before
        // locating the block centers. A total of 3 uses getBlockPiecesCenter, and any other total
        // uses the V variant.
        Mat returnMat = ImgProcess.cropBitmap(mat, codeTemp.studentIDInfo.rect);
        StudentIDInfo ruleInfo = codeTemp.studentIDInfo;
        if (returnMat.channels() != 1) {
            Imgproc.cvtColor(returnMat, returnMat, Imgproc.COLOR_BGRA2GRAY, 1);
        }
        int[][] finalMat = recognizer.getFinalMat(returnMat, null, 0, 55, 140, 4.0, false);
        List<Point> colPoints;
        if (codeTemp.studentIDInfo.total == 3) {
            colPoints = recognizer.getBlockPiecesCenter(finalMat, ruleInfo.blockPiecesRect,
                    ruleInfo.optionWidth, ruleInfo.optionHeight, 10);
        } else {
            colPoints = recognizer.getBlockPiecesCenterV(finalMat, ruleInfo.blockPiecesRect,
                    ruleInfo.optionWidth, ruleInfo.optionHeight, 10);
        }
        int nOptionWidth = ruleInfo.optionWidth;
        int nOptionHeight = ruleInfo.optionHeight;
        int allWidth = 0;
        int allHeight = 0;
        int black = 0;
        int count = colPoints.size();
        for (int i = 0; i < colPoints.size(); i++) {
            Point pt = colPoints.get(i);
            // Each probe rectangle is half the option size, centered on the point. With
            // optionWidth 30 and optionHeight 20 it is 15x10 at (pt.x - 7, pt.y - 5), since 15/2
            // and 10/2 are integer divisions.
            Rect optionRect = new Rect(pt, new Size(nOptionWidth / 2, nOptionHeight / 2));
            optionRect.x = (int) (pt.x - (nOptionWidth / 2) / 2);
            optionRect.y = (int) (pt.y - (nOptionHeight / 2) / 2);

            List<Point> scanList = ImgProcess.scanColorZone(finalMat, 0, optionRect, nOptionWidth + 6,
                    nOptionHeight + 6, 1);

            // The black pixel count is only printed. The returned size depends on the rectangle
            // sizes alone.
            black += scanList.size();
            allWidth += optionRect.width;
            allHeight += optionRect.height;
        }
        Size size = new Size();
        // With no centers found, the average would divide by zero, so an empty Size with zero
        // width and height is returned.
        if (count > 0) {
            size = new Size(allWidth * 1.0 / count, allHeight * 1.0 / count);
            System.out.println("totalWidth=" + allWidth);
            System.out.println("Width=" + size.width);
            System.out.println("totalHeight=" + allHeight);
            System.out.println("Height=" + size.height);
            System.out.println("blackCount=" + black);
            System.out.println("black=" + black / count);
        } else {
            size = new Size();
        }
        return size;
    }


    private int getBlurry(Mat imageMat, CardCode codeTemp) {
        // Device type 3 gets a fixed score of 500, which isBlurry would normally accept.
        if (deviceType == 3) {
            return 500;
        }

        Rect rect = null;
        if (codeTemp.studentIDInfo != null && codeTemp.studentIDInfo.type == 0) {
            System.out.println("使用考号格子过滤");
            rect = codeTemp.studentIDInfo.rect;
            // The rectangle is the layout's own object, so this grows codeTemp.studentIDInfo.rect
            // in place by 10 px on each side. For example, 100x50 at (200,300) becomes 120x70 at
            // (190,290).
            if (codeTemp.studentIDInfo.total == 9) {
                rect.x -= 10;
                rect.y -= 10;
                rect.width += 20;
                rect.height += 20;
            }
        } else if (codeTemp.codeRect != null) {
            System.out.println("使用二维码过滤");
            rect = codeTemp.codeRect;
        } else {
            // With neither a type-0 student grid nor a QR rectangle, there is no area to measure,
            // so the fixed score 500 is returned.
            return 500;
        }
        Mat returnMat = ImgProcess.cropBitmap(imageMat, rect);
        if (returnMat.channels() != 1) {
            Imgproc.cvtColor(returnMat, returnMat, Imgproc.COLOR_BGRA2GRAY, 1);
        }
        // A higher value means sharper. isBlurry treats a value below its threshold as blurry.
        return (int) ImgProcess.getBlurry(returnMat);
    }
    /**
     * 获取错误信息
     */
    private Result getErrorResult(int status, String msg) {
        // shutdown() lets queued tasks finish but accepts no new ones, so the pools cannot be
        // reused after an error. recycle() then releases the image.
        if (executorService != null)
        {
            executorService.shutdown();
        }

        if (recognizerExecutorService != null)
        {
            recognizerExecutorService.shutdown();}
        recycle();

        return new Result(status, msg);
    }

    /**
     * 初始化线程池
     */
    private void initThreadPoolExecutor() {
        //核数大于4时线程数为核数的一半，否则为2
        int coreSize = Runtime.getRuntime().availableProcessors(); //核数
        // Examples: 8 cores give 4 threads, 6 give 3, 5 give (int)2.5 = 2, and 4 or fewer give 2.
        int threadNum = 2;
        if (coreSize > 4) {
            threadNum = (int) (coreSize * 0.5);
        }
        System.out.println("并发线程数:" + threadNum);

        // Core and maximum sizes are equal and the queue is unbounded, so the pool never grows
        // past threadNum. CallerRunsPolicy only matters after shutdown. This pool runs the
        // Recognizer's work and the card image saves.
        executorService = new ThreadPoolExecutor(threadNum,
                threadNum,
                0L, TimeUnit.SECONDS,
                new LinkedBlockingDeque<Runnable>(),
                new ThreadPoolExecutor.CallerRunsPolicy());

        // Second pool, used for the student ID task and the choice tasks.
        recognizerExecutorService = new ThreadPoolExecutor(threadNum,
                threadNum,
                0L, TimeUnit.SECONDS,
                new LinkedBlockingDeque<Runnable>(),
                new ThreadPoolExecutor.CallerRunsPolicy());
    }

    /**
     * 初始化线程池
     */
    private void initThreadPoolManager() {
        ThreadPoolManager threadPoolManager = ThreadPoolManager.getSingleton();
        // The return value of coreThreadSize() is not used. CorePoolSize_1 must be assigned before
        // init() for init to see it.
        this.mFileInterface.coreThreadSize();
        ThreadPoolConfig.CorePoolSize_1 = 1;
        threadPoolManager.init();
    }

    private boolean isBlurry(int belong) {
        // rate is reused below: it starts as a fraction of the mean and is then overwritten with
        // the absolute margin below the mean.
        double rate = 0.35;
        boolean isBlurry = false;
        if (Config.platform == 1) {

            // Platform 1 rule: threshold = meanBlurry - max(6, 40% of meanBlurry). With meanBlurry
            // 100 the threshold is 60, so a score of 55 is blurry.
            int minCha = (int) (meanBlurry * 0.4); // 至少要小于平均模糊度
            rate = Math.max(6, minCha);  //rate最小6
            int meBlurry = (int) (meanBlurry - rate);

            if (blurry < meBlurry) // 模糊
            {
                isBlurry = true;
            }
        } else if (Config.platform == 2) {
            // The argument is the card's grade value, 0 when absent. A value of 0 raises the
            // fraction from 0.35 to 0.45.
            if (belong == 0) {
                rate = 0.45;
            }
            int minCha = (int) (meanBlurry * rate); // 至少要小于平均模糊度
            rate = Math.max(50, minCha);  //rate最小50
            // With meanBlurry 200 and argument 1: minCha = 70, and the threshold is max(minBlurry,
            // 130).
            int meBlurry = Math.max(Config.minBlurry, (int) meanBlurry - (int) rate);
            // After more than three consecutive rejections, the threshold becomes 45% of the mean,
            // for example 90 for a mean of 200. This rule does not apply the minBlurry floor.
            if (failCount > 3) {
                if (blurry < meanBlurry * 0.45) // 模糊
                {
                    isBlurry = true;
                }
            } else {
                if (blurry < meBlurry) // 模糊
                {
                    isBlurry = true;
                }
            }
        } else {
            // Any other platform uses only the fixed Config.minBlurry threshold.
            if (blurry < Config.minBlurry) // 模糊
            {
                isBlurry = true;
            }
        }
        return isBlurry;
    }

    /**
     * 批量调用远程接口识别图片数字
     */
    private JSONArray remotePredict(List<ItemNumber> itemNumberList) {
        int size = itemNumberList.size();
        Map<String, JSONObject> resultMap = new HashMap<String, JSONObject>();
        JSONObject request = new JSONObject();
        JSONArray imgList = new JSONArray();
        try {
            // Only entries with a non-null name are sent. The name and the image string at the
            // same index form one request entry.
            for (int i = 0; i < size; i++) {
                ItemNumber itemNumber = itemNumberList.get(i);
                List<String> nameList = itemNumber.nameList;
                List<String> imgListTemp = itemNumber.imgList;
                for (int j = 0; j < nameList.size(); ++j) {
                    String name = nameList.get(j);
                    String imgTemp = imgListTemp.get(j);
                    if (name != null) {
                        JSONObject img = new JSONObject();
                        img.put("name", name);
                        img.put("img", imgTemp);
                        imgList.put(img);
                    }
                }
            }
            request.put("imgList", imgList);
            request.put("path", "tempfile/");
        } catch (Exception e) {
        }

        JSONArray data = null;

        try {
            long startTime = System.currentTimeMillis();
            // Posts the batch to numHost if set, otherwise to Config.NUM_UPLOAD_HOST.
            Response response = HttpRequest.postJson(numHost == null ? Config.NUM_UPLOAD_HOST : numHost, request.toString());
            System.out.println("识别请求耗时:" + (System.currentTimeMillis() - startTime));
            if (response.isSuccessful()) {
                String body = response.body().string();
                JSONObject bodyJson = new JSONObject(body);
                data = bodyJson.getJSONArray("data");
                int dataSize = data.length();
                for (int i = 0; i < dataSize; i++) {
                    JSONObject jsonObject = data.getJSONObject(i);
                    // Results are matched to requests by the last segment of the returned path.
                    // The server's file names must therefore equal the names that were sent.
                    String path = jsonObject.getString("path");
                    String name = new File(path).getName();
                    resultMap.put(name, jsonObject);
                }

                // numList is aligned with nameList, holding null where a name was null or
                // unmatched. For names [a, null, b] with only a returned as 3, numList is [3,
                // null, null].
                for (int i = 0; i < size; i++) {
                    ItemNumber itemNumber = itemNumberList.get(i);
                    List<String> nameList = itemNumber.nameList;
                    List<Integer> numList = new ArrayList<>();
                    for (int j = 0; j < nameList.size(); ++j) {
                        String name = nameList.get(j);
                        if (name != null) {
                            JSONObject numObj = resultMap.get(name);
                            if (numObj != null) {
                                numList.add(numObj.getInt("num"));
                                // The matched JSONObjects are the same objects held in data, so
                                // enum, subenum, the 1-based position and cardNum also appear in
                                // the returned array, which becomes the result's imageList.
                                numObj.put("enum", itemNumber.exerciseNum);
                                numObj.put("subenum", itemNumber.itemAnswer.num);
                                numObj.put("position", j + 1);
                                numObj.put("cardNum", cardNumber);
                            } else {
                                numList.add(null);
                            }
                        } else {
                            numList.add(null);
                        }
                    }
                    itemNumber.itemAnswer.numList = numList;
                    System.out.println(itemNumber.exerciseNum + "-" + itemNumber.itemAnswer.num);
                    System.out.println(numList);
                }
            } else if (retryCount < 3) {
                retryCount++;
                Thread.sleep(500);
                return remotePredict(itemNumberList); //请求失败后重试
            }
        } catch (Exception ex) {
            if (retryCount < 3) {
                retryCount++;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return remotePredict(itemNumberList); //请求失败后重试
            }
        }
        return data;
    }

    /**
     * 获取答题卡信息
     */
    private JSONObject requestCardCode(int cardCode) {
        // Single attempt by card number. It returns the parsed body, or null on a failed response
        // or exception. The caller checks for the "data" key.
        String cardUrl = host + "/index.php?r=esapi/exam/getCardInfo";
        StringBuilder urlBuilder = new StringBuilder(cardUrl);
        urlBuilder.append("&");
        urlBuilder.append("app=");
        urlBuilder.append("phone.scanexam");
        urlBuilder.append("&");
        urlBuilder.append("ssk=");
        urlBuilder.append(ssk);
        urlBuilder.append("&");
        urlBuilder.append("cardnum=");
        urlBuilder.append(cardCode);
        System.out.println(cardUrl + "&cardnum=" + cardCode);
        try {
            Response response = HttpRequest.get(urlBuilder.toString());
            if (response.isSuccessful()) {
                String body = response.body().string();
                return new JSONObject(body);
            }
            response.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 图像识别方法入口，如果为只接收一个图片路径的用此方法，注要设置SSK
     */
    public Result recognize(String fileName) {
        if (fileName == null) {
            return getErrorResult(1, "参数错误");
        }

        // Waits up to 200 × 300 ms, about 60 s, for the file to appear. After that it continues
        // anyway, and a missing file shows up as a failed image load.
        int count = 0;
        while (count < 200) {
            if (!new File(fileName).exists()) {
                try {
                    Thread.sleep(300);  //等待文件生成
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                count++;
            } else {
                break;
            }
        }

        long start = System.currentTimeMillis();
        Size imageSize = null;
        if (Config.platform == 1) {
            imageSize = new Size(1740.0, 2320.0);
        } else {
            imageSize = new Size(1920.0, 2560.0);
        }

        int coReadTimes = 0;
        Mat scaledImage = image.getScaledImage(fileName, (int) imageSize.width, (int) imageSize.height);
        // Retries the load up to 15 times, 200 ms apart, while the result is null or empty. A
        // result that is still empty reaches recognizeBitmap, which reports status 2.
        while (coReadTimes < 15 && (scaledImage == null || scaledImage.width() == 0 || scaledImage.height() == 0)) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            coReadTimes++;
            scaledImage = image.getScaledImage(fileName, (int) imageSize.width, (int) imageSize.height);
        }
        System.out.println("图片转换耗时:" + (System.currentTimeMillis() - start));
        try {
            Result result = recognizeBitmap(scaledImage);
            System.out.println("识别总耗时:" + (System.currentTimeMillis() - start));
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtils.writeLog("答题卡识别失败", ex, Config.log_path);
            return getErrorResult(7, "答题卡识别失败:" + ex.getMessage());
        }
    }

    /**
     * 返回识别结果Json
     */
    public Result recognizeBitmap(Mat imageMat) {
        // Checks run in order: status 1 for a missing ssk, status 2 for a missing or empty image,
        // status 3 if the Detector cannot correct the card.
        if (ssk == null || ssk.isEmpty()) {
            return getErrorResult(1, "参数错误");
        }

        if (imageMat == null) {
            return getErrorResult(2, "未找到图片文件");
        }

        if (imageMat.width() == 0 || imageMat.height() == 0) {
            return getErrorResult(2, "无效的图片文件");
        }
        System.out.println("识别图片" + imageMat.width() + "x" + imageMat.height());
        Detector detector = new Detector(imageMat, image, from);
        detector.setDeviceType(deviceType);
        if (!detector.findCard()) {
            return getErrorResult(3, "无法校正图片");
        }
        // Only the corrected card image goes on. The Detector is passed along so the QR code can
        // be scanned.
        Mat card = detector.getCard();
        return recognizeCardImage(card, detector);
    }

    /**
     * 图像识别方法入口
     */
    public Result recognizeCard(String fileName) {
        if (fileName == null) {
            return getErrorResult(1, "参数错误");
        }
        long start = System.currentTimeMillis();
        Mat scaledImage = null;
        if (Config.platform == 1) {
            scaledImage = image.getScaledImage(fileName, 1740, 2320);
        } else {
            scaledImage = image.getScaledImage(fileName, 1920, 2560);
        }
        if (scaledImage == null || scaledImage.width() == 0 || scaledImage.height() == 0) {
            return getErrorResult(2, "无效的图片文件");
        }
        // Unlike the other entries, this path never calls findCard. It only turns a landscape
        // image upright by 90° before recognition.
        if (scaledImage.width() > scaledImage.height()) {
            scaledImage = ImgProcess.rotateBitmap(scaledImage, 90);
        }
        Detector detector = new Detector(scaledImage, image, from);
        detector.setDeviceType(deviceType);
        System.out.println("图片转换耗时:" + (System.currentTimeMillis() - start));
        Result result = recognizeCardImage(scaledImage, detector);
        System.out.println("识别总耗时:" + (System.currentTimeMillis() - start));
        return result;
    }

    /**
     * 图像识别方法入口
     */
    public Result recognizeCardImage(Mat image, Detector detector) {
        // Stored in the field so that recycle() and getErrorResult() release this image.
        imageMat = image;
        if (imageMat == null) {
            return getErrorResult(2, "未找到图片文件");
        }
        long start = System.currentTimeMillis();
        // A code preset through setCode, or kept from an earlier call, skips QR scanning.
        if (code == null) {
            com.google.zxing.Result qrResult = detector.scanQRCode();
            System.out.println("识别二维码耗时: " + (System.currentTimeMillis() - start));
            if (qrResult == null) {
                return getErrorResult(4, "未能识别二维码1");
            }
            if (qrResult.getText() == null) {
                return getErrorResult(4, "未能识别二维码2");
            }
            System.out.println("二维码信息：" + qrResult.getText());
            start = System.currentTimeMillis();
            code = qrResult.getText();
        } else {
            System.out.println("已传有二维码");
        }
        JSONObject jsonCardCode = null;
        //老答题卡只有编码
        if (code.startsWith("[")) {
            try {
                JSONArray arCardInfo = new JSONArray(code);
                int belong = arCardInfo.getInt(1);  //belong:1:课堂,2:学堂
                cardnum = arCardInfo.getInt(0);
                cardNumber = cardnum + "";
                if (cardnum > 7044 && belong != from) {
                    if (belong == KE_TANG) {
                        return getErrorResult(11, "无法识别课堂答题卡");
                    } else if (belong == XUE_TANG) {
                        return getErrorResult(12, "无法识别学堂答题卡");
                    } else {
                        return getErrorResult(10, "无法识别未知答题卡");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return getErrorResult(5, "获取答题卡号失败");
            }
            // Looks up by the autoboxed Integer, and on a cache miss requests by card number.
            jsonCardCode = cardCodeMap.get(cardnum);
            if (jsonCardCode == null) {
                jsonCardCode = requestCardCode(cardnum);
            } else {
                System.out.println("从缓存拿的答题卡信息");
            }
        } else {
            // Any other text is a short code. It is looked up as a String and requested with the
            // shortcode variant, which retries.
            cardNumber = code;
            jsonCardCode = cardCodeMap.get(code);
            if (jsonCardCode == null) {
                jsonCardCode = requestCardCode(code);
            } else {
                System.out.println("从缓存拿的答题卡信息");
            }
        }
        if (jsonCardCode == null || !jsonCardCode.has("data")) {
            return getErrorResult(6, "获取答题卡信息失败");
        }

        try {
            // The layout is a JSON string nested in data, so it is parsed a second time.
            JSONObject dataJson = jsonCardCode.getJSONObject("data");
            String cardCodeStr = dataJson.getString("cardCode");
            JSONObject cardCodeInfo = new JSONObject(cardCodeStr);
            if (cardCodeInfo.has("card")) {
                JSONObject cardInfo = cardCodeInfo.getJSONObject("card");
                if (cardInfo.has("recognizerNo")) {
                    int recognizerNo = cardInfo.getInt("recognizerNo");
                    // Cards whose recognizerNo is above 101351 are refused with status 8.
                    if (recognizerNo > 101351) {
                        return getErrorResult(8, "识别器版本过低,无法识别新答题卡");
                    }
                }
                int belong;
                if (cardInfo.has("belong")) {
                    belong = cardInfo.getInt("belong");
                } else {
                    belong = KE_TANG;  //不存在默认为课堂答题卡
                }
                // This check applies to every card whose layout has a "card" object. A missing
                // belong counts as KE_TANG.
                if (belong != from) {
                    if (belong == KE_TANG) {
                        return getErrorResult(11, "无法识别课堂答题卡");
                    } else if (belong == XUE_TANG) {
                        return getErrorResult(12, "无法识别学堂答题卡");
                    } else {
                        return getErrorResult(10, "无法识别未知答题卡");
                    }
                }
                eid=cardInfo.getInt("eid");
            }
            if (dataJson.has("extra")) {
                extra = dataJson.getJSONObject("extra");
            }

            CardCode cardCode = new CardCode(dataJson);
            int jsonWidth = cardCode.cardInfo.getInt("width");
            int jsonHeight = cardCode.cardInfo.getInt("height");
            int imWidth = imageMat.width();
            int imHeight = imageMat.height();
            // A landscape layout with a portrait image is rotated by 270°. The image is then
            // resized to the layout's exact size, so the layout's rectangles address the right
            // pixels.
            if (jsonWidth > jsonHeight && imWidth < imHeight) {
                imageMat = ImgProcess.rotateBitmap(imageMat, 270);
            }
            if (imageMat.width() != jsonWidth || imageMat.height() != jsonHeight) {
                Imgproc.resize(imageMat, imageMat, new Size(jsonWidth, jsonHeight));
            }
            // The card info is cached only after the layout parsed without error. Old cards are
            // keyed by their Integer number, new ones by the code.
            if (code.startsWith("[")) {
                System.out.println("旧答题卡");
                cardCodeMap.put(cardnum, jsonCardCode);
                // For XUE_TANG old cards, every topic's option size is forced to 25x20.
                if (from == XUE_TANG) {
                    System.out.println("学堂答题卡");
                    for (int i = 0; i < cardCode.topics.size(); i++) {
                        cardCode.topics.get(i).optionWidth = 25;
                        cardCode.topics.get(i).optionHeight = 20;
                    }
                }
            } else {
                cardCodeMap.put(code, jsonCardCode);
            }
            int paint_version = 0;
            if (cardCode.cardInfo.has("grade")) {
                paint_version = cardCode.cardInfo.getInt("grade");
            }
            System.out.println("获取答题卡信息耗时: " + (System.currentTimeMillis() - start));
            start = System.currentTimeMillis();
            // A new eid restarts the running mean at minBlurry with weight 1. failCount is not
            // reset here.
            if (preEid!=0 && preEid != eid){
                meanBlurry = Config.minBlurry;
                successCount = 1;
            }
            if (deviceType != 3) {

                blurry = getBlurry(imageMat, cardCode);
                System.out.println("清晰度:" + blurry);
                System.out.println("计算清晰度耗时: " + (System.currentTimeMillis() - start));
                // preEid is only updated when the sharpness check runs, so device type 3 never
                // changes it.
                preEid=eid;
                if (isBlurry(paint_version)) {
                    // The rejection is counted, and the mean is left unchanged.
                    failCount++;
                    System.out.println("fBlurry=" + blurry);
                    return getErrorResult(7, "答题卡无法识别,清晰度:" + blurry);
                } else {
                    System.out.println("pre meanBlurry=" + meanBlurry);
                    // Example: mean 100, successCount 1, score 130 gives (100·1 + 130)/2 = 115,
                    // then successCount 2. Once capped at 20, each new score weighs 1/21.
                    meanBlurry = (meanBlurry * successCount + blurry) / (successCount + 1);
                    successCount++;
                    failCount = 0;
                    successCount = Math.min(20, successCount);
                }
            }
            System.out.println("meanBlurry=" + meanBlurry);
            System.out.println("sBlurry=" + blurry);
            return recognizeCard(cardCode);
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("捕获到了识别异常--------------" + ex.getMessage());
            LogUtils.writeLog("答题卡识别失败", ex, Config.log_path);
            return getErrorResult(7, "答题卡识别失败:" + ex.getMessage());
        }
    }

    /**
     * 图像回收
     */
    public void recycle() {
        // release() frees the image's native memory. System.gc() is only a request to the
        // collector.
        if (imageMat != null) {
            imageMat.release();
            System.gc();
        }
    }

    public void setCode(String code) {
        // A preset QR text makes recognizeCardImage skip scanning.
        this.code = code;
    }

    /**
     * 设备类型
     */
    public void setDeviceType(int type) {
        // Type 3 skips the sharpness check and is also passed to Detector, Recognizer and
        // ChoiceTask.
        this.deviceType = type;
    }

    public void setFileHost(String host) {
        // Used by Recognizer and as the prefix of the result's cardPath.
        fileHost = host;
    }

    public void setNumHost(String host) {
        numHost = host;
    }

    public void setSaveDir(String saveDir) {
        // Joined to the sub folder by plain string concatenation, so the value is expected to end
        // with a path separator.
        this.saveDir = saveDir;
    }

    public void setStudentNoLength(int studentNoLength)
    {
        this.studentNoLength = studentNoLength;
    }

    public void setTest(boolean test) {
        isTest = test;
    }

    /**
     * Up to five attempts by short code with no pause between them. It returns null if all five
     * fail.
     */
    private JSONObject requestCardCode(String cardCode) {
        String cardUrl = host + "/index.php?r=esapi/exam/getCardInfo";
        StringBuilder urlBuilder = new StringBuilder(cardUrl);
        urlBuilder.append("&");
        urlBuilder.append("app=");
        urlBuilder.append("phone.scanexam");
        urlBuilder.append("&");
        urlBuilder.append("ssk=");
        urlBuilder.append(ssk);
        urlBuilder.append("&");
        urlBuilder.append("shortcode=");
        urlBuilder.append(cardCode);
        System.out.println(cardUrl + "&shortcode=" + cardCode);
        int i = 0;
        while (i < 5) {
            try {
                Response response = HttpRequest.get(urlBuilder.toString());
                if (response.isSuccessful()) {
                    String body = response.body().string();
                    return new JSONObject(body);
                }
                response.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            i++;
        }
        return null;
    }

    private Result recognizeCard(CardCode cardCode) {
        // Pools are created on every call because each result path shuts them down.
        initThreadPoolManager();
        initThreadPoolExecutor();
        List<Future<ExerciseResult>> futureList = new ArrayList<>();
        long start = System.currentTimeMillis();
        // The Recognizer shares executorService, so its tasks and the card save below run on the
        // same pool.
        Recognizer recognizer = new Recognizer(image, numPredict, executorService);
        recognizer.setFileHost(fileHost);
        recognizer.setDeviceType(deviceType); // 设置类型
        String subDir = "";
        if (code.startsWith("[")) {   //老答题卡，答题卡号
            subDir = cardnum + "";
            recognizer.setSaveDir(saveDir, subDir);
        } else {    //新答题卡，随机码
            subDir = code;
            // Short codes come from the QR text and are used as a folder name. A code that
            // resolves outside saveDir, such as "../x", is refused with status 5.
            if (!isInsideDir(saveDir, subDir)) {
                return getErrorResult(5, "获取答题卡号失败");
            }
            recognizer.setSaveDir(saveDir, subDir);
        }
        long cardFileSaveTaskStart = System.currentTimeMillis();

        String dirStr = "";
        if (saveDir != null) {
            // Layout: saveDir + subDir / date / when saveDir is set, otherwise Config.save_path +
            // "num/".
            dirStr = saveDir + subDir + File.separator + StringUtils.getDateStr() + File.separator;
        } else {
            dirStr = Config.save_path + "num/";
        }
        File dir = new File(dirStr);
        if ((!dir.exists())) {
            dir.mkdirs();
        }
        // File name: current milliseconds, three random characters, then "-card.jpg".
        String cardName = System.currentTimeMillis() + StringUtils.getRandomStr(3) + "-card.jpg";
        File target = new File(dirStr + cardName);
        Mat grayMat = new Mat();
        ImgProcess.gray(imageMat, grayMat, 1);
        // A grayscale copy is saved asynchronously. Its future joins the Recognizer's save list so
        // it is awaited with the other saves.
        CardFileSaveTask cardFileSaveTask = new CardFileSaveTask(image,grayMat, dirStr + cardName, 70, false);
        recognizer.cardFileSaveTaskList.add(executorService.submit(cardFileSaveTask));
        System.out.println("保存答题卡耗时:" + (System.currentTimeMillis() - cardFileSaveTaskStart));

        Exam exam = new Exam();
        // isTest skips topics and option topics, which run synchronously on this thread. The
        // student ID, lack and choice checks still run.
        if (!isTest) {
            for (int i = 0; i < cardCode.topics.size(); i++) {
                exam.exercises.addAll(recognizer.recognizeTopic(imageMat, cardCode.topics.get(i)));
            }
            for (int i = 0; i < cardCode.optionTopics.size(); i++) {
                OptionTopic optionTopic = cardCode.optionTopics.get(i);
                if (optionTopic.id > 0) {
                    exam.choiceExamItemIDs.add(optionTopic.id);
                }
                exam.exercises.addAll(recognizer.recognizeOptionTopic(imageMat, optionTopic));
            }
        }
        Future<StudentIDResult> studentFutureTask = null;
        // The student ID is read concurrently on the second pool, and its result is collected
        // after the saves.
        if (cardCode.studentIDInfo != null) {
            StudentIDTask studentIDTask = new StudentIDTask(imageMat, cardCode.studentIDInfo, image, recognizer, studentNoLength);
            studentFutureTask = recognizerExecutorService.submit(studentIDTask);
        }

        boolean isReflect = false;

        boolean isLack = false;
        if (cardCode.lackRect != null) {
            isLack = recognizer.checkLack(imageMat, cardCode.lackRect);
        }
        // Read after topic recognition, then OR-ed below with each choice task's flag.
        isReflect = recognizer.isReflect;

        for (int i = 0; i < cardCode.choices.size(); i++) {
            Choice choice = cardCode.choices.get(i);
            ChoiceTask choiceTask = new ChoiceTask(imageMat, choice, deviceType);
            futureList.add(recognizerExecutorService.submit(choiceTask));
        }
        try {
            JSONArray data = null;
            // Digits are sent remotely only when the platform is not 3, Config.isJar is true and
            // the Recognizer collected item numbers. A null reply gives status 6.
            if (Config.platform != 3 && Config.isJar && (recognizer.itemNumberList.size() > 0)) {
                long start2 = System.currentTimeMillis();
                data = remotePredict(recognizer.itemNumberList);
                if (data == null) {
                    return getErrorResult(6, "识别数字请求失败");
                }
                System.out.println("远程识别数字耗时:" + (System.currentTimeMillis() - start2));
            }
            // Falls back to the short code when no card number was parsed.
            cardCode.cardInfo.put("cardnum", cardnum > 0 ? cardnum : code);

            if (extra != null) {
                cardCode.cardInfo.put("extra", extra);
            }
            long answerEnd = System.currentTimeMillis();
            List<Future<String>> saveCardFuture = recognizer.cardFileSaveTaskList;

            if (saveCardFuture.size() > 0) {
                int mytime = 0;//最多等待30次
                long count = executorService.getCompletedTaskCount();

                // Short pre-wait of at most 30 × 5 ms, about 150 ms. The completed count includes
                // every task finished on executorService, not only saves. The get() calls below
                // still block until each save ends.
                while (count < saveCardFuture.size()) {
                    if (mytime < 30) {
                        mytime++;
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        count = executorService.getCompletedTaskCount();
                    } else {
                        break;
                    }
                }
            }
            int saveCount = 0;
            // Starts at 1 and grows once per save future, so three saves report fileCount 4.
            int fileCount = 1;
            for (int i = 0; i < saveCardFuture.size(); i++) {
                fileCount++;
                String path = saveCardFuture.get(i).get();
                File file = new File(path);
                // A save counts only if the file exists and is non-empty. Either way the outcome
                // is logged.
                if (file.exists() && file.length() != 0) {
                    saveCount++;
                    LogUtils.writeLog("文件保存成功:" + path + " " + file.exists() + " " + file.length(), "i", Config.log_path);
                } else {
                    System.out.println("文件未保存成功");
                    LogUtils.writeLog("文件未保存成功:" + path + " " + file.exists() + " " + file.length() + " isDone:" + saveCardFuture.get(i).isDone() + " isCancelled:" + saveCardFuture.get(i).isCancelled(), "i", Config.log_path);
                }
            }
            String studentNo="";
            // A non-zero student status aborts with that status. An empty ID becomes "0", and the
            // ID stays "" when the layout has no student area.
            if (studentFutureTask != null) {
                StudentIDResult studentResult = studentFutureTask.get();
                if (studentResult.status != 0) {
                    return getErrorResult(studentResult.status, studentResult.msg);
                } else {
                    studentNo=studentResult.studentID;
                    if(studentNo.isEmpty())studentNo="0";
                }
            }
            // Choice results are collected in submission order. The first failing one aborts with
            // its status.
            for (int i = 0; i < futureList.size(); i++) {
                ExerciseResult result = futureList.get(i).get();
                if (result.status != 0) {
                    return getErrorResult(result.status, result.msg);
                } else {
                    exam.exercises.addAll(result.exerciseAnswers);
                    if (result.isReflect) {
                        isReflect = true;
                    }
                }
            }

            // The exam is serialized with JsonUtils and re-parsed so it can be stored as a
            // JSONObject.
            String examString = JsonUtils.writeValueAsString(exam);

            Result result = new Result(0, "识别成功");
            result.exam = exam;
            JSONObject resultJson = result.resultJson;
            resultJson.put("exam", new JSONObject(examString));
            resultJson.put("cardInfo", cardCode.cardInfo);
            resultJson.put("lack", isLack);
            if (data != null) {
                resultJson.put("imageList", data);
            }
            if (fileHost != null) {
                resultJson.put("cardPath", fileHost + dirStr + cardName);
            } else {
                resultJson.put("cardPath", "file://" + target.getAbsolutePath());
            }
            resultJson.put("blurry", blurry);
            resultJson.put("pixel", Config.pixel);
            resultJson.put("saveCount", saveCount);
            resultJson.put("fileCount", fileCount);
            resultJson.put("isReflect", isReflect);
            resultJson.put("studentID", studentNo);
            // The success path shuts down both pools and releases the image, just like the error
            // path.
            executorService.shutdown();
            recognizerExecutorService.shutdown();

            System.out.println("识别答案总耗时:" + (answerEnd - start));
            System.out.println("识别和处理答案总耗时:" + (System.currentTimeMillis() - start));
            recycle();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.writeLog("答题卡识别失败", e, Config.log_path);
            return getErrorResult(7, "答题卡识别失败:" + e.getMessage());
        }
    }

    private static boolean isInsideDir(String baseDir, String child) {
        try {
            // A null base becomes the current directory. Canonical paths resolve "." and ".." and
            // symlinks before the comparison.
            File base = new File(baseDir == null ? "" : baseDir).getAbsoluteFile();
            String basePath = base.getCanonicalPath();
            String childPath = new File(base, child).getCanonicalPath();
            // The trailing separator keeps a sibling such as /data/img2 from passing as inside
            // /data/img. With base /data/img, "../x" resolves to /data/x and fails, while an empty
            // child equals the base and passes.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return childPath.equals(basePath) || childPath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    public Result recognize(byte[] byteArray) {
        // Same flow as the file entry, without waiting for the file. Its status 7 message omits
        // the exception text.
        if (byteArray == null) {
            return getErrorResult(2, "未找到图片文件");
        }
        long start = System.currentTimeMillis();
        Mat scaledImage;
        if (Config.platform == 1) {
            scaledImage = image.getScaledImage(byteArray, 1740, 2320);
        } else {
            scaledImage = image.getScaledImage(byteArray, 1920, 2560);
        }
        System.out.println("图片转换耗时:" + (System.currentTimeMillis() - start));
        try {
            Result result = recognizeBitmap(scaledImage);
            System.out.println("识别总耗时:" + (System.currentTimeMillis() - start));
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            LogUtils.writeLog("答题卡识别失败", ex, Config.log_path);
            return getErrorResult(7, "答题卡识别失败");
        }
    }
}
