package com.ralrevio.crux.codecs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;

/**
 * The core's message encoder behind CruxEncoder: values are appended little-endian as they come,
 * each refused when it does not fit its width, and finish() hands the message over. Strings and
 * byte runs carry a u16 length first.
 */
public final class CruxEncoderState {

    @NonNull
    public static CruxEncoderState of(long handle) {
        CruxEncoderState peer = com.ralrevio.crux.CruxPeers.get(handle, CruxEncoderState.class);
        if (peer == null) throw new IllegalStateException("no CruxEncoderState for handle " + handle);
        return peer;
    }

    public final int encoderId;
    public final int sendOrNot;

    @NonNull
    private CruxBytes.Writer mWriter = new CruxBytes.Writer();

    public CruxEncoderState(int encoderId, int sendOrNot) {
        this.encoderId = encoderId;
        this.sendOrNot = sendOrNot;
    }

    /** Appends the low width bytes of v; false, with nothing written, when v is outside min..max. */
    public synchronized boolean put(int width, long v, long min, long max) {
        if (v < min || v > max) return false;
        for (int i = 0; i < width; i++) mWriter.u8((int) (v >> (8 * i)));
        return true;
    }

    public synchronized boolean f32(float v) {
        mWriter.f32(v);
        return true;
    }

    public synchronized boolean f64(double v) {
        mWriter.f64(v);
        return true;
    }

    public synchronized boolean bytes(@Nullable byte[] v, int length) {
        if (v == null || length < 0 || length > v.length || length > 0xFFFF) return false;
        mWriter.u16(length);
        mWriter.raw(java.util.Arrays.copyOf(v, length));
        return true;
    }

    public synchronized boolean str(@Nullable String s) {
        if (s == null) return false;
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        return bytes(b, b.length);
    }

    @NonNull
    public synchronized byte[] data() {
        return mWriter.toByteArray();
    }

    public synchronized void reset() {
        mWriter = new CruxBytes.Writer();
    }

    /** The message so far, after which the encoder starts a new one; null when it is empty. */
    @Nullable
    public synchronized byte[] finish() {
        if (mWriter.size() == 0) return null;
        byte[] out = mWriter.toByteArray();
        mWriter = new CruxBytes.Writer();
        return out;
    }
}
