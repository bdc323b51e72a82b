/*
 * Feeds distance and elevation samples into a filter state registered with CruxPeers and hands
 * each resulting pair to the subclass's onElevation. addPoint passes one sample to the state. For
 * every pair the state returns, it then calls putCruxResponseDouble2, which forwards both values
 * to onElevation before addPoint returns. One sample may therefore produce zero, one or several
 * callbacks.
 */
package com.ralrevio.crux.route;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.CruxObject;

public abstract class CruxRouteElevFilter extends CruxObject {

    @NonNull private static final String TAG = "CruxRouteElevFilter";

    public CruxRouteElevFilter() {
        initCppObj(create_cpp_obj());
    }

    public void addPoint(float distanceM, float elevationM, boolean isValid) {
        add_point(mCppObj, distanceM, elevationM, isValid);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    protected abstract void onElevation(double distanceKM, double altKM);

    @Override
    public int putCruxResponseDouble2(int code, @Nullable String tag, double value1, double value2) {
        // The code and tag are ignored. value1 and value2 arrive as the first and second element
        // of the pair returned by the state.
        onElevation(value1, value2);
        return 0;
    }

    // ================================================================================
    // Native
    // ================================================================================

    private void add_point(long cppObj, float distanceM, float elevationM, boolean isValid) {
        // Each filtered point comes back through putCruxResponseDouble2 as (distance, elevation).
        CruxRouteElevFilterState state = com.ralrevio.crux.CruxPeers.get(cppObj, CruxRouteElevFilterState.class);
        // A handle with no registered state makes addPoint throw IllegalStateException instead of
        // dropping the sample.
        if (state == null) throw new IllegalStateException("no elevation filter for handle " + cppObj);
        for (double[] p : state.add(distanceM, elevationM, isValid)) putCruxResponseDouble2(0, "add_point", p[0], p[1]);
    }
    private long create_cpp_obj() {
        return com.ralrevio.crux.CruxPeers.put(new CruxRouteElevFilterState());
    }
    private void destroy_cpp_obj(long cppObj) {
        com.ralrevio.crux.CruxPeers.free(cppObj);
    }

    @Override @NonNull
    protected String TAG() {
        return TAG;
    }
}
