package ble.discovery;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.log.Log2;
import app.packet.Packet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import ble.discovery.SensorPacket.OpCodes.OpCodeDef;

public abstract class SensorPacket extends Packet {

    @NonNull
    private static final String TAG = "BSensorPacket";

    protected SensorPacket(int opCode) {
        super(opCode);
    }

    /**
     * Values must match the leading codes the encoders write, such as 4 for pairing and 5 for
     * manager status.
     */
    public static class OpCodes {

        /**
         * Source-only marker for op code ints, with no effect at runtime.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface OpCodeDef {}

        public static final int OP_0 = 0;

        public static final int OP_1 = 1;

        public static final int OP_2 = 2;

        public static final int OP_3 = 3;

        public static final int OP_4 = 4;

        public static final int OP_5 = 5;

        public static final int OP_6 = 6;

        /**
         * ANGI status list
         */
        public static final int OP_7 = 7;

        public static final int OP_8 = 8;

        public static final int OP_9 = 9;

    }

    /**
     * Reads the one-byte op code and hands the rest of the reader to the matching decoder.
     */
    public static @Nullable SensorPacket decode(@NonNull ByteReader reader) {

        @OpCodeDef
        int opCode = reader.readUnsignedByte();

        switch (opCode) {
            case OpCodes.OP_0:
                return StartDiscoveryPacket.decodeRsp(reader);
            case OpCodes.OP_1:
                return StopDiscoveryPacket.decodeReq(reader);
            // OP_2 and OP_3, like OP_7 and OP_8, differ only in whether the part is the last of a
            // blob.
            case OpCodes.OP_2:
                return SensorStatusPacket.decodeRspPart(reader, false);
            case OpCodes.OP_3:
                return SensorStatusPacket.decodeRspPart(reader, true);
            case OpCodes.OP_4:
                return PairSensorPacket.decodeRsp(reader);
            case OpCodes.OP_5:
                return SensorManagerStatusPacket.decodeRsp(reader);
            // OP_6 and unrecognised codes are logged and yield null.
            case OpCodes.OP_6:
                Log2.error(TAG, "create UNKNOWN_OP_CODE received");
                break;
            case OpCodes.OP_7:
                return AngiStatusListPacket.decodeReqPart(reader, false);
            case OpCodes.OP_8:
                return AngiStatusListPacket.decodeReqPart(reader, true);
            case OpCodes.OP_9:
                return BroadcastRequestPacket.decodeRsp(reader);
            default:
                Log2.errorArgs(TAG, "create unrecognized opcode", opCode);
                break;
        }

        return null;
    }
}
