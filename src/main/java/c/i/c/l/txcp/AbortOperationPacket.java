/*
 * Response to an abort request that carries nothing but its response code; the reader passed to
 * the constructor is never read.
 */
package c.i.c.l.txcp;

import androidx.annotation.NonNull;

import app.codec.ByteReader;

public class AbortOperationPacket extends Packet
{
    /**
     * -4 is 0xFC as an unsigned byte, the value of OpCodes.ABORT_OPERATION.
     */
    public static byte getRequestCode()
    {
        return -4;
    }



    @Override
    @NonNull
    public String toString()
    {
        return "TXCPR_AbortOperationPacket [getRspCode()=" + this.getRspCode() + "]";
    }



    protected AbortOperationPacket(

        @NonNull final ResponseCode responseCode,
        @NonNull final ByteReader reader)
    {
        super(117, responseCode);
    }
}
