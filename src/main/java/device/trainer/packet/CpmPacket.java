/*
 * Base for trainer control-point response packets, each pairing a packet type with a ResponseCode.
 * parse reads an opcode byte and a response code byte, and returns null for OPCODE_NOT_SUPPORTED.
 * On success it consumes one more byte, then dispatches on the opcode to the subclass constructor,
 * which reads any remaining fields from the same reader. Unknown response codes fall back to
 * UNSPECIFIED_ERROR rather than failing, and an opcode without a case is logged and gives null.
 */
package device.trainer.packet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.log.PrefixLogger;
import app.packet.Packet;

public abstract class CpmPacket extends TrainerPacket {

    /**
     * Codes carried in the byte after the opcode; each code is stored as a byte.
     */
    protected enum ResponseCode {
        RESERVED(0x00),
        SUCCESS(0x01),
        OPCODE_NOT_SUPPORTED(0x02),
        UNSPECIFIED_ERROR(0x03),
        AUTHENTICATE_FAILED(0x04),
        CALIBRATION_ERROR(0x05),
        TRAINER_ERROR (0x40);

        @NonNull private final static ResponseCode[] VALUES = values();

        private final byte code;

        ResponseCode(int code) {
            // The cast keeps the low 8 bits. Every listed code is below 0x80, so each stays
            // positive as a byte.
            this.code = (byte) code;
        }

        public byte getCode() {
            return this.code;
        }

        /**
         * Matches by value after widening the stored byte to int. An input with no listed code,
         * such as 0x85, falls through the loop.
         */
        @NonNull public static ResponseCode fromCode(int code)
        {
            for(ResponseCode op : VALUES) {
                if (op.getCode() == code) {
                    return op;
                }
            }

            // An unknown code is logged and mapped to UNSPECIFIED_ERROR, so callers never get null
            // and an unknown response counts as a failure.
            log.error("Unrecognized code " + code);
            return UNSPECIFIED_ERROR;
        }

        public boolean isSuccess() {
            return this == SUCCESS;
        }
    }

    @NonNull private static final PrefixLogger log = new PrefixLogger("CPMCPWR_Packet");

    @NonNull private final ResponseCode responseCode;

    // ---------------------------------------------------------------------------------------------
    // CpmPacket
    // ---------------------------------------------------------------------------------------------

    protected CpmPacket(int type, @NonNull ResponseCode responseCode) {
        super(type);
        this.responseCode = responseCode;
    }

    /**
     * The reader must be positioned at the opcode byte. A subclass constructor may throw
     * PacketException, which propagates to the caller.
     */
    @Nullable public static CpmPacket parse(@NonNull ByteReader reader) throws Packet.PacketException {
        final Opcode opcode = Opcode.fromCode(reader.readUnsignedByte());
        final ResponseCode responseCode = ResponseCode.fromCode(reader.readUnsignedByte());

        // Returns before any subclass reads, leaving the rest of the payload unread.
        if(responseCode == ResponseCode.OPCODE_NOT_SUPPORTED)
        {
            log.warn("decode OPCODE_NOT_SUPPORTED");
            return null;
        }

        // On success one more byte sits between the response code and the payload. Reading it here
        // moves the reader to the first field the subclass constructors expect. For any other
        // response code this byte is not read.
        if(responseCode.isSuccess()) {
            int vg = reader.readUnsignedByte();
            ResponseCode valueGroup = ResponseCode.fromCode(vg & 0x7F);
            boolean moreDataInResponse = (vg & 0x80) != 0;
        }

        // Each case hands over the same reader, so fields are read from the current position.
        // Cases that pass only the response code read nothing more.
        switch (opcode)
        {
            case TRAINER_SET_RESISTANCE_MODE:
                return new SetModeResPacket(responseCode, reader);
            case TRAINER_SET_STANDARD_MODE:
                return new SetStandardModePacket(responseCode, reader);
            case TRAINER_SET_ERG_MODE:
                return new SetModeErgPacket(responseCode, reader);
            case TRAINER_SET_SIM_MODE:
                return new SetSimModePacket(responseCode);
            case TRAINER_SET_FTP_MODE:
                return new SetModeFtpPacket(responseCode, reader);
            case TRAINER_SET_CRR_ROLLING_RESISTANCE_COEF:
                return new SetRollingResistancePacket(responseCode);
            case TRAINER_SET_C:
                return new SetWindResistancePacket(responseCode);
            case TRAINER_SET_GRADE:
                return new SetGradePacket(responseCode);
            case TRAINER_SET_WIND_SPEED:
                return new SetWindSpeedPacket(responseCode);
            case TRAINER_SET_WHEEL_CIRCUMFERENCE:
                return new SetWheelCircumferencePacket(responseCode);
            case TRAINER_READ_MODE:
                return new ReadModePacket(responseCode, reader);

            case TRAINER_INIT_SPINDOWN:
                return new InitSpindownPacket(responseCode);

            case TRAINER_INIT_BRAKE_ON_SPINDOWN:
                return new InitSpindownBrakeOnPacket(responseCode);

            case TRAINER_READ_MODEL_BRAKE_STRENGTH:
                return new ReadModelBrakeStrengthPacket(responseCode, reader);

            case TRAINER_READ_BRAKE_STRENGTH_FACTOR:
                return new ReadBrakeStrengthFactorPacket(responseCode, reader);

            case TRAINER_READ_CALIBRATION_CAPABILITIES:
                return new ReadTrainerCalibrationCapabilitiesPacket(responseCode, reader);

            case READ_DEVICE_INFO:
                return new ReadDeviceInfoPacket(responseCode, reader);

            case TRAINER_SET_BRAKE_STRENGTH_FACTOR:
                return new SetBrakeStrengthFactorPacket(responseCode, reader);

            case TRAINER_SET_FEATURE_ENABLED_STATE:
                return new SetTrainerFeatureEnabledPacket(responseCode, reader);

            case TRAINER_READ_FEATURE_ENABLED_STATE:
                return new ReadTrainerFeatureEnabledPacket(responseCode, reader);

            default:
                log.error("create unexpected inner op code", opcode);
                return null;
        }
    }

    public ResponseCode getResponseCode2()
    {
        return responseCode;
    }

    /**
     * True only for SUCCESS.
     */
    public boolean isSuccess() {
        return responseCode.isSuccess();
    }

}
