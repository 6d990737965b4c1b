/*
 * Converts between bytes and hex text, with one lower-case digit table shared by both encoders.
 */
package com.minobex.blepenlib.utils;

/** Hex text of bytes and back, as the pen's commands are written. */
public final class HexUtil {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private HexUtil() {
    }

    /** Two lower-case digits a byte, separated by a space when addSpace is set. */
    public static String formatHexString(byte[] data, boolean addSpace) {
        if (data == null || data.length < 1) {
            // Null or empty input gives null, not an empty string.
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            if (addSpace && sb.length() > 0) {
                sb.append(' ');
            }
            // The mask after the shift undoes sign extension: (byte) 0xa0 >> 4 is -6, masked to
            // 0x0a, giving "a0"; with addSpace, {0x1f, 0xa0} gives "1f a0".
            sb.append(DIGITS[(b >> 4) & 0x0f]).append(DIGITS[b & 0x0f]);
        }
        return sb.toString();
    }

    /** Bytes of a hex string of either case; null for null or empty text. */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.trim().isEmpty()) {
            return null;
        }
        // Only outer whitespace is removed: "1Fa0" gives {0x1f, 0xa0}, while an inner space is no
        // hex digit and throws.
        String hex = hexString.trim();
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            // Character.digit returns -1 for any character that is not a hex digit, and that
            // becomes the IllegalArgumentException.
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not a hex string: " + hexString);
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    /** The ASCII codes of the text's characters as hex, two digits each: "TD" gives "5444". */
    public static String stringToAscii(String value) {
        StringBuilder sb = new StringBuilder();
        // value must not be null.
        for (char c : value.toCharArray()) {
            sb.append(DIGITS[(c >> 4) & 0x0f]).append(DIGITS[c & 0x0f]);
        }
        return sb.toString();
    }
}
