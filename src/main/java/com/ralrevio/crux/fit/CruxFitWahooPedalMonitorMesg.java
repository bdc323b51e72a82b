/*
 * Reads vendor pedal monitor fields from a native message handle: time stamp, torque, efficiency,
 * cadence, per-element tangent and normal values, and a side code. Each getter first calls
 * checkLoadCrux, then passes the handle to a private static helper. The helper reads the field
 * through CruxFitMesgs with an invalid marker as the default, and the getter scales or validates
 * the raw number before returning it.
 */
package com.ralrevio.crux.fit;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.units.TimeInstant;

import com.ralrevio.crux.CruxObject;

/**
 * Wahoo specific pedal monitor mesg.
 */
public class CruxFitWahooPedalMonitorMesg extends CruxObject implements ICruxFitWahooPedalMonitorMesg {

    @NonNull
    private static final String TAG = "CruxFitWahooPedalMonitorMesg";

    public CruxFitWahooPedalMonitorMesg(long cObj) {
        initCppObj(cObj);
    }

    private long cObj() {
        return mCppObj;
    }

    // ICruxFitWahooPedalMonitorMesg

    @Override
    public long getTimeMs() {
        // When checkLoadCrux fails, the getters return a neutral value without touching the
        // handle: 0 here, null for the boxed getters and 0xFF for the side code. The destructor
        // then skips crux_free.
        if (!checkLoadCrux()) return 0L;

        long time_s = get_timestamp(cObj());
        // The stored value is in whole seconds, so TimeInstant.gpsSecondsToMillis scales it to
        // milliseconds; a missing time stamp arrives here as 0.
        return TimeInstant.gpsSecondsToMillis(time_s);
    }

    @Nullable
    @Override
    public Float getTorqueNm() {
        if (!checkLoadCrux()) return null;

        Integer value = CruxFitValid.uint16(get_torque(cObj()));
        // Torque is stored in steps of 1/256 Nm: a raw 640 gives 640 / 256.0 = 2.5 Nm.
        return (value == null) ? null : (value.intValue() / 256.0f);
    }

    @Nullable
    @Override
    public Short getEfficiencyPercent() {
        if (!checkLoadCrux()) return null;

        return CruxFitValid.uint8(get_efficiency_percent(cObj()));
    }

    @Nullable
    @Override
    public Short getCadenceRpm() {
        if (!checkLoadCrux()) return null;

        return CruxFitValid.uint8(get_cadence_rpm(cObj()));
    }

    @Nullable
    @Override
    public Short getTangent(int i) {
        if (!checkLoadCrux()) return null;

        // i selects the element of the multi-value field, and the raw signed value is boxed as
        // read, with no CruxFitValid step.
        return get_tangent(cObj(), i);
    }

    @Nullable
    @Override
    public Short getNormal(int i) {
        if (!checkLoadCrux()) return null;

        return get_normal(cObj(), i);
    }

    @Override
    public int getSideCode() {
        if (!checkLoadCrux()) return 0xFF;

        return get_side(cObj());
    }

    // ICruxObject

    @Override
    @NonNull
    protected String TAG() {
        return TAG;
    }

    // CruxObject

    @NonNull
    @Override
    public String toString() {
        return "CruxFitWahooPedalMonitorMesg []";
    }

    @Override
    protected void onDestroyCppObj(long cObj) {
        if (!checkLoadCrux()) return;

        CruxObject.crux_free(mCppObj);
    }

    // Natives

    private static long get_timestamp(long cObj) {
        // 0 (the FIT epoch) when the message has no time stamp.
        long time = CruxFitMesgs.unsignedByNum(cObj, CruxFitFileData.FIELD_TIMESTAMP, 0, CruxFitValid.INVALID_UINT32);
        return (time == CruxFitValid.INVALID_UINT32) ? 0 : time;
    }

    private static int get_torque(long cObj) {
        return (int) CruxFitMesgs.unsignedByNum(cObj, CruxFitCustomMesg.PEDAL_TORQUE, 0, CruxFitValid.INVALID_UINT16);
    }

    private static int get_efficiency_percent(long cObj) {
        return (int) CruxFitMesgs.unsignedByNum(cObj, CruxFitCustomMesg.PEDAL_EFFICIENCY, 0, CruxFitValid.INVALID_UINT8);
    }

    private static int get_cadence_rpm(long cObj) {
        return (int) CruxFitMesgs.unsignedByNum(cObj, CruxFitCustomMesg.PEDAL_CADENCE, 0, CruxFitValid.INVALID_UINT8);
    }

    private static short get_tangent(long cObj, int i) {
        return (short) CruxFitMesgs.signedByNum(cObj, CruxFitCustomMesg.PEDAL_TANGENT, i, CruxFitValid.INVALID_SINT16);
    }

    private static short get_normal(long cObj, int i) {
        return (short) CruxFitMesgs.signedByNum(cObj, CruxFitCustomMesg.PEDAL_NORMAL, i, CruxFitValid.INVALID_SINT16);
    }

    private static int get_side(long cObj) {
        // The default here is CruxFitSide.INVALID, so getSideCode returns that code when the side
        // field is absent.
        return (int) CruxFitMesgs.unsignedByNum(cObj, CruxFitCustomMesg.PEDAL_SIDE, 0, CruxFitSide.INVALID);
    }

}
