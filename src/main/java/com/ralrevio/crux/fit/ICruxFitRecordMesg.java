package com.ralrevio.crux.fit;

import androidx.annotation.Nullable;

/**
 * One sample in time. Latitude and longitude are semicircles, where 2^31 semicircles is 180
 * degrees. Temperature is a signed Byte in C, from -128 to 127. Unsigned small values such as
 * heart rate and cadence are widened to Short because Java byte is signed.
 */
public interface ICruxFitRecordMesg {

    void clearDeveloperFields();

    /** Altitude in meters. Scaled 5, Bias +500. Units m. */
    @Nullable Float getAltitude();

    /** Battery state of charge. */
    @Nullable Float getBatterySoc();

    /** Cadence in RPM. Scaled 1.  Units rpm.  */
    @Nullable Short getCadence();

    /** Total calories burned. Units kcal. */
    @Nullable Integer getCalories();

    /** Combined Pedal Smoothness. Units %. */
    @Nullable Float getCombinedPedalSmoothness();

    @Nullable Iterable<ICruxFitDeveloperField> getCruxFitDeveloperFields();

    /** Total distance traveled: Scaled 100, units: m. Bias None. Shorter: dist. */
    @Nullable Float getDistance();

    /** Accracy of the position data fix. Units meters. */
    @Nullable Short getGpsAccuracy();

    /** Percent grade. Scaled 100. Bias None. Units Percent. */
    @Nullable Float getGrade();

    /** Heart Rate. Units bpm.  */
    @Nullable Short getHeartRate();

    /** Left pedal smoothness. Units percent. */
    @Nullable Float getLeftPedalSmoothness();

    /**
     * Left pedal percent of overall left/right balance. Units None.
     * Shorter: balance.
     */
    @Nullable Short getLeftRightBalance();

    /**
     * Left Torque Effectiveness. Units percent.
     */
    @Nullable Float getLeftTorqueEffectiveness();

    /**
     * Latitude.
     * Units semicircles.
     */
    @Nullable Integer getPositionLat();

    /**
     * Longitude.
     * Units semicircles.
     */
    @Nullable Integer getPositionLong();

    /** Power. Scaled 1. Units watts.  */
    @Nullable Integer getPower();

    /** Right pedal smoothness. Units percent. */
    @Nullable Float getRightPedalSmoothness();

    /** Right Torque Effectiveness. Units percent. */
    @Nullable Float getRightTorqueEffectiveness();

    /** Units percent. */
    @Nullable Float getSaturatedHemoglobinPercent();

    /** Speed. Scale 1000. Units m/s.  */
    @Nullable Float getSpeed();

    /** Stance Time. Scale 100. Units ms. */
    @Nullable Float getStanceTime();

    /**  Temperature in degrees C */
    @Nullable Byte getTemperature();

    /**
     * Unlike most messages here, the record time is a primitive long and is never null.
     */
    long getTimeMs();

    /** Scale 100. Bias None. Units grams per deciliter. */
    @Nullable Float getTotalHemoglobinConc();

    /**
     * Vertical oscillation. Scale 10. Bias None. Units mm.
     */
    @Nullable Float getVerticalOscillation();

    boolean isActive();

}
