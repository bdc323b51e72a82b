/*
 * Builds the two-byte get-app-config request for one config part and decodes its response.
 */
package c.i.c.l.txcp;

import androidx.annotation.NonNull;

import app.codec.ByteReader;

import java.util.Arrays;

public class GetAppConfigPacket extends Packet
{
    private final byte[] data;
    private final int part;



    public GetAppConfigPacket(

        final ResponseCode responseCode,
        final ByteReader reader)
    {
        super(125, responseCode);

        // The part byte is read in every case. The remaining bytes become data only on success,
        // and a failed response leaves data null.
        this.part = reader.readUnsignedByte();
        if (this.isSuccess())
        {
            this.data = reader.readRemainingBytes();
        }
        else
        {
            this.data = null;
        }
    }



    public int getPart()
    {
        return this.part;
    }



    public byte[] getData()
    {
        return this.data;
    }



    @Override
    @NonNull
    public String toString()
    {
        return "TXCPR_GetAppConfigPacket [part=" + this.part + ", data=" + Arrays.toString(this.data)
            + ", getRspCode()="  + this.getRspCode() + "]";
    }



    /**
     * 51 is 0x33, the value of OpCodes.GET_APP_CONFIG. The part is cut to its low 8 bits, so 257
     * is sent as 1.
     */
    public static byte[] buildRequest(

        final int part)
    {
        return new byte[]
            {
                  51
                , (byte)part
            };
    }
}
