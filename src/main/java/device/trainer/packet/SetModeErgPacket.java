/*
 * Response packet of type 58 for ERG mode. The response may carry the target watts, and the
 * request sends the opcode followed by the watts.
 */
package device.trainer.packet;

import androidx.annotation.NonNull;

import app.codec.ByteReader;

public class SetModeErgPacket extends CpmPacket {
    private final int ergWatts;

    public SetModeErgPacket(@NonNull ResponseCode responseCode, @NonNull ByteReader reader) {
        super(58, responseCode);
        // With no bytes left, watts stays -1, which isErgMode reports as false.
        int cnt = reader.remaining();
        if(cnt > 0)
        {
            ergWatts = reader.readUnsignedShort();
        } else {
            this.ergWatts = -1;
        }
    }

    @NonNull
    public static byte[] encodeRequest(int watts) {
        // Only the low 16 bits are sent, low byte first, so 250 gives 0xFA then 0x00.
        return new byte[] { Opcode.TRAINER_SET_ERG_MODE.getCode(), (byte) watts, (byte) (watts >> 8)};
    }

    public int getErgWatts() {
        return ergWatts;
    }

    public boolean isErgMode()
    {
        return ergWatts >= 0;
    }

    @Override
    @NonNull
    public String toString() {
        return "CPMCPWR_SetModeErgPacket [ergWatts=" + ergWatts + ", getRspCode()=" + getResponseCode2() + "]";
    }
}
