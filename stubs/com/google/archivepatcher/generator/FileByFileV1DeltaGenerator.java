// Stand-in for the archive-patcher library's FileByFileV1DeltaGenerator, which no registry here
// serves. It keeps only the member that Main and MainTest call and hands the work to jbsdiff
// (io.sigpipe:jbsdiff): the delta is a bsdiff patch of the whole old file against the whole new
// one, so FileByFileV1DeltaApplier rebuilds the new file byte for byte.
package com.google.archivepatcher.generator;

import io.sigpipe.jbsdiff.Diff;
import io.sigpipe.jbsdiff.InvalidHeaderException;

import org.apache.commons.compress.compressors.CompressorException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

public class FileByFileV1DeltaGenerator {

    /** Writes the delta from oldFile to newFile to out, leaving out open for the caller. */
    public void generateDelta(File oldFile, File newFile, OutputStream out) throws IOException, InterruptedException {
        byte[] oldBytes = Files.readAllBytes(oldFile.toPath());
        byte[] newBytes = Files.readAllBytes(newFile.toPath());
        try {
            // Both files are diffed as raw bytes, whereas the library first uncompresses the
            // archives' deflated entries and diffs those.
            Diff.diff(oldBytes, newBytes, out);
        } catch (CompressorException | InvalidHeaderException e) {
            throw new IOException(e);
        }
    }
}
