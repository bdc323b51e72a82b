/*
 * Carries workout data as blob transfers under the WORKOUT_DATA_V2 opcodes. encodeReqParts splits
 * a byte payload into MTU-sized packets through BlobUtils, passing WORKOUT_DATA_V2 and
 * WORKOUT_DATA_V2_LAST as the part and final-part opcodes. Incoming frames with those opcodes are
 * decoded one packet at a time by decodeReqPart, and the reply by decodeRsp.
 */
package app.workout.status;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.log.Log2;
import app.transport.blob.BlobUtils;
import app.transport.blob.Packet;
import app.transport.blob.StdBlobReceiver;
import app.transport.blob.StdBlobRsp;
import app.util2.SafeList;

public class WorkoutDataV2Codec {

    private static final String TAG = "BWorkoutDataV2Codec";

    /**
     * Wraps one decoded blob packet; each part is delivered separately rather than joined here.
     */
    public static class WorkoutDataV2Part extends WorkoutPacket {

        @NonNull
        private final Packet packet;

        public @NonNull Packet getPacket() {
            return packet;
        }

        public WorkoutDataV2Part(@NonNull Packet packet) {
            super(321);
            this.packet = packet;
        }

        @Override
        public @NonNull String toString() {
            return "BWorkoutDataV2Part";
        }
    }

    public static class WorkoutDataV2Rsp extends WorkoutPacket {

        @NonNull
        private final StdBlobRsp packet;

        public @NonNull StdBlobRsp getPacket() {
            return packet;
        }

        public WorkoutDataV2Rsp(@NonNull StdBlobRsp packet) {
            super(322);
            this.packet = packet;
        }

        @Override
        public @NonNull String toString() {
            return "BWorkoutDataV2Rsp";
        }
    }

    @Nullable
    public static WorkoutDataV2Part decodeReqPart(@NonNull ByteReader reader, boolean isLast) {
        Packet packet = BlobUtils.decodeBlobPacket(reader, true, isLast);
        if (packet == null) {
            Log2.error(TAG, "decodeReqPart decodePacketFromRaw FAILED");
            return null;
        }

        return new WorkoutDataV2Part(packet);
    }

    @Nullable
    public static WorkoutDataV2Rsp decodeRsp(@NonNull ByteReader reader) {
        StdBlobRsp stdBlobRsp = StdBlobReceiver.decodeRsp(reader);
        if (stdBlobRsp == null) {
            Log2.error(TAG, "decodeRsp decodeStdBlobRsp FAILED");
            return null;
        }

        return new WorkoutDataV2Rsp(stdBlobRsp);
    }

    @androidx.annotation.AnyThread
    @NonNull
    public static SafeList<byte[]> encodeReqParts(int id, @NonNull byte[] data, int mtu) {
        // The request id is limited to one byte, so larger values keep only their low 8 bits; 300
        // becomes 44.
        if (id > 255) {
            Log2.warn(TAG, "encodeReqParts invalid requestId", id);
            id = id & 0xff;
        }
        return BlobUtils.encodeBytesToPackets(data, id, 0,
                WorkoutPacket.WorkoutOpCode.WORKOUT_DATA_V2, WorkoutPacket.WorkoutOpCode.WORKOUT_DATA_V2_LAST, mtu);
    }
}
