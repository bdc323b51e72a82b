package com.ralrevio.crux.fit;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garmin.fit.Field;
import com.garmin.fit.Mesg;
import com.ralrevio.crux.CruxPeers;

/**
 * The core's FIT messages: a message handle names a com.garmin.fit.Mesg kept in CruxPeers. The
 * accessors return a field's raw (unscaled) value, or the FIT invalid marker of the field's type
 * when the message lacks the field, so the wrappers' CruxFitValid checks work on them unchanged.
 */
public final class CruxFitMesgs {

    private CruxFitMesgs() {}

    @Nullable
    public static Mesg get(long handle) {
        return (handle == 0) ? null : CruxPeers.get(handle, Mesg.class);
    }

    /** The one of two handles that names a message (the other is 0). */
    public static long pick(long handle1, long handle2) {
        return (handle1 != 0) ? handle1 : handle2;
    }

    /** Keeps a copy of the message and returns the copy's handle. */
    public static long putCopy(@Nullable Mesg mesg) {
        return (mesg == null) ? 0 : CruxPeers.put(new Mesg(mesg));
    }

    @Nullable
    private static Field field(@Nullable Mesg mesg, @NonNull String name) {
        if (mesg == null) {
            return null;
        }
        Field field = mesg.getField(name, false);
        if (field == null) {
            // Speed and altitude fields also come in a 32-bit "enhanced" form of the same scale.
            field = mesg.getField("enhanced_" + name, false);
        }
        return field;
    }

    @Nullable
    private static Object raw(@Nullable Field field, int index) {
        if ((field == null) || (index < 0) || (index >= field.getNumValues())) {
            return null;
        }
        return field.getRawValue(index);
    }

    @Nullable
    public static Number number(long handle, @NonNull String name, int index) {
        Object o = raw(field(get(handle), name), index);
        return (o instanceof Number) ? (Number) o : null;
    }

    @Nullable
    public static Number number(@Nullable Mesg mesg, int fieldNum, int index) {
        Object o = (mesg == null) ? null : raw(mesg.getField(fieldNum), index);
        return (o instanceof Number) ? (Number) o : null;
    }

    /**
     * An unsigned value, or invalid when it is absent or out of the type's range. The 32-bit
     * markers of CruxFitValid (uint32, date_time) read as -1, so a 32-bit value is checked against
     * 0xFFFFFFFF and an absent one gives that -1.
     */
    private static long checked(@Nullable Number n, long invalid) {
        if (n == null) {
            return invalid;
        }
        long v = n.longValue();
        long max = (invalid == -1L) ? 0xFFFFFFFEL : invalid - 1;
        return (v < 0 || v > max) ? invalid : v;
    }

    public static int u8(long handle, @NonNull String name) {
        return (int) checked(number(handle, name, 0), CruxFitValid.INVALID_UINT8);
    }

    public static int u16(long handle, @NonNull String name) {
        return (int) checked(number(handle, name, 0), CruxFitValid.INVALID_UINT16);
    }

    public static int u16(long handle, @NonNull String name, int index) {
        return (int) checked(number(handle, name, index), CruxFitValid.INVALID_UINT16);
    }

    public static long u32(long handle, @NonNull String name) {
        return checked(number(handle, name, 0), CruxFitValid.INVALID_UINT32);
    }

    public static long u32(long handle, @NonNull String name, int index) {
        return checked(number(handle, name, index), CruxFitValid.INVALID_UINT32);
    }

    public static int s8(long handle, @NonNull String name) {
        Number n = number(handle, name, 0);
        return (n == null) ? CruxFitValid.INVALID_SINT8 : n.intValue();
    }

    public static int s16(long handle, @NonNull String name) {
        Number n = number(handle, name, 0);
        return (n == null) ? CruxFitValid.INVALID_SINT16 : n.intValue();
    }

    public static int s32(long handle, @NonNull String name) {
        Number n = number(handle, name, 0);
        return (n == null) ? CruxFitValid.INVALID_SINT32 : n.intValue();
    }

    /** Enum fields share the uint8 marker. */
    public static int enumCode(long handle, @NonNull String name) {
        return u8(handle, name);
    }

    /** An unsigned field looked up by number, for messages the FIT profile does not name. */
    public static long unsignedByNum(long handle, int fieldNum, int index, long invalid) {
        return checked(number(get(handle), fieldNum, index), invalid);
    }

    /** A signed field looked up by number. */
    public static long signedByNum(long handle, int fieldNum, int index, long invalid) {
        Number n = number(get(handle), fieldNum, index);
        return (n == null) ? invalid : n.longValue();
    }

    @Nullable
    public static String string(long handle, @NonNull String name) {
        Object o = raw(field(get(handle), name), 0);
        return (o instanceof String) ? (String) o : null;
    }

    @Nullable
    public static String string(long handle, int fieldNum) {
        Mesg mesg = get(handle);
        Object o = (mesg == null) ? null : raw(mesg.getField(fieldNum), 0);
        return (o instanceof String) ? (String) o : null;
    }

    /** The bytes of a byte array field, or null when the message lacks it. */
    @Nullable
    public static byte[] bytes(long handle, @NonNull String name) {
        Field field = field(get(handle), name);
        if (field == null) {
            return null;
        }
        byte[] ret = new byte[field.getNumValues()];
        for (int i = 0; i < ret.length; i++) {
            Object o = field.getRawValue(i);
            ret[i] = (o instanceof Number) ? ((Number) o).byteValue() : (byte) 0xFF;
        }
        return ret;
    }
}
