/*
 * Base of the Wi-Fi response packets and the entry point for parsing one. decode reads a leading
 * opcode byte, looks it up in Opcode and hands the rest of the reader to the matching type's
 * decodeRsp, so each of those decoders assumes its opcode is already consumed. The Opcode enum
 * fixes the wire code for each message.
 */
package wifi.protocol;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.log.PrefixLogger;
import app.transport.PacketBase;

public abstract class WifiPacket extends PacketBase {

    @NonNull private final static PrefixLogger LOG = new PrefixLogger("BWifiPacket");

    public WifiPacket(int opcode) {
        super(opcode);
    }

    /**
     * A first byte with no Opcode, such as 1, gives null. The request-side opcodes CONNECT_HIDDEN
     * and CONNECT_HIDDEN_LAST, and UNKNOWN_OP_CODE, are logged and also give null. Any exception
     * from reading the opcode byte is not caught here and reaches the caller.
     */
    @Nullable public static WifiPacket decode(@NonNull ByteReader byteReader) {
        final int code = byteReader.readUnsignedByte();
        final Opcode opcode = Opcode.fromCode(code);
        if (opcode == null) {
            LOG.error("Unrecognized opcode", code);
            return null;
        }
        switch (opcode) {
            case START_SCAN:
                return StartWifiScanPacket.decodeRsp(byteReader);

            case STOP_SCAN:
                return StopWifiScanPacket.decodeRsp(byteReader);

            case WIFI_NETWORK_DATA:
                return WifiNetworkDataPacket.decodeRsp(byteReader);

            case WIFI_NETWORK_NAME:
                return WifiNetworkNamePacket.decodeRsp(byteReader);

            case WIFI_STATE:
                return WifiStatusPacket.decodeRsp(byteReader);

            case CONNECT:
                return ConnectWifiCodec.decodeRsp(byteReader);

            case CONNECT_HIDDEN_RSP:
                return ConnectHiddenWifiCodec.decodeRsp(byteReader);

            case FORGET:
                return ForgetWifiPacket.decodeRsp(byteReader);

            case ALLOW:
                return AllowWifiPacket.decodeRsp(byteReader);

            case CONNECT_HIDDEN:
            case CONNECT_HIDDEN_LAST:
                LOG.error("create unexpected opcode received", opcode);
                break;

            case UNKNOWN_OP_CODE:
                LOG.error("create UNKNOWN_OP_CODE received");
                break;

            // Every constant has its own case, so this is reached only if a new Opcode is added
            // without one.
            default:
                throw new AssertionError(opcode.name());
        }
        return null;
    }


    public enum Opcode {
        CONNECT(5),
        CONNECT_HIDDEN(11),
        CONNECT_HIDDEN_LAST(12),
        CONNECT_HIDDEN_RSP(13),
        FORGET(6),
        START_SCAN(2),
        STOP_SCAN(3),
        WIFI_NETWORK_DATA(7),
        WIFI_NETWORK_NAME(8),
        WIFI_STATE(4),
        ALLOW(9),
        UNKNOWN_OP_CODE(10);

        @NonNull
        private static SparseArray<Opcode> opcodesByCode;
        static {
            // Runs after all constants exist. Two constants that share a code cause an
            // AssertionError during class initialisation, which keeps fromCode unambiguous.
            opcodesByCode = new SparseArray<>();
            for (Opcode opcode: values()) {
                if (opcodesByCode.indexOfKey(opcode.code) >= 0) {
                    throw new AssertionError("Non unique code");
                }
                opcodesByCode.put(opcode.code, opcode);
            }
        }

        @Nullable
        public static Opcode fromCode(int code) {
            return opcodesByCode.get(code);
        }

        public int getCode() {
            return code;
        }

        private final int code;

        Opcode(int code) {
            this.code = code;
        }
    }
}
