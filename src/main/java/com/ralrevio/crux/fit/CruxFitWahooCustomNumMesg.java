package com.ralrevio.crux.fit;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.units.TimeInstant;

import com.ralrevio.crux.CruxObject;

public class CruxFitWahooCustomNumMesg extends CruxObject implements ICruxFitWahooCustomNumMesg {
    @NonNull
    private static final String TAG = "CruxFitWahooCustomNumMesg";

    public CruxFitWahooCustomNumMesg(long cppObj) {
        initCppObj(cppObj);
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        crux_free(mCppObj);
    }

    private long getCObj() {
        return mCppObj;
    }

    @Nullable
    @Override
    public Integer getSubType() {
        return CruxFitValid.uint16(get_sub_type(getCObj()));
    }

    @Override
    public long getTimeMs() {
        // Unlike the other timestamps in this package, no invalid-marker check is made here, so
        // the result is never null.
        return TimeInstant.gpsSecondsToMillis(get_timestamp(getCObj()));
    }

    @Nullable
    @Override
    public Integer getType() {
        // uint8AsInt hands back an Integer rather than the Short that uint8 would give.
        return CruxFitValid.uint8AsInt(get_type(getCObj()));
    }

    @Nullable
    @Override
    public Double getValue() {
        // Null only when native returns exactly INVALID_FLOAT64 (-1.0).
        return CruxFitValid.float64(get_value(getCObj()));
    }

    @NonNull
    @Override
    protected String TAG() {
        return TAG;
    }

    private static native int get_sub_type(long cppObj);
    private static native long get_timestamp(long cppObj);
    private static native int get_type(long cppObj);
    private static native double get_value(long cppObj);
}
