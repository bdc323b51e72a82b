/*
 * Decodes the reply to the supported-workouts request (opcode 0x0B) into a vendor number and a
 * format bitmask, and turns the set bits of that mask into a list of format indices.
 */
package app.upload.packet;

import androidx.annotation.NonNull;

import app.codec.ByteReader;

import java.util.ArrayList;
import java.util.List;

/**
 * Response packet for the supported workouts request
 */
public class RequestSupportedWorkoutPacket extends ResponsePacket {

    // RequestSupportedWorkoutPacket fields
    private final int vendor;
    private final byte nextFormatByte;

    // constructor
    protected RequestSupportedWorkoutPacket(int rspCode, @NonNull ByteReader ar)  {
        super(202, rspCode);

        // The payload is a 2-byte vendor then one mask byte; nothing after those three bytes is
        // read.
        this.vendor = ar.readUnsignedShort();
        this.nextFormatByte = (byte) ar.readUnsignedByte();
    }

    // accessors
    public byte getNextFormatByte() {
        return nextFormatByte;
    }
    public int getVendor() {
        return vendor;
    }

    @NonNull
    public List<Integer> getSupportedWorkouts(){
        List<Integer> supportedFormats = new ArrayList<>();
        // With one mask byte the outer loop runs once with i = 0, so each index is the bit number:
        // mask 0x05 gives [0, 2]. For bit 7 the signed shift still leaves 1 after masking, so 0x80
        // gives [7].
        for (byte i = 0; i < 1; i++){
            byte byteArg = getNextFormatByte();
            for (byte b = 0; b < 8; b++) {
                boolean bitSet = 1 == ((byteArg >> b) & 0x1);
                if(bitSet)
                {
                    supportedFormats.add(i * 8 + b);
                }
            }
        }


        return supportedFormats;
    }

    @NonNull
    @Override
    public String toString() {
        return "GCUDCPR_RequestSupportedWorkoutPacket [vendor=" + vendor + ", nextFormatByte=" + nextFormatByte + "]";
    }

    // BLE OpCode of request
    public static byte getRequestOpCode() {
        return BaseOpCodes.OPCODE_11;
    }
}
