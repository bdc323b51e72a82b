/*
 * Carries one message string for notification request types 0 to 4. encodeReq writes the type byte
 * and then the message via writeString. decodeReq reads it back with readString from the reader
 * left after the type byte. Before writing, a null message becomes empty and anything longer than
 * 255 characters is cut, with a warning logged.
 */
package app.notif.codec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.Log2;
import app.transport.blob.BlobUtils;
import app.util2.SafeList;

public class NotifReqSingleStringCodec {
    private static final String TAG = "BNotifReqSingleStringCodec";

    public static class SingleStringReq extends NotifReqCodec.ReqBase {
        @NonNull private final String msg;

        public SingleStringReq(int notifReqId, int type, @NonNull String msg) {
            super(notifReqId, type);
            this.msg = msg;
        }

        @NonNull
        public String getMsg() {
            return msg;
        }

        @NonNull
        @Override
        public String toString() {
            return TAG + ".Req [notifReqId=" + getNotifReqId() +
                    " type=" + getType() +
                    " msg=" + msg + "]";
        }
    }

    @Nullable
    protected static SingleStringReq decodeReq(@NonNull ByteReader buffer, int notifReqId, int type) {
        try {
            // Uses readString rather than the null-terminated read of the other codecs, so it must
            // stay paired with writeString in encodeReq.
            String msg = buffer.readString();
            return new SingleStringReq(notifReqId, type, msg);
        } catch (Exception e) {
            Log2.error(TAG, "decodeReq Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    public static SafeList<byte[]> encodeReq(int type, int notifReqId, @Nullable String message, int mtu) {
        if (message == null) {
            message = "";
        }
        // length counts UTF-16 chars, not encoded bytes; a 300-character message keeps its first
        // 255.
        if (message.length() > 255) {
            message = message.substring(0, 255);
            Log2.warn(TAG, "encodeReqParts message truncated");
        }
        Encoder encoder = new Encoder();
        encoder.writeUInt8(type);
        encoder.writeString(message);
        return BlobUtils.encodeBytesToPackets(encoder.toByteArray(), notifReqId, 0, 0, 1, mtu);
    }
}
