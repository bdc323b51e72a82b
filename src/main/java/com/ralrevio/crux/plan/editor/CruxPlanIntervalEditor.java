/*
 * Wraps one interval of a plan behind a handle it takes over from its creator (the plan editor, a
 * stream editor or a parent interval editor) and frees in onDestroyCppObj. An interval holds text
 * values for name and description, numeric values keyed by CruxPlanActionType code, and an ordered
 * list of sub-intervals. Sub-intervals can be added, removed, moved, counted and listed, and each
 * comes back as a new CruxPlanIntervalEditor with its own handle. Distance and duration have
 * dedicated setters, where a negative value clears the entry, and getters that turn a negative
 * measure into null or into a caller's fallback.
 */
package com.ralrevio.crux.plan.editor;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.util2.ListWrapper;
import app.util2.SafeList;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.plan.CruxPlanData;
import com.ralrevio.crux.plan.CruxPlanActionType;

import java.util.ArrayList;

public class CruxPlanIntervalEditor extends CruxObject {

    @NonNull
    private static final String TAG = "CruxPlanIntervalEditor";

    private static final double UNSET_DOUBLE = 1.7976931348623157e+308;    // cpp DBL_MAX

    public CruxPlanIntervalEditor(long streamCppObj) {
        // The handle passed in becomes mCppObj unchanged and is freed when this editor is
        // destroyed, so no other wrapper should free it too.
        initCppObj(create_cpp_obj(streamCppObj));
    }

    @Nullable
    public CruxPlanIntervalEditor addSubInterval() {
        // The new sub-interval goes at the end of this interval's list; zero means none and gives
        // null.
        long streamCppObj = CruxPlanIntervalEditor.this.add_new_sub_interval(mCppObj);
        if (streamCppObj == 0) return null;
        return new CruxPlanIntervalEditor(streamCppObj);
    }

    public boolean deleteSubInterval(int idx) {
        // Result of CruxPlanData.removeAt on the sub-interval list.
        return CruxPlanIntervalEditor.this.delete_sub_interval(mCppObj, idx);
    }

    @Nullable
    public Double getActionValueNum(@NonNull CruxPlanActionType type) {
        // As in the plan editor, Double.MAX_VALUE marks a missing number, so a stored
        // Double.MAX_VALUE also reads as null.
        double tmp = getActionValueNum(type, Double.MAX_VALUE);
        return (tmp == Double.MAX_VALUE) ? null : tmp;
    }

    @Nullable
    public String getActionValueStr(@NonNull CruxPlanActionType type) {
        String tmp = CruxPlanIntervalEditor.this.get_action_value_str(mCppObj, type.getCode());
        // Empty text reads as null.
        return TextUtils.isEmpty(tmp) ? null : tmp;
    }

    @Nullable
    public String getDescription() {
        // Returned as stored, without the tag stripping that the plan's getDescription applies.
        return getActionValueStr(CruxPlanActionType.INTERVAL_DESCRIPTION);
    }

    @Nullable
    public Double getDistanceM(boolean ignoreTargetInterval) {
        // Negative measures read as null; 0 is kept, so a zero distance counts as a value, not as
        // a missing one.
        double tmp = CruxPlanIntervalEditor.this.get_distance_m(mCppObj, ignoreTargetInterval);
        return tmp >= 0 ? tmp : null;
    }

    public double getDurationSec(boolean ignoreTargetInterval, double ignored) {
        double tmp = CruxPlanIntervalEditor.this.get_duration_sec(mCppObj, ignoreTargetInterval);
        // A negative measure gives the caller's fallback instead: with a measure of -1 and ignored
        // set to 0, the result is 0.
        return tmp >= 0 ? tmp : ignored;
    }

    @Nullable
    public Double getDurationSec(boolean ignoreTargetInterval) {
        double tmp = CruxPlanIntervalEditor.this.get_duration_sec(mCppObj, ignoreTargetInterval);
        // Nullable variant, where a negative measure gives null.
        return tmp >= 0 ? tmp : null;
    }

    @Nullable
    public String getName() {
        return getActionValueStr(CruxPlanActionType.INTERVAL_NAME);
    }

    @Nullable
    public CruxPlanIntervalEditor getSubInterval(int idx) {
        // Zero from the lookup means no sub-interval at idx.
        long intervalPPObj = CruxPlanIntervalEditor.this.get_sub_interval(mCppObj, idx);
        if (intervalPPObj == 0) return null;
        return new CruxPlanIntervalEditor(intervalPPObj);
    }

    public int getSubIntervalCount() {
        return CruxPlanIntervalEditor.this.get_sub_interval_count(mCppObj);
    }

    @NonNull
    public ListWrapper<CruxPlanIntervalEditor> getSubIntervals() {
        // Same request/response flow as the plan editor's getStreams, keyed by get_sub_intervals;
        // each failure gives the shared EMPTY_INTERVALS.
        int requestId = nextRequestId();
        if (!CruxPlanIntervalEditor.this.get_sub_intervals(mCppObj, requestId)) {
            Log2.error(TAG, "getSubIntervals get_sub_intervals FAILED");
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
            // Non-Long entries are logged and skipped, so the list can be shorter than
            // getSubIntervalCount.
            if (!(o instanceof Long)) {
                Log2.error(TAG, "getSubIntervals not a long", o);
                continue;
            }
            // Each new editor takes over one handle.
            intervals.add(new CruxPlanIntervalEditor((Long) o));
        }
        return new ListWrapper<>(intervals);
    }

    public boolean moveSubInterval(int from, int to) {
        Log2.verbose(TAG, "moveSubInterval", from, to);
        // Delegates to CruxPlanData.move on the sub-interval list.
        return CruxPlanIntervalEditor.this.move_sub_interval(mCppObj, from, to);
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        CruxPlanIntervalEditor.this.destroy_cpp_obj(cppObj);
    }

    public boolean setActionValue(@NonNull CruxPlanActionType type, double value) {
        // Stores any number as given, negatives included, unlike setDistanceM and setDurationSec;
        // always returns true.
        return CruxPlanIntervalEditor.this.set_action_value_num(mCppObj, type.getCode(), value);
    }

    public boolean setDescription(@Nullable String value) {
        // Null clears the description through empty text.
        return setActionValue(CruxPlanActionType.INTERVAL_DESCRIPTION, value);
    }

    public boolean setDistanceM(double value) {
        // Always returns true, whether the value is stored or removed.
        return CruxPlanIntervalEditor.this.set_distance_m(mCppObj, value);
    }

    public boolean setDurationSec(double value) {
        return CruxPlanIntervalEditor.this.set_duration_sec(mCppObj, value);
    }

    public boolean setName(@Nullable String value) {
        // Null clears the name through empty text.
        return setActionValue(CruxPlanActionType.INTERVAL_NAME, value);
    }

    //**********************************************************************************************
    // INTERNAL
    //**********************************************************************************************

    public boolean setActionValue(@NonNull CruxPlanActionType type, @Nullable String value) {
        // Null becomes empty text; codes other than name and description are refused by the
        // helper, so this returns false for them.
        if (value == null) value = "";
        return CruxPlanIntervalEditor.this.set_action_value_str(mCppObj, type.getCode(), value);
    }

    public double getActionValueNum(@NonNull CruxPlanActionType type, double defaultValue) {
        // defaultValue is handed to the values lookup unchanged.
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

    private long add_new_sub_interval(long cppObj) {
        // Appended at the end of this interval's sub-interval list before its handle is made.
        CruxPlanData.Interval interval = new CruxPlanData.Interval();
        CruxPlanData.interval(cppObj).intervals.add(interval);
        return com.ralrevio.crux.CruxPeers.put(interval);
    }

    private long create_cpp_obj(long streamCppObj) {
        // The handle is a fresh one from a stream, plan or parent interval; this wrapper takes it over.
        return streamCppObj;
    }

    private boolean delete_sub_interval(long cppObj, int idx) {
        return CruxPlanData.removeAt(CruxPlanData.interval(cppObj).intervals, idx);
    }

    private void destroy_cpp_obj(long cppObj) {
        com.ralrevio.crux.CruxPeers.free(cppObj);
    }

    private double get_action_value_num(long cppObj, int type, double defaultValue) {
        return CruxPlanData.interval(cppObj).values.getNum(type, defaultValue);
    }

    private String get_action_value_str(long cppObj, int type) {
        return CruxPlanData.interval(cppObj).values.getStr(type);
    }

    private double get_distance_m(long cppObj, boolean ignoreTargetInterval) {
        // Measure for the DISTANCE_M code from CruxPlanData; getDistanceM maps negatives to null.
        return CruxPlanData.interval(cppObj).getMeasure(CruxPlanActionType.DISTANCE_M.getCode(), ignoreTargetInterval);
    }

    private double get_duration_sec(long cppObj, boolean ignoreTargetInterval) {
        // Same lookup with the DURATION_SEC code.
        return CruxPlanData.interval(cppObj).getMeasure(CruxPlanActionType.DURATION_SEC.getCode(), ignoreTargetInterval);
    }

    private long get_sub_interval(long cppObj, int idx) {
        return CruxPlanData.handleAt(CruxPlanData.interval(cppObj).intervals, idx);
    }

    private int get_sub_interval_count(long cppObj) {
        return CruxPlanData.interval(cppObj).intervals.size();
    }

    private boolean get_sub_intervals(long cppObj, int requestId) {
        java.util.List<CruxPlanData.Interval> list = CruxPlanData.interval(cppObj).intervals;
        // One handle per sub-interval, in list order, under the key getSubIntervals reads.
        for (int i = 0; i < list.size(); i++) addCruxResponseLong(requestId, "get_sub_intervals", CruxPlanData.handleAt(list, i));
        // An empty array is still put when there are no sub-intervals, so the key is present.
        if (list.isEmpty()) putCruxResponseValue(requestId, "get_sub_intervals", new CruxResponseArray() { });
        return true;
    }

    private boolean move_sub_interval(long cppObj, int from, int to) {
        return CruxPlanData.move(CruxPlanData.interval(cppObj).intervals, from, to);
    }

    private boolean set_action_value_num(long cppObj, int type, double value) {
        CruxPlanData.interval(cppObj).values.setNum(type, value);
        return true;
    }

    private boolean set_action_value_str(long cppObj, int type, @NonNull String value) {
        // Only the name and the description hold text; the others are numbers (a duration kept as
        // text would read as none), so text for them is refused.
        if (type != CruxPlanActionType.INTERVAL_NAME.getCode() && type != CruxPlanActionType.INTERVAL_DESCRIPTION.getCode()) return false;
        CruxPlanData.interval(cppObj).values.setStr(type, value);
        return true;
    }

    private boolean set_distance_m(long cppObj, double value) {
        // A negative distance clears it.
        if (value < 0) CruxPlanData.interval(cppObj).values.remove(CruxPlanActionType.DISTANCE_M.getCode());
        else CruxPlanData.interval(cppObj).values.setNum(CruxPlanActionType.DISTANCE_M.getCode(), value);
        return true;
    }

    private boolean set_duration_sec(long cppObj, double value) {
        // A negative duration clears it.
        if (value < 0) CruxPlanData.interval(cppObj).values.remove(CruxPlanActionType.DURATION_SEC.getCode());
        else CruxPlanData.interval(cppObj).values.setNum(CruxPlanActionType.DURATION_SEC.getCode(), value);
        return true;
    }

    /**
     * Shared empty result for every failure path of getSubIntervals.
     */
    @NonNull
    private static final ListWrapper<CruxPlanIntervalEditor> EMPTY_INTERVALS = new ListWrapper<>();
}
