/*
 * Typed key-value storage over a CruxPrefsStore reached through a long handle, with integer keys
 * and separate slots for bool, 8-, 16- and 32-bit integers, float, string and bytes, plus an
 * update time for each key. Each public accessor forwards to a private helper that looks up the
 * store with CruxPrefsStore.of and calls it. The nullable getters check the slot first and return
 * null when it is empty. Time values and uint16 lists are built on the 32-bit and byte slots. The
 * handle comes in through the constructor and is freed from CruxPeers when the object is
 * destroyed.
 */
package com.ralrevio.crux.utility;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.units.TimeInstant;
import app.units.TimePeriod;

import com.ralrevio.crux.CruxObject;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * <b>key-value storage for varying data types</b>
 */
public class CruxPrefs extends CruxObject {

    private static final String TAG = "CruxPrefs";

    public CruxPrefs(long ptr) {
        // The handle is used as given, so getPtr returns the same value that was passed in.
        final long cppObj = create_cpp_obj(ptr);
        initCppObj(cppObj);
    }

    public long getPtr() {
        return mCppObj;
    }

    @NonNull
    public Set<Integer> getKeys() {
        final int[] keys = get_keys(mCppObj);

        // The store hands back an int array that may be null; a null array gives an empty set, and
        // duplicate keys collapse to one entry.
        final Set<Integer> keySet = new HashSet<>();
        if (keys != null) {
            for (int key : keys) {
                keySet.add(key);
            }
        }

        return keySet;
    }

    public boolean isDirty() {
        return is_dirty(mCppObj);
    }

    public void setDirty(boolean dirty) {
        set_dirty(mCppObj, dirty);
    }

    public boolean hasBool(int id) {
        return has_bool(mCppObj, id);
    }

    @Nullable
    public Boolean getBool(int id) {
        if (!hasBool(id)) return null;
        // The default false is never used here, because the key was just found in the bool slot;
        // the same holds for the defaults in the other nullable getters.
        return getBool(id, false);
    }

    public boolean getBool(int id, boolean def) {
        return get_bool_def(mCppObj, id, def);
    }

    public boolean hasInt8(int id) {
        return has_int8(mCppObj, id);
    }

    @Nullable
    public Integer getInt8(int id) {
        if (!hasInt8(id)) return null;
        return getInt8(id, 0);
    }

    public int getInt8(int id, int def) {
        return get_int8_def(mCppObj, id, def);
    }

    @Nullable
    public Integer getUint8(int id) {
        // Unsigned 8-bit reads share the INT8 slot with signed ones, so hasInt8 decides presence
        // for both, and the two differ only in how CruxPrefsStore converts the stored value.
        if (!hasInt8(id)) return null;
        return getUint8(id, 0);
    }

    public int getUint8(int id, int def) {
        return get_uint8_def(mCppObj, id, def);
    }

    public boolean hasInt16(int id) {
        return has_int16(mCppObj, id);
    }

    @Nullable
    public Integer getInt16(int id) {
        if (!hasInt16(id)) return null;
        return getInt16(id, 0);
    }

    public int getInt16(int id, int def) {
        return get_int16_def(mCppObj, id, def);
    }

    @Nullable
    public Integer getUint16(int id) {
        if (!hasInt16(id)) return null;
        return getUint16(id, 0);
    }

    public int getUint16(int id, int def) {
        return get_uint16_def(mCppObj, id, def);
    }

    public boolean hasInt32(int id) {
        return has_int32(mCppObj, id);
    }

    @Nullable
    public Long getInt32(int id) {
        if (!hasInt32(id)) return null;
        return getInt32(id, 0);
    }

    /**
     * The int default widens to long before it reaches get_int32_def.
     */
    public long getInt32(int id, int def) {
        return get_int32_def(mCppObj, id, def);
    }

    @Nullable
    public Long getUint32(int id) {
        if (!hasInt32(id)) return null;
        return getUint32(id, 0);
    }

    public long getUint32(int id, int def) {
        return get_uint32_def(mCppObj, id, def);
    }

    public boolean hasFloat(int id) {
        return has_float(mCppObj, id);
    }

    @Nullable
    public Float getFloat(int id) {
        if (!hasFloat(id)) return null;
        return getFloat(id, 0);
    }

    public float getFloat(int id, float def) {
        return get_float_def(mCppObj, id, def);
    }

    public boolean hasStr(int id) {
        return has_string(mCppObj, id);
    }

    @Nullable
    public String getStr(int id) {
        if (!hasStr(id)) return null;
        return getStrDef(id, "");
    }

    @NonNull
    public String getStrDef(int id, @NonNull String def) {
        return get_string_def(mCppObj, id, def);
    }

    @SuppressWarnings("WeakerAccess")
    @Nullable
    public byte[] getBytes(int id) {
        final byte[] bytes = get_bytes(mCppObj, id);

        // An empty array is treated as absent, so callers never get a zero-length result.
        return bytes == null || bytes.length <= 0 ? null : bytes;
    }

    public boolean hasUpdateTime(int id) {
        return has_update_time(mCppObj, id);
    }

    @SuppressWarnings("WeakerAccess")
    public int getUpdateTime(int id) {
        return get_update_time(mCppObj, id);
    }

    public boolean putBool(int id, boolean value) {
        return put_bool(mCppObj, id, value);
    }

    public boolean putInt8(int id, int value) {
        return put_int8(mCppObj, id, value);
    }

    public boolean putInt16(int id, int value) {
        return put_int16(mCppObj, id, value);
    }

    public boolean putInt32(int id, long value) {
        return put_int32(mCppObj, id, value);
    }

    public boolean putFloat(int id, float value) {
        return put_float(mCppObj, id, value);
    }

    public boolean putStr(int id, @NonNull String value) {
        return put_string(mCppObj, id, value);
    }

    @SuppressWarnings("WeakerAccess")
    public boolean putBytes(int id, @NonNull byte[] bytes) {
        // The full array length is passed and put_bytes stores a copy of that many bytes, so later
        // changes to the caller's array do not reach the store.
        return put_bytes(mCppObj, id, bytes, bytes.length);
    }

    public boolean putUpdateTime(int id, @NonNull TimeInstant time) {
        // Seconds since the epoch are narrowed to int, the same width that getUpdateTime returns.
        return put_update_time(mCppObj, id, (int) time.secondsSinceEpoch());
    }

    private int getSecSinceRef() {
        return (int) TimeInstant.now().secondsSinceEpoch();
    }

    //////////////////////////////////////////////////////////////

    @Nullable
    public TimeInstant getTimeInstant(int id) {
        if (!hasInt32(id)) return null;
        // Stored as whole seconds in the 32-bit slot and read back unsigned, so an instant written
        // by putTimeInstant comes back unchanged as long as its seconds fit in 32 bits.
        return TimeInstant.ofSeconds(getUint32(id, 0));
    }

    public void putTimeInstant(int id, @NonNull TimeInstant ti) {
        // The boolean from putInt32 is dropped, so a failed write is not reported to the caller;
        // putTimePeriod does the same.
        putInt32(id, (long) ti.secondsSinceEpoch());
    }

    @Nullable
    public TimePeriod getTimePeriod(int id) {
        if (!hasInt32(id)) return null;
        // Uses the same layout as getTimeInstant: whole seconds in the 32-bit slot, read unsigned.
        return TimePeriod.ofSeconds(getUint32(id, 0));
    }

    public void putTimePeriod(int id, @NonNull TimePeriod tp) {
        putInt32(id, (long) tp.toSeconds());
    }

    @Nullable
    public Collection<Integer> getUint16List(int id) {
        final byte[] bytes = getBytes(id);
        if (bytes == null) return null;

        // two bytes per uint16 value
        final int npoints = bytes.length / 2;

        final ByteReader decoder = new ByteReader(bytes);

        // Integer division drops an odd trailing byte; for example, a 7-byte entry gives 3 values.
        return decoder.readShortList(npoints);
    }

    public void putUint16List(int key_id, @NonNull Collection<Integer> list) {
        // The encoded list goes into the bytes slot, where getUint16List reads it back.
        putBytes(key_id, new Encoder().writeIntElements(list).toByteArray());
    }

    @Override
    @SuppressWarnings("unused")
    protected void onDestroyCppObj(long cppObj) {
        // Removes the handle from CruxPeers, ending the store that the constructor took over.
        destroy_cpp_obj(cppObj);
    }

    @Override
    @NonNull
    protected String TAG() {
        return TAG;
    }

    ///////////////////////////////////////////////////////////////////////////

    private boolean is_dirty(long cppObj) {
        return CruxPrefsStore.of(cppObj).isDirty();
    }

    private void set_dirty(long cppObj, boolean dirty) {
        CruxPrefsStore.of(cppObj).setDirty(dirty);
    }

    private int[] get_keys(long cppObj) {
        return CruxPrefsStore.of(cppObj).keys();
    }

    private boolean has_bool(long cppObj, int id) {
        return CruxPrefsStore.of(cppObj).has(id, CruxPrefsStore.BOOL);
    }

    private boolean has_int8(long cppObj, int id) {
        return CruxPrefsStore.of(cppObj).has(id, CruxPrefsStore.INT8);
    }

    private boolean has_int16(long cppObj, int id) {
        return CruxPrefsStore.of(cppObj).has(id, CruxPrefsStore.INT16);
    }

    private boolean has_int32(long cppObj, int id) {
        return CruxPrefsStore.of(cppObj).has(id, CruxPrefsStore.INT32);
    }

    private boolean has_float(long cppObj, int id) {
        return CruxPrefsStore.of(cppObj).has(id, CruxPrefsStore.FLOAT);
    }

    private boolean has_string(long cppObj, int id) {
        return CruxPrefsStore.of(cppObj).has(id, CruxPrefsStore.STRING);
    }

    private boolean has_update_time(long cppObj, int id) {
        return CruxPrefsStore.of(cppObj).hasUpdateTime(id);
    }

    private boolean get_bool_def(long cppObj, int id, boolean def) {
        return CruxPrefsStore.of(cppObj).getBool(id, def);
    }

    private int get_int8_def(long cppObj, int id, int def) {
        // Narrowing to int keeps the value whole as long as the store returns numbers within the
        // slot's width.
        return (int) CruxPrefsStore.of(cppObj).getSigned(id, CruxPrefsStore.INT8, def);
    }

    private int get_uint8_def(long cppObj, int id, int def) {
        return (int) CruxPrefsStore.of(cppObj).getUnsigned(id, CruxPrefsStore.INT8, def);
    }

    private int get_int16_def(long cppObj, int id, int def) {
        return (int) CruxPrefsStore.of(cppObj).getSigned(id, CruxPrefsStore.INT16, def);
    }

    private int get_uint16_def(long cppObj, int id, int def) {
        return (int) CruxPrefsStore.of(cppObj).getUnsigned(id, CruxPrefsStore.INT16, def);
    }

    private long get_int32_def(long cppObj, int id, long def) {
        return CruxPrefsStore.of(cppObj).getSigned(id, CruxPrefsStore.INT32, def);
    }

    private long get_uint32_def(long cppObj, int id, long def) {
        return CruxPrefsStore.of(cppObj).getUnsigned(id, CruxPrefsStore.INT32, def);
    }

    private float get_float_def(long cppObj, int id, float def) {
        return CruxPrefsStore.of(cppObj).getFloat(id, def);
    }

    @NonNull
    private String get_string_def(long cppObj, int id, String def) {
        return CruxPrefsStore.of(cppObj).getString(id, def);
    }

    private byte[] get_bytes(long cppObj, int id) {
        return CruxPrefsStore.of(cppObj).getBytes(id);
    }

    private int get_update_time(long cppObj, int id) {
        return CruxPrefsStore.of(cppObj).getUpdateTime(id);
    }

    private boolean put_bool(long cppObj, int id, boolean value) {
        // Bool, float and string writes go through the generic put with a slot tag, while each
        // integer width has its own put method.
        return CruxPrefsStore.of(cppObj).put(id, CruxPrefsStore.BOOL, value);
    }

    private boolean put_int8(long cppObj, int id, int value) {
        return CruxPrefsStore.of(cppObj).putInt8(id, value);
    }

    private boolean put_int16(long cppObj, int id, int value) {
        return CruxPrefsStore.of(cppObj).putInt16(id, value);
    }

    private boolean put_int32(long cppObj, int id, long value) {
        return CruxPrefsStore.of(cppObj).putInt32(id, value);
    }

    private boolean put_float(long cppObj, int id, float value) {
        return CruxPrefsStore.of(cppObj).put(id, CruxPrefsStore.FLOAT, value);
    }

    private boolean put_string(long cppObj, int id, String value) {
        return CruxPrefsStore.of(cppObj).put(id, CruxPrefsStore.STRING, value);
    }

    private boolean put_bytes(long cppObj, int id, byte[] value, int size) {
        return CruxPrefsStore.of(cppObj).put(id, CruxPrefsStore.BYTES, java.util.Arrays.copyOf(value, size));
    }

    private boolean put_update_time(long cppObj, int id, int time_sec) {
        return CruxPrefsStore.of(cppObj).putUpdateTime(id, time_sec);
    }

    private long create_cpp_obj(long ptr) {
        // The store that the device prefs registered; this wrapper takes over its handle.
        return ptr;
    }

    private void destroy_cpp_obj(long cppObj) {
        com.ralrevio.crux.CruxPeers.free(cppObj);
    }

}
