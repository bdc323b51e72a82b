/*
 * Builds and parses the display config messages: a get request of op byte and code, a send that
 * splits a byte array into blob packets, and a three-byte response. SendPacketReq and StdBlobRsp
 * extend ConfigPacket so ConfigPacket.decode can return them; GetReq does not, and decodeGetReq is
 * not reached from that router.
 */
package app.protocol.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.PrefixLogger;
import app.protocol.config.ConfigPacket.OpCodes;
import app.transport.blob.BlobUtils;
import app.transport.blob.Packet;
import app.transport.blob.StdBlobStatus;
import app.util2.SafeList;

public class DisplayCfgCodec {

    private final static @NonNull PrefixLogger LOG = new PrefixLogger("BDisplayCfgCodec");

    /**
     * Expects the reader to be past the GET_DISPLAY_CFG op byte and reads only the one-byte code.
     */
    public static @Nullable GetReq decodeGetReq(@NonNull ByteReader r) {
        try {
            int code = r.readUnsignedByte();
            return new GetReq(code);
        } catch (Exception e) {
            LOG.error("decodeGetReq Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Two bytes: op code 6, then the code, which must fit in one unsigned byte.
     */
    public static byte[] encodeGetReq(int code) {
        Encoder encoder = new Encoder();
        encoder.writeUInt8(OpCodes.GET_DISPLAY_CFG);
        encoder.writeUInt8(code);
        return encoder.toByteArray();
    }

    //

    public static @Nullable SendPacketReq decodeSendPacketReq(@NonNull ByteReader reader, boolean isLast) {
        // Any failure inside BlobUtils shows up as null, and this method passes that null on after
        // logging it.
        Packet packet = BlobUtils.decodeBlobPacket(reader, true, isLast);
        if (packet == null) {
            LOG.error("decodeSendPacketReq decodePacketFromRaw FAILED");
            return null;
        }
        return new SendPacketReq(packet);
    }

    /**
     * Hands BlobUtils both the plain and the _LAST op code, so the receiver can tell from
     * ConfigPacket.decode which part ends the blob.
     */
    public static SafeList<byte[]> encodeSendPacket(int seq, @NonNull byte[] bytes, int mtu) {
        return BlobUtils.encodeBytesToPackets(bytes,
                seq,
                0,
                OpCodes.SEND_DISPLAY_CFG_REQ_V1,
                OpCodes.SEND_DISPLAY_CFG_REQ_V1_LAST,
                mtu);
    }

    //

    public static @Nullable StdBlobRsp decodeRsp(@NonNull ByteReader r) {
        // The three bytes are read in the same order encodeRsp writes them: reqId, seq, blob.
        try {
            int reqId = r.readUnsignedByte();
            int seq   = r.readUnsignedByte();
            int blob  = r.readUnsignedByte();
            return new StdBlobRsp(reqId, seq, blob);
        } catch (Exception e) {
            LOG.error("decodeRsp Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Four bytes in total: op code 5, then request id, sequence and blob status, each one unsigned
     * byte.
     */
    public static byte[] encodeRsp(int reqId, int seq, int blob) {
        Encoder encoder = new Encoder();
        encoder.writeUInt8(OpCodes.SEND_DISPLAY_CFG_RSP);
        encoder.writeUInt8(reqId);
        encoder.writeUInt8(seq);
        encoder.writeUInt8(blob);
        return encoder.toByteArray();
    }

    //
    // SUBTYPES
    //

    public static class GetReq {

        final int code;

        public GetReq(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

    }

    /**
     * Packet here is the blob Packet type, not the app.packet.Packet behind ConfigPacket; every
     * accessor passes through to the wrapped blob packet.
     */
    public static class SendPacketReq extends ConfigPacket implements Packet {

        private final @NonNull Packet packet;

        public SendPacketReq(@NonNull Packet packet) {
            super(166);
            this.packet = packet;
        }

        @Override
        public Integer getId() {
            return packet.getId();
        }

        @Override
        public @NonNull byte[] getData() {
            return packet.getData();
        }

        @Override
        public boolean isLast() {
            return packet.isLast();
        }

        @Override
        public int getSeq() {
            return packet.getSeq();
        }

        @Override
        public @NonNull String toString() {
            return "BDisplayCfgCodec.SendPacketReq []";
        }
    }

    /**
     * The blob field holds a status that toString renders through StdBlobStatus.describe instead
     * of printing the raw number.
     */
    public static class StdBlobRsp extends ConfigPacket {

        private final int reqId;
        private final int seq;
        private final int blob;

        StdBlobRsp(int reqId, int seq, int blob) {
            super(166);
            this.reqId = reqId;
            this.seq   = seq;
            this.blob  = blob;
        }

        public int getReqId() {
            return reqId;
        }

        @Override
        public @NonNull String toString() {
            return "BDisplayCfgPacket.StdBlobRsp [" + "reqId=" + reqId + " " +
                    StdBlobStatus.describe(blob) + " seq=" + seq + "]";
        }

        public int getBlob() {
            return blob;
        }
    }

}
