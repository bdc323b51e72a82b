/*
 * Wraps one stream of a plan behind a handle taken over from CruxPlanEditor and freed in
 * onDestroyCppObj. It edits the stream's ordered interval list: add, delete, move, fetch by index,
 * count and list. Each interval comes back as a new CruxPlanIntervalEditor holding its own handle.
 */
package com.ralrevio.crux.plan.editor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.util2.ListWrapper;
import app.util2.SafeList;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.plan.CruxPlanData;

import java.util.ArrayList;

public class CruxPlanStreamEditor extends CruxObject {

    @NonNull
    private static final String TAG = "CruxPlanStreamEditor";

    public CruxPlanStreamEditor(long streamCppObj) {
        // The handle passed in becomes mCppObj unchanged and is freed when this editor is
        // destroyed.
        initCppObj(create_cpp_obj(streamCppObj));
    }

    @Nullable
    public CruxPlanIntervalEditor addInterval() {
        // The new interval is appended to this stream; zero gives null.
        long streamCppObj = CruxPlanStreamEditor.this.add_new_interval(mCppObj);
        if (streamCppObj == 0) return null;
        return new CruxPlanIntervalEditor(streamCppObj);
    }

    public boolean deleteInterval(int idx) {
        // Result of CruxPlanData.removeAt on this stream's interval list.
        return CruxPlanStreamEditor.this.delete_interval(mCppObj, idx);
    }

    @Nullable
    public CruxPlanIntervalEditor getInterval(int idx) {
        // Zero means no interval at idx and gives null.
        long intervalPPObj = CruxPlanStreamEditor.this.get_interval(mCppObj, idx);
        if (intervalPPObj == 0) return null;
        return new CruxPlanIntervalEditor(intervalPPObj);
    }

    public int getIntervalCount() {
        return CruxPlanStreamEditor.this.get_interval_count(mCppObj);
    }

    @NonNull
    public ListWrapper<CruxPlanIntervalEditor> getIntervals() {
        // A fresh request id keys the answer that get_intervals writes and getCruxResponse reads;
        // any failure returns the shared EMPTY_INTERVALS.
        int requestId = nextRequestId();
        if (!CruxPlanStreamEditor.this.get_intervals(mCppObj, requestId)) {
            Log2.error(TAG, "getIntervals get_intervals FAILED");
            return EMPTY_INTERVALS;
        }

        CruxResponse response = getCruxResponse(requestId);
        if (response == null) {
            Log2.error(TAG, "getIntervals no cruxResponse", requestId);
            return EMPTY_INTERVALS;
        }

        ArrayList<Object> intervalObjs = response.getArray("get_intervals");
        if (intervalObjs == null) {
            Log2.error(TAG, "getIntervals no intervals");
            return EMPTY_INTERVALS;
        }

        SafeList<CruxPlanIntervalEditor> intervals = new SafeList<>();
        for (Object o : intervalObjs) {
            // Non-Long entries are logged and skipped, so the list can be shorter than
            // getIntervalCount.
            if (!(o instanceof Long)) {
                Log2.error(TAG, "getIntervals not a long", o);
                continue;
            }
            // Each new editor takes over one handle.
            intervals.add(new CruxPlanIntervalEditor((Long) o));
        }
        return new ListWrapper<>(intervals);
    }

    public boolean moveInterval(int from, int to) {
        Log2.verbose(TAG, "moveInterval", from, to);
        // Result of CruxPlanData.move on the interval list, logged with both indexes first.
        return CruxPlanStreamEditor.this.move_interval(mCppObj, from, to);
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        CruxPlanStreamEditor.this.destroy_cpp_obj(cppObj);
    }

    //**********************************************************************************************
    // INTERNAL
    //**********************************************************************************************

    @NonNull
    @Override
    protected String TAG() {
        return TAG;
    }

    /**********************************************************************************************/
    /* NATIVE */
    /**********************************************************************************************/

    private long add_new_interval(long cppObj) {
        CruxPlanData.Interval interval = new CruxPlanData.Interval();
        // Added to the stream before its handle is made, so the interval stays in the stream
        // whatever the caller does with the editor.
        CruxPlanData.stream(cppObj).intervals.add(interval);
        return com.ralrevio.crux.CruxPeers.put(interval);
    }

    private long create_cpp_obj(long planCppObj) {
        // The handle is a fresh one from the plan editor; this wrapper takes it over.
        return planCppObj;
    }

    private boolean delete_interval(long cppObj, int idx) {
        return CruxPlanData.removeAt(CruxPlanData.stream(cppObj).intervals, idx);
    }

    private void destroy_cpp_obj(long cppObj) {
        com.ralrevio.crux.CruxPeers.free(cppObj);
    }

    private long get_interval(long cppObj, int idx) {
        return CruxPlanData.handleAt(CruxPlanData.stream(cppObj).intervals, idx);
    }

    private int get_interval_count(long cppObj) {
        return CruxPlanData.stream(cppObj).intervals.size();
    }

    private boolean get_intervals(long cppObj, int requestId) {
        java.util.List<CruxPlanData.Interval> list = CruxPlanData.stream(cppObj).intervals;
        // One handle per interval, in list order, under the key getIntervals reads.
        for (int i = 0; i < list.size(); i++) addCruxResponseLong(requestId, "get_intervals", CruxPlanData.handleAt(list, i));
        // With no intervals, an empty array is still put, so the key is present.
        if (list.isEmpty()) putCruxResponseValue(requestId, "get_intervals", new CruxResponseArray() { });
        return true;
    }

    private boolean move_interval(long cppObj, int from, int to) {
        return CruxPlanData.move(CruxPlanData.stream(cppObj).intervals, from, to);
    }

    /**
     * Shared empty result for every failure path of getIntervals.
     */
    @NonNull
    private static final ListWrapper<CruxPlanIntervalEditor> EMPTY_INTERVALS = new ListWrapper<>();
}
