/*
 * Encodes and decodes the request and response for fetching app config: a request carries one
 * requestId byte, and a response adds a status byte. The encoders prepend a constant leading byte
 * that the decoders never read, so a caller must consume it before handing the reader to decodeReq
 * or decodeRsp. Both decoders log and return null on any read failure instead of throwing, so
 * callers must null-check the result. Both packet types pass the same constant to ConfigPacket.
 */
package app.protocol.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.PrefixLogger;

public class GetAppCfgPacketV2 {

    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger("BGetAppCfgPacketV2");

    //-------------------------------------------------------------------------------------
    // Req

    public static class GetAppCfgReq extends ConfigPacket {

        final int requestId;

        public GetAppCfgReq(int requestId) {
            super(270);
            this.requestId = requestId;
        }

        public int getRequestId() {
            return requestId;
        }

        @Override
        @NonNull
        public String toString() {
            return "BGetAppCfgPacketV2.Req" + " [" + "requestId=" + requestId + "]";
        }
    }

    @Nullable
    public static GetAppCfgReq decodeReq(@NonNull ByteReader brd) {
        try {
            // A short buffer makes this read throw, and the catch below turns that into a null
            // result.
            int requestId = brd.readUnsignedByte();
            return new GetAppCfgReq(requestId);
        } catch (Exception e) {
            LOG.error("decodeReq Exception", e);
            return null;
        }
    }

    @NonNull
    public static byte[] encodeReq(int requestId) {
        final Encoder wrt = new Encoder();
        // Same leading byte as encodeRsp; the decoders start after it.
        wrt.writeUInt8(24);
        wrt.writeUInt8(requestId);
        return wrt.toByteArray();
    }

    //-------------------------------------------------------------------------------------
    // Rsp

    public static class GetAppCfgRsp extends ConfigPacket {

        final int     requestId;
        final boolean success;

        public GetAppCfgRsp(int requestId, boolean success) {
            super(270);
            this.requestId = requestId;
            this.success = success;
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
            return "BGetAppCfgPacketV2.Rsp" + " [" + "requestId=" + requestId + " success=" + success + "]";
        }
    }

    @Nullable
    public static GetAppCfgRsp decodeRsp(@NonNull ByteReader brd) {
        try {
            int requestId = brd.readUnsignedByte();
            // Zero means success and any other value means failure, mirroring encodeRsp, which
            // writes 0 or 1; a byte of 2, for example, decodes as failure.
            boolean success = brd.readUnsignedByte() == 0;
            return new GetAppCfgRsp(requestId, success);
        } catch (Exception e) {
            LOG.error("decodeReq Exception", e);
            return null;
        }
    }

    @NonNull
    public static byte[] encodeRsp(int requestId, boolean success) {
        final Encoder wrt = new Encoder();
        wrt.writeUInt8(24);
        wrt.writeUInt8(requestId);
        wrt.writeUInt8(success ? 0 : 1);
        return wrt.toByteArray();
    }
}
