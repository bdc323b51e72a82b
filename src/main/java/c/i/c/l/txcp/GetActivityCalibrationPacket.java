/*
 * Builds the three-byte get-activity-calibration request and decodes its response. Every response
 * starts with a sport code byte and a value byte. Only a successful response is followed by
 * calibration data, which is taken as all remaining bytes. The constructor is private, so decode
 * is the only way to build a response packet.
 */
package c.i.c.l.txcp;

import androidx.annotation.NonNull;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.PrefixLogger;
import app.device.api.SportMode;

import java.util.Arrays;

public class GetActivityCalibrationPacket extends Packet
{
    private final SportMode activityType;
    /**
     * Bytes after the value byte on success; null otherwise.
     */
    private final byte[] data;
    private final int value;
    private static final PrefixLogger LOG = new PrefixLogger("TXCPR_GetActivityCalibrationPacket");



    public static GetActivityCalibrationPacket decode(

        final ResponseCode rspCode,
        final ByteReader reader)
    {
        // An unknown sport code is logged and gives null before the value byte is read.
        int activityTypeCode = reader.readUnsignedByte();
        SportMode activityType = SportMode.fromCode(activityTypeCode);
        if (activityType == null)
        {
            LOG.error("decode invalid activityTypeCode", activityTypeCode);
            return null;
        }

        int value = reader.readUnsignedByte();
        byte[] data;
        // A failed response keeps data null, which toString prints as null. On success, the bytes
        // [code, 4, a, b] give value 4 and data [a, b].
        if (rspCode.isSuccess())
        {
            data = reader.readRemainingBytes();
        }
        else
        {
            data = null;
        }
        return new GetActivityCalibrationPacket(rspCode, activityType, value, data);
    }



    /**
     * The request is 3 bytes: 0x15 (OpCodes.GET_ACTIVITY_CALIBRATION), the sport code and the value.
     */
    public static byte[] buildRequest(

        final SportMode activityType,
        final int value)
    {
        Encoder encoder = new Encoder();
        encoder.writeUnsignedByte(0x15);
        encoder.writeUnsignedByte(activityType.getCode());
        encoder.writeUnsignedByte(value);

        return encoder.toByteArray();
    }



    private GetActivityCalibrationPacket(

        final ResponseCode rspCode,
        final SportMode activityType,
        final int value,
        final byte[] data)
    {
        super(123, rspCode);
        this.activityType = activityType;
        this.value = value;
        this.data = data;
    }



    public SportMode getActivityType()
    {
        return this.activityType;
    }



    public int getValue()
    {
        return this.value;
    }



    public byte[] getData()
    {
        return this.data;
    }



    @Override
    @NonNull
    public String toString()
    {
        return "TXCPR_GetActivityCalibrationPacket [" + activityType + " " + value
            + " " + Arrays.toString(data) + " " + this.getRspCode() + "]";
    }
}
