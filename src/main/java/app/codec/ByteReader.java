package app.codec;

import androidx.annotation.NonNull;

import app.log.Log2;
import app.units.TimeInstant;
import app.units.TimePeriod;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Reads little-endian values in sequence from a byte array, advancing the position by each value's
 * width. When a read runs off the end it throws, but the position has already moved past the bytes
 * it consumed.
 */
public class ByteReader {

    private static final String TAG = "Decoder";
    /**
     * Shared by every instance and never decremented, so it counts constructions rather than live
     * readers. Every 100th construction logs a warning.
     */
    private static final AtomicLong INSTANCE_COUNTER = new AtomicLong(0L);

    private int position = 0;

    @NonNull
    private byte[] data;

    public ByteReader(@NonNull byte[] data) {
        this.data = data;
        long numInstances = INSTANCE_COUNTER.incrementAndGet();
        if (numInstances % 100 == 0) {
            Log2.warn(TAG, TAG, numInstances, "instances");
        }
    }

    @NonNull
    public static boolean[] bytesToBits(@NonNull byte[] data) {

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

    /**
     * Reads a 4-byte unsigned integer as epoch seconds.
     *
     * @return time instant of UTC epoch seconds
     */
    @NonNull
    public TimeInstant readUnsignedInt32Value() {
        long seconds = readUnsignedInt32();
        return TimeInstant.ofSeconds(seconds);
    }

    /**
     * Reads a 4-byte unsigned integer representing seconds as a value of
     * milliseconds.
     *
     * @return milliseconds
     */
    public long readSecondsAsMillis() {
        long seconds = readUnsignedInt32();
        // Even 0xFFFFFFFF seconds times 1000 is about 4.3e12, which fits in a long.
        return seconds * 1000L;
    }

    @NonNull
    public TimePeriod readUnsignedInt24Value() {
        int seconds = readUnsignedInt24();
        return TimePeriod.ofSeconds(seconds);
    }

    /**
     * Reads a 16-bit unsigned value assumes LE byte order.
     *
     * @return integer as positive int
     */
    public int readUnsignedShort() {
        byte[] src = this.data;
        // Java evaluates arguments left to right, so the first byte read becomes the low byte;
        // every multi-byte read below relies on this.
        return ByteUtils.unsignedShortLE(src[position++], src[position++]);
    }

    @NonNull
    public List<Integer> readShortList(int numToRead) {

        List<Integer> result = new ArrayList<>();

        for (int ii = 0; ii < numToRead; ii++) {
            result.add(readUnsignedShort());
        }

        return result;
    }

    /**
     * Reads a list of unsigned shorts preceded by a 16-bit count.
     *
     * @return list of read values
     */
    @NonNull
    public List<Integer> readCountedShortList() {
        // The 16-bit count is consumed first. A count of 0 gives an empty list; at most 65535
        // values, two bytes each, follow.
        return readShortList(readUnsignedShort());
    }

    /**
     * Reads a 24-bit unsigned nteger.
     *
     * @return int value as a positive int
     */
    public int readUnsignedInt24() {
        byte[] src = this.data;
        return ByteUtils.unsignedInt24LE(src[position++], src[position++], src[position++]);
    }

    /**
     * Reads a 32-bit unsigned value.
     *
     * @return int value as a long
     */
    public long readUnsignedInt32() {
        byte[] src = this.data;
        return ByteUtils.unsignedInt32LE(src[position++], src[position++], src[position++], src[position++]);
    }

    /**
     * Reads a 48-bit unsigned value.
     *
     * @return int value as a long
     */
    public long readUnsignedInt48() {
        byte[] src = this.data;
        return ByteUtils.unsignedInt48LE(src[position++], src[position++], src[position++],
                src[position++], src[position++], src[position++]);
    }

    /**
     * Reads a 8-bit unsigned value as an int.
     *
     * @return int value as a positive int
     */
    public int readUnsignedByte() {
        return ByteUtils.unsignedByte(data[position++]);
    }

    @NonNull
    public String asString() {
        // Decodes the whole array, ignoring the position, with the platform default charset.
        return new String(this.data);
    }

    /**
     * Reads a single byte and returns whether it equals one.
     *
     * @return byte as boolean
     */
    public boolean readBoolean() {
        // Any value other than 1, such as 2 or 0xFF, reads as false.
        return readUnsignedByte() == 1;
    }

    @NonNull
    public byte[] readBytes(int length) {

        if (length < 0) {
            throw new IllegalArgumentException("Invalid length " + length);
        }

        // Arrays.copyOfRange pads with zeros past the end of the data. An over-long read therefore
        // yields zero bytes and leaves the position beyond data.length.
        byte[] result = Arrays.copyOfRange(data, position, position + length);
        position += length;
        return result;
    }

    /**
     * Copies the data from the second byte on.
     *
     * @return new array containing copied data
     */
    @Deprecated
    public byte[] bytesAfterFirst() {
        // Ignores and does not move the position.
        return Arrays.copyOfRange(data, 1, data.length);
    }

    @NonNull
    public byte[] copyRange(int start, int size) {
        // Independent of the position, which it does not advance.
        return Arrays.copyOfRange(data, start, start + size);
    }

    @NonNull
    public byte[] readRemainingBytes() {
        return Arrays.copyOfRange(data, position, data.length);
    }

    /**
     * Gets the data underlying this bytebuffer.
     *
     * @return data without bounds checking
     */
    @Deprecated
    @NonNull
    public byte[] getData() {
        // Returns the backing array itself, so writes to it change what later reads see.
        return this.data;
    }

    /**
     * Decodes a double (8 bytes).
     *
     * @return decoded value as a double
     */
    public double readDouble() {
        // The eight little-endian bytes are taken as raw IEEE 754 bits.
        return Double.longBitsToDouble(readInt64());
    }

    /**
     * Returns the first byte.
     *
     * @return byte value of first byte
     */
    @Deprecated
    public byte getFirstByte() {
        return data[0];
    }

    @NonNull
    public boolean[] readBits() {
        // Consumes one byte; element i is bit i, least significant first.
        return ByteUtils.bytesToBitArray(new byte[]{(byte) readUnsignedByte()});
    }

    /**
     * Reads 4 bytes representing an IEEE 754 float value (little endian).
     *
     * @return the float value represented
     */
    public float readFloat() {
        return ByteUtils.floatFromBytes(readBytes(4));
    }

    public int expectFormat(@NonNull int... formatCodes) {
        // The code byte is consumed even on a mismatch. A mismatch only logs and the code is still
        // returned, so callers must check it; an empty list of codes always logs.
        int code = readUnsignedByte();
        boolean isOk = false;
        for (int expected : formatCodes) {
            if (code == expected) {
                isOk = true;
            }
        }
        if (!isOk) {
            Log2.error(TAG, "format unexpected format", code);
            Log2.logStackTrace();
        }
        return code;
    }

    public byte lastByte() {
        return this.data[this.data.length - 1];
    }

    public long readLongValue() {
        return readInt64();
    }

    public int getPosition() {
        return this.position;
    }

    public int remaining() {
        // Can go negative after readBytes or readNullTerminatedString has moved past the end.
        return this.data.length - this.position;
    }

    public void reset() {
        this.position = 0;
    }

    public void setData(@NonNull byte[] data) {
        this.data = data;
        // The old position referred to the old array, so it restarts at 0.
        this.position = 0;
    }

    public int readShort() {
        byte[] src = this.data;
        return ByteUtils.signedShortFromBytes(src[position++], src[position++]);
    }

    public int readInt24() {
        byte[] src = this.data;
        return ByteUtils.signedInt24FromBytes(src[position++], src[position++], src[position++]);
    }

    @Override
    public String toString() {
        return "Decoder [len=" + this.data.length + " pos=" + this.position + "]";
    }

    public int readInt32() {
        byte[] src = this.data;
        return ByteUtils.signedIntFromBytes(src[position++], src[position++], src[position++], src[position++]);
    }

    public long readInt64() {
        byte[] src = this.data;
        return ByteUtils.signedLongFromBytes(src[position++], src[position++], src[position++], src[position++],
                src[position++], src[position++], src[position++], src[position++]);
    }

    public int readSignedByte() {
        return ByteUtils.signedByteValue(this.data[position++]);
    }

    @NonNull
    public String readString() {
        // One length byte, then up to 255 bytes decoded with the platform default charset.
        int numBytes = readUnsignedByte();
        byte[] data = readBytes(numBytes);
        return new String(data);
    }

    /**
     * Reads a series of bytes up until a NULL byte.
     *
     * @return string representing read bytes
     */
    @NonNull
    public String readNullTerminatedString() {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        int index = this.position;
        // Stops at the first 0 byte or at the end of the data.
        while (index < this.data.length && this.data[index] != 0) {
            result.write(this.data[index]);
            ++index;
        }
        // The +1 skips the terminator. Without one, the position ends at data.length + 1 and
        // remaining() returns -1.
        this.position = index + 1;
        byte[] bytes = result.toByteArray();
        return new String(bytes);
    }

    @NonNull
    public TimeInstant readUnsignedInt48Value() {
        // These 48 bits are taken as milliseconds, while the 32-bit variant reads seconds.
        long millis = readUnsignedInt48();
        return TimeInstant.ofEpochMillis(millis);
    }

    /**
     * Details of a problem during decoding.
     */
    public static class DecodeException extends Exception {

        public DecodeException(String typeName, int type) {
            super("Failed to decode " + typeName + " from code " + type);
        }
    }

}
