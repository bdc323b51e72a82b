package com.ralrevio.crux.fit;

import androidx.annotation.Nullable;

/**
 * Statistics shared by laps and sessions. Every boxed getter returns null when the field is
 * absent. A scale S and bias B mean the stored integer is divided by S and then offset. Altitude
 * stored as 2600 at scale 5, bias -500 gives 2600 / 5 - 500 = 20 m. Speed stored as 5500 at scale
 * 1000 gives 5.5 m/s. Distance stored as 123456 at scale 100 gives 1234.56 m. Unsigned 0-255
 * values are widened to Short because Java byte is signed. Zone getters take an index counted by
 * getNumTimeInHrZone or getNumTimeInPowerZone. Hemoglobin getters take the index of the heart-rate
 * sensor.
 */
public interface ICruxFitPeriodMesg {

    /** Avg Altitude. SCALED 5, bias -500. Units: m. */
    @Nullable Float getAvgAltitude();

    /** Avg Cadence. SCALED 1. Units: rpm. */
    @Nullable Short getAvgCadence();

    /** Average Grade. SCALED 100. Units: %. */
    @Nullable Float getAvgGrade();

    /** AVERAGE BPM. SCALED 1. Units: bpm. */
    @Nullable Short getAvgHeartRate();

    /** AVERAGE POWER. SCALED 1. Units: watts. */
    @Nullable Integer getAvgPower();

    /** Average running cadence. Unscaled 0-255. Units: strides/min. */
    @Nullable Short getAvgRunningCadence();

    /** Average saturated hemoglobin percent. Unscaled 0-100. Units: %. */
    @Nullable Float getAvgSaturatedHemoglobinPercent(int hrSensorIdx);

    /**
     * This is the average speed over the entire lap/segment.
     * SCALED 1000. Units: m/s.
     */
    @Nullable Float getAvgSpeed();

    /** Avg temperature. Scaled 1. Units: C. */
    @Nullable Byte getAvgTemperature();

    /** Average total hemoglobin conc. Units: g/dL. */
    @Nullable Float getAvgTotalHemoglobinConc(int hrSensorIdx);

    /** LEFT/RIGHT BALANCE. SCALED 100. Units: %. */
    @Nullable Integer getLeftRightBalance();

    /** SCALED 5, bias -500. Units: m. */
    @Nullable Float getMaxAltitude();

    /** MAX CADENCE. SCALED 1. Units: rpm. */
    @Nullable Short getMaxCadence();

    /** MAX BPM. SCALED 1. Units: bpm. */
    @Nullable Short getMaxHeartRate();

    /** Maximum negative Grade of the lap. SCALED 100. Units: %. */
    @Nullable Float getMaxNegGrade();

    /** Maximum positive Grade of the lap. SCALED 100. Units: %. */
    @Nullable Float getMaxPosGrade();

    /** MAX POWER. SCALED 1. Units: watts. */
    @Nullable Integer getMaxPower();

    /** Max running cadence. Unscaled 0-255. Units: strides/min. */
    @Nullable Short getMaxRunningCadence();

    /** Max saturated hemoglobin percent. Unscaled 0-100. Units: %. */
    @Nullable Float getMaxSaturatedHemoglobinPercent(int hrSensorIdx);

    /** MAX SPEED. SCALED 1000. Units: m/s. */
    @Nullable Float getMaxSpeed();

    /** Max temperature. Scaled 1. Units: C. */
    @Nullable Byte getMaxTemperature();

    /** Max total hemoglobin concentration. Units: g/dL. */
    @Nullable Float getMaxTotalHemoglobinConc(int hrSensorIdx);

    /** SCALED 5, bias -500. Units: m. */
    @Nullable Float getMinAltitude();

    /** Lap minimum heart rate. Unscaled 0-255. Units: bpm. */
    @Nullable Short getMinHeartRate();

    /** Minimum saturated hemoglobin percent. Unscaled 0-100. Units: %. */
    @Nullable Float getMinSaturatedHemoglobinPercent(int hrSensorIdx);

    /** Minimum total hemoglobin conc. Units: g/dL. */
    @Nullable Float getMinTotalHemoglobinConc(int hrSensorIdx);

    /**
     * Normalized Power (NP). SCALED 1. Units: watts.
     *
     * Normalized Power is a variation of the average power in a set, weighted for intensity.
     */
    @Nullable Integer getNormalizedPower();

    /** Number of time in each heart rate zone reported. Unscaled. Units: quantity. */
    int getNumTimeInHrZone();

    /** Number of time in each power zone reported. Unscaled. Units: quantity. */
    int getNumTimeInPowerZone();

    /** TOTAL ASCENT. SCALED 1. Units: meters. */
    @Nullable Integer getTotalAscent();

    /** TOTAL (ACTIVE) CALORIES. SCALED 1. Units: kcal. */
    @Nullable Integer getTotalCalories();

    /** TOTAL DESCENT. SCALED 1. Units: meters. */
    @Nullable Integer getTotalDescent();

    /**
     * DISTANCE TRAVELED. SCALED 100. Units: m.
     */
    @Nullable Float getTotalDistance();

    /** Total elapsed time. Scaled 1000. Units: s. */
    @Nullable Float getTotalElapsedTime();

    /** Total moving time. Scaled 1000. Units: s. */
    @Nullable Float getTotalMovingTime();

    /** Total timer time. Accumulates timer on. Scaled 1000. Units: s. */
    @Nullable Float getTotalTimerTime();

    /** Total work. Units: J. */
    @Nullable Long getTotalWork();

    /** Time (secs) in a Heart Rate Zone. SCALED 1000. Units: s. */
    @Nullable Float getTimeInHrZone(int zoneIdx);

    /** Time (secs) in a Power Zone. SCALED 1000. Units: s. */
    @Nullable Float getTimeInPowerZone(int zoneIdx);
}
