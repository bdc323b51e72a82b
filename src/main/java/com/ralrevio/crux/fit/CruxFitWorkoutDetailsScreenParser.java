/*
 * Parses a FIT file for a workout details screen through a Java peer that stands behind a numeric
 * handle. The constructor builds a CruxFitWorkoutDetailsPeer for the source path and keeps the
 * handle that CruxPeers.put returns. Every public getter passes that handle to a private helper,
 * which looks the peer up again and forwards the call. When the lookup finds no peer, each helper
 * falls back to a fixed value instead of throwing: -1, 0, an empty string or the caller's default.
 * parseAll is the only method marked for a worker thread.
 */
package com.ralrevio.crux.fit;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.CruxPeers;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.workout.CruxWorkoutPeriod;

/**
 * Class used to extract information from a workout details screen fit file.
 */
public class CruxFitWorkoutDetailsScreenParser extends CruxObject {
    @NonNull
    private static final String TAG = "CruxFitWorkoutDetailsScreenParser";

    public CruxFitWorkoutDetailsScreenParser(@NonNull String srcFitPath) {
        // create_cpp_obj runs before initCppObj, so the peer is built and registered before this
        // object holds its handle.
        initCppObj(create_cpp_obj(srcFitPath));
    }

    @Nullable
    public String getAppToken() {
        String ret = get_app_token(mCppObj);
        // An empty token, including the empty string returned for a missing peer, is reported as
        // null.
        return TextUtils.isEmpty(ret) ? null : ret;
    }

    /**
     * absIdx is forwarded unchanged to the peer, which decides how idx is read; -1 means no peer
     * was found.
     */
    public int getBatteryCharge(int idx, boolean absIdx) {
        return get_battery_charge(mCppObj, idx, absIdx);
    }

    public int getFtp() {
        return get_ftp(mCppObj);
    }

    public int getOutOfOrderMesgCount() {
        return get_out_of_order_mesg_count(mCppObj);
    }

    public long getSerialNumber(int idx) {
        return get_serial_number(mCppObj, idx);
    }

    @Nullable
    public CruxWorkoutPeriod getSession(int absIdx) {
        long cruxSession = get_session(mCppObj, absIdx);
        // A session handle of 0 or less means nothing was found and gives null; a positive one is
        // wrapped in a new CruxWorkoutPeriod on each call.
        return (cruxSession > 0) ? new CruxWorkoutPeriod(cruxSession, false) : null;
    }

    public int getSessionCount() {
        return get_session_count(mCppObj);
    }

    public int getSwVersion(int idx) {
        return get_sw_version(mCppObj, idx);
    }

    public int getUtcOffsetSec() {
        return get_utc_offset_sec(mCppObj);
    }

    public double getValue(@NonNull CruxDefn defn, double defaultValue) {
        // The definition is packed into a 32-bit code for the peer lookup. defaultValue also comes
        // back when no peer is found.
        int code = defn.encode32();
        return get_value(mCppObj, code, defaultValue);
    }

    @Nullable
    public CruxWorkoutPeriod getWorkout() {
        long cruxWorkout = get_workout(mCppObj);
        return (cruxWorkout > 0) ? new CruxWorkoutPeriod(cruxWorkout, false) : null;
    }

    @Nullable
    public String getWorkoutName() {
        String ret = get_workout_name(mCppObj);
        return TextUtils.isEmpty(ret) ? null : ret;
    }

    public int getWorkoutNum() {
        return get_workout_num(mCppObj);
    }

    @WorkerThread
    public void parseAll() {
        parse_all(mCppObj);
    }

    // ICruxObject

    @NonNull
    @Override
    protected String TAG() {
        return TAG;
    }

    // CruxObject

    @Override
    protected void onDestroyCppObj(long cObj) {
        destroy_cpp_obj(mCppObj);
    }

    // Natives

    private long create_cpp_obj(@NonNull String srcFitPath) {
        return CruxPeers.put(new CruxFitWorkoutDetailsPeer(srcFitPath));
    }

    private void destroy_cpp_obj(long cObj) {
        // Release runs while the handle still resolves to the peer, and only then is the slot in
        // CruxPeers freed.
        CruxFitWorkoutDetailsPeer peer = CruxFitWorkoutDetailsPeer.get(cObj);
        if (peer != null) {
            peer.release();
        }
        CruxPeers.free(cObj);
    }

    @NonNull
    private String get_app_token(long cObj) {
        CruxFitWorkoutDetailsPeer peer = CruxFitWorkoutDetailsPeer.get(cObj);
        return (peer != null) ? peer.getAppToken() : "";
    }

    private int get_battery_charge(long cObj, int idx, boolean absIdx) {
        CruxFitWorkoutDetailsPeer peer = CruxFitWorkoutDetailsPeer.get(cObj);
        return (peer != null) ? peer.getBatteryCharge(idx, absIdx) : -1;
    }

    private int get_ftp(long cObj) {
        CruxFitWorkoutDetailsPeer peer = CruxFitWorkoutDetailsPeer.get(cObj);
        return (peer != null) ? peer.getFtp() : -1;
    }

    private int get_out_of_order_mesg_count(long cObj) {
        CruxFitWorkoutDetailsPeer peer = CruxFitWorkoutDetailsPeer.get(cObj);
        // A missing peer reads as zero out-of-order messages, the same as a file that has none.
        return (peer != null) ? peer.getOutOfOrderMesgCount() : 0;
    }

    private long get_serial_number(long cObj, int idx) {
        CruxFitWorkoutDetailsPeer peer = CruxFitWorkoutDetailsPeer.get(cObj);
        return (peer != null) ? peer.getSerialNumber(idx) : 0;
    }

    private long get_session(long cObj, int absIdx) {
        CruxFitWorkoutDetailsPeer peer = CruxFitWorkoutDetailsPeer.get(cObj);
        // Returns 0 for a missing peer, which getSession treats as not found.
        return (peer != null) ? peer.getSession(absIdx) : 0;
    }

    private int get_session_count(long cObj) {
        CruxFitWorkoutDetailsPeer peer = CruxFitWorkoutDetailsPeer.get(cObj);
        return (peer != null) ? peer.getSessionCount() : 0;
    }

    private int get_sw_version(long cObj, int idx) {
        CruxFitWorkoutDetailsPeer peer = CruxFitWorkoutDetailsPeer.get(cObj);
        return (peer != null) ? peer.getSwVersion(idx) : -1;
    }

    private int get_utc_offset_sec(long cObj) {
        CruxFitWorkoutDetailsPeer peer = CruxFitWorkoutDetailsPeer.get(cObj);
        return (peer != null) ? peer.getUtcOffsetSec() : 0;
    }

    private double get_value(long cObj, int code, double defaultValue) {
        CruxFitWorkoutDetailsPeer peer = CruxFitWorkoutDetailsPeer.get(cObj);
        return (peer != null) ? peer.getValue(code, defaultValue) : defaultValue;
    }

    private long get_workout(long cObj) {
        CruxFitWorkoutDetailsPeer peer = CruxFitWorkoutDetailsPeer.get(cObj);
        return (peer != null) ? peer.getWorkout() : 0;
    }

    @NonNull
    private String get_workout_name(long cObj) {
        CruxFitWorkoutDetailsPeer peer = CruxFitWorkoutDetailsPeer.get(cObj);
        return (peer != null) ? peer.getWorkoutName() : "";
    }

    private int get_workout_num(long cObj) {
        CruxFitWorkoutDetailsPeer peer = CruxFitWorkoutDetailsPeer.get(cObj);
        // -1 is the no-peer value for the workout number, as it is for battery charge, FTP and
        // software version.
        return (peer != null) ? peer.getWorkoutNum() : -1;
    }

    private void parse_all(long cObj) {
        CruxFitWorkoutDetailsPeer peer = CruxFitWorkoutDetailsPeer.get(cObj);
        // With no peer, parsing is silently skipped.
        if (peer != null) {
            peer.parseAll();
        }
    }
}
