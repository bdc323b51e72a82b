/*
 * Response packet of type 194 with no payload, plus a request encoder that sends the brake-on
 * spindown opcode followed by a 16-bit torque value.
 */
package device.trainer.packet;

import androidx.annotation.NonNull;

import app.codec.Encoder;
import app.log.PrefixLogger;

public class InitSpindownBrakeOnPacket extends CpmPacket {
    private static final PrefixLogger log = new PrefixLogger("CPMCPWR_InitSpindownBrakeOnPacket");

    protected InitSpindownBrakeOnPacket(@NonNull ResponseCode responseCode) {
        super(194, responseCode);
    }

    public static byte[] encodeRequest(double angularTorque) {
        log.error("encodeRequest: scale= " + angularTorque);
        if(angularTorque < 0.0) {
            angularTorque = 0.0;
        }
        if(angularTorque > 1.0) {
            angularTorque = 1.0;
        }

        // The clamped input is inverted onto 14 bits: 0.0 gives 0x3FFF (16383), 1.0 gives 0, and
        // 0.25 gives (int)(0.75 × 16383) = 12287.
        int trainerTorque = (int)((1-angularTorque) * 0x3FFF);

        Encoder e = new Encoder();
        e.writeUInt8(Opcode.TRAINER_INIT_BRAKE_ON_SPINDOWN.getCode());
        e.writeUInt16(trainerTorque);

        return e.toByteArray();
    }

    @Override
    @NonNull
    public String toString() {
        return "CPMCPWR_InitSpindownBrakeOnPacket [" + getResponseCode2() + "]";
    }
}
