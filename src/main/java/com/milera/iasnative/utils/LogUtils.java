/*
 * Appends timestamped lines to a per-day file under dir. The file is opened and closed on each
 * call, so every line is written out by the time the method returns. The throwable form adds the
 * stack trace below the message and logs it at level "e".
 */
package com.milera.iasnative.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 把带时间的日志行追加到dir下当天的文件（log-yyyyMMdd.txt）。
 */
public class LogUtils {

    public static void writeLog(String msg, Throwable e, String dir) {
        StringWriter trace = new StringWriter();
        // e must not be null; its trace is captured as text so it can be written in the same line
        // format.
        e.printStackTrace(new PrintWriter(trace));
        writeLog(msg + "\n" + trace, "e", dir);
    }

    /**
     * synchronized stops lines from concurrent callers from interleaving within one file.
     */
    public static synchronized void writeLog(String msg, String level, String dir) {
        // A new formatter is made on each call because SimpleDateFormat keeps mutable state.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        File file = new File(dir, "log-" + StringUtils.getDateStr() + ".txt");
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            out.write(time + " " + level + " " + msg + "\n");
        } catch (IOException ex) {
            // A failed write is only printed; the caller never sees it.
            ex.printStackTrace();
        }
    }
}
