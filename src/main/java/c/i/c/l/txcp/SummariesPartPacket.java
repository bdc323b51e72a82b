/*
 * Event carrying one part of a summaries download: a sequence number byte and the bytes after it.
 */
package c.i.c.l.txcp;

import androidx.annotation.NonNull;

import app.codec.ByteReader;

import java.util.Arrays;

public class SummariesPartPacket extends EventPacket
{
    private final byte[] data;
    private final int sequenceNumber;



    public SummariesPartPacket(

        final ByteReader reader)
    {
        super(136);
        this.sequenceNumber = reader.readUnsignedByte();
        // Data is null rather than empty when nothing follows the sequence number; toString then
        // prints null.
        if (reader.remaining() > 0)
        {
            this.data = reader.readRemainingBytes();
        }
        else
        {
            this.data = null;
        }
    }



    public int getSequenceNumber()
    {
        return this.sequenceNumber;
    }



    public byte[] getData()
    {
        return this.data;
    }



    @Override
    @NonNull
    public String toString()
    {
        return "TXCPE_SummariesPartPacket [sequenceNumber=" + this.sequenceNumber
            + ", data=" + Arrays.toString(this.data) + "]";
    }
}
