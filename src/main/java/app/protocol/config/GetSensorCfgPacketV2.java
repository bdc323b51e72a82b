/*
 * Encodes and decodes the request and response for fetching one sensor's config, identified by a
 * one-byte requestId and a two-byte sensorId; the response adds a status byte. Each encoder writes
 * a constant leading byte first, and each decoder starts at the requestId, so the caller must have
 * consumed that byte. Field order is requestId, then sensorId, then status, and the encoder and
 * decoder must keep it in step. Read failures are logged and produce null rather than an
 * exception.
 */
package app.protocol.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.PrefixLogger;

public class GetSensorCfgPacketV2 {

    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger("BGetSensorCfgPacketV2");

    //-------------------------------------------------------------------------------------
    // Req

    public static class GetSensorCfgReq extends ConfigPacket {

        final int requestId;
        final int sensorId;

        public GetSensorCfgReq(int requestId, int sensorId) {
            super(271);
            this.requestId = requestId;
            this.sensorId = sensorId;
        }

        public int getSensorId() {
            return sensorId;
        }

        public int getRequestId() {
            return requestId;
        }

        @Override
        @NonNull
        public String toString() {
            return "BGetSensorCfgPacketV2.Req" + " [" + "requestId=" + requestId + " sensorId=" + sensorId + "]";
        }
    }

    @Nullable
    public static GetSensorCfgReq decodeReq(@NonNull ByteReader brd) {
        try {
            int requestId = brd.readUnsignedByte();
            // The sensorId is a 16-bit unsigned field, so valid values run from 0 to 65535.
            int sensorId = brd.readUnsignedShort();
            return new GetSensorCfgReq(requestId, sensorId);
        } catch (Exception e) {
            // Logging and returning null keeps malformed input from reaching the caller as an
            // exception.
            LOG.error("decodeReq Exception", e);
            return null;
        }
    }

    @NonNull
    public static byte[] encodeReq(int requestId, int sensorId) {
        final Encoder wrt = new Encoder();
        // Leading byte that the decoders skip; the caller consumes it before decoding.
        wrt.writeUInt8(25);
        wrt.writeUInt8(requestId);
        // Written as two bytes to match the readUnsignedShort in both decoders; ids above 65535 do
        // not fit the field.
        wrt.writeUInt16(sensorId);
        return wrt.toByteArray();
    }

    //-------------------------------------------------------------------------------------
    // Rsp

    public static class GetSensorCfgRsp extends ConfigPacket {

        final int     requestId;
        final int     sensorId;
        final boolean success;

        public GetSensorCfgRsp(int requestId, int sensorId, boolean success) {
            super(271);
            this.requestId = requestId;
            this.sensorId = sensorId;
            this.success = success;
        }

        public int getSensorId() {
            return sensorId;
        }

        public boolean isSuccess() {
            return success;
        }

        public int getRequestId() {
            return requestId;
        }

        @Override
        @NonNull
        public String toString() {
            return "BGetSensorCfgPacketV2.Rsp" + " [" + "requestId=" + requestId + ", sensorId=" + sensorId + ", success=" + success + "]";
        }
    }

    @Nullable
    public static GetSensorCfgRsp decodeRsp(@NonNull ByteReader brd) {
        try {
            int requestId = brd.readUnsignedByte();
            int sensorId = brd.readUnsignedShort();
            // The status comes after the sensorId; 0 decodes as success and anything else as
            // failure.
            boolean success = brd.readUnsignedByte() == 0;
            return new GetSensorCfgRsp(requestId, sensorId, success);
        } catch (Exception e) {
            LOG.error("decodeReq Exception", e);
            return null;
        }
    }

    @NonNull
    public static byte[] encodeRsp(int requestId, int sensorId, boolean success) {
        final Encoder wrt = new Encoder();
        wrt.writeUInt8(25);
        wrt.writeUInt8(requestId);
        wrt.writeUInt16(sensorId);
        wrt.writeUInt8(success ? 0 : 1);
        return wrt.toByteArray();
    }
}
