/*
 * Encodes and decodes notification-event messages that travel as blobs. encodeReq writes a
 * one-byte event type and splits it into packets sized for the given MTU. decodeReq turns a
 * received blob into an EventReq, taking the event id from the blob id. decodeRspPart wraps one
 * raw packet as an EventReqPart. Every decode failure is logged and returned as null rather than
 * thrown, so callers must check for null.
 */
package app.notif.codec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.Log2;
import app.transport.blob.Blob;
import app.transport.blob.BlobUtils;
import app.transport.blob.Packet;
import app.util2.SafeList;

public class NotifEventCodec {
    private static final String TAG = "BNotifEventCodec";

    /**
     * Holds the event id, which comes from the blob id, and the type byte read from the payload;
     * like the other request messages it passes 163 to NotifMessage.
     */
    public static class EventReq extends NotifMessage {
        private final int notifEventId;
        private final int notifEventType;

        public EventReq(int notifEventId, int notifEventType) {
            super(163);
            this.notifEventId = notifEventId;
            this.notifEventType = notifEventType;
        }

        @NonNull
        @Override
        public String toString() {
            return TAG + ".Req [notifEventId=" + notifEventId +
                    " notifEventType=" + notifEventType + "]";
        }

        public int getNotifEventType() {
            return notifEventType;
        }
    }

    /**
     * Each Packet method delegates to the wrapped packet, so id, data, last flag and sequence are
     * exactly what BlobUtils decoded; this message passes 314 to NotifMessage.
     */
    public static class EventReqPart extends NotifMessage implements Packet {
        @NonNull final Packet wrappedReq;

        public EventReqPart(@NonNull Packet wrappedReq) {
            super(314);
            this.wrappedReq = wrappedReq;
        }

        @Override
        public Integer getId() {
            return wrappedReq.getId();
        }

        @NonNull
        @Override
        public byte[] getData() {
            return wrappedReq.getData();
        }

        @Override
        public boolean isLast() {
            return wrappedReq.isLast();
        }

        @Override
        public int getSeq() {
            return wrappedReq.getSeq();
        }

        @NonNull
        @Override
        public String toString() {
            return TAG + ".ReqPart []";
        }
    }

    @Nullable
    public static EventReq decodeReq(@NonNull Blob blob) {
        try {
            ByteReader buffer = new ByteReader(blob.getData());
            int notifEventType =  buffer.readUnsignedByte();
            Integer blobId = blob.getId();
            // Without a blob id there is no event id to report, so the blob is rejected even if
            // its type byte is valid.
            if (blobId == null) {
                Log2.error(TAG, "decodeReq no blobId");
                return null;
            }
            // only event type 1 is accepted
            if (notifEventType != 1) {
                Log2.error(TAG, "decodeReq unknown notifEventType", notifEventType);
                return null;
            }
            return new EventReq(blobId, notifEventType);
        } catch (Exception e) {
            Log2.error(TAG, "decodeReq Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    public static EventReqPart decodeRspPart(@NonNull ByteReader data, boolean reservedBitSet) {
        // The true argument and the caller's reservedBitSet flag pass straight through to
        // BlobUtils; a null result means the raw bytes did not form a packet.
        Packet packet = BlobUtils.decodeBlobPacket(data, true, reservedBitSet);
        if (packet == null) {
            Log2.error(TAG, "decodeRspPart decodePacketFromRaw FAILED");
            return null;
        }
        return new EventReqPart(packet);
    }

    @NonNull
    public static SafeList<byte[]> encodeReq(int notifEventType, int notifEventId, int mtu) {
        Encoder encoder = new Encoder();
        encoder.writeUInt8(notifEventType);
        // The payload is just the type byte; note that this method takes the type before the id,
        // while EventReq takes the id first, and it passes 0, 5, 6 where the request codecs pass
        // 0, 0, 1.
        return BlobUtils.encodeBytesToPackets(encoder.toByteArray(), notifEventId, 0, 5, 6, mtu);
    }

    @NonNull
    @Override
    public String toString() {
        return TAG;
    }
}
