/*
 * Response packet of type 195 holding a model brake strength; the request sends the opcode
 * followed by one config byte.
 */
package device.trainer.packet;

import androidx.annotation.NonNull;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.PrefixLogger;

public class ReadModelBrakeStrengthPacket extends CpmPacket {
    @NonNull private static final PrefixLogger log = new PrefixLogger("CPMCPWR_ReadModelBrakeStrengthPacket");
    private final double modelBrakeStrength;

    protected ReadModelBrakeStrengthPacket(@NonNull ResponseCode responseCode, @NonNull ByteReader reader) {
        super(195, responseCode);
        // The unsigned 32-bit raw value is in millionths, so 2500000 becomes 2.5.
        this.modelBrakeStrength = reader.readUnsignedInt32() / 1000000.0;
    }

    public static byte[] encodeRequest(int config) {
        log.info("encodeRequest", config);

        Encoder e = new Encoder();
        e.writeUInt8(Opcode.TRAINER_READ_MODEL_BRAKE_STRENGTH.getCode());
        // The config is sent as given in one byte; this class does not interpret it.
        e.writeUInt8(config);

        return e.toByteArray();
    }

    public double getModelBrakeStrength() {
        return modelBrakeStrength;
    }

    @Override
    @NonNull
    public String toString() {
        return "CPMCPWR_ReadModelBrakeStrengthPacket [" + getResponseCode2() + "]";
    }
}
