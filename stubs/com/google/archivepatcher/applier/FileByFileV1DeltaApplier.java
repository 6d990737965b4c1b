// Stand-in for the archive-patcher library's FileByFileV1DeltaApplier, which no registry here
// serves. It keeps only the member that Main and UtilsPlugin call and hands the work to jbsdiff
// (io.sigpipe:jbsdiff): the delta is the bsdiff patch that FileByFileV1DeltaGenerator writes.
package com.google.archivepatcher.applier;

import io.sigpipe.jbsdiff.InvalidHeaderException;
import io.sigpipe.jbsdiff.Patch;

import org.apache.commons.compress.compressors.CompressorException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

public class FileByFileV1DeltaApplier {

    /** Applies the delta read from deltaIn to oldFile and writes the new file to newOut. */
    public void applyDelta(File oldFile, InputStream deltaIn, OutputStream newOut) throws IOException {
        byte[] oldBytes = Files.readAllBytes(oldFile.toPath());
        ByteArrayOutputStream delta = new ByteArrayOutputStream();
        byte[] buffer = new byte[32 * 1024];
        for (int n; (n = deltaIn.read(buffer)) != -1; ) {
            delta.write(buffer, 0, n);
        }
        try {
            // Patches in the library's own file-by-file format are not bare bsdiff, so they fail
            // here with an IOException.
            Patch.patch(oldBytes, delta.toByteArray(), newOut);
        } catch (CompressorException | InvalidHeaderException e) {
            throw new IOException(e);
        }
    }
}
