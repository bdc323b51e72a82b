/*
 * Encodes a route-info request as a constant leading byte followed by the requestId byte, and
 * decodes the requestId from a reader positioned after that leading byte. Any read failure is
 * logged and becomes a null result.
 */
package app.protocol.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.PrefixLogger;

public class GetRouteInfoReq extends ConfigPacket {

    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger("BGetRouteInfoReq");

    private final int requestId;

    /**
     * Package-private, so code outside this package gets instances only through decodeReq.
     */
    GetRouteInfoReq(int requestId) {
        super(230);
        this.requestId = requestId;
    }

    public static byte[] encode(int requestId) {
        Encoder enc = new Encoder();
        // decodeReq never reads this byte.
        enc.writeUInt8(16);
        enc.writeUInt8(requestId);
        return enc.toByteArray();
    }

    @Nullable
    public static GetRouteInfoReq decodeReq(@NonNull ByteReader brd) {
        try {
            int requestId = brd.readUnsignedByte();
            return new GetRouteInfoReq(requestId);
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
        return "BGetRouteInfoReq [requestId=" + requestId + "]";
    }

}
