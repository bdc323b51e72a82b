/*
 * Wraps one record message handle and exposes its fields through ICruxFitRecordMesg. Each getter
 * calls a private reader that fetches a field by number with CruxFitMesgs.signedByNum or
 * unsignedByNum, giving the matching CruxFitValid invalid value as the default result. The getter
 * then passes the raw number to a CruxFitValid method of the same width, some with extra numeric
 * arguments, to produce the boxed result. The handle is taken in the constructor and freed with
 * crux_free on destroy; CruxFitParser builds one of these for each message numbered 20 or 65280.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.units.TimeInstant;

import com.ralrevio.crux.CruxObject;

public class CruxFitRecordMesg extends CruxObject implements ICruxFitRecordMesg {

    @NonNull
    private static final String TAG = "CruxFitRecordMesg";

    /**
     * Indicate if this Record is "active" or not.
     */
    private boolean mIsActive;

    /**
     * isActive is true when the parser built this object for message number 20 and false when it
     * built it for 65280.
     */
    public CruxFitRecordMesg(long cppObj, boolean isActive) {
        initCppObj(cppObj);
        mIsActive = isActive;
    }

    @NonNull
    @Override
    protected String TAG() {
        return TAG;
    }

    @Override // CruxObject
    protected void onDestroyCppObj(long cppObj) {
        crux_free(mCppObj);
    }

    @Override // ICruxFitRecordMesg
    public long getTimeMs() {
        // A missing time stamp reaches gpsSecondsToMillis as 0, so the result is the conversion of
        // 0 and not a failure; CruxFitParser passes this value to onLocation.
        return TimeInstant.gpsSecondsToMillis(get_timestamp(mCppObj));
    }

    @Nullable
    @Override // ICruxFitRecordMesg
    public Integer getPositionLat() {
        // The raw signed 32-bit position is returned as it is; CruxFitParser turns it into degrees
        // with Angle.binaryToDegrees.
        return CruxFitValid.sint32(get_position_lat(mCppObj));
    }

    @Nullable
    @Override // ICruxFitRecordMesg
    public Integer getPositionLong() {
        return CruxFitValid.sint32(get_position_long(mCppObj));
    }

    @Nullable
    @Override // ICruxFitRecordMesg
    public Float getAltitude() {
        // The altitude reader may fall back to field 78, so the value handed to
        // CruxFitValid.uint16 can come from either field.
        return CruxFitValid.uint16(get_altitude(mCppObj), 5.0, 500.0);
    }

    @Nullable
    @Override // ICruxFitRecordMesg
    public Float getGrade() {
        return CruxFitValid.sint16(get_grade(mCppObj), 100.0F);
    }

    @Nullable
    @Override // ICruxFitRecordMesg
    public Short getHeartRate() {
        return CruxFitValid.uint8(get_heart_rate(mCppObj));
    }

    @Nullable
    @Override // ICruxFitRecordMesg
    public Float getSpeed() {
        // Like altitude, speed can come from field 6 or from the fallback field 73.
        return CruxFitValid.uint16(get_speed(mCppObj), 1000.0, 0.0);
    }

    @Nullable
    @Override // ICruxFitRecordMesg
    public Short getCadence() {
        return CruxFitValid.uint8(get_cadence(mCppObj));
    }

    @Nullable
    @Override // ICruxFitRecordMesg
    public Integer getPower() {
        return CruxFitValid.uint16(get_power(mCppObj));
    }

    @Nullable
    @Override // ICruxFitRecordMesg
    public Short getLeftRightBalance() {
        return CruxFitValid.uint8(get_left_right_balance(mCppObj));
    }

    @Nullable
    @Override // ICruxFitRecordMesg
    public Float getLeftTorqueEffectiveness() {
        // The torque effectiveness, pedal smoothness and battery fields all go through the same
        // uint8 call with 2.0F.
        return CruxFitValid.uint8(get_left_torque_effectiveness(mCppObj), 2.0F);
    }

    @Nullable
    @Override // ICruxFitRecordMesg
    public Float getRightTorqueEffectiveness() {
        return CruxFitValid.uint8(get_right_torque_effectiveness(mCppObj), 2.0F);
    }

    @Nullable
    @Override // ICruxFitRecordMesg
    public Float getLeftPedalSmoothness() {
        return CruxFitValid.uint8(get_left_pedal_smoothness(mCppObj), 2.0F);
    }

    @Nullable
    @Override // ICruxFitRecordMesg
    public Float getRightPedalSmoothness() {
        return CruxFitValid.uint8(get_right_pedal_smoothness(mCppObj), 2.0F);
    }

    @Nullable
    @Override // ICruxFitRecordMesg
    public Float getCombinedPedalSmoothness() {
        return CruxFitValid.uint8(get_combined_pedal_smoothness(mCppObj), 2.0F);
    }

    @Nullable
    @Override // ICruxFitRecordMesg
    public Byte getTemperature() {
        return CruxFitValid.sint8(get_temp(mCppObj));
    }

    @Nullable
    @Override // ICruxFitRecordMesg
    public Float getTotalHemoglobinConc() {
        return CruxFitValid.uint16(get_total_hemoglobin_conc(mCppObj), 100.0, 0.0);
    }

    @Nullable
    @Override // ICruxFitRecordMesg
    public Float getSaturatedHemoglobinPercent() {
        return CruxFitValid.uint16(get_saturated_hemoglobin_percent(mCppObj), 10.0, 0.0);
    }

    @Nullable
    @Override // ICruxFitRecordMesg
    public Float getDistance() {
        // Distance is read as u32 and kept in a long, so values above Integer.MAX_VALUE are intact
        // when CruxFitValid.uint32 receives them.
        return CruxFitValid.uint32(get_distance(mCppObj), 100.0F);
    }

    @Nullable
    @Override // ICruxFitRecordMesg
    public Integer getCalories() {
        return CruxFitValid.uint16(get_calories(mCppObj));
    }

    @Nullable
    @Override // ICruxFitRecordMesg
    public Float getVerticalOscillation() {
        return CruxFitValid.uint16(get_vertical_oscillation(mCppObj), 10.0, 0.0);
    }

    @Nullable
    @Override // ICruxFitRecordMesg
    public Float getStanceTime() {
        return CruxFitValid.uint16(get_stance_time(mCppObj), 10.0, 0.0);
    }

    @Nullable
    @Override // ICruxFitRecordMesg
    public Float getBatterySoc() {
        return CruxFitValid.uint8(get_battery_soc(mCppObj), 2.0F);
    }

    @Nullable
    @Override // ICruxFitRecordMesg
    public Short getGpsAccuracy() {
        return CruxFitValid.uint8(get_gps_accuracy(mCppObj));
    }

    @Override // ICruxFitRecordMesg
    public boolean isActive() {
        // Set once in the constructor; nothing else in the class changes it.
        return mIsActive;
    }

    @Override // ICruxFitRecordMesg
    public void clearDeveloperFields() {
    }

    @Nullable
    @Override // ICruxFitRecordMesg
    public Iterable<ICruxFitDeveloperField> getCruxFitDeveloperFields() {
        return null;
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // All native methods are here
    ///////////////////////////////////////////////////////////////////////////////////

    private static long get_timestamp(long cppObj) {
        // 0 (the FIT epoch) when the message has no time stamp.
        long time = CruxFitMesgs.unsignedByNum(cppObj, CruxFitFileData.FIELD_TIMESTAMP, 0, CruxFitValid.INVALID_UINT32);
        // Only the exact INVALID_UINT32 value maps to 0; every other raw value is passed through
        // unchanged.
        return (time == CruxFitValid.INVALID_UINT32) ? 0 : time;
    }

    private static int get_position_lat(long cppObj) {
        // The cast to int keeps the full signed 32-bit range, so INVALID_SINT32 reaches
        // CruxFitValid.sint32 unchanged when the reader falls back to its default.
        return (int) CruxFitMesgs.signedByNum(cppObj, 0, 0, CruxFitValid.INVALID_SINT32);
    }

    private static int get_position_long(long cppObj) {
        return (int) CruxFitMesgs.signedByNum(cppObj, 1, 0, CruxFitValid.INVALID_SINT32);
    }

    private static int get_altitude(long cppObj) {
        // Files may hold only the 32-bit "enhanced" field of the same scale.
        long raw = CruxFitMesgs.unsignedByNum(cppObj, 2, 0, CruxFitValid.INVALID_UINT16);
        // Field 78 is read only when field 2 yields INVALID_UINT16, whether that value is stored
        // or supplied as the default. If both fields give that value, the result is
        // INVALID_UINT16.
        return (int) ((raw != CruxFitValid.INVALID_UINT16) ? raw : CruxFitMesgs.unsignedByNum(cppObj, 78, 0, CruxFitValid.INVALID_UINT16));
    }

    private static int get_grade(long cppObj) {
        return (int) CruxFitMesgs.signedByNum(cppObj, 9, 0, CruxFitValid.INVALID_SINT16);
    }

    private static int get_heart_rate(long cppObj) {
        // Each unsigned read is paired with the invalid value of its own width, so an 8-bit field
        // falls back to INVALID_UINT8, not to a wider constant.
        return (int) CruxFitMesgs.unsignedByNum(cppObj, 3, 0, CruxFitValid.INVALID_UINT8);
    }

    private static int get_speed(long cppObj) {
        // Files may hold only the 32-bit "enhanced" field of the same scale.
        long raw = CruxFitMesgs.unsignedByNum(cppObj, 6, 0, CruxFitValid.INVALID_UINT16);
        // The same two-step read as get_altitude, with field 73 as the fallback for field 6.
        return (int) ((raw != CruxFitValid.INVALID_UINT16) ? raw : CruxFitMesgs.unsignedByNum(cppObj, 73, 0, CruxFitValid.INVALID_UINT16));
    }

    private static int get_cadence(long cppObj) {
        return (int) CruxFitMesgs.unsignedByNum(cppObj, 4, 0, CruxFitValid.INVALID_UINT8);
    }

    private static int get_power(long cppObj) {
        return (int) CruxFitMesgs.unsignedByNum(cppObj, 7, 0, CruxFitValid.INVALID_UINT16);
    }

    private static int get_left_right_balance(long cppObj) {
        return (int) CruxFitMesgs.unsignedByNum(cppObj, 30, 0, CruxFitValid.INVALID_UINT8);
    }

    private static int get_left_torque_effectiveness(long cppObj) {
        return (int) CruxFitMesgs.unsignedByNum(cppObj, 43, 0, CruxFitValid.INVALID_UINT8);
    }

    private static int get_right_torque_effectiveness(long cppObj) {
        return (int) CruxFitMesgs.unsignedByNum(cppObj, 44, 0, CruxFitValid.INVALID_UINT8);
    }

    private static int get_left_pedal_smoothness(long cppObj) {
        return (int) CruxFitMesgs.unsignedByNum(cppObj, 45, 0, CruxFitValid.INVALID_UINT8);
    }

    private static int get_right_pedal_smoothness(long cppObj) {
        return (int) CruxFitMesgs.unsignedByNum(cppObj, 46, 0, CruxFitValid.INVALID_UINT8);
    }

    private static int get_combined_pedal_smoothness(long cppObj) {
        return (int) CruxFitMesgs.unsignedByNum(cppObj, 47, 0, CruxFitValid.INVALID_UINT8);
    }

    private static int get_temp(long cppObj) {
        // Temperature is read as a signed value, so readings below zero stay negative.
        return (int) CruxFitMesgs.signedByNum(cppObj, 13, 0, CruxFitValid.INVALID_SINT8);
    }

    private static int get_total_hemoglobin_conc(long cppObj) {
        return (int) CruxFitMesgs.unsignedByNum(cppObj, 54, 0, CruxFitValid.INVALID_UINT16);
    }

    private static int get_saturated_hemoglobin_percent(long cppObj) {
        return (int) CruxFitMesgs.unsignedByNum(cppObj, 57, 0, CruxFitValid.INVALID_UINT16);
    }

    private static long get_distance(long cppObj) {
        // Kept as long because an unsigned 32-bit value can reach 4294967295, which does not fit
        // in an int.
        return CruxFitMesgs.unsignedByNum(cppObj, 5, 0, CruxFitValid.INVALID_UINT32);
    }

    private static int get_calories(long cppObj) {
        return (int) CruxFitMesgs.unsignedByNum(cppObj, 33, 0, CruxFitValid.INVALID_UINT16);
    }

    private static int get_vertical_oscillation(long cppObj) {
        return (int) CruxFitMesgs.unsignedByNum(cppObj, 39, 0, CruxFitValid.INVALID_UINT16);
    }

    private static int get_stance_time(long cppObj) {
        return (int) CruxFitMesgs.unsignedByNum(cppObj, 41, 0, CruxFitValid.INVALID_UINT16);
    }

    private static int get_battery_soc(long cppObj) {
        return (int) CruxFitMesgs.unsignedByNum(cppObj, 81, 0, CruxFitValid.INVALID_UINT8);
    }

    private static int get_gps_accuracy(long cppObj) {
        return (int) CruxFitMesgs.unsignedByNum(cppObj, 31, 0, CruxFitValid.INVALID_UINT8);
    }
}
