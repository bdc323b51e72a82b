/*
 * Encodes a request that turns one trainer feature on or off, and decodes the matching reply,
 * which echoes the feature code and its enabled flag. Decoding looks the code up in
 * TrainerFeatures.ErgFeature and rejects codes it does not know, so a built packet always holds a
 * valid feature.
 */
package device.trainer.packet;

import androidx.annotation.NonNull;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.device.api.TrainerFeatures;

public class SetTrainerFeatureEnabledPacket extends CpmPacket {
    @NonNull
    private final TrainerFeatures.ErgFeature feature;
    private final boolean enabled;

    protected SetTrainerFeatureEnabledPacket(@NonNull ResponseCode rspCode,@NonNull ByteReader reader) throws PacketException {
        super(196, rspCode);

        // Reads the feature code before the flag; the reply layout is the code byte then the
        // boolean, the same order encode writes.
        int melnomexFeatureCode = reader.readUnsignedByte();
        enabled = reader.readBoolean();

        TrainerFeatures.ErgFeature ergFeature = TrainerFeatures.ErgFeature.fromCode(melnomexFeatureCode);
        // An unknown feature code aborts decoding with PacketException, so the feature field is
        // never null once the object exists.
        if(ergFeature == null)
            throw new PacketException("Invalid melnomexFeatureCode "+melnomexFeatureCode);

        feature = ergFeature;
    }

    public static byte[] encode(@NonNull TrainerFeatures.ErgFeature feature,boolean enabled) {
        // Request layout: opcode byte, feature code byte, then the enabled flag as written by
        // Encoder.writeBoolean.
        Encoder encoder = new Encoder();
        encoder.writeUInt8(Opcode.TRAINER_SET_FEATURE_ENABLED_STATE.getCode());
        encoder.writeUInt8(feature.getCode());
        encoder.writeBoolean(enabled);

        return encoder.toByteArray();
    }

    @NonNull
    public TrainerFeatures.ErgFeature getFeature() {
        return feature;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    @NonNull
    public String toString() {
        return "CPMCPWR_SetTrainerFeatureEnabledPacket [" +
                "melnomexFeature=" + feature +
                ", isEnabled=" + enabled +
                "]";
    }
}
