/*
 * Decodes a user configuration page into nullable user weight, wheel-diameter offset, bike weight,
 * wheel diameter and gear ratio. It also offers a static encoder that hands off to PacketEncoder.
 * A field stays null when its raw value is the not-set marker: all ones for the first four fields,
 * zero for gear ratio.
 */
package ant.fec.packet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.codec.ByteReader;

public class UserConfigurationPacket extends FecPacket {

    @Nullable
    private Double userWeight;
    @Nullable
    private Integer wheelDiameterOffset;
    @Nullable
    private Double bikeWeight;
    @Nullable
    private Double wheelDiameter;
    @Nullable
    private Double gearRatio;

    protected UserConfigurationPacket(@NonNull ByteReader br) {
        // Passes 240 to the parent as the packet id.
        super(240);

        // The weight is in hundredths, so 7550 gives 75.5.
        int value = br.readUnsignedShort();

        if (value != 0xFFFF) {
            userWeight = value / 100.0;
        }

        // This byte is consumed and its content is not used.
        br.readUnsignedByte();

        value = br.readUnsignedShort();

        // The low 4 bits are the wheel-diameter offset, and 0x0F means not set.
        int _wheelDiameterOffset = value & 0x0f;

        if (_wheelDiameterOffset != 0x0f) {
            wheelDiameterOffset = _wheelDiameterOffset;
        }

        // The remaining 12 bits are bike weight in 1/20 units. Example: 3203 gives offset 3 and
        // weight 200 / 20.0 = 10.0.
        value = value >> 4;

        if (value != 0xfff) {
            bikeWeight = value / 20.0;
        }

        value = br.readUnsignedByte();

        // The value is divided by 100, so 70 gives 0.7.
        if (value != 0xFF) {
            wheelDiameter = value / 100.0;
        }

        value = br.readUnsignedByte();

        // Zero means not set; 66 gives 66 * 3.0 / 100 = 1.98.
        if (value != 0x00) {
            gearRatio = value * 3.0 / 100;
        }
    }

    public static byte[] encodeUserConfiguration(@Nullable Double userWeight, @Nullable Double wheelDiameterOffset, @Nullable Double bikeWeight, @Nullable Double wheelDiameter, @Nullable Double gearRatio) {
        return PacketEncoder.encodeUserConfiguration(userWeight, wheelDiameterOffset, bikeWeight, wheelDiameter, gearRatio);
    }

    @Nullable
    public Double getBikeWeight() {
        return bikeWeight;
    }

    @Nullable
    public Double getGearRatio() {
        return gearRatio;
    }

    @Nullable
    public Double getUserWeight() {
        return userWeight;
    }

    @Nullable
    public Double getWheelDiameter() {
        return wheelDiameter;
    }

    @Nullable
    public Integer getWheelDiameterOffset() {
        return wheelDiameterOffset;
    }

    @NonNull
    @Override
    public String toString() {
        return "FECUserConfigurationPacket ["
                + "mUserWeight=" + userWeight
                + ", mWheelDiameterOffset=" + wheelDiameterOffset
                + ", mBikeWeight=" + bikeWeight
                + ", mWheelDiameter=" + wheelDiameter
                + ", mGearRatio=" + gearRatio
                + "]";
    }
}
