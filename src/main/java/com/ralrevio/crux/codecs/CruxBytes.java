package com.ralrevio.crux.codecs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.CruxObject;

import java.io.ByteArrayOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Little-endian writer and reader shared by the core's codecs (prefs, display pages, device
 * messages). A decode that runs past the end throws {@link DecodeException}.
 */
public final class CruxBytes {

    private CruxBytes() {}

    /**
     * Hands encoded bytes back to a wrapper the way its encode() reads them: one Integer per byte,
     * appended under key in the response with the given id.
     */
    public static void respond(@NonNull CruxObject obj, int requestId, @Nullable String key, @NonNull byte[] bytes) {
        for (byte b : bytes) {
            obj.addCruxResponseInteger(requestId, key, b & 0xFF);
        }
    }

    public static class DecodeException extends RuntimeException {
        public DecodeException(@NonNull String msg) {
            super(msg);
        }
    }

    public static final class Writer {

        @NonNull
        private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();

        @NonNull
        public Writer u8(int v) {
            mOut.write(v & 0xFF);
            return this;
        }

        @NonNull
        public Writer bool(boolean v) {
            return u8(v ? 1 : 0);
        }

        @NonNull
        public Writer u16(int v) {
            return u8(v).u8(v >> 8);
        }

        @NonNull
        public Writer u32(long v) {
            return u16((int) v).u16((int) (v >> 16));
        }

        @NonNull
        public Writer s64(long v) {
            return u32(v).u32(v >> 32);
        }

        @NonNull
        public Writer f32(float v) {
            return u32(Float.floatToIntBits(v));
        }

        @NonNull
        public Writer f64(double v) {
            return s64(Double.doubleToLongBits(v));
        }

        /** A u16 byte count, then the UTF-8 bytes. Null is written as an empty string. */
        @NonNull
        public Writer str(@Nullable String v) {
            byte[] b = (v != null ? v : "").getBytes(StandardCharsets.UTF_8);
            if (b.length > 0xFFFF) throw new IllegalArgumentException("string too long " + b.length);
            return u16(b.length).raw(b);
        }

        /** A u32 byte count, then the bytes. */
        @NonNull
        public Writer bytes(@NonNull byte[] v) {
            return u32(v.length).raw(v);
        }

        @NonNull
        public Writer raw(@NonNull byte[] v) {
            mOut.write(v, 0, v.length);
            return this;
        }

        public int size() {
            return mOut.size();
        }

        @NonNull
        public byte[] toByteArray() {
            return mOut.toByteArray();
        }
    }

    public static final class Reader {

        @NonNull
        private final ByteBuffer mBuf;

        /** Reads the first length bytes of data; a length outside the array is refused. */
        public Reader(@NonNull byte[] data, int length) {
            if (length < 0 || length > data.length) throw new DecodeException("bad length " + length);
            mBuf = ByteBuffer.wrap(data, 0, length).order(ByteOrder.LITTLE_ENDIAN);
        }

        public int u8() {
            try {
                return mBuf.get() & 0xFF;
            } catch (BufferUnderflowException e) {
                throw new DecodeException("underflow");
            }
        }

        public int s8() {
            return (byte) u8();
        }

        public boolean bool() {
            int v = u8();
            if (v > 1) throw new DecodeException("bad bool " + v);
            return v == 1;
        }

        public int u16() {
            return u8() | (u8() << 8);
        }

        public int s16() {
            return (short) u16();
        }

        public long u32() {
            return (u16() | ((long) u16() << 16)) & 0xFFFFFFFFL;
        }

        public int s32() {
            return (int) u32();
        }

        public long s64() {
            return u32() | (u32() << 32);
        }

        public float f32() {
            return Float.intBitsToFloat(s32());
        }

        public double f64() {
            return Double.longBitsToDouble(s64());
        }

        @NonNull
        public String str() {
            return new String(raw(u16()), StandardCharsets.UTF_8);
        }

        @NonNull
        public byte[] bytes() {
            long n = u32();
            if (n > mBuf.remaining()) throw new DecodeException("bad byte count " + n);
            return raw((int) n);
        }

        @NonNull
        public byte[] raw(int n) {
            if (n < 0 || n > mBuf.remaining()) throw new DecodeException("underflow " + n);
            byte[] b = new byte[n];
            mBuf.get(b);
            return b;
        }

        /** Fails unless the next byte is the expected format or magic value. */
        public void expect(int value) {
            int v = u8();
            if (v != value) throw new DecodeException("expected " + value + " got " + v);
        }

        /** Fails when bytes are left over, so a longer message is not taken for a shorter one. */
        public void end() {
            if (mBuf.hasRemaining()) throw new DecodeException("trailing " + mBuf.remaining());
        }
    }
}
