/*
 * Builds a fixed 20-byte vibrate request, opcode first, from interleaved values, and decodes its
 * response, which has no payload.
 */
package c.i.c.l.txcp;

import androidx.annotation.NonNull;
import app.codec.ByteReader;

public class VibratePacket extends Packet {
    public static byte[] encodeRequest(@NonNull int... values) {
        byte[] ret = new byte[1 + 19];
        ret[0] = 0x3D;
        try {
            // even-indexed values fill from offset 1, odd-indexed ones from offset 12
            for (int i = 0; i < values.length; i++) {
                // Each value keeps only its low 8 bits. Example: values a, b, c put a at offset 1,
                // b at 12 and c at 3. Index 9 would land at offset 20, past the end, so the
                // exception stops writing there and the bytes already set are returned.
                byte b = (byte) values[i];
                if (i % 2 == 0)
                    ret[i + 1] = b;
                else
                    ret[i + 11] = b;
            }
        }
        catch (Exception e) {
            // ignored
        }
        return ret;
    }

    public VibratePacket(ResponseCode rspCode, ByteReader reader) {
        super(0x80, rspCode);
    }

    @Override @NonNull
    public String toString() {
        return "TXCPR_VibratePacket [getRspCode()=" + getRspCode() + "]";
    }
}
