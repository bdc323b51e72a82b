package com.ralrevio.crux.fit;

import androidx.annotation.Nullable;

/**
 * Redeclares normalized power and elapsed time only to restate their units. Pool length unit code
 * 0 is statute and 1 is metric.
 */
public interface ICruxFitSessionMesg extends ICruxFitPeriodMesg, ICruxFitMesg {

    @Nullable Iterable<ICruxFitDeveloperField> getCruxFitDeveloperFields();

    /** Units percent. */
    @Nullable Float getIntensityFactor();

    /** Battery consumption. */
    @Nullable Float getLevBatteryConsumption();

    /** Unscaled. Units watts. */
    @Override
    @Nullable Integer getNormalizedPower();

    /** Number of laps. Unscaled 0-65535. Units n/a. */
    @Nullable Integer getNumLaps();

    /** Scaled 100. Units m. */
    @Nullable Float getPoolLength();

    /** Enum: (statute=0), (metric=1)  Units n/a. */
    @Nullable Short getPoolLengthUnitCode();

    /** Enumerated value describing the sport. */
    int getSportCode();

    /** Enumerated value describing the sub sport. */
    int getSubSportCode();

    /** Units watts. */
    @Nullable Integer getThresholdPower();

    /**
     * Time in milliseconds; null when the message has no timestamp.
     */
    @Nullable Long getTimeMs();

    /** Total elapsed time. Units s. */
    @Override
    @Nullable Float getTotalElapsedTime();

    /** Units none. */
    @Nullable Float getTrainingStressScore();
}
