/*
 * Response packet of type 70 holding a brake strength factor; the request is the single opcode
 * byte.
 */
package device.trainer.packet;

import androidx.annotation.NonNull;

import app.codec.ByteReader;

public class ReadBrakeStrengthFactorPacket extends CpmPacket {
    final double brakeStrengthFactor;

    protected ReadBrakeStrengthFactorPacket(@NonNull ResponseCode responseCode, @NonNull ByteReader reader) {
        super(70, responseCode);

        int scaledFactor = reader.readUnsignedShort();
        // The raw value is in thousandths: 1250 becomes 1.25, so the range is 0 to 65.535.
        double factor = (scaledFactor / 1000.0);

        this.brakeStrengthFactor = factor;
    }

    public static byte encodeRequest() {
        return Opcode.TRAINER_READ_BRAKE_STRENGTH_FACTOR.getCode();
    }

    public double getBrakeStrengthFactor() {
        return brakeStrengthFactor;
    }

    @Override
    @NonNull
    public String toString() {
        return "CPMCPWR_ReadBrakeStrengthFactorPacket [getRspCode()=" + getResponseCode2() + ": " + brakeStrengthFactor+"]";
    }
}
