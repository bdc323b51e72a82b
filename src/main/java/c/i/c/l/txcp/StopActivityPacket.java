/*
 * Response to a stop-activity request: on success it reads a format byte and, if more bytes
 * follow, a session summary decoded with that format.
 */
package c.i.c.l.txcp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.codec.ByteReader;
import app.packet.Packet.PacketException;

public class StopActivityPacket extends Packet {
    public static byte getCommandId() {
        return (byte) 0x20;
    }

    private final int format;
    @Nullable private final TxcpSummary summary;

    public StopActivityPacket(@NonNull ResponseCode rspCode, @NonNull ByteReader reader) throws PacketException {
        super(0x7A, rspCode);
        // A summary that fails to decode throws PacketException, which Packet.decodePacket passes
        // to its caller instead of returning null.
        if (isSuccess()) {
            this.format = reader.readUnsignedByte();
            if (reader.remaining() > 0) {
                this.summary = TxcpSummary.ofSessionSummary(format, reader);
                if (this.summary == null)
                    throw new PacketException("decodeSessionSummaryInfo FAILED");
            }
            else {
                this.summary = null;
            }
        }
        else {
            // A non-success response gives format -1 and a null summary; a success with no
            // trailing bytes also leaves the summary null.
            this.format = -1;
            this.summary = null;
        }
    }

    public int getFormat() {
        return format;
    }

    @Nullable
    public TxcpSummary getSummary() {
        return summary;
    }

    @Override @NonNull
    public String toString() {
        return "TXCPR_StopActivityPacket [format=" + format + ", summary=" + summary + ", getRspCode()=" + getRspCode() + "]";
    }
}
