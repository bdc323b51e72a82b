/*
 * Static helpers that turn raw bytes into numbers, bits and text, and compute a CRC16 through
 * Crc16. Unsigned decoders mask each byte with 0xFF and OR the bytes together, shifted into
 * little-endian order. Signed decoders reverse the bytes into big-endian order so BigInteger reads
 * them as two's complement, which sign-extends from the last input byte. Bit helpers number bits
 * from the least significant bit of byte 0 upward.
 */
package app.codec;

import androidx.annotation.NonNull;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteUtils {

    /**
     * Each BIT_n constant equals 1 << n, for n from 0 to 15.
     */
    public static final int BIT_0 = 0b00000000_00000000_00000000_00000001;
    public static final int BIT_1 = 0b00000000_00000000_00000000_00000010;
    public static final int BIT_2 = 0b00000000_00000000_00000000_00000100;
    public static final int BIT_3 = 0b00000000_00000000_00000000_00001000;
    public static final int BIT_4 = 0b00000000_00000000_00000000_00010000;
    public static final int BIT_5 = 0b00000000_00000000_00000000_00100000;
    public static final int BIT_6 = 0b00000000_00000000_00000000_01000000;
    public static final int BIT_7 = 0b00000000_00000000_00000000_10000000;
    public static final int BIT_8 = 0b00000000_00000000_00000001_00000000;
    public static final int BIT_9 = 0b00000000_00000000_00000010_00000000;
    public static final int BIT_10 = 0b00000000_00000000_00000100_00000000;
    public static final int BIT_11 = 0b00000000_00000000_00001000_00000000;
    public static final int BIT_12 = 0b00000000_00000000_00010000_00000000;
    public static final int BIT_13 = 0b00000000_00000000_00100000_00000000;
    public static final int BIT_14 = 0b00000000_00000000_01000000_00000000;
    public static final int BIT_15 = 0b00000000_00000000_10000000_00000000;

    public static boolean testBit(int target, int bit) {

        // Only bits 0 to 7 are accepted, so the mask is at most 0x80 and the AND below is never
        // negative; that makes the > 0 test the same as a non-zero test.
        if (bit < 0 || bit > 7) {
            throw new IllegalArgumentException("" + bit);
        }

        return (target & 1 << bit) > 0;
    }

    public static boolean getBit(@NonNull byte[] array, int bit) {
        // Bit 10 maps to byte 1, bit 2.
        int idx = bit / 8;
        int remainder = bit % 8;
        return testBit(array[idx], remainder);
    }

    public static int crc16(@NonNull byte[] data) {
        return new Crc16().update(data).getCrc();
    }

    @NonNull
    public static boolean[] bytesToBitArray(@NonNull byte[] data) {

        // Index i * 8 + k holds bit k of byte i, so 0x05 gives true, false, true, false, then four
        // falses.
        boolean[] result = new boolean[data.length * 8];
        int num = 0;

        for (byte b : data) {
            result[num++] = (b & 0x01) > 0;
            result[num++] = (b & 0x02) > 0;
            result[num++] = (b & 0x04) > 0;
            result[num++] = (b & 0x08) > 0;
            result[num++] = (b & 0x10) > 0;
            result[num++] = (b & 0x20) > 0;
            result[num++] = (b & 0x40) > 0;
            result[num++] = (b & 0x80) > 0;
        }

        return result;
    }

    public static float floatFromBytesLE(byte b0, byte b1, byte b2, byte b3) {
        byte[] bytes = new byte[]{b0, b1, b2, b3};
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        // ByteBuffer starts in big-endian order, so the order must be set before getFloat.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getFloat();
    }

    public static float floatFromBytes(@NonNull byte[] bytes) {

        if (bytes.length != 4) {
            throw new AssertionError("input must be 4 bytes: " + bytes.length);
        }

        return floatFromBytesLE(bytes[0], bytes[1], bytes[2], bytes[3]);
    }

    @NonNull
    public static String toHexString(@NonNull byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (byte x : data) {
            if (builder.length() > 0) {
                builder.append(':');
            }
            // For a byte, %02x prints the unsigned value, so {0x0A, -1} becomes "0a:ff".
            builder.append(String.format("%02x", x));
        }
        return builder.toString();
    }

    public static byte firstByte(@NonNull byte[] bytes) {
        return bytes[0];
    }

    public static int unsignedShortLE(byte b0, byte b1) {
        return (unsignedByte(b0)) | (unsignedByte(b1) << 8);
    }

    public static int unsignedInt24LE(byte b0, byte b1, byte b2) {
        return unsignedByte(b0) | unsignedByte(b1) << 8 | unsignedByte(b2) << 16;
    }

    public static long unsignedInt32LE(byte b0, byte b1, byte b2, byte b3) {
        // The top byte is widened to long before the shift; an int shift of 0x80 by 24 would go
        // negative and sign-extend, turning 00 00 00 80 into a negative number instead of
        // 2147483648.
        return unsignedByte(b0) | unsignedByte(b1) << 8 | unsignedByte(b2) << 16 | ((long) unsignedByte(b3)) << 24;
    }

    public static long unsignedInt48LE(byte b0, byte b1, byte b2, byte b3, byte b4, byte b5) {
        return unsignedByte(b0) | unsignedByte(b1) << 8 | unsignedByte(b2) << 16
                | ((long) unsignedByte(b3)) << 24 | ((long) unsignedByte(b4)) << 32
                | ((long) unsignedByte(b5)) << 40;
    }

    public static int signedShortFromBytes(byte b0, byte b1) {
        // The argument array lists b1 before b0, so b0 = 0xFE and b1 = 0xFF become {FF, FE}, which
        // decodes to -2.
        return new BigInteger(new byte[]{b1, b0}).intValue();
    }

    public static int signedInt24FromBytes(byte b0, byte b1, byte b2) {
        return new BigInteger(new byte[]{b2, b1, b0}).intValue();
    }

    public static int signedIntFromBytes(byte b0, byte b1, byte b2, byte b3) {
        return new BigInteger(new byte[]{b3, b2, b1, b0}).intValue();
    }

    public static long signedLongFromBytes(byte b0, byte b1, byte b2, byte b3, byte b4, byte b5, byte b6, byte b7) {
        return new BigInteger(new byte[]{b7, b6, b5, b4, b3, b2, b1, b0}).longValue();
    }

    public static int signedByteValue(byte b) {
        return new BigInteger(new byte[]{b}).intValue();
    }

    public static boolean hasFlag(int target, int flag) {
        return (target & flag) > 0;
    }

    public static int unsignedByte(byte b) {
        return b & 0xFF;
    }

    /**
     * Extracts out some range of bits from the given array of bytes.
     * (first bit = 0).
     *
     * @param data      bytes to copy bits from
     * @param bitOffset position of first bit to pull (first bit = 0)
     * @param numBits   number of bits to pull
     * @return long value representing the bits
     */
    public static long extractBits(@NonNull byte[] data, int bitOffset, int numBits) {

        // The first byte's bits are gathered at their own positions and then shifted right by
        // bitOffset % 8. Later bytes are shifted left by how far their start lies past bitOffset.
        // endingByte rounds up, so a partial last byte is still visited.
        int startingByte = bitOffset / 8;
        int endingByte = (bitOffset + numBits + 7) / 8;
        int bitIndex = startingByte * 8;
        int desiredEndingBit = bitOffset + numBits;
        int shiftRight = bitOffset % 8;
        int shiftLeft = 0;
        long result = 0;

        for (int ii = startingByte; ii < endingByte; ii++) {

            byte current = data[ii];
            int mask = 0x1;

            // Deal with unaligned chunks of bits from the beginning
            // of the given bytes.
            if (bitIndex > bitOffset) {
                shiftLeft = bitIndex - bitOffset;
            }

            // Masks 0x01 through 0x80 cover the eight bits. Since mask is at most 0x80, current &
            // mask is never negative, even for sign-extended bytes.
            while (mask < 0xFF) {

                if (bitIndex >= bitOffset) {
                    result += ((long) (current & mask)) << shiftLeft;
                }

                // Are we past the end of the bits we care about?
                if (++bitIndex >= desiredEndingBit) {
                    break;
                }

                mask <<= 1;
            }

            // Continuing the example, 20 >>> 2 gives 5 (0b101). shiftRight is then cleared so
            // later bytes are not shifted again.
            result >>>= shiftRight;
            shiftRight = 0;
        }

        return result;
    }
}
