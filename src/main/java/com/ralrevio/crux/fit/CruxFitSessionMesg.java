/*
 * Reads a session summary from a native message handle and turns each raw FIT value into a
 * nullable, scaled Java value. Each getter fetches the raw number through a get_ helper and passes
 * it to CruxFitValid. CruxFitValid returns null when the raw value equals the type's invalid
 * sentinel; otherwise it divides by a scale and subtracts an offset. The sport, sub sport and pool
 * length unit codes skip that check and come back raw. onDestroyCppObj hands the handle to
 * crux_free.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class CruxFitSessionMesg extends CruxFitPeriodMesg implements ICruxFitSessionMesg {
    @NonNull
    private static final String TAG = "CruxFitSessionMesg";

    public CruxFitSessionMesg(long cppObj) {
        initCppObj(cppObj);
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        crux_free(mCppObj);
    }

    @Nullable
    @Override
    public Float getAvgAltitude() {
        // Altitude is stored with scale 5 and offset 500, so raw 2600 gives 2600 / 5 - 500 = 20.0
        // and raw 2000 gives -100.0. A raw value equal to INVALID_UINT16 gives null.
        return CruxFitValid.uint16(get_avg_altitude(mCppObj, 0), 5, 500);
    }

    @Nullable
    @Override
    public Short getAvgCadence() {
        return CruxFitValid.uint8(get_avg_cadence(mCppObj, 0));
    }

    @Nullable
    @Override
    public Float getAvgGrade() {
        // Grade is a signed value in hundredths: raw 250 gives 2.5 and raw -150 gives -1.5.
        // INVALID_SINT16 (0x7FFF) gives null.
        return CruxFitValid.sint16(get_avg_grade(mCppObj, 0), 100);
    }

    @Nullable
    @Override
    public Short getAvgHeartRate() {
        return CruxFitValid.uint8(get_avg_heart_rate(mCppObj, 0));
    }

    @Nullable
    @Override
    public Integer getAvgPower() {
        return CruxFitValid.uint16(get_avg_power(mCppObj, 0));
    }

    @Nullable
    @Override
    public Short getAvgRunningCadence() {
        // Reads the same stored cadence as getAvgCadence, so the two always return the same value.
        return getAvgCadence();
    }

    @Nullable
    @Override
    public Float getAvgSaturatedHemoglobinPercent(int fieldNum) {
        // Percent in tenths: raw 975 gives 97.5. fieldNum is forwarded unchanged to the reader.
        return CruxFitValid.uint16(get_avg_saturated_hemoglobin_percent(mCppObj, 0, fieldNum), 10, 0);
    }

    @Nullable
    @Override
    public Float getAvgSpeed() {
        // Speed in thousandths: raw 5500 gives 5.5, and INVALID_UINT16 gives null.
        return CruxFitValid.uint16(get_avg_speed(mCppObj, 0), 1000, 0);
    }

    @Nullable
    @Override
    public Byte getAvgTemperature() {
        // sint8 returns null for 127 (INVALID_SINT8) and otherwise casts the raw int to a byte.
        return CruxFitValid.sint8(get_avg_temperature(mCppObj, 0));
    }

    @Nullable
    @Override
    public Float getAvgTotalHemoglobinConc(int fieldNum) {
        // Concentration in hundredths: raw 1234 gives 12.34. fieldNum is forwarded unchanged.
        return CruxFitValid.uint16(get_avg_total_hemoglobin_conc(mCppObj, 0, fieldNum), 100, 0);
    }

    @Nullable
    @Override
    public Float getIntensityFactor() {
        // Scaled by 1000 with no offset, so raw 850 gives 0.85.
        return CruxFitValid.uint16(get_intensity_factor(mCppObj), 1000, 0);
    }

    @Nullable
    @Override
    public Integer getLeftRightBalance() {
        // Returned as the raw 16-bit number, with no scaling or masking applied here.
        return CruxFitValid.uint16(get_left_right_balance(mCppObj, 0));
    }

    @Nullable
    @Override
    public Float getLevBatteryConsumption() {
        // Uses the Float overload of uint8, which halves the raw byte: raw 9 gives 4.5, and 0xFF
        // gives null.
        return CruxFitValid.uint8(get_lev_battery_consumption(mCppObj), 2);
    }

    @Nullable
    @Override
    public Float getMaxAltitude() {
        // Same scale and offset as the average altitude: raw 3000 gives 3000 / 5 - 500 = 100.0.
        return CruxFitValid.uint16(get_max_altitude(mCppObj, 0), 5, 500);
    }

    @Nullable
    @Override
    public Short getMaxCadence() {
        return CruxFitValid.uint8(get_max_cadence(mCppObj, 0));
    }

    @Nullable
    @Override
    public Short getMaxHeartRate() {
        return CruxFitValid.uint8(get_max_heart_rate(mCppObj, 0));
    }

    @Nullable
    @Override
    public Float getMaxNegGrade() {
        // A negative raw value keeps its sign: raw -1200 gives -12.0.
        return CruxFitValid.sint16(get_max_neg_grade(mCppObj, 0), 100);
    }

    @Nullable
    @Override
    public Float getMaxPosGrade() {
        return CruxFitValid.sint16(get_max_pos_grade(mCppObj, 0), 100);
    }

    @Nullable
    @Override
    public Integer getMaxPower() {
        return CruxFitValid.uint16(get_max_power(mCppObj, 0));
    }

    @Nullable
    @Override
    public Short getMaxRunningCadence() {
        // Reads the same stored cadence as getMaxCadence, so the two always return the same value.
        return getMaxCadence();
    }

    @Nullable
    @Override
    public Float getMaxSaturatedHemoglobinPercent(int fieldNum) {
        return CruxFitValid.uint16(get_max_saturated_hemoglobin_percent(mCppObj, 0, fieldNum), 10, 0);
    }

    @Nullable
    @Override
    public Float getMaxSpeed() {
        return CruxFitValid.uint16(get_max_speed(mCppObj, 0), 1000, 0);
    }

    @Nullable
    @Override
    public Byte getMaxTemperature() {
        return CruxFitValid.sint8(get_max_temperature(mCppObj, 0));
    }

    @Nullable
    @Override
    public Float getMaxTotalHemoglobinConc(int fieldNum) {
        return CruxFitValid.uint16(get_max_total_hemoglobin_conc(mCppObj, 0, fieldNum), 100, 0);
    }

    @Nullable
    @Override
    public Float getMinAltitude() {
        // Same altitude scaling: raw 2500 gives 0.0, which is a valid reading and not null.
        return CruxFitValid.uint16(get_min_altitude(mCppObj, 0), 5, 500);
    }

    @Nullable
    @Override
    public Short getMinHeartRate() {
        return CruxFitValid.uint8(get_min_heart_rate(mCppObj, 0));
    }

    @Nullable
    @Override
    public Float getMinSaturatedHemoglobinPercent(int fieldNum) {
        return CruxFitValid.uint16(get_min_saturated_hemoglobin_percent(mCppObj, 0, fieldNum), 10, 0);
    }

    @Nullable
    @Override
    public Float getMinTotalHemoglobinConc(int fieldNum) {
        return CruxFitValid.uint16(get_min_total_hemoglobin_conc(mCppObj, 0, fieldNum), 100, 0);
    }

    @Nullable
    @Override
    public Integer getNormalizedPower() {
        return CruxFitValid.uint16(get_normalized_power(mCppObj, 0));
    }

    @Nullable
    @Override
    public Integer getNumLaps() {
        // Unscaled count; only INVALID_UINT16 maps to null.
        return CruxFitValid.uint16(get_num_laps(mCppObj));
    }

    @Nullable
    @Override
    public Float getPoolLength() {
        // Length in hundredths: raw 2500 gives 25.0.
        return CruxFitValid.uint16(get_pool_length(mCppObj), 100, 0);
    }

    @Nullable
    @Override
    public Short getPoolLengthUnitCode() {
        // Not filtered through CruxFitValid: the enum code is cast to short and boxed, so this
        // never returns null even when the field is unset.
        return get_pool_length_unit(mCppObj);
    }

    @Override
    public int getSportCode() {
        // The raw enum code is passed through as is, so an unset sport is not mapped to any null
        // or default.
        return get_sport(mCppObj);
    }

    @Override
    public int getSubSportCode() {
        return get_sub_sport(mCppObj);
    }

    @Nullable
    @Override
    public Integer getThresholdPower() {
        return CruxFitValid.uint16(get_threshold_power(mCppObj));
    }

    @Nullable
    @Override
    public Float getTimeInHrZone(int zone) {
        // Per-zone time in milliseconds divided by 1000: raw 125000 gives 125.0 seconds. zone is
        // forwarded unchanged.
        return CruxFitValid.uint32(get_time_in_hr_zone(mCppObj, 0, zone), 1000);
    }

    @Nullable
    @Override
    public Float getTimeInPowerZone(int zone) {
        return CruxFitValid.uint32(get_time_in_power_zone(mCppObj, 0, zone), 1000);
    }

    @Nullable
    @Override
    public Long getTimeMs() {
        // Same conversion as other FIT times: raw seconds times 1000 plus DATE_TIME_OFFSET, or
        // null for INVALID_DATE_TIME.
        return CruxFitValid.validTimestampToTimeMs(get_time_stamp(mCppObj));
    }

    @Nullable
    @Override
    public Integer getTotalAscent() {
        return CruxFitValid.uint16(get_total_ascent(mCppObj, 0));
    }

    @Nullable
    @Override
    public Integer getTotalCalories() {
        return CruxFitValid.uint16(get_total_calories(mCppObj, 0));
    }

    @Nullable
    @Override
    public Integer getTotalDescent() {
        return CruxFitValid.uint16(get_total_descent(mCppObj, 0));
    }

    @Nullable
    @Override
    public Float getTotalDistance() {
        // Distance in hundredths: raw 1234567 gives 12345.67.
        return CruxFitValid.uint32(get_total_distance(mCppObj, 0), 100);
    }

    @Nullable
    @Override
    public Float getTotalElapsedTime() {
        return CruxFitValid.uint32(get_total_elapsed_time(mCppObj, 0), 1000);
    }

    @Nullable
    @Override
    public Float getTotalMovingTime() {
        return CruxFitValid.uint32(get_total_moving_time(mCppObj, 0), 1000);
    }

    @Nullable
    @Override
    public Float getTotalTimerTime() {
        return CruxFitValid.uint32(get_total_timer_time(mCppObj, 0), 1000);
    }

    @Nullable
    @Override
    public Long getTotalWork() {
        // Uses the Long overload of uint32, so the value is unscaled and only the sentinel becomes
        // null.
        return CruxFitValid.uint32(get_total_work(mCppObj, 0));
    }

    @Nullable
    @Override
    public Float getTrainingStressScore() {
        // Score in tenths: raw 1234 gives 123.4.
        return CruxFitValid.uint16(get_training_stress_score(mCppObj), 10, 0);
    }

    @Nullable
    @Override
    public Iterable<ICruxFitDeveloperField> getCruxFitDeveloperFields() {
        return null;
    }

    @NonNull
    @Override
    protected String TAG() {
        return TAG;
    }


    /**
     * The helpers below read one named field from the native handle and return it unchecked. The
     * getters above apply the CruxFitValid sentinel checks.
     */
    private static int get_intensity_factor(long cppObj) {
        return CruxFitMesgs.u16(cppObj, "intensity_factor");
    }
    private static int get_lev_battery_consumption(long cppObj) {
        return CruxFitMesgs.u8(cppObj, "lev_battery_consumption");
    }
    private static int get_num_laps(long cppObj) {
        return CruxFitMesgs.u16(cppObj, "num_laps");
    }
    private static int get_pool_length(long cppObj) {
        return CruxFitMesgs.u16(cppObj, "pool_length");
    }
    private static short get_pool_length_unit(long cppObj) {
        return (short) CruxFitMesgs.enumCode(cppObj, "pool_length_unit");
    }
    private static int get_sport(long cppObj) {
        return CruxFitMesgs.enumCode(cppObj, "sport");
    }
    private static int get_sub_sport(long cppObj) {
        return CruxFitMesgs.enumCode(cppObj, "sub_sport");
    }
    private static int get_threshold_power(long cppObj) {
        return CruxFitMesgs.u16(cppObj, "threshold_power");
    }
    private static long get_time_stamp(long cppObj) {
        // The field is named timestamp and is read as unsigned 32-bit seconds, which getTimeMs
        // then shifts by DATE_TIME_OFFSET.
        return CruxFitMesgs.u32(cppObj, "timestamp");
    }
    private static int get_training_stress_score(long cppObj) {
        return CruxFitMesgs.u16(cppObj, "training_stress_score");
    }
}
