/*
 * Carries a point in time as notification request type 7. encodeReq writes the type byte and then
 * the time via writeEpochSeconds. decodeReq is called by NotifReqCodec.decodeReq once the type
 * byte is consumed, and reads the value back with readSecondsAsMillis. The wire therefore holds
 * seconds, while both ends of this API work in milliseconds.
 */
package app.notif.codec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.Log2;
import app.transport.blob.BlobUtils;
import app.util2.SafeList;

public class NotifReqAngiCallImminentCodec {
    private static final String TAG = "BNotifReqAngiCallImminentCodec";

    public static class CallImminentReq extends NotifReqCodec.ReqBase {
        private final long timeMs;

        public CallImminentReq(int notifReqId, int type, long timeMs) {
            super(notifReqId, type);
            this.timeMs = timeMs;
        }

        /**
         * Overrides a getTimeMs declared higher in the hierarchy and returns the decoded time in
         * milliseconds.
         */
        @Override
        public long getTimeMs() {
            return timeMs;
        }

        @NonNull
        @Override
        public String toString() {
            return TAG + ".Req [notifReqId=" + getNotifReqId() +
                    " type=" + getType() +
                    " timeMs=" + timeMs + "]";
        }
    }

    @Nullable
    protected static CallImminentReq decodeReq(@NonNull ByteReader buffer, int notifReqId, int type) {
        try {
            // Any exception from this read is logged below and the request becomes null.
            long timeMs = buffer.readSecondsAsMillis();
            return new CallImminentReq(notifReqId, type, timeMs);
        } catch (Exception e) {
            Log2.error(TAG, "decodeReq Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    @NonNull
    public static SafeList<byte[]> encodeReq(int notifReqId, int mtu, long timeMs) {
        Encoder encoder = new Encoder();
        encoder.writeUInt8(7);
        encoder.writeEpochSeconds(timeMs);
        return BlobUtils.encodeBytesToPackets(encoder.toByteArray(), notifReqId, 0, 0, 1, mtu);
    }
}
