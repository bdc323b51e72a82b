package com.ralrevio.crux.utility;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * The core's interpolator behind CruxInterpolator: samples come in at any times, values go out at
 * every multiple of the step (the type the wrapper is made with, in ms) between two samples, on
 * the straight line between them with its slope per second. Samples further apart than the window
 * give no values in between; a sample at or before the last one is ignored.
 */
public final class CruxInterpolatorState {

    @NonNull
    public static CruxInterpolatorState of(long handle) {
        CruxInterpolatorState peer = com.ralrevio.crux.CruxPeers.get(handle, CruxInterpolatorState.class);
        if (peer == null) throw new IllegalStateException("no CruxInterpolatorState for handle " + handle);
        return peer;
    }

    private final long mStepMs;
    private final long mWindowMs;
    private boolean mInitialized;
    private long mLastT;
    private double mLastY;

    public CruxInterpolatorState(int stepMs, long windowMs) {
        mStepMs = Math.max(1, stepMs);
        mWindowMs = windowMs;
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public long lastT() {
        return mLastT;
    }

    public double lastY() {
        return mLastY;
    }

    public void reset() {
        mInitialized = false;
        mLastT = 0;
        mLastY = 0;
    }

    /** The {time, value, slope} of each step the new sample completes. */
    @NonNull
    public List<double[]> add(long t, double y) {
        List<double[]> out = new ArrayList<>();
        if (!mInitialized) {
            mInitialized = true;
            mLastT = t;
            mLastY = y;
            if (t % mStepMs == 0) out.add(new double[]{t, y, 0});
            return out;
        }
        if (t <= mLastT) return out;
        double slope = (y - mLastY) * 1000.0 / (t - mLastT);
        if (t - mLastT <= mWindowMs) {
            for (long s = (mLastT / mStepMs + 1) * mStepMs; s <= t; s += mStepMs) {
                out.add(new double[]{s, mLastY + slope * (s - mLastT) / 1000.0, slope});
            }
        } else if (t % mStepMs == 0) {
            out.add(new double[]{t, y, slope});
        }
        mLastT = t;
        mLastY = y;
        return out;
    }
}
