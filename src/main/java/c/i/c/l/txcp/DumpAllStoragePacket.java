/*
 * Response to a dump-all-storage request: on success it reads an unsigned 32-bit size in bytes
 * from the payload; otherwise it stores -1 and reads nothing.
 */
package c.i.c.l.txcp;

import androidx.annotation.NonNull;
import app.codec.ByteReader;

public class DumpAllStoragePacket extends Packet {
    public static byte getCommandId() {
        return (byte) 0x47;
    }

    /**
     * A long holds the full unsigned 32-bit range; -1 marks a non-success response.
     */
    private final long dumpSizeBytes;

    public DumpAllStoragePacket(@NonNull ResponseCode rspCode, @NonNull ByteReader reader) {
        super(0x76, rspCode);
        if (isSuccess()) {
            this.dumpSizeBytes = reader.readUnsignedInt32();
        }
        else {
            this.dumpSizeBytes = -1L;
        }
    }

    public long getDumpSizeBytes() {
        return dumpSizeBytes;
    }

    @Override @NonNull
    public String toString() {
        return "TXCPR_DumpAllStoragePacket [dumpSizeBytes=" + dumpSizeBytes + ", getRspCode()=" + getRspCode() + "]";
    }
}
