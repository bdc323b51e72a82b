/*
 * Implements ICruxFitPeriodMesg with getters that return null and with fixed counts of 5
 * heart-rate zones and 1 power zone, so a caller looping up to getNumTimeInHrZone gets five null
 * entries. Next to these sits a set of protected static readers. Each reader takes a pair of
 * handles, resolves them with CruxFitMesgs.pick and reads one named field at a fixed width and
 * signedness. The interface getters here do not call these readers; they are there for subclasses.
 * The handle is released with crux_free on destroy.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.CruxObject;

public class CruxFitPeriodMesg extends CruxObject implements ICruxFitPeriodMesg {

    @NonNull
    private static final String TAG = "CruxFitPeriodMesg";

    /**
     * Returned by getNumTimeInHrZone, telling callers to ask for indexes 0 through 4.
     */
    private static final int TIME_IN_HR_ZONE_COUNT = 5;

    /**
     * Returned by getNumTimeInPowerZone, so callers ask only for index 0.
     */
    private static final int TIME_IN_POWER_ZONE_COUNT = 1;

    @NonNull
    @Override
    protected String TAG() {
        return TAG;
    }

    /**
     * Releases the message handle with crux_free.
     */
    @Override // CruxObject
    protected void onDestroyCppObj(long cppObj) {
        crux_free(mCppObj);
    }

    /**
     * Each getter from here on returns null whatever the message holds, so callers must handle a
     * missing value for every field.
     */
    @Override // ICruxFitPeriodMesg
    public Float getTotalElapsedTime() {
        return null;
    }

    @Nullable
    @Override // ICruxFitPeriodMesg
    public Float getTotalTimerTime() {
        return null;
    }

    @Nullable
    @Override // ICruxFitPeriodMesg
    public Float getTotalMovingTime() {
        return null;
    }

    @Nullable
    @Override // ICruxFitPeriodMesg
    public Float getTotalDistance() {
        return null;
    }

    @Nullable
    @Override // ICruxFitPeriodMesg
    public Long getTotalWork() {
        return null;
    }

    @Nullable
    @Override // ICruxFitPeriodMesg
    public Integer getTotalCalories() {
        return null;
    }

    @Nullable
    @Override // ICruxFitPeriodMesg
    public Integer getLeftRightBalance() {
        return null;
    }

    @Nullable
    @Override // ICruxFitPeriodMesg
    public Float getAvgSpeed() {
        return null;
    }

    @Nullable
    @Override // ICruxFitPeriodMesg
    public Float getMaxSpeed() {
        return null;
    }

    @Nullable
    @Override // ICruxFitPeriodMesg
    public Short getAvgHeartRate() {
        return null;
    }

    @Nullable
    @Override // ICruxFitPeriodMesg
    public Short getMaxHeartRate() {
        return null;
    }

    @Nullable
    @Override // ICruxFitPeriodMesg
    public Short getMinHeartRate() {
        return null;
    }

    @Nullable
    @Override // ICruxFitPeriodMesg
    public Short getAvgCadence() {
        return null;
    }

    @Nullable
    @Override // ICruxFitPeriodMesg
    public Short getMaxCadence() {
        return null;
    }

    @Nullable
    @Override // ICruxFitPeriodMesg
    public Integer getAvgPower() {
        return null;
    }

    @Nullable
    @Override // ICruxFitPeriodMesg
    public Integer getMaxPower() {
        return null;
    }

    @Nullable
    @Override // ICruxFitPeriodMesg
    public Integer getTotalAscent() {
        return null;
    }

    @Nullable
    @Override // ICruxFitPeriodMesg
    public Integer getTotalDescent() {
        return null;
    }

    @Nullable
    @Override // ICruxFitPeriodMesg
    public Float getAvgAltitude() {
        return null;
    }

    @Nullable
    @Override // ICruxFitPeriodMesg
    public Float getMaxAltitude() {
        return null;
    }

    @Nullable
    @Override // ICruxFitPeriodMesg
    public Float getMinAltitude() {
        return null;
    }

    @Nullable
    @Override
    public Float getTimeInHrZone(int index) {
        return null;
    }

    @Nullable
    @Override // ICruxFitPeriodMesg
    public Float getTimeInPowerZone(int index) {
        // As with heart-rate zones, any index returns null; getNumTimeInPowerZone reports one
        // zone.
        return null;
    }

    @Override // ICruxFitPeriodMesg
    public Integer getNormalizedPower() {
        return null;
    }

    @Nullable
    @Override // ICruxFitPeriodMesg
    public Float getAvgGrade() {
        return null;
    }

    @Nullable
    @Override // ICruxFitPeriodMesg
    public Byte getAvgTemperature() {
        return null;
    }

    @Nullable
    @Override // ICruxFitPeriodMesg
    public Byte getMaxTemperature() {
        return null;
    }

    @Nullable
    @Override // ICruxFitPeriodMesg
    public Float getMaxNegGrade() {
        return null;
    }

    /**
     * The hemoglobin getters take an index but return null for every index.
     */
    @Nullable
    @Override // ICruxFitPeriodMesg
    public Float getAvgSaturatedHemoglobinPercent(int index) {
        return null;
    }

    @Nullable
    @Override // ICruxFitPeriodMesg
    public Float getMinSaturatedHemoglobinPercent(int index) {
        return null;
    }

    @Nullable
    @Override // ICruxFitPeriodMesg
    public Float getMaxSaturatedHemoglobinPercent(int index) {
        return null;
    }

    @Nullable
    @Override // ICruxFitPeriodMesg
    public Float getMinTotalHemoglobinConc(int index) {
        return null;
    }

    @Nullable
    @Override // ICruxFitPeriodMesg
    public Float getMaxTotalHemoglobinConc(int index) {
        return null;
    }

    @Nullable
    @Override // ICruxFitPeriodMesg
    public Float getAvgTotalHemoglobinConc(int index) {
        return null;
    }

    @Nullable
    @Override // ICruxFitPeriodMesg
    public Float getMaxPosGrade() {
        return null;
    }

    @Nullable
    @Override // ICruxFitPeriodMesg
    public Short getMaxRunningCadence() {
        return null;
    }

    @Nullable
    @Override // ICruxFitPeriodMesg
    public Short getAvgRunningCadence() {
        return null;
    }

    /**
     * The counts come from the constants rather than from the message, so they are the same for
     * every instance.
     */
    @Override // ICruxFitPeriodMesg
    public int getNumTimeInPowerZone() {
        return TIME_IN_POWER_ZONE_COUNT;
    }

    @Override // ICruxFitPeriodMesg
    public int getNumTimeInHrZone() {
        return TIME_IN_HR_ZONE_COUNT;
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // All native methods are here
    ///////////////////////////////////////////////////////////////////////////////////

    protected static long get_total_elapsed_time(long cppObj, long ptr) {
        // Each reader hands both handles to CruxFitMesgs.pick and reads the named field from its
        // result. u32 results come back as long because an unsigned 32-bit value can reach
        // 4294967295, which is above Integer.MAX_VALUE of 2147483647; u16 and u8 values fit in an
        // int.
        return CruxFitMesgs.u32(CruxFitMesgs.pick(cppObj, ptr), "total_elapsed_time");
    }

    /**
     * Timer time and moving time use the same u32 path as elapsed time; only the field name
     * differs.
     */
    protected static long get_total_timer_time(long cppObj, long ptr) {
        return CruxFitMesgs.u32(CruxFitMesgs.pick(cppObj, ptr), "total_timer_time");
    }

    protected static long get_total_moving_time(long cppObj, long ptr) {
        return CruxFitMesgs.u32(CruxFitMesgs.pick(cppObj, ptr), "total_moving_time");
    }

    /**
     * Distance and work are u32 reads as well, so both come back as long.
     */
    protected static long get_total_distance(long cppObj, long ptr) {
        return CruxFitMesgs.u32(CruxFitMesgs.pick(cppObj, ptr), "total_distance");
    }

    protected static long get_total_work(long cppObj, long ptr) {
        return CruxFitMesgs.u32(CruxFitMesgs.pick(cppObj, ptr), "total_work");
    }

    /**
     * A u16 read tops out at 65535, so the int result never goes negative.
     */
    protected static int get_total_calories(long cppObj, long ptr) {
        return CruxFitMesgs.u16(CruxFitMesgs.pick(cppObj, ptr), "total_calories");
    }

    /**
     * left_right_balance is returned as a whole u16 value, with no bits split out here.
     */
    protected static int get_left_right_balance(long cppObj, long ptr) {
        return CruxFitMesgs.u16(CruxFitMesgs.pick(cppObj, ptr), "left_right_balance");
    }

    protected static int get_avg_speed(long cppObj, long ptr) {
        return CruxFitMesgs.u16(CruxFitMesgs.pick(cppObj, ptr), "avg_speed");
    }

    protected static int get_max_speed(long cppObj, long ptr) {
        return CruxFitMesgs.u16(CruxFitMesgs.pick(cppObj, ptr), "max_speed");
    }

    /**
     * Heart rate and cadence are read as u8, so their values run from 0 to 255.
     */
    protected static int get_avg_heart_rate(long cppObj, long ptr) {
        return CruxFitMesgs.u8(CruxFitMesgs.pick(cppObj, ptr), "avg_heart_rate");
    }

    protected static int get_max_heart_rate(long cppObj, long ptr) {
        return CruxFitMesgs.u8(CruxFitMesgs.pick(cppObj, ptr), "max_heart_rate");
    }

    protected static int get_min_heart_rate(long cppObj, long ptr) {
        return CruxFitMesgs.u8(CruxFitMesgs.pick(cppObj, ptr), "min_heart_rate");
    }

    protected static int get_avg_cadence(long cppObj, long ptr) {
        return CruxFitMesgs.u8(CruxFitMesgs.pick(cppObj, ptr), "avg_cadence");
    }

    protected static int get_max_cadence(long cppObj, long ptr) {
        return CruxFitMesgs.u8(CruxFitMesgs.pick(cppObj, ptr), "max_cadence");
    }

    protected static int get_avg_power(long cppObj, long ptr) {
        return CruxFitMesgs.u16(CruxFitMesgs.pick(cppObj, ptr), "avg_power");
    }

    protected static int get_max_power(long cppObj, long ptr) {
        return CruxFitMesgs.u16(CruxFitMesgs.pick(cppObj, ptr), "max_power");
    }

    /**
     * Ascent and descent are both unsigned reads, so a descent comes back as a positive count, not
     * as a negative number.
     */
    protected static int get_total_ascent(long cppObj, long ptr) {
        return CruxFitMesgs.u16(CruxFitMesgs.pick(cppObj, ptr), "total_ascent");
    }

    protected static int get_total_descent(long cppObj, long ptr) {
        return CruxFitMesgs.u16(CruxFitMesgs.pick(cppObj, ptr), "total_descent");
    }

    /**
     * Altitude values are returned from the u16 read unchanged; any scale or offset is left to the
     * caller.
     */
    protected static int get_avg_altitude(long cppObj, long ptr) {
        return CruxFitMesgs.u16(CruxFitMesgs.pick(cppObj, ptr), "avg_altitude");
    }

    protected static int get_max_altitude(long cppObj, long ptr) {
        return CruxFitMesgs.u16(CruxFitMesgs.pick(cppObj, ptr), "max_altitude");
    }

    protected static int get_min_altitude(long cppObj, long ptr) {
        return CruxFitMesgs.u16(CruxFitMesgs.pick(cppObj, ptr), "min_altitude");
    }

    /**
     * The zone readers forward an index together with the field name, so one name covers several
     * entries; this one returns long because its entries are read as u32.
     */
    protected static long get_time_in_power_zone(long cppObj, long ptr, int index) {
        return CruxFitMesgs.u32(CruxFitMesgs.pick(cppObj, ptr), "time_in_power_zone", index);
    }

    protected static long get_time_in_hr_zone(long cppObj, long ptr, int index) {
        return CruxFitMesgs.u32(CruxFitMesgs.pick(cppObj, ptr), "time_in_hr_zone", index);
    }

    /**
     * Grades are read as s16, range -32768 to 32767, so a negative grade keeps its sign in the int
     * result.
     */
    protected static int get_avg_grade(long cppObj, long ptr) {
        return CruxFitMesgs.s16(CruxFitMesgs.pick(cppObj, ptr), "avg_grade");
    }

    /**
     * Temperatures are read as s8, range -128 to 127.
     */
    protected static int get_avg_temperature(long cppObj, long ptr) {
        return CruxFitMesgs.s8(CruxFitMesgs.pick(cppObj, ptr), "avg_temperature");
    }

    protected static int get_max_temperature(long cppObj, long ptr) {
        return CruxFitMesgs.s8(CruxFitMesgs.pick(cppObj, ptr), "max_temperature");
    }

    /**
     * max_neg_grade and max_pos_grade share the signed 16-bit path, so either one can hold a
     * negative value.
     */
    protected static int get_max_neg_grade(long cppObj, long ptr) {
        return CruxFitMesgs.s16(CruxFitMesgs.pick(cppObj, ptr), "max_neg_grade");
    }

    protected static int get_max_pos_grade(long cppObj, long ptr) {
        return CruxFitMesgs.s16(CruxFitMesgs.pick(cppObj, ptr), "max_pos_grade");
    }

    protected static int get_normalized_power(long cppObj, long ptr) {
        return CruxFitMesgs.u16(CruxFitMesgs.pick(cppObj, ptr), "normalized_power");
    }

    /**
     * The hemoglobin readers also take an index and read u16 entries, which are returned as int.
     */
    protected static int get_avg_saturated_hemoglobin_percent(long cppObj, long ptr, int index) {
        return CruxFitMesgs.u16(CruxFitMesgs.pick(cppObj, ptr), "avg_saturated_hemoglobin_percent", index);
    }

    protected static int get_min_saturated_hemoglobin_percent(long cppObj, long ptr, int index) {
        return CruxFitMesgs.u16(CruxFitMesgs.pick(cppObj, ptr), "min_saturated_hemoglobin_percent", index);
    }

    protected static int get_max_saturated_hemoglobin_percent(long cppObj, long ptr, int index) {
        return CruxFitMesgs.u16(CruxFitMesgs.pick(cppObj, ptr), "max_saturated_hemoglobin_percent", index);
    }

    protected static int get_avg_total_hemoglobin_conc(long cppObj, long ptr, int index) {
        return CruxFitMesgs.u16(CruxFitMesgs.pick(cppObj, ptr), "avg_total_hemoglobin_conc", index);
    }

    protected static int get_min_total_hemoglobin_conc(long cppObj, long ptr, int index) {
        return CruxFitMesgs.u16(CruxFitMesgs.pick(cppObj, ptr), "min_total_hemoglobin_conc", index);
    }

    protected static int get_max_total_hemoglobin_conc(long cppObj, long ptr, int index) {
        return CruxFitMesgs.u16(CruxFitMesgs.pick(cppObj, ptr), "max_total_hemoglobin_conc", index);
    }

}
