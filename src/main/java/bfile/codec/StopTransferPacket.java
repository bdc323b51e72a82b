/*
 * Encodes and decodes the messages that stop a transfer, under op code 9. A request body is a
 * format byte 0 followed by one op-code byte, and a response adds a status byte. Both kinds keep
 * that op code in the base class's field through its private constructor. The decoders expect the
 * leading 9 to be consumed already, as FilePacket.decodePacket does, while the encoders write it
 * themselves.
 */
package bfile.codec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.PrefixLogger;

public abstract class StopTransferPacket extends FilePacket {

    private static @NonNull final PrefixLogger LOG = new PrefixLogger("BFileStopTransferPacket");

    /**
     * Holds the op code carried in the message body, not this packet's own type. The constructor
     * receives it under the name requestId.
     */
    private final int opCode;

    public static class StopTransferReq extends StopTransferPacket {

        public StopTransferReq(int opCode) {
            super(opCode);
        }

        @Override
        public @NonNull String toString() {
            return "BFileStopTransferPacket.Req [" + getOpCode() + "]";
        }

    }

    public static class StopTransferRsp extends StopTransferPacket {

        private final int status;

        public StopTransferRsp(int opCode, int status) {
            super(opCode);
            this.status = status;
        }

        public int getStatus() {
            return status;
        }

        @Override
        public @NonNull String toString() {
            return "BFileStopTransferPacket.Rsp [" + getOpCode() + " " + status + "]";
        }

    }

    /**
     * decodes stop transfer rsp (op code 0x09)
     */
    public static @Nullable StopTransferRsp decodeRsp(@NonNull ByteReader in) {
        try {
            in.expectFormat(0);
            // After the format byte comes the op code being acknowledged, then the status.
            int ackOpCode = in.readUnsignedByte();
            int status = in.readUnsignedByte();
            return new StopTransferRsp(ackOpCode,status);

        }
        catch (Exception x) {
            LOG.error("decodeRsp Exception", x);
            x.printStackTrace();
            return null;
        }
    }


    /**
     * encodes stop transfer req (op code 0x09)
     */
    public static byte[] encodeReq(int opCode) {

        Encoder out = new Encoder();
        out.writeUInt8(9);
        out.writeByte(0);
        // The order must match the decoders: format 0 first, then the op-code byte.
        out.writeUInt8(opCode);

        return out.toByteArray();
    }

    public static byte[] encodeRsp(int opCode, int status) {

        Encoder out = new Encoder();
        out.writeUInt8(9);
        out.writeByte(0);
        out.writeUInt8(opCode);
        // The status byte follows the op code, in the order decodeRsp reads them.
        out.writeUInt8(status);

        return out.toByteArray();
    }

    public static @Nullable StopTransferReq decodeReq(@NonNull ByteReader in) {

        try {
            in.expectFormat(0);
            int opCode = in.readUnsignedByte();
            // This reads the format and op code that encodeReq writes after its leading 9.
            return new StopTransferReq(opCode);
        }
        catch (Exception x) {
            LOG.error("decodeReq Exception", x);
            x.printStackTrace();
            return null;
        }
    }

    public int getOpCode() {
        return opCode;
    }

    /**
     * The constructor is private, so only the nested request and response classes can extend this
     * type, and both pass the same fixed value to super.
     */
    private StopTransferPacket(int requestId) {
        super(226);
        this.opCode = requestId;
    }


}
