/*
 * Keeps typed values by id in one sorted map and per-id update times in a second, independent map,
 * all access guarded by the instance lock. Callers write through put or the width-specific
 * putInt8/16/32 and read through typed getters. Those getters fall back to a default when the id
 * is missing or holds another type. mDirty reports any put since the last setDirty(false).
 * encode/decode and toJson/fromJson serialise both maps; both readers swap in fresh maps only at
 * the end, and none of the four touches the dirty flag.
 */
package com.ralrevio.crux.utility;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.codecs.CruxBytes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

/**
 * The core's key-value store behind CruxPrefs: each id holds one typed value (bool, int8, int16,
 * int32, float, string or bytes) and, apart from it, an update time in seconds. Any put marks the
 * store dirty.
 */
public final class CruxPrefsStore {

    /** The peer that the handle names; a handle of another kind or a freed one is refused. */
    @NonNull
    public static CruxPrefsStore of(long handle) {
        // Throws instead of returning null, so every caller gets a live store or an exception.
        CruxPrefsStore peer = com.ralrevio.crux.CruxPeers.get(handle, CruxPrefsStore.class);
        if (peer == null) throw new IllegalStateException("no CruxPrefsStore for handle " + handle);
        return peer;
    }

    /**
     * Type codes stored with each value, written as a u8 by encode and as "type" in JSON, so saved
     * data depends on these numbers.
     */
    public static final int BOOL = 1;
    public static final int INT8 = 2;
    public static final int INT16 = 3;
    public static final int INT32 = 4;
    public static final int FLOAT = 5;
    public static final int STRING = 6;
    public static final int BYTES = 7;

    /**
     * A value together with the type it was stored under. The boxed class must match the type,
     * since encode and the getters cast to Boolean, to Integer for all three int widths, or to
     * Float, String or byte[].
     */
    private static final class Value {
        final int type;
        @NonNull final Object value;

        Value(int type, @NonNull Object value) {
            this.type = type;
            this.value = value;
        }
    }

    /**
     * A TreeMap keeps ids ascending, so keys() and both serialised forms list ids in the same
     * order every time.
     */
    @NonNull
    private final Map<Integer, Value> mValues = new TreeMap<>();

    /**
     * Kept apart from mValues: an id may have an update time without a value, or a value without a
     * time. put does not touch this map.
     */
    @NonNull
    private final Map<Integer, Integer> mUpdateTimes = new TreeMap<>();

    private boolean mDirty;

    // ---------------------------------------------------------------------------------------------

    public synchronized boolean isDirty() {
        return mDirty;
    }

    public synchronized void setDirty(boolean dirty) {
        mDirty = dirty;
    }

    /**
     * Ids that hold a value, in ascending order; ids known only through an update time are not
     * included.
     */
    @NonNull
    public synchronized int[] keys() {
        int[] keys = new int[mValues.size()];
        int i = 0;
        for (int key : mValues.keySet()) keys[i++] = key;
        return keys;
    }

    /**
     * Checks the type too, so an id holding an INT16 answers false when asked for INT32.
     */
    public synchronized boolean has(int id, int type) {
        Value v = mValues.get(id);
        return v != null && v.type == type;
    }

    /**
     * Shared lookup behind the typed getters. A missing id and an id of another type both give
     * null, which the getters turn into their default.
     */
    @Nullable
    private synchronized Object get(int id, int type) {
        Value v = mValues.get(id);
        return (v != null && v.type == type) ? v.value : null;
    }

    /**
     * Replaces any earlier value of the id, whatever its type, and always returns true.
     */
    public synchronized boolean put(int id, int type, @NonNull Object value) {
        mValues.put(id, new Value(type, value));
        mDirty = true;
        return true;
    }

    public boolean getBool(int id, boolean def) {
        Object o = get(id, BOOL);
        return o != null ? (Boolean) o : def;
    }

    /** The stored int8, int16 or int32 as its signed value. */
    public long getSigned(int id, int type, long def) {
        // All int widths are boxed as Integer after sign extension, so longValue already yields
        // the signed number.
        Object o = get(id, type);
        return o != null ? ((Number) o).longValue() : def;
    }

    /** The stored int8, int16 or int32 read as unsigned: the low 8, 16 or 32 bits. */
    public long getUnsigned(int id, int type, long def) {
        Object o = get(id, type);
        if (o == null) return def;
        long v = ((Number) o).longValue();
        // Masking undoes the sign extension done when storing. An INT8 put as 200 is held as -56
        // and read here as 200. An INT32 put as 0xFFFFFFFFL is held as -1 and read here as
        // 4294967295.
        switch (type) {
            case INT8:
                return v & 0xFFL;
            case INT16:
                return v & 0xFFFFL;
            default:
                return v & 0xFFFFFFFFL;
        }
    }

    /**
     * The byte and short casts keep only the low 8 or 16 bits and sign-extend them, so putInt8(id,
     * 200) stores -56 and putInt16(id, 40000) stores -25536.
     */
    public boolean putInt8(int id, int value) {
        return put(id, INT8, (int) (byte) value);
    }

    public boolean putInt16(int id, int value) {
        return put(id, INT16, (int) (short) value);
    }

    /**
     * The long is cut to its low 32 bits, so values up to 0xFFFFFFFF fit and come back whole
     * through getUnsigned.
     */
    public boolean putInt32(int id, long value) {
        return put(id, INT32, (int) value);
    }

    public float getFloat(int id, float def) {
        Object o = get(id, FLOAT);
        return o != null ? (Float) o : def;
    }

    @NonNull
    public String getString(int id, @NonNull String def) {
        Object o = get(id, STRING);
        return o != null ? (String) o : def;
    }

    @Nullable
    public byte[] getBytes(int id) {
        Object o = get(id, BYTES);
        // Returns a copy, so changing the returned array does not change the stored bytes.
        return o != null ? ((byte[]) o).clone() : null;
    }

    public synchronized boolean hasUpdateTime(int id) {
        return mUpdateTimes.containsKey(id);
    }

    /** 0 when no update time is stored for the id. */
    public synchronized int getUpdateTime(int id) {
        // hasUpdateTime is the way to tell a stored 0 from a missing time.
        Integer t = mUpdateTimes.get(id);
        return t != null ? t : 0;
    }

    public synchronized boolean putUpdateTime(int id, int timeSec) {
        mUpdateTimes.put(id, timeSec);
        mDirty = true;
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // Binary form: u16 value count, then id u16, type u8 and the value; u16 update time count, then
    // id u16 and seconds u32.

    public synchronized void encode(@NonNull CruxBytes.Writer w) {
        // Entries are written in ascending id order. mDirty is left as it is, so callers clear it
        // with setDirty(false) once the bytes are saved.
        w.u16(mValues.size());
        for (Map.Entry<Integer, Value> e : mValues.entrySet()) {
            Value v = e.getValue();
            w.u16(e.getKey()).u8(v.type);
            switch (v.type) {
                case BOOL:
                    w.bool((Boolean) v.value);
                    break;
                case INT8:
                    // The Integers written for the int widths hold the sign-extended form, and
                    // decode reads them back with s8, s16 and s32.
                    w.u8((Integer) v.value);
                    break;
                case INT16:
                    w.u16((Integer) v.value);
                    break;
                case INT32:
                    w.u32((Integer) v.value);
                    break;
                case FLOAT:
                    w.f32((Float) v.value);
                    break;
                case STRING:
                    w.str((String) v.value);
                    break;
                default:
                    w.bytes((byte[]) v.value);
                    break;
            }
        }
        w.u16(mUpdateTimes.size());
        for (Map.Entry<Integer, Integer> e : mUpdateTimes.entrySet()) {
            w.u16(e.getKey()).u32(e.getValue());
        }
    }

    /** Reads what encode wrote; a store that fails to decode is left unchanged. */
    public synchronized void decode(@NonNull CruxBytes.Reader r) {
        // Everything is read into fresh maps first, and the live maps are replaced only after the
        // whole input has been read. A throw from the reader or an unknown type therefore leaves
        // the old contents in place; a repeated id keeps its last value.
        Map<Integer, Value> values = new TreeMap<>();
        int count = r.u16();
        for (int i = 0; i < count; i++) {
            int id = r.u16();
            int type = r.u8();
            switch (type) {
                case BOOL:
                    values.put(id, new Value(type, r.bool()));
                    break;
                case INT8:
                    values.put(id, new Value(type, r.s8()));
                    break;
                case INT16:
                    values.put(id, new Value(type, r.s16()));
                    break;
                case INT32:
                    values.put(id, new Value(type, r.s32()));
                    break;
                case FLOAT:
                    values.put(id, new Value(type, r.f32()));
                    break;
                case STRING:
                    values.put(id, new Value(type, r.str()));
                    break;
                case BYTES:
                    values.put(id, new Value(type, r.bytes()));
                    break;
                default:
                    throw new CruxBytes.DecodeException("bad pref type " + type);
            }
        }
        Map<Integer, Integer> times = new TreeMap<>();
        count = r.u16();
        for (int i = 0; i < count; i++) {
            times.put(r.u16(), r.s32());
        }
        // Decoding replaces rather than merges, and does not set mDirty.
        mValues.clear();
        mValues.putAll(values);
        mUpdateTimes.clear();
        mUpdateTimes.putAll(times);
    }

    // ---------------------------------------------------------------------------------------------
    // JSON form: {"values":[{"id":..,"type":..,"value":..}],"times":[{"id":..,"sec":..}]}

    @NonNull
    public synchronized JSONObject toJson() throws JSONException {
        JSONArray values = new JSONArray();
        for (Map.Entry<Integer, Value> e : mValues.entrySet()) {
            Value v = e.getValue();
            JSONObject o = new JSONObject().put("id", e.getKey()).put("type", v.type);
            // Bytes become a Base64 string, and a float is widened to double before it goes into
            // the JSON object.
            if (v.type == BYTES) {
                o.put("value", Base64.getEncoder().encodeToString((byte[]) v.value));
            } else if (v.type == FLOAT) {
                o.put("value", (double) (Float) v.value);
            } else {
                o.put("value", v.value);
            }
            values.put(o);
        }
        JSONArray times = new JSONArray();
        for (Map.Entry<Integer, Integer> e : mUpdateTimes.entrySet()) {
            times.put(new JSONObject().put("id", e.getKey()).put("sec", e.getValue()));
        }
        return new JSONObject().put("values", values).put("times", times);
    }

    /**
     * "values" is required and "times" is optional. As in decode, nothing changes unless the whole
     * object is read.
     */
    public synchronized void fromJson(@NonNull JSONObject json) throws JSONException {
        Map<Integer, Value> values = new TreeMap<>();
        JSONArray arr = json.getJSONArray("values");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            int type = o.getInt("type");
            Object value;
            switch (type) {
                case BOOL:
                    value = o.getBoolean("value");
                    break;
                case INT8:
                case INT16:
                case INT32:
                    // All three int widths are read with getInt and stored without the narrowing
                    // that putInt8 and putInt16 apply, so an INT8 entry with value 200 is held as
                    // 200 rather than -56.
                    value = o.getInt("value");
                    break;
                case FLOAT:
                    value = (float) o.getDouble("value");
                    break;
                case STRING:
                    value = o.getString("value");
                    break;
                case BYTES:
                    value = Base64.getDecoder().decode(o.getString("value"));
                    break;
                default:
                    throw new JSONException("bad pref type " + type);
            }
            values.put(o.getInt("id"), new Value(type, value));
        }
        Map<Integer, Integer> times = new TreeMap<>();
        JSONArray t = json.optJSONArray("times");
        for (int i = 0; t != null && i < t.length(); i++) {
            times.put(t.getJSONObject(i).getInt("id"), t.getJSONObject(i).getInt("sec"));
        }
        mValues.clear();
        mValues.putAll(values);
        mUpdateTimes.clear();
        mUpdateTimes.putAll(times);
    }
}
