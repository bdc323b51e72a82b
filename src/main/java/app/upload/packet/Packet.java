/*
 * Entry point for decoding upload frames. The first byte picks a group, and parse hands the rest
 * of the frame to the event parser or to the response parser. PacketGroups names the two group
 * bytes, and BaseOpCodes names the opcodes that ResponsePacket.parse4 switches on.
 */
package app.upload.packet;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Packet wrapper for Uploads
 */
public abstract class Packet extends app.packet.Packet{

        // first byte of a packet selects its group
        public static class PacketGroups{
                // events
                public static final int UPLOAD_GROUP_CODE = 0xFD;
                // responses
                public static final int RESPONSE_GROUP_CODE = 0xFE;

                /**
                 * Source retention means this annotation only guides lint; parse still receives
                 * any byte value.
                 */
                @IntDef
                (
                    {
                        UPLOAD_GROUP_CODE,
                        RESPONSE_GROUP_CODE
                    }
                )
                @Retention(RetentionPolicy.SOURCE)
                public @interface  PacketGroupDef{}
        }


        // BaseOpCodes all
        /**
         * Integer enum for use with {@link ResponsePacket}
         */
        public static class BaseOpCodes
        {
            /**
             * These values are the second byte of a response frame; 0x0B, for the
             * supported-workouts request, sits apart from the others.
             */
            public static final int OPCODE_0 = 0x00;
            public static final int OPCODE_1 = 0x01;
            public static final int OPCODE_31 = 0x1F;
            public static final int OPCODE_32 = 0x20;
            public static final int OPCODE_33 = 0x21;
            public static final int OPCODE_35 = 0x23;

            public static final int OPCODE_36 = 0x24;

            public static final int OPCODE_51 = 0x33;
            public static final int OPCODE_52 = 0x34;

            public static final int OPCODE_11 = 0x0b;
            

            // OpCodes ints
            @IntDef
                (
                { OPCODE_0, OPCODE_1, 
                OPCODE_31, OPCODE_32, OPCODE_33,
                OPCODE_35, OPCODE_36, OPCODE_51, OPCODE_52,
                OPCODE_11
                }
                )
            @Retention(RetentionPolicy.SOURCE)
            public @interface OpCodeDef
                {}
        }

    // constructor for events and responses
    protected Packet(int packetId)
    {
        // Subclasses pass a constant id here, such as 199 for item upload responses.
        super(packetId);
    }

    // factory method - routes to group by packetCode, creates instance
    @Nullable
    public static Packet parse(@NonNull ByteReader ar) throws PacketException
    {
        // Stays null when the group byte matches neither case.
        Packet result = null;

        // Reading the group byte advances the reader, so the sub-parsers start at the opcode or
        // event code.
        @Packet.PacketGroups.PacketGroupDef
        int packetCode = ar.readUnsignedByte();


        switch (packetCode){
            case PacketGroups.RESPONSE_GROUP_CODE:
                // A PacketException thrown by a sub-parser is not caught here and reaches the
                // caller.
                result = ResponsePacket.parse4(ar);
                break;

            case PacketGroups.UPLOAD_GROUP_CODE:
                result = UploadEventPacket.parse3(ar);
                break;

        }

        // unknown groups give null
        return result;
    }

}
