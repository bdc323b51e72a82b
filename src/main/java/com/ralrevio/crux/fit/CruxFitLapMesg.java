/*
 * Wraps a native lap message and turns its raw fields into typed, nullable values. Most getters
 * take a raw number from a helper not declared here, so coming from the CruxFitPeriodMesg
 * superclass chain, passing 0L and the native handle, and hand it to a CruxFitValid wrapper that
 * may return null and, for Float results, takes the FIT scale and offset. The timestamp is the
 * exception: it is read here by field name through CruxFitMesgs. Boxed return types follow the
 * field width, so unsigned values get the next wider Java type.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class CruxFitLapMesg extends CruxFitPeriodMesg implements ICruxFitLapMesg {

    @NonNull
    private static final String TAG = "CruxFitLapMesg";

    public CruxFitLapMesg(long cppObj) {
        initCppObj(cppObj);
    }

    @Override
    @Nullable
    public Float getAvgAltitude() {
        // FIT altitude uses scale 5 and offset 500, so raw 2600 stands for 2600 / 5 − 500 = 20 m;
        // the offset lets the unsigned field hold heights down to −500 m.
        return CruxFitValid.uint16(get_avg_altitude(0L, mCppObj), 5.0, 500.0);
    }

    @Override
    @Nullable
    public Short getAvgCadence() {
        return CruxFitValid.uint8(get_avg_cadence(0L, mCppObj));
    }

    @Override
    @Nullable
    public Float getAvgGrade() {
        // Grade is signed with scale 100, so raw −250 stands for −2.5 %.
        return CruxFitValid.sint16(get_avg_grade(0L, mCppObj), 100f);
    }

    @Override
    @Nullable
    public Short getAvgHeartRate() {
        return CruxFitValid.uint8(get_avg_heart_rate(0L, mCppObj));
    }

    @Override
    @Nullable
    public Integer getAvgPower() {
        // Power is unsigned 16-bit, returned as Integer since values above 32767 overflow a short.
        return CruxFitValid.uint16(get_avg_power(0L, mCppObj));
    }

    @Override
    @Nullable
    public Short getAvgRunningCadence() {
        // No separate field is read, so for a lap this and getAvgCadence always return the same
        // value.
        return getAvgCadence(); // stores running cadence
    }

    @Override
    @Nullable
    public Float getAvgSaturatedHemoglobinPercent(int fitSaturatedHemoglobinPercentSensorType) {
        // The sensor type argument is forwarded unchanged to the helper; scale 10 means raw 985
        // stands for 98.5 %.
        return CruxFitValid.uint16(get_avg_saturated_hemoglobin_percent(0L, mCppObj, fitSaturatedHemoglobinPercentSensorType), 10.0, 0.0);
    }

    @Override
    @Nullable
    public Float getAvgSpeed() {
        // Speed uses scale 1000 with no offset, so raw 5250 stands for 5.25 m/s.
        return CruxFitValid.uint16(get_avg_speed(0L, mCppObj), 1000.0, 0.0);
    }

    @Override
    @Nullable
    public Byte getAvgTemperature() {
        // Temperature is signed 8-bit, so it fits Java's Byte without widening.
        return CruxFitValid.sint8(get_avg_temperature(0L, mCppObj));
    }

    @Override
    @Nullable
    public Float getAvgTotalHemoglobinConc(int fitTotalHemoglobinConcSensorType) {
        // Scale 100 means raw 1234 stands for 12.34 g/dL.
        return CruxFitValid.uint16(get_avg_total_hemoglobin_conc(0L, mCppObj, fitTotalHemoglobinConcSensorType), 100.0, 0.0);
    }

    @Override
    @Nullable
    public Integer getLeftRightBalance() {
        // Returned through the validity wrapper with no scale, so any bit layout inside the 16-bit
        // value is left to the caller.
        return CruxFitValid.uint16(get_left_right_balance(0L, mCppObj));
    }

    @Override
    @Nullable
    public Float getMaxAltitude() {
        return CruxFitValid.uint16(get_max_altitude(0L, mCppObj), 5.0, 500.0);
    }

    @Override
    @Nullable
    public Short getMaxCadence() {
        return CruxFitValid.uint8(get_max_cadence(0L, mCppObj));
    }

    @Override
    @Nullable
    public Short getMaxHeartRate() {
        return CruxFitValid.uint8(get_max_heart_rate(0L, mCppObj));
    }

    @Override
    @Nullable
    public Float getMaxNegGrade() {
        return CruxFitValid.sint16(get_max_neg_grade(0L, mCppObj), 100f);
    }

    @Override
    @Nullable
    public Float getMaxPosGrade() {
        return CruxFitValid.sint16(get_max_pos_grade(0L, mCppObj), 100f);
    }

    @Override
    @Nullable
    public Integer getMaxPower() {
        return CruxFitValid.uint16(get_max_power(0L, mCppObj));
    }

    @Override
    @Nullable
    public Short getMaxRunningCadence() {
        // Same pattern as the average: it reads the plain max cadence field.
        return getMaxCadence(); // stores max running cadence
    }

    @Override
    @Nullable
    public Float getMaxSaturatedHemoglobinPercent(int fitSaturatedHemoglobinPercentSensorType) {
        return CruxFitValid.uint16(get_max_saturated_hemoglobin_percent(0L, mCppObj, fitSaturatedHemoglobinPercentSensorType), 10.0, 0.0);
    }

    @Override
    @Nullable
    public Float getMaxSpeed() {
        return CruxFitValid.uint16(get_max_speed(0L, mCppObj), 1000.0, 0.0);
    }

    @Override
    @Nullable
    public Byte getMaxTemperature() {
        return CruxFitValid.sint8(get_max_temperature(0L, mCppObj));
    }

    @Override
    @Nullable
    public Float getMaxTotalHemoglobinConc(int fitTotalHemoglobinConcSensorType) {
        return CruxFitValid.uint16(get_max_total_hemoglobin_conc(0L, mCppObj, fitTotalHemoglobinConcSensorType), 100.0, 0.0);
    }

    @Override
    @Nullable
    public Float getMinAltitude() {
        return CruxFitValid.uint16(get_min_altitude(0L, mCppObj), 5.0, 500.0);
    }

    @Override
    @Nullable
    public Short getMinHeartRate() {
        return CruxFitValid.uint8(get_min_heart_rate(0L, mCppObj));
    }

    @Override
    @Nullable
    public Float getMinSaturatedHemoglobinPercent(int fitSaturatedHemoglobinPercentSensorType) {
        return CruxFitValid.uint16(get_min_saturated_hemoglobin_percent(0L, mCppObj, fitSaturatedHemoglobinPercentSensorType), 10.0, 0.0);
    }

    @Override
    @Nullable
    public Float getMinTotalHemoglobinConc(int fitTotalHemoglobinConcSensorType) {
        return CruxFitValid.uint16(get_min_total_hemoglobin_conc(0L, mCppObj, fitTotalHemoglobinConcSensorType), 100.0, 0.0);
    }

    @Override
    public Integer getNormalizedPower() {
        return CruxFitValid.uint16(get_normalized_power(0L, mCppObj));
    }

    @Override
    @Nullable
    public Float getTimeInHrZone(int type) {
        // The zone index type is forwarded to the helper; scale 1000 turns raw 125000 into 125 s.
        return CruxFitValid.uint32(get_time_in_hr_zone(0L, mCppObj, type), 1000f);
    }

    @Override
    @Nullable
    public Float getTimeInPowerZone(int type) {
        return CruxFitValid.uint32(get_time_in_power_zone(0L, mCppObj, type), 1000f);
    }

    @Override
    @Nullable
    public Long getTimeMs() {
        // Unlike the other getters this reads the timestamp by name through the local helper, as
        // an unsigned 32-bit value in a long.
        return CruxFitValid.validTimestampToTimeMs(get_time_stamp(mCppObj));
    }

    @Override
    @Nullable
    public Integer getTotalAscent() {
        return CruxFitValid.uint16(get_total_ascent(0L, mCppObj));
    }

    @Override
    @Nullable
    public Integer getTotalCalories() {
        return CruxFitValid.uint16(get_total_calories(0L, mCppObj));
    }

    @Override
    @Nullable
    public Integer getTotalDescent() {
        return CruxFitValid.uint16(get_total_descent(0L, mCppObj));
    }

    @Override
    @Nullable
    public Float getTotalDistance() {
        // Distance uses scale 100, so raw 150000 stands for 1500 m.
        return CruxFitValid.uint32(get_total_distance(0L, mCppObj), 100f);
    }

    @Override
    public Float getTotalElapsedTime() {
        // Elapsed and timer time both use scale 1000, so raw 3600000 stands for 3600 s.
        return CruxFitValid.uint32(get_total_elapsed_time(0L, mCppObj), 1000f);
    }

    @Override
    @Nullable
    public Float getTotalTimerTime() {
        return CruxFitValid.uint32(get_total_timer_time(0L, mCppObj), 1000f);
    }

    @Override
    @Nullable
    public Long getTotalWork() {
        // Total work is unsigned 32-bit with no scale, returned as Long because it can exceed
        // Integer.MAX_VALUE.
        return CruxFitValid.uint32(get_total_work(0L, mCppObj));
    }

    //////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onDestroyCppObj(long cppObj) {
        CruxFitLapMesg.crux_free(mCppObj);
    }

    @Override
    @NonNull
    protected String TAG() {
        return TAG;
    }

    //////////////////////////////////////////////////////////////////////////////////////

    private static long get_time_stamp(long mCppObj) {
        return CruxFitMesgs.u32(mCppObj, "timestamp");
    }
}
