/*
 * Carries two strings, a name and a second name, as notification request type 8. encodeReq writes
 * type byte 8 and then each string through writeCString. decodeReq is reached from
 * NotifReqCodec.decodeReq with the type byte already consumed, and reads the two strings back in
 * the same order with readNullTerminatedString. Swapping the order on either side would swap the
 * fields.
 */
package app.notif.codec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.Log2;
import app.transport.blob.BlobUtils;
import app.util2.SafeList;

public class NotifReqAngiCallSentCodec {
    private static final String TAG = "BNotifReqAngiCallSentCodec";

    public static class CallSentReq extends NotifReqCodec.ReqBase {
        @NonNull private final String name;
        @NonNull private final String secondName;

        public CallSentReq(int notifReqId, int type, @NonNull String name, @NonNull String secondName) {
            super(notifReqId, type);
            this.name = name;
            this.secondName = secondName;
        }

        @NonNull
        public String getSecondName() {
            return secondName;
        }

        @NonNull
        public String getName() {
            return name;
        }

        /**
         * Only name appears here; secondName is left out of the log text.
         */
        @NonNull
        @Override
        public String toString() {
            return TAG + ".Req [notifReqId=" + getNotifReqId() +
                    " type=" + getType() +
                    " name=" + name + "]";
        }
    }

    @Nullable
    protected static CallSentReq decodeReq(@NonNull ByteReader buffer, int notifReqId, int type) {
        try {
            String name = buffer.readNullTerminatedString();
            // The second read starts right after the first string's terminator; an exception from
            // either read is logged below and yields null.
            String secondName = buffer.readNullTerminatedString();
            return new CallSentReq(notifReqId, type, name, secondName);
        } catch (Exception e) {
            Log2.error(TAG, "decodeReq Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    @NonNull
    public static SafeList<byte[]> encodeReq(int notifReqId, @NonNull String name, @NonNull String secondName, int mtu) {
        Encoder encoder = new Encoder();
        encoder.writeUInt8(8);
        encoder.writeCString(name);
        encoder.writeCString(secondName);
        return BlobUtils.encodeBytesToPackets(encoder.toByteArray(), notifReqId, 0, 0, 1, mtu);
    }
}
