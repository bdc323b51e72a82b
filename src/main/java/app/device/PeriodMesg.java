/*
 * Reads and writes the summary fields that lap and session messages share, each by its profile
 * field name through put and typed readers such as floatOf. A setter and getter for one field must
 * use exactly the same string. If they differ, one key is written and another is read, with no
 * compile-time error. Scalar setters take boxed values and hand them to put unchanged, while the
 * enum and date setters first extract a numeric code or timestamp. Per-zone and per-sensor fields
 * are arrays addressed by an index passed through to put and floatOf.
 */
package app.device;

import com.ralrevio.crux.fit.ICruxFitPeriodMesg;

/**
 * The summary fields that laps and sessions share. The two messages give these fields the same
 * names, so they are read and written by name.
 */
public abstract class PeriodMesg extends EventBase implements PeriodMesgSetter, ICruxFitPeriodMesg {

    /**
     * Subclass constructors such as LapMesg's pass in either a freshly created message or an
     * existing decoded one.
     */
    protected PeriodMesg(EventBase mesg) {
        super(mesg);
    }

    /**
     * Stores event.value, the short taken from the SDK's Event code when the FitEvent constant was
     * built, not the Java ordinal. For example, setEvent(FitEvent.LAP) stores
     * com.garmin.fit.Event.LAP.getValue(). A null event throws NullPointerException.
     */
    public void setEvent(FitEvent event) {
        put("event", event.value);
    }

    @Override
    public void setAvgSaturatedHemoglobinPercent(int i, Float value) {
        // Index i picks which sensor's entry is written; the matching getter reads the same index
        // through floatOf with the same field name.
        put("avg_saturated_hemoglobin_percent", i, value);
    }

    @Override
    public void setTimeInPowerZone(int i, Float value) {
        // Writes one zone's time at index i. getTimeInPowerZone(i) reads it back, and
        // getNumTimeInPowerZone counts entries of the same field.
        put("time_in_power_zone", i, value);
    }

    @Override
    public void setMaxHeartRate(Short value) {
        // The boxed scalar setters pass the value straight to put, so what a null argument leaves
        // behind is decided by put.
        put("max_heart_rate", value);
    }

    @Override
    public void setAvgAltitude(Float value) {
        put("avg_altitude", value);
    }

    @Override
    public void setTotalDescent(Integer value) {
        put("total_descent", value);
    }

    @Override
    public void setAvgCadence(Short value) {
        put("avg_cadence", value);
    }

    @Override
    public void setTotalTimerTime(Float value) {
        put("total_timer_time", value);
    }

    @Override
    public void setTotalElapsedTime(Float value) {
        put("total_elapsed_time", value);
    }

    @Override
    public void setMaxNegGrade(Float value) {
        put("max_neg_grade", value);
    }

    @Override
    public void setMaxTotalHemoglobinConc(int i, Float value) {
        put("max_total_hemoglobin_conc", i, value);
    }

    @Override
    public void setAvgTotalHemoglobinConc(int i, Float value) {
        put("avg_total_hemoglobin_conc", i, value);
    }

    @Override
    public void setAvgHeartRate(Short value) {
        put("avg_heart_rate", value);
    }

    @Override
    public void setMinSaturatedHemoglobinPercent(int i, Float value) {
        put("min_saturated_hemoglobin_percent", i, value);
    }

    @Override
    public void setMaxTemperature(Byte value) {
        // Temperatures are Byte in both directions, so below-zero readings keep their sign within
        // -128 to 127.
        put("max_temperature", value);
    }

    @Override
    public void setTotalAscent(Integer value) {
        put("total_ascent", value);
    }

    @Override
    public void setMinAltitude(Float value) {
        put("min_altitude", value);
    }

    @Override
    public void setTimestamp(FitDateTime value) {
        // The FitDateTime is reduced to its getTimestamp value before storing, so a null argument
        // throws NullPointerException here and never reaches put; setStartTime does the same.
        put("timestamp", value.getTimestamp());
    }

    @Override
    public void setEventType(EventType value) {
        // Stores the numeric code in the EventType's value field, not the enum object; the
        // argument must not be null.
        put("event_type", value.value);
    }

    @Override
    public void setTotalCalories(Integer value) {
        put("total_calories", value);
    }

    @Override
    public void setAvgSpeed(Float value) {
        put("avg_speed", value);
    }

    @Override
    public void setMinTotalHemoglobinConc(int i, Float value) {
        put("min_total_hemoglobin_conc", i, value);
    }

    @Override
    public void setAvgTemperature(Byte value) {
        put("avg_temperature", value);
    }

    @Override
    public void setAvgPower(Integer value) {
        put("avg_power", value);
    }

    @Override
    public void setMinHeartRate(Short value) {
        put("min_heart_rate", value);
    }

    @Override
    public void setMaxSpeed(Float value) {
        put("max_speed", value);
    }

    @Override
    public void setMaxRunningCadence(Short value) {
        put("max_running_cadence", value);
    }

    @Override
    public void setStartTime(FitDateTime value) {
        put("start_time", value.getTimestamp());
    }

    @Override
    public void setTotalWork(Long value) {
        put("total_work", value);
    }

    @Override
    public void setTimeInHrZone(int i, Float value) {
        put("time_in_hr_zone", i, value);
    }

    @Override
    public void setLeftRightBalance(Integer value) {
        // Here left_right_balance is an Integer in both directions, while RecordMesg handles its
        // own field of that name as a short.
        put("left_right_balance", value);
    }

    @Override
    public void setNormalizedPower(Integer value) {
        put("normalized_power", value);
    }

    @Override
    public void setMaxSaturatedHemoglobinPercent(int i, Float value) {
        put("max_saturated_hemoglobin_percent", i, value);
    }

    @Override
    public void setMaxAltitude(Float value) {
        put("max_altitude", value);
    }

    @Override
    public void setMaxCadence(Short value) {
        put("max_cadence", value);
    }

    @Override
    public void setMaxPosGrade(Float value) {
        put("max_pos_grade", value);
    }

    @Override
    public void setMaxPower(Integer value) {
        put("max_power", value);
    }

    @Override
    public void setTotalDistance(Float value) {
        put("total_distance", value);
    }

    @Override
    public void setAvgRunningCadence(Short value) {
        put("avg_running_cadence", value);
    }

    @Override
    public void setAvgGrade(Float value) {
        put("avg_grade", value);
    }

    @Override
    public Float getAvgAltitude() {
        return floatOf("avg_altitude");
    }

    @Override
    public Short getAvgCadence() {
        return shortOf("avg_cadence");
    }

    @Override
    public Float getAvgGrade() {
        return floatOf("avg_grade");
    }

    @Override
    public Short getAvgHeartRate() {
        return shortOf("avg_heart_rate");
    }

    @Override
    public Integer getAvgPower() {
        return intOf("avg_power");
    }

    @Override
    public Short getAvgRunningCadence() {
        return shortOf("avg_running_cadence");
    }

    @Override
    public Float getAvgSaturatedHemoglobinPercent(int hrSensorIdx) {
        // hrSensorIdx selects which entry of the per-sensor array to read; it must match the index
        // used by the setter with the same field name.
        return floatOf("avg_saturated_hemoglobin_percent", hrSensorIdx);
    }

    @Override
    public Float getAvgSpeed() {
        return floatOf("avg_speed");
    }

    @Override
    public Byte getAvgTemperature() {
        return byteOf("avg_temperature");
    }

    @Override
    public Float getAvgTotalHemoglobinConc(int hrSensorIdx) {
        return floatOf("avg_total_hemoglobin_conc", hrSensorIdx);
    }

    @Override
    public Integer getLeftRightBalance() {
        return intOf("left_right_balance");
    }

    @Override
    public Float getMaxAltitude() {
        return floatOf("max_altitude");
    }

    @Override
    public Short getMaxCadence() {
        return shortOf("max_cadence");
    }

    @Override
    public Short getMaxHeartRate() {
        return shortOf("max_heart_rate");
    }

    @Override
    public Float getMaxNegGrade() {
        return floatOf("max_neg_grade");
    }

    @Override
    public Float getMaxPosGrade() {
        return floatOf("max_pos_grade");
    }

    @Override
    public Integer getMaxPower() {
        return intOf("max_power");
    }

    @Override
    public Short getMaxRunningCadence() {
        return shortOf("max_running_cadence");
    }

    @Override
    public Float getMaxSaturatedHemoglobinPercent(int hrSensorIdx) {
        return floatOf("max_saturated_hemoglobin_percent", hrSensorIdx);
    }

    @Override
    public Float getMaxSpeed() {
        return floatOf("max_speed");
    }

    @Override
    public Byte getMaxTemperature() {
        return byteOf("max_temperature");
    }

    @Override
    public Float getMaxTotalHemoglobinConc(int hrSensorIdx) {
        return floatOf("max_total_hemoglobin_conc", hrSensorIdx);
    }

    @Override
    public Float getMinAltitude() {
        return floatOf("min_altitude");
    }

    @Override
    public Short getMinHeartRate() {
        return shortOf("min_heart_rate");
    }

    @Override
    public Float getMinSaturatedHemoglobinPercent(int hrSensorIdx) {
        return floatOf("min_saturated_hemoglobin_percent", hrSensorIdx);
    }

    @Override
    public Float getMinTotalHemoglobinConc(int hrSensorIdx) {
        return floatOf("min_total_hemoglobin_conc", hrSensorIdx);
    }

    @Override
    public Integer getNormalizedPower() {
        return intOf("normalized_power");
    }

    @Override
    public int getNumTimeInHrZone() {
        // Reports countOf for the same field name that getTimeInHrZone reads, so both stay tied to
        // that one string.
        return countOf("time_in_hr_zone");
    }

    @Override
    public int getNumTimeInPowerZone() {
        return countOf("time_in_power_zone");
    }

    @Override
    public Integer getTotalAscent() {
        return intOf("total_ascent");
    }

    @Override
    public Integer getTotalCalories() {
        return intOf("total_calories");
    }

    @Override
    public Integer getTotalDescent() {
        return intOf("total_descent");
    }

    @Override
    public Float getTotalDistance() {
        return floatOf("total_distance");
    }

    @Override
    public Float getTotalElapsedTime() {
        return floatOf("total_elapsed_time");
    }

    @Override
    public Float getTotalMovingTime() {
        // No setter in this class writes total_moving_time, so a value here comes from the wrapped
        // message or from a subclass.
        return floatOf("total_moving_time");
    }

    @Override
    public Float getTotalTimerTime() {
        return floatOf("total_timer_time");
    }

    @Override
    public Long getTotalWork() {
        // Read with longOf to match the Long that setTotalWork stores, the only Long-typed setter
        // in this class.
        return longOf("total_work");
    }

    @Override
    public Float getTimeInHrZone(int zoneIdx) {
        return floatOf("time_in_hr_zone", zoneIdx);
    }

    @Override
    public Float getTimeInPowerZone(int zoneIdx) {
        return floatOf("time_in_power_zone", zoneIdx);
    }
}
