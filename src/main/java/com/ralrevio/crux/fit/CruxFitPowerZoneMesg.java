/*
 * Wraps one power-zone message handle and exposes its high_value field. The handle is taken in the
 * constructor, read as an unsigned 16-bit field, passed through CruxFitValid.uint16, and freed
 * with crux_free when the object is destroyed.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.NonNull;

import com.ralrevio.crux.CruxObject;

public class CruxFitPowerZoneMesg extends CruxObject implements ICruxFitPowerZoneMesg {

    @NonNull
    private static final String TAG = "CruxFitPowerZoneMesg";

    /**
     * Takes over a handle such as the one putCruxResponseLong gets from clone_mesg for message
     * number 9.
     */
    public CruxFitPowerZoneMesg(long cppObj) {
        initCppObj(cppObj);
    }

    @NonNull
    @Override
    protected String TAG() {
        return TAG;
    }

    @Override // CruxObject
    protected void onDestroyCppObj(long cppObj) {
        crux_free(mCppObj);
    }

    @Override // ICruxFitPowerZoneMesg
    public Integer getHighValue() {
        return CruxFitValid.uint16(get_high_value(mCppObj));
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // All native methods are here
    ///////////////////////////////////////////////////////////////////////////////////

    private static int get_high_value(long cppObj) {
        return CruxFitMesgs.u16(cppObj, "high_value");
    }
}
