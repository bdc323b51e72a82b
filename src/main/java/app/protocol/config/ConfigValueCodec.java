package app.protocol.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.bolt.transfer.BoltDeviceApi;
import app.codec.ByteReader;
import app.codec.Encoder;
import app.units.TimeInstant;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Text and byte forms of the CompCfgPacket values that are not plain numbers: date of birth, device
 * time, time zone, time info and locale. Each parse or read undoes its format or write.
 */
public class ConfigValueCodec {

    /**
     * A local calendar date, for example "1990-04-21".
     */
    @NonNull
    private static final String DOB_PATTERN = "yyyy-MM-dd";

    /**
     * A UTC time to the second, for example "2024-05-01T08:30:00Z".
     */
    @NonNull
    private static final String TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    @NonNull
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    @NonNull
    private static SimpleDateFormat format(@NonNull String pattern, @NonNull TimeZone timeZone) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
        sdf.setTimeZone(timeZone);
        return sdf;
    }

    @Nullable
    private static TimeInstant parse(@NonNull String pattern, @NonNull TimeZone timeZone, @NonNull String text) {
        try {
            Date date = format(pattern, timeZone).parse(text);
            return date != null ? TimeInstant.fromDate(date) : null;
        } catch (ParseException e) {
            return null;
        }
    }

    // Date of birth

    @NonNull
    public static String formatDob(@NonNull TimeInstant dob) {
        return format(DOB_PATTERN, TimeZone.getDefault()).format(dob.toDate());
    }

    /**
     * Null when the text is not a date.
     */
    @Nullable
    public static TimeInstant parseDob(@NonNull String text) {
        return parse(DOB_PATTERN, TimeZone.getDefault(), text);
    }

    public static void writeDob(@NonNull Encoder encoder, @NonNull TimeInstant dob) {
        encoder.writeString(formatDob(dob));
    }

    // Device time

    @NonNull
    public static String formatBoltTime(@NonNull TimeInstant time) {
        return format(TIME_PATTERN, UTC).format(time.toDate());
    }

    /**
     * Null when the text is not a time.
     */
    @Nullable
    public static TimeInstant parseBoltTime(@NonNull String text) {
        return parse(TIME_PATTERN, UTC, text);
    }

    public static void writeBoltTime(@NonNull Encoder encoder, @NonNull TimeInstant time) {
        encoder.writeString(formatBoltTime(time));
    }

    // Time zone

    /**
     * The zone's current offset from UTC in minutes, as a 16-bit two's complement value: UTC+2
     * gives 120, UTC-5 gives 0xFED4.
     */
    public static int timeZoneCode(@NonNull TimeZone timeZone) {
        int offsetMinutes = timeZone.getOffset(TimeInstant.currentMillis()) / 60000;
        return offsetMinutes & 0xFFFF;
    }

    @NonNull
    public static TimeZone timeZoneFromCode(int code) {
        int offsetMinutes = (short) code;
        int abs = Math.abs(offsetMinutes);
        String id = String.format(Locale.US, "GMT%s%02d:%02d", offsetMinutes < 0 ? "-" : "+", abs / 60, abs % 60);
        return TimeZone.getTimeZone(id);
    }

    // Time info: epoch seconds (4 bytes), time zone code (2 bytes), offset seconds (4 bytes, signed)

    public static void writeTimeInfo(@NonNull Encoder encoder, @NonNull BoltDeviceApi.ClockSource timeInfo) {
        encoder.writeTimestampSeconds(timeInfo.getSnapshot());
        encoder.writeUInt16(timeZoneCode(timeInfo.getTimeZone()));
        encoder.writeSInt32(timeInfo.getOffset());
    }

    @NonNull
    public static BoltDeviceApi.ClockSource readTimeInfo(@NonNull ByteReader reader) {
        TimeInstant time = reader.readUnsignedInt32Value();
        TimeZone timeZone = timeZoneFromCode(reader.readUnsignedShort());
        int offsetSec = reader.readInt32();
        return new BoltTimeInfoImpl(time, timeZone, offsetSec);
    }

    // Locale

    /**
     * The BCP 47 language tag, for example "en-GB".
     */
    @NonNull
    public static String formatLocale(@NonNull Locale locale) {
        return locale.toLanguageTag();
    }

    @NonNull
    public static Locale parseLocale(@NonNull String text) {
        return Locale.forLanguageTag(text);
    }

    public static void writeLocale(@NonNull Encoder encoder, @NonNull Locale locale) {
        encoder.writeString(formatLocale(locale));
    }
}
