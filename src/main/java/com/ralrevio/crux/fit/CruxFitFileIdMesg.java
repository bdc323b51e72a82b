/*
 * Wraps a native file ID message and adds no field getters of its own; it only supplies the
 * logging tag and frees the native object in the onDestroyCppObj hook.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.NonNull;

import com.ralrevio.crux.CruxObject;

public class CruxFitFileIdMesg extends CruxObject implements ICruxFitFileIdMesg {

    @NonNull
    private static final String TAG = "CruxFitFileIdMesg";

    public CruxFitFileIdMesg(long cppObj) {
        initCppObj(cppObj);
    }

    ///////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onDestroyCppObj(long cppObj) {
        CruxFitFileIdMesg.crux_free(mCppObj);
    }

    @Override
    @NonNull
    protected String TAG() {
        return TAG;
    }
}
