/*
 * Reads a custom numeric message: a type, a sub type, a time and a value, each fetched by field
 * number rather than by name. Missing integer fields are read with the type's invalid sentinel as
 * the default, so the CruxFitValid checks turn them into null. A missing time falls back to 0
 * instead, and a missing value becomes INVALID_FLOAT64 before its own check.
 */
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
        // Never null: a missing time stamp reaches the conversion as 0 seconds.
        return TimeInstant.gpsSecondsToMillis(get_timestamp(getCObj()));
    }

    @Nullable
    @Override
    public Integer getType() {
        return CruxFitValid.uint8AsInt(get_type(getCObj()));
    }

    @Nullable
    @Override
    public Double getValue() {
        return CruxFitValid.float64(get_value(getCObj()));
    }

    @NonNull
    @Override
    protected String TAG() {
        return TAG;
    }

    private static int get_sub_type(long cppObj) {
        // INVALID_UINT16 is the default, so an absent sub type reaches getSubType as the sentinel
        // and becomes null.
        return (int) CruxFitMesgs.unsignedByNum(cppObj, CruxFitCustomMesg.CUSTOM_NUM_SUB_TYPE, 0, CruxFitValid.INVALID_UINT16);
    }
    private static long get_timestamp(long cppObj) {
        // 0 (the FIT epoch) when the message has no time stamp.
        long time = CruxFitMesgs.unsignedByNum(cppObj, CruxFitFileData.FIELD_TIMESTAMP, 0, CruxFitValid.INVALID_UINT32);
        return (time == CruxFitValid.INVALID_UINT32) ? 0 : time;
    }
    private static int get_type(long cppObj) {
        // INVALID_UINT8 is the default, so an absent type becomes null in uint8AsInt.
        return (int) CruxFitMesgs.unsignedByNum(cppObj, CruxFitCustomMesg.CUSTOM_NUM_TYPE, 0, CruxFitValid.INVALID_UINT8);
    }
    private static double get_value(long cppObj) {
        Number value = CruxFitMesgs.number(CruxFitMesgs.get(cppObj), CruxFitCustomMesg.CUSTOM_NUM_VALUE, 0);
        // A missing value maps to INVALID_FLOAT64 (-1.0), which float64 turns into null. A stored
        // value of exactly -1.0 also comes back as null.
        return (value != null) ? value.doubleValue() : CruxFitValid.INVALID_FLOAT64;
    }
}
