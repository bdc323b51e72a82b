/*
 * Decodes the response to a get-activity-type request into a SportMode. The response is one sport
 * code byte, read whatever the response code is. The constructor is private, so decode is the only
 * way to build the packet.
 */
package c.i.c.l.txcp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.log.PrefixLogger;
import app.device.api.SportMode;

public class GetActivityTypePacket extends Packet
{
    @NonNull
    private final SportMode activityType;
    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger("TXCPR_GetActivityTypePacket");



    @Nullable
    public static GetActivityTypePacket decode(

        @NonNull final ResponseCode rspCode,
        @NonNull final ByteReader reader)
    {
        // An unknown sport code is logged and gives null, even when the response code reports
        // success.
        int activityTypeCode = reader.readUnsignedByte();
        SportMode activityType = SportMode.fromCode(activityTypeCode);
        if (activityType == null)
        {
            LOG.error("decodeRsp invalid activityTypeCode", activityTypeCode);
            return null;
        }
        return new GetActivityTypePacket(rspCode, activityType);
    }



    /**
     * 0x0B is the value of OpCodes.GET_ACTIVITY_TYPE.
     */
    public static byte getRequestCode()
    {
        return 0x0B;
    }



    private GetActivityTypePacket(

        @NonNull final ResponseCode rspCode,
        @NonNull final SportMode activityType)
    {
        super(124, rspCode);
        this.activityType = activityType;
    }



    @NonNull
    public SportMode getActivityType()
    {
        return this.activityType;
    }



    @Override
    @NonNull
    public String toString()
    {
        return "TXCPR_GetActivityTypePacket [" + this.activityType + " " + this.getRspCode() + "]";
    }
}
