/*
 * Holds manual test entry points. One decodes a QR image from disk and prints the text and elapsed
 * time. The other two encode the fixed string "WFP2" as a version 1 code at level Q to
 * ./zxing.png, either with ZXing's MultiFormatWriter or by drawing the module grid from the Qrcode
 * class onto an image. main runs only the decode.
 */
package com.google.zxing.test;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.swetake.util.Qrcode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.imageio.ImageIO;

public class Test {

    /**
     * Renders through QrCodeUtils and saves the result as PNG to ./zxing.png.
     */
    public static void createCode(String code){
        BufferedImage bufferedImage = QrCodeUtils.makeQrCode(code);
        QrCodeUtils.saveQrCode(bufferedImage,"png","./zxing.png");
    }
    public static void main(String[] args) {
        testDeCode("/Users/dev/other/screenshot/二维码优化/1514194350309.png");
    }
    /**
     * Timing starts after ImageIO.read, so the printed time covers binarizing and decoding but not
     * loading the file. An IOException from reading is printed and not rethrown.
     */
    public static void testDeCode(String path){
        try {
            BufferedImage image = ImageIO.read(new File(path));
            long startTime = System.currentTimeMillis();
            BufferedImageLuminanceSource source = new BufferedImageLuminanceSource(image);
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));

            Hashtable hints = new Hashtable();
            hints.put(DecodeHintType.CHARACTER_SET,"utf-8");
            //扫描格式
            Vector possibleFormats = new Vector();
            possibleFormats.add(BarcodeFormat.QR_CODE);
            hints.put(DecodeHintType.POSSIBLE_FORMATS,possibleFormats);
            Result result = null;
            try {
                result = new MultiFormatReader().decode(binaryBitmap, hints);
                System.out.println("扫描成功"+result.getText());
            } catch (NotFoundException e) {
                e.printStackTrace();
                // Prints each stack frame again, this time on standard output.
                StackTraceElement[] stackTrace = e.getStackTrace();
                for (StackTraceElement s : stackTrace) {
                    System.out.println(s);
                }
                System.out.println("没找到");
            }
            long endTime = System.currentTimeMillis();
            System.out.println("扫描耗时:"+(endTime - startTime));

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public static void testEncode() throws WriterException, IOException {
        Map hints = new HashMap();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.Q);
        hints.put(EncodeHintType.QR_VERSION,1);
        hints.put(EncodeHintType.DATA_MATRIX_SHAPE,1);
        // Asks for a 300 x 300 pixel matrix, which MatrixToImageWriter writes as a PNG.
        BitMatrix bitMatrix = new MultiFormatWriter().encode("WFP2", BarcodeFormat.QR_CODE, 300, 300,hints);
        MatrixToImageWriter.writeToFile(bitMatrix,"png",new File("./zxing.png"));
        System.out.println("输出成功.");
    }
    /**
     * Draws each dark module as a 6 px square with a 20 px margin. A version 1 grid of 21 modules
     * spans 20 + 21 * 6 = 146 px, which fits the 165 px canvas.
     */
    public static void testEncode2() throws WriterException, IOException {
        long startTime = System.currentTimeMillis();
        try {
            Qrcode qrcode = new Qrcode();
            qrcode.setQrcodeErrorCorrect('Q');
            qrcode.setQrcodeEncodeMode('B');
            qrcode.setQrcodeVersion(1);
            String data = "WFP2";
            byte[] d = data.getBytes("utf-8");

            BufferedImage bi = new BufferedImage(165, 165,
                    BufferedImage.TYPE_INT_RGB);
            Graphics2D g = bi.createGraphics();
            g.setBackground(Color.WHITE);
            g.clearRect(0, 0, 165, 165);

            // 设定图像颜色 > BLACK

            g.setColor(Color.BLACK);
            // Only content of 1 to 799 bytes is drawn. Anything else throws, and the throw is
            // rethrown as an IOException.
            if (d.length > 0 && d.length < 800) {
                boolean[][] s = qrcode.calQrcode(d);

                for (int i = 0; i < s.length; i++) {
                    for (int j = 0; j < s.length; j++) {
                        // The grid is read as s[column][row], so j is the x module index and i the
                        // y index.
                        if (s[j][i]) {
                            g.fillRect(j * 6 + 20, i * 6 + 20, 6, 6);
                        }
                    }

                }
            } else {
                throw new Exception("QRCode content bytes length = " + d.length
                        + " not in [0, 800].");
            }

            g.dispose();
            bi.flush();
            // This first time covers drawing only, and the second also includes the PNG write.
            System.out.println("扫描耗时1:"+(System.currentTimeMillis() - startTime));

            ImageIO.write(bi, "png", new File("./zxing.png"));
            System.out.println("扫描耗时2:"+(System.currentTimeMillis() - startTime));
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e);
        }
    }
}
