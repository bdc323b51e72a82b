/*
 * Encodes a set-device-time request carrying seconds since epoch, and decodes its response, which
 * has no payload.
 */
package c.i.c.l.txcp;

import androidx.annotation.NonNull;
import app.codec.ByteReader;
import app.units.TimeInstant;

public class SetDeviceTimePacket extends Packet {
    @NonNull
    public static byte[] encodeRequest(@NonNull TimeInstant deviceTime) {
        long sec = (long) deviceTime.secondsSinceEpoch();
        byte[] ret = new byte[10];
        ret[0] = 0x02;
        // The seconds are written little-endian into bytes 1 to 4, and bits above 32 are dropped;
        // for example, 0x01020304 becomes 04 03 02 01.
        ret[1] = (byte)(sec & 0xFF);
        ret[2] = (byte) ((sec >> 8) & 0xFF);
        ret[3] = (byte) ((sec >> 16) & 0xFF);
        ret[4] = (byte) ((sec >> 24) & 0xFF);
        return ret;
    }

    public SetDeviceTimePacket(ResponseCode rspCode, ByteReader reader) {
        super(0x86, rspCode);
    }

    @Override @NonNull
    public String toString() {
        return "TXCPR_SetDeviceTimePacket [getRspCode()=" + getRspCode() + "]";
    }
}
