/*
 * Decodes a calibration response page and builds calibration requests. The constructor reads a
 * flag byte, skips one byte, then reads temperature, zero offset and spin-down time. It keeps each
 * value only when it is not its all-ones marker. For zero offset and spin-down time, the matching
 * flag bit must also be set. encodeRequest hands request building to PacketEncoder.
 */
package ant.fec.packet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.codec.ByteReader;

public class CalibrationResponsePacket extends FecPacket {

    boolean zeroOffsetCalib = false;
    boolean spinDownCalib = false;

    @Nullable
    Double zeroOffset;

    @Nullable
    Double spinDownTime;

    @Nullable
    Double temperature;

    protected CalibrationResponsePacket(@NonNull ByteReader br) {
        // Passes 236 to the parent as the packet id, independent of the bytes read.
        super(236);

        int calibrationByte = br.readUnsignedByte();

        // Bit 6 flags zero-offset calibration and bit 7 flags spin-down; these flags gate whether
        // the later fields are kept.
        if ((calibrationByte & 0x40) == 0x40) {
            zeroOffsetCalib = true;
        }
        if ((calibrationByte & 0x80) == 0x80) {
            spinDownCalib = true;
        }

        // This byte is consumed and its content is not used.
        br.readUnsignedByte();

        // 0xFF means unknown; a raw 90 gives 90/2 - 25 = 20.0.
        double value = br.readUnsignedByte();
        if (value != 0xFF) {
            // 0.5 °C resolution with 25° offset
            temperature = (value / 2.0) - 25;
        }

        value = br.readUnsignedShort();
        // Kept unscaled, and only when bit 6 was set; otherwise the field stays null even though
        // it was read.
        if (zeroOffsetCalib && value != 0xFFFF) {
            zeroOffset = value;
        }

        // Kept only when bit 7 was set and the value is not 0xFFFF; for example, 1500 is stored as
        // 1500.0.
        value = br.readUnsignedShort();
        if (spinDownCalib && value != 0xFFFF) {
            spinDownTime = value;
        }
    }

    @Nullable
    public Double getSpinDownTime() {
        return spinDownTime;
    }

    @Nullable
    public Double getTemperature() {
        return temperature;
    }

    @Nullable
    public Double getZeroOffset() {
        return zeroOffset;
    }

    public boolean isSpinDownCalib() {
        return spinDownCalib;
    }

    public boolean isZeroOffsetCalib() {
        return zeroOffsetCalib;
    }

    @NonNull
    @Override
    public String toString() {
        return "FECCalibrationRequestResponsePacket ["
                + "Zero Offset Calib: " + zeroOffsetCalib
                + ", Spin Down Calib: " + spinDownCalib
                + ", Temp (degC): " + temperature
                + ", Zero Offset: " + zeroOffset
                + ", Spin Down Time (ms): " + spinDownTime
                + "]";
    }

    /**
     * Produces the same bytes as PacketEncoder.encodeCalibrationRequest, with spinDown passed as
     * its second argument.
     */
    public static byte[] encodeRequest(boolean zeroOffset, boolean spinDown) {
        return PacketEncoder.encodeCalibrationRequest(zeroOffset, spinDown);
    }
}
