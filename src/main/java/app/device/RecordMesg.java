/*
 * Record message holding the readings of one moment. Each field is written by a setter that takes
 * a primitive and is read back by profile name. Setters can never store null, while getters other
 * than getTimeMs return boxed types. This class does no unit conversion; values go to put as
 * passed, whatever unit the parameter names suggest.
 */
package app.device;

import com.ralrevio.crux.fit.ICruxFitRecordMesg;

/**
 * A record (20): the values of one moment of an activity.
 */
public class RecordMesg extends EventBase implements ICruxFitRecordMesg {

    /**
     * The record profile of the FIT SDK; the paused record of the fork has the same fields.
     */
    protected static final EventBase BASE_MESG = EventCopier.sdkProfile(20);

    /**
     * Starts from EventCopier.createMesg(20), the same number the broadcaster checks when it
     * routes records to RecordListener.
     */
    public RecordMesg() {
        super(EventCopier.createMesg(20));
    }

    public RecordMesg(EventBase mesg) {
        super(mesg);
    }

    /**
     * True for a record taken while the timer runs.
     */
    @Override
    public boolean isActive() {
        return true;
    }

    public void setTimestamp(FitDateTime timestamp) {
        // Stores the FitDateTime's getTimestamp value; a null argument throws NullPointerException
        // before put is reached.
        put("timestamp", timestamp.getTimestamp());
    }

    /**
     * The record time in ms since the Unix epoch, or 0 without a timestamp.
     */
    @Override
    public long getTimeMs() {
        Long timeMs = timeMsOf("timestamp");
        // Without a timestamp the result is 0, which reads as the epoch itself, so such a record
        // sorts before every timed one.
        return (timeMs != null) ? timeMs : 0L;
    }

    public void setPositionLat(int lat) {
        // Latitude and longitude are separate int fields, read back as Integer by getPositionLat
        // and getPositionLong.
        put("position_lat", lat);
    }

    public void setPositionLong(int lon) {
        put("position_long", lon);
    }

    public void setGpsAccuracy(short accuracyM) {
        // Accuracy is taken as a short and returned as Short by getGpsAccuracy.
        put("gps_accuracy", accuracyM);
    }

    public void setAltitude(float altitudeM) {
        put("altitude", altitudeM);
    }

    public void setGrade(float gradePercent) {
        put("grade", gradePercent);
    }

    public void setDistance(float distanceM) {
        put("distance", distanceM);
    }

    public void setHeartRate(short heartRateBpm) {
        put("heart_rate", heartRateBpm);
    }

    public void setCalories(int calories) {
        put("calories", calories);
    }

    public void setCadence(short cadenceRpm) {
        put("cadence", cadenceRpm);
    }

    public void setSpeed(float speedMs) {
        put("speed", speedMs);
    }

    public void setVerticalOscillation(float verticalOscillationMm) {
        put("vertical_oscillation", verticalOscillationMm);
    }

    public void setStanceTime(float stanceTimeMs) {
        put("stance_time", stanceTimeMs);
    }

    public void setPower(int powerWatts) {
        put("power", powerWatts);
    }

    public void setLeftRightBalance(short balance) {
        // Balance is a short here and is read back as Short, while PeriodMesg stores its field of
        // the same name as an Integer.
        put("left_right_balance", balance);
    }

    public void setCombinedPedalSmoothness(float percent) {
        put("combined_pedal_smoothness", percent);
    }

    public void setLeftPedalSmoothness(float percent) {
        put("left_pedal_smoothness", percent);
    }

    public void setRightPedalSmoothness(float percent) {
        put("right_pedal_smoothness", percent);
    }

    public void setLeftTorqueEffectiveness(float percent) {
        put("left_torque_effectiveness", percent);
    }

    public void setRightTorqueEffectiveness(float percent) {
        put("right_torque_effectiveness", percent);
    }

    public void setTotalHemoglobinConc(float concentration) {
        // Total hemoglobin and saturation are single values here, while the lap and session
        // summaries keep them per sensor by index.
        put("total_hemoglobin_conc", concentration);
    }

    public void setSaturatedHemoglobinPercent(float percent) {
        put("saturated_hemoglobin_percent", percent);
    }

    public void setTemperature(byte temperatureC) {
        // A signed byte, so temperatures from -128 to 127 fit, negatives included; getTemperature
        // returns it as Byte.
        put("temperature", temperatureC);
    }

    public void setBatterySoc(float percent) {
        put("battery_soc", percent);
    }

    @Override
    public Float getAltitude() {
        return floatOf("altitude");
    }

    @Override
    public Float getBatterySoc() {
        return floatOf("battery_soc");
    }

    @Override
    public Short getCadence() {
        return shortOf("cadence");
    }

    @Override
    public Integer getCalories() {
        return intOf("calories");
    }

    @Override
    public Float getCombinedPedalSmoothness() {
        return floatOf("combined_pedal_smoothness");
    }

    @Override
    public Float getDistance() {
        return floatOf("distance");
    }

    @Override
    public Short getGpsAccuracy() {
        return shortOf("gps_accuracy");
    }

    @Override
    public Float getGrade() {
        return floatOf("grade");
    }

    @Override
    public Short getHeartRate() {
        return shortOf("heart_rate");
    }

    @Override
    public Float getLeftPedalSmoothness() {
        return floatOf("left_pedal_smoothness");
    }

    @Override
    public Short getLeftRightBalance() {
        return shortOf("left_right_balance");
    }

    @Override
    public Float getLeftTorqueEffectiveness() {
        return floatOf("left_torque_effectiveness");
    }

    @Override
    public Integer getPositionLat() {
        return intOf("position_lat");
    }

    @Override
    public Integer getPositionLong() {
        return intOf("position_long");
    }

    @Override
    public Integer getPower() {
        return intOf("power");
    }

    @Override
    public Float getRightPedalSmoothness() {
        return floatOf("right_pedal_smoothness");
    }

    @Override
    public Float getRightTorqueEffectiveness() {
        return floatOf("right_torque_effectiveness");
    }

    @Override
    public Float getSaturatedHemoglobinPercent() {
        return floatOf("saturated_hemoglobin_percent");
    }

    @Override
    public Float getSpeed() {
        return floatOf("speed");
    }

    @Override
    public Float getStanceTime() {
        return floatOf("stance_time");
    }

    @Override
    public Byte getTemperature() {
        return byteOf("temperature");
    }

    @Override
    public Float getTotalHemoglobinConc() {
        return floatOf("total_hemoglobin_conc");
    }

    @Override
    public Float getVerticalOscillation() {
        // Like the other getters, this reads by field name, so the string must match the one
        // setVerticalOscillation writes.
        return floatOf("vertical_oscillation");
    }
}
