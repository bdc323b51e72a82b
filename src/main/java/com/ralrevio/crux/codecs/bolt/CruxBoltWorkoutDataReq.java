/*
 * Keeps a workout data request as a CruxBoltWorkoutDataReqData registered in CruxPeers; this
 * wrapper reads and writes its fields through the handle. A request is built either from the five
 * constructor values or from bytes by fromData, which registers the decoded data and adopts that
 * handle. Defns are stored as 32-bit encodings and converted through CruxDefn on the way in and
 * out. Encoding stores the bytes in response 0 under "encode" and reads them back. getCObj hands
 * the same handle to CruxBoltWorkoutData.encode, which reads the request through it.
 */
package com.ralrevio.crux.codecs.bolt;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.util2.SafeList;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.track.CruxDefn;

/**
 * Java class wrapper for corresponding CruxBoltWorkoutDataReq C++ class.
 */
public class CruxBoltWorkoutDataReq extends CruxObject {

    @NonNull
    private final static String TAG = "CruxBoltWorkoutDataReq";

    /**
     * create_c_obj_from_bytes returns handle 0 when CruxBoltWorkoutDataReqData.decode yields null,
     * and this turns that into a null result. Otherwise the new wrapper owns the registered handle
     * and frees it when destroyed.
     */
    public static @Nullable
    CruxBoltWorkoutDataReq fromData(@NonNull byte[] data) {
        long cObj = create_c_obj_from_bytes(data, data.length);
        if (cObj != 0)
            return new CruxBoltWorkoutDataReq(cObj);
        else
            return null;
    }

    /**
     * Interval seconds and request id have no setters, so they are fixed from here on. Workout
     * number, the timestamp flag and repeat count can still be changed.
     */
    public CruxBoltWorkoutDataReq(int workoutNum,
                                  boolean includeTimeStamps,
                                  int periodicModeIntervalSec,
                                  int periodicModeRepeatCount,
                                  int periodicModeRequestId) {
        initCppObj(create_cpp_obj(workoutNum,
                includeTimeStamps,
                periodicModeIntervalSec,
                periodicModeRepeatCount,
                periodicModeRequestId));
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    @Override
    protected @NonNull
    String TAG() {
        return TAG;
    }

    @Override
    public @NonNull
    String toString() {
        return "CruxBoltWorkoutDataReq [workoutNum=" + getWorkoutNum() + " defnCount=" + getDefnCount() + "]";
    }

    // =============================================================================================

    public int getWorkoutNum() {
        return get_workout_num(mCppObj);
    }

    /**
     * Setters write into the registered data object in place, so any code reading through the
     * handle from getCObj sees the new value at once.
     */
    public void setWorkoutNum(int workoutNum) {
        set_workout_num(mCppObj, workoutNum);
    }

    public boolean isIncludeTimeStamps() {
        return is_include_time_stamps(mCppObj);
    }

    public void setIncludeTimeStamps(boolean includeTimeStamps) {
        set_include_time_stamps(mCppObj, includeTimeStamps);
    }

    public int getPeriodicModeIntervalSec() {
        return get_periodic_mode_interval_sec(mCppObj);
    }

    public int getPeriodicModeRepeatCount() {
        return get_periodic_mode_repeat_count(mCppObj);
    }

    public void setPeriodicModeRepeatCount(int repCount) {
        set_periodic_mode_repeat_count(mCppObj, repCount);
    }

    public int getPeriodicModeRequestId() {
        return get_periodic_mode_request_id(mCppObj);
    }

    public int getDefnCount() {
        return get_defn_count(mCppObj);
    }

    /**
     * Decodes each stored value in index order and skips any that CruxDefn.decode32 rejects, so
     * the list can be shorter than getDefnCount.
     */
    public @NonNull
    SafeList<CruxDefn> getDefns() {

        final int defnCount = get_defn_count(mCppObj);

        final SafeList<CruxDefn> retDefns = new SafeList<>();

        for (int i = 0; i < defnCount; i++) {
            final CruxDefn cruxDefn = CruxDefn.decode32(get_defn32(mCppObj, i));
            if (cruxDefn != null) {
                retDefns.add(cruxDefn);
            }
        }

        return retDefns;
    }

    public void addDefn(@NonNull CruxDefn cruxDefn) {
        add_defn32(mCppObj, cruxDefn.encode32());
    }

    public boolean containsDefn(@NonNull CruxDefn cruxDefn) {
        return contains_defn32(mCppObj, cruxDefn.encode32());
    }

    /**
     * Empties only the defn list; workout number, timestamp flag and periodic settings stay as
     * they were.
     */
    public void clearDefns() {
        clear_defns(mCppObj);
    }

    /**
     * After logging an error, returns null when response 0 or its "encode" array is absent.
     * Otherwise returns the bytes that encode(long) has just stored.
     */
    public @Nullable
    byte[] encode() {
        encode(mCppObj);

        CruxResponse cruxResponse = getCruxResponse(0);
        if (cruxResponse == null) {
            Log2.error(TAG, "encode no CruxResponse");
            return null;
        }

        CruxResponseArray cruxResponseArray = cruxResponse.getArray("encode");
        if (cruxResponseArray == null) {
            Log2.error(TAG, "encode no CruxResponseArray");
            return null;
        }

        return cruxResponseArray.asByteArray();
    }

    /**
     * This is the peer handle itself, not a copy, so it is usable only until this wrapper's object
     * is destroyed and the handle freed.
     */
    public long getCObj() {
        return get_cobj(mCppObj);
    }

    // =============================================================================================

    private CruxBoltWorkoutDataReq(long cObj) {
        // Only fromData calls this, passing a handle it has just registered and that no other
        // wrapper holds.
        initCppObj(create_cpp_obj_with_c_obj(cObj));
    }

    // =============================================================================================

    private static long create_c_obj_from_bytes(byte[] data, int datalen) {
        CruxBoltWorkoutDataReqData req = CruxBoltWorkoutDataReqData.decode(data, datalen);
        return req != null ? com.ralrevio.crux.CruxPeers.put(req) : 0L;
    }

    private long create_cpp_obj_with_c_obj(long cObj) {
        // The handle is the fresh one fromData decoded; this wrapper takes it over.
        return cObj;
    }

    private long get_cobj(long cppObj) {
        return cppObj;
    }

    private long create_cpp_obj(int workoutNum,
                                       boolean includeTimeStamps,
                                       int periodicModeIntervalSec,
                                       int periodicModeRepeatCount,
                                       int periodicModeRequestId) {
        // Only the five scalar fields are set here; defns are added afterwards through addDefn.
        CruxBoltWorkoutDataReqData req = new CruxBoltWorkoutDataReqData();
        req.workoutNum = workoutNum;
        req.includeTimeStamps = includeTimeStamps;
        req.periodicIntervalSec = periodicModeIntervalSec;
        req.periodicRepeatCount = periodicModeRepeatCount;
        req.periodicRequestId = periodicModeRequestId;
        return com.ralrevio.crux.CruxPeers.put(req);
    }

    private void destroy_cpp_obj(long cppObj) {
        com.ralrevio.crux.CruxPeers.free(cppObj);
    }

    private int get_workout_num(long cppObj) {
        return CruxBoltWorkoutDataReqData.of(cppObj).workoutNum;
    }

    private void set_workout_num(long cppObj, int workoutNum) {
        CruxBoltWorkoutDataReqData.of(cppObj).workoutNum = workoutNum;
    }

    private boolean is_include_time_stamps(long cppObj) {
        return CruxBoltWorkoutDataReqData.of(cppObj).includeTimeStamps;
    }

    private void set_include_time_stamps(long cppObj, boolean includeTimeStamps) {
        CruxBoltWorkoutDataReqData.of(cppObj).includeTimeStamps = includeTimeStamps;
    }

    private int get_periodic_mode_interval_sec(long cppObj) {
        return CruxBoltWorkoutDataReqData.of(cppObj).periodicIntervalSec;
    }

    private int get_periodic_mode_repeat_count(long cppObj) {
        return CruxBoltWorkoutDataReqData.of(cppObj).periodicRepeatCount;
    }

    private void set_periodic_mode_repeat_count(long cppObj, int repCount) {
        CruxBoltWorkoutDataReqData.of(cppObj).periodicRepeatCount = repCount;
    }

    private int get_periodic_mode_request_id(long cppObj) {
        return CruxBoltWorkoutDataReqData.of(cppObj).periodicRequestId;
    }

    private int get_defn_count(long cppObj) {
        return CruxBoltWorkoutDataReqData.of(cppObj).defns.size();
    }

    private int get_defn32(long cppObj, int index) {
        java.util.List<Integer> defns = CruxBoltWorkoutDataReqData.of(cppObj).defns;
        // An index outside 0 to size minus 1 yields 0 instead of throwing.
        return (index >= 0 && index < defns.size()) ? defns.get(index) : 0;
    }

    private void add_defn(long cppObj, int hi, int lo, int type, int lap) {
        CruxBoltWorkoutDataReqData.of(cppObj).addDefn(com.ralrevio.crux.track.CruxDefnCodec.encode(hi, lo, type, lap));
    }

    private void add_defn32(long cppObj, int defn32) {
        CruxBoltWorkoutDataReqData.of(cppObj).addDefn(defn32);
    }

    private boolean contains_defn32(long cppObj, int defn32) {
        // defn32 is autoboxed and compared with equals, so the match is by value.
        return CruxBoltWorkoutDataReqData.of(cppObj).defns.contains(defn32);
    }

    private void clear_defns(long cppObj) {
        CruxBoltWorkoutDataReqData.of(cppObj).defns.clear();
    }

    private void encode(long cppObj) {
        // encode() reads the bytes back from response 0 under "encode".
        com.ralrevio.crux.codecs.CruxBytes.respond(this, 0, "encode", CruxBoltWorkoutDataReqData.of(cppObj).encode());
    }
}
