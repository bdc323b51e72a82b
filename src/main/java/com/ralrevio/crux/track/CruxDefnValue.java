/*
 * Holds one sample of a CruxDefn: a value with its wall-clock and uptime timestamps, plus an
 * integer state in which only 1 counts as known. The value getters hide the stored number unless
 * the state is 1.
 */
package com.ralrevio.crux.track;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.units.TimePeriod;

public class CruxDefnValue {

    /**
     * 1 means known. Any other value makes both getValue methods ignore mValue.
     */
    private final int mState;
    @NonNull
    private CruxDefn mCruxDefn;
    private final long mTimeMs;
    private final long mUpTimeMs;
    private final double mValue;

    public CruxDefnValue(@NonNull CruxDefn defn, long timeMs, long upTimeMs, double value) {
        mState = 1;

        mCruxDefn = defn;

        mTimeMs = timeMs;
        mUpTimeMs = upTimeMs;
        mValue = value;
    }

    public CruxDefnValue(@NonNull CruxDefn defn, long timeMs, @NonNull TimePeriod upTime, double value) {
        this(defn, timeMs, upTime.getMillis(), value);
    }

    /**
     * Builds an entry with the given state and zero times and value. Passing 1 here yields a known
     * value of 0.0.
     */
    public CruxDefnValue(@NonNull CruxDefn defn, int state) {
        mState = state;

        mCruxDefn = defn;

        mTimeMs = 0;
        mUpTimeMs = 0;
        mValue = 0f;
    }

    public @NonNull CruxDefn getCruxDefn() {
        return mCruxDefn;
    }

    public int getState() {
        return mState;
    }

    public long getTimeMs() {
        return mTimeMs;
    }

    public long getUpTimeMs() {
        return mUpTimeMs;
    }

    /**
     * Boxes the value, or returns null when the state is not 1.
     */
    public @Nullable Double getValue() { return isKnown() ? mValue : null; }

    /**
     * Example: an entry built with state 3 is not known, so getValue(-1) returns -1.
     */
    public double getValue(double unknownVal) {
        return isKnown() ? mValue : unknownVal;
    }

    public boolean isKnown() {
        return mState == 1;
    }

    @Override
    public @NonNull
    String toString() {
        return "CruxDefnValue [" +
                mCruxDefn +
                " " +
                mState +
                " " +
                mValue +
                "]";
    }
}
