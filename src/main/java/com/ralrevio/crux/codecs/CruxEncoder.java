package com.ralrevio.crux.codecs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.CruxObject;

/**
 * Java front for a native encoder held in mCppObj. Each write method forwards one value to native
 * code and returns its boolean result.
 */
public abstract class CruxEncoder extends CruxObject {
    @NonNull
    private static final String TAG = CruxEncoder.class.getSimpleName();

    public CruxEncoder(int encodingFlags) {
        initCppObj(create_cpp_obj(encodingFlags));
    }

    /**
     * Receives each packet the native encoder emits through putCruxResponseBytes.
     */
    protected abstract void onPacket(byte[] bytes);

    public boolean bool(boolean bool) {
        return bool(mCppObj, bool);
    }

    /**
     * The whole array length is sent as the length; a null array throws before native code runs.
     */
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

    public CruxEncoder(int encodingFlags, int encoderId, int sendOrNot) {
        initCppObj(create_cpp_obj(encodingFlags, encoderId, sendOrNot));
    }

    public CruxEncoder(int encodingFlags, int encoderId, int incrementTimeout, int sendOrNot) {
        initCppObj(create_cpp_obj(encodingFlags, encoderId, incrementTimeout, sendOrNot));
    }

    /**
     * Every native response is routed to onPacket, whatever the encoderId or name, and 0 is always
     * returned. The method is final, so subclasses get encoded output only through onPacket.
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

    /**
     * Takes a long so the full unsigned 32-bit range fits; for example, 4294967295 is beyond int.
     */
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

    /**
     * Takes a long because unsigned 32-bit values above 2147483647 do not fit in an int.
     */
    public boolean uint32(long i) {
        return uint32(mCppObj, i);
    }

    public boolean uint8(int v) {
        return uint8(mCppObj, v);
    }

    private native long create_cpp_obj(int encoding_flags); // returns c object pointer

    private native long create_cpp_obj(int encoding_flags, int encoder_id, int send_or_not);

    private native long create_cpp_obj(int encoding_flags, int encoder_id, int increment_timeout,
                                       int send_or_not);

    private native boolean bool(long c_obj, boolean bool);

    private native boolean bytes_with_len(long c_obj, @NonNull byte[] bytes, int bytes_len);

    private native boolean double8(long c_obj, double v);

    private native boolean finish(long c_obj);

    private native boolean flags8(long c_obj, boolean enabled0, boolean enabled1, boolean enabled2,
                                  boolean enabled3, boolean enabled4, boolean enabled5,
                                  boolean enabled6, boolean enabled7);

    private native boolean float4(long c_obj, float v);

    @NonNull
    private native byte[] get_data(long c_obj);

    private native void destroy_cpp_obj(long c_obj);

    private native void reset(long c_obj);

    private native boolean sint16(long c_obj, int v);

    private native boolean sint32(long c_obj, long i);

    private native boolean sint8(long c_obj, int v);

    private native boolean string_with_len(long c_obj, @NonNull String s);

    private native boolean uint16(long c_obj, int v);

    private native boolean uint24(long c_obj, int v);

    private native boolean uint32(long c_obj, long i);

    private native boolean uint8(long c_obj, int v);
}
