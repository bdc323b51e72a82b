package com.ralrevio.crux.track;

import com.ralrevio.crux.CruxObject;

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


    static private native int get_auto_lap_mode(int trackSportType);

    static private native float get_auto_lap_distance_m(int trackSportType, boolean metric);

    static private native boolean get_optical_hr_enabled(int trackSportType);

}
