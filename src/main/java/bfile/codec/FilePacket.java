/*
 * Dispatches incoming file-transfer messages. decodePacket reads one unsigned op-code byte and
 * passes the same reader, now positioned after that byte, to the decoder for that code. It returns
 * that decoder's packet, or null. The five request codes are treated as unexpected, so they are
 * logged and yield null. Any code without a case is reported as an assertion. The OpCodes
 * constants are the shared wire values that the sibling codecs write and switch on.
 */
package bfile.codec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import app.codec.ByteReader;
import app.log.Log2;
import app.transport.PacketBase;

/**
 * base class for file transfer packets
 */
public abstract class FilePacket extends PacketBase {

    private static final @NonNull String TAG = "BFilePacket";

    protected FilePacket(int opCode) {
        super(opCode);
    }

    /**
     * The reader must sit on the op-code byte. Each decoder then consumes the bytes after it, so
     * the reader's position advances across both calls. The result is null for request codes, for
     * unlisted codes, and whenever the chosen decoder itself returns null.
     */
    public static @Nullable FilePacket decodePacket(@NonNull ByteReader in) {
        int opCode = in.readUnsignedByte();

        switch (opCode) {

            case OpCodes.UNKNOWN_OP_CODE:
                // Op code 0 is followed by one byte, which UnknownOpCodeCodec reads as a reported
                // op code.
                return UnknownOpCodeCodec.decodeUnknown(in);

            case OpCodes.GET_INFOS_REQ:
                // fall through
            case OpCodes.GET_INFOS_REQ_LAST:
                // fall through
            case OpCodes.START_TRANSFER_REQ:
                // FALL THROUGH
            case OpCodes.START_TRANSFER_REQ_LAST:
                // FALL THROUGH
            case OpCodes.MTU_VALIDATION_REQ:
                // should never see
                Log2.error(TAG, "create unexpected op code", opCode);
                // GET_INFOS_REQ, GET_INFOS_REQ_LAST, START_TRANSFER_REQ, START_TRANSFER_REQ_LAST
                // and MTU_VALIDATION_REQ all fall through to this null after logging.
                return null;

            case OpCodes.GET_INFOS_RSP:
                return GetInfosCodec.decodeGetInfosRsp(in);

            case OpCodes.INFOS:
                // INFOS and INFOS_LAST reach the same decoder and differ only in the boolean,
                // which marks the final part of a multi-part infos message.
                return InfosCodec.decodeInfosPart(in, false);
            case OpCodes.INFOS_LAST:
                return InfosCodec.decodeInfosPart(in, true);

            case OpCodes.START_TRANSFER_RSP:
                return StartTransferCodec.decodeRsp(in);

            case OpCodes.STOP_TRANSFER:
                return StopTransferPacket.decodeRsp(in);


            case OpCodes.DATA:
                // fall through
            case OpCodes.DATA_LAST:
                // One call serves both data codes, and the comparison supplies the last-packet
                // flag: code 11 passes true and code 10 passes false.
                return DataCodec.decodePacket(in,opCode == OpCodes.DATA_LAST);

            case OpCodes.DATA_RSP:
                return DataCodec.decodeDataRsp(in);


            case OpCodes.MTU_VALIDATION_RSP:
                return MtuValidationCodec.decodeRsp(in);

            default:
                // Every value from 0 to 14 has a case, so only codes of 15 or more reach this
                // branch.
                Log2.reportAssertion(opCode);
                return null;
        }

    }

    /**
     * These are the wire values of a file packet's first byte. They run from 0 to 14 without gaps,
     * and the trailing comments name the codec that handles each one.
     */
    public static class OpCodes {
        public static final int UNKNOWN_OP_CODE = 0;       // UnknownOpCodeCodec.UnknownOpCodeRsp
        public static final int GET_INFOS_REQ = 1;
        public static final int GET_INFOS_REQ_LAST = 2;
        public static final int GET_INFOS_RSP = 3;         // GetInfosCodec
        public static final int INFOS = 4;                 // InfosCodec
        public static final int INFOS_LAST = 5;            // InfosCodec
        public static final int START_TRANSFER_REQ = 6;
        public static final int START_TRANSFER_REQ_LAST = 7;
        public static final int START_TRANSFER_RSP = 8;    // StartTransferCodec.StartTransferRsp
        public static final int STOP_TRANSFER = 9;         // StopTransferPacket
        public static final int DATA = 10;                 // DataCodec
        public static final int DATA_LAST = 11;            // DataCodec
        public static final int DATA_RSP = 12;             // DataCodec
        public static final int MTU_VALIDATION_REQ = 13;   // MtuValidationCodec request
        public static final int MTU_VALIDATION_RSP = 14;   // MtuValidationCodec.MtuValidationRsp

        /**
         * With SOURCE retention the annotation is discarded at compile time and leaves nothing in
         * class files.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface OpCodeDef {}
    }

}
