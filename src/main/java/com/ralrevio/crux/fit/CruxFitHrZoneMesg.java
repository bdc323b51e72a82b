/*
 * Wraps a native heart-rate zone message and exposes its upper bound: the unsigned 8-bit high_bpm
 * field is read by name and passed through CruxFitValid, which may return null.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.CruxObject;

public class CruxFitHrZoneMesg extends CruxObject implements ICruxFitHrZoneMesg {

    @NonNull
    private static final String TAG = "CruxFitHrZoneMesg";

    public CruxFitHrZoneMesg(long cppObj) {
        initCppObj(cppObj);
    }

    @Override
    @Nullable
    public Short getHighBpm() {
        // Short rather than Byte because an unsigned 8-bit value up to 255 does not fit Java's
        // signed byte.
        return CruxFitValid.uint8(get_high_bpm(mCppObj));
    }

    //////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onDestroyCppObj(long cppObj) {
        CruxFitHrZoneMesg.crux_free(mCppObj);
    }

    @Override
    @NonNull
    protected String TAG() {
        return TAG;
    }

    //////////////////////////////////////////////////////////////////////////////////////

    private static int get_high_bpm(long mCppObj) {
        return CruxFitMesgs.u8(mCppObj, "high_bpm");
    }

}
