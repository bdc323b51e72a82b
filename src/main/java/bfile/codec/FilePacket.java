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
     * Each decoder below starts at the byte after this op code. Unknown or unexpected codes give
     * null, never an exception.
     */
    public static @Nullable FilePacket decodePacket(@NonNull ByteReader in) {
        int opCode = in.readUnsignedByte();

        switch (opCode) {

            case OpCodes.UNKNOWN_OP_CODE:
                return UnknownOpCodeCodec.decodeUnknown(in);

            // These codes also give null, so callers must handle null here as well as for unknown
            // codes.
            case OpCodes.OP_1:
                // fall through
            case OpCodes.OP_2:
                // fall through
            case OpCodes.OP_6:
                // FALL THROUGH
            case OpCodes.OP_7:
                // FALL THROUGH
            case OpCodes.OP_13:
                // should never see
                Log2.error(TAG, "create unexpected op code", opCode);
                return null;

            case OpCodes.OP_3:
                return GetInfosCodec.decodeGetInfosRsp(in);

            // Codes 4 and 5 share a decoder; the flag tells it which one arrived.
            case OpCodes.OP_4:
                return InfosCodec.decodeInfosPart(in, false);
            case OpCodes.OP_5:
                return InfosCodec.decodeInfosPart(in, true);

            case OpCodes.OP_8:
                return StartTransferCodec.decodeRsp(in);

            case OpCodes.OP_9:
                return StopTransferPacket.decodeRsp(in);


            // Codes 10 and 11 share a decoder; the flag is true only for 11.
            case OpCodes.OP_10:
                // fall through
            case OpCodes.OP_11:
                return DataCodec.decodePacket(in,opCode == OpCodes.OP_11);

            case OpCodes.OP_12:
                return DataCodec.decodeDataRsp(in);


            case OpCodes.OP_14:
                return MtuValidationCodec.decodeRsp(in);

            // Any code above 14 is reported and dropped.
            default:
                Log2.reportAssertion(opCode);
                return null;
        }

    }

    /**
     * These are the wire op code bytes. The values the packet classes pass to the FilePacket
     * constructor differ from them.
     */
    public static class OpCodes {
        public static final int UNKNOWN_OP_CODE = 0;       // UnknownOpCodeCodec.UnknownOpCodeRsp
        public static final int OP_1 = 1;
        public static final int OP_2 = 2;
        public static final int OP_3 = 3;                  // GetInfosCodec
        public static final int OP_4 = 4;                  // InfosCodec
        public static final int OP_5 = 5;                  // InfosCodec
        public static final int OP_6 = 6;
        public static final int OP_7 = 7;
        public static final int OP_8 = 8;                  // StartTransferCodec.StartTransferRsp
        public static final int OP_9 = 9;                  // StopTransferPacket
        public static final int OP_10 = 10;                // DataCodec
        public static final int OP_11 = 11;                // DataCodec
        public static final int OP_12 = 12;                // DataCodec
        public static final int OP_13 = 13;                // MtuValidationCodec request
        public static final int OP_14 = 14;                // MtuValidationCodec.MtuValidationRsp

        /**
         * Source retention only, so the annotation is gone after compiling and nothing checks it
         * at runtime.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface OpCodeDef {}
    }

}
