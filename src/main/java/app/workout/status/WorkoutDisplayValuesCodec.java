/*
 * Sends display values as a blob transfer and reads the reply. encodeReq splits a caller-supplied
 * payload into packets under the SET_DISPLAY_VALUES and SET_DISPLAY_VALUES_LAST opcodes. decodeRsp
 * wraps the SET_DISPLAY_VALUES_RSP reply; incoming frames with the two request opcodes are not
 * decoded.
 */
package app.workout.status;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.log.Log2;
import app.transport.blob.BlobUtils;
import app.transport.blob.StdBlobReceiver;
import app.transport.blob.StdBlobRsp;
import app.util2.SafeList;

public class WorkoutDisplayValuesCodec {

    private static final String TAG = "BWorkoutDisplayValuesCodec";

    public static class WorkoutDisplayValuesRsp extends WorkoutPacket {

        @NonNull
        private final StdBlobRsp packet;

        public @NonNull StdBlobRsp getPacket() {
            return packet;
        }

        public WorkoutDisplayValuesRsp(@NonNull StdBlobRsp packet) {
            super(231);
            this.packet = packet;
        }

        @Override
        public @NonNull String toString() {
            return "BWorkoutDisplayValuesCodec.Rsp [" + packet + "]";
        }
    }

    @Nullable
    public static WorkoutDisplayValuesRsp decodeRsp(@NonNull ByteReader reader) {
        StdBlobRsp stdBlobRsp = StdBlobReceiver.decodeRsp(reader);
        if (stdBlobRsp == null) {
            Log2.error(TAG, "decodeRsp decodeStdBlobRsp FAILED");
            return null;
        }

        return new WorkoutDisplayValuesRsp(stdBlobRsp);
    }

    /**
     * The payload is taken as already encoded; this codec only splits it and does not inspect its
     * contents.
     */
    public static SafeList<byte[]> encodeReq(int id, @NonNull byte[] data, int mtu) {
        return BlobUtils.encodeBytesToPackets(data, id, 0,
                WorkoutPacket.WorkoutOpCode.SET_DISPLAY_VALUES, WorkoutPacket.WorkoutOpCode.SET_DISPLAY_VALUES_LAST, mtu);
    }
}
