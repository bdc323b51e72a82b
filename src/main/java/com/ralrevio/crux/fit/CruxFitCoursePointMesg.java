/*
 * Wraps a native course point message: its type, distance, name and position. Each getter fetches
 * a raw field by name through CruxFitMesgs and, except for the name and type code, passes it
 * through a CruxFitValid wrapper that may return null.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.CruxObject;

public class CruxFitCoursePointMesg extends CruxObject implements ICruxFitCoursePointMesg {

    @NonNull
    private static final String TAG = "CruxFitCoursePointMesg";

    public CruxFitCoursePointMesg(long cppObj) {
        initCppObj(cppObj);
    }

    @Override
    public int getCoursePointTypeCode() {
        // Raw enum code of the type field, not validated here.
        return get_type_code(mCppObj);
    }

    @Override
    @Nullable
    public Float getDistance() {
        // FIT stores distance in metres with scale 100, so raw 12345 stands for 123.45 m.
        return CruxFitValid.uint32(get_distance(mCppObj), 100f);
    }

    @Override
    @Nullable
    public String getName() {
        return get_name(mCppObj);
    }

    @Override
    @Nullable
    public Integer getPositionLat() {
        // Latitude and longitude stay in FIT semicircles, unscaled; degrees are semicircles × 180
        // / 2^31, so 2^30 stands for 90 degrees.
        return CruxFitValid.sint32(get_position_lat(mCppObj));
    }

    @Override
    @Nullable
    public Integer getPositionLong() {
        return CruxFitValid.sint32(get_position_long(mCppObj));
    }

    //////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onDestroyCppObj(long cppObj) {
        CruxFitCoursePointMesg.crux_free(mCppObj);
    }

    @Override
    @NonNull
    protected String TAG() {
        return TAG;
    }

    @Override
    @NonNull
    public String toString() {
        // String concatenation turns a missing name into the text "null", giving
        // "CruxFitCoursePointMesg [null]".
        return "CruxFitCoursePointMesg [" + getName() + "]";
    }

    //////////////////////////////////////////////////////////////////////////////////////

    private static long get_distance(long mCppObj) {
        return CruxFitMesgs.u32(mCppObj, "distance");
    }

    private static String get_name(long mCppObj) {
        return CruxFitMesgs.string(mCppObj, "name");
    }

    private static int get_position_lat(long mCppObj) {
        return CruxFitMesgs.s32(mCppObj, "position_lat");
    }

    private static int get_position_long(long mCppObj) {
        return CruxFitMesgs.s32(mCppObj, "position_long");
    }

    private static int get_type_code(long mCppObj) {
        return CruxFitMesgs.enumCode(mCppObj, "type");
    }
}
