/*
 * Builds outgoing pages as byte arrays, with one static method per page. Each method writes the
 * page number first and then the fields in a fixed order. Optional inputs are scaled and usually
 * truncated. A null input becomes a marker: all ones in most fields, zero in a few
 * user-configuration fields. The methods share no state, so calls are independent.
 */
package ant.fec.packet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.codec.Encoder;

public class PacketEncoder {

    @NonNull
    public static byte[] encodeBasicResistance(double position) {
        Encoder encoder = new Encoder();
        encoder.writeUInt8(0x30);
        encoder.writeUInt8(0xFF);
        encoder.writeUInt8(0xFF);
        encoder.writeUInt8(0xFF);
        encoder.writeUInt8(0xFF);
        encoder.writeUInt8(0xFF);
        encoder.writeUInt8(0xFF);
        // The position is doubled and rounded, so 37.5 becomes 75.
        encoder.writeScaledUInt8((int) Math.round(position * 2.0));
        return encoder.toByteArray();
    }

    @NonNull
    public static byte[] encodeCalibrationRequest(boolean zeroOffset, boolean staticSpinDown) {
        Encoder encoder = new Encoder();
        encoder.writeUInt8(0x01);
        // Bit 7 requests spin-down and bit 6 requests zero offset; both true give 0xC0.
        encoder.writeUInt8((staticSpinDown ? 0x80 : 0x00) | (zeroOffset ? 0x40 : 0x00)); // calib requested
        encoder.writeUInt8(0x00);
        encoder.writeUInt8(0xFF); // none (temp)
        encoder.writeUInt16(0xFFFF);
        encoder.writeUInt16(0xFFFF);
        return encoder.toByteArray();
    }

    @NonNull
    public static byte[] encodeDataPageRequest(int dataPage) {
        Encoder encoder = new Encoder();
        // Only dataPage varies; every other byte written here is a constant.
        encoder.writeUInt8(0x46);
        encoder.writeUInt16(0xFFFF);
        encoder.writeUInt8(0xFF);
        encoder.writeUInt8(0xFF);
        encoder.writeUInt8(0x03);
        encoder.writeScaledUInt8(dataPage);
        encoder.writeUInt8(0x01);
        return encoder.toByteArray();
    }

    @NonNull
    public static byte[] encodeTargetPower(double targetPower) {
        Encoder encoder = new Encoder();
        encoder.writeUInt8(0x31); // data page 49
        encoder.writeUInt8(0xFF); // nothing
        encoder.writeUInt8(0xFF);
        encoder.writeUInt8(0xFF);
        encoder.writeUInt8(0xFF);
        encoder.writeUInt8(0xFF);
        // Target power is in quarter units and rounded, so 250.3 gives round(1001.2) = 1001.
        encoder.writeScaledUInt16((int) Math.round((4 * targetPower)));
        return encoder.toByteArray();
    }

    @NonNull
    public static byte[] encodeTrackResistance(@Nullable Double grade, @Nullable Double rollingResistance) {
        Encoder encoder = new Encoder();
        encoder.writeUInt8(0x33); // data page 51
        encoder.writeUInt8(0xFF); // nothing
        encoder.writeUInt8(0xFF);
        encoder.writeUInt8(0xFF);
        encoder.writeUInt8(0xFF);
        if (grade != null) {
            // The grade is offset by 200, scaled by 100 and truncated. For example, 5.0 gives
            // 20500 and -3.0 gives 19700.
            encoder.writeScaledUInt16((int) ((grade + 200) * 100));
        } else {
            encoder.writeUInt16(0xFFFF);
        }
        if (rollingResistance != null) {
            // Rolling resistance is scaled by 20000 and truncated, so 0.004 gives 80.
            encoder.writeScaledUInt8((int) (rollingResistance * 20000));
        } else {
            encoder.writeUInt8(0xFF);
        }
        return encoder.toByteArray();
    }

    @NonNull
    public static byte[] encodeUserConfiguration(@Nullable Double userWeight, @Nullable Double wheelDiameterOffset, @Nullable Double bikeWeight, @Nullable Double wheelDiameter, @Nullable Double gearRatio) {
        Encoder encoder = new Encoder();

        encoder.writeUInt8(0x37);
        if (userWeight != null) {
            // The weight is scaled by 100 and truncated, so 75.5 gives 7550. A null weight writes
            // 0 here, not 0xFFFF.
            encoder.writeScaledUInt16((int) (userWeight * 100));
        } else {
            encoder.writeUInt16(0x0000);
        }

        encoder.writeUInt8(0xFF);

        // The low 4 bits hold the wheel-diameter offset. A value above 10 is clamped to 10, any
        // other value is truncated, and null gives 15. Examples: 3.7 gives 3 and 12 gives 10.
        int wheelAndBike = wheelDiameterOffset != null ? wheelDiameterOffset.doubleValue() > 10 ? 10 : wheelDiameterOffset.intValue() : 15; // 0xF
        // Bits 4 and up hold the bike weight times 20, or 4095 when null. Example: offset 3 and
        // weight 10.0 give 3 | (200 << 4) = 3203.
        wheelAndBike |= (bikeWeight != null ? (int) (bikeWeight * 20) : 4095) << 4; // 0xFFF
        encoder.writeScaledUInt16(wheelAndBike);

        if (wheelDiameter != null) {
            // The diameter is divided by 10 and truncated, so 700 gives 70; null writes 0.
            encoder.writeScaledUInt8((int) (wheelDiameter / 10.0));
        } else {
            encoder.writeUInt8(0x0000);
        }
        if (gearRatio != null) {
            // The gear ratio is divided by 0.03 and truncated, so 2.0 gives 66; null writes 0.
            encoder.writeScaledUInt8((int) (gearRatio / 0.03));
        } else {
            encoder.writeUInt8(0x0000);
        }
        return encoder.toByteArray();
    }

    public static byte[] encodeWindResistance(@Nullable Double windResistanceCoefficient, @Nullable Double windSpeed, @Nullable Double draftingFactor) {
        Encoder encoder = new Encoder();
        encoder.writeUInt8(0x32); // data page 50
        encoder.writeUInt8(0xFF); // nothing
        encoder.writeUInt8(0xFF);
        encoder.writeUInt8(0xFF);
        encoder.writeUInt8(0xFF);
        if (windResistanceCoefficient != null) {
            // The coefficient is scaled by 100 and truncated, so 0.51 gives 51.
            encoder.writeScaledUInt8((int) (windResistanceCoefficient * 100));
        } else {
            encoder.writeUInt8(0xFF);
        }
        if (windSpeed != null) {
            // The wind speed is truncated toward zero and then offset by 127. Example: -5.8 gives
            // -5 + 127 = 122.
            encoder.writeScaledUInt8(windSpeed.intValue() + 127);
        } else {
            encoder.writeUInt8(0xFF);
        }
        if (draftingFactor != null) {
            // The drafting factor is scaled by 100, so 1.0 gives 100.
            encoder.writeScaledUInt8((int) (draftingFactor * 100));
        } else {
            encoder.writeUInt8(0xFF);
        }
        return encoder.toByteArray();
    }
}
