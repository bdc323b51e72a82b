/*
 * Wraps a native message handle and reads three vendor fields from it: a device id string, an
 * unsigned 16-bit standard workout type and a signed 32-bit workout id. Each getter passes the
 * stored handle to a private static helper, which asks CruxFitMesgs for the field at index 0 with
 * the type's invalid marker as the default. The numeric results then go through CruxFitValid
 * before they are returned.
 */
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
     * Takes over an existing handle rather than creating one; onDestroyCppObj later hands it to
     * crux_free.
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

    private static String get_device_id(long cObj) {
        return CruxFitMesgs.string(cObj, CruxFitCustomMesg.VENDOR_ID_DEVICE_ID);
    }

    private static int get_std_workout_type(long cObj) {
        return (int) CruxFitMesgs.unsignedByNum(cObj, CruxFitCustomMesg.VENDOR_ID_STD_WORKOUT_TYPE, 0, CruxFitValid.INVALID_UINT16);
    }

    private static int get_workout_id(long cObj) {
        // signedByNum returns a long, and the int cast keeps all 32 bits of a signed 32-bit field.
        return (int) CruxFitMesgs.signedByNum(cObj, CruxFitCustomMesg.VENDOR_ID_WORKOUT_ID, 0, CruxFitValid.INVALID_SINT32);
    }

}
