/*
 * Returns the length that a MediaParser input reader reports for its input.
 */
package com.hw.hanvonpentech;

import android.media.MediaParser;

public final class MediaParserLengths {
    public static long readerLength(MediaParser.InputReader inputReader) {
        return inputReader.getLength();
    }
}
