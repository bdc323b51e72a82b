package com.ralrevio.crux.fit;

import androidx.annotation.NonNull;

import com.ralrevio.crux.CruxObject;

/**
 * Wahoo specific ID Mesg.
 */
public class CruxFitWahooIdMesg extends CruxObject implements ICruxFitWahooIdMesg {

    @NonNull
    private static final String TAG = "CruxFitWahooIdMesg";

    /**
     * Wraps a native message handle, which is released through crux_free when this object is
     * destroyed.
     */
    public CruxFitWahooIdMesg(long cObj) {
        initCppObj(cObj);
    }

    // ICruxFitWahooIdMesg

    @Override
    public String getDeviceId() {
        return get_device_id(mCppObj);
    }

    @Override
    public Integer getStdWorkoutType() {
        // Workout type is read as uint16 and the id as sint32. A raw value that CruxFitValid
        // rejects comes back as null.
        return CruxFitValid.uint16(get_std_workout_type(mCppObj));
    }

    @Override
    public Integer getWorkoutId() {
        return CruxFitValid.sint32(get_workout_id(mCppObj));
    }

    // ICruxObject

    @Override
    @NonNull
    protected String TAG() {
        return TAG;
    }

    // CruxObject

    @Override
    protected void onDestroyCppObj(long cObj) {
        CruxObject.crux_free(mCppObj);
    }

    // Natives

    private static native String get_device_id(long cObj);

    private static native int get_std_workout_type(long cObj);

    private static native int get_workout_id(long cObj);

}
