/*
 * Sends workout data requests as blob transfers and reads their replies. encodeReqParts serialises
 * a CruxBoltWorkoutDataReq with its own encode method and splits the bytes into packets under the
 * WORKOUT_DATA_V2_REQ and WORKOUT_DATA_V2_REQ_LAST opcodes. decodeReq parses a complete payload
 * back into a request, and decodeRsp reads the WORKOUT_DATA_V2_REQ_RSP reply.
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

import com.ralrevio.crux.codecs.bolt.CruxBoltWorkoutDataReq;

public class WorkoutDataV2ReqCodec {

    private static final String TAG = "BWorkoutDataV2ReqCodec";

    /**
     * Wraps the standard blob reply to a workout data request.
     */
    public static class WorkoutDataV2ReqRsp extends WorkoutPacket {

        @NonNull
        private final StdBlobRsp packet;

        public WorkoutDataV2ReqRsp(@NonNull StdBlobRsp packet) {
            super(324);
            this.packet = packet;
        }

        @Override
        public @NonNull String toString() {
            return "BWorkoutDataV2ReqRsp";
        }
    }

    @Nullable
    public static WorkoutDataV2ReqRsp decodeRsp(@NonNull ByteReader reader) {
        StdBlobRsp stdBlobRsp = StdBlobReceiver.decodeRsp(reader);
        if (stdBlobRsp == null) {
            Log2.error(TAG, "decodeRsp decodeStdBlobRsp FAILED");
            return null;
        }

        return new WorkoutDataV2ReqRsp(stdBlobRsp);
    }

    @Nullable
    public static CruxBoltWorkoutDataReq decodeReq(@NonNull byte[] data) {
        // Any exception from CruxBoltWorkoutDataReq.fromData is logged and turned into null.
        try {
            return CruxBoltWorkoutDataReq.fromData(data);
        } catch (Exception e) {
            Log2.error("decodeReq Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    @NonNull
    public static SafeList<byte[]> encodeReqParts(int id, @NonNull CruxBoltWorkoutDataReq req, int mtu) {
        // The id has the same one-byte limit as in the data codec, so 300 becomes 44.
        if (id > 255) {
            Log2.error("encodeReqParts invalid requestId", id);
            id = id & 0xff;
        }

        byte[] data = req.encode();
        // A failed encode yields an empty list, so the caller gets nothing to send instead of
        // null.
        if (data == null) {
            Log2.error(TAG, "encodeReqParts encode FAILED");
            return new SafeList<>();
        }

        return BlobUtils.encodeBytesToPackets(data, id, 0,
                WorkoutPacket.WorkoutOpCode.WORKOUT_DATA_V2_REQ, WorkoutPacket.WorkoutOpCode.WORKOUT_DATA_V2_REQ_LAST, mtu);
    }
}
