/*
 * Decodes responses to the item upload commands and builds the request frames those commands send.
 * ResponsePacket.parse4 consumes the group, opcode and response-code bytes and hands over the
 * reader, and the constructor then reads a payload whose shape depends on the opcode. The static
 * encoders build status, upload-start and data-chunk requests from a RecordingPayload or from raw
 * bytes. getIssueOpCode and getFetchOpCode give the request opcodes whose responses parse4 routes
 * back to this class.
 */
package app.upload.packet;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteUtils;
import app.codec.ByteReader;
import app.codec.Encoder;
import app.device.machine.RecordingControl.RecordingPayload;
import app.packet.Packet.PacketException;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Response packet for item uploads
 */
public class ItemUploadResponsePacket extends ResponsePacket {

    // ItemUploadResponsePacket specific fields
    private final int opCode;
    @Nullable    private final Integer argument;
    private final int status;
    private final int offset;
    private final int resultA;
    private final int resultB;
    private final int resultC;

    // constructor
    protected ItemUploadResponsePacket(int bleOpCode, int rspCode, @NonNull ByteReader ar) throws PacketException
    {
        // Packet id 199 identifies this response kind, and rspCode is passed on to ResponsePacket.
        super(199, rspCode);
        // parse fields
        this.opCode = bleOpCode;
        // Values are gathered in locals and copied once after the switch, so every final field is
        // assigned exactly once whichever branch runs.
        Integer argument = null;
        int status = 0;

        int offset = -1;
        int resultA = -1, resultB = -1, resultC = -1;

        switch (opCode){
            case BaseOpCodes.OPCODE_0:
            // These opcodes are handled by other response classes, so reaching here with one of
            // them is treated as an error.
            case BaseOpCodes.OPCODE_1:
            // UploadIssuesResponsePacket
            case BaseOpCodes.OPCODE_51:
            case BaseOpCodes.OPCODE_52:
            // RequestSupportedWorkoutPacket
            case BaseOpCodes.OPCODE_11:
                // unexpected opCode
                throw new PacketException("GCUDCPR_ItemUploadPacket invalid opCode " + opCode);

            // Layout is a 2-byte argument followed by one status byte.
            case BaseOpCodes.OPCODE_31:
                argument = ar.readUnsignedShort();
                status = ar.readUnsignedByte();
                break;

            // Layout is one offset byte followed by one status byte; argument stays null.
            case BaseOpCodes.OPCODE_32:
                offset = ar.readUnsignedByte();
                status = ar.readUnsignedByte();
                break;

            case BaseOpCodes.OPCODE_33:
                argument = ar.readUnsignedShort();
                status = ar.readUnsignedByte();
                break;

            // Only the 2-byte argument is read, so status keeps its default of 0.
            case BaseOpCodes.OPCODE_35:
                argument = ar.readUnsignedShort();
                break;

            // Reads three single bytes in order into resultA, resultB and resultC.
            case BaseOpCodes.OPCODE_36:
            {
                resultA = ar.readUnsignedByte();
                resultB = ar.readUnsignedByte();
                resultC = ar.readUnsignedByte();
            }
            break;

            // Any other opcode reads no payload, and all fields keep their defaults.
            default:
                break;
        }

        this.argument = argument;
        this.status = status;
        this.offset = offset;
        this.resultA = resultA;
        this.resultB = resultB;
        this.resultC = resultC;
    }
    
    // static helpers
    @NonNull
    public static byte[] encodeStatusRequest(@NonNull RecordingPayload payload)  {
        // The frame is six bytes: opcode 0x1F, a 2-byte sequence, a 2-byte length and a 1-byte
        // flag. The opcode equals BaseOpCodes.OPCODE_31, which parse4 maps back to this class.
        Encoder aw = new Encoder();
        aw.writeUInt8(ItemOpCodes.OPCODE_31);
        aw.writeUInt16(payload.getSequence());
        aw.writeUInt16(payload.getLength());
        aw.writeUInt8(payload.getFlag());

        return aw.toByteArray();
    }

    public static byte[] encodeUploadRequest(@NonNull RecordingPayload payload){
        // Announces the upload with opcode 0x21, a 2-byte sequence, a 4-byte total size and a
        // CRC-16 over the same payload bytes, nine bytes in all; for example, a 300-byte payload
        // writes 300 as the size.
        long totalSize = payload.getPayload().length;
        int crc16 = ByteUtils.crc16(payload.getPayload());

        Encoder aw = new Encoder();

        aw.writeUInt8(BaseOpCodes.OPCODE_33);
        aw.writeUInt16(payload.getSequence());
        aw.writeUInt32(totalSize);
        aw.writeUInt16(crc16);

        return aw.toByteArray();
    }

    /**
     * The data frame is opcode 0x20, then the offset as one byte, then the buffer unchanged, so
     * the frame is buffer.length + 2 bytes long.
     */
    public static byte[] encodeChunk(int offset, @NonNull byte[] buffer){
        Encoder aw = new Encoder();
        aw.writeUInt8(ItemOpCodes.OPCODE_32);
        aw.writeUInt8(offset);
        aw.writeBytes(buffer);

        return aw.toByteArray();
    }

    // Item upload codes
    public static class ItemOpCodes
    {
        /**
         * Several values match BaseOpCodes (0x00, 0x01, 0x1F, 0x20, 0x33, 0x34), so encoders that
         * use either class write the same byte.
         */
        public static final int OPCODE_0 = 0x00;
        public static final int OPCODE_1 = 0x01;
        
        public static final int OPCODE_30 = 0x1E;
        public static final int OPCODE_31 = 0x1F;
        
        public static final int OPCODE_32 = 0x20;

        public static final int OPCODE_50 = 0x32;
        public static final int OPCODE_51 = 0x33;
        public static final int OPCODE_52 = 0x34;

        public static final int OPCODE_60 = 0x3C;
        public static final int OPCODE_61 = 0x3D;
        public static final int OPCODE_62 = 0x3E;
        public static final int OPCODE_63 = 0x3F;
        public static final int OPCODE_64 = 0x40;

        public static final int OPCODE_70 = 0x46;

        public static final int OPCODE_80 = 0x50;
        public static final int OPCODE_81 = 0x51;
 
        public static final int OPCODE_90 = 0x5A;
        public static final int OPCODE_91 = 0x5B;
        public static final int OPCODE_92 = 0x5C;

        public static final int OPCODE_200 = 0xC8;
        public static final int OPCODE_201 = 0xC9;
        public static final int OPCODE_202 = 0xCA;
        public static final int OPCODE_203 = 0xCB;
        public static final int OPCODE_204 = 0xCC;

        /**
         * Source retention makes OpCodeDef a lint aid only; nothing checks these values at run
         * time.
         */
        @IntDef
        (
            {OPCODE_0, OPCODE_1, OPCODE_30, OPCODE_31, OPCODE_32,
                    OPCODE_50, OPCODE_51, OPCODE_52,
                    OPCODE_60, OPCODE_61, OPCODE_62, OPCODE_63, OPCODE_64, OPCODE_70,
                    OPCODE_80, OPCODE_81, OPCODE_90, OPCODE_91, OPCODE_92,
                    OPCODE_200, OPCODE_201, OPCODE_202, OPCODE_203, OPCODE_204
            }
        )
        @Retention(RetentionPolicy.SOURCE)
        public @interface OpCodeDef
        {}
    }
    
    // accessors
    public int getOpCode()
    {
        return opCode;
    }

    /**
     * Null unless the opcode was 0x1F, 0x21 or 0x23.
     */
    @Nullable    
    public Integer getArgument()
    {
        return argument;
    }

    /**
     * -1 unless the opcode was 0x20.
     */
    public int getOffset()
    {
        return offset;
    }

    /**
     * 0 unless the opcode was 0x1F, 0x20 or 0x21.
     */
    public int getStatus()
    {
        return status;
    }

    /**
     * All three results are -1 unless the opcode was 0x24.
     */
    public int getResultA()
    {
        return resultA;
    }

    public int getResultB()
    {
        return resultB;
    }

    public int getResultC()
    {
        return resultC;
    }

    /**
     * 0x23 and 0x24 are the request opcodes whose responses parse4 sends to this class.
     */
    public static byte getIssueOpCode(){
        return BaseOpCodes.OPCODE_35;
    }

    public static byte getFetchOpCode(){
        return BaseOpCodes.OPCODE_36;
    }

    @NonNull
    @Override
    public String toString() {
        return "GCUDCPR_ItemUploadPacket []";
    }
}
