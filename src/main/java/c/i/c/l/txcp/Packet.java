package c.i.c.l.txcp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.codec.ByteReader;
import app.log.PrefixLogger;
import app.packet.Packet.PacketException;

/**
 * Base class for decoded responses. Every frame starts with a command byte and a response-code
 * byte, followed by a command-specific payload.
 */
public abstract class Packet extends TxcpPacket {
    @NonNull private static final PrefixLogger LOG = new PrefixLogger("TXCPR_Packet");

    public enum ResponseCode {
        Success(1),
        OpCodeNotSupported(2),
        InvalidParameter(3),
        OperationFailed(4),
        BusyPerformingOperation(5);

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
            // An unknown code gives null rather than throwing, so callers must check.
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
        // Rejected before dispatch so that subclasses always receive a non-null rspCode.
        if (rspCode == null) {
            LOG.error("create invalid rsp code", rspCodeByte);
            return null;
        }
        // Case values are decimal command ids. For example, 41 equals GetSummariesPacket's 0x29.
        switch (commandId) {
            case 1: return new GetDeviceTimePacket(rspCode, reader);
            case 2: return new SetDeviceTimePacket(rspCode, reader);
            case 32: return new StopActivityPacket(rspCode, reader);
            case 31: return new GetCurrentSummaryPacket(rspCode, reader);
            case 41: return new GetSummariesPacket(rspCode, reader);
            case 42: return new GetActivityPacket(rspCode, reader);
            case 33: return new EraseActivitiesPacket(rspCode, reader);
            case 21: return GetActivityCalibrationPacket.decode(rspCode, reader);
            case 22: return SetActivityCalibrationPacket.decode(rspCode, reader);
            case 23: return ResetActivityCalibrationPacket.decode(rspCode, reader);
            case 61: return new VibratePacket(rspCode, reader);
            case 71: return new DumpAllStoragePacket(rspCode, reader);
            case 252: return new AbortOperationPacket(rspCode, reader);
            case 51: return new GetAppConfigPacket(rspCode, reader);
            case 52: return new SetAppConfigPacket(rspCode, reader);
            case 53: return new ResetAppConfigPacket(rspCode, reader);
            case 11: return GetActivityTypePacket.decode(rspCode, reader);
            case 12: return SetActivityTypePacket.decode(rspCode, reader);
            default:
                PrefixLogger.logStatic(commandId);
                return null;
        }
    }

    @NonNull
    private final ResponseCode rspCode;

    /**
     * This commandId goes to TxcpPacket and differs from the request command byte.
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
