/*
 * Wraps a CruxInterpolatorState kept in the CruxPeers registry behind a long handle, feeding it
 * timed samples and passing each value it returns to the subclass through onInterpolatedValue. The
 * constructor creates the handle and gives it to initCppObj, every call reaches the state through
 * that handle, and onDestroyCppObj frees it from the registry. Samples can be absolute values,
 * changes from the last value, or changes in both time and value.
 */
package com.ralrevio.crux.utility;

import androidx.annotation.NonNull;

import com.ralrevio.crux.CruxObject;

public abstract class CruxInterpolator extends CruxObject {

    private static final String TAG = "CruxInterpolator";

    @SuppressWarnings("unused")
    public CruxInterpolator(int type, long time, double value, long windowMs) {
        // Delegation must come first so the handle exists before add runs; any values that add
        // produces reach onInterpolatedValue before the subclass constructor has run.
        this(type, windowMs);

        add(time, value);
    }

    public CruxInterpolator(int type, long windowMs) {
        final long cppObj = create_cpp_obj(type, windowMs);

        initCppObj(cppObj);
    }

    protected abstract void onInterpolatedValue(long time_ms, double y, double dy);

    public boolean isInitialized() {
        return isInitialized(mCppObj);
    }

    /**
     * Returns how many values the state produced for this sample, each one already delivered to
     * onInterpolatedValue.
     */
    public int add(long time_ms, double y) {
        return add(mCppObj, time_ms, y);
    }

    public void add_Dy(long time_ms, double dy) {
        add_Dy(mCppObj, time_ms, dy);
    }

    @SuppressWarnings("unused")
    public void add_Dt_Dy(long time_ms, double dy) {
        add_Dt_Dy(mCppObj, time_ms, dy);
    }

    public void reset() {
        reset(mCppObj);
    }

    @Override
    @SuppressWarnings("WeakerAccess")
    public int putCruxResponseDouble4(int response_type,
                                      double time_ms, double y,
                                      double dy, double ddy) {
        // Arrives as time, time, value and slope, so the subclass receives time, value and slope;
        // the response type and the repeated time are ignored.
        onInterpolatedValue((long) time_ms, dy, ddy);
        return 0;
    }

    //////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    @NonNull
    @Override
    protected String TAG() {
        return TAG;
    }

    //////////////////////////////////////////////////////////////////////////////////

    private long create_cpp_obj(int type, long windowMs) {
        return com.ralrevio.crux.CruxPeers.put(new CruxInterpolatorState(type, windowMs));
    }

    private boolean isInitialized(long cppObj) {
        return CruxInterpolatorState.of(cppObj).isInitialized();
    }

    private void destroy_cpp_obj(long cppObj) {
        com.ralrevio.crux.CruxPeers.free(cppObj);
    }

    private int add(long cppObj, long time_ms, double y) {
        // Each value at a step comes back through putCruxResponseDouble4 as (time, time, value, slope).
        int count = 0;
        for (double[] p : CruxInterpolatorState.of(cppObj).add(time_ms, y)) {
            putCruxResponseDouble4(0, p[0], p[0], p[1], p[2]);
            count++;
        }
        return count;
    }

    private void add_Dy(long cppObj, long time_ms, double dy) {
        // The new sample is the last stored value plus dy, at the given absolute time.
        add(cppObj, time_ms, CruxInterpolatorState.of(cppObj).lastY() + dy);
    }

    private void add_Dt_Dy(long cppObj, long time_ms, double dy) {
        CruxInterpolatorState state = CruxInterpolatorState.of(cppObj);
        // Here time_ms is an offset from the last sample time; for example, a last sample at 1000
        // ms plus 250 gives a sample at 1250 ms.
        add(cppObj, state.lastT() + time_ms, state.lastY() + dy);
    }

    private void reset(long cppObj) {
        CruxInterpolatorState.of(cppObj).reset();
    }

}
