package com.ralrevio.crux.plan.editor;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.util2.ListWrapper;
import app.util2.SafeList;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.plan.CruxPlanActionType;

import java.util.ArrayList;

/**
 * Java side of one native interval. The handle comes from a stream, the plan's exploded list or a
 * parent interval, and is released through onDestroyCppObj.
 */
public class CruxPlanIntervalEditor extends CruxObject {

    @NonNull
    private static final String TAG = "CruxPlanIntervalEditor";

    private static final double UNSET_DOUBLE = 1.7976931348623157e+308;    // cpp DBL_MAX

    public CruxPlanIntervalEditor(long streamCppObj) {
        initCppObj(create_cpp_obj(streamCppObj));
    }

    @Nullable
    public CruxPlanIntervalEditor addSubInterval() {
        long streamCppObj = CruxPlanIntervalEditor.this.add_new_sub_interval(mCppObj);
        // A 0 handle from native means no sub-interval was added, so null is returned.
        if (streamCppObj == 0) return null;
        return new CruxPlanIntervalEditor(streamCppObj);
    }

    public boolean deleteSubInterval(int idx) {
        return CruxPlanIntervalEditor.this.delete_sub_interval(mCppObj, idx);
    }

    @Nullable
    public Double getActionValueNum(@NonNull CruxPlanActionType type) {
        // Double.MAX_VALUE, the native DBL_MAX, marks "unset", so a stored value of exactly that
        // also reads as null.
        double tmp = getActionValueNum(type, Double.MAX_VALUE);
        return (tmp == Double.MAX_VALUE) ? null : tmp;
    }

    @Nullable
    public String getActionValueStr(@NonNull CruxPlanActionType type) {
        String tmp = CruxPlanIntervalEditor.this.get_action_value_str(mCppObj, type.getCode());
        // Empty strings come back as null, so a value cleared with setActionValue(type, null)
        // reads as null.
        return TextUtils.isEmpty(tmp) ? null : tmp;
    }

    @Nullable
    public String getDescription() {
        return getActionValueStr(CruxPlanActionType.INTERVAL_DESCRIPTION);
    }

    @Nullable
    public Double getDistanceM(boolean ignoreTargetInterval) {
        double tmp = CruxPlanIntervalEditor.this.get_distance_m(mCppObj, ignoreTargetInterval);
        // A negative native result means no distance; zero is still a real value.
        return tmp >= 0 ? tmp : null;
    }

    public double getDurationSec(boolean ignoreTargetInterval, double ignored) {
        double tmp = CruxPlanIntervalEditor.this.get_duration_sec(mCppObj, ignoreTargetInterval);
        // A negative native result means no duration, and the caller's ignored argument is
        // returned in its place.
        return tmp >= 0 ? tmp : ignored;
    }

    @Nullable
    public Double getDurationSec(boolean ignoreTargetInterval) {
        double tmp = CruxPlanIntervalEditor.this.get_duration_sec(mCppObj, ignoreTargetInterval);
        // Same rule as the overload above, with null as the fallback.
        return tmp >= 0 ? tmp : null;
    }

    @Nullable
    public String getName() {
        return getActionValueStr(CruxPlanActionType.INTERVAL_NAME);
    }

    @Nullable
    public CruxPlanIntervalEditor getSubInterval(int idx) {
        long intervalPPObj = CruxPlanIntervalEditor.this.get_sub_interval(mCppObj, idx);
        if (intervalPPObj == 0) return null;
        return new CruxPlanIntervalEditor(intervalPPObj);
    }

    public int getSubIntervalCount() {
        return CruxPlanIntervalEditor.this.get_sub_interval_count(mCppObj);
    }

    @NonNull
    public ListWrapper<CruxPlanIntervalEditor> getSubIntervals() {
        // A fresh request id ties the response filled by get_sub_intervals to this call.
        int requestId = nextRequestId();
        if (!CruxPlanIntervalEditor.this.get_sub_intervals(mCppObj, requestId)) {
            Log2.error(TAG, "getSubIntervals get_sub_intervals FAILED");
            // All failures return the shared static empty list.
            return EMPTY_INTERVALS;
        }

        CruxResponse response = getCruxResponse(requestId);
        if (response == null) {
            Log2.error(TAG, "getSubIntervals no cruxResponse", requestId);
            return EMPTY_INTERVALS;
        }

        ArrayList<Object> intervalObjs = response.getArray("get_sub_intervals");
        if (intervalObjs == null) {
            Log2.error(TAG, "getSubIntervals no sub intervals");
            return EMPTY_INTERVALS;
        }

        SafeList<CruxPlanIntervalEditor> intervals = new SafeList<>();
        for (Object o : intervalObjs) {
            // Only Long handles are wrapped. Others are logged and skipped, so the list may be
            // shorter than getSubIntervalCount.
            if (!(o instanceof Long)) {
                Log2.error(TAG, "getSubIntervals not a long", o);
                continue;
            }
            intervals.add(new CruxPlanIntervalEditor((Long) o));
        }
        return new ListWrapper<>(intervals);
    }

    public boolean moveSubInterval(int from, int to) {
        Log2.verbose(TAG, "moveSubInterval", from, to);
        return CruxPlanIntervalEditor.this.move_sub_interval(mCppObj, from, to);
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        CruxPlanIntervalEditor.this.destroy_cpp_obj(cppObj);
    }

    public boolean setActionValue(@NonNull CruxPlanActionType type, double value) {
        return CruxPlanIntervalEditor.this.set_action_value_num(mCppObj, type.getCode(), value);
    }

    public boolean setDescription(@Nullable String value) {
        return setActionValue(CruxPlanActionType.INTERVAL_DESCRIPTION, value);
    }

    public boolean setDistanceM(double value) {
        return CruxPlanIntervalEditor.this.set_distance_m(mCppObj, value);
    }

    public boolean setDurationSec(double value) {
        return CruxPlanIntervalEditor.this.set_duration_sec(mCppObj, value);
    }

    public boolean setName(@Nullable String value) {
        return setActionValue(CruxPlanActionType.INTERVAL_NAME, value);
    }

    //**********************************************************************************************
    // INTERNAL
    //**********************************************************************************************

    public boolean setActionValue(@NonNull CruxPlanActionType type, @Nullable String value) {
        // Null is sent as an empty string, since the native setter takes a non-null string.
        if (value == null) value = "";
        return CruxPlanIntervalEditor.this.set_action_value_str(mCppObj, type.getCode(), value);
    }

    public double getActionValueNum(@NonNull CruxPlanActionType type, double defaultValue) {
        return CruxPlanIntervalEditor.this.get_action_value_num(mCppObj, type.getCode(), defaultValue);
    }

    @NonNull
    @Override
    protected String TAG() {
        return TAG;
    }

    /**********************************************************************************************/
    /* NATIVE */
    /**********************************************************************************************/

    private native long add_new_sub_interval(long cppObj);

    private native long create_cpp_obj(long streamCppObj);

    private native boolean delete_sub_interval(long cppObj, int idx);

    private native void destroy_cpp_obj(long cppObj);

    private native double get_action_value_num(long cppObj, int type, double defaultValue);

    private native String get_action_value_str(long cppObj, int type);

    private native double get_distance_m(long cppObj, boolean ignoreTargetInterval);

    private native double get_duration_sec(long cppObj, boolean ignoreTargetInterval);

    private native long get_sub_interval(long cppObj, int idx);

    private native int get_sub_interval_count(long cppObj);

    private native boolean get_sub_intervals(long cppObj, int requestId);

    private native boolean move_sub_interval(long cppObj, int from, int to);

    private native boolean set_action_value_num(long cppObj, int type, double value);

    private native boolean set_action_value_str(long cppObj, int type, @NonNull String value);

    private native boolean set_distance_m(long cppObj, double value);

    private native boolean set_duration_sec(long cppObj, double value);

    @NonNull
    private static final ListWrapper<CruxPlanIntervalEditor> EMPTY_INTERVALS = new ListWrapper<>();
}
