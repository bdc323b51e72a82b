/*
 * Decodes a calibration-in-progress data page into nullable fields that the getters expose. The
 * constructor gets a reader already past the page number, which FecPacket.create consumed. It
 * reads, in a fixed order, a calibration flag byte, a condition byte, a temperature byte and then
 * two 16-bit fields for target speed and target spin-down time. A field whose raw value is its
 * all-ones marker stays null.
 */
package ant.fec.packet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.codec.ByteReader;

public class CalibrationInProgressPacket extends FecPacket {

    boolean zeroOffsetCalib = false;
    boolean spinDownCalib = false;

    @Nullable
    SpeedCondition speedCondition;

    @Nullable
    Double temperature;

    @Nullable
    TemperatureCondition temperatureCondition;

    @Nullable
    Double targetSpeed;

    @Nullable
    Double targetSpinDownTime;

    protected CalibrationInProgressPacket(@NonNull ByteReader br) {
        // Passes 237 to the parent as the packet id; this value is not taken from the bytes read.
        super(237);

        int calibrationByte = br.readUnsignedByte();

        // Bit 6 flags zero-offset calibration and bit 7 flags spin-down calibration; the other
        // bits are ignored.
        if ((calibrationByte & 0x40) == 0x40) {
            zeroOffsetCalib = true;
        }
        if ((calibrationByte & 0x80) == 0x80) {
            spinDownCalib = true;
        }

        // Only the high nibble is kept. Bits 4-5 give the temperature condition and bits 6-7 give
        // the speed condition. Example: 0x90 gives temperature code 1 (TOO_LOW) and speed code 2
        // (OK), while speed code 3 maps to null.
        int stateByte = br.readUnsignedByte() & 0xF0;

        temperatureCondition = TemperatureCondition.fromCode((stateByte >> 4) & 0x3);
        speedCondition = SpeedCondition.fromCode((stateByte >> 6) & 0x3);

        // 0xFF means there is no reading; a raw 100 gives 100/2 - 25 = 25.0.
        double value = br.readUnsignedByte();
        if (value != 0xFF) {
            // 0.5 °C resolution with 25° offset
            temperature = (value / 2.0) - 25;
        }

        // The value is in thousandths, so 5000 becomes 5.0; 0xFFFF leaves the field null.
        value = br.readUnsignedShort();
        if (value != 0xFFFF) {
            targetSpeed = (value / 1000.0);
        }

        // The field is always consumed, but it is kept unscaled only when the spin-down flag is
        // set and the raw value is not 0xFFFF.
        value = br.readUnsignedShort();
        if (spinDownCalib && value != 0xFFFF) {
            targetSpinDownTime = value;
        }
    }

    @Nullable
    public Double getTargetSpeed() {
        return targetSpeed;
    }

    @Nullable
    public Double getTargetSpinDownTime() {
        return targetSpinDownTime;
    }

    @Nullable
    public Double getTemperature() {
        return temperature;
    }

    @Nullable
    public TemperatureCondition getTemperatureCondition() {
        return temperatureCondition;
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
        return "FECCalibrationInProgressPacket ["
                + "Zero Offset Calib: " + zeroOffsetCalib
                + ", Spin Down Calib: " + spinDownCalib
                + ", Temp (degC): " + temperature
                + ", Temp Condition: " + temperatureCondition
                + ", Speed Condition: " + speedCondition
                + ", Target Speed (m/s): " + targetSpeed
                + ", Target Spin Down Time (ms): " + targetSpinDownTime
                + "]";
    }

    @Nullable
    public SpeedCondition getSpeedCondition() {
        return speedCondition;
    }
}
