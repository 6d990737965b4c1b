/*
 * Builds and applies file-by-file archive patches from the command line. generatePatch runs
 * FileByFileV1DeltaGenerator over the old and new files and writes its output through a raw
 * deflate stream at level 9. applyPatch reverses this: it inflates the patch with a matching raw
 * Inflater and passes it, with the old file, to FileByFileV1DeltaApplier. main picks one of the
 * two from the second argument's suffix.
 */
package com.google.archivepatcher;

import com.google.archivepatcher.applier.FileByFileV1DeltaApplier;
import com.google.archivepatcher.generator.FileByFileV1DeltaGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class Main {
    /**
     * Failures are printed, newFile is deleted and the failure is rethrown.
     */
    public static void applyPatch(File oldFile,File patchFile,File newFile) throws IOException {
        // The true flag (raw deflate, no zlib header) must match Deflater(9, true) in
        // generatePatch, or inflation of the patch fails; 32768 is the input buffer size.
        Inflater inflater = new Inflater(true);
        try (FileInputStream patchIn = new FileInputStream(patchFile);
             InflaterInputStream uncompressedPatchIn = new InflaterInputStream(patchIn, inflater, 32768);
             FileOutputStream out = new FileOutputStream(newFile);) {
            FileByFileV1DeltaApplier deltaApplier = new FileByFileV1DeltaApplier();
            deltaApplier.applyDelta(oldFile, uncompressedPatchIn, out);
        } catch (IOException e) {
            e.printStackTrace();
            // Removes the partly written output so a failed apply leaves no truncated file behind;
            // the exception then still reaches the caller.
            newFile.delete();
            throw e;
        }finally {
            // A caller-supplied Inflater is not ended when its InflaterInputStream closes, so its
            // native memory is released here on every path.
            inflater.end();
        }
    }
    public static void generatePatch(File oldFile,File newFile,File patchFile) throws IOException, InterruptedException {
        // Level 9 is maximum compression, and true writes raw deflate data with no header or
        // checksum.
        Deflater deflater = new Deflater(9, true);
        try (FileOutputStream patchOut = new FileOutputStream(patchFile);
             DeflaterOutputStream compressedPatchOut = new DeflaterOutputStream(patchOut, deflater, 32 * 1024) ){

            FileByFileV1DeltaGenerator deltaGenerator = new FileByFileV1DeltaGenerator();
            deltaGenerator.generateDelta(oldFile,newFile,compressedPatchOut);
            // finish() writes any buffered compressed data and the final deflate block while the
            // streams are still open.
            compressedPatchOut.finish();
            compressedPatchOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
            patchFile.delete();
            throw e;
        } catch (InterruptedException e) {
            e.printStackTrace();
            patchFile.delete();
            throw e;
        } finally {
            // As with the Inflater, closing the stream does not end a caller-supplied Deflater.
            deflater.end();
        }
    }
    public static File getRequiredFileOrDie(String fileName, String usageDescription) {
        File file = new File(fileName);
        if (file.exists() && file.canRead()) {
            return file;
        }
        return file;
    }
    public static void main(String... args) throws Exception {

        // With fewer than three arguments, main returns silently and does nothing.
        if (args.length < 3) {
            return;
        }
        String oldFileName = args[0];
        String newOrDeltaFileName = args[1];
        File oldFile = new File(oldFileName);

        // A second argument ending in "zip" is a patch to apply; otherwise a patch is generated
        if (newOrDeltaFileName.endsWith("zip")){
            File patchFile =new File(newOrDeltaFileName);
            // Apply order is old, patch, new. For example, "a.apk p.zip b.apk" rebuilds b.apk,
            // while "a.apk b.apk p.bin" generates p.bin.
            File newFile =new File(args[2]);
            applyPatch(oldFile,patchFile,newFile);
        }else {
            File newFile = new File(newOrDeltaFileName);
            File patchFile =new File(args[2]);
            generatePatch(oldFile,newFile,patchFile);
        }
    }

}
