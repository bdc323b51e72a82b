/*
 * Encodes and decodes the workout status messages: a get request, its response, a set request and
 * the set response. Encoders build byte arrays with Encoder, starting with a leading byte of 0 for
 * get and 15 for set. Decoders read from a ByteReader and return a GetRsp or SetRsp packet, or
 * null instead of throwing on an unknown code or any exception while reading. decodeGetRsp starts
 * at the workout number, so the leading 0 that encodeGetRsp writes is expected to be consumed
 * before the reader reaches it. GetRsp wraps a BWorkoutStatusImpl and forwards each WorkoutStatus
 * getter, so a decoded response can be used wherever a status is expected.
 */
package app.workout.status;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.Log2;
import app.bolt.transfer.BoltWorkoutControl.WorkoutResult;
import app.bolt.transfer.BoltWorkoutControl.WorkoutState;
import app.bolt.transfer.BoltWorkoutControl.WorkoutStatus;

abstract public class BWorkoutStatusCodec {

    // ---------------------------------------------------------------------------------------------
    // Requests and Responses
    // ---------------------------------------------------------------------------------------------

    static public byte [] encodeGetReq() {
        // A get request is the single byte 0.
        Encoder e = new Encoder();

        e.writeUInt8(0);

        return e.toByteArray();
    }

    /**
     * Layout read: a 16-bit workout number, an 8-bit state code, then an optional lap byte and
     * session byte. An unrecognized state code is logged and gives null before anything further is
     * read.
     */
    @Nullable static public GetRsp decodeGetRsp(@NonNull ByteReader reader) {
        try {

            int workoutNum = reader.readUnsignedShort();
            int stateCode = reader.readUnsignedByte();
            WorkoutState state = WorkoutState.fromCode(stateCode);

            if (state == null) {
                Log2.error(TAG, "decodeRsp unrecognized stateCode", stateCode);
                return null;
            }

            Integer session = null;
            Integer lap     = null;

            // Payloads that stop after the state code leave both lap and session null.
            if (reader.remaining() > 0) {
                // 255 marks an absent value
                lap   = reader.readUnsignedByte(); if (lap==255) {lap = null;}
                session = reader.readUnsignedByte(); if (session==255) {session = null;}
            }

            // The constructor takes session before lap, the reverse of the read order. For
            // example, bytes lap=3 and session=7 are passed as (…, 7, 3), so that getLap still
            // returns 3.
            BWorkoutStatusImpl status = new BWorkoutStatusImpl(workoutNum, state, session, lap);

            return new GetRsp(status);

        } catch (Exception ex) {

            // Any exception in the block above lands here, so a truncated or malformed payload
            // gives null rather than propagating.
            Log2.error(TAG, "decodeRsp Exception", ex.getMessage());

            ex.printStackTrace();
            return null;
        }
    }

    /**
     * A null lap or session is written as 255, the same absent marker the decoder turns
     * back into null.
     */
    @NonNull static public byte [] encodeGetRsp(@NonNull WorkoutStatus status) {
        Encoder e = new Encoder();

        // Written after the leading 0: the workout number as 16 bits, the state code, then lap and
        // session as one byte each. The workout number goes out as given, without the clamp
        // encodeSetReq applies.
        e.writeUInt8(0);
        e.writeUInt16(status.getWorkoutNum());
        e.writeUInt8(status.getState().getCode());
        Integer h = status.getLap();
        e.writeUInt8(h != null ? h : 255);
        Integer c = status.getSession();
        e.writeUInt8(c != null ? c : 255);

        return e.toByteArray();
    }

    /**
     * A set request carries only the leading 15, the clamped workout number and the state code;
     * lap and session are not sent.
     */
    @NonNull static public byte [] encodeSetReq(@NonNull WorkoutStatus status) {
        Encoder e = new Encoder();

        e.writeUInt8(15);

        // The workout number is clamped to the unsigned 16-bit range: -3
        // becomes 0 and 70000 becomes 65535, each with a warning.
        int workoutNum = status.getWorkoutNum();

        if (workoutNum < 0) {
            Log2.warn(TAG, "encodeSetReq invalid workoutNum", workoutNum, "in", status);
            workoutNum = 0;
        }
        else if (workoutNum > 65535) {
            Log2.warn(TAG, "encodeSetReq invalid workoutNum", workoutNum, "in", status);
            workoutNum = 65535;
        }

        e.writeUInt16(workoutNum);
        // The state is written by its code, so the receiver sees the same code that
        // WorkoutState.fromCode maps back in decodeGetRsp.
        e.writeUInt8(status.getState().getCode());

        return e.toByteArray();
    }

    /**
     * Reads a single result byte: 0 gives SUCCESS and 1 gives FAIL. Any other value, such as 2, is
     * logged and gives null, as does any exception while reading.
     */
    @Nullable static public SetRsp decodeSetRsp(@NonNull ByteReader reader) {
        try {

            int resultCodeInt = reader.readUnsignedByte();
            WorkoutResult resultCode;

            switch (resultCodeInt) {
                case 0:
                    resultCode = WorkoutResult.SUCCESS;
                    break;
                case 1:
                    resultCode = WorkoutResult.FAIL;
                    break;
                default:
                    resultCode = null;
            }

            if (resultCode == null) {
                Log2.error(TAG, "decodeSetRsp invalid resultCode", resultCodeInt);
                return null;
            }

            return new SetRsp(resultCode);

        } catch (Exception ex) {

            Log2.error(TAG, "decodeSetRsp Exception", ex);

            return null;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Packet types
    // ---------------------------------------------------------------------------------------------

    static public class GetRsp extends WorkoutPacket implements WorkoutStatus {
        @NonNull private final WorkoutStatus status;

        /**
         * Packet type 157. The status is held by reference, and each getter below forwards to it
         * without copying.
         */
        public GetRsp(@NonNull WorkoutStatus status) {
            super(157);
            this.status = status;
        }

        @NonNull @Override public WorkoutState getState() {
            return status.getState();
        }

        @Override public int getWorkoutNum() {
            return status.getWorkoutNum();
        }

        @Nullable @Override public Integer getLap() {
            return status.getLap();
        }

        @Nullable @Override public Integer getSession() {
            return status.getSession();
        }

        @NonNull @Override public String toString() {
            return "BWorkoutStatusCodec.GetRsp [" + status + "]";
        }

    }

    /**
     * Immutable holder for one status. Lap and session are null when the decoded byte was 255 or
     * absent.
     */
    static public class BWorkoutStatusImpl implements WorkoutStatus {

        private final int workoutNum;
        @NonNull private final WorkoutState state;
        @Nullable private final Integer lap;
        @Nullable private final Integer session;

        /**
         * Parameter order is session then lap, while the fields and getters list lap first.
         * Callers must pass them in this order, or the two values end up swapped.
         */
        public BWorkoutStatusImpl(int workoutNum, @NonNull WorkoutState state, @Nullable Integer session, @Nullable Integer lap) {
            this.workoutNum = workoutNum;
            this.state = state;
            this.lap = lap;
            this.session = session;
        }

        @NonNull @Override public WorkoutState getState() {
            return state;
        }

        @Override public int getWorkoutNum() {
            return workoutNum;
        }

        @Nullable @Override public Integer getLap() {
            return lap;
        }

        @Nullable @Override public Integer getSession() {
            return session;
        }

        @NonNull @Override public String toString() {
            return "BWorkoutStatusImplem [workoutNum=" + workoutNum + " " + state + " session=" + session + " lap=" + lap + "]";
        }
    }

    /**
     * Packet type 158 holding the decoded result. Its constructor is private, so instances are
     * created inside the codec, here by decodeSetRsp.
     */
    static public class SetRsp extends WorkoutPacket {
        @NonNull private final WorkoutResult resultCode;

        @NonNull @Override public String toString() {
            return "BWorkoutStatusCodec.SetRsp [" + resultCode + "]";
        }

        @NonNull
        public WorkoutResult getResultCode() {
            return resultCode;
        }

        private SetRsp(@NonNull WorkoutResult resultCode) {
            super(158);
            this.resultCode = resultCode;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Private
    // ---------------------------------------------------------------------------------------------

    @NonNull static private final String TAG = "BWorkoutStatusCodec";
}
