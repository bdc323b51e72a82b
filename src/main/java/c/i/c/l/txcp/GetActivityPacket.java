/*
 * Builds the get-activity request for an activity and decodes its response. The response always
 * starts with an unsigned 32-bit start time in seconds. A successful response then gives a format
 * byte and an unsigned 32-bit size, while a failed one leaves both at -1.
 */
package c.i.c.l.txcp;

import androidx.annotation.NonNull;

import app.codec.ByteReader;
import app.units.TimeInstant;
import app.device.api.ActivityDownload;

public class GetActivityPacket extends Packet
{
    private final int format;
    private final long size;
    @NonNull
    private final TimeInstant startTime;



    public GetActivityPacket(

        @NonNull final ResponseCode responseCode,
        @NonNull final ByteReader reader)
    {
        super(120, responseCode);

        // The start time is read before the success check, so it is taken from failed responses
        // too.
        this.startTime = TimeInstant.ofSeconds(reader.readUnsignedInt32());
        if (this.isSuccess())
        {
            this.format = reader.readUnsignedByte();
            this.size = reader.readUnsignedInt32();
        }
        else
        {
            // -1 lies outside the range of the unsigned reads used on success, so it marks a
            // failed response.
            this.format = -1;
            this.size = -1;
        }
    }



    /**
     * The time sent comes from activity.getEnd(). For a TxcpSummary that method returns the start
     * time it read, so the request names the activity by its start.
     */
    @NonNull
    public static byte[] buildRequest(

        @NonNull final ActivityDownload.Activity2 activity)
    {
        // The request is 5 bytes: 42 (0x2A, OpCodes.GET_ACTIVITY), then the low 32 bits of the start
        // time, least significant byte first. For example 0x12345678 becomes 42, 0x78, 0x56, 0x34,
        // 0x12.
        long secondsSinceEpoch = (long) activity.getEnd().secondsSinceEpoch();

        // Request code followed by the start time, least significant byte first
        return new byte[]
            {
                42,
                (byte)secondsSinceEpoch,
                (byte)(secondsSinceEpoch >> 8),
                (byte)(secondsSinceEpoch >> 16),
                (byte)(secondsSinceEpoch >> 24)
            };

    }



    public int getFormat()
    {
        return this.format;
    }



    public long getSize()
    {
        return this.size;
    }



    @NonNull
    public TimeInstant getStartTime()
    {
        return this.startTime;
    }



    @Override
    @NonNull
    public String toString()
    {
        return "TXCPR_GetActivityPacket [startTime=" + this.startTime + ", format="
            + this.format + ", size=" + this.size + ", getRspCode()=" + this.getRspCode() + "]";
    }
}
