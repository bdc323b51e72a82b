package com.ralrevio.crux.codecs.bolt;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.codecs.CruxBytes;

import java.util.ArrayList;
import java.util.List;

/**
 * The core's request for live workout values (CruxBoltWorkoutDataReq): which workout, whether
 * values carry their times, how often and how many times to answer, the request id, and the
 * values wanted as CruxDefn defn32 codes.
 * <p>
 * Binary form: format byte, workout number u16, flags u8 (time stamps), interval s u16, repeat
 * count u16, request id u8, defn count u8 and the defn32 codes u32.
 */
public final class CruxBoltWorkoutDataReqData {

    /** The peer that the handle names; a handle of another kind or a freed one is refused. */
    @NonNull
    public static CruxBoltWorkoutDataReqData of(long handle) {
        CruxBoltWorkoutDataReqData peer = com.ralrevio.crux.CruxPeers.get(handle, CruxBoltWorkoutDataReqData.class);
        if (peer == null) throw new IllegalStateException("no CruxBoltWorkoutDataReqData for handle " + handle);
        return peer;
    }

    static final int FORMAT = 1;

    public int workoutNum;
    public boolean includeTimeStamps;
    public int periodicIntervalSec;
    public int periodicRepeatCount;
    public int periodicRequestId;
    @NonNull public final List<Integer> defns = new ArrayList<>();

    public void addDefn(int defn32) {
        if (!defns.contains(defn32)) defns.add(defn32);
    }

    @NonNull
    public byte[] encode() {
        CruxBytes.Writer w = new CruxBytes.Writer().u8(FORMAT).u16(workoutNum).u8(includeTimeStamps ? 1 : 0)
                .u16(periodicIntervalSec).u16(periodicRepeatCount).u8(periodicRequestId).u8(defns.size());
        for (int defn : defns) w.u32(defn);
        return w.toByteArray();
    }

    @Nullable
    public static CruxBoltWorkoutDataReqData decode(@NonNull byte[] data, int length) {
        try {
            CruxBytes.Reader r = new CruxBytes.Reader(data, length);
            r.expect(FORMAT);
            CruxBoltWorkoutDataReqData d = new CruxBoltWorkoutDataReqData();
            d.workoutNum = r.u16();
            d.includeTimeStamps = (r.u8() & 1) != 0;
            d.periodicIntervalSec = r.u16();
            d.periodicRepeatCount = r.u16();
            d.periodicRequestId = r.u8();
            for (int n = r.u8(); n > 0; n--) d.defns.add(r.s32());
            r.end();
            return d;
        } catch (CruxBytes.DecodeException e) {
            return null;
        }
    }
}
