/*
 * Wraps a Crux247DaySummaryPeer registered in CruxPeers under a long id kept in mCppObj. The
 * private static helpers look the peer up by that id and return 0, false or null when it is not
 * found, so the public methods do not fail on an unknown id. An instance either creates a new peer
 * for a day code or adopts an existing id, and decode builds one from bytes; finalize then frees
 * the id through onDestroyCppObj.
 */
package com.ralrevio.crux._247;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.CruxPeers;

public class Crux247DaySummary extends CruxObject implements I247DaySummary {

    @NonNull
    private static final String TAG = "Crux247DaySummary";

    /**
     * Registers a new peer and returns its id, which the constructor stores.
     */
    private static long create_c_obj(int dayCode) {
        return CruxPeers.put(new Crux247DaySummaryPeer(dayCode));
    }

    /**
     * len comes from the caller; the public decode passes the full array length.
     */
    private static boolean decode(long cObj, byte[] ba, int len) {
        Crux247DaySummaryPeer day = Crux247DaySummaryPeer.get(cObj);
        return (day != null) && day.decode(ba, len);
    }

    private static void destroy_c_obj(long cObj) {
        CruxPeers.free(cObj);
    }

    private static byte[] encode(long cObj) {
        Crux247DaySummaryPeer day = Crux247DaySummaryPeer.get(cObj);
        return (day != null) ? day.encode() : null;
    }

    private static int get_day_code(long cObj) {
        Crux247DaySummaryPeer day = Crux247DaySummaryPeer.get(cObj);
        return (day != null) ? day.dayCode : 0;
    }

    private static int get_day_seconds(long cObj) {
        Crux247DaySummaryPeer day = Crux247DaySummaryPeer.get(cObj);
        return (day != null) ? day.daySeconds : 0;
    }

    private static float get_value(long cObj, @Crux247DataType.Crux247DataTypeEnum int type,
                                          int idx) {
        // Callers pass the activity (Crux247ActivityType) first and the data type second.
        Crux247DaySummaryPeer day = Crux247DaySummaryPeer.get(cObj);
        return (day != null) ? day.getValue(type, idx) : 0;
    }

    private static float get_total_value(long cObj,
                                                @Crux247DataType.Crux247DataTypeEnum int type) {
        Crux247DaySummaryPeer day = Crux247DaySummaryPeer.get(cObj);
        return (day != null) ? day.getTotalValue(type) : 0;
    }

    /**
     * An unknown id makes this a silent no-op, as with set_value.
     */
    private static void set_day_seconds(long cObj, int daySeconds) {
        Crux247DaySummaryPeer day = Crux247DaySummaryPeer.get(cObj);
        if (day != null) {
            day.daySeconds = daySeconds;
        }
    }

    private static void set_value(long cObj, @Crux247DataType.Crux247DataTypeEnum int type,
                                         int idx, float value) {
        // Callers pass the activity (Crux247ActivityType) first and the data type second.
        Crux247DaySummaryPeer day = Crux247DaySummaryPeer.get(cObj);
        if (day != null) {
            day.setValue(type, idx, value);
        }
    }

    /**
     * Creates and owns a new peer for dayCode.
     */
    public Crux247DaySummary(int dayCode) {
        if (!checkLoadCrux()) {
            return;
        }

        initCppObj(create_c_obj(dayCode));
    }

    /**
     * Adopts an existing peer id, such as the copy made by Crux247FitMerger.cloneDaySummary; this
     * object frees that id when finalized, so no other owner should free it.
     */
    public Crux247DaySummary(long cObj) {
        initCppObj(cObj);
    }

    @Nullable
    public static Crux247DaySummary decode(@NonNull byte[] ba) {
        if (!checkLoadCrux()) {
            return null;
        }

        // Day code 0 only gives decode a peer to fill; whether the decoded bytes change it is up
        // to the peer.
        Crux247DaySummary obj = new Crux247DaySummary(0);

        // A failed decode is logged and null is returned.
        if (!decode(obj.getCObj(), ba, ba.length)) {
            Log2.e(TAG, "decode decode FAILED");
            return null;
        }

        return obj;
    }

    //***********************************************************************************************
    // I247DaySummary
    //***********************************************************************************************

    @Override
    public int getDayCode() {
        if (!checkLoadCrux()) {
            return 0;
        }

        return get_day_code(getCObj());
    }

    @Override
    public int getDaySeconds() {
        if (!checkLoadCrux()) {
            return 0;
        }

        return get_day_seconds(getCObj());
    }

    @Override
    public float getTotalValue(@Crux247DataType.Crux247DataTypeEnum int type) {
        if (!checkLoadCrux()) {
            return 0;
        }

        return get_total_value(getCObj(), type);
    }

    @Override
    public float getValue(@Crux247DataType.Crux247DataTypeEnum int type, int idx) {
        if (!checkLoadCrux()) {
            return 0;
        }

        return get_value(getCObj(), type, idx);
    }

    @NonNull
    public byte[] encode() {
        if (!checkLoadCrux()) {
            return new byte[0];
        }

        // An unknown id makes the helper return null, which becomes an empty array so callers
        // never get null.
        byte[] ba = encode(getCObj());
        return ba != null ? ba : new byte[0];
    }

    public void setDaySeconds(int daySeconds) {
        if (!checkLoadCrux()) {
            return;
        }

        set_day_seconds(getCObj(), daySeconds);
    }

    public void setValue(@Crux247DataType.Crux247DataTypeEnum int type, int idx, float value) {
        if (!checkLoadCrux()) {
            return;
        }

        set_value(getCObj(), type, idx, value);
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        if (!checkLoadCrux()) {
            return;
        }

        // Uses getCObj(), which returns mCppObj, the same value finalize passes as cppObj.
        destroy_c_obj(getCObj());
    }

    @NonNull
    @Override
    public String toString() {
        // Each getter looks the peer up again, so a missing peer prints 0 for both fields.
        return "Crux247DaySummary [dayCode=" + getDayCode() + " daySec=" + getDaySeconds() + "]";
    }

    /**
     * Package-private so Crux247WeekSummary can pass this object's peer id to its own peer.
     */
    long getCObj() {
        return mCppObj;
    }

    //***********************************************************************************************
    // CruxObject
    //***********************************************************************************************

    @NonNull
    @Override
    protected String TAG() {
        return TAG;
    }

}
