/*
 * Response packet of type 197 reporting whether one ErgFeature is enabled. On a non-success
 * response the constructor reads nothing and leaves feature null and enabled false. On success it
 * reads a feature code byte and an enabled flag. A code that ErgFeature.fromCode maps to null
 * throws PacketException, which propagates out of CpmPacket.parse.
 */
package device.trainer.packet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.device.api.TrainerFeatures.ErgFeature;
import app.packet.Packet;

public class ReadTrainerFeatureEnabledPacket extends CpmPacket {
    @Nullable private ErgFeature feature;
    private boolean enabled;

    protected ReadTrainerFeatureEnabledPacket(@NonNull ResponseCode responseCode, @NonNull ByteReader reader) throws Packet.PacketException {
        super(197, responseCode);
        // Checked first, so a failed response consumes no further bytes from the reader.
        if (responseCode != ResponseCode.SUCCESS) {
            this.feature = null;
            this.enabled = false;
            return;
        }

        int melnomexFeatureCode = reader.readUnsignedByte();
        // The feature code comes before the flag, and both are read before the code is validated.
        this.enabled = reader.readBoolean();

        ErgFeature f = ErgFeature.fromCode(melnomexFeatureCode);

        if (f == null) {
            throw new Packet.PacketException("Invalid melnomexFeatureCode "+melnomexFeatureCode);
        }

        this.feature = f;
    }


    /**
     * The request is the opcode followed by the feature's code byte, the same code the response
     * echoes.
     */
    public static byte[] encodeRequest(@NonNull ErgFeature feature) {
        Encoder e = new Encoder();
        e.writeUInt8(Opcode.TRAINER_READ_FEATURE_ENABLED_STATE.getCode());
        e.writeUInt8(feature.getCode());

        return e.toByteArray();
    }

    @Nullable
    public ErgFeature getMelnomexFeature() { return feature; }



    public boolean isEnabled() { return enabled; }

    @Override
    @NonNull
    public String toString() {
        return "CPMCPWR_ReadTrainerFeatureEnabledPacket [melnomexFeature=" + feature + ", isEnabled=" + enabled + "]";
    }
}
