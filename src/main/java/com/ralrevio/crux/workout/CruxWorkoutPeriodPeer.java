package com.ralrevio.crux.workout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.CruxPeers;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxPeriodType;

import java.util.HashMap;
import java.util.Map;

/**
 * The core's side of one workout period (workout, session, lap or length): its times and its
 * values by data type and avg type, in the units of CruxDataType (SI, rates per second, times in
 * ms). CruxWorkoutPeriod reads it through its handle.
 */
public final class CruxWorkoutPeriodPeer {

    public final int periodTypeCode;
    public final int index;

    public long startTimeMs;
    public long endTimeMs;
    public long durationActiveMs;
    public int workoutType = 47;
    public int autoLapDurationSec;
    public int autoLapDistanceM;

    @NonNull
    private final Map<Integer, Float> values = new HashMap<>();

    private long handle;

    public CruxWorkoutPeriodPeer(@NonNull CruxPeriodType periodType, int index, long startTimeMs, long endTimeMs) {
        this.periodTypeCode = periodType.getCode();
        this.index = index;
        this.startTimeMs = startTimeMs;
        this.endTimeMs = endTimeMs;
    }

    @Nullable
    public static CruxWorkoutPeriodPeer get(long handle) {
        return CruxPeers.get(handle, CruxWorkoutPeriodPeer.class);
    }

    /** The handle that names this period, made on first use. */
    public synchronized long handle() {
        if (handle == 0) {
            handle = CruxPeers.put(this);
        }
        return handle;
    }

    public synchronized void release() {
        if (handle != 0) {
            CruxPeers.free(handle);
            handle = 0;
        }
    }

    public long getDurationTotalMs() {
        return endTimeMs - startTimeMs;
    }

    private static int key(int dataTypeCode, int avgTypeCode) {
        return (dataTypeCode << 4) | (avgTypeCode & 0xF);
    }

    /** Keeps the value; a value that is not a finite number is left out. */
    public void put(@NonNull CruxDataType type, @NonNull CruxAvgType avg, double value) {
        if (!Double.isNaN(value) && !Double.isInfinite(value)) {
            values.put(key(type.getCode(), avg.getCode()), (float) value);
        }
    }

    public void put(@NonNull CruxDataType type, @NonNull CruxAvgType avg, @Nullable Double value) {
        if (value != null) {
            put(type, avg, value.doubleValue());
        }
    }

    public float get(int dataTypeCode, int avgTypeCode, float defaultValue) {
        Float v = values.get(key(dataTypeCode, avgTypeCode));
        return (v != null) ? v : defaultValue;
    }

    @Nullable
    public Float get(@NonNull CruxDataType type, @NonNull CruxAvgType avg) {
        return values.get(key(type.getCode(), avg.getCode()));
    }

    @NonNull
    @Override
    public String toString() {
        return "CruxWorkoutPeriodPeer [" + CruxPeriodType.toString(periodTypeCode) + " " + index + " "
                + startTimeMs + "+" + getDurationTotalMs() + "ms active=" + durationActiveMs + "ms]";
    }
}
