// Stand-in for the ANT radio SDK's MessageUtils (not served; the phone has no ANT radio): reads numbers and bit fields from ANT message bytes.
package com.dsi.ant.message;

/** Reads numbers and bit fields from ANT message bytes. */
public final class MessageUtils {

    private MessageUtils() {
    }

    /** The unsigned little-endian number in length bytes from offset. */
    public static long numberFromBytes(byte[] data, int offset, int length) {
        long value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    /** The bits of value under mask, shifted down by shift. */
    public static int h(int value, int mask, int shift) {
        return (value & mask) >> shift;
    }

    /** True for any value but 0. */
    public static boolean b(int value) {
        return value != 0;
    }
}
