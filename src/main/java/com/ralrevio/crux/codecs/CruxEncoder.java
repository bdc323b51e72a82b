/*
 * Builds binary packets by appending typed values to an encoder state that lives in the CruxPeers
 * registry and is reached through the long handle kept by CruxObject. Each public method passes
 * that handle to a private counterpart, which looks the state up with CruxEncoderState.of and
 * returns the result of that call. The expected order is construct, append values, then finish.
 * finish passes the completed packet to the subclass's onPacket through putCruxResponseBytes when
 * the state's sendOrNot is nonzero. reset clears the state for reuse, and onDestroyCppObj frees
 * the registry entry.
 */
package com.ralrevio.crux.codecs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.CruxObject;

public abstract class CruxEncoder extends CruxObject {
    @NonNull
    private static final String TAG = CruxEncoder.class.getSimpleName();

    /**
     * This constructor creates a state with encoder id 0 and sendOrNot 1, so finish delivers every
     * packet it builds to onPacket.
     */
    public CruxEncoder(int encodingFlags) {
        initCppObj(create_cpp_obj(encodingFlags));
    }

    /**
     * Receives each finished packet's bytes; it runs inside finish, on the caller's thread, before
     * finish returns true.
     */
    protected abstract void onPacket(byte[] bytes);

    public boolean bool(boolean bool) {
        return bool(mCppObj, bool);
    }

    public boolean bytesWithLen(@NonNull byte[] bytes) {
        return bytes_with_len(mCppObj, bytes, bytes.length);
    }

    public boolean double8(double v) {
        return double8(mCppObj, v);
    }

    public boolean finish() {
        return finish(mCppObj);
    }

    public boolean flags8(boolean enabled0, boolean enabled1, boolean enabled2, boolean enabled3,
                          boolean enabled4, boolean enabled5, boolean enabled6, boolean enabled7) {
        return flags8(mCppObj, enabled0, enabled1, enabled2, enabled3,
                enabled4, enabled5, enabled6, enabled7);
    }

    public boolean float4(float v) {
        return float4(mCppObj, v);
    }

    @NonNull
    public byte[] getData() {
        return get_data(mCppObj);
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    /**
     * The encoder id is the one given to putCruxResponseBytes on finish; a sendOrNot of 0 keeps
     * finish from delivering packets, though finish still returns true when a packet was built.
     */
    public CruxEncoder(int encodingFlags, int encoderId, int sendOrNot) {
        initCppObj(create_cpp_obj(encodingFlags, encoderId, sendOrNot));
    }

    public CruxEncoder(int encodingFlags, int encoderId, int incrementTimeout, int sendOrNot) {
        initCppObj(create_cpp_obj(encodingFlags, encoderId, incrementTimeout, sendOrNot));
    }

    /**
     * Final, so subclasses see packets only through onPacket; the encoder id and name are not
     * passed on, and the result is always 0.
     */
    @Override
    public final int putCruxResponseBytes(int encoderId, @Nullable String name,
                                          @NonNull byte[] bytes) {
        onPacket(bytes);
        return 0;
    }

    @Override
    protected @NonNull String TAG() {
        return TAG;
    }

    public void reset() {
        reset(mCppObj);
    }

    public boolean sint16(int v) {
        return sint16(mCppObj, v);
    }

    public boolean sint32(long i) {
        return sint32(mCppObj, i);
    }

    public boolean sint8(int v) {
        return sint8(mCppObj, v);
    }

    public boolean stringWithLen(@NonNull String s) {
        return string_with_len(mCppObj, s);
    }

    public boolean uint16(int v) {
        return uint16(mCppObj, v);
    }

    public boolean uint24(int v) {
        return uint24(mCppObj, v);
    }

    public boolean uint32(long i) {
        return uint32(mCppObj, i);
    }

    public boolean uint8(int v) {
        return uint8(mCppObj, v);
    }

    private long create_cpp_obj(int encoding_flags) {
        return com.ralrevio.crux.CruxPeers.put(new CruxEncoderState(0, 1));
    } // returns c object pointer

    private long create_cpp_obj(int encoding_flags, int encoder_id, int send_or_not) {
        return com.ralrevio.crux.CruxPeers.put(new CruxEncoderState(encoder_id, send_or_not));
    }

    private long create_cpp_obj(int encoding_flags, int encoder_id, int increment_timeout,
                                       int send_or_not) {
        return com.ralrevio.crux.CruxPeers.put(new CruxEncoderState(encoder_id, send_or_not));
    }

    /**
     * A boolean goes out with width 1 as the value 0 or 1, within the range 0 to 1.
     */
    private boolean bool(long c_obj, boolean bool) {
        return CruxEncoderState.of(c_obj).put(1, bool ? 1 : 0, 0, 1);
    }

    private boolean bytes_with_len(long c_obj, @NonNull byte[] bytes, int bytes_len) {
        return CruxEncoderState.of(c_obj).bytes(bytes, bytes_len);
    }

    private boolean double8(long c_obj, double v) {
        return CruxEncoderState.of(c_obj).f64(v);
    }

    private boolean finish(long c_obj) {
        // The finished packet goes to onPacket through putCruxResponseBytes, unless sending is off.
        byte[] packet = CruxEncoderState.of(c_obj).finish();
        // A null packet from the state's finish means nothing was built, so onPacket is not called
        // and false comes back.
        if (packet == null) return false;
        if (CruxEncoderState.of(c_obj).sendOrNot != 0) putCruxResponseBytes(CruxEncoderState.of(c_obj).encoderId, "finish", packet);
        return true;
    }

    private boolean flags8(long c_obj, boolean enabled0, boolean enabled1, boolean enabled2,
                                  boolean enabled3, boolean enabled4, boolean enabled5,
                                  boolean enabled6, boolean enabled7) {
        // enabled0 is the lowest bit and enabled7 the highest; for example, only enabled0 and
        // enabled3 true gives 1 | 8 = 9, and all true gives 255, the top of the range passed to
        // put.
        int flags = (enabled0 ? 1 : 0) | (enabled1 ? 2 : 0) | (enabled2 ? 4 : 0) | (enabled3 ? 8 : 0)
                | (enabled4 ? 16 : 0) | (enabled5 ? 32 : 0) | (enabled6 ? 64 : 0) | (enabled7 ? 128 : 0);
        return CruxEncoderState.of(c_obj).put(1, flags, 0, 255);
    }

    private boolean float4(long c_obj, float v) {
        return CruxEncoderState.of(c_obj).f32(v);
    }

    @NonNull
    private byte[] get_data(long c_obj) {
        return CruxEncoderState.of(c_obj).data();
    }

    private void destroy_cpp_obj(long c_obj) {
        com.ralrevio.crux.CruxPeers.free(c_obj);
    }

    private void reset(long c_obj) {
        CruxEncoderState.of(c_obj).reset();
    }

    private boolean sint16(long c_obj, int v) {
        // The width and the bounds of the signed 16-bit range, -32768 to 32767, go to put; the
        // other fixed-width methods below follow the same pattern with their own widths and
        // bounds.
        return CruxEncoderState.of(c_obj).put(2, v, Short.MIN_VALUE, Short.MAX_VALUE);
    }

    private boolean sint32(long c_obj, long i) {
        return CruxEncoderState.of(c_obj).put(4, i, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    private boolean sint8(long c_obj, int v) {
        return CruxEncoderState.of(c_obj).put(1, v, Byte.MIN_VALUE, Byte.MAX_VALUE);
    }

    private boolean string_with_len(long c_obj, @NonNull String s) {
        return CruxEncoderState.of(c_obj).str(s);
    }

    private boolean uint16(long c_obj, int v) {
        return CruxEncoderState.of(c_obj).put(2, v, 0, 0xFFFF);
    }

    private boolean uint24(long c_obj, int v) {
        // A 24-bit value has no Java type of its own, so it arrives as an int, and 0xFFFFFF, that
        // is 16777215, marks its top.
        return CruxEncoderState.of(c_obj).put(3, v, 0, 0xFFFFFF);
    }

    private boolean uint32(long c_obj, long i) {
        // Takes a long because the bound 0xFFFFFFFF, that is 4294967295, is larger than any int;
        // the L suffix keeps that bound from being read as the int -1.
        return CruxEncoderState.of(c_obj).put(4, i, 0, 0xFFFFFFFFL);
    }

    private boolean uint8(long c_obj, int v) {
        return CruxEncoderState.of(c_obj).put(1, v, 0, 0xFF);
    }
}
