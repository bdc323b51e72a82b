/*
 * Builds a set-app-config request for one config part and decodes the response, which echoes the
 * part number as an unsigned byte.
 */
package c.i.c.l.txcp;

import androidx.annotation.NonNull;
import app.codec.ByteReader;

public class SetAppConfigPacket extends Packet {
    public static byte[] encodeRequest(int part, @NonNull byte[] data) {
        // The output is the opcode, the part truncated to one byte, then 1 to 16 data bytes, so at
        // most 18 bytes; for example, part 2 with 3 data bytes yields a 5-byte array.
        if (data.length < 1 || data.length > 16)
            throw new IllegalArgumentException("TXCPR_SetAppConfigPacket.encodeRequest() data must be between 1-16 bytes long (inclusive)");
        byte[] ret = new byte[data.length + 2];
        ret[0] = 0x34;
        ret[1] = (byte) part;
        int offset = 2;
        for (byte b : data) {
            ret[offset++] = b;
        }
        return ret;
    }

    private final int part;

    public SetAppConfigPacket(@NonNull ResponseCode rspCode, @NonNull ByteReader reader) {
        super(0x85, rspCode);
        // Read regardless of the response code.
        part = reader.readUnsignedByte();
    }

    public int getPart() {
        return part;
    }

    @Override @NonNull
    public String toString() {
        return "TXCPR_SetAppConfigPacket [part=" + part + ", getRspCode()=" + getRspCode() + "]";
    }
}
