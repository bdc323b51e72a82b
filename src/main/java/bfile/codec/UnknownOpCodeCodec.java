/*
 * Decodes op-code-0 messages, whose single body byte is read as an op code and wrapped in
 * UnknownOpCodeRsp. Any read failure is logged and returns null.
 */
package bfile.codec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.log.Log2;

/**
 * 0x00
 *
 */
public class UnknownOpCodeCodec {

    private static @NonNull final String TAG = "BFileUnknownOpCodeCodec";

    public static @Nullable FilePacket decodeUnknown(@NonNull ByteReader in) {
        try {

            // FilePacket.decodePacket has already consumed the leading 0, so this byte is the
            // reported op code.
            int opCode = in.readUnsignedByte();
            return new UnknownOpCodeRsp(opCode);

        }
        catch (Exception x) {
            Log2.error(TAG, "decodeRsp Exception", x);
            x.printStackTrace();
            return null;
        }
    }

    public static class UnknownOpCodeRsp extends FilePacket {

        /**
         * This is the reported code from the message body, separate from the fixed value passed to
         * super.
         */
        private final int opCode;

        public UnknownOpCodeRsp(int opCode) {
            super(327);
            this.opCode = opCode;
        }

        @Override
        public @NonNull String toString() {
            return "BFileUnknownOpCodeCodec [" +
                    opCode;

        }

        public int getOpCode() {
            return opCode;
        }
    }

}
