/*
 * Bitwise CRC-8 over a slice of a byte array, using the polynomial, start value and final xor of a
 * Crc8.
 */
package com.minobex.blepenlib.crccalc;

/** Computes a CRC-8 of the given parameters over part of a byte array. */
public class CrcCalculator {

    private final Crc8 params;

    public CrcCalculator(Crc8 params) {
        this.params = params;
    }

    public long Calc(byte[] data, int offset, int length) {
        int crc = params.init;
        for (int i = offset; i < offset + length; i++) {
            crc ^= data[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                // Each byte is xored into the register, then each of eight shifts xors in the
                // polynomial when the top bit falls out; with Crc8Itu the single byte 0x01 gives
                // 0x07.
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ params.poly) & 0xff : (crc << 1) & 0xff;
            }
        }
        // The final xor turns that 0x07 into 0x52; length zero returns init xor xorOut, 0x55 for
        // Crc8Itu, and the result is always 0..255 despite the long type.
        return (crc ^ params.xorOut) & 0xff;
    }
}
