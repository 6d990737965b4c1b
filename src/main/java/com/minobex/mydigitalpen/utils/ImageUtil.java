/*
 * Bitmap helpers that crop, trim or pad an image and turn its transparent pixels white. rect and
 * useGetPixels each cut a region out of a source bitmap and pass it to bg2WhiteBitmap.
 * bg2WhiteBitmap adds a 7-pixel border and fills every transparent pixel, border included, with
 * white. zoomImg pads an image out to a target size in the same way, centring the original.
 * useGetPixels chooses its region from the image's opaque pure-black pixels.
 */
package com.minobex.mydigitalpen.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.minobex.mydigitalpen.bean.PointBean;

import java.util.ArrayList;
import java.util.List;

public class ImageUtil {
    //设置背景色
    public  static Bitmap bg2WhiteBitmap(Bitmap bg) {
        //添加边框
        final int pixelHalf=7;
        // The output is 14 pixels larger on each axis: a 100×50 input gives 114×64, with the input
        // drawn at (7, 7).
        Bitmap out = Bitmap.createBitmap(bg.getWidth()+pixelHalf*2, bg.getHeight()+pixelHalf*2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        //设置颜色为透明
        canvas.drawARGB(0, 0, 0, 0);
        //设置背景色
        paint.setColor(Color.WHITE);
        canvas.drawBitmap(bg, pixelHalf, pixelHalf, paint);

        // With DST_ATOP the white rectangle shows only where the canvas is transparent, while
        // opaque pixels stay as they are. The border and any transparent parts of the input
        // therefore become white, partly transparent pixels are blended with white by their alpha,
        // and the result is fully opaque.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
        //使用指定颜色绘制背景
        canvas.drawRect(0, 0, bg.getWidth()+pixelHalf*2, bg.getHeight()+pixelHalf*2, paint);
        return out;
    }

    //裁剪图片
    public static Bitmap rect(Bitmap bitmap,int[] startPoint,int[] endPoint,float ratioX,float ratioY){
        // The points are scaled before cropping. With both ratios 2, start (10, 20) and end (60,
        // 80) give a 100×120 region at (20, 40). The scaled end must lie past the start on both
        // axes and inside the bitmap, or createBitmap throws.
        int x=(int)(ratioX*startPoint[0]);
        int y=(int)(ratioY*startPoint[1]);
        int X=(int)(ratioX*endPoint[0]);
        int Y=(int)(ratioY*endPoint[1]);
        Bitmap in=Bitmap.createBitmap(bitmap,x,y,X-x,Y-y);
        return bg2WhiteBitmap(in);
    }

    //自动去除边框
    public static Bitmap useGetPixels(Bitmap photo) {
        //首先得到整个图像的宽度和高度
        int width = photo.getWidth();
        int height = photo.getHeight();
        // All pixels are read once into a row-major array, so pixel (x, y) is pix[y * width + x].
        int[] pix = new int[width * height];
        //通过getPixels得到整张图片的像素集合，存放到一维数组pix中
        photo.getPixels(pix,0, width, 0, 0, width, height);
        int minx=0;
        int miny=0;
        int maxX=0;
        int maxY=0;
        boolean isFounded=false;
        List<PointBean> blackYList=new ArrayList<>();
        // First pass, row by row: miny becomes the row of the first opaque pure-black pixel.
        // blackYList gets one entry per such pixel, so a row appears as many times as it holds
        // black pixels.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width-1; x++) {
                int position = y * width + x;
                int red = Color.red(pix[position]);
                int green = Color.green(pix[position]);
                int blue = Color.blue(pix[position]);
                int transparency = Color.alpha(pix[position]);
                //如果是非背景色
                if(red != 255 || green != 255 || blue != 255){
                    //如果是黑色
                    if(red==0 && green==0 && blue==0 && transparency == 255){
                        PointBean pointBean=new PointBean();
                        pointBean.setIndex(y);
                        blackYList.add(pointBean);
                        pointBean.setHadBlack(true);
                        if(!isFounded){
                            isFounded=true;
                            miny=y;
                        }
                    }
                }
            }
        }
        // The largest recorded row becomes maxY. If the image has no opaque black pixel, the list
        // is empty and get(0) throws IndexOutOfBoundsException.
        maxY=blackYList.get(0).getIndex();
        for(int i=0;i<blackYList.size();i++){
            if(blackYList.get(i).getIndex()>maxY){
                maxY=blackYList.get(i).getIndex();
            }
        }

        List<PointBean> blackXList=new ArrayList<>();
        isFounded=false;
        // Second pass, column by column: hadBlack limits each column to one entry, and minx
        // becomes the first column that holds any opaque black pixel.
        for (int x = 0; x < width; x++) {
            //每一列只记录第一个黑色像素
            boolean hadBlack=false;
            for (int y = 0; y < height-1; y++) {
                int position = y * width + x;
                int red = Color.red(pix[position]);
                int green = Color.green(pix[position]);
                int blue = Color.blue(pix[position]);
                int transparency = Color.alpha(pix[position]);
                //如果是非背景色
                if(red != 255 || green != 255 || blue != 255){
                    //如果是黑色
                    if(red==0 && green==0 && blue==0 && transparency == 255 && !hadBlack){
                        PointBean pointBean=new PointBean();
                        pointBean.setIndex(x);
                        blackXList.add(pointBean);
                        pointBean.setHadBlack(true);
                        if(!isFounded){
                            isFounded=true;
                            minx=x;
                        }
                        hadBlack=true;
                    }
                }
            }
        }
        // As with the rows, maxX becomes the rightmost column that holds black.
        maxX=blackXList.get(0).getIndex();
        for(int i=0;i<blackXList.size();i++){
            if(blackXList.get(i).getIndex()>maxX){
                maxX=blackXList.get(i).getIndex();
            }
        }

        //在黑色区域外留出余量
        int newWidth=(maxX-minx);
        int newHeight=(maxY-miny);
        int index=0;
        // maxX is an index below width, so this loop always adds 9 before index reaches 8 and it
        // breaks. Example: minx 10 and maxX 50 give newWidth 40 + 9 = 49, covering columns 10
        // through 58. No margin is added on the left or the top.
        while(maxX<width){
            newWidth++;
            if(index==8){
                break;
            }
            index++;
        }
        index=0;
        // The height gets the same nine-pixel extension below the lowest black row.
        while(maxY<height){
            newHeight++;
            if(index==8){
                break;
            }
            index++;
        }
        Bitmap in;
        // Clamps the crop to the photo: with width 55, minx 10 and newWidth 49, newWidth becomes
        // 45.
        if(minx+newWidth>photo.getWidth()){
            newWidth=photo.getWidth()-minx;
        }
        if(miny+newHeight>photo.getHeight()){
            newHeight=photo.getHeight()-miny;
        }
        in=Bitmap.createBitmap(photo,minx,miny,newWidth,newHeight);
        return bg2WhiteBitmap(in);
    }
    /**
     * 将bitmap扩充到目标大小，多出的区域填充白色
     *
     * @param bitmap   源文件
     * @param newWidth 宽的目标像素
     * @param newHigh  高的目标像素
     */
    public static Bitmap zoomImg(Bitmap bitmap, int newWidth, int newHigh) {
        // When no padding is needed, the source bitmap itself is returned, not a copy.
        Bitmap ResizeImg = null;
        int width = bitmap.getWidth(); // 得到图片的宽，高
        int high = bitmap.getHeight();

        // Each side shorter than its target is padded, with the image centred on that axis. A side
        // that is already long enough keeps its length, so nothing is scaled down or cropped.
        // Example: a 200×100 image with target 150×300 becomes 200×300 with the image drawn at y =
        // 100. An odd excess leaves the extra pixel below or to the right, because the offset is
        // truncated.
        if (width >= newWidth && high >= newHigh) {
            /**  当原图的大小即大于新的目标大小，直接返回原图*/
            ResizeImg = bitmap;
        } else if (width >= newWidth && high <= newHigh) {
            /**  原图的大小宽度大于新的目标大小，但原图的高度小于新的目标大小*/
            ResizeImg = Bitmap.createBitmap(width, newHigh, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(ResizeImg);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            //设置颜色为透明
            canvas.drawARGB(0, 0, 0, 0);
            //设置背景色
            paint.setColor(Color.WHITE);
            //将原来的内容位置不变，多出来的区域按照前景色变化
            canvas.drawBitmap(bitmap, 0, ((newHigh - high) / 2), paint);
            // As in bg2WhiteBitmap, DST_ATOP turns the transparent padding white and keeps the
            // drawn image.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
            //使用指定颜色绘制背景
            canvas.drawRect(0, 0, width, newHigh, paint);

        } else if (width <= newWidth && high >= newHigh) {
            /** 原图的大小宽度小于新的目标大小，但原图的高度大于新的目标大小*/
            ResizeImg = Bitmap.createBitmap(newWidth, high, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(ResizeImg);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            //设置颜色为透明
            canvas.drawARGB(0, 0, 0, 0);
            //设置背景色
            paint.setColor(Color.WHITE);
            //将原来的内容位置不变，多出来的区域按照前景色变化
            canvas.drawBitmap(bitmap, (newWidth - width) / 2, 0, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
            //使用指定颜色绘制背景
            canvas.drawRect(0, 0, newWidth, high, paint);

        } else if (width < newWidth && high < newHigh) {
            /**  原图的大小宽高都小于新的目标大小 */
            ResizeImg = Bitmap.createBitmap(newWidth, newHigh, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(ResizeImg);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            //设置颜色为透明
            canvas.drawARGB(0, 0, 0, 0);
            //设置背景色
            paint.setColor(Color.WHITE);
            //将原来的内容位置不变，多出来的区域按照前景色变化
            canvas.drawBitmap(bitmap, (newWidth - width) / 2, (newHigh - high) / 2, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
            //使用指定颜色绘制背景
            canvas.drawRect(0, 0, newWidth, newHigh, paint);
        } else {
            ResizeImg = bitmap;
        }

        return ResizeImg;
    }
}
