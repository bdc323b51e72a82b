package app.codec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util2.MathUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Static encoders. The Unsigned and Signed variants check the range and throw
 * IllegalArgumentException; the plain variants keep only the low bits without checking.
 */
public class ByteWriter {

    public static final int BYTE_MIN = -128;
    public static final int BYTE_MAX = 127;

    public static final int SHORT_MIN = -32768;
    public static final int SHORT_MAX = 32767;

    public static final long INT_MAX = 2_147_483_647L;
    public static final long INT_MIN = -2_147_483_648L;

    @NonNull
    public static byte[] toLittleEndianUnsigned24(int value) {

        if (value < 0 || value > 0xFFFFFF) {
            throw new IllegalArgumentException("" + value);
        }

        return ByteWriter.toLittleEndian24(value);
    }

    @NonNull
    public static byte[] toBigEndianUnsigned32(long seconds) {

        // Accepts any unsigned 32-bit value despite the parameter name.
        if (seconds < 0 || seconds > 0xFFFFFFFFL) {
            throw new IllegalArgumentException("" + seconds);
        }

        return ByteWriter.toBigEndian32(seconds);
    }

    /**
     * Returns a four-element array to represent unsigned long value
     * in little endian byte order.
     *
     * @param value the value to convert (between 0 and 0xFFFFFFFF)
     * @return the 4-byte array containing the little endian representation
     */
    @NonNull
    public static byte[] toLittleEndianUnsigned32(long value) {

        if (value < 0 || value > 0xFFFFFFFFL) {
            throw new IllegalArgumentException("Value must be between 0 & 0xFFFFFFFF " + value);
        }

        return toLittleEndian32(value);
    }

    @NonNull
    public static byte[] toLittleEndianUnsigned48(long value) {

        // 0xFFFFFFFFFFFF is the largest value six bytes hold.
        if (value < 0 || value > 0xFFFFFFFFFFFFL) {
            throw new IllegalArgumentException("Value must be between 0 & 0xFFFFFFFFFFFF " + value);
        }

        return toLittleEndian48(value);
    }

    @NonNull
    public static byte[] toUnsignedByte(int value) {

        if (value < 0 || value > 255) {
            throw new IllegalArgumentException("Value must be between 0 & 0xFF " + value);
        }

        return toByte(value);
    }

    @NonNull
    public static byte[] toSignedByte(int value) {

        if (value < BYTE_MIN || value > BYTE_MAX) {
            throw new IllegalArgumentException("Value must be between -128 & 127 " + value);
        }

        return toByte(value);
    }

    /**
     * Returns the given UUID as a series of bytes.
     *
     * @param uuid uuid to convert to bytes
     * @return bytes representing given uuid
     */
    @NonNull
    public static byte[] uuidToBytes(@NonNull UUID uuid) {
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        // ByteBuffer defaults to big endian, so the 16 bytes follow the hex digits of
        // uuid.toString() in order.
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        return bb.array();
    }

    public static int withBitSet(int target, int bit, boolean newValue) {

        // Limited to bits 0 to 7 even though target is an int.
        if (bit < 0 || bit > 7) {
            throw new IllegalArgumentException("" + bit);
        }

        if (newValue) {
            return target | (1 << bit);
        }

        return target & ~(1 << bit);
    }

    public static void setBit(@NonNull byte[] target, int bit, boolean newValue) {
        // Same numbering as ByteUtils.getBit: bit 10 sets 0x04 in target[1]. An index past the
        // array throws.
        int idx = bit / 8;
        int remainder = bit % 8;
        if (newValue) {
            target[idx] = (byte) ((1 << remainder) | target[idx]);
        } else {
            // The sign extension of target[idx] is dropped again by the byte cast.
            target[idx] = (byte) (~(1 << remainder) & target[idx]);
        }
    }

    /**
     * Converts the given float to an array of bytes in little endian order.
     *
     * @param value the value to convert
     * @return the byte array representing the given float
     */
    @NonNull
    public static byte[] floatToBytesLE(float value) {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.putFloat(value).array();
    }

    /**
     * Calculates the aggregate bitwise or for the given bytes.
     *
     * @param data   array of bytes to combine
     * @param zeroth whether the last byte (index = length - 1) is included or not.
     * @return a byte representing the or'd together values
     */
    public static int orBytes(@NonNull byte[] data, boolean zeroth) {

        int result = 0;

        for (int ii = 0; ii < data.length; ii++) {
            // With zeroth false the last element is skipped; an empty array, or a single element
            // that is skipped, gives 0.
            if (ii == data.length - 1 && !zeroth) {
                continue;
            }
            result |= data[ii];
        }

        return result;
    }

    /**
     * Casts the given int to something that can be represented in 16 bits.
     *
     * @param value desired value o clamp
     * @return clamped value
     */
    public static int clampShort(int value) {
        // Clamps rather than throws, so 40000 becomes 32767 and -40000 becomes -32768.
        return MathUtils.clampInt(value, SHORT_MIN, SHORT_MAX);
    }

    /**
     * Casts the given long to something that can be represented in 32 bits.
     *
     * @param value desired value to clamp
     * @return clamped value
     */
    public static long clampInt32(long value) {
        return MathUtils.clampLong(value, INT_MIN, INT_MAX);
    }

    public static int clampByte(int value) {
        return MathUtils.clampInt(value, BYTE_MIN, BYTE_MAX);
    }

    /**
     * Clamps the given int to an unsigned short value.
     */
    public static int clampUnsignedShort(int value) {
        return MathUtils.clampInt(value, 0, 0xFFFF);
    }

    public static long clampUnsignedInt32(long value) {
        return MathUtils.clampLong(value, 0L, 0xFFFF_FFFFL);
    }

    public static int clampUnsignedByte(int value) {
        return MathUtils.clampInt(value, 0, 255);
    }

    /**
     * Parses a mac address into an array of bytes.
     */
    @Nullable
    public static byte[] parseMacAddress(@NonNull String address) {

        try {

            // Exactly six colon-separated hex tokens are required, as in "AA:BB:CC:DD:EE:FF"; any
            // other count or a parse failure returns null.
            String[] tokens = address.split(":");

            if (tokens.length != 6) {
                return null;
            }

            byte[] result = new byte[tokens.length];

            for (int ii = 0; ii < tokens.length; ii++) {
                // byteValue keeps the low 8 bits, so "FF" is stored as (byte) -1.
                result[ii] = Integer.valueOf(Integer.parseInt(tokens[ii], 16)).byteValue();
            }

            return result;

        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * Converts the given value into two bytes (big endian).
     *
     * @param value integer to convert
     * @return byte array containing big endian result
     */
    @NonNull
    public static byte[] toBigEndianSigned16(int value) {
        // Negative values come out as two's complement, so -1 gives {0xFF, 0xFF}.
        if (value < SHORT_MIN || value > SHORT_MAX) {
            throw new IllegalArgumentException("" + value);
        }
        return toBigEndian16(value);
    }

    /**
     * Converts the given value into two bytes (little endian).
     *
     * @param value integer to convert
     * @return byte array containing little endian result
     */
    @NonNull
    public static byte[] toLittleEndianSigned16(int value) {
        if (value < SHORT_MIN || value > SHORT_MAX) {
            throw new IllegalArgumentException("" + value);
        }
        return toLittleEndian16(value);
    }

    @NonNull
    public static byte[] toBigEndianSigned32(long seconds) {
        if (seconds < INT_MIN || seconds > INT_MAX) {
            throw new IllegalArgumentException("" + seconds);
        }
        return toBigEndian32(seconds);
    }

    @NonNull
    public static byte[] toLittleEndianSigned32(long seconds) {
        if (seconds < INT_MIN || seconds > INT_MAX) {
            throw new IllegalArgumentException("" + seconds);
        }
        return toLittleEndian32(seconds);
    }

    @NonNull
    public static byte[] toLittleEndian64(long value) {
        // Every long fits in eight bytes, so no range check is needed.
        return ByteWriter.toLittleEndian64Bytes(value);
    }

    @NonNull
    public static byte[] toBigEndianUnsigned16(int value) {

        if (value < 0 || value > 65535) {
            throw new IllegalArgumentException("" + value);
        }
        return toBigEndian16(value);
    }

    @NonNull
    public static byte[] toLittleEndianUnsigned16(int value) {

        if (value < 0 || value > 65535) {
            throw new IllegalArgumentException("" + value);
        }

        return toLittleEndian16(value);
    }

    @NonNull
    public static byte[] toBigEndian16(int value) {
        byte[] bytes = new byte[2];
        // No range check: bits above 16 are dropped, so 0x12345 gives {0x23, 0x45}.
        bytes[0] = (byte) (value >> 8);
        bytes[1] = (byte) (value >> 0);
        return bytes;
    }

    @NonNull
    public static byte[] toLittleEndian16(int value) {
        byte[] bytes = new byte[2];
        bytes[0] = (byte) (value >> 0);
        bytes[1] = (byte) (value >> 8);
        return bytes;
    }

    @NonNull
    public static byte[] toLittleEndian24(int value) {
        byte[] bytes = new byte[3];
        bytes[0] = (byte) (value >> 0);
        bytes[1] = (byte) (value >> 8);
        bytes[2] = (byte) (value >> 16);
        return bytes;
    }

    @NonNull
    public static byte[] toBigEndian32(long value) {
        byte[] bytes = new byte[4];
        // Works for both ranges: 0xFFFFFFFFL and -1 both give four 0xFF bytes.
        bytes[0] = (byte) (value >> 24);
        bytes[1] = (byte) (value >> 16);
        bytes[2] = (byte) (value >> 8);
        bytes[3] = (byte) (value >> 0);
        return bytes;
    }

    @NonNull
    public static byte[] toLittleEndian32(long value) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (value >> 0);
        bytes[1] = (byte) (value >> 8);
        bytes[2] = (byte) (value >> 16);
        bytes[3] = (byte) (value >> 24);
        return bytes;
    }

    @NonNull
    public static byte[] toLittleEndian48(long value) {
        byte[] bytes = new byte[6];
        bytes[0] = (byte) (value >> 0);
        bytes[1] = (byte) (value >> 8);
        bytes[2] = (byte) (value >> 16);
        bytes[3] = (byte) (value >> 24);
        bytes[4] = (byte) (value >> 32);
        bytes[5] = (byte) (value >> 40);
        return bytes;
    }

    /**
     * Returns a eight-element array to represent long value
     * in little endian byte order.
     *
     * @param l the value to convert
     * @return the 8-byte array containing the little endian representation
     */
    @NonNull
    private static byte[] toLittleEndian64Bytes(long l) {
        byte[] result = new byte[8];
        result[0] = (byte) (l & 0xff);
        result[1] = (byte) ((l >> 8) & 0xff);
        result[2] = (byte) ((l >> 16) & 0xff);
        result[3] = (byte) ((l >> 24) & 0xff);
        result[4] = (byte) ((l >> 32) & 0xff);
        result[5] = (byte) ((l >> 40) & 0xff);
        result[6] = (byte) ((l >> 48) & 0xff);
        result[7] = (byte) ((l >> 56) & 0xff);
        return result;
    }

    @NonNull
    public static byte[] toByte(int value) {

        byte[] array = new byte[1];

        // Keeps only the low 8 bits: 255 becomes (byte) -1 and 256 becomes 0.
        array[0] = (byte) value;

        return array;
    }
}
