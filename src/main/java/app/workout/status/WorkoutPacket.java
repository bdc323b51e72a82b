/*
 * Defines the workout protocol's opcode values and the single entry point that turns an incoming
 * frame into a typed packet. decode reads the first byte as the opcode and hands the same reader,
 * now at the body, to the matching codec, so each codec reads only its own fields. Each concrete
 * packet passes an int to the constructor, which forwards it to PacketBase. WorkoutOpCode holds
 * the wire values and their names for logging.
 */
package app.workout.status;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.log.Log2;
import app.transport.PacketBase;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class WorkoutPacket extends PacketBase {

    private static final String TAG = "BWorkoutPacket";

    @Nullable
    public static WorkoutPacket decode(@NonNull ByteReader reader) {
        int opCode = reader.readUnsignedByte();
        switch (opCode) {
            // The two status opcodes are handed to BWorkoutStatusCodec.
            case WorkoutOpCode.GET_WORKOUT_STATUS:
                return BWorkoutStatusCodec.decodeGetRsp(reader);
            case WorkoutOpCode.SET_WORKOUT_STATUS:
                return BWorkoutStatusCodec.decodeSetRsp(reader);
            case WorkoutOpCode.REMOTE_WORKOUT_CMD_EVENT:
                return RemoteWorkoutCmdEventPacket.decodeEvent(reader);
            // Request opcodes and request parts that the codecs here encode are not decoded. They
            // break out of the switch, log a warning and return null.
            case WorkoutOpCode.REMOTE_WORKOUT_CMD_REQ:
                break;
            case WorkoutOpCode.REMOTE_WORKOUT_CMD_RSP:
                return RemoteWorkoutCmdCodec.decodeRsp(reader);
            case WorkoutOpCode.WORKOUT_DATA_V1:
                return WorkoutDataV1Codec.decodeRsp(reader);
            case WorkoutOpCode.WORKOUT_DATA_V2_REQ_LAST:
            case WorkoutOpCode.WORKOUT_DATA_V2_REQ:
                break;
            case WorkoutOpCode.WORKOUT_DATA_V2_REQ_RSP:
                return WorkoutDataV2ReqCodec.decodeRsp(reader);
            case WorkoutOpCode.WORKOUT_DATA_V2_LAST:
            // Paired part opcodes share one decoder, and the _LAST opcode becomes the isLast flag.
            case WorkoutOpCode.WORKOUT_DATA_V2:
                return WorkoutDataV2Codec.decodeReqPart(reader,
                        opCode == WorkoutOpCode.WORKOUT_DATA_V2_LAST);
            case WorkoutOpCode.WORKOUT_DATA_V2_RSP:
                return WorkoutDataV2Codec.decodeRsp(reader);
            case WorkoutOpCode.SET_DISPLAY_VALUES_RSP:
                return WorkoutDisplayValuesCodec.decodeRsp(reader);
            case WorkoutOpCode.SET_DISPLAY_VALUES_LAST:
            case WorkoutOpCode.SET_DISPLAY_VALUES:
                break;
            case WorkoutOpCode.SEND_DELETIONS_RSP:
                return WorkoutDeletionsCodec.decodeRsp(reader);
            case WorkoutOpCode.SEND_DELETIONS_LAST:
            case WorkoutOpCode.SEND_DELETIONS:
                return WorkoutDeletionsCodec.decodeReqPart(reader,
                        opCode == WorkoutOpCode.SEND_DELETIONS_LAST);
            // UNKNOWN_OP_CODE is a defined value, so it takes the warning path rather than the
            // assertion below.
            case WorkoutOpCode.UNKNOWN_OP_CODE:
                break;
            // Values with no constant, such as 0x01 or 0x03 to 0x07, report an assertion and
            // return null directly, skipping the warning.
            default:
                Log2.reportAssertion(opCode);
                return null;
        }
        Log2.warn(TAG, "create unexpected opcode", opCode);
        return null;
    }

    public WorkoutPacket(int opCode) {
        super(opCode);
    }

    /**
     * Wire values of the first frame byte. Each blob request opcode is followed by its _LAST and
     * _RSP values, as with 0x09, 0x0a and 0x0b.
     */
    public static class WorkoutOpCode {

        /**
         * A source-retained marker that is discarded at compile time. It lists no values, so it
         * does not restrict which ints reach nameOf.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface WorkoutOpCodeDef {}

        public static final int GET_WORKOUT_STATUS = 0x00;

        public static final int WORKOUT_DATA_V1 = 0x02;

        public static final int UNKNOWN_OP_CODE = 0x08;

        public static final int SEND_DELETIONS = 0x09;

        public static final int SEND_DELETIONS_LAST = 0x0a;

        public static final int SEND_DELETIONS_RSP = 0x0b;

        public static final int SET_DISPLAY_VALUES = 0x0c;

        public static final int SET_DISPLAY_VALUES_LAST = 0x0d;

        public static final int SET_DISPLAY_VALUES_RSP = 0x0e;

        public static final int SET_WORKOUT_STATUS = 0x0f;

        public static final int REMOTE_WORKOUT_CMD_EVENT = 0x10;

        public static final int WORKOUT_DATA_V2_REQ = 0x11;

        public static final int WORKOUT_DATA_V2_REQ_LAST = 0x12;

        public static final int WORKOUT_DATA_V2_REQ_RSP = 0x13;

        public static final int WORKOUT_DATA_V2 = 0x14;

        public static final int WORKOUT_DATA_V2_LAST = 0x15;

        public static final int WORKOUT_DATA_V2_RSP = 0x16;

        public static final int REMOTE_WORKOUT_CMD_REQ = 0x17;

        public static final int REMOTE_WORKOUT_CMD_RSP = 0x18;


        /**
         * Gives a constant's name for logging. Any other value reports an assertion and returns
         * "UNKNOWN_" with the decimal value, so 0x20 gives "UNKNOWN_32".
         */
        @NonNull
        public static String nameOf(@WorkoutOpCodeDef int opCode) {
            switch (opCode) {
                case GET_WORKOUT_STATUS:
                    return "GET_WORKOUT_STATUS";
                case WORKOUT_DATA_V1:
                    return "WORKOUT_DATA_V1";
                case UNKNOWN_OP_CODE:
                    return "UNKNOWN_OP_CODE";
                case SEND_DELETIONS:
                    return "SEND_DELETIONS";
                case SEND_DELETIONS_LAST:
                    return "SEND_DELETIONS_LAST";
                case SEND_DELETIONS_RSP:
                    return "SEND_DELETIONS_RSP";
                case SET_DISPLAY_VALUES:
                    return "SET_DISPLAY_VALUES";
                case SET_DISPLAY_VALUES_LAST:
                    return "SET_DISPLAY_VALUES_LAST";
                case SET_DISPLAY_VALUES_RSP:
                    return "SET_DISPLAY_VALUES_RSP";
                case SET_WORKOUT_STATUS:
                    return "SET_WORKOUT_STATUS";
                case REMOTE_WORKOUT_CMD_EVENT:
                    return "REMOTE_WORKOUT_CMD_EVENT";
                case WORKOUT_DATA_V2_REQ:
                    return "WORKOUT_DATA_V2_REQ";
                case WORKOUT_DATA_V2_REQ_LAST:
                    return "WORKOUT_DATA_V2_REQ_LAST";
                case WORKOUT_DATA_V2_REQ_RSP:
                    return "WORKOUT_DATA_V2_REQ_RSP";
                case WORKOUT_DATA_V2:
                    return "WORKOUT_DATA_V2";
                case WORKOUT_DATA_V2_LAST:
                    return "WORKOUT_DATA_V2_LAST";
                case WORKOUT_DATA_V2_RSP:
                    return "WORKOUT_DATA_V2_RSP";
                case REMOTE_WORKOUT_CMD_REQ:
                    return "REMOTE_WORKOUT_CMD_REQ";
                case REMOTE_WORKOUT_CMD_RSP:
                    return "REMOTE_WORKOUT_CMD_RSP";


                default:
                    Log2.reportAssertion(opCode);
                    return "UNKNOWN_" + opCode;
            }
        }
    }
}
