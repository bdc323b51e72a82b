/*
 * Response packet of type 53 that carries a brake strength factor in thousandths, with a request
 * encoder using the same scale.
 */
package device.trainer.packet;

import androidx.annotation.NonNull;

import app.codec.ByteReader;
import app.codec.Encoder;

public class SetBrakeStrengthFactorPacket extends CpmPacket {
    final double brakeStrengthFactor;

    public SetBrakeStrengthFactorPacket(CpmPacket.ResponseCode responseCode, ByteReader reader) {
        super(53, responseCode);

        // Always reads the 16-bit value, with no check of remaining bytes, unlike the mode
        // responses.
        int scaledFactor = reader.readUnsignedShort();
        double factor = (scaledFactor / 1000.0);

        this.brakeStrengthFactor = factor;
    }

    public static byte[] encodeRequest(double brakeStrengthFactor) {
        Encoder e = new Encoder();
        e.writeUInt8(Opcode.TRAINER_SET_BRAKE_STRENGTH_FACTOR.getCode());

        // Scaled by 1000 and truncated, so 1.2345 is sent as 1234 and reads back as 1.234.
        int encodeValue = (int)(brakeStrengthFactor * 1000.0);

        e.writeUInt16(encodeValue);

        return e.toByteArray();
    }

    public double getBrakeStrengthFactor() {
        return brakeStrengthFactor;
    }

    @Override
    @NonNull
    public String toString() {
        return "CPMCPWR_SetBrakeStrengthFactorPacket [getRspCode()=" + getResponseCode2() + ": " + brakeStrengthFactor+"]";
    }
}
