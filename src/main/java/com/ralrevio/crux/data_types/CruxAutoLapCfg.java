/*
 * An immutable auto-lap setting that pairs a CruxAutoLapMode with either a duration in seconds or
 * a distance in metres. The field the mode does not use stays 0. Instances come only from the
 * factory methods, and createNoAutoLap returns the shared OFF instance rather than a new one.
 */
package com.ralrevio.crux.data_types;

import androidx.annotation.NonNull;

public class CruxAutoLapCfg {

    @NonNull
    public static final CruxAutoLapCfg OFF = new CruxAutoLapCfg(CruxAutoLapMode.OFF, 0, 0);

    public static @NonNull CruxAutoLapCfg createNoAutoLap() {
        return OFF;
    }

    public static @NonNull CruxAutoLapCfg createDistance(int distanceM) {
        // The distance is stored unchecked, so zero or negative values pass through as given.
        return new CruxAutoLapCfg(CruxAutoLapMode.DISTANCE, 0, distanceM);
    }

    public static @NonNull CruxAutoLapCfg createDuration(int durationSec) {
        return new CruxAutoLapCfg(CruxAutoLapMode.DURATION, durationSec, 0);
    }

    private final int mCruxAutoLapMode;
    private final int mDurationSec;
    private final int mDistanceM;

    public int getCruxAutoLapMode() {
        return mCruxAutoLapMode;
    }

    public int getDistanceM() {
        return mDistanceM;
    }

    public int getDurationSec() {
        return mDurationSec;
    }

    private CruxAutoLapCfg(int cruxAutoLapMode, int durationSec, int distanceM) {
        mCruxAutoLapMode = cruxAutoLapMode;
        mDurationSec = durationSec;
        mDistanceM = distanceM;
    }

    @Override
    @NonNull
    public String toString() {
        // For example, createDistance(400) prints "CruxAutoLapCfg [DISTANCE 0sec 400m]".
        return "CruxAutoLapCfg [" + CruxAutoLapMode.toString(mCruxAutoLapMode) + " " + mDurationSec + "sec " + mDistanceM + "m]";
    }

}
