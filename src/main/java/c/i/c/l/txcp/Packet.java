/*
 * Base type and decoder for responses received from the device. decodePacket reads a command byte
 * and a response-code byte, maps the code through ResponseCode, and hands the rest of the reader
 * to the subclass for that command. Each subclass constructor or decode method reads its own
 * payload and passes the response code up to be kept here. A null result means an unknown response
 * code, an unknown command, or a subclass decode that rejected its payload.
 */
package c.i.c.l.txcp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.codec.ByteReader;
import app.log.PrefixLogger;
import app.packet.Packet.PacketException;

public abstract class Packet extends TxcpPacket {
    @NonNull private static final PrefixLogger LOG = new PrefixLogger("TXCPR_Packet");

    /**
     * Response codes 1 to 5, as carried in the second byte of each response.
     */
    public enum ResponseCode {
        Success(1),
        OpCodeNotSupported(2),
        InvalidParameter(3),
        OperationFailed(4),
        BusyPerformingOperation(5);

        /**
         * Cached copy of values(), so fromCode does not allocate a new array on each lookup.
         */
        @NonNull public static final ResponseCode[] VALUES = values();

        private final int code;

        ResponseCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public boolean isSuccess() {
            return this == Success;
        }

        @Nullable
        public static ResponseCode fromCode(int code) {
            for (ResponseCode x : VALUES)
                if (x.code == code)
                    return x;
            return null;
        }

        @NonNull
        public static ResponseCode fromCodeOrDefault(int code, @NonNull ResponseCode def) {
            ResponseCode x = fromCode(code);
            if (x != null)
                return x;
            return def;
        }
    }

    @Nullable
    public static Packet decodePacket(@NonNull ByteReader reader) throws PacketException {
        int commandId = reader.readUnsignedByte();
        int rspCodeByte = reader.readUnsignedByte();
        ResponseCode rspCode = ResponseCode.fromCode(rspCodeByte);
        if (rspCode == null) {
            LOG.error("create invalid rsp code", rspCodeByte);
            return null;
        }
        // Case values are the command ids of TxcpPacket.OpCodes.
        switch (commandId) {
            case OpCodes.GET_DEVICE_TIME: return new GetDeviceTimePacket(rspCode, reader);
            case OpCodes.SET_DEVICE_TIME: return new SetDeviceTimePacket(rspCode, reader);
            case OpCodes.STOP_ACTIVITY: return new StopActivityPacket(rspCode, reader);
            case OpCodes.GET_CURRENT_SUMMARY: return new GetCurrentSummaryPacket(rspCode, reader);
            case OpCodes.GET_SUMMARIES: return new GetSummariesPacket(rspCode, reader);
            case OpCodes.GET_ACTIVITY: return new GetActivityPacket(rspCode, reader);
            case OpCodes.ERASE_ACTIVITIES: return new EraseActivitiesPacket(rspCode, reader);
            case OpCodes.GET_ACTIVITY_CALIBRATION: return GetActivityCalibrationPacket.decode(rspCode, reader);
            case OpCodes.SET_ACTIVITY_CALIBRATION: return SetActivityCalibrationPacket.decode(rspCode, reader);
            case OpCodes.RESET_ACTIVITY_CALIBRATION: return ResetActivityCalibrationPacket.decode(rspCode, reader);
            case OpCodes.VIBRATE: return new VibratePacket(rspCode, reader);
            case OpCodes.DUMP_ALL_STORAGE: return new DumpAllStoragePacket(rspCode, reader);
            case OpCodes.ABORT_OPERATION: return new AbortOperationPacket(rspCode, reader);
            case OpCodes.GET_APP_CONFIG: return new GetAppConfigPacket(rspCode, reader);
            case OpCodes.SET_APP_CONFIG: return new SetAppConfigPacket(rspCode, reader);
            case OpCodes.RESET_APP_CONFIG: return new ResetAppConfigPacket(rspCode, reader);
            case OpCodes.GET_ACTIVITY_TYPE: return GetActivityTypePacket.decode(rspCode, reader);
            case OpCodes.SET_ACTIVITY_TYPE: return SetActivityTypePacket.decode(rspCode, reader);
            default:
                // An unknown command id is logged and gives null instead of an exception.
                PrefixLogger.logStatic(commandId);
                return null;
        }
    }

    @NonNull
    private final ResponseCode rspCode;

    /**
     * commandId goes to TxcpPacket; rspCode is kept for getRspCode and isSuccess.
     */
    protected Packet(int commandId, @NonNull ResponseCode rspCode) {
        super(commandId);
        this.rspCode = rspCode;
    }

    @NonNull
    public ResponseCode getRspCode() {
        return rspCode;
    }

    public boolean isSuccess() {
        return rspCode.isSuccess();
    }
}
