/*
 * Response to a get-summaries request; on success it carries a format byte and then an unsigned
 * 16-bit summary count, read in that order.
 */
package c.i.c.l.txcp;

import androidx.annotation.NonNull;
import app.codec.ByteReader;

public class GetSummariesPacket extends Packet {
    public static byte getCommandId() {
        return (byte) 0x29;
    }

    /**
     * Both fields are -1 after a non-success response, a value the unsigned reads cannot produce.
     */
    private final int format;
    private final int summaryCount;

    public GetSummariesPacket(ResponseCode rspCode, ByteReader reader) {
        super(0x79, rspCode);
        if (isSuccess()) {
            this.format = reader.readUnsignedByte();
            this.summaryCount = reader.readUnsignedShort();
        }
        else {
            this.format = -1;
            this.summaryCount = -1;
        }
    }

    public int getFormat() {
        return format;
    }

    public int getSummaryCount() {
        return summaryCount;
    }

    @Override @NonNull
    public String toString() {
        return "TXCPR_GetSummariesPacket [format=" + format + ", summaryCount=" + summaryCount + ", getRspCode()=" + getRspCode() + "]";
    }
}
