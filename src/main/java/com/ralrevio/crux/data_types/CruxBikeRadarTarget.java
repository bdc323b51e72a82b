/*
 * A read-only view of one radar target whose data sits in the CruxPeers store under a long handle.
 * The constructor takes over the handle it is given. Each getter looks up the
 * CruxBikeRadarTargetData for that handle and returns one field, and onDestroyCppObj frees the
 * handle. A static LogCounter is incremented for each wrapper built. resolveThreatLevel folds a
 * list of targets into a single threat level.
 */
package com.ralrevio.crux.data_types;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import app.log.LogCounter;
import app.util2.SafeList;

import com.ralrevio.crux.CruxObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxBikeRadarTarget extends CruxObject {

    public static class CruxBikeRadarTargetThreatLevel {
        /**
         * UNKNOWN is 255, numerically above every real level, so resolveThreatLevel has to handle
         * it separately instead of taking a plain maximum.
         */
        public static final int UNKNOWN = 255;
        public static final int NO_THREAT = 0;
        public static final int VEHICLE_APPROACH = 1;
        public static final int VEHICLE_FAST_APPROACH = 2;

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({ UNKNOWN, NO_THREAT, VEHICLE_APPROACH, VEHICLE_FAST_APPROACH })
        public @interface CruxBikeRadarTargetThreatLevelEnum {}
    }

    public static class CruxBikeRadarTargetThreatSide {
        public static final int UNKNOWN = 255;
        public static final int BEHIND = 0;
        public static final int RIGHT = 1;
        public static final int LEFT = 2;

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({ UNKNOWN, BEHIND, RIGHT, LEFT })
        public @interface CruxRadarTargetThreatSideEnum {}
    }

    /**
     * The maximum target range in meters.
     */
    public static final float MAX_RANGE_M = 196.875f;

    private long create_cpp_obj(long cCruxBikeRadarTarget) {
        // The handle is a fresh copy from CruxSensor; this wrapper takes it over.
        return cCruxBikeRadarTarget;
    }

    private void destroy_cpp_obj(long cppObj) {
        com.ralrevio.crux.CruxPeers.free(cppObj);
    }

    /**
     * Each getter fetches the data from the store on every call; the wrapper caches nothing.
     */
    private int get_threat_level(long objRef) {
        return CruxBikeRadarTargetData.of(objRef).threatLevel;
    }

    private int get_side(long objRef) {
        return CruxBikeRadarTargetData.of(objRef).side;
    }

    private float get_range_m(long objRef) {
        return CruxBikeRadarTargetData.of(objRef).rangeM;
    }

    private float get_rel_speed_mps(long objRef) {
        return CruxBikeRadarTargetData.of(objRef).relSpeedMps;
    }

    @NonNull
    private static LogCounter sLogCounter;

    static {
        sLogCounter = new LogCounter("CruxBikeRadarTarget", 50);
    }

    @NonNull
    private static final String TAG = "CruxBikeRadarTarget";

    @Override
    @NonNull
    protected String TAG() {
        return TAG;
    }

    public CruxBikeRadarTarget(long cCruxBikeRadarTarget) {
        // Counted before the handle is taken over, so every construction is counted.
        sLogCounter.increment();

        initCppObj(create_cpp_obj(cCruxBikeRadarTarget));
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    /**
     * @return One of CruxBikeRadarTargetThreatLevel
     */
    public int getThreatLevel() {
        return get_threat_level(mCppObj);
    }

    /**
     * @return One of CruxBikeRadarTargetThreatSide
     */
    public int getSide() {
        return get_side(mCppObj);
    }

    /**
     * @return The distance from you to the threat in meters.
     */
    public float getRangeM() {
        return get_range_m(mCppObj);
    }

    /**
     * @return The rate at which the threat is closing in on you in meters/second.
     */
    public float getRelSpeedMps() {
        return get_rel_speed_mps(mCppObj);
    }

    /**
     * @param bikeRadarTargets containing one Bike Radar Target per threat observed by the radar.
     * @return a threat level value (0 = NO_THREAT, 1 = VEHICLE_APPROACH, 2 = VEHICLE_FAST_APPROACH
     *         255 = UNKNOWN)
     */
    public static int resolveThreatLevel(
            @NonNull SafeList<CruxBikeRadarTarget> bikeRadarTargets) {
        // An empty list means no targets, which gives NO_THREAT rather than UNKNOWN.
        if (bikeRadarTargets.isEmpty()) {
            return CruxBikeRadarTargetThreatLevel.NO_THREAT;
        }

        // The first target's level replaces UNKNOWN whatever it is. After that, a level wins only
        // if it is known and higher. For example, levels [255, 1, 2] go 255, then 1 (resolved was
        // still UNKNOWN), then 2. Levels [1, 255] stay at 1. If every target is UNKNOWN, the
        // result is UNKNOWN.
        int resolved = CruxBikeRadarTargetThreatLevel.UNKNOWN;
        for (CruxBikeRadarTarget bikeRadarTarget : bikeRadarTargets) {
            int threatLevel = bikeRadarTarget.getThreatLevel();
            if ((resolved == CruxBikeRadarTargetThreatLevel.UNKNOWN)
                    || ((threatLevel != CruxBikeRadarTargetThreatLevel.UNKNOWN) && (threatLevel > resolved))) {
                resolved = threatLevel;
            }
        }
        return resolved;
    }

    @Override
    @NonNull
    public String toString() {
        // Each getter does its own store lookup, so this reads the data four times.
        return "CruxBikeRadarTarget [threatLevel=" + getThreatLevel()
                + " side=" + getSide()
                + " rangeM=" + getRangeM()
                + " relSpeedMps=" + getRelSpeedMps()
                + "]";
    }
}
