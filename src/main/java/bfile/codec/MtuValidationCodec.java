/*
 * Builds and checks MTU probe messages. encodeReq produces a request of a chosen total length,
 * filled with a counting byte pattern. encodeRsp wraps returned bytes under op code 14. decodeRsp
 * measures how many bytes of a response arrived, warns if the pattern breaks, and stores that
 * count in MtuValidationRsp.
 */
package bfile.codec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.Log2;

public class MtuValidationCodec {

    private static @NonNull final String TAG = "BFileMtuValidationCodec";

    public static @Nullable MtuValidationRsp decodeRsp(@NonNull ByteReader in) {
        try {

            // remaining bytes plus the already consumed op code byte
            int byteCount = in.remaining() + 1;

            int expected = 0;

            // the payload is expected to be the sequence 0, 1, 2 ... wrapping at 0xFF
            while (in.remaining() > 0) {
                int readByte = in.readUnsignedByte();
                if (readByte != expected) {
                    Log2.warn(TAG, "decodeRsp unexpected byte in rsp", expected, readByte);
                    // A mismatch only ends the pattern check. The size returned was computed
                    // before the loop, so it still counts every byte, including the ones not
                    // checked.
                    break;
                }

                expected += 1;
                // The mask wraps 255 + 1 back to 0, matching the single-byte casts written by
                // encodeReq.
                expected &= 0xFF;
            }

            return new MtuValidationRsp(byteCount);

        }
        catch (Exception x) {
            Log2.error(TAG, "decodeRsp Exception", x);
            x.printStackTrace();
            return null;
        }
    }

    public static @NonNull byte[] encodeReq(int byteCount) {

        // Subtracting one reserves room for the op-code byte, so the argument is the total message
        // length. For example, encodeReq(5) writes 13, 0, 1, 2, 3.
        byteCount -= 1;

        Encoder out = new Encoder();

        // 13 is MTU_VALIDATION_REQ in FilePacket.OpCodes.
        out.writeUInt8(13);

        for (int i = 0; i < byteCount; i++) {
            out.writeBytes(new byte[] { (byte) i });
        }

        return out.toByteArray();
    }

    public static byte[] encodeRsp(@NonNull byte[] bytes) {
        Encoder out = new Encoder();

        // 14 is MTU_VALIDATION_RSP, the code that FilePacket.decodePacket routes to decodeRsp.
        out.writeUInt8(14);

        out.writeBytes(bytes);

        return out.toByteArray();
    }

    public static class MtuValidationRsp extends FilePacket {

        private final int mtu;
        protected MtuValidationRsp(int mtu) {
            super(326);
            this.mtu = mtu;
        }

        @Override
        public @NonNull String toString() {
            return "BFileMtuValidationRsp [" + mtu + "]";
        }

        public int getMtu() {
            return mtu;
        }
    }

}
