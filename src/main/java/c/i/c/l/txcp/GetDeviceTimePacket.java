/*
 * Response to a get-device-time request; when the response code is Success, it decodes an unsigned
 * 32-bit seconds-since-epoch value into a TimeInstant.
 */
package c.i.c.l.txcp;

import androidx.annotation.NonNull;
import app.codec.ByteReader;
import app.units.TimeInstant;

public class GetDeviceTimePacket extends Packet {
    public static byte getCommandId() {
        return (byte) 0x01;
    }

    /**
     * Null when the response code is not Success, so callers of getDeviceTime must check for null.
     */
    private final TimeInstant deviceTime;

    public GetDeviceTimePacket(ResponseCode rspCode, ByteReader reader) {
        super(0x7F, rspCode);
        if (isSuccess()) {
            long seconds = reader.readUnsignedInt32();
            this.deviceTime = TimeInstant.ofSeconds(seconds);
        }
        else {
            this.deviceTime = null;
        }
    }

    public TimeInstant getDeviceTime() {
        return deviceTime;
    }

    @Override @NonNull
    public String toString() {
        return "TXCPR_GetDeviceTimePacket [deviceTime=" + deviceTime + ", getRspCode()=" + getRspCode() + "]";
    }
}
