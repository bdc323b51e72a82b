/*
 * Base for the reply frames. Its constructor decodes the result code from byte 1 of the payload,
 * and parseResponse chooses the subclass from byte 0, the op code being answered. Subclasses
 * receive the whole payload, so their own fields start at index 2. All field-reading subclasses
 * except InitDataTransferPacket read those fields only when isSuccess is true.
 */
package app.fcp.response;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteUtils;
import app.fcp.FcpPacket;
import app.log.PrefixLogger;

public abstract class ResponsePacket extends FcpPacket {
    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger("FCPR_Packet");

    @NonNull
    private final ResultCode resultCode;

    protected static final byte ACK_FLAG = (byte) 0x00;
    protected static final byte NACK_FLAG = (byte) 0x01;
    protected static final byte RESET_FLAG = (byte) 0x02;
    protected static final byte STOP_FLAG = (byte) 0x03;

    /**
     * Constants are declared out of numeric order; fromCode matches on the code byte, not the
     * ordinal, so the order does not matter.
     */
    protected enum ResultCode {
        AUTHENTICATION_FAILED(8),
        DEVICE_INFO_MISMATCH(9),
        ENABLE_DEBUG_FAILED(7),
        INIT_DATA_TRANSFER_FAILED(3),
        NOT_READY(6),
        OPCODE_NOT_SUPPORTED(5),
        RESERVED(0),
        SUCCESS(1),
        UNSPECIFIED_ERROR(2),
        WRONG_STATE(4);

        private final byte code;

        /**
         * Cached because values() returns a fresh copy of the array on each call.
         */
        private static final ResultCode[] VALUES = ResultCode.values();

        /**
         * Linear search in which any byte without a matching constant maps to UNSPECIFIED_ERROR.
         * For example, 1 gives SUCCESS and 10 gives UNSPECIFIED_ERROR, so the method never returns
         * null.
         */
        @NonNull
        public static ResultCode fromCode(byte code) {
            for (ResultCode resultCode : VALUES) {
                if (resultCode.getCode() == code) {
                    return resultCode;
                }
            }
            return UNSPECIFIED_ERROR;
        }

        ResultCode(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }
    }

    /**
     * Needs at least two bytes, or ArrayIndexOutOfBoundsException is thrown.
     */
    protected ResponsePacket(int type, @NonNull byte[] data) {
        super(type);
        this.resultCode = ResultCode.fromCode(data[1]);
    }

    /**
     * Needs a non-empty array. GO_TO_DFU_MODE is 0x80, so that case matches only if unsignedByte
     * returns 128 rather than -128 for that byte. Unknown op codes are logged and give null.
     */
    @Nullable
    public static ResponsePacket parseResponse(@NonNull byte[] rest) {
        final int opCode = ByteUtils.unsignedByte(rest[0]);
        switch (opCode) {
            case OpCodes.INIT_DATA_TRANSFER:
                return new InitDataTransferPacket(rest);
            case OpCodes.END_TRANSFER:
                return new EndTransferPacket(rest);
            case OpCodes.ENABLE_DEBUG:
                return new EnableDebugPacket(rest);
            case OpCodes.BOOTLOAD_VERSION:
                return new BootloadVersionPacket(rest);
            case OpCodes.DISABLE_DEBUG:
                return new DisableDebugPacket(rest);
            case OpCodes.ENABLE_JTAG:
                return new EnableJtagPacket(rest);
            case OpCodes.DISABLE_JTAG:
                return new DisableJtagPacket(rest);
            case OpCodes.READ_DEVICE_INFO:
                return new ReadDeviceInfoResponsePacket(rest);
            case OpCodes.READ_ID_INFO:
                return new ReadIdInfoPacket(rest);
            case OpCodes.SELF_TEST_COMMAND:
                return new SelfTestCommandPacket(rest);
            case OpCodes.GO_TO_DFU_MODE:
                return new GoToDfuModePacket(rest);
        }
        LOG.error("create unexpected FCPR op code", opCode);
        return null;
    }

    @NonNull
    public ResultCode getResultCode() {
        return resultCode;
    }

    public boolean isSuccess() {
        return resultCode == ResultCode.SUCCESS;
    }
}
