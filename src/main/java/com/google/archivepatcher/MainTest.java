/*
 * Generates one patch from two fixed APK paths and writes it to a fixed output path. It uses the
 * same raw level-9 deflate setup as Main.generatePatch, so Main.applyPatch can read the result,
 * and prints "over" when done.
 */
package com.google.archivepatcher;

import com.google.archivepatcher.generator.FileByFileV1DeltaGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class MainTest {
    public static File getRequiredFileOrDie(String fileName, String usageDescription) {
        File file = new File(fileName);
        if (file.exists() && file.canRead()) {
            return file;
        }
        return file;
    }
    public static void main(String... args) throws Exception {
        String baseApkV = "/Users/sampleuser/Downloads/testapk/sampleapp_v3.15.0.4912.apk";
        String newApkV = "/Users/sampleuser/Downloads/testapk/sampleapp_v3.15.0.4913.apk";
        String patchV = "/Users/sampleuser/Downloads/testapk/sampleapp_v3.15.0.4912.zip";
        File oldFile = getRequiredFileOrDie(baseApkV,"old file");
        File newFile = getRequiredFileOrDie(newApkV,"new file");
        Deflater deflater = new Deflater(9, true);
        // Opening the output creates the patch file or truncates an existing one before generation
        // starts.
        try (FileOutputStream patchOut = new FileOutputStream(patchV);
             DeflaterOutputStream compressedPatchOut = new DeflaterOutputStream(patchOut, deflater, 32 * 1024) ){

            FileByFileV1DeltaGenerator deltaGenerator = new FileByFileV1DeltaGenerator();
            deltaGenerator.generateDelta(oldFile,newFile,compressedPatchOut);
            // finish() emits the final deflate block before the streams close.
            compressedPatchOut.finish();
            compressedPatchOut.flush();
        } finally {
            // Ends the caller-supplied Deflater, which closing the stream does not do.
            deflater.end();
        }
        System.out.println("over");
    }
}
