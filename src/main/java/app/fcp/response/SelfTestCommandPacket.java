package app.fcp.response;

import androidx.annotation.NonNull;

import app.codec.Encoder;

public class SelfTestCommandPacket extends ResponsePacket {

    public SelfTestCommandPacket(@NonNull byte[] rest) {
        super(35, rest);
    }

    public static final byte SELF_TEST_FLAG = (byte) 0x07;

    /**
     * Fields are written in this order: op code, SELF_TEST_FLAG, a fixed constant, key1, key2,
     * then 0. The op code goes through writeUInt8 here, not into a byte array as in
     * buildInitTransferRequest.
     */
    public static byte[] buildSelfTestCommand(long key1, long key2) {
        final Encoder encoder = new Encoder();
        encoder.writeUInt8(OpCodes.SELF_TEST_COMMAND);
        encoder.writeUInt8(SELF_TEST_FLAG);
        encoder.writeUInt32(0xd10b615eL);
        encoder.writeUInt32(key1);
        encoder.writeUInt32(key2);
        encoder.writeUInt8(0);
        return encoder.toByteArray();
    }

    @Override
    @NonNull
    public String toString() {
        return "FCPR_SelfTestCommandPacket [" +
                "successful()=" + isSuccess() +
                ']';
    }

}
