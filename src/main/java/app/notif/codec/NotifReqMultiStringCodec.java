/*
 * Carries a variable list of strings, which NotifReqCodec uses for types 5, 6 and 13. encodeReq
 * writes the type byte followed by each string with a null terminator. decodeReq receives the
 * reader positioned after the type byte and reads null-terminated strings until no bytes remain.
 * The string count is never stored and is implied by the payload length.
 */
package app.notif.codec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.Log2;
import app.transport.blob.BlobUtils;
import app.util2.SafeList;

import java.util.ArrayList;
import java.util.List;

public class NotifReqMultiStringCodec {
    private static final String TAG = "BNotifReqMultiStringCodec";

    public static class MultiStringReq extends NotifReqCodec.ReqBase {
        @NonNull private final List<String> strings;

        public MultiStringReq(int notifReqId, int type, @NonNull List<String> strings) {
            super(notifReqId, type);
            this.strings = strings;
        }

        @NonNull
        public List<String> getStrings() {
            return strings;
        }

        @NonNull
        @Override
        public String toString() {
            return TAG + ".Req [notifReqId=" + getNotifReqId() +
                    " type=" + getType() +
                    " strings=" + strings + "]";
        }
    }

    @Nullable
    protected static MultiStringReq decodeReq(@NonNull ByteReader buffer, int notifReqId, int type) {
        try {
            List<String> strings = new ArrayList<>();
            // An empty payload yields an empty list, not null; a payload holding "a", terminator,
            // "b", terminator yields ["a", "b"].
            while (buffer.remaining() > 0) {
                strings.add(buffer.readNullTerminatedString());
            }
            return new MultiStringReq(notifReqId, type, strings);
        } catch (Exception e) {
            Log2.error(TAG, "decodeReq Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    public static SafeList<byte[]> encodeReq(int type, int notifReqId, @NonNull List<String> strings, int mtu) {
        Encoder encoder = new Encoder();
        encoder.writeUInt8(type);
        // An empty list encodes to the type byte alone, which decodes back to an empty list.
        for (String string : strings) {
            encoder.writeCString(string);
        }
        return BlobUtils.encodeBytesToPackets(encoder.toByteArray(), notifReqId, 0, 0, 1, mtu);
    }
}
