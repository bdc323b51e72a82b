package com.ralrevio.crux.route;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * The core's elevation profile filter behind CruxRouteElevFilter. Points come in by distance along
 * the route; the first is passed on, then one averaged point each STEP_M metres, which smooths out
 * the noise of single readings and keeps the profile small. A point flagged as the last flushes
 * what is pending, at its own distance.
 */
final class CruxRouteElevFilterState {

    static final double STEP_M = 50;

    private boolean mStarted;
    private double mLastOutDistance;
    private double mSum;
    private int mCount;

    @NonNull
    List<double[]> add(float distanceM, float elevationM, boolean last) {
        List<double[]> out = new ArrayList<>();
        if (!mStarted) {
            mStarted = true;
            mLastOutDistance = distanceM;
            out.add(new double[]{distanceM, elevationM});
            return out;
        }
        mSum += elevationM;
        mCount++;
        if (last || distanceM - mLastOutDistance >= STEP_M) {
            out.add(new double[]{distanceM, mSum / mCount});
            mLastOutDistance = distanceM;
            mSum = 0;
            mCount = 0;
        }
        return out;
    }
}
