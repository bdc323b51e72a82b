/*
 * Event carrying one part of a storage dump: a sequence number byte followed by the rest of the
 * reader as data.
 */
package c.i.c.l.txcp;

import androidx.annotation.NonNull;

import app.codec.ByteReader;

import java.util.Arrays;

public class DumpPartPacket extends EventPacket
{
    private final byte[] data;
    private final int sequenceNumber;



    public DumpPartPacket(

        final ByteReader reader)
    {
        super(137);
        this.sequenceNumber = reader.readUnsignedByte();
        // No remaining-bytes check is made here, so data is whatever readRemainingBytes gives for
        // an empty tail.
        this.data = reader.readRemainingBytes();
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
        return "TXCPE_DumpPartPacket [sequenceNumber=" + this.sequenceNumber
            + ", data=" + Arrays.toString(this.data) + "]";
    }
}
