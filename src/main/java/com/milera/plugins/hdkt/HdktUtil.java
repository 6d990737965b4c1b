package com.milera.plugins.hdkt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Static bitmap, size and file helpers.
 */
public class HdktUtil {

    /**
     * Re-encodes as JPEG, lowering quality by 10 until the bytes fit in 100 KB. Quality 100 is
     * tried twice and the lowest tried is 30, so larger output is still returned. Integer KB means
     * 103,423 bytes passes and 103,424 does not.
     */
    public static Bitmap compressImage(Bitmap bitmap) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        int options = 100;
        // 循环判断如果压缩后图片是否大于100kb,大于继续压缩
        while (baos.toByteArray().length / 1024 > 100 && options > 20) {
            // 重置baos即清空baos
            baos.reset();
            // 这里压缩options%，把压缩后的数据存放到baos中
            bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
            // 每次都减少10
            options -= 10;
        }
        // 把压缩后的数据baos存放到ByteArrayInputStream中
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        // 把ByteArrayInputStream数据生成图片
        return BitmapFactory.decodeStream(isBm, null, null);
    }

    /**
     * 把dp转为像素
     * @param context
     * @param dp
     * @return
     */
    public static float dpToPixels(Context context, float dp) {
        // Scales by densityDpi / 160. For example, 10 dp at 480 dpi gives 30 px.
        float density = context.getResources().getDisplayMetrics().densityDpi;
        return (dp * (density / 160f));
    }

    /**
     * 获取通知栏高度
     * @param context
     * @return
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Returns 0 when the platform has no status_bar_height resource.
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }


    public static String imageToBase64(String path){
        String imgBase64 = "";
        // An unreadable path gives null here, and the compress call then throws
        // NullPointerException.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] imageBytes = baos.toByteArray();// 转为byte数组
        // DEFAULT flags wrap the Base64 output in lines, so the string contains newlines.
        imgBase64 = Base64.encodeToString(imageBytes,Base64.DEFAULT);


        return imgBase64;
    }




    /**
     * 缩放并压缩bitmap
     * @param bitmap
     * @return
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int maxHeight, int maxWidth) {


        // Works from JPEG bytes rather than the bitmap: quality 100, or 50 once the first encoding
        // exceeds 1 MB.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        // 先对图片进行压缩

        if (baos.toByteArray().length / 1024 > 1024) {//判断如果图片大于1M,进行压缩避免在生成图片（BitmapFactory.decodeStream）时溢出
            baos.reset();//重置baos即清空baos
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);//这里压缩50%，把压缩后的数据存放到baos中
        }

        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        //开始读入图片，此时把options.inJustDecodeBounds 设回true了
        newOpts.inJustDecodeBounds = true;
        // A bounds-only decode returns null and fills only outWidth and outHeight.
        bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);
        newOpts.inJustDecodeBounds = false;
        int width = newOpts.outWidth;
        int height = newOpts.outHeight;


        // Each side is checked against its own limit and the larger ratio is taken. For example,
        // 4000x3000 with both limits 1000 gives rW 4, rH 3, so the sample size is 4.
        float rW = width > maxWidth ? width / ((float) maxWidth) : 1;
        float rH = height > maxHeight ? height / ((float) maxHeight) : 1;
        //压缩比
        int be = 1;
        //缩放的比例，缩放是很难按准备的比例进行缩放的，目前我只发现只能通过inSampleSize来进行缩放，其值表明缩放的倍数，SDK中建议其值是2的指数值，值越大会导致图片不清晰
        if (rW != 1 || rH != 1) {
            // The ratio is truncated, so 2.7 gives a sample size of 2.
            be = (int) (rW > rH ? rW : rH);
        }

        if(be <= 0){
            be = 1;
        }


        newOpts.inSampleSize = be;
        //重新读入图片，读取缩放后的图片
        isBm = new ByteArrayInputStream(baos.toByteArray());
        // Decodes the same bytes again, now sampled.
        bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);

        // The final pass still applies the 100 KB quality loop.
        bitmap = compressImage(bitmap);

        return bitmap;
    }


    /**
     * 旋转Bitmap
     *
     * @param bitmap
     * @param rotateDegree
     * @return
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float rotateDegree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotateDegree);
        // filter=true smooths the result. A 90 or 270 degree turn swaps width and height.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }


    /**
     * 保存照片
     * @param imageData
     * @return the saved file's path, or null when the file could not be written
     */
    public static String savePicture(Context context, byte[] imageData) {
        String path = "";

        Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);

        // -270 degrees is the same turn as 90.
        bitmap = HdktUtil.rotateBitmap(bitmap, -270);
        bitmap = HdktUtil.compressImage(bitmap);

        String sdCardDir = null;
        // When no external files directory is available, sdCardDir stays null.
        File cacheDir = context.getExternalFilesDir(null);
        if (cacheDir != null) {
            String sdPath = cacheDir.getAbsolutePath() + "/hdkt/photo/";


            File file = new File(sdPath);
            if (!file.exists()) {
                file.mkdirs();
            }
            sdCardDir = sdPath;
        }

        // 将照片保存到本地


        try {
            long currentTimeMillis = System.currentTimeMillis();
            // The name comes from the millisecond clock, so two saves in the same millisecond
            // share a path.
            path = sdCardDir + "photo_" + currentTimeMillis + ".png";
            FileOutputStream fos = new FileOutputStream(path);//拍照以jpeg格式保存
            // A failed write gives null instead of the path.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 20, fos)) {//可根据需求压缩
                path = null;
            }
            fos.close();
        } catch (Exception error) {
            path = null;
        }



        return path;
    }

}
