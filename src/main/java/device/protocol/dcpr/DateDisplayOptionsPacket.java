/*
 * Parses and encodes the device's date display options: date format, time format, first day of the
 * week and watchface style, one byte each. The constructor reads a response whose payload starts
 * at index 2, in the order date, time, day, style. It maps each byte through its enum's lookup
 * table. encodeSet writes the same four fields in the same order, directly after the op code. Each
 * nested enum builds a SparseArray from wire value to constant once, in its static block, so
 * fromValue gives null for any value without a constant.
 */
package device.protocol.dcpr;

import android.util.SparseArray;

import androidx.annotation.NonNull;

import app.codec.ByteUtils;
import app.log.PrefixLogger;

/**
 * Command used to get and set the date format, time format, watchface style and starting day of the week.
 */
public class DateDisplayOptionsPacket extends Packet {

    private static final String TAG = "DCPR_DateDisplayOptionsPacket";

    private static final PrefixLogger LOG = new PrefixLogger(TAG);

    /**
     * All four are null after a failed response. Each one can also be null on its own when its
     * byte was absent or held an unmapped value, so callers must check every getter.
     */
    private final DateFormat dateFormat;
    private final TimeFormat timeFormat;
    private final WatchfaceStyle watchfaceStyle;
    private final DayOfWeek dayOfWeek;

    /**
     * Creates a new instance of this class parsing the necessary date display fields from the specified buffer.
     *
     * @param data a buffer containing the date display fields
     */
    public DateDisplayOptionsPacket(byte[] data, RspCode rspCode) {
        super(76, rspCode);
        if (isSuccess()) {
            // Fields read before a missing byte keep their values, the rest stay -1
            int dateFormat = -1;
            int timeFormat = -1;
            int dayOfWeek = -1;
            int watchfaceStyle = -1;
            try {
                dateFormat = ByteUtils.unsignedByte(data[2]);
                timeFormat = ByteUtils.unsignedByte(data[3]);
                dayOfWeek = ByteUtils.unsignedByte(data[4]);
                watchfaceStyle = ByteUtils.unsignedByte(data[5]);
            } catch (ArrayIndexOutOfBoundsException e) {
                LOG.error(e.getMessage());
            }
            // No table has an entry for -1, so a field whose byte was missing becomes null. For
            // example, with a 4-byte buffer, data[4] throws, and both dayOfWeek and watchfaceStyle
            // end up null.
            this.dateFormat = DateFormat.fromValue(dateFormat);
            this.timeFormat = DateDisplayOptionsPacket.TimeFormat.fromValue(timeFormat);
            this.dayOfWeek = DateDisplayOptionsPacket.DayOfWeek.fromValue(dayOfWeek);
            this.watchfaceStyle = WatchfaceStyle.fromValue(watchfaceStyle);
        } else {
            dateFormat = null;
            timeFormat = null;
            dayOfWeek = null;
            watchfaceStyle = null;
        }
    }

    /**
     * Encodes the get command.
     *
     * @return the encoded packet data
     */
    public static byte[] encodeGet() {
        byte b0 = DcpOpCode.GET_DATE_DISPLAY_OPTIONS.getCode();

        return new byte[]{b0};
    }

    /**
     * Encodes the set command.
     *
     * @param dateFormat the desired format of the date
     * @param timeFormat the desired format of the time
     * @param dayOfWeek the desired day of the week that weeks start on
     * @param watchfaceStyle the desired style of the watchface
     * @return the encoded packet data
     */
    public static byte[] encodeSet(DateFormat dateFormat, TimeFormat timeFormat, DayOfWeek dayOfWeek,
                                   WatchfaceStyle watchfaceStyle) {
        byte b0 = DcpOpCode.SET_DATE_DISPLAY_OPTIONS.getCode();
        // Every argument is dereferenced, so passing null throws NullPointerException. Bytes b1 to
        // b4 carry the same field order that a response carries at indices 2 to 5.
        byte b1 = dateFormat.getValue();
        byte b2 = timeFormat.getValue();
        byte b3 = dayOfWeek.getValue();
        byte b4 = watchfaceStyle.getValue();

        return new byte[]{b0, b1, b2, b3, b4};
    }

    public DateFormat getDateFormat() {
        return dateFormat;
    }

    public DayOfWeek getDayOfWeek() {
        return dayOfWeek;
    }

    public TimeFormat getTimeFormat() {
        return timeFormat;
    }

    public WatchfaceStyle getWatchfaceStyle() {
        return watchfaceStyle;
    }

    @NonNull
    @Override
    public String toString() {
        // The dayOfWeek field is printed under the label startDayOfWeek.
        return "DCPR_DateDisplayOptionsPacket [dateFormat=" + dateFormat
                + ", startDayOfWeek=" + dayOfWeek + ", timeFormat=" + timeFormat
                + ", watchfaceStyle=" + watchfaceStyle
                + ", getRspCode()=" + getRspCode() + "]";
    }

    /**
     * The declaration order differs from the wire values, so ordinal() is not the wire value; use
     * getValue and fromValue. DD_MM_YYYY and DD_MM_YYYY_2 are separate wire values, 2 and 3.
     */
    public enum DateFormat {
        DD_MM_YYYY(2),
        DD_MM_YYYY_2(3),
        MM_DD_YYYY(1),
        YYYY_MM_DD(0);

        /**
         * Filled in the static block below, after all constants exist, so fromValue works from the
         * first call.
         */
        private static final SparseArray<DateFormat> BY_VALUE = new SparseArray<>();

        static {
            for (DateFormat e : DateFormat.values()) {
                BY_VALUE.put(e.getValue(), e);
            }
        }

        private final byte value;

        DateFormat(int value) {
            // The narrowing cast keeps only the low 8 bits; values 0 to 3 fit unchanged.
            this.value = (byte) value;
        }

        /**
         * Returns null for an unmapped value, including the -1 the constructor uses for a missing
         * byte.
         */
        public static DateFormat fromValue(int value) {
            return BY_VALUE.get(value);
        }

        public byte getValue() {
            return value;
        }
    }

    /**
     * Only the bytes 0 and 1 map to a constant; any other byte from the device becomes null.
     */
    public enum TimeFormat {
        TWELVE_HOUR(0),
        TWENTY_FOUR_HOUR(1);

        private static final SparseArray<TimeFormat> BY_VALUE = new SparseArray<>();

        static {
            for (TimeFormat e : TimeFormat.values()) {
                BY_VALUE.put(e.getValue(), e);
            }
        }

        private final byte value;

        TimeFormat(int value) {
            this.value = (byte) value;
        }

        public static TimeFormat fromValue(int value) {
            return BY_VALUE.get(value);
        }

        public byte getValue() {
            return value;
        }
    }

    /**
     * Sunday is 0 and Saturday is 6. java.util.Calendar numbers Sunday as 1, so its day constants
     * do not match these values directly.
     */
    public enum DayOfWeek {
        FRIDAY(5),
        MONDAY(1),
        SATURDAY(6),
        SUNDAY(0),
        THURSDAY(4),
        TUESDAY(2),
        WEDNESDAY(3);

        private static final SparseArray<DayOfWeek> BY_VALUE = new SparseArray<>();

        static {
            for (DayOfWeek e : DayOfWeek.values()) {
                BY_VALUE.put(e.getValue(), e);
            }
        }

        private final byte value;

        DayOfWeek(int value) {
            this.value = (byte) value;
        }

        public static DayOfWeek fromValue(int value) {
            // Any value outside 0 to 6 gives null.
            return BY_VALUE.get(value);
        }

        public byte getValue() {
            return value;
        }
    }

    /**
     * Wire values run from 0 to 2, in a different order from the declarations; ANALOG is 1, not
     * the first value.
     */
    public enum WatchfaceStyle {
        ANALOG(1),
        DIGITAL(0),
        TRADITIONAL(2);

        private static final SparseArray<WatchfaceStyle> BY_VALUE = new SparseArray<>();

        static {
            for (WatchfaceStyle e : WatchfaceStyle.values()) {
                BY_VALUE.put(e.getValue(), e);
            }
        }

        private final byte value;

        WatchfaceStyle(int value) {
            this.value = (byte) value;
        }

        public static WatchfaceStyle fromValue(int value) {
            return BY_VALUE.get(value);
        }

        public byte getValue() {
            return value;
        }
    }

}
