/*
 * Writes an image matrix to a file as a Callable. When pretreatment is on, the matrix is first
 * grayed and stretched in place, so the caller's Mat changes too. The file is then created and
 * saved through image, then polled until it exists with non-zero length, with a re-save on each
 * miss. The path is returned whether or not the save succeeded, so the result cannot show a
 * failure; only the log does.
 */
package com.milera.iasnative.imgprocess;

import com.milera.iasnative.Config;
import com.milera.iasnative.image.Image;
import com.milera.iasnative.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.opencv.core.Core;
import org.opencv.core.Mat;

public class CardFileSaveTask implements Callable<String> {


    private Image image;
    private Mat mat;
    private String filePath;
    private int quality;
    /**
     * Defaults to true, so the four-argument constructor always pretreats.
     */
    private boolean pretreatment=true;

    public CardFileSaveTask(Image image, Mat mat, String filePath,int quality) {
        this.image = image;
        this.mat = mat;
        this.filePath = filePath;
        this.quality = quality;
    }

    public CardFileSaveTask(Image image, Mat mat, String filePath,int quality,boolean isPretreatment) {
        this.image = image;
        this.mat = mat;
        this.filePath = filePath;
        this.quality = quality;
        this.pretreatment = isPretreatment;
    }

    /**
     * Computes a result, or throws an exception if unable to do so.
     *
     * @return computed result
     * @throws Exception if unable to compute a result
     */
    @Override
    public String call() throws Exception {
        if(pretreatment){
        ImgProcess.gray(mat,mat,1);//先灰度压缩一下
        // NORM_MINMAX maps the darkest pixel to 0 and the brightest to 210, so whites stay below
        // full brightness.
        Core.normalize(mat,mat,0,210,Core.NORM_MINMAX);//调节黑白分明一下-亮度
        }
        File file = new File(filePath);
        try {
            // A failure here is only logged, and saveImage is still attempted.
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            LogUtils.writeLog("CardFileSaveTask:" + filePath, e, Config.log_path);
        }
        image.saveImage(mat,file,quality);
        //判断文件的存在性，不存在重试，直到存在或次数达到要求
        int count = 0;
        // There are at most 50 rounds of a 200 ms sleep and a re-save, so the wait stays near 10
        // seconds plus saving time.
        while (count < 50) {
            if (file.exists() && file.length() > 0) {
                break;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e){
                // A cancelled task stops waiting and keeps its interrupt.
                Thread.currentThread().interrupt();
                break;
            }
            file = new File(filePath);
            if (file.exists() && file.length() > 0) {

                break;
            }else {
                LogUtils.writeLog("CardFileSaveTask retry:"+(count)+"-" + filePath, "i", Config.log_path);
                image.saveImage(mat,file,quality);
                count++;
            }
        }
        //重试后仍没有文件，记录失败日志
        if (!(file.exists() && file.length() > 0)) {
            LogUtils.writeLog("CardFileSaveTask fail:"+filePath+" "+file.exists()+" "+file.length(),"i",Config.log_path);
        }

        // This is returned even after the failure log above.
        return filePath;

    }
}
