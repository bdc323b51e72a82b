/*
 * Encodes and decodes the request and response for fetching points of interest, each carrying a
 * requestId and an update time. The time travels as whole seconds in an unsigned 32-bit field but
 * is held in milliseconds. Encoders divide by 1000 and decoders multiply by 1000, so sub-second
 * precision is lost on a round trip. The response appends a status byte where 0 means success.
 * Decoders expect the reader past the constant leading byte the encoders write, and they return
 * null after logging on failure.
 */
package app.protocol.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.Log2;

public class GetPoisPacketV2 {

    @NonNull
    private static final String TAG = "BGetPoisPacketV2";

    //-------------------------------------------------------------------------------------
    // Req

    public static class GetPoisReq extends ConfigPacket {

        private final int requestId;
        private final long updateTimeMs;

        protected GetPoisReq(int requestId, long updateTimeMs) {
            super(304);
            this.requestId = requestId;
            this.updateTimeMs = updateTimeMs;
        }

        public long getUpdateTimeMs() {
            return updateTimeMs;
        }

        public int getRequestId() {
            return requestId;
        }

        @Override
        @NonNull
        public String toString() {
            return "BGetPoisPacketV2.Req" + " [" + "reqId=" + requestId + " updateTimeMs=" + updateTimeMs + "]";
        }
    }

    @Nullable
    public static GetPoisReq decodeReq(@NonNull ByteReader brd) {
        try {
            int requestId = brd.readUnsignedByte();
            long updateTimeS = brd.readUnsignedInt32(); // poi_last_update_time_sec
            // Converting to milliseconds keeps the packet field in the same unit as the encodeReq
            // argument; a wire value of 1700 becomes 1700000.
            updateTimeS *= 1000L;
            return new GetPoisReq(requestId, updateTimeS);
        } catch (Exception e) {
            Log2.error(TAG, "decodeReq Exception", e);
            return null;
        }
    }

    @NonNull
    public static byte[] encodeReq(int requestId, long updateTimeMs) {
        // Integer division truncates: 1999 ms is sent as 1 s and decodes back as 1000 ms.
        long updateTimeS = updateTimeMs / 1000;
        Encoder wrt = new Encoder();
        wrt.writeUInt8(26);
        wrt.writeUInt8(requestId);
        wrt.writeUInt32(updateTimeS);
        return wrt.toByteArray();
    }

    //-------------------------------------------------------------------------------------
    // Rsp

    public static class GetPoisRsp extends ConfigPacket {

        private final int requestId;
        private final long updateTimeMs;
        private final boolean success;

        protected GetPoisRsp(int requestId, long updateTimeMs, boolean success) {
            super(304);
            this.requestId = requestId;
            this.updateTimeMs = updateTimeMs;
            this.success = success;
        }

        public long getUpdateTimeMs() {
            return updateTimeMs;
        }

        public int getRequestId() {
            return requestId;
        }

        public boolean isSuccess() {
            return success;
        }

        @Override
        @NonNull
        public String toString() {
            return "BGetPoisPacketV2.Rsp" + " [" + "reqId=" + requestId + " updateTimeMs=" + updateTimeMs + " success=" + success + "]";
        }
    }

    @Nullable
    public static GetPoisRsp decodeRsp(@NonNull ByteReader brd) {
        try {
            int requestId = brd.readUnsignedByte();
            long updateTimeS = brd.readUnsignedInt32();
            // The multiplication is done on a long, so even the largest 32-bit seconds value fits
            // without overflow.
            long updateTimeMs = updateTimeS * 1000L;
            // Read after the time field, matching the order in which encodeRsp writes them.
            boolean success = brd.readUnsignedByte() == 0;
            return new GetPoisRsp(requestId, updateTimeMs, success);
        } catch (Exception e) {
            Log2.error(TAG, "decodeReq Exception", e);
            return null;
        }
    }

    @NonNull
    public static byte[] encodeRsp(int requestId, long updateTimeMs, boolean success) {
        long updateTimeS = updateTimeMs / 1000;
        final Encoder wrt = new Encoder();
        wrt.writeUInt8(26);
        wrt.writeUInt8(requestId);
        wrt.writeUInt32(updateTimeS);
        // Writes 0 for success and 1 for failure; decodeRsp treats any nonzero byte as failure.
        wrt.writeUInt8(success ? 0 : 1);
        return wrt.toByteArray();
    }
}
