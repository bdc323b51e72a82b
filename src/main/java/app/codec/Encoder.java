/*
 * Builds a binary message in an in-memory byte buffer: each write method appends its value's
 * encoding at the end, so the order of calls fixes the layout a reader must follow. Integer, flag,
 * float and timestamp writers turn values into bytes through ByteWriter helpers and end in a few
 * methods that write to the buffer. The scaled variants first pass the value through a ByteWriter
 * clamp method. Strings get either a one-byte length prefix or a zero terminator, and collections
 * get a count. toByteArray and size read what has been written so far, and writeOrOfBytes appends
 * a byte computed from it.
 */
package app.codec;

import androidx.annotation.NonNull;

import app.log.PrefixLogger;
import app.units.TimeInstant;
import app.units.TimePeriod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;

public class Encoder {
    /**
     * Holds every byte written so far and only grows, because no method here resets or removes
     * bytes.
     */
    @NonNull
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    /**
     * Writes the element count through writeUInt16, then each element the same way, and returns
     * this so calls can be chained. An empty collection writes only the count.
     */
    @NonNull
    public Encoder writeSizedIntCollection(@NonNull final Collection<Integer> args) {
        this.writeUInt16(args.size());
        return this.writeIntElements(args);
    }

    public void writeUInt24(final int arg) {
        try {
            buffer.write(ByteWriter.toLittleEndianUnsigned24(arg));
        } catch (final IOException e) {
            e.printStackTrace();
            throw new AssertionError();
        }
    }

    public void writeUInt32(final long arg) {
        try {
            buffer.write(ByteWriter.toLittleEndianUnsigned32(arg));
        } catch (final IOException e) {
            e.printStackTrace();
            throw new AssertionError();
        }
    }

    /**
     * Runs the value through ByteWriter.clampUnsignedInt32 before writing it; the other
     * writeScaled methods follow the same clamp-then-write pattern at their own width.
     */
    public void writeScaledUInt32(final long value) {
        this.writeUInt32(ByteWriter.clampUnsignedInt32(value));
    }

    public void writeUInt48(final long value) {
        try {
            this.buffer.write(ByteWriter.toLittleEndianUnsigned48(value));
        } catch (final IOException e) {
            e.printStackTrace();
            throw new AssertionError();
        }
    }

    public void writeUInt8(final int arg) {
        try {
            buffer.write(ByteWriter.toUnsignedByte(arg));
        } catch (final IOException e) {
            e.printStackTrace();
            throw new AssertionError();
        }
    }

    /**
     * Same as writeUInt8: one byte, 0 to 0xFF.
     */
    public void writeUnsignedByte(final int arg) {
        this.writeUInt8(arg);
    }

    /**
     * Same as writeUInt16: two bytes, little endian, 0 to 0xFFFF.
     */
    public void writeUnsignedShort(final int arg) {
        this.writeUInt16(arg);
    }

    public void writeScaledUInt8(final int value) {
        this.writeUInt8(ByteWriter.clampUnsignedByte(value));
    }

    public void writeBoolean(final boolean arg) {
        int value = 0;
        // true becomes 1 and false becomes 0, so one flag takes a whole byte; writeBooleanFlags
        // packs eight flags into one.
        if (arg) value = 1;
        this.writeUInt8(value);
    }

    public void writeBytes(@NonNull final byte[] args) {
        try {
            this.buffer.write(args);
        } catch (final IOException e) {
            e.printStackTrace();
            throw new AssertionError();
        }
    }

    public void writeDouble(final double arg) {
        // Double.doubleToLongBits collapses every NaN into one canonical bit pattern, so all NaNs
        // encode to the same eight bytes.
        this.writeLongBits(Double.doubleToLongBits(arg));
    }

    /**
     * Packs eight flags into one value, with b0 at bit index 0 and b7 at bit index 7, then writes
     * it through writeUInt8. Reordering the parameters changes which bit each flag lands in.
     */
    public void writeBooleanFlags(final boolean b0, final boolean b1, final boolean b2, final boolean b3, final boolean b4, final boolean b5, final boolean b6, final boolean b7) {
        int data = 0;
        data = ByteWriter.withBitSet(data, 0, b0);
        data = ByteWriter.withBitSet(data, 1, b1);
        data = ByteWriter.withBitSet(data, 2, b2);
        data = ByteWriter.withBitSet(data, 3, b3);
        data = ByteWriter.withBitSet(data, 4, b4);
        data = ByteWriter.withBitSet(data, 5, b5);
        data = ByteWriter.withBitSet(data, 6, b6);
        data = ByteWriter.withBitSet(data, 7, b7);
        this.writeUInt8(data);
    }

    public void writeFloat(final float arg) {
        this.writeBytes(ByteWriter.floatToBytesLE(arg));
    }

    public void writeByte(final int i) {
        this.writeUInt8(i);
    }

    /**
     * Passes the whole buffer as it stands to ByteWriter.orBytes, so the appended byte depends on
     * every earlier write and must come after the bytes it is meant to cover; later writes are not
     * part of it.
     */
    public void writeOrOfBytes() {
        this.writeUInt8(ByteWriter.orBytes(this.toByteArray(), true));
    }

    public void writeSInt8(final int arg) {
        try {
            buffer.write(ByteWriter.toSignedByte(arg));
        } catch (final IOException e) {
            e.printStackTrace();
            throw new AssertionError();
        }
    }

    public int size() {
        return this.buffer.size();
    }

    public void writeLong(final long value) {
        this.writeLongBits(value);
    }

    public void writeSInt16(final int arg) {
        try {
            buffer.write(ByteWriter.toLittleEndianSigned16(arg));
        } catch (final IOException e) {
            e.printStackTrace();
            throw new AssertionError();
        }
    }

    public void writeScaledSInt16(final int value) {
        this.writeSInt16(ByteWriter.clampShort(value));
    }

    public void writeSInt32(final long value) {
        try {
            this.buffer.write(ByteWriter.toLittleEndianSigned32(value));
        } catch (final IOException e) {
            e.printStackTrace();
            throw new AssertionError();
        }
    }

    public void writeScaledSInt32(final long value) {
        this.writeSInt32(ByteWriter.clampInt32(value));
    }

    public void writeLongBits(final long arg) {
        try {
            this.buffer.write(ByteWriter.toLittleEndian64(arg));
        } catch (final IOException e) {
            e.printStackTrace();
            throw new AssertionError();
        }
    }

    public void writeScaledSInt8(final int value) {
        this.writeSInt8(ByteWriter.clampByte(value));
    }

    public void writeString(@NonNull final String arg) {
        // The limit counts UTF-16 chars, while the prefix written next is the byte count from
        // getBytes(), which uses the platform default charset.
        if (arg.length() > 255) {
            throw new IllegalArgumentException("Max string len is 255");
        }
        final byte[] bytes = arg.getBytes();
        this.writeUInt8(bytes.length);
        try {
            buffer.write(bytes);
        } catch (final IOException e) {
            e.printStackTrace();
            throw new AssertionError();
        }
    }

    /**
     * Writes the string's bytes with no length prefix, then one 0 byte as terminator, so a reader
     * finds the end by scanning for that zero.
     */
    public void writeCString(@NonNull final String args) {
        this.writeBytes(args.getBytes());
        this.writeUInt8(0);
    }

    /**
     * Keeps full epoch milliseconds in six bytes, whereas writeTimestampSeconds keeps whole
     * seconds in four.
     */
    public void writeTimestamp(@NonNull final TimeInstant arg) {
        this.writeUInt48(arg.getEpochMillis());
    }

    public void writeTimestampSeconds(@NonNull final TimeInstant arg) {
        this.writeEpochSeconds(arg.getEpochMillis());
    }

    @Override
    public String toString() {
        return "Encoder [" + this.buffer.size() + "]";
    }

    public void writeEpochSeconds(long arg) {
        // Math.floor rounds toward negative infinity: 1999 ms gives 1 s, and -1 ms gives -1 s
        // rather than 0.
        final long argSeconds = (long) Math.floor((double) arg / 1000.d);
        // larger than an unsigned 32-bit value: written as 0
        if (argSeconds > 4294967295L) {
            PrefixLogger.logStatic("Cannot encode dates after 21060702_0628 (UTC): " + arg);
            this.writeUInt32(0L);
        } else {
            this.writeUInt32(argSeconds);
        }
    }

    public void writeDuration(@NonNull final TimePeriod arg) {
        // Rounds down to whole seconds, so a 90.7 second period is written as 90; 0xFFFFFF is
        // 16777215 seconds, and anything above that throws instead of being written.
        final long tenthsOfSecond = (long) Math.floor(arg.toSeconds());
        if (tenthsOfSecond > 0xFFFFFF) {
            throw new AssertionError("Cannot encode times greater than 0xFFFFFF seconds: " + arg);
        }
        this.writeUInt24((int) tenthsOfSecond);
    }

    @NonNull
    public byte[] toByteArray() {
        return this.buffer.toByteArray();
    }

    public void writeUInt16(final int arg) {
        try {
            buffer.write(ByteWriter.toLittleEndianUnsigned16(arg));
        } catch (final IOException e) {
            e.printStackTrace();
            throw new AssertionError();
        }
    }

    public void writeScaledUInt16(final int value) {
        this.writeUInt16(ByteWriter.clampUnsignedShort(value));
    }

    @NonNull
    public Encoder writeIntElements(@NonNull final Collection<Integer> args) {
        // Each element is unboxed into the int loop variable, so a null element throws
        // NullPointerException partway through, after earlier elements are already in the buffer.
        for (final int arg : args) {
            this.writeUInt16(arg);
        }
        return this;
    }
}
