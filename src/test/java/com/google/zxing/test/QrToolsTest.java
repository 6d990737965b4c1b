/*
 * Checks the QR helper programs end to end. Each encoder writes zxing.png into the working
 * directory, and the file is decoded back with ZXing's MultiFormatReader. testDeCode is judged
 * only by what it prints, captured by swapping System.out. The ListChars permutation test clears
 * the shared static result list before and after use.
 */
package com.google.zxing.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;

/** The encode and decode tools; surefire runs in target/, so ./zxing.png is target/zxing.png. */
public class QrToolsTest {

    /**
     * HybridBinarizer turns the image into a BinaryBitmap. MultiFormatReader.decode throws
     * NotFoundException when no code is found, which fails the test.
     */
    private static String decode(File file) throws Exception {
        BufferedImage image = ImageIO.read(file);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new BufferedImageLuminanceSource(image)))).getText();
    }

    /**
     * Swaps System.out for a UTF-8 buffer while run executes, restores it in finally, and returns
     * everything printed.
     */
    private static String printedBy(Runnable run) {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        try {
            run.run();
        } finally {
            System.setOut(out);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /**
     * The annotation is fully qualified because the same-package class Test is used unqualified,
     * and importing org.junit.Test would clash with it.
     */
    @org.junit.Test
    public void eachEncoderWritesAPngThatDecodesToItsText() throws Exception {
        File png = new File("zxing.png");
        // The file is deleted before each encoder runs, so a PNG left by an earlier step or run
        // cannot satisfy the assertion.
        png.delete();
        Test.testEncode();
        assertEquals("WFP2", decode(png));

        png.delete();
        // The non-ASCII text checks that the encoder keeps multi-byte characters through a round
        // trip.
        Test.createCode("二维码 QR-7");
        assertEquals("二维码 QR-7", decode(png));

        png.delete();
        Test.testEncode2();
        assertEquals("WFP2", decode(png));
    }

    @org.junit.Test
    public void testDeCodePrintsTheTextOrThatNoneWasFound() throws Exception {
        File code = new File("decode-code.png");
        // The code image is written with the same helper library, so only the decoding path of
        // testDeCode is under test.
        QrCodeUtils.saveQrCode(QrCodeUtils.makeQrCode("Wk3_"), "png", code.getPath());
        assertTrue(printedBy(() -> Test.testDeCode(code.getPath())).contains("扫描成功Wk3_"));

        File blank = new File("decode-blank.png");
        // A 100 x 100 image filled over its whole area gives testDeCode a picture with no code in
        // it.
        BufferedImage white = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        white.getGraphics().fillRect(0, 0, 100, 100);
        ImageIO.write(white, "png", blank);
        assertTrue(printedBy(() -> Test.testDeCode(blank.getPath())).contains("没找到"));
    }

    @org.junit.Test
    public void testCodeReadsBackCodesOfTheAlphabet() {
        assertTrue(QrCodeTest.testCode("_-0a"));
    }

    @org.junit.Test
    public void listCharsListsEachPermutationOnce() {
        // result is static and filled by listPermutations, so leftovers from another test would
        // inflate the counts.
        ListChars.result.clear();
        List<String> result = ListChars.listPermutations("abcde".toCharArray(), 3);
        // Ordered choices of 3 from 5 distinct letters: 5 x 4 x 3 = 60. The second assertion shows
        // none repeat.
        assertEquals(5 * 4 * 3, result.size());
        assertEquals(60, new HashSet<>(result).size());
        // The first four show the list comes out in lexicographic order of the input letters.
        assertEquals(Arrays.asList("abc", "abd", "abe", "acb"), result.subList(0, 4));
        for (String s : result) {
            assertEquals(3, s.chars().distinct().count());
        }
        ListChars.result.clear();
    }
}
