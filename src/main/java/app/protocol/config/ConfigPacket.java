/*
 * Routes incoming config messages to typed packet decoders according to their first byte. decode
 * reads that op byte and hands the reader, positioned just after it, to the decoder for that op
 * code; several decoders receive a flag telling them whether the op code was the final-part
 * variant. OpCodes holds the byte values and their names for logs. Op codes that are not expected
 * in this direction, and any unlisted byte, are logged or reported and end in null.
 */
package app.protocol.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.log.Log2;
import app.log.PrefixLogger;
import app.packet.Packet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;

/**
 * Base class for config packets, created from the op code that leads the payload
 */
abstract public class ConfigPacket extends Packet {

    /**
     * Shared logger for the static decoder below.
     */
    private final static @NonNull PrefixLogger log = new PrefixLogger("BCfgPacket");

    /**
     * The id is forwarded unchanged to Packet; CompCfgPacket passes 152 and the display config
     * packets pass 166.
     */
    protected ConfigPacket(int msgId) {
        super(msgId);
    }

    //
    // SUBTYPES
    //

    public static class OpCodes {

        /**
         * Kept only in source and listing no allowed values, so it marks int parameters as op
         * codes for readers without any check at run time.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface OpCodeSource {}

        /**
         * Turns an op code into its constant name for logging; for example codeName(24) gives
         * "GET_APP_CFG_V2".
         */
        public static @NonNull String codeName(@OpCodeSource int op) {
            switch (op) {
                case COMP_CFG_V1:
                    return "COMP_CFG_V1";
                case BOLT_CFG_V1:
                    return "BOLT_CFG_V1";
                case SENSOR_CFG_V1:
                    return "SENSOR_CFG_V1";
                case GET_PARTITION_INFO_CFG:
                    return "GET_PARTITION_INFO_CFG";
                case MAP_ACTION:
                    return "MAP_ACTION";
                case MAP_PACK_STATUS_CFG:
                    return "MAP_PACK_STATUS_CFG";
                case SEND_DISPLAY_CFG_REQ_V1:
                    return "SEND_DISPLAY_CFG_REQ_V1";
                case SEND_DISPLAY_CFG_REQ_V1_LAST:
                    return "SEND_DISPLAY_CFG_REQ_V1_LAST";
                case SEND_DISPLAY_CFG_RSP:
                    return "SEND_DISPLAY_CFG_RSP";
                case SEND_UPGRADE_ACTION:
                    return "SEND_UPGRADE_ACTION";
                case GET_DISPLAY_CFG:
                    return "GET_DISPLAY_CFG";
                case RESET_DISPLAY_CFG:
                    return "RESET_DISPLAY_CFG";
                // Code 8 has its own name here, apart from the generic fallback used for unlisted
                // bytes.
                case UNKNOWN_OP_CODE:
                    return "UNKNOWN_OP_CODE";
                case ROUTE_INFO_REQ:
                    return "ROUTE_INFO_REQ";
                case ROUTE_INFO_REQ_LAST:
                    return "ROUTE_INFO_REQ_LAST";
                case ROUTE_INFO_RSP:
                    return "ROUTE_INFO_RSP";
                case GET_ROUTE_INFO_REQ:
                    return "GET_ROUTE_INFO_REQ";
                case PLAN_ID_REQ:
                    return "PLAN_ID_REQ";
                case PLAN_ID_REQ_LAST:
                    return "PLAN_ID_REQ_LAST";
                case PLAN_ID_RSP:
                    return "PLAN_ID_RSP";
                case GET_PLAN_ID_REQ:
                    return "GET_PLAN_ID_REQ";
                case SEND_CRUX_BOLT_PREFS_V2:
                    return "SEND_CRUX_BOLT_PREFS_V2";
                case SEND_CRUX_BOLT_PREFS_V2_LAST:
                    return "SEND_CRUX_BOLT_PREFS_V2_LAST";
                case SEND_CRUX_BOLT_PREFS_V2_RSP:
                    return "SEND_CRUX_BOLT_PREFS_V2_RSP";
                case GET_APP_CFG_V2:
                    return "GET_APP_CFG_V2";
                case GET_SENSOR_CFG_V2:
                    return "GET_SENSOR_CFG_V2";
                case GET_POIS_V2:
                    return "GET_POIS_V2";
                case GET_ROUTES_V2:
                    return "GET_ROUTES_V2";
                // Any byte outside 0 to 27 ends here, so codeName(42) gives "UNKNOWN_42".
                default:
                    return "UNKNOWN_" + op;
            }
        }
        /**
         * The constants are not declared in numeric order but cover every value from 0 to 27
         * exactly once, so each code maps to a single case in codeName and decode.
         */
        public static final int COMP_CFG_V1 = 0;
        public static final int BOLT_CFG_V1 = 1;
        public static final int SENSOR_CFG_V1 = 2;
        public static final int GET_PARTITION_INFO_CFG = 10;
        public static final int MAP_ACTION = 11;
        public static final int MAP_PACK_STATUS_CFG = 12;
        /**
         * The _LAST variant of each multi-part request is one above the plain one, such as 3 and 4
         * here.
         */
        public static final int SEND_DISPLAY_CFG_REQ_V1 = 3;
        public static final int SEND_DISPLAY_CFG_REQ_V1_LAST = 4;
        public static final int SEND_DISPLAY_CFG_RSP = 5;
        public static final int SEND_UPGRADE_ACTION = 9;
        public static final int GET_DISPLAY_CFG = 6;
        public static final int RESET_DISPLAY_CFG = 7;
        public static final int UNKNOWN_OP_CODE = 8;
        public static final int ROUTE_INFO_REQ = 13;
        public static final int ROUTE_INFO_REQ_LAST = 14;
        public static final int ROUTE_INFO_RSP = 15;
        public static final int GET_ROUTE_INFO_REQ = 16;
        public static final int PLAN_ID_REQ = 17;
        public static final int PLAN_ID_REQ_LAST = 18;
        public static final int PLAN_ID_RSP = 19;
        public static final int GET_PLAN_ID_REQ = 20;
        public static final int SEND_CRUX_BOLT_PREFS_V2 = 21;
        public static final int SEND_CRUX_BOLT_PREFS_V2_LAST = 22;
        public static final int SEND_CRUX_BOLT_PREFS_V2_RSP = 23;
        public static final int GET_APP_CFG_V2 = 24;
        public static final int GET_SENSOR_CFG_V2 = 25;
        public static final int GET_POIS_V2 = 26;
        public static final int GET_ROUTES_V2 = 27;
    }

    //
    // DECODER
    //

    public static @Nullable ConfigPacket decode(@NonNull ByteReader r) {
        // Consumes exactly one byte, so every sub-decoder starts at the first byte after the op
        // code.
        @OpCodes.OpCodeSource int opCode = r.readUnsignedByte();
        switch (opCode) {
            case OpCodes.COMP_CFG_V1:
                // The COMP_CFG_V1 payload is the key byte and the value laid out by
                // CompCfgPacket.encode.
                return CompCfgPacket.decode3(r);
            case OpCodes.BOLT_CFG_V1:
                return BoltCfgPacket.decode2(r);
            case OpCodes.SENSOR_CFG_V1:
                return SensorCfgPacket.decodeReqRspV1(r);

            case OpCodes.GET_PARTITION_INFO_CFG:
                return StorageInfoCfgPacket.decodeReqRsp(r);

            case OpCodes.MAP_ACTION:
                return MapActionCfgPacket.decodeRsp(r);
            case OpCodes.MAP_PACK_STATUS_CFG:
                return MapStatusCfgPacket.decodeRsp(r);

            case OpCodes.SEND_DISPLAY_CFG_REQ_V1:
                // Both send-request op codes share one decoder; the boolean records whether this
                // part is the last one.
                return DisplayCfgCodec.decodeSendPacketReq(r, false);
            case OpCodes.SEND_DISPLAY_CFG_REQ_V1_LAST:
                return DisplayCfgCodec.decodeSendPacketReq(r, true);
            case OpCodes.SEND_DISPLAY_CFG_RSP:
                return DisplayCfgCodec.decodeRsp(r);
            case OpCodes.SEND_UPGRADE_ACTION:
                return UpgradeActionPacket.decodeRsp(r);

            // This op code has no decoder in this direction, so it is logged and falls through to
            // return null.
            case OpCodes.GET_DISPLAY_CFG:
                log.error("create unexpected op code", opCode);
                break;
            case OpCodes.UNKNOWN_OP_CODE:
                // The rest of the payload is read only so it can be logged; the result is null.
                log.error("create UNKNOWN_OP_CODE received", Arrays.toString(r.readRemainingBytes()));
                break;

            case OpCodes.ROUTE_INFO_REQ:
                return RouteInfoCodec.decodeReqPart(r, false);
            case OpCodes.ROUTE_INFO_REQ_LAST:
                return RouteInfoCodec.decodeReqPart(r, true);
            case OpCodes.ROUTE_INFO_RSP:
                return RouteInfoCodec.decodeRsp(r);
            case OpCodes.GET_ROUTE_INFO_REQ:
                log.error("create unexpected op code", opCode);
                break;

            case OpCodes.PLAN_ID_REQ:
                return PlanIdCodec.decodeReqPart(r, false);
            case OpCodes.PLAN_ID_REQ_LAST:
                return PlanIdCodec.decodeReqPart(r, true);
            case OpCodes.PLAN_ID_RSP:
                return PlanIdCodec.decodeRsp(r);
            case OpCodes.GET_PLAN_ID_REQ:
                log.error("create unexpected op code", opCode);
                break;

            case OpCodes.SEND_CRUX_BOLT_PREFS_V2:
                return CruxBoltPrefsCodec.decodeSendReq(r, false);
            case OpCodes.SEND_CRUX_BOLT_PREFS_V2_LAST:
                return CruxBoltPrefsCodec.decodeSendReq(r, true);
            case OpCodes.SEND_CRUX_BOLT_PREFS_V2_RSP:
                return CruxBoltPrefsCodec.decodeRsp(r);

            case OpCodes.GET_APP_CFG_V2:
                return GetAppCfgPacketV2.decodeRsp(r);
            case OpCodes.GET_SENSOR_CFG_V2:
                return GetSensorCfgPacketV2.decodeRsp(r);
            case OpCodes.GET_POIS_V2:
                return GetPoisPacketV2.decodeRsp(r);
            case OpCodes.GET_ROUTES_V2:
                return GetRoutesPacketV2.decodeRsp(r);

            // RESET_DISPLAY_CFG also lands here, because it has a name in codeName but no case in
            // this switch.
            default:
                Log2.reportAssertion(opCode);
        }
        // Shared exit for every op code that was logged, reported or has no decoder.
        return null;
    }

}
