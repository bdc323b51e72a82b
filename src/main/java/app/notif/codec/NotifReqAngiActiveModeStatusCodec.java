/*
 * Carries a one-byte active-mode status as notification request type 10. encodeReq writes type
 * byte 10 and then the status, and packetizes the result for the MTU. decodeReq is reached from
 * NotifReqCodec.decodeReq after that method has consumed the type byte, so it reads only the
 * status byte. A read failure is logged and gives null.
 */
package app.notif.codec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.Log2;
import app.transport.blob.BlobUtils;
import app.util2.SafeList;

public class NotifReqAngiActiveModeStatusCodec {
    private static final String TAG = "BNotifReqAngiActiveModeStatusCodec";

    public static class ActiveModeStatusReq extends NotifReqCodec.ReqBase {
        private final int status;

        public ActiveModeStatusReq(int notifReqId, int type, int status) {
            super(notifReqId, type);
            this.status = status;
        }

        public int getStatus() {
            return status;
        }

        @NonNull
        @Override
        public String toString() {
            return TAG + ".Req [notifReqId=" + getNotifReqId() +
                    " type=" + getType() +
                    " status=" + status + "]";
        }
    }

    @Nullable
    protected static ActiveModeStatusReq decodeReq(@NonNull ByteReader buffer, int notifReqId, int type) {
        try {
            int status = buffer.readUnsignedByte();
            return new ActiveModeStatusReq(notifReqId, type, status);
        } catch (Exception e) {
            Log2.error(TAG, "decodeReq Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    @NonNull
    public static SafeList<byte[]> encodeReq(int notifReqId, int status, int mtu) {
        Encoder encoder = new Encoder();
        encoder.writeUInt8(10);
        // For status 1 the payload is the two bytes [10, 1], which NotifReqCodec routes back here
        // by its first byte.
        encoder.writeUInt8(status);
        return BlobUtils.encodeBytesToPackets(encoder.toByteArray(), notifReqId, 0, 0, 1, mtu);
    }
}
