package com.ralrevio.crux.fit;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Indexes for developer data fields. They run contiguously from 0, so a new entry takes the next
 * number.
 */
@SuppressWarnings("ALL")
public class CruxFitDevDataIndex {

    /**
     * SOURCE retention means this is checked only by lint at build time. Any int is accepted at
     * runtime, and a new constant must also be listed here.
     */
    @IntDef({
            CALIBRATION_DATA,
            BATTERY_DATA,
            SMOOTHNESS_DATA,
            TIME_DATA,
            ANT_DEVICE_NUM_DATA,
            CRANK_LENGTH_DATA,
            GLUCOSE_DATA,
            SMOOTHNESS_X_AVG,
            SMOOTHNESS_Y_AVG,
            SMOOTHNESS_Z_AVG,
            TRAVEL_ASSIST_LEVEL,
            TRAVEL_ASSIST_LEVEL_TIZ,
            ASCENT,
            AUTO_LAP_DURATION_SEC,
            AUTO_LAP_DISTANCE_M
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface CruxFitDevDataIndexEnum {
    }

    public static final int CALIBRATION_DATA = 0;       // Calibration results
    public static final int BATTERY_DATA = 1;           // Battery information
    public static final int SMOOTHNESS_DATA = 2;        // Smoothness metric
    public static final int TIME_DATA = 3;              // Time values
    public static final int ANT_DEVICE_NUM_DATA = 4;    // Additional ANT device identifier
    public static final int CRANK_LENGTH_DATA = 5;      // Crank length information
    public static final int GLUCOSE_DATA = 6;           // Blood glucose value

    public static final int SMOOTHNESS_X_AVG = 7;         // Average value of smoothness metric X
    public static final int SMOOTHNESS_Y_AVG = 8;         // Average value of smoothness metric Y
    public static final int SMOOTHNESS_Z_AVG = 9;         // Average value of smoothness metric Z

    /**
     * These two carry no unit comment, and the names are kept as they stand.
     */
    public static final int TRAVEL_ASSIST_LEVEL = 10;
    public static final int TRAVEL_ASSIST_LEVEL_TIZ = 11;
    public static final int ASCENT = 12;                  // Elevation gain
    /**
     * The suffixes give the units: seconds for duration and metres for distance.
     */
    public static final int AUTO_LAP_DURATION_SEC = 13;
    public static final int AUTO_LAP_DISTANCE_M = 14;
}
