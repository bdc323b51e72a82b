/*
 * Encodes a plan-id request as a constant leading byte plus a one-byte requestId, and decodes it
 * back from a reader that is already past that leading byte. Decoding failures are logged and
 * yield null.
 */
package app.protocol.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.PrefixLogger;

public class GetPlanIdReq extends ConfigPacket {

    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger("BGetPlanIdReq");

    private final int requestId;

    /**
     * Package-private, so outside this package instances come only from decodeReq.
     */
    GetPlanIdReq(int requestId) {
        super(243);
        this.requestId = requestId;
    }

    public static byte[] encode(int requestId) {
        Encoder encode = new Encoder();
        // decodeReq does not read this byte; it starts at the requestId.
        encode.writeUInt8(20);
        encode.writeUInt8(requestId);
        return encode.toByteArray();
    }

    @Nullable
    public static GetPlanIdReq decodeReq(@NonNull ByteReader brd) {
        try {
            int requestId = brd.readUnsignedByte();
            return new GetPlanIdReq(requestId);
        } catch (Exception e) {
            LOG.error("decodeReq Exception", e);
            return null;
        }
    }

    public int getRequestId() {
        return requestId;
    }

    @Override
    @NonNull
    public String toString() {
        return "BGetPlanIdReq [requestId=" + requestId + "]";
    }
}
