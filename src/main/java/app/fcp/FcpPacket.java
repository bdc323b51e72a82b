/*
 * Decodes incoming FCP frames into typed packet objects. parsePacket reads one unsigned op-code
 * byte, takes every remaining byte as the payload, and picks a subclass by that op code. RESPONSE
 * frames are handed on to ResponsePacket.parseResponse, which switches again on the payload's
 * first byte. OpCodes holds the op-code numbers used both by the parsers and by the request
 * builders in the response package.
 */
package app.fcp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.fcp.response.ResponsePacket;
import app.log.PrefixLogger;
import app.packet.Packet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class FcpPacket extends Packet {
    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger("FCP_Packet");

    protected static final int DATA_LENGTH = 20;
    protected static final int PAYLOAD_LENGTH = 20;

    public static final int HEADER_LENGTH = 18;

    protected FcpPacket(int type) {
        super(type);
    }

    /**
     * Any op code outside the four cases is logged and yields null, so callers must null-check.
     * Example: frame 01 07 01 gives opCode 0x01 and rest {07, 01}, and parseResponse then builds
     * an EndTransferPacket whose result byte 01 is SUCCESS.
     */
    @Nullable
    public static FcpPacket parsePacket(@NonNull ByteReader byteReader) {
        final int opCode = byteReader.readUnsignedByte();
        final byte[] rest = byteReader.readRemainingBytes();
        switch (opCode) {
            case OpCodes.RESPONSE:
                return ResponsePacket.parseResponse(rest);
            case OpCodes.SEQUENCE:
                return new SequencePacket(rest);
            case OpCodes.READ_DEVICE_INFO:
                return new ReadDeviceInfoPacket(rest);
            case OpCodes.SELF_TEST_INFO:
                return new SelfTestInfoPacket(rest);
        }
        LOG.error("create unexpected FCP op code", opCode);
        return null;
    }

    public static class OpCodes {

        /**
         * SOURCE retention means the annotation is dropped after compilation and cannot be seen
         * through reflection at run time.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface OpCodeSource {
        }
        public static final int OPCODE_0 = 0x0;
        public static final int RESPONSE = 0x1;
        public static final int SEQUENCE = 0x2;
        public static final int INIT_DATA_TRANSFER = 0x3;
        public static final int OPCODE_4 = 0x4;
        public static final int OPCODE_5 = 0x5;
        public static final int OPCODE_6 = 0x6;
        public static final int END_TRANSFER = 0x7;
        public static final int OPCODE_8 = 0x8;
        public static final int OPCODE_9 = 0x9;
        public static final int ENABLE_DEBUG = 0xA;
        public static final int BOOTLOAD_VERSION = 0xB;
        public static final int DISABLE_DEBUG = 0xC;
        public static final int ENABLE_JTAG = 0x10;
        public static final int DISABLE_JTAG = 0x11;
        public static final int READ_DEVICE_INFO = 0x20;
        public static final int READ_ID_INFO = 0x23;
        public static final int SELF_TEST_COMMAND = 0x30;
        public static final int SELF_TEST_INFO = 0x31;
        public static final int GO_TO_DFU_MODE = 0x80;
    }
}
