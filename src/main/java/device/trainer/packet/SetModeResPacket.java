/*
 * Response packet of type 60 for resistance mode, converting between a 0..1 resistance and an
 * inverted 14-bit scale on which raw 0 means a resistance of 1.0.
 */
package device.trainer.packet;

import androidx.annotation.NonNull;

import app.codec.ByteReader;
import app.ant.queue.ByteUuidUtils;

public class SetModeResPacket extends CpmPacket {
    private final float resistance;

    public SetModeResPacket(CpmPacket.ResponseCode responseCode, ByteReader reader) {
        super(60, responseCode);
        if(reader.remaining() > 0) {
            // Decoding inverts the scale: raw 0 gives 1.0, raw 16383 gives 0.0, and raw 4096 gives
            // about 0.75. With no bytes left, -1 marks the value as unset for isResistanceSet.
            this.resistance = 1.0F - (reader.readUnsignedShort()/16383.0F);
        } else {
            this.resistance = -1.0F;
        }
    }

    @NonNull
    public static byte[] encodeRequest(float resistance) {
        // Example: 0.5 gives (int)(0.5 × 16383) = (int)8191.5 = 8191, which is then sent low byte
        // first.
        int encodeValue = (int)((1.0F - resistance) * 16383.0F);
        encodeValue = ByteUuidUtils.toUnsignedShort(encodeValue);
        byte c = Opcode.TRAINER_SET_RESISTANCE_MODE.getCode();
        return new byte[] { c, (byte) encodeValue, (byte) (encodeValue >> 8)};
    }

    public float getResistance() {
        return resistance;
    }

    public boolean isResistanceSet() {
        return resistance >= 0.0F;
    }

    @Override
    @NonNull
    public String toString() {
        return "CPMCPWR_SetModeResPacket [resistance=" + resistance + ", getRspCode()=" + getResponseCode2() + "]";
    }
}
