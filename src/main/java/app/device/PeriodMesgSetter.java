/*
 * Extends ICruxFitPeriodMesg with setters for period summary values such as heart rate, cadence,
 * speed, power, altitude, grade, temperature, calories and zone times, so an implementation can be
 * filled in field by field.
 */
package app.device;

import com.ralrevio.crux.fit.ICruxFitPeriodMesg;

public interface PeriodMesgSetter extends ICruxFitPeriodMesg {

	/**
	 * Setters whose first argument is an int address one slot of an indexed value, such as a
	 * single heart rate or power zone, by that index.
	 */
	public void setAvgSaturatedHemoglobinPercent(int i, Float type);

	public void setTimeInPowerZone(int i, Float type);

	public void setMaxHeartRate(Short type);

	public void setAvgAltitude(Float type);

	public void setTotalDescent(Integer type);

	public void setAvgCadence(Short type);

	public void setTotalTimerTime(Float type);

	public void setTotalElapsedTime(Float type);

	public void setMaxNegGrade(Float type);

	public void setMaxTotalHemoglobinConc(int i, Float type);

	public void setAvgTotalHemoglobinConc(int i, Float type);

	public void setAvgHeartRate(Short type);

	public void setMinSaturatedHemoglobinPercent(int i, Float type);

	public void setMaxTemperature(Byte type);

	public void setTotalAscent(Integer type);

	public void setMinAltitude(Float type);

	/**
	 * Timestamps are passed as FitDateTime objects and the event type as an EventType constant,
	 * not as raw numbers.
	 */
	public void setTimestamp(FitDateTime type);

	public void setEventType(EventType type);

	public void setTotalCalories(Integer type);

	public void setAvgSpeed(Float type);

	public void setMinTotalHemoglobinConc(int i, Float type);

	public void setAvgTemperature(Byte type);

	public void setAvgPower(Integer type);

	public void setMinHeartRate(Short type);

	public void setMaxSpeed(Float type);

	public void setMaxRunningCadence(Short type);

	public void setStartTime(FitDateTime type);

	/**
	 * Total work is the only Long-valued setter; the rest take Float, Integer, Short, Byte or the
	 * typed values above.
	 */
	public void setTotalWork(Long type);

	public void setTimeInHrZone(int i, Float type);

	public void setLeftRightBalance(Integer type);

	public void setNormalizedPower(Integer type);

	public void setMaxSaturatedHemoglobinPercent(int i, Float type);

	public void setMaxAltitude(Float type);

	public void setMaxCadence(Short type);

	public void setMaxPosGrade(Float type);

	public void setMaxPower(Integer type);

	public void setTotalDistance(Float type);

	public void setAvgRunningCadence(Short type);

	public void setAvgGrade(Float type);

}
