/*
 * Encodes text as a 300 by 300 pixel QR image and writes images to files. The library's checked
 * exceptions are turned into unchecked ones, so callers need no throws clause. UTF-8 is set as the
 * character set so that text outside ASCII survives encoding.
 */
package com.google.zxing.test;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Makes QR images of text and saves them, for Test and QrCodeTest.
 */
public class QrCodeUtils {
    /**
     * Width and height, in pixels, of every generated image.
     */
    private static final int SIZE = 300;

    public static BufferedImage makeQrCode(String text) {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        try {
            BitMatrix bitMatrix = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE, hints);
            return MatrixToImageWriter.toBufferedImage(bitMatrix);
        } catch (WriterException e) {
            // A WriterException, for example for text too long to fit in a QR code, is reported as
            // a bad argument.
            throw new IllegalArgumentException(e);
        }
    }

    public static void saveQrCode(BufferedImage image, String format, String path) {
        try {
            // format is an ImageIO format name such as "png"; the file at path is created or
            // overwritten.
            ImageIO.write(image, format, new File(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
