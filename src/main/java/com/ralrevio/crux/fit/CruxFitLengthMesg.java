/*
 * Exposes one length message, reached through a handle from CruxPeers, by reading its fields with
 * CruxFitMesgs and passing the raw values to CruxFitValid. The constructor sets the handle, and
 * onDestroyCppObj releases it.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.CruxObject;

/**
 * Wraps one pool length message copy and owns it, like the other message wrappers that
 * CruxFitParser builds.
 */
public class CruxFitLengthMesg extends CruxObject implements ICruxFitLengthMesg {

    @NonNull
    private static final String TAG = "CruxFitLengthMesg";

    public CruxFitLengthMesg(long cppObj) {
        initCppObj(cppObj);
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        crux_free(mCppObj);
    }

    @Nullable
    @Override
    public Float getAvgSpeed() {
        // CruxFitMesgs.u16 gives the uint16 invalid marker when avg_speed is missing or out of
        // range, and CruxFitValid then applies the 1000 scale.
        return CruxFitValid.uint16(CruxFitMesgs.u16(mCppObj, "avg_speed"), 1000.0, 0.0);
    }

    @Nullable
    @Override
    public Short getAvgSwimmingCadence() {
        return CruxFitValid.uint8(CruxFitMesgs.u8(mCppObj, "avg_swimming_cadence"));
    }

    @Override
    public int getLengthTypeCode() {
        // A missing length_type comes back as the shared uint8 marker, not as null.
        return CruxFitMesgs.enumCode(mCppObj, "length_type");
    }

    @Nullable
    @Override
    public Long getTimeMs() {
        // u32 returns -1 for a missing or out-of-range time stamp, which matches CruxFitValid's
        // date_time marker.
        return CruxFitValid.validTimestampToTimeMs(CruxFitMesgs.u32(mCppObj, "timestamp"));
    }

    @Nullable
    @Override
    public Float getTotalElapsedTime() {
        return CruxFitValid.uint32(CruxFitMesgs.u32(mCppObj, "total_elapsed_time"), 1000f);
    }

    @Nullable
    @Override
    public Integer getTotalStrokes() {
        return CruxFitValid.uint16(CruxFitMesgs.u16(mCppObj, "total_strokes"));
    }

    @NonNull
    @Override
    protected String TAG() {
        return TAG;
    }
}
