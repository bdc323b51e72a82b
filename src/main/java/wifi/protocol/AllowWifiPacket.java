/*
 * Encodes an allow request as an opcode byte followed by a boolean, and decodes the matching
 * response body into an immutable packet holding that flag.
 */
package wifi.protocol;

import androidx.annotation.NonNull;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.PrefixLogger;

public class AllowWifiPacket extends WifiPacket {

    private final static PrefixLogger LOG = new PrefixLogger("BAllowWifiPacket");

    private final boolean allowed;

    private AllowWifiPacket(boolean allowed) {
        super(155);
        this.allowed = allowed;
    }

    public static byte[] encode(boolean allowed) {
        Encoder encoder = new Encoder();
        encoder.writeUInt8(Opcode.ALLOW.getCode());
        encoder.writeBoolean(allowed);
        return encoder.toByteArray();
    }

    /**
     * Expects the opcode byte to be consumed already, as WifiPacket.decode does before
     * dispatching; any read failure is logged and yields null instead of propagating.
     */
    public static AllowWifiPacket decodeRsp(ByteReader reader) {
        try {
            boolean allowed = reader.readBoolean();
            return new AllowWifiPacket(allowed);
        } catch (Exception e) {
            LOG.error("decodeRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }


    public boolean isAllowed() {
        return allowed;
    }

    @Override
    @NonNull
    public String toString() {
        return "BAllowWifiPacket" +
                " [allowed=" + allowed + ']';
    }
}
