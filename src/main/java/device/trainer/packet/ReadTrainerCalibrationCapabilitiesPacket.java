/*
 * Response packet of type 57 that reads two 16-bit flag words and answers per-parameter queries
 * from them. The first word read fills paramBFlags and backs isParamValid; the second fills
 * paramAFlags and backs isParamSet. supports maps each CalibrationParam to one of the low seven
 * bits, so the upper bits of either word are never consulted.
 */
package device.trainer.packet;

import androidx.annotation.NonNull;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.PrefixLogger;
import app.device.api.CalibrationControl;

public class ReadTrainerCalibrationCapabilitiesPacket extends CpmPacket implements CalibrationControl.CalibrationStatusListener {
    /**
     * One mask per parameter, from bit 0 for wheel circumference up to bit 6 for temperature
     * slope, shared by both flag words.
     */
    private static final int WHEEL_CIRCUMFERENCE_FLAG     = 0b00000001;
    private static final int SYSTEM_DRAG_SPINDOWN_FLAG    = 0b00000010;
    private static final int BRAKE_STRENGTH_SPINDOWN_FLAG = 0b00000100;
    private static final int MANUAL_ZERO_FLAG             = 0b00001000;
    private static final int FACTORY_CALIBRATION_FLAG     = 0b00010000;
    private static final int SLOPE_FLAG                   = 0b00100000;
    private static final int TEMPERATURE_SLOPE_FLAG       = 0b01000000;

    private final int paramBFlags;
    private final int paramAFlags;

    protected ReadTrainerCalibrationCapabilitiesPacket(@NonNull ResponseCode responseCode, @NonNull ByteReader reader) {
        super(57, responseCode);
        // Wire order matters: the B word comes before the A word, so swapping these reads would
        // swap what isParamValid and isParamSet report.
        this.paramBFlags = reader.readUnsignedShort();
        this.paramAFlags = reader.readUnsignedShort();
    }

    public static byte[] encodeRequest() {
        Encoder e = new Encoder();
        e.writeUInt8(Opcode.TRAINER_READ_CALIBRATION_CAPABILITIES.getCode());

        return e.toByteArray();
    }

    /**
     * Tests one bit per parameter. For example, flags 0b00001010 make SYSTEM_DRAG_SPINDOWN and
     * MANUAL_ZERO true and every other parameter false.
     */
    private boolean supports(@NonNull CalibrationControl.CalibrationParam param, int flags) {
        switch(param) {
            case WHEEL_CIRCUMFERENCE:
                return (flags & WHEEL_CIRCUMFERENCE_FLAG) > 0;

            case SYSTEM_DRAG_SPINDOWN:
                return (flags & SYSTEM_DRAG_SPINDOWN_FLAG) > 0;

            case BRAKE_STRENGTH_SPINDOWN:
                return (flags & BRAKE_STRENGTH_SPINDOWN_FLAG) > 0;

            case MANUAL_ZERO:
                return (flags & MANUAL_ZERO_FLAG) > 0;

            case FACTORY_CALIBRATION:
                return (flags & FACTORY_CALIBRATION_FLAG) > 0;

            case SLOPE:
                return (flags & SLOPE_FLAG) > 0;

            case TEMPERATURE_SLOPE:
                return (flags & TEMPERATURE_SLOPE_FLAG) > 0;

            // A parameter with no case is logged and then reported as unsupported by the return
            // below.
            default: PrefixLogger.logStatic(param);
        }

        return false;
    }

    @Override
    public boolean isParamSet(@NonNull CalibrationControl.CalibrationParam param) {
        return supports(param, paramAFlags);
    }

    @Override
    public boolean isParamValid(@NonNull CalibrationControl.CalibrationParam param) {
        return supports(param, paramBFlags);
    }

    @Override
    @NonNull
    public String toString() {
        return "CPMCPWR_ReadTrainerCalibrationCapabilitiesPacket [" + getResponseCode2() + "]";
    }
}
