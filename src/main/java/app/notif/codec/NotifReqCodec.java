/*
 * Entry point for notification requests and their responses. decodeReq reads the leading type byte
 * of a blob and dispatches on it to the per-type codec, which parses the rest of the same reader;
 * the blob id becomes the request id. decodeRsp reads a three-byte response, encodeReq packetizes
 * a request that has only a type, and encodeBytes builds a four-byte response. Each type value
 * written by a per-type encoder must match its case in this dispatch.
 */
package app.notif.codec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.Log2;
import app.transport.blob.Blob;
import app.transport.blob.BlobUtils;
import app.util2.SafeList;

public class NotifReqCodec {
    private static final String TAG = "BNotifReqCodec";

    /**
     * Holds three unsigned bytes read in the order id, seq, result; its constructor is
     * package-private, so code outside this package gets one only from decodeRsp.
     */
    public static class Rsp extends NotifMessage {
        private final int notifReqId;
        private final int seq;
        private final int result;

        Rsp(int notifReqId, int seq, int result) {
            super(163);
            this.notifReqId = notifReqId;
            this.seq = seq;
            this.result = result;
        }

        public int getNotifReqId() {
            return notifReqId;
        }

        public int getResult() {
            return result;
        }

        public int getSeq() {
            return seq;
        }

        @NonNull
        @Override
        public String toString() {
            return TAG + ".Rsp [notifReqId=" + notifReqId + " seq=" + seq + " result=" + result + "]";
        }
    }

    /**
     * Common parent of every per-type request; it is also returned directly for types that carry
     * no payload.
     */
    public static class ReqBase extends NotifMessage {
        private final int notifReqId;
        private final int type;

        public ReqBase(int notifReqId, int type) {
            super(163);
            this.notifReqId = notifReqId;
            this.type = type;
        }

        public int getType() {
            return type;
        }

        @NonNull
        @Override
        public String toString() {
            return TAG + ".Req [notifReqId=" + notifReqId + " type=" + type + "]";
        }

        public int getNotifReqId() {
            return notifReqId;
        }
    }

    @Nullable
    public static ReqBase decodeReq(@NonNull Blob blob) {
        try {
            ByteReader buffer = new ByteReader(blob.getData());
            int type = buffer.readUnsignedByte();
            Integer blobId = blob.getId();
            if (blobId == null) {
                Log2.error(TAG, "decodeReq no blobId");
                return null;
            }
            // For example, type 6 goes to the multi-string codec and type 10 to the active-mode
            // codec; an unlisted type such as 14 returns null without a log line, unlike the other
            // failures here.
            switch (type) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    return NotifReqSingleStringCodec.decodeReq(buffer, blobId, type);
                case 5:
                case 6:
                case 13:
                    return NotifReqMultiStringCodec.decodeReq(buffer, blobId, type);
                case 7:
                    return NotifReqAngiCallImminentCodec.decodeReq(buffer, blobId, type);
                case 8:
                    return NotifReqAngiCallSentCodec.decodeReq(buffer, blobId, type);
                case 10:
                    return NotifReqAngiActiveModeStatusCodec.decodeReq(buffer, blobId, type);
                case 9:
                case 11:
                case 12:
                    // types without payload
                    return new ReqBase(blobId, type);
                default:
                    return null;

            }
        } catch (Exception e) {
            Log2.error(TAG, "decodeReq Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    public static Rsp decodeRsp(@NonNull ByteReader buffer) {
        try {
            // Bytes [4, 0, 1] give request id 4, seq 0 and result 1.
            int notifReqId = buffer.readUnsignedByte();
            int seq = buffer.readUnsignedByte();
            int result = buffer.readUnsignedByte();
            return new Rsp(notifReqId, seq, result);
        } catch (Exception e) {
            Log2.error(TAG, "decodeRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    @NonNull
    public static SafeList<byte[]> encodeReq(int type, int notifReqId, int mtu) {
        Encoder encoder = new Encoder();
        // The payload is only the type byte, so this suits the no-payload types 9, 11 and 12 that
        // decodeReq answers with a plain ReqBase.
        encoder.writeUInt8(type);
        return BlobUtils.encodeBytesToPackets(encoder.toByteArray(), notifReqId, 0, 0, 1, mtu);
    }

    /**
     * Builds [0, id, type, result]; for example, id 4, type 2 and result 0 give [0, 4, 2, 0].
     */
    public static byte[] encodeBytes(int notifReqId, int type, int result) {
        Encoder encoder = new Encoder();
        // leading 0 before the three fields
        encoder.writeUInt8(0);
        encoder.writeUInt8(notifReqId);
        encoder.writeUInt8(type);
        encoder.writeUInt8(result);
        return encoder.toByteArray();
    }

    @NonNull
    @Override
    public String toString() {
        return TAG;
    }
}
