package com.ralrevio.crux._247;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.CruxPeers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The core's day summary: a day code, how far into the day it runs (seconds), and a value for each
 * activity (Crux247ActivityType) and data type (Crux247DataType). Its encoded form is little
 * endian: format 1, day code, day seconds, the activity and data type counts, then the values as
 * floats, activity by activity.
 */
public final class Crux247DaySummaryPeer {

    static final int FORMAT = 1;
    static final int ACTIVITIES = Crux247ActivityType.VALUES.length;
    static final int DATA_TYPES = Crux247DataType.VALUES.length;

    public int dayCode;
    public int daySeconds;
    @NonNull
    final float[][] values = new float[ACTIVITIES][DATA_TYPES];

    public Crux247DaySummaryPeer(int dayCode) {
        this.dayCode = dayCode;
    }

    @Nullable
    public static Crux247DaySummaryPeer get(long handle) {
        return CruxPeers.get(handle, Crux247DaySummaryPeer.class);
    }

    @NonNull
    public Crux247DaySummaryPeer copy() {
        Crux247DaySummaryPeer ret = new Crux247DaySummaryPeer(dayCode);
        ret.daySeconds = daySeconds;
        for (int a = 0; a < ACTIVITIES; a++) {
            System.arraycopy(values[a], 0, ret.values[a], 0, DATA_TYPES);
        }
        return ret;
    }

    private static boolean inRange(int activity, int dataType) {
        return activity >= 0 && activity < ACTIVITIES && dataType >= 0 && dataType < DATA_TYPES;
    }

    public float getValue(int activity, int dataType) {
        return inRange(activity, dataType) ? values[activity][dataType] : 0;
    }

    public void setValue(int activity, int dataType, float value) {
        if (inRange(activity, dataType)) {
            values[activity][dataType] = value;
        }
    }

    public void addValue(int activity, int dataType, double value) {
        if (inRange(activity, dataType)) {
            values[activity][dataType] += (float) value;
        }
    }

    /** The sum over all activities; sessions count only inside workouts. */
    public float getTotalValue(int dataType) {
        float sum = 0;
        for (int a = 0; a < ACTIVITIES; a++) {
            if (!(a == Crux247ActivityType.OUT_OF_WORKOUT && dataType == Crux247DataType.SESSION_COUNT)) {
                sum += getValue(a, dataType);
            }
        }
        return sum;
    }

    @NonNull
    public byte[] encode() {
        ByteBuffer b = ByteBuffer.allocate(12 + 4 * ACTIVITIES * DATA_TYPES).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) FORMAT).put((byte) ACTIVITIES).put((byte) DATA_TYPES).put((byte) 0);
        b.putInt(dayCode).putInt(daySeconds);
        for (int a = 0; a < ACTIVITIES; a++) {
            for (int t = 0; t < DATA_TYPES; t++) {
                b.putFloat(values[a][t]);
            }
        }
        return b.array();
    }

    /** Reads an encoded summary; false (and nothing changed) when the bytes are not one. */
    public boolean decode(@NonNull byte[] bytes, int length) {
        if (length < 12 || length > bytes.length) {
            return false;
        }
        ByteBuffer b = ByteBuffer.wrap(bytes, 0, length).order(ByteOrder.LITTLE_ENDIAN);
        int format = b.get() & 0xFF;
        int activities = b.get() & 0xFF;
        int dataTypes = b.get() & 0xFF;
        b.get();
        if (format != FORMAT || length != 12 + 4 * activities * dataTypes) {
            return false;
        }
        dayCode = b.getInt();
        daySeconds = b.getInt();
        for (int a = 0; a < ACTIVITIES; a++) {
            java.util.Arrays.fill(values[a], 0);
        }
        for (int a = 0; a < activities; a++) {
            for (int t = 0; t < dataTypes; t++) {
                setValue(a, t, b.getFloat());
            }
        }
        return true;
    }
}
