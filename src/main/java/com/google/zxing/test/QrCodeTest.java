/*
 * Checks whether a QR code generated for each string in a list can be decoded by ZXing, and
 * records the strings that fail. The strings come either from ListChars (startTest) or from a file
 * holding a saved failure list (startFromFile). Both entry points set codes before calling
 * startCheck. startCheck splits the list between two threads by even and odd index, and both
 * threads add to one synchronized failure list. The even-index thread also prints progress and
 * writes snapshots, and whichever thread finishes second writes the final list.
 */
package com.google.zxing.test;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

public class QrCodeTest {
    /**
     * Read by both worker threads, so it must be assigned before startCheck runs.
     */
    private static List<String> codes;
    /**
     * Synchronized because both worker threads add to it at the same time.
     */
    private static List<String> failCodes = Collections.synchronizedList(new ArrayList<>());
    /**
     * Failure count at the last snapshot. Only the even-index thread reads or updates it.
     */
    private static int failCount;
    /**
     * Counts finished worker threads, so that only the thread that brings it to 2 writes the final
     * file.
     */
    private static final AtomicInteger finishCount = new AtomicInteger();

    /**
     * Line breaks are dropped because lines are joined with no separator. A read error is printed,
     * and whatever text was read before it is returned.
     */
    public static String readTxtFile(File file) throws Exception {
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader br = null;
        FileReader fr = null;
        try {
            fr = new FileReader(file);

            br = new BufferedReader(fr);
            String result = null;
            while ((result = br.readLine()) != null) {
                stringBuilder.append(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                br.close();
            }
            if (fr != null) {
                fr.close();
            }
        }
        return stringBuilder.toString();

    }

    /**
     * Writes the failure list in its toString form, such as "[ab, cd]", to ./code/<id>-code.txt on
     * its own thread. The id is the scan index for snapshots and 0 for the final file.
     */
    public static void saveCode(final int id){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String failStr = failCodes.toString();
                File file = new File("./code/"+id+"-code.txt");
                try {
                    writeTxtFile(failStr, file);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static void startCheck(){
        final int length = codes.size();
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < length; i+=2) {
                    String code = codes.get(i);
                    if (!testCode(code)){
                        failCodes.add(code);
                    }
                    // Prints every 5000th even index. At every 100000th index it saves a snapshot
                    // only if failures grew since the last one; for example, i = 200000 with new
                    // failures writes 200000-code.txt.
                    if (i % 5000 == 0){
                        int failSize = failCodes.size();
                        System.out.println(i+"-失败:"+failSize);
                        if (i % 100000 == 0 && failSize > failCount){
                            failCount = failSize;
                            saveCode(i);
                        }
                    }
                }
                // Because incrementAndGet is atomic, exactly one of the two threads sees 2.
                if (finishCount.incrementAndGet() >= 2){
                    saveCode(0);
                }
            }
        }).start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 1; i < length; i+=2) {
                    String code = codes.get(i);
                    if (!testCode(code)){
                        failCodes.add(code);
                    }
                }
                if (finishCount.incrementAndGet() >= 2){
                    saveCode(0);
                }
            }
        }).start();
    }
    public static void startFromFile(){
        try {
            File file = new File("/Users/dev/Documents/Coding/javaProject/zxingTest/code/15000000-code.txt");
            String data = readTxtFile(file);
            // Strips the surrounding brackets of the toString format that saveCode writes, so that
            // splitting on ", " gives back the individual strings.
            data = data.substring(1,data.length() - 1);
            String[] split = data.split(", ");
            codes = Arrays.asList(split);
            startCheck();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static void startTest(){

        char[] set = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-".toCharArray();
        // This is ListChars' shared static result list, filled with every 4-character arrangement.
        codes = ListChars.listPermutations(set,4);
        startCheck();
    }
    /**
     * Renders the string as a QR image, binarizes it and decodes it. It returns true if any QR
     * code is found and false on NotFoundException; the decoded text is not compared with the
     * input.
     */
    public static boolean testCode(String code){

        BufferedImage codeImg = QrCodeUtils.makeQrCode(code);
        BufferedImageLuminanceSource source = new BufferedImageLuminanceSource(codeImg);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));

        Hashtable hints = new Hashtable();
        hints.put(DecodeHintType.CHARACTER_SET,"utf-8");
        //扫描格式
        Vector possibleFormats = new Vector();
        possibleFormats.add(BarcodeFormat.QR_CODE);
        hints.put(DecodeHintType.POSSIBLE_FORMATS,possibleFormats);
        try {
            new MultiFormatReader().decode(binaryBitmap, hints);
            return true;
        } catch (NotFoundException e) {
            return false;
        }
    }
    /**
     * Overwrites the file with the UTF-8 bytes. A failure is printed and reported as false.
     */
    public static boolean writeTxtFile(String content, File file) throws Exception{
        boolean flag = false;
        FileOutputStream o = null;
        try {
            o = new FileOutputStream(file);
            o.write(content.getBytes("UTF-8"));
            o.close();
            flag = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }
}
