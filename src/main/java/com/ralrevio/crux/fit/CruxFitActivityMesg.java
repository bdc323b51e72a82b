/*
 * Wraps a native activity message behind ICruxFitActivityMesg and exposes one value, the total
 * timer time. The getter reads the raw unsigned 32-bit field by name through CruxFitMesgs, then
 * hands it to CruxFitValid, whose result may be null.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.CruxObject;

public class CruxFitActivityMesg extends CruxObject implements ICruxFitActivityMesg {

    @NonNull
    private static final String TAG = "CruxFitActivityMesg";

    public CruxFitActivityMesg(long cppObj) {
        initCppObj(cppObj);
    }

    @Override
    @Nullable
    public Float getTotalTimerTime() {
        // FIT stores this field in seconds with scale 1000, so raw 90500 stands for 90.5 s.
        return CruxFitValid.uint32(get_total_timer_time(mCppObj), 1000f);
    }

    //////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onDestroyCppObj(long cppObj) {
        CruxFitActivityMesg.crux_free(mCppObj);
    }

    @Override
    @NonNull
    protected String TAG() {
        return TAG;
    }

    //////////////////////////////////////////////////////////////////////////////////////

    private static long get_total_timer_time(long mCppObj) {
        return CruxFitMesgs.u32(mCppObj, "total_timer_time");
    }
}
