/*
 * Stand-in for com.swetake.util.Qrcode (the SwetakeQRCode encoder), which no registry here serves.
 * Only the members that com.google.zxing.test.Test calls; the encoding itself is handed to zxing's
 * com.google.zxing.qrcode.encoder.Encoder at the level and version set here.
 */
package com.swetake.util;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Qrcode {
    private char errorCorrect = 'L';
    private int version;

    /** 'L', 'M', 'Q' or 'H'. */
    public void setQrcodeErrorCorrect(char errorCorrect) {
        this.errorCorrect = errorCorrect;
    }

    /** 'N', 'A' or 'B'. zxing picks the most compact mode that the data allows, so any data that fits in the given mode fits. */
    public void setQrcodeEncodeMode(char encodeMode) {
    }

    /** 1 to 40; 0 (the default) takes the smallest version that holds the data. */
    public void setQrcodeVersion(int version) {
        this.version = version;
    }

    /** The modules of the symbol, without quiet zone, indexed [x][y]; true is dark. */
    public boolean[][] calQrcode(byte[] data) {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        if (version > 0) {
            hints.put(EncodeHintType.QR_VERSION, version);
        }
        try {
            // ISO-8859-1 keeps each byte as one character, and zxing's byte mode writes it back unchanged.
            ByteMatrix matrix = Encoder.encode(new String(data, StandardCharsets.ISO_8859_1),
                    ErrorCorrectionLevel.valueOf(String.valueOf(errorCorrect)), hints).getMatrix();
            boolean[][] modules = new boolean[matrix.getWidth()][matrix.getHeight()];
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) {
                    modules[x][y] = matrix.get(x, y) == 1;
                }
            }
            return modules;
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
