/*
 * Wraps a native course message and exposes its name and sport. Both getters read a field by name
 * through CruxFitMesgs; the name may be null, and the sport comes back as a raw enum code.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.CruxObject;

public class CruxFitCourseMesg extends CruxObject implements ICruxFitCourseMesg {

    @NonNull
    private static final String TAG = "CruxFitCourseMesg";

    public CruxFitCourseMesg(long cppObj) {
        initCppObj(cppObj);
    }

    @Override
    @Nullable
    public String getName() {
        return get_name(mCppObj);
    }

    @Override
    public int getSportCode() {
        // The code is returned with no CruxFitValid check, so telling a missing sport from a real
        // one is left to the caller.
        return get_sport_code(mCppObj);
    }

    //////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onDestroyCppObj(long cppObj) {
        CruxFitCourseMesg.crux_free(mCppObj);
    }

    @Override
    @NonNull
    protected String TAG() {
        return TAG;
    }

    //////////////////////////////////////////////////////////////////////////////////////

    @Nullable
    private static String get_name(long mCppObj) {
        return CruxFitMesgs.string(mCppObj, "name");
    }

    private static int get_sport_code(long mCppObj) {
        return CruxFitMesgs.enumCode(mCppObj, "sport");
    }
}
