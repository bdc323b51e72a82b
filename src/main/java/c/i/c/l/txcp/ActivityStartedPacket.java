/*
 * Event sent when an activity starts: a format byte followed by a current-session summary parsed
 * with that format.
 */
package c.i.c.l.txcp;

import androidx.annotation.NonNull;

import app.codec.ByteReader;
import app.packet.Packet;

public class ActivityStartedPacket extends EventPacket
{
    private final int format;
    @NonNull
    private final TxcpSummary summary;



    public ActivityStartedPacket(

        @NonNull final ByteReader reader)

        throws Packet.PacketException
    {
        super(138);
        this.format = reader.readUnsignedByte();
        // ofCurrentSession accepts only formats 0 and 1, and returns null for any other format or
        // on a parse error. That null is turned into a PacketException, so a built packet always
        // has a summary.
        TxcpSummary txcpSummary = TxcpSummary.ofCurrentSession(this.format, reader);
        if (txcpSummary == null)
        {
            throw new Packet.PacketException("Invalid TXCP_Summary");
        }
        this.summary = txcpSummary;
    }



    public int getFormat()
    {
        return this.format;
    }



    @NonNull
    public TxcpSummary getSummary()
    {
        return this.summary;
    }



    @Override
    @NonNull
    public String toString()
    {
        return "TXCPE_ActivityStartedPacket [format=" + this.format + ", summary="
            + this.summary + "]";
    }
}
