/*
 * Represents the response to the issues request, which carries only a response code, and builds
 * that request frame.
 */
package app.upload.packet;

import androidx.annotation.NonNull;

import app.codec.Encoder;

/**
 * Response packet for upload issues
 */
public class UploadIssuesResponsePacket extends ResponsePacket {

    // constructor
    protected UploadIssuesResponsePacket(int rspCode) {
        super(200, rspCode);
    }


    // static helpers
    public static byte[] encodeIssuesRequest(){
        final int sequenceIndex = 0x00;

        Encoder aw = new Encoder();

        // The request frame is three bytes: 0x33, sequence index 0, then 0xFF.
        aw.writeUInt8(BaseOpCodes.OPCODE_51);
        aw.writeUInt8(sequenceIndex);
        aw.writeUInt8(0xff);

        return aw.toByteArray();
    }


    public static byte getFetchCompleteOpCode()
    {
        // 0x34 equals BaseOpCodes.OPCODE_52, which parse4 routes to this class.
        return ItemUploadResponsePacket.ItemOpCodes.OPCODE_52;
    }

    @NonNull
    @Override
    public String toString() {
        return "GCUDCPR_UploadIssuesPacket []";
    }
}
