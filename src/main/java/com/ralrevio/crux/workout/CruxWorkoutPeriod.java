/*
 * Wraps a workout-period handle and exposes its auto-lap setting, period type, workout type,
 * durations, start time and per-data-type values. Each public getter reads the handle through
 * getCObj and passes it to a private static accessor. That accessor resolves the handle to a
 * CruxWorkoutPeriodPeer and falls back to a neutral default when the lookup yields null. Whether
 * destroying this object also releases that peer depends on the ownership flag fixed at
 * construction.
 */
package com.ralrevio.crux.workout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.data_types.CruxAutoLapCfg;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxPeriodType;

public class CruxWorkoutPeriod extends CruxObject {

    @NonNull
    private static final String TAG = "CruxWorkoutPeriod";

    /**
     * When false, onDestroyCppObj leaves the peer alone, so releasing it stays with whoever else
     * holds the handle.
     */
    private final boolean mTakeMemoryOwnership;

    /**
     * cObj is handed to the base class through initCppObj; it is the handle getCObj returns and
     * every accessor below looks up.
     */
    public CruxWorkoutPeriod(long cObj, boolean takeMemoryOwnership) {
        initCppObj(cObj);
        mTakeMemoryOwnership = takeMemoryOwnership;
    }

    private long getCObj() {
        return mCppObj;
    }

    @NonNull
    public CruxAutoLapCfg getCruxAutoLapCfg() {
        // Duration is checked first, so a period with both 300 s and 1000 m configured yields a
        // duration config; zero or negative values in both give OFF.
        long cObj = getCObj();
        int durationSec = get_auto_lap_duration_sec(cObj);
        if (durationSec > 0) {
            return CruxAutoLapCfg.createDuration(durationSec);
        }

        int distanceM = get_auto_lap_distance_m(cObj);
        if (distanceM > 0) {
            return CruxAutoLapCfg.createDistance(distanceM);
        }

        return CruxAutoLapCfg.OFF;
    }

    @NonNull
    public CruxPeriodType getCruxPeriodType() {
        // An unrecognised code makes fromCode return null here, and the period is then reported as
        // WORKOUT, so this getter never returns null.
        CruxPeriodType type = CruxPeriodType.fromCode(get_crux_period_type(getCObj()));
        if (type == null) {
            type = CruxPeriodType.WORKOUT;
        }
        return type;
    }

    public int getCruxWorkoutType() {
        return get_workout_type(getCObj());
    }

    public long getDurationActiveMs() {
        return get_duration_active_ms(getCObj());
    }

    public long getDurationPausedMs() {
        // Derived rather than stored: a total of 600000 ms and an active time of 540000 ms give
        // 60000 ms paused; with no peer both are 0, so the result is 0.
        return getDurationTotalMs() - getDurationActiveMs();
    }

    public long getDurationTotalMs() {
        return get_duration_total_ms(getCObj());
    }

    public int getLapIndex() {
        // The float is truncated by intValue, so 3.0 becomes 3; a missing value gives 0, which
        // cannot be told apart from index 0.
        Float lapIndex = getValue(CruxDataType.LAP_INDEX);
        return lapIndex != null ? lapIndex.intValue() : 0;
    }

    public int getSessionIndex() {
        Float sessionIndex = getValue(CruxDataType.SESSION_INDEX);
        return sessionIndex != null ? sessionIndex.intValue() : 0;
    }

    public long getStartTimeMs() {
        return get_start_time_ms(getCObj());
    }

    @Nullable
    public Float getValue(@NonNull CruxDataType type) {
        // Float.MAX_VALUE is the not-found marker and is turned into null, so a stored value equal
        // to Float.MAX_VALUE is also reported as null.
        float defaultValue = Float.MAX_VALUE;
        float value = getValue(type, CruxAvgType.LAST, defaultValue);
        return value != defaultValue ? value : null;
    }

    @Nullable
    public Float getValue(@NonNull CruxDataType type, @NonNull CruxAvgType avgType) {
        float defaultValue = Float.MAX_VALUE;
        float value = getValue(type, avgType, defaultValue);
        return value != defaultValue ? value : null;
    }

    public float getValue(@NonNull CruxDataType type, float defaultValue) {
        // Uses the LAST averaging mode, the same mode the single-argument nullable overload relies
        // on.
        return get_value(getCObj(), type.getCode(), CruxAvgType.LAST.getCode(), defaultValue);
    }

    public float getValue(@NonNull CruxDataType type,
                          @NonNull CruxAvgType avgType,
                          float defaultValue) {
        return get_value(getCObj(), type.getCode(), avgType.getCode(), defaultValue);
    }

    @Override
    @NonNull
    protected String TAG() {
        return TAG;
    }

    @Override
    protected void onDestroyCppObj(long cObj) {
        // Only owned periods release their peer; an unowned one leaves that to its owner.
        if (mTakeMemoryOwnership) {
            destroy_c_obj(getCObj());
        }
    }

    //
    // [START] JNI call into C
    //

    private static int get_auto_lap_distance_m(long cObj) {
        // Every accessor in this block resolves the handle the same way and returns a fixed
        // default (0, WORKOUT's code, or 47) when the lookup gives null.
        CruxWorkoutPeriodPeer period = CruxWorkoutPeriodPeer.get(cObj);
        return (period != null) ? period.autoLapDistanceM : 0;
    }

    private static int get_auto_lap_duration_sec(long cObj) {
        CruxWorkoutPeriodPeer period = CruxWorkoutPeriodPeer.get(cObj);
        return (period != null) ? period.autoLapDurationSec : 0;
    }

    private static int get_crux_period_type(long cObj) {
        CruxWorkoutPeriodPeer period = CruxWorkoutPeriodPeer.get(cObj);
        return (period != null) ? period.periodTypeCode : CruxPeriodType.WORKOUT.getCode();
    }

    private static int get_workout_type(long cObj) {
        CruxWorkoutPeriodPeer period = CruxWorkoutPeriodPeer.get(cObj);
        return (period != null) ? period.workoutType : 47;
    }

    private static long get_duration_active_ms(long cObj) {
        CruxWorkoutPeriodPeer period = CruxWorkoutPeriodPeer.get(cObj);
        return (period != null) ? period.durationActiveMs : 0;
    }

    private static long get_duration_total_ms(long cObj) {
        CruxWorkoutPeriodPeer period = CruxWorkoutPeriodPeer.get(cObj);
        // The total comes from the peer's getDurationTotalMs method, while the active duration is
        // read straight from a field.
        return (period != null) ? period.getDurationTotalMs() : 0;
    }

    private static long get_start_time_ms(long cObj) {
        CruxWorkoutPeriodPeer period = CruxWorkoutPeriodPeer.get(cObj);
        return (period != null) ? period.startTimeMs : 0;
    }

    private static float get_value(long cObj,
                                          int valueTypeCode,
                                          int avgTypeCode,
                                          float defaultVal) {
        CruxWorkoutPeriodPeer period = CruxWorkoutPeriodPeer.get(cObj);
        // defaultVal is passed through to the peer, so a missing value comes back as the caller's
        // own default, which the nullable overloads then map to null.
        return (period != null) ? period.get(valueTypeCode, avgTypeCode, defaultVal) : defaultVal;
    }

    private static void destroy_c_obj(long cObj) {
        // Nothing happens for a handle that does not resolve to a peer.
        CruxWorkoutPeriodPeer period = CruxWorkoutPeriodPeer.get(cObj);
        if (period != null) {
            period.release();
        }
    }

    //
    // [END] JNI call into C
    //

}
