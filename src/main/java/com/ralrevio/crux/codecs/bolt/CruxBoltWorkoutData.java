/*
 * Holds one workout's decoded values, and drives encoding of a workout data message from a
 * request. Decoding hands the bytes and this wrapper to CruxBoltWorkoutDataCodec, and the
 * onDecodeValue callbacks funnel into handleOnValue, which records the workout number and counts
 * and keeps one CruxDefnValue per defn in a map keyed by its 32-bit encoding. Encoding gives the
 * codec the request behind the request wrapper's handle and onGetValue as its value source, and
 * then reads the bytes back from response 0 under "encode". The peer handle names only a bare
 * Object, so all state lives in Java fields.
 */
package com.ralrevio.crux.codecs.bolt;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.units.TimeInstant;
import app.units.TimePeriod;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxDefnValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Java class wrapper for corresponding CruxBoltWorkoutData C++ class.
 */
public class CruxBoltWorkoutData extends CruxObject {

    @NonNull
    private final static String TAG = "CruxBoltWorkoutData";

    /**
     * Supplies the values used when encoding; only onGetValue calls it, and only on a wrapper
     * built with the Parent constructor.
     */
    public interface Parent {

        @NonNull
        CruxDefnValue getCruxDefnValue(int workoutNum, @NonNull CruxDefn cruxDefn);
    }
    // Parent used to get data not in CruxBoltWorkoutData
    @Nullable
    private final Parent mParent;

    /**
     * The codec's boolean result is dropped, so a wrapper always comes back holding whatever the
     * callbacks stored; getDefnCount shows how many values arrived.
     */
    public static @NonNull CruxBoltWorkoutData decode(@NonNull byte[] data) {
        CruxBoltWorkoutData workoutData = new CruxBoltWorkoutData();
        workoutData.decode(workoutData.mCppObj, data, data.length);
        return workoutData;
    }

    /**
     * After logging an error, returns null when response 0 or its "encode" array is absent. The
     * request must still own its handle, because getCObj passes that handle straight to the codec.
     */
    public static @Nullable byte[] encode(@NonNull CruxBoltWorkoutDataReq req, int workoutNum, @NonNull Parent parent) {
        CruxBoltWorkoutData workoutData = new CruxBoltWorkoutData(parent);
        workoutData.encode(workoutData.mCppObj, req.getCObj(), workoutNum);
        CruxResponse cruxResponse = workoutData.getCruxResponse(0);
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
     * Workout number and counts are set before the defn null check, so even a callback with an
     * undecodable defn updates them, and the last callback wins. With state2 and value, the entry
     * holds the current uptime, state2 and value. With only value, TimePeriod.ZERO takes the
     * state2 slot. With neither, the entry is a state-4 placeholder. The time is read when the
     * callback runs. A repeated defn replaces the earlier entry.
     */
    private void handleOnValue(int repeatCount, int remainingCount, int state, int upTimeMs, int workoutNum, int defn32,
                               @Nullable Integer state2, @Nullable Double value) {
        CruxDefn cruxDefn = CruxDefn.decode32(defn32);

        Log2.debug(TAG(), "handleOnValue", workoutNum, cruxDefn, state2, value);

        mWorkoutNum = workoutNum;
        mRepeatCount = repeatCount;
        mRemainingCount = remainingCount;

        if (cruxDefn == null)
            return;

        if ((value != null) && (state2 != null)) {
            mCruxDefnValues.put(cruxDefn.encode32(), new CruxDefnValue(cruxDefn, TimePeriod.upTimeMs(), state2, value));
        } else if (value != null) {
            mCruxDefnValues.put(cruxDefn.encode32(), new CruxDefnValue(cruxDefn, TimePeriod.upTimeMs(), TimePeriod.ZERO, value));
        } else {
            mCruxDefnValues.put(cruxDefn.encode32(), new CruxDefnValue(cruxDefn, 4));
        }
    }

    // Called from C++ code.
    private double[] onGetValue(int workoutNum, int defn32) {
        final CruxDefn cruxDefn = CruxDefn.decode32(defn32);

        // Returns state, uptime in ms and value, read by position. Without a parent or a decodable
        // defn it answers state 4 with zero time and value.
        if ((mParent == null) || (cruxDefn == null)) {
            return new double[]{4.0, 0, 0};
        } else {
            final CruxDefnValue cruxDefnValue = mParent.getCruxDefnValue(workoutNum, cruxDefn);
            return new double[]{
                    cruxDefnValue.getState(),
                    cruxDefnValue.getUpTimeMs(),
                    cruxDefnValue.getValue(0.0)
            };
        }
    }

    // =============================================================================================

    @NonNull
    private final Map<Integer, CruxDefnValue> mCruxDefnValues = new HashMap<>();

    public int getDefnCount() {
        return mCruxDefnValues.size();
    }

    private int mWorkoutNum;

    public int getWorkoutNum() {
        return mWorkoutNum;
    }

    private int mRepeatCount;

    public int getRepeatCount() {
        return mRepeatCount;
    }

    private int mRemainingCount;

    public int getRemainingCount() {
        return mRemainingCount;
    }

    /**
     * @param cruxDefn the defn requested
     * @return the CruxDefnValue for cruxDefn, or a new value with state 4 if there is none.
     */
    public @NonNull CruxDefnValue getCruxDefnValue(@NonNull CruxDefn cruxDefn) {
        // A miss returns a fresh state-4 value that is never put in the map, so getDefnCount is
        // unchanged.
        CruxDefnValue cruxDefnValue = mCruxDefnValues.get(cruxDefn.encode32());
        if (cruxDefnValue == null) {
            Log2.warn(TAG, "getCruxDefnValue no value", cruxDefn);
            return new CruxDefnValue(cruxDefn, 4);
        }
        return cruxDefnValue;
    }

    public @NonNull List<CruxDefnValue> getCruxDefnValues() {
        // Changing the returned list leaves the map untouched, and its order follows the HashMap,
        // not decode order.
        return new ArrayList<>(mCruxDefnValues.values());
    }

    // =============================================================================================

    CruxBoltWorkoutData() {
        // Each wrapper registers a bare Object with CruxPeers only to get a handle, which
        // onDestroyCppObj frees.
        initCppObj(create_cpp_obj());
        mParent = null;
    }

    CruxBoltWorkoutData(@NonNull Parent parent) {
        initCppObj(create_cpp_obj());
        mParent = parent;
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
        return "CruxBoltWorkoutData [workoutNum=" + mWorkoutNum + " repCount=" + mRepeatCount + " remCount=" + mRemainingCount + "]";
    }

    // =============================================================================================

    // Called from native code
    public void onDecodeValue(int repeatCount, int remainingCount, int state, int upTimeMs, int workoutNum, int defn32) {
        // The overloads differ only in which of state2 and value they pass; handleOnValue picks
        // the entry form from which are null.
        handleOnValue(repeatCount, remainingCount, state, upTimeMs, workoutNum, defn32, null, null);
    }

    // Called from native code
    public void onDecodeValue(int repeatCount, int remainingCount, int state, int upTimeMs, int workoutNum, int defn32, double value) {
        handleOnValue(repeatCount, remainingCount, state, upTimeMs, workoutNum, defn32, null, value);
    }

    // Called from native code
    public void onDecodeValue(int repeatCount, int remainingCount, int state, int upTimeMs, int workoutNum, int defn32, int state2, double value) {
        handleOnValue(repeatCount, remainingCount, state, upTimeMs, workoutNum, defn32, state2, value);
    }

    // =============================================================================================

    private long create_cpp_obj() {
        // Values live in the wrapper itself; the handle names it for the decoder.
        return com.ralrevio.crux.CruxPeers.put(new Object());
    }

    private void destroy_cpp_obj(long cppObj) {
        com.ralrevio.crux.CruxPeers.free(cppObj);
    }

    private boolean decode(long cppObj, byte[] data, int datalen) {
        return CruxBoltWorkoutDataCodec.decode(this, data, datalen);
    }

    /**
     * reqCObj goes through CruxBoltWorkoutDataReqData.of, so it must be a live handle taken from a
     * request wrapper.
     */
    private void encode(long cppObj, long reqCObj, int workoutNum) {
        // encode() reads the bytes back from response 0 under "encode".
        com.ralrevio.crux.codecs.CruxBytes.respond(this, 0, "encode", CruxBoltWorkoutDataCodec.encode(CruxBoltWorkoutDataReqData.of(reqCObj), workoutNum, this::onGetValue));
    }
}
