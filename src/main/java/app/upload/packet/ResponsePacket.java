/*
 * Base class for upload responses, holding the response code and choosing which concrete class
 * decodes a frame. parse4 reads the opcode and the response code, then builds the class tied to
 * that opcode with the reader positioned at its payload. isSuccess judges the stored code.
 */
package app.upload.packet;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import app.codec.ByteReader;
import app.packet.Packet.PacketException;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Response packet wrapper for Uploads
 */
public abstract class ResponsePacket extends Packet {

    // codes
        @ResponseCodes.ResponseCodeDef
        private final int rspCode;

    // constructor
    protected ResponsePacket(int packetId, @ResponseCodes.ResponseCodeDef int rspCode){
        super(packetId);

        this.rspCode = rspCode;
    }

    @NonNull
    public static ResponsePacket parse4(@NonNull ByteReader ar) throws PacketException
    {
        // Both header bytes are read before dispatch, so each constructor below starts at its own
        // payload.
        int bleOpCode = ar.readUnsignedByte();
        @ResponseCodes.ResponseCodeDef
        int rspCode = ar.readUnsignedByte();

        switch (bleOpCode)
        {
            case BaseOpCodes.OPCODE_31:
            case BaseOpCodes.OPCODE_32:
            case BaseOpCodes.OPCODE_33:
            case BaseOpCodes.OPCODE_35:
            case BaseOpCodes.OPCODE_36:
                return new ItemUploadResponsePacket(bleOpCode, rspCode, ar);

            case BaseOpCodes.OPCODE_1:
                return new UserDataInputPacket(rspCode, ar);

            case BaseOpCodes.OPCODE_51:
            case BaseOpCodes.OPCODE_52:
                // This class takes no reader, so any bytes after the response code stay unread.
                return new UploadIssuesResponsePacket(rspCode);

            case BaseOpCodes.OPCODE_11:
                return new RequestSupportedWorkoutPacket(rspCode, ar);

            // 0x00 and every unlisted opcode end in a PacketException, so the method never returns
            // null.
            case BaseOpCodes.OPCODE_0:
            default:
                // opCode unexpected
                throw new PacketException("GCUDCPR_Packet unexpected opCode " + bleOpCode);
        }
    }

    // accessors
    @ResponseCodes.ResponseCodeDef
    public int getRspCode5(){
        return rspCode;
    }
    public boolean isSuccess(){
        // Only RSP_1 counts as success; RSP_0, RSP_2 to RSP_4 and any other value give false.
        return ResponseCodes.isSuccessCode(rspCode);
    }



    // Response codes for user upload packets
    public static class ResponseCodes
    {
        public static final int RSP_0 = 0x00;
        public static final int RSP_1 = 0x01;
        public static final int RSP_2 = 0x02;
        public static final int RSP_3 = 0x03;
        public static final int RSP_4 = 0x04;

        @IntDef
        (
            {RSP_0, RSP_1, RSP_2, RSP_3, RSP_4}
        )
        @Retention(RetentionPolicy.SOURCE)
        public @interface ResponseCodeDef
        {}

        //  static helper
        public static boolean isSuccessCode(int rspCode){
            return (rspCode == RSP_1);
        }

    }


}
