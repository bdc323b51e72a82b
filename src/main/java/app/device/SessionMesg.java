/*
 * Builds and reads a session summary by field name on top of PeriodMesg: setters store sport, lap
 * and load values, and getters return them as boxed numbers. Sport and sub sport are stored as
 * their raw codes and read back as plain ints.
 */
package app.device;

import com.ralrevio.crux.fit.ICruxFitSessionMesg;

/**
 * A session (18): the summary of one sport of an activity.
 */
public class SessionMesg extends PeriodMesg implements ICruxFitSessionMesg {

    public SessionMesg() {
        super(EventCopier.createMesg(18));
    }

    public SessionMesg(EventBase mesg) {
        super(mesg);
    }

    /**
     * Stores the code the Sport instance holds, which Sport.fromValue has already mapped to
     * INVALID when the FIT profile does not name it.
     */
    public void setSport(Sport sport) {
        put("sport", sport.value);
    }

    public void setSubSport(SubSport subSport) {
        put("sub_sport", subSport.value);
    }

    public void setNumLaps(int numLaps) {
        put("num_laps", numLaps);
    }

    public void setThresholdPower(int watts) {
        put("threshold_power", watts);
    }

    public void setTrainingStressScore(float score) {
        put("training_stress_score", score);
    }

    public void setIntensityFactor(float factor) {
        put("intensity_factor", factor);
    }

    public void setLevBatteryConsumption(float percent) {
        put("lev_battery_consumption", percent);
    }

    @Override
    public Float getIntensityFactor() {
        return floatOf("intensity_factor");
    }

    @Override
    public Float getLevBatteryConsumption() {
        return floatOf("lev_battery_consumption");
    }

    @Override
    public Integer getNumLaps() {
        return intOf("num_laps");
    }

    @Override
    public Float getPoolLength() {
        return floatOf("pool_length");
    }

    @Override
    public Short getPoolLengthUnitCode() {
        return shortOf("pool_length_unit");
    }

    @Override
    public int getSportCode() {
        // A missing sport field yields Sport.INVALID's code; a stored code is returned as is,
        // without going through Sport.fromValue.
        Short sport = shortOf("sport");
        return (sport != null) ? sport : Sport.INVALID.getValue();
    }

    @Override
    public int getSubSportCode() {
        Short subSport = shortOf("sub_sport");
        return (subSport != null) ? subSport : SubSport.INVALID.getValue();
    }

    @Override
    public Integer getThresholdPower() {
        return intOf("threshold_power");
    }

    /**
     * No setter here writes timestamp; the value is read through timeMsOf as milliseconds.
     */
    @Override
    public Long getTimeMs() {
        return timeMsOf("timestamp");
    }

    @Override
    public Float getTrainingStressScore() {
        return floatOf("training_stress_score");
    }
}
