package device.protocol.dcpr;

import androidx.annotation.NonNull;

import app.codec.ByteUtils;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Command used to set and get the time on the device.
 */
public class DatePacket extends Packet {

    /**
     * Milliseconds between January 1, 1970 and January 1, 2001.
     */
    public static final long EPOCH_2001_MS = 978307200000L;

    private final Calendar date;

    /**
     * Creates a new instance of this class parsing the date fields from the specified buffer.
     *
     * @param data a buffer containing the date fields
     */
    public DatePacket(@NonNull byte data[], @NonNull RspCode rspCode) {
        super(77, rspCode);
        if (isSuccess()) {
            // Bytes 3 to 6 are unsigned little-endian seconds counted from EPOCH_2001_MS. For
            // example, 60 gives EPOCH_2001_MS + 60000.
            long epochMillis = EPOCH_2001_MS + (ByteUtils.unsignedInt32LE(data[3], data[4], data[5], data[6]) * 1000L);
            // Bytes 7 to 10 give the zone offset in seconds. It is turned into milliseconds and
            // narrowed to int for setRawOffset, so 3600 becomes 3600000.
            long offsetMillis = ByteUtils.unsignedInt32LE(data[7], data[8], data[9], data[10]) * 1000L;
            TimeZone timeZone = TimeZone.getTimeZone("UTC");
            timeZone.setRawOffset((int) offsetMillis);
            date = Calendar.getInstance(timeZone);
            date.setTimeInMillis(epochMillis);
        } else {
            date = null;
        }
    }

    /**
     * Encodes the get command.
     *
     * @return the encoded packet data
     */
    public static byte[] encodeGet() {
        byte b0 = DcpOpCode.GET_DATE.getCode();
        return new byte[]{b0};
    }

    /**
     * Encodes the set command.
     *
     * @param date the date to be set on the device
     * @return the encoded packet data
     */
    public static byte[] encodeSet(Calendar date) {
        byte b0 = DcpOpCode.SET_DATE.getCode();
        byte b1 = 0;
        long dateMillis = date.getTimeInMillis();
        // Integer division drops the sub-second part. The seconds go little-endian into bytes 2 to
        // 5 after a zero byte, so 90 seconds is sent as 0x5A, 0, 0, 0.
        long dateSeconds = (dateMillis - EPOCH_2001_MS) / 1000;
        byte b2 = (byte) dateSeconds;
        byte b3 = (byte) (dateSeconds >> 8);
        byte b4 = (byte) (dateSeconds >> 16);
        byte b5 = (byte) (dateSeconds >> 24);

        TimeZone timeZone = date.getTimeZone();
        // This is the offset at that instant, daylight saving included, and it is sent in seconds.
        // For example, 7200 is two hours ahead.
        long offsetSeconds = timeZone.getOffset(dateMillis) / 1000;
        byte b6 = (byte) offsetSeconds;
        byte b7 = (byte) (offsetSeconds >> 8);
        byte b8 = (byte) (offsetSeconds >> 16);
        byte b9 = (byte) (offsetSeconds >> 24);

        return new byte[]{b0, b1, b2, b3, b4, b5, b6, b7, b8, b9};
    }

    /**
     * Null when the response was not successful.
     */
    public Calendar getCalendar() {
        return date;
    }

    @NonNull
    @Override
    public String toString() {
        return "DCPR_DatePacket [date=" + date + ", getRspCode()=" + getRspCode() + "]";
    }

}
