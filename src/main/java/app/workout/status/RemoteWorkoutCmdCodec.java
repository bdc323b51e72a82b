/*
 * Builds remote workout command requests and parses their replies. encodeReq produces a two-byte
 * frame: the REMOTE_WORKOUT_CMD_REQ opcode followed by the event type. decodeRsp reads the reply
 * body after WorkoutPacket.decode has already consumed the REMOTE_WORKOUT_CMD_RSP opcode.
 */
package app.workout.status;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.Log2;

public class RemoteWorkoutCmdCodec {

    private static final String TAG = "BRemoteWorkoutCmdCodec";

    public static byte[] encodeReq(int eventType) {
        Encoder encoder = new Encoder();
        encoder.writeUInt8(WorkoutPacket.WorkoutOpCode.REMOTE_WORKOUT_CMD_REQ);
        // The event type takes a single byte on the wire, so only values 0 to 255 can be
        // represented.
        encoder.writeUInt8(eventType);
        return encoder.toByteArray();
    }

    @Nullable
    public static RemoteWorkoutCmdRsp decodeRsp(@NonNull ByteReader reader) {
        // Reads the event type and then the status, one unsigned byte each. Any exception thrown
        // while reading is logged and yields null rather than propagating.
        try {
            int eventType = reader.readUnsignedByte();
            int status = reader.readUnsignedByte();
            return new RemoteWorkoutCmdRsp(eventType, status);
        } catch (Exception e) {
            Log2.warn(TAG, "decodeRsp Exception", e);
            return null;
        }
    }

    public static class RemoteWorkoutCmdRsp extends WorkoutPacket {

        int eventType;

        int status;

        public int getEventType() {
            return eventType;
        }

        public int getStatus() {
            return status;
        }

        public RemoteWorkoutCmdRsp( int eventType,  int status) {
            super(329);
            this.eventType = eventType;
            this.status = status;
        }

        @Override
        public @NonNull String toString() {
            return "BRemoteWorkoutCmdCodec.Rsp [ eventType=" + eventType +" status" + status+"]";
        }
    }


}
