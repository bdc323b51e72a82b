/*
 * Base type for trainer messages. It defines the one-byte opcode set and a static parse that reads
 * the opcode and builds the matching packet class. Replies with the RESPONSE opcode are handed to
 * CpmPacket.parse, and a fixed set of other opcodes map to concrete packets: some decode the
 * payload bytes and some take the reader. Any other opcode is logged and gives null.
 */
package device.trainer.packet;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.log.PrefixLogger;
import app.packet.Packet;

public abstract class TrainerPacket extends Packet {

    @NonNull private final static PrefixLogger log = new PrefixLogger("CPMCPW_Packet");

    ///////////////////////////////////////// Opcode /////////////////////////////////////////
    public enum Opcode {
        /**
         * Each constant stores its wire value as a byte; codes of 0x80 and above become negative
         * bytes, so lookups mask with 0xFF.
         */
        RESPONSE(0x01),
        RESERVED_02(0x02),
        FACTORY_CALIBRATE(0x03),
        SET_SLOPE(0x04),
        SET_TEMP_SLOPE(0x05),
        ENABLE_ANT_RADIO(0x06),
        ASSIGN_DEVICE_INFO(0x07),
        READ_TEMPERATURE(0x08),
        READ_CALIBRATION(0x09),
        READ_DEVICE_INFO(0x0A),
        SET_DEVICE_CAPABILITIES(0x0B),
        READ_DEVICE_CAPABILITIES(0x0C),
        RESERVED_20(0x20),
        READ_ACCELEROMETER(0x21),
        TRAINER_SET_RESISTANCE_MODE(0x40),
        TRAINER_SET_STANDARD_MODE(0x41),
        TRAINER_SET_ERG_MODE(0x42),
        TRAINER_SET_SIM_MODE(0x43),
        TRAINER_SET_CRR_ROLLING_RESISTANCE_COEF(0x44),
        TRAINER_SET_C(0x45),
        TRAINER_SET_GRADE(0x46),
        TRAINER_SET_WIND_SPEED(0x47),
        TRAINER_SET_WHEEL_CIRCUMFERENCE(0x48),
        TRAINER_INIT_SPINDOWN(0x49),
        TRAINER_READ_MODE(0x4a),
        TRAINER_SET_FTP_MODE(0x4b),
        TRAINER_CONNECT_ANT_SENSOR(0x4f),
        TRAINER_TEST_OP(0x50),
        TRAINER_SET_CONTROL_PASSCODE(0x51),
        TRAINER_RESET_CONTROL_PASSCODE(0x52),
        TRAINER_ENABLE_CONTROL(0x53),
        TRAINER_SET_FEATURE_ENABLED_STATE(0x54),
        TRAINER_READ_FEATURE_ENABLED_STATE(0x55),
        TRAINER_SPINDOWN_RESULT(0x5a),
        TRAINER_SET_BRAKE_STRENGTH_FACTOR(0x5b),
        TRAINER_INIT_BRAKE_ON_SPINDOWN(0x5c),
        TRAINER_READ_BRAKE_STRENGTH_FACTOR(0x5d),
        TRAINER_READ_CALIBRATION_CAPABILITIES(0x5e),
        TRAINER_READ_MODEL_BRAKE_STRENGTH(0x5f),

        // 0x8x - Kurt
        KURT_SET_DRIVE_CIRCUMFERENCE(0x80),
        KURT_SET_SPINDOWN_PARAMS(0x81),
        KURT_SET_DRAG_PARAMS(0x82),
        KURT_SET_MOMENT_OF_INERTIA(0x83),
        KURT_SPINDOWN_RESULT(0x8a),

        /**
         * NULL is the fallback fromCode returns for unknown codes, so callers always get a
         * non-null constant.
         */
        NULL(0xff);

        private final byte code;

        /////////////////////////////////// Lookup ///////////////////////////////////
        @NonNull
        private static SparseArray<Opcode> byCode = new SparseArray<>();

        @NonNull
        public final static Opcode all[] = values();

        static {
            // Masking with 0xFF keys the entries by 0..255, so 0x8a is stored under 138 rather
            // than -118.
            for(Opcode reqType : all)
                byCode.put(reqType.getCode() & 0xFF, reqType);
        }

        /////////////////////////////////// Constructors ///////////////////////////////////

        Opcode(int code) {
            // The narrowing cast keeps the low eight bits, so 0xff is stored as -1.
            this.code = (byte)code;
        }

        @NonNull
        public static Opcode fromCode(int code) {
            // Expects an unsigned code from 0 to 255 to match the masked keys; a negative argument
            // finds nothing and yields NULL.
            Opcode cpmCmd = byCode.get(code);

            if(cpmCmd != null)
                return cpmCmd;
            else
                return NULL;
        }

        /////////////////////////////////// Properties ///////////////////////////////////

        public byte getCode() {
            return code;
        }
    }

    /////////////////////////////////// Constructors ///////////////////////////////////

    protected TrainerPacket(int size) {
        // Passes the value given by each subclass straight on to Packet.
        super(size);
    }

    /////////////////////////////////// Static Constructors ///////////////////////////////////

    @Nullable
    public static TrainerPacket parse(@NonNull ByteReader reader) throws PacketException {
        // The opcode byte is consumed first, and the bytes after it are read as the payload used
        // by the constructors below.
        Opcode opcode = Opcode.fromCode(reader.readUnsignedByte());
        byte[] payload = reader.readRemainingBytes();

        // responses
        switch (opcode) {
            // RESPONSE is checked in its own switch and returns at once, so the second switch only
            // sees other opcodes.
            case RESPONSE:
                return CpmPacket.parse(reader);
        }

        // methods
        switch (opcode) {
            // These three are built from the payload array alone.
            case TRAINER_SPINDOWN_RESULT:
                return new SpindownResultPacket(payload);
            case TRAINER_SET_GRADE:
                return new SetGradeResponsePacket(payload);
            case TRAINER_SET_C:
                return new RollingResistanceResponsePacket(payload);

            // Mode replies are created with a SUCCESS response code, because no response byte is
            // read for these opcodes.
            case TRAINER_SET_STANDARD_MODE:
                return new SetStandardModePacket(CpmPacket.ResponseCode.SUCCESS,reader);
            case TRAINER_SET_SIM_MODE:
                return new SetSimModePacket(CpmPacket.ResponseCode.SUCCESS);
            case TRAINER_SET_ERG_MODE:
                return new SetModeErgPacket(CpmPacket.ResponseCode.SUCCESS,reader);
            case TRAINER_SET_RESISTANCE_MODE:
                return new SetModeResPacket(CpmPacket.ResponseCode.SUCCESS,reader);
            case TRAINER_SET_FTP_MODE:
                return new SetModeFtpPacket(CpmPacket.ResponseCode.SUCCESS,reader);

            // Unlisted opcodes, including NULL from an unknown code, are logged and give null, so
            // callers must handle a null result.
            default:
                log.error("create unrecognized op code",opcode);
                return null;
        }
    }
}
