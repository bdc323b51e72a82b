package com.ralrevio.crux.track;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.data_types.CruxAutoLapMode;

/**
 * Per-sport settings from the native library, with fixed fallbacks when the library cannot be
 * loaded.
 */
public class CruxCfgDefaults {


    public static int getAutoLapDefault(int trackSportType) {

        if (!CruxObject.checkLoadCrux()) {
            return 0;
        }

        return get_auto_lap_mode(trackSportType);
    }

    public static float getAutoLapDistanceM(int trackSportType, boolean metric) {

        if (!CruxObject.checkLoadCrux()) {
            // The fallback is 5 km for metric and 8046 m otherwise; 5 miles is about 8046.7 m.
            return metric ? 5000.0F : 8046.0F;
        }
        return get_auto_lap_distance_m(trackSportType, metric);
    }

    public static boolean getOpticalHrEnabled(int trackSportType) {

        if (!CruxObject.checkLoadCrux()) {
            // Without the native library, optical HR is reported as enabled.
            return true;
        }

        return get_optical_hr_enabled(trackSportType);
    }


    static private int get_auto_lap_mode(int trackSportType) {
        // Runs and walks lap by distance by default; other sports do not lap by themselves.
        return CruxWorkoutType.isRunOrWalk(trackSportType) ? CruxAutoLapMode.DISTANCE : CruxAutoLapMode.OFF;
    }

    static private float get_auto_lap_distance_m(int trackSportType, boolean metric) {
        // A kilometre or a mile on foot; 5 km or 5 miles otherwise.
        if (CruxWorkoutType.isRunOrWalk(trackSportType)) {
            return metric ? 1000.0F : 1609.0F;
        }
        return metric ? 5000.0F : 8046.0F;
    }

    static private boolean get_optical_hr_enabled(int trackSportType) {
        // An optical heart rate sensor cannot read through water.
        return !CruxWorkoutType.isSwim(trackSportType);
    }

}
