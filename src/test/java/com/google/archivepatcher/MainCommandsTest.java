/*
 * Builds an old file and a new file with the same ASCII body, then calls Main.main twice. The
 * first call gets old, new and a patch path; the second gets old, that patch and an output path.
 * The test passes only if the output equals the new file byte for byte, so the patch written by
 * the first call must carry everything the second needs.
 */
package com.google.archivepatcher;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class MainCommandsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void patchMadeFromOldAndNewRebuildsNewFromOld() throws Exception {
        // The body is 20,000 bytes. The new file is the first 5,000, plus 7 inserted bytes, plus
        // the next 10,000: 15,007 bytes in all, an insertion plus a dropped tail.
        String body = "0123456789".repeat(2000);
        File oldFile = write("old.apk", body);
        File newFile = write("new.apk", body.substring(0, 5000) + "PATCHED" + body.substring(5000, 15000));
        File patch = new File(temp.getRoot(), "old.zip");
        File out = new File(temp.getRoot(), "out.apk");

        Main.main(oldFile.getPath(), newFile.getPath(), patch.getPath());
        Main.main(oldFile.getPath(), patch.getPath(), out.getPath());

        assertArrayEquals(Files.readAllBytes(newFile.toPath()), Files.readAllBytes(out.toPath()));
    }

    private File write(String name, String text) throws Exception {
        File file = new File(temp.getRoot(), name);
        // US_ASCII gives one byte per character, so the string offsets above are also byte
        // offsets.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.US_ASCII));
        return file;
    }
}
