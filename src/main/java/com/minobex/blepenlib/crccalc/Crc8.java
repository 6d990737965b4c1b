/*
 * Immutable parameter set for CrcCalculator; the fields are package-private so that class can read
 * them, and the private constructor makes Crc8Itu the only instance.
 */
package com.minobex.blepenlib.crccalc;

/** Parameters of a CRC-8 (not reflected): polynomial, initial value and final xor. */
public final class Crc8 {

    /** CRC-8/ITU: poly 0x07, init 0x00, xorout 0x55, which the pen's frames carry. */
    public static final Crc8 Crc8Itu = new Crc8(0x07, 0x00, 0x55);

    final int poly;
    final int init;
    final int xorOut;

    private Crc8(int poly, int init, int xorOut) {
        this.poly = poly;
        this.init = init;
        this.xorOut = xorOut;
    }
}
