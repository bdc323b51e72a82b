/*
 * Entry point for incoming sensor messages: decode reads a one-byte op code and hands the same
 * reader to the decoder for that message, which parses the rest. The OpCodes values are the first
 * bytes written by the encoders in this package, so the encoders and this switch must agree.
 * Unknown codes and decoder failures both give null.
 */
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

    /**
     * This opCode is the Packet type number passed by each subclass, such as 171 or 172. It is
     * distinct from the one-byte wire op codes in OpCodes.
     */
    protected SensorPacket(int opCode) {
        super(opCode);
    }

    public static class OpCodes {

        /**
         * Source-only marker for ints holding one of these op codes; it has no effect at run time.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface OpCodeDef {}

        public static final int START_DISCOVERY = 0;

        public static final int STOP_DISCOVERY = 1;

        public static final int SENSOR_STATUS = 2;

        public static final int SENSOR_STATUS_LAST = 3;

        public static final int PAIR_SENSOR = 4;

        public static final int SENSOR_MANAGER_STATUS = 5;

        public static final int UNKNOWN_OP_CODE = 6;

        /**
         * ANGI status list
         */
        public static final int ANGI_STATUS_LIST = 7;

        public static final int ANGI_STATUS_LIST_LAST = 8;

        public static final int BROADCAST_REQUEST = 9;

    }

    /**
     * Expects the reader positioned at the op code byte. A null from any decoder is passed
     * straight through, so null can mean an unknown op code or a malformed body.
     */
    public static @Nullable SensorPacket decode(@NonNull ByteReader reader) {

        @OpCodeDef
        int opCode = reader.readUnsignedByte();

        switch (opCode) {
            case OpCodes.START_DISCOVERY:
                return StartDiscoveryPacket.decodeRsp(reader);
            case OpCodes.STOP_DISCOVERY:
                return StopDiscoveryPacket.decodeReq(reader);
            // SENSOR_STATUS and SENSOR_STATUS_LAST, like ANGI_STATUS_LIST and ANGI_STATUS_LIST_LAST,
            // differ only in whether the part is the last of a blob.
            case OpCodes.SENSOR_STATUS:
                return SensorStatusPacket.decodeRspPart(reader, false);
            case OpCodes.SENSOR_STATUS_LAST:
                return SensorStatusPacket.decodeRspPart(reader, true);
            case OpCodes.PAIR_SENSOR:
                return PairSensorPacket.decodeRsp(reader);
            case OpCodes.SENSOR_MANAGER_STATUS:
                return SensorManagerStatusPacket.decodeRsp(reader);
            // UNKNOWN_OP_CODE and unrecognised codes are logged and yield null.
            case OpCodes.UNKNOWN_OP_CODE:
                Log2.error(TAG, "create UNKNOWN_OP_CODE received");
                break;
            case OpCodes.ANGI_STATUS_LIST:
                return AngiStatusListPacket.decodeReqPart(reader, false);
            case OpCodes.ANGI_STATUS_LIST_LAST:
                return AngiStatusListPacket.decodeReqPart(reader, true);
            case OpCodes.BROADCAST_REQUEST:
                return BroadcastRequestPacket.decodeRsp(reader);
            default:
                Log2.errorArgs(TAG, "create unrecognized opcode", opCode);
                break;
        }

        return null;
    }
}
