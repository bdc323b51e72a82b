/*
 * Wraps a native workout message handle and serves ICruxFitWorkoutMesg by reading its
 * capabilities, sport and name fields through CruxFitMesgs. Each getter reads the native object
 * again on every call rather than caching a value.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.NonNull;

import com.ralrevio.crux.CruxObject;

public class CruxFitWorkoutMesg extends CruxObject implements ICruxFitWorkoutMesg {

    private static long get_capabilities(long cppObj) {
        // Capabilities are uint32z: 0 marks none.
        long capabilities = CruxFitMesgs.u32(cppObj, "capabilities");
        // An unset uint32 read becomes the uint32z invalid marker, so later code checks a single
        // marker.
        return (capabilities == CruxFitValid.INVALID_UINT32) ? CruxFitValid.INVALID_UINT32Z : capabilities;
    }
    private static int get_sport(long cppObj) {
        return CruxFitMesgs.enumCode(cppObj, "sport");
    }
    private static String get_workout_name(long cppObj) {
        return CruxFitMesgs.string(cppObj, "wkt_name");
    }

    @NonNull private static final String TAG = "CruxFitWorkoutMesg";

    /**
     * The native pointer is handed to CruxObject, which keeps it as mCppObj for the getters.
     */
    public CruxFitWorkoutMesg(long cppObj) {
        initCppObj(cppObj);
    }

    @Override
    public Long getCapabilities() {
        // CruxFitValid.uint32z turns the raw value into the nullable Long that the interface
        // declares.
        return CruxFitValid.uint32z(get_capabilities(mCppObj));
    }

    @Override
    public int getSportCode() {
        return get_sport(mCppObj);
    }

    @Override
    public String getWktName() {
        return get_workout_name(mCppObj);
    }

    @Override @NonNull protected String TAG() {
        return TAG;
    }

    @Override protected void onDestroyCppObj(long cppObj) {
        crux_free(mCppObj);
    }
}
