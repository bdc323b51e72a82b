/*
 * Decodes compact sensor payloads into floats between -1 and 1, where each field is a sign bit
 * followed by a magnitude. unpackPacked reads 7-bit fields laid end to end across 8-bit values,
 * unpackNibbles reads 4-bit fields, and angle and magnitude turn an x, y pair into polar form.
 */
package sensor.codec;

import androidx.annotation.NonNull;

public class SensorDataUnpacker {

    /**
     * Bit 6 is the sign and the low six bits are the magnitude, so 70 gives -6/63 ≈ -0.095, 63
     * gives 1.0, and 64 gives 0.
     */
    static float scale63(int i) {
        return ((i > 63 ? -1 * (i & 0x3f): i) / 63f);
    }

    /**
     * Eleven input values hold 88 bits, which are read as twelve 7-bit fields from the high bit
     * down. Each branch joins the leftover low bits of the previous value with the top bits of the
     * current one. Index 6 ends a 56-bit group, so it also yields its own low seven bits. Shorter
     * input leaves trailing zeros in the result.
     */
    @NonNull
    static float[] unpackPacked(@NonNull short[] pack) {
        float[] unpack = new float[12];
        for (int i = 0, idx = 0; i < pack.length; i++) {
            if (i == 0 || i == 7) {
                unpack[idx++] = scale63((pack[i] & 0xFE) >> 1);
            } else if (i == 1 || i == 8) {
                byte by = (byte) ((1 & pack[i - 1]) << 6);
                by |= (byte) ((pack[i] & 0xFC) >> 2);
                unpack[idx++] = scale63(by);
            } else if (i == 2 || i == 9) {
                byte by = (byte) ((3 & pack[i - 1]) << 5);
                by |= (byte) ((pack[i] & 0xF8) >> 3);
                unpack[idx++] = scale63(by);
            } else if (i == 3 || i == 10) {
                byte by = (byte) ((7 & pack[i - 1]) << 4);
                by |= (byte) ((pack[i] & 0xF0) >> 4);
                unpack[idx++] = scale63(by);
            } else if (i == 4) {
                byte by = (byte) ((15 & pack[i - 1]) << 3);
                by |= (byte) ((pack[i] & 0xE0) >> 5);
                unpack[idx++] = scale63(by);
            } else if (i == 5) {
                byte by = (byte) ((31 & pack[i - 1]) << 2);
                by |= (byte) ((pack[i] & 0xC0) >> 6);
                unpack[idx++] = scale63(by);
            } else {
                byte by = (byte) ((63 & pack[i - 1]) << 1);
                by |= (byte) ((pack[i] & 0x80) >> 7);
                unpack[idx++] = scale63(by);
                unpack[idx++] = scale63(pack[i] & 0x7F);
            }
        }
        return unpack;
    }

    /**
     * The same sign-and-magnitude scheme applied to a 4-bit field: 9 gives -1/7, 7 gives 1.0, and
     * 8 gives 0.
     */
    static float scale7(int i) {
        return ((i > 7 ? -1 * (i & 0x7): i) / (float) 7);
    }

    /**
     * Reads the first six values, and each one yields its high nibble then its low nibble, for
     * twelve outputs.
     */
    @NonNull
    static float[] unpackNibbles(@NonNull short[] input) {
        return new float[]{ scale7((input[0] & 0xF0) >> 4),
                scale7(input[0] & 0xF),
                scale7((input[1] & 0xF0) >> 4),
                scale7(input[1] & 0xF),
                scale7((input[2] & 0xF0) >> 4),
                scale7(input[2] & 0xF),
                scale7((input[3] & 0xF0) >> 4),
                scale7(input[3] & 0xF),
                scale7((input[4] & 0xF0) >> 4),
                scale7(input[4] & 0xF),
                scale7((input[5] & 0xF0) >> 4),
                scale7(input[5] & 0xF)
        };
    }

    /**
     * Returns radians in the range -π to π, measured from the positive x axis.
     */
    static double angle(double y, double x) {
        return Math.atan2(y, x);
    }

    static double magnitude(double x, double y) {
        return Math.sqrt(x * x + y * y);
    }

}
