/*
 * Response to an erase-activities request that holds only its response code; the reader given to
 * the constructor is not read.
 */
package c.i.c.l.txcp;

import androidx.annotation.NonNull;

import app.codec.ByteReader;

public class EraseActivitiesPacket extends Packet
{
    /**
     * 0x21 is the value of OpCodes.ERASE_ACTIVITIES.
     */
    public static byte getRequestCode()
    {
        return 0x21;
    }



    @Override
    @NonNull
    public String toString()
    {
        return "TXCPR_EraseActivitiesPacket [getRspCode()=" + this.getRspCode() + "]";
    }



    public EraseActivitiesPacket(

        final ResponseCode rspCode,
        final ByteReader reader)
    {
        super(119, rspCode);
    }
}
