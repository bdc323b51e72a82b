package com.ralrevio.crux.codecs.bolt;

import androidx.annotation.NonNull;

import com.ralrevio.crux.codecs.CruxBytes;

/**
 * The core's codec of live workout values (CruxBoltWorkoutData), the answer to a
 * CruxBoltWorkoutDataReq: format byte, workout number u16, repeat count u16, remaining count u16,
 * value count u8, flags u8 (bit 0: values carry up times, as the request asked), then per value its
 * defn32 u32, state u8, up time u32 when flagged and, unless the state is 4 (no value), the value
 * as a double.
 */
final class CruxBoltWorkoutDataCodec {

    static final int FORMAT = 1;
    static final int STATE_NO_VALUE = 4;

    /** Gives {state, up time ms, value} of a defn32 in a workout. */
    interface ValueSource {
        @NonNull
        double[] get(int workoutNum, int defn32);
    }

    private CruxBoltWorkoutDataCodec() {}

    @NonNull
    static byte[] encode(@NonNull CruxBoltWorkoutDataReqData req, int workoutNum, @NonNull ValueSource source) {
        CruxBytes.Writer w = new CruxBytes.Writer().u8(FORMAT).u16(workoutNum).u16(req.periodicRepeatCount)
                .u16(req.periodicRepeatCount).u8(req.defns.size())
                .u8(req.includeTimeStamps ? 1 : 0);
        for (int defn32 : req.defns) {
            double[] v = source.get(workoutNum, defn32);
            int state = (int) v[0];
            w.u32(defn32).u8(state);
            if (req.includeTimeStamps) w.u32((long) v[1]);
            if (state != STATE_NO_VALUE) w.f64(v[2]);
        }
        return w.toByteArray();
    }

    /** Hands each value to the wrapper's onDecodeValue; false on bytes that are no such answer. */
    static boolean decode(@NonNull CruxBoltWorkoutData out, @NonNull byte[] data, int length) {
        try {
            CruxBytes.Reader r = new CruxBytes.Reader(data, length);
            r.expect(FORMAT);
            int workoutNum = r.u16();
            int repeat = r.u16();
            int remaining = r.u16();
            int count = r.u8();
            boolean withTimes = (r.u8() & 1) != 0;
            int[] defns = new int[count];
            int[] states = new int[count];
            long[] times = new long[count];
            double[] values = new double[count];
            for (int i = 0; i < count; i++) {
                defns[i] = r.s32();
                states[i] = r.u8();
                if (withTimes) times[i] = r.u32();
                if (states[i] != STATE_NO_VALUE) values[i] = r.f64();
            }
            r.end();
            for (int i = 0; i < count; i++) {
                if (states[i] == STATE_NO_VALUE) {
                    out.onDecodeValue(repeat, remaining, states[i], (int) times[i], workoutNum, defns[i]);
                } else {
                    out.onDecodeValue(repeat, remaining, states[i], (int) times[i], workoutNum, defns[i], states[i], values[i]);
                }
            }
            return true;
        } catch (CruxBytes.DecodeException e) {
            return false;
        }
    }
}
