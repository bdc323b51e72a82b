/*
 * Response to a reset-app-config request; it has no payload, so the constructor ignores the reader
 * and keeps only the response code.
 */
package c.i.c.l.txcp;

import androidx.annotation.NonNull;
import app.codec.ByteReader;

public class ResetAppConfigPacket extends Packet {
    public static byte getCommandId() {
        return (byte) 0x35;
    }

    public ResetAppConfigPacket(ResponseCode rspCode, ByteReader reader) {
        super(0x82, rspCode);
    }

    @Override @NonNull
    public String toString() {
        return "TXCPR_ResetAppConfigPacket [getRspCode()=" + getRspCode() + "]";
    }
}
