/*
 * Loads images from a file path or a byte array into OpenCV Mats that fit a requested bound, moves
 * pixels between Mat, Android Bitmap, packed ARGB int arrays and grey-level grids, decodes QR and
 * CODE_128 symbols with ZXing, and writes Bitmaps as PNG or JPEG. The size helpers feed the
 * loaders. calculateSampleSize and calculatePow pick a decode sample factor for large images.
 * calculateAspectRatio or calculateNewSize gives the final size. For QR codes on a page, isA3
 * compares dark-pixel counts in the two bottom corners, and scanKTQRCode and scanQRCode(Mat, int)
 * use that result and the orientation to choose which page regions to search first.
 */
package com.milera.iasnative.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.milera.iasnative.image.Image;
import com.milera.iasnative.imgprocess.ImgProcess;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * The class has no fields, so an instance holds no state between calls and each method works only
 * on its arguments.
 */
public class AndroidImage implements Image{


    /**
     * Fits the source size into maxW x maxH keeping the aspect ratio;
     * a non-positive bound is ignored.
     */
    public static int[] calculateAspectRatio(int sourceW, int sourceH, int maxW,
            int maxH) {

        // With both bounds set, the side that limits the fit takes its bound and the other side is
        // derived, so the result can be larger as well as smaller than the source. For example,
        // 400 x 300 into 800 x 800 has source ratio 1.33 against 1.0, so height = 300 * 800 / 400
        // = 600 and the result is 800 x 600. Integer division truncates the derived side.
        int newHeight, newWidth;
        if ((maxW <= 0) && (maxH <= 0)) {
            return new int[] { sourceW, sourceH };
        }
        if ((maxW > 0) && (maxH <= 0)) {
            newWidth = maxW;
            newHeight = (sourceH * maxW) / sourceW;
            return new int[] { newWidth, newHeight };
        } else if ((maxW <= 0) && (maxH > 0)) {
            newHeight = maxH;
            newWidth = (sourceW * maxH) / sourceH;
            return new int[] { newWidth, newHeight };

        } else {
            double maxRatio = (double) maxW / maxH;
            double sourceRatio = (double) sourceW / sourceH;

            if (sourceRatio > maxRatio) {
                newHeight = (sourceH * maxW) / sourceW;
                return new int[] { maxW, newHeight };
            } else if (sourceRatio < maxRatio) {
                newWidth = (sourceW * maxH) / sourceH;
                return new int[] { newWidth, maxH };
            } else {
                return new int[] { maxW, maxH };
            }
            
        }
    }

    /**
     * 获取图片原始尺寸在一定比率和最大大小范围内的尺寸
     * @param outWidth
     * @param outHeight
     * @param maxW
     * @param maxH
     */
    public static int[] calculateNewSize(int outWidth, int outHeight, int maxW, int maxH) {
        // The single-bound cases match calculateAspectRatio. With both bounds set, the result only
        // ever shrinks, and an image already inside the bound keeps its own size.
        int boundW = maxW, boundH = maxH;
        if (maxW <= 0 && maxH <= 0) {
            return new int[] { outWidth, outHeight };
        } else if (maxW > 0 && maxH <= 0) {
            int newW = maxW;
            int newH = (outHeight * maxW) / outWidth;
            return new int[] { newW, newH };
        } else if (maxW <= 0 && maxH > 0) {
            int newH = maxH;
            int newW = (outWidth * maxH) / outHeight;
            return new int[] { newW, newH };
        }

        // The bound is turned to match the image's orientation, so a landscape image is never
        // fitted into a portrait box. A square image or a square bound leaves the bound as given.
        if (outWidth > outHeight && boundW < boundH || outWidth < outHeight && boundW > boundH) {
            boundW = maxH;
            boundH = maxW;
        }

        // For example, 4000 x 3000 into 1080 x 1920 first turns the bound into 1920 x 1080. The
        // ratios are 2.08 and 2.78, the larger one divides both sides, and the result is about
        // 1440 x 1080.
        if (outWidth > boundW || outHeight > boundH) {
            double ratioW = (double) outWidth / boundW;
            double ratioH = (double) outHeight / boundH;
            double ratio = Math.max(ratioW, ratioH);
            outHeight = (int) (outHeight / ratio);
            outWidth = (int) (outWidth / ratio);
        }
        return new int[] { outWidth, outHeight };
    }


    /**
     * Returns a new Bitmap in which each pixel is replaced by its weighted grey value. The source
     * Bitmap is left unchanged.
     */
    public static Bitmap convertGreyImg(Bitmap img) {
        int width = img.getWidth();         //获取位图的宽
        int height = img.getHeight();       //获取位图的高

        int[] pixels = new int[width * height]; //通过位图的大小创建像素点数组

        img.getPixels(pixels, 0, width, 0, 0, width, height);
        // Alpha is forced to fully opaque, so any transparency in the source is dropped.
        int alpha = 0xFF << 24;
        for(int i = 0; i < height; i++)  {
            for(int j = 0; j < width; j++) {
                int grey = pixels[width * i + j];

                int red = ((grey  & 0x00FF0000 ) >> 16);
                int green = ((grey & 0x0000FF00) >> 8);
                int blue = (grey & 0x000000FF);

                // The channels are weighted 0.3, 0.59 and 0.11. Pure red 255,0,0 gives (int) 76.5
                // = 76, written into all three channels.
                grey = (int)(red * 0.3 + green * 0.59 + blue * 0.11);
                grey = alpha | (grey << 16) | (grey << 8) | grey;
                pixels[width * i + j] = grey;
            }
        }
        // RGB_565 stores 5, 6 and 5 bits per channel, so the 8-bit grey is quantized and the three
        // channels may differ slightly after storing.
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * If the rectangle covers the whole bitmap, the same source object is returned rather than a
     * copy.
     */
    public static Bitmap cropBitmap(Bitmap source, int x, int y, int w, int h) {
        if (x == 0 && y == 0 && w == source.getWidth() && h == source.getHeight()) {
            return source;
        }
        // The right and bottom edges are checked before a negative x or y is moved to 0. The clamp
        // keeps w and h, so the window shifts right or down instead of shrinking.
        if (x + w > source.getWidth()) {
            throw new IllegalArgumentException("x + width must be <= bitmap.width()");
        }
        if (y + h > source.getHeight()) {
            throw new IllegalArgumentException(
                    "y + height must be <= bitmap.height()");
        }
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }

        return Bitmap.createBitmap(source, x, y, w, h);
    }

    /**
     * Returns plain grey levels 0 to 255 in row-major order at index width * row + column, not
     * packed ARGB colors.
     */
    public static  int[] getGrayPixels(Bitmap bm) {
        int width = bm.getWidth();         //获取位图的宽
        int height = bm.getHeight();       //获取位图的高

        int[] pixels = new int[width * height]; //通过位图的大小创建像素点数组

        bm.getPixels(pixels, 0, width, 0, 0, width, height);
        for(int i = 0; i < height; i++)  {
            for(int j = 0; j < width; j++) {
                int grey = pixels[width * i + j];

                int red = ((grey  & 0x00FF0000 ) >> 16);
                int green = ((grey & 0x0000FF00) >> 8);
                int blue = (grey & 0x000000FF);

                grey = (int)(red * 0.3 + green * 0.59 + blue * 0.11);
                pixels[width * i + j] = grey;
            }
        }
        return pixels;
    }

    /**
     * The image is decoded twice. The first pass reads only its size, then a sampled decode keeps
     * memory down, and a final scale brings it to the fitted size. Returns null when the size
     * can't be read or the decode runs out of memory.
     */
    public static Bitmap getScaledBitmap(String pathName, int w, int h) {
        BitmapFactory.Options op = new BitmapFactory.Options();
        // With inJustDecodeBounds set, the decoder fills outWidth and outHeight and returns no
        // pixels. Both stay 0 for data it can't read, which the next check turns into null.
        op.inJustDecodeBounds = true;
        Bitmap b = BitmapFactory.decodeFile(pathName, op);


        int originW = op.outWidth;  
        int originH = op.outHeight;  
        if (originW == 0 || originH == 0) {
            return null;
        }
        int maxW, maxH;
        // A landscape source takes the bound as h by w. With w = 1080 and h = 1920, a 4000 x 3000
        // photo gets the bound 1920 x 1080, and calculateAspectRatio gives 1440 x 1080.
        if (originW > originH) {
            maxW = h;
            maxH = w;
        } else {
            maxW = w;
            maxH = h;
        }
        int[] ss = calculateAspectRatio(originW, originH, maxW, maxH);
        op.inJustDecodeBounds = false;
        // For that photo the sample size is 3000 / 1080 = 2, so the decode yields about 2000 x
        // 1500 pixels.
        op.inSampleSize = calculateSampleSize(op.outWidth, op.outHeight, maxW, maxH);  
        
        // p is the largest power of two not above the sample size: 2 gives 2, and 10 gives 8. A
        // sample size of 0 makes calculatePow return -1, so p is 0.5.
        double p = Math.pow(2, calculatePow(2, op.inSampleSize));
        System.out.println("pre sampleSize="+p);
        // The size is doubled once when the sampled area would still exceed 2048 * 2048 =
        // 4,194,304 pixels. With no bound, 8000 x 6000 has sample 1 and p = 1, and 48,000,000 is
        // too large, so the sample becomes 2. With p = 0.5 this step sets the sample to 1.
        if ((op.outWidth / p * (op.outHeight / p)) > 2048 * 2048) {
            op.inSampleSize = (int)(p * 2);
        }

        System.out.println("decodeFile " + op.outWidth + "," + op.outHeight);
        // An OutOfMemoryError during the full decode is caught and reported as a null result.
        try {
            b = BitmapFactory.decodeFile(pathName, op);  
        } catch (OutOfMemoryError e) {
            System.out.println("内存爆了");
            return null;
        }
        System.out.println("getScaledBitmap " + ss[0] + "," + ss[1]);
        // The sampled bitmap is scaled to ss when a side still exceeds the bound. Otherwise it is
        // returned as decoded.
        if (b.getWidth() > maxW || b.getHeight() > maxH) {
            b = Bitmap.createScaledBitmap(b, ss[0], ss[1], true);
        } else {
            System.out.println("un scale");
        }
        return b;  
    }

    /**
     * Small images are read straight into a Mat by OpenCV and resized. Larger ones take the same
     * sampled-decode route as getScaledBitmap and are then copied into a Mat.
     */
    public static Mat getScaledMat(String pathName, int w, int h) {
        Mat b = new Mat();
        BitmapFactory.Options op = new BitmapFactory.Options();  
        op.inJustDecodeBounds = true;
        Bitmap b0 = BitmapFactory.decodeFile(pathName, op);

        int originW = op.outWidth;  
        int originH = op.outHeight; 
        if (originW  == 0 || originH == 0) {
            return null;
        }
        // The split is at 5,000,000 pixels. For example, 2560 x 1920 = 4,915,200 takes the OpenCV
        // read, while 2592 x 1936 = 5,018,112 takes the sampled decode.
        if (originW * originH < 5000000) {
            b = Imgcodecs.imread(pathName);
            if (b != null) {
                System.out.println("图片原始宽高:" + b.width() + "," + b.height());
                // calculateNewSize turns the bound itself, so the h-by-w swap used below isn't
                // applied here. The resize runs only when the size actually changes and works in
                // place on b.
                int[] ss = calculateNewSize(b.width(), b.height(), w, h);
                System.out.println("calculateAspectRatio " + ss[0] + "," + ss[1]);
                if (b.width() != ss[0] || b.height() != ss[1]) {
                    Imgproc.resize(b, b, new Size(ss[0], ss[1]),
                            0, 0, Imgproc.INTER_CUBIC);
                }
            }

            return b;
        }
        // From here the steps match getScaledBitmap: turn the bound for landscape, pick a sample
        // size, cap the sampled area and scale down when a side still exceeds the bound.
        int maxW, maxH;
        if (originW > originH) {
            maxW = h;
            maxH = w;
        } else {
            maxW = w;
            maxH = h;
        }
        int[] ss = calculateAspectRatio(originW, originH, maxW, maxH);
        op.inJustDecodeBounds = false;
        op.inSampleSize = calculateSampleSize(op.outWidth, op.outHeight, maxW, maxH);  
        
        double p = Math.pow(2, calculatePow(2, op.inSampleSize));
        System.out.println("pre sampleSize="+p);
        if ((op.outWidth / p * (op.outHeight / p)) > 2048 * 2048) {
            op.inSampleSize = (int)(p * 2);
        }

        System.out.println("decodeFile " + op.outWidth + "," + op.outHeight);
        try {
            b0 = BitmapFactory.decodeFile(pathName, op);  
        } catch (OutOfMemoryError e) {
            System.out.println("内存爆了");
            return null;
        }
        System.out.println("getScaledBitmap " + ss[0] + "," + ss[1]);
        // Utils.bitmapToMat yields a four-channel RGBA Mat, while imread above yields
        // three-channel BGR, so the channel layout depends on which path the image took.
        if (b0.getWidth() > maxW || b0.getHeight() > maxH) {
            b0 = Bitmap.createScaledBitmap(b0, ss[0], ss[1], true);
            Utils.bitmapToMat(b0, b);
        } else {
            System.out.println("un scale");
            Utils.bitmapToMat(b0, b);
        }
        return b;  
    }
    
    // Largest exponent e with target^e <= n
    public static int calculatePow(int target, int n) {
        // For example, n = 10 returns 3 because 8 <= 10 < 16, and n = 8 returns 3 through the
        // exact match. Zero or a negative n returns -1 because the base to the power 0 is 1 and
        // already exceeds it. If neither test fires within 100 steps, as with target 1 and n above
        // 1, the result is 0.
        double base = target;
    	for (int i = 0; i < 100; i++) {
    		if (Math.pow(base, i) == n) {
    			return i;
    		}
    		if (Math.pow(base, i) > n) {
    			return i - 1;
    		}
    	}
    	return 0;
    }

    public static int calculateSampleSize(int outWidth, int outHeight, int maxW, int maxH) {
        // The bound side reached first decides the factor, so 8000 x 6000 into 800 x 1000 gives
        // 8000 / 800 = 10. Truncating division gives 0 when the image already fits. A bound of 0
        // or less is no limit, as in calculateAspectRatio.
        if (maxW <= 0 && maxH <= 0) {
            return 1;
        }
        double radioW = (float) outWidth / outHeight;
        double radioH = (float) maxW / maxH;
        // The maxH test comes first, so the ratio comparison is reached only when maxH is
        // positive. A non-positive maxW then falls through to the height branch.
        if (maxH <= 0 || maxW > 0 && radioW > radioH) {
            return outWidth / maxW;
        } else {
            return outHeight / maxH;
        }
    }

    /**
     * Rotates the bitmap by any number of degrees about its center. When isRecycle is set and a
     * new Bitmap was made, the source is recycled and can't be used afterwards.
     */
    public static Bitmap rotateBitmap(Bitmap source, int degrees,
            boolean isRecycle) {

        // Multiples of 360, including 0 and negative ones, return the source itself, and it is not
        // recycled.
        if ((degrees % 360) == 0) {

            return source;
        }

        int w = source.getWidth();

        int h = source.getHeight();

        Matrix m = new Matrix();

        m.postRotate(degrees);

        // The filtered createBitmap sizes its output to the rotated bounds, so 90 or 270 degrees
        // swaps width and height.
        Bitmap b2 = Bitmap.createBitmap(source, 0, 0, w, h, m, true);

        // The source is recycled only when createBitmap returned a different object. Recycling a
        // returned source would invalidate the result.
        if (isRecycle && b2 != source) {

            source.recycle();

        }

        return b2;

    }

    /**
     * Any existing file at the path is deleted first, and the image is written at quality 100.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        if (bitmap == null) {
            return false;  
        }  
        File file = new File(path);  
        if (file.exists()) {
            file.delete();
        }
        return saveBitmap(bitmap, file, 100);
    }

    /**
     * The format follows the file name: a name ending in ".png" (lower case only) is written as
     * PNG, where quality is ignored, and anything else is written as JPEG at the given quality.
     */
    public static boolean saveBitmap(Bitmap bitmap, File file, int quality) {
        if (bitmap == null || file == null) {
            return false;  
        }  
        try {
            FileOutputStream out = new FileOutputStream(file);  
            if (file.getName().endsWith(".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);  
            } else {  
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);  
            } 
            out.flush();  
            out.close();  
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();  
            return false;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Crops orect and scales it by p in one step. A 100 x 50 region with p = 0.5 gives about 50 x
     * 25. The rectangle must lie inside bm.
     */
    public static Bitmap scaleBitmap(Bitmap bm, Rect orect, float p) {

        Matrix matrix = new Matrix();
        matrix.postScale(p, p);

        return Bitmap.createBitmap(bm, orect.x, orect.y, orect.width, orect.height,
                matrix, true);
    }

    /**
     * The Mat is drawn into an ARGB_8888 Bitmap of the same size so its packed pixels can feed
     * ZXing. Only QR_CODE is searched for, and a null Mat gives null.
     */
    public static Result scanningImage(Mat bm) {
        if (bm == null) {
            return null;
        }
        Bitmap b = Bitmap.createBitmap(bm.width(), bm.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(bm, b);

        int w = b.getWidth();  
        int h = b.getHeight();
        int[] pixels = new int[w * h];  
        b.getPixels(pixels, 0, w, 0, 0, w, h);

        Vector<BarcodeFormat> decodeFormats = new Vector<BarcodeFormat>();
        decodeFormats.add(BarcodeFormat.QR_CODE);
        return scanningImage(w, h, pixels, decodeFormats);
    }

    /**
     * pixels must hold w * h packed ARGB values in row-major order. decodeFormats limits which
     * symbologies the reader tries, and text is decoded as UTF-8.
     */
    public static Result scanningImage(int w, int h, int[] pixels,
            Vector<BarcodeFormat> decodeFormats) {
        Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");

        // 设置可扫描的图像类型
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);

        RGBLuminanceSource rgblumin = new RGBLuminanceSource(w, h, pixels);
        BinaryBitmap binaryBitmap = new BinaryBitmap(
                new HybridBinarizer(rgblumin));
        MultiFormatReader multiFormatReader = new MultiFormatReader();

        // 解码
        try {
            // ZXing throws when no symbol is found or one can't be read. Every exception is
            // printed and turned into a null result, so callers can chain fallback regions on
            // null.
            return multiFormatReader.decode(binaryBitmap, hints);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same steps as the file-path getScaledBitmap, decoding from the whole array instead of a
     * file.
     */
    public static Bitmap getScaledBitmap(byte[] data, int w, int h) {
        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inJustDecodeBounds = true;
        Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length, op);


        int originW = op.outWidth;  
        int originH = op.outHeight;  
        if (originW == 0 || originH == 0) {
            return null;
        }
        int maxW, maxH;
        if (originW > originH) {
            maxW = h;
            maxH = w;
        } else {
            maxW = w;
            maxH = h;
        }
        int[] ss = calculateAspectRatio(originW, originH, maxW, maxH);
        op.inJustDecodeBounds = false;
        op.inSampleSize = calculateSampleSize(op.outWidth, op.outHeight, maxW, maxH);  
        
        double p = Math.pow(2, calculatePow(2, op.inSampleSize));
        System.out.println("pre sampleSize="+p);
        if ((op.outWidth / p * (op.outHeight / p)) > 2048 * 2048) {
            op.inSampleSize = (int)(p * 2);
        }

        System.out.println("decodeByteArray " + op.outWidth + "," + op.outHeight);
        try {
            b = BitmapFactory.decodeByteArray(data, 0, data.length, op);
        } catch (OutOfMemoryError e) {
            System.out.println("内存爆了");
            return null;
        }
        System.out.println("getScaledBitmap " + ss[0] + "," + ss[1]);
        if (b.getWidth() > maxW || b.getHeight() > maxH) {
            b = Bitmap.createScaledBitmap(b, ss[0], ss[1], true);
        } else {
            System.out.println("un scale");
        }
        return b;  
    }

    /**
     * Same steps as the file-path getScaledMat. The small-image branch decodes with
     * IMREAD_UNCHANGED, so the Mat keeps the source's channel count and can hold one, three or
     * four channels.
     */
    public static Mat getScaledMat(byte[] data, int w, int h) {
        Mat b = new Mat();
        BitmapFactory.Options op = new BitmapFactory.Options();  
        op.inJustDecodeBounds = true;
        Bitmap b0 = BitmapFactory.decodeByteArray(data, 0, data.length, op);

        int originW = op.outWidth;  
        int originH = op.outHeight; 
        if (originW  == 0 || originH == 0) {
            return null;
        }
        if (originW * originH < 5000000) {
            b = Imgcodecs.imdecode(new MatOfByte(data), Imgcodecs.IMREAD_UNCHANGED);
            if (b != null) {
                System.out.println("图片原始宽高:" + b.width() + "," + b.height());
                int[] ss = calculateNewSize(b.width(), b.height(), w, h);
                System.out.println("calculateAspectRatio " + ss[0] + "," + ss[1]);
                if (b.width() != ss[0] || b.height() != ss[1]) {
                    Imgproc.resize(b, b, new Size(ss[0], ss[1]),
                            0, 0, Imgproc.INTER_CUBIC);
                }
            }

            return b;
        }
        int maxW, maxH;
        if (originW > originH) {
            maxW = h;
            maxH = w;
        } else {
            maxW = w;
            maxH = h;
        }
        int[] ss = calculateAspectRatio(originW, originH, maxW, maxH);
        op.inJustDecodeBounds = false;
        op.inSampleSize = calculateSampleSize(op.outWidth, op.outHeight, maxW, maxH);  
        
        double p = Math.pow(2, calculatePow(2, op.inSampleSize));
        System.out.println("pre sampleSize="+p);
        if ((op.outWidth / p * (op.outHeight / p)) > 2048 * 2048) {
            op.inSampleSize = (int)(p * 2);
        }

        System.out.println("decodeFile " + op.outWidth + "," + op.outHeight);
        try {
            b0 = BitmapFactory.decodeByteArray(data, 0, data.length, op);
        } catch (OutOfMemoryError e) {
            System.out.println("内存爆了");
            return null;
        }
        System.out.println("getScaledBitmap " + ss[0] + "," + ss[1]);
        if (b0.getWidth() > maxW || b0.getHeight() > maxH) {
            b0 = Bitmap.createScaledBitmap(b0, ss[0], ss[1], true);
            Utils.bitmapToMat(b0, b);
        } else {
            System.out.println("un scale");
            Utils.bitmapToMat(b0, b);
        }
        return b;  
    }

    /**
     * Same steps as the static scanningImage(Mat): QR_CODE only, and null for a null Mat or when
     * nothing decodes.
     */
    @Override
    public Result scanQRCode(Mat bm) {
        if (bm == null) {
            return null;
        }
        Bitmap b = Bitmap.createBitmap(bm.width(), bm.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(bm, b);

        int w = b.getWidth();  
        int h = b.getHeight();
        int[] pixels = new int[w * h];  
        b.getPixels(pixels, 0, w, 0, 0, w, h);

        Vector<BarcodeFormat> decodeFormats = new Vector<BarcodeFormat>();
        decodeFormats.add(BarcodeFormat.QR_CODE);
        return scanningImage(w, h, pixels, decodeFormats);
    }

    /**
     * The Mat is converted to ARGB_8888 first, and the output format is then chosen from the file
     * name by saveBitmap. bm must not be null.
     */
    @Override
    public boolean saveImage(Mat bm, File file, int quality) {

        Bitmap b = Bitmap.createBitmap(bm.width(), bm.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(bm, b);
        return saveBitmap(b, file, quality);
    }

    /**
     * Returns grey levels 0 to 255 indexed [row][column], using the same channel weights as
     * convertGreyImg. Alpha is ignored.
     */
    @Override
    public int[][] getImageMat(Mat img) {
        Bitmap b = Bitmap.createBitmap(img.width(), img.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(img, b);
        
        int w = b.getWidth();  
        int h = b.getHeight();
        int[] pixels = new int[w * h];
        
        int[][] imgMat = new int[h][w];  

        b.getPixels(pixels, 0, w, 0, 0, w, h);

        for(int i=0; i < h; i++){  
            for(int j = 0; j < w; j++){  
                int grey = pixels[w * i + j];
                int red = ((grey  & 0x00FF0000 ) >> 16);
                int green = ((grey & 0x0000FF00) >> 8);
                int blue = (grey & 0x000000FF);

                grey = (int)(red * 0.3 + green * 0.59 + blue * 0.11);
                imgMat[i][j] = grey;
            }
        }
        
        return imgMat;
    }

    /**
     * Like scanQRCode but searches only for CODE_128 barcodes.
     */
    @Override
    public Result scanBarcode(Mat bm) {
        if (bm == null) {
            return null;
        }
        Bitmap b = Bitmap.createBitmap(bm.width(), bm.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(bm, b);
        
        int w = b.getWidth();  
        int h = b.getHeight();
        int[] pixels = new int[w * h];  
        b.getPixels(pixels, 0, w, 0, 0, w, h);

        Vector<BarcodeFormat> decodeFormats = new Vector<BarcodeFormat>();
        decodeFormats.add(BarcodeFormat.CODE_128);
        return scanningImage(w, h, pixels, decodeFormats);
    }

    /**
     * Both overloads delegate to the matching static getScaledMat, so they also return null when
     * the image can't be sized.
     */
    @Override
    public Mat getScaledImage(String pathName, int w, int h) {
        return getScaledMat(pathName, w, h);
    }

    @Override
    public Mat getScaledImage(byte[] data, int w, int h) {
        return getScaledMat(data, w, h);
    }
    
    /**
     * Returns packed ARGB values in row-major order, the layout scanningImage(int, int, int[],
     * Vector) expects.
     */
    @Override
    public int[] mat2Pixels(Mat mat) {
        if (mat == null) {
            return null;
        }
        Bitmap b = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(mat, b);

        int w = b.getWidth();  
        int h = b.getHeight();
        int[] pixels = new int[w * h];  
        b.getPixels(pixels, 0, w, 0, 0, w, h);

        return pixels;
    }
    
    /**
     * The Mat passed in is changed in place. It is converted to one channel if needed and then
     * thresholded, so callers should pass a crop or copy they don't need afterwards.
     */
    public int blackCount(Mat mat) {
        Rect r = new Rect(0, 0, mat.width(), mat.height());
        if (mat.channels() != 1) {
            Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2GRAY, 1);
        }
        // The count returned is the size of what ImgProcess.scanColorZone reports for value 0 over
        // the whole Mat, read through getImageMat.
        ImgProcess.adaptiveThreshold(mat, mat, 55, 4.0);
        return ImgProcess.scanColorZone(getImageMat(mat), 0, r, mat.width(), mat.height(), 0).size();
    }
    
    /**
     * A null rect or null source returns source unchanged. Otherwise the checks match
     * cropBitmap(Bitmap, int, int, int, int).
     */
    public static Bitmap cropBitmap(Bitmap source, Rect rect) {
        if (rect == null || source == null) {
            return source;
        }
        int x, y, w, h;
        x = rect.x;
        y = rect.y;
        w = rect.width;
        h = rect.height;
        if (x == 0 && y == 0 && w == source.getWidth() && h == source.getHeight()) {
            return source;
        }
        if (x + w > source.getWidth()) {
            throw new IllegalArgumentException("x + width must be <= bitmap.width()");
        }
        if (y + h > source.getHeight()) {
            throw new IllegalArgumentException(
                    "y + height must be <= bitmap.height()");
        }
        if (x < 0) {
            x = 0;
        }
        if (y < 0) {
            y = 0;
        }

        return Bitmap.createBitmap(source, x, y, w, h);
    }
    
    /**
     * Tries two page regions in an order that depends on isA3: a top-right block a quarter wide
     * and a quarter high, passed through ImgProcess.scaleImage with 2.0, and a top-left block 60%
     * wide and 20% high. The second region is tried only when the first returns null.
     */
    public Result scanKTQRCode(Mat bm) {
        Result rr;
        if (isA3(bm)) {
            System.out.println("A3");
            System.out.println(bm.width() + "," + bm.height());
            // For a 2000 x 1400 page, this region starts at x = 1500 and is 500 x 350. The
            // top-left fallback is 1200 x 280.
            Rect ktr = new Rect((int)(bm.width() * 0.75), 0, (int)(bm.width() * 0.25), (int)(bm.height() * 0.25));
            System.out.println(ktr);
            rr = scanningImage(ImgProcess.scaleImage(ImgProcess.cropBitmap(bm, ktr), 2.0));
            if (rr == null) {
                rr = scanningImage(ImgProcess.cropBitmap(bm, new Rect(0, 0, (int)(bm.width() * 0.6), (int)(bm.height() * 0.2))));
            }
        } else {
            rr = scanningImage(ImgProcess.cropBitmap(bm, new Rect(0, 0, (int)(bm.width() * 0.6), (int)(bm.height() * 0.2))));
            if (rr == null) {
                rr = scanningImage(ImgProcess.scaleImage(ImgProcess.cropBitmap(bm, new Rect((int)(bm.width() * 0.75), 0,
                        (int)(bm.width() * 0.25), (int)(bm.height() * 0.25))), 2.0));
            }
        }
        return rr;
    }
    
    /**
     * Searches only the bottom-left block, 60% wide and 20% high. On a 2000 x 1400 page that
     * starts at y = 1120 and measures 1200 x 280.
     */
    public Result scanXTQRCode(Mat bm) {
        return scanningImage(ImgProcess.cropBitmap(bm, new Rect(0, (int)(bm.height() * 0.8),
                (int)(bm.width() * 0.6) , (int)(bm.height() * 0.2))));
    }
    
    /**
     * Orientation 1 tries scanKTQRCode before scanXTQRCode. Any other value reverses the order.
     * Each fallback runs only on a null result.
     */
    public Result scanQRCode(Mat bm, int orientation) {
        Result rr;
        if (orientation == 1) {
            rr = scanKTQRCode(bm);
            if (rr == null) {
                rr = scanXTQRCode(bm);
            }
        } else {
            rr = scanXTQRCode(bm);
            if (rr == null) {
                rr = scanKTQRCode(bm);
            }
        }

        return rr;
    }
    
    /**
     * Compares 30 x 30 squares from the bottom-left and bottom-right corners through blackCount.
     * It returns true only when the left count is strictly greater, so equal counts give false.
     */
    public boolean isA3(Mat bm) {
        if (bm == null) {
            return false;
        }
        Mat m1 = ImgProcess.cropBitmap(bm, 0, bm.height() - 30, 30, 30);
        Mat m2 = ImgProcess.cropBitmap(bm, bm.width() - 30, bm.height() - 30, 30, 30);
        return blackCount(m1) > blackCount(m2);
    }
}
