package com.ralrevio.crux.fit;

import androidx.annotation.Nullable;

/**
 * Converts raw FIT field values to boxed Java values, or null when a raw value equals its type's
 * invalid marker.
 */
public class CruxFitValid {
    public static final long DATE_TIME_OFFSET = 631065600000L; // ms between 1970-01-01 and the FIT epoch 1989-12-31


    public static final double INVALID_FLOAT64 = -1.0;
    /**
     * If the passed value is INVALID_FLOAT64 it returns null.
     * @param value The value to check.
     * @return The passed value or null if it is type invalid value,
     */
    @Nullable
    public static Double float64(double value) {
        return (value != INVALID_FLOAT64) ? Double.valueOf(value) : null;
    }


    /**
     * If the passed value is INVALID_SINT16 it returns null.
     * @param rawValue The value to check.
     * @param divider The value to divide by if it is a valid value.
     * @return The divided value or null if it is type invalid value,
     */
    @Nullable
    public static Float sint16(int rawValue, float divider) {
        // Division is done in float because divider is a float, e.g. -250 / 100 gives -2.5.
        // INVALID_SINT16 is declared further down, which a compile-time constant allows.
        return (rawValue != INVALID_SINT16) ? Float.valueOf(rawValue / divider) : null;
    }


    public static final int INVALID_SINT32 = 0x7FFFFFFF;
    /**
     * If the passed value is INVALID_SINT32 it returns null.
     * @param value The value to check.
     * @return The passed value or null if it is type invalid value,
     */
    @Nullable
    public static Integer sint32(int value) {
        return (value != INVALID_SINT32) ? Integer.valueOf(value) : null;
    }

    public static final int INVALID_SINT8 = 127;
    /**
     * If the passed value is INVALID_SINT8 it returns null.
     * @param rawValue The value to check.
     * @return The passed value or null if it is type invalid value,
     */
    @Nullable
    public static Byte sint8(int rawValue) {
        // The byte cast keeps only the low 8 bits, so callers must pass a value already in sint8
        // range.
        return (rawValue != INVALID_SINT8) ? Byte.valueOf((byte) (rawValue)) : null;
    }


    public static final int INVALID_UINT16 = 0xFFFF;
    /**
     * If the passed value is INVALID_UINT16 it returns null.
     * @param rawValue The value to check.
     * @param divider The value to divide by if it is a valid value.
     * @param offset The value to subtract after dividing.
     * @return The scaled value or null if it is type INVALID_UINT16,
     */
    @Nullable
    public static Float uint16(int rawValue, double divider, double offset) {
        // Offset is subtracted after dividing: raw 2600 with divider 5 and offset 500 gives 20.0.
        return (rawValue != INVALID_UINT16) ? Float.valueOf((float) ((rawValue / divider) - offset)) : null;
    }


    public static final long INVALID_UINT32 = 0xFFFFFFFF;
    /**
     * If the passed value is invalid uint32 it returns null.
     * @param rawValue The value to check.
     * @param divider The value to divide by if it is a valid value.
     * @return The divided value or null if it is type invalid value,
     */
    @Nullable
    public static Float uint32(long rawValue, float divider) {
        // long / float is computed in float, e.g. 90500 / 1000 gives 90.5.
        return (rawValue != INVALID_UINT32) ? Float.valueOf(rawValue / divider) : null;
    }

    /**
     * The z types use zero as their invalid marker, so a raw 0 maps to null.
     */
    public static final long INVALID_UINT32Z = 0x00000000;
    /**
     * If the passed value is not a valid uint32z it returns null.
     * @param value The value to check.
     * @return The passed value or null if it is type invalid value,
     */
    @Nullable
    public static Long uint32z(long value) {
        return (value != CruxFitValid.INVALID_UINT32Z) ? Long.valueOf(value) : null;
    }


    public static final int INVALID_UINT8 = 0xFF;
    /**
     * If the passed value is INVALID_UINT8 it returns null.
     * @param rawValue The value to check.
     * @param divider The value to divide by if it is a valid value.
     * @return The divided value or null if it is type INVALID_UINT8,
     */
    @Nullable
    public static Float uint8(int rawValue, float divider) {
        // This is the Float-returning overload. The one-argument uint8 further down returns Short.
        return (rawValue != INVALID_UINT8) ? Float.valueOf(rawValue / divider) : null;
    }
    /**
     * If the passed value is INVALID_UINT8 it returns null.
     * @param value The value to check.
     * @return The passed value or null if it is type INVALID_UINT8, else the value as Integer
     */
    @Nullable
    public static Integer uint8AsInt(int value) {
        return (value != INVALID_UINT8) ? Integer.valueOf(value) : null;
    }

    public static final int INVALID_UINT8Z = 0x00;
    /**
     * If the passed value is not a valid uint8z it returns null.
     * @param value The value to check.
     * @return The passed value (cast as a short type) or null if it is type invalid
     */
    @Nullable
    public static Short uint8z(int value) {
        return (value != CruxFitValid.INVALID_UINT8Z) ? Short.valueOf((short) value) : null;
    }


    public static final long INVALID_UINT64 = 0xFFFFFFFFFFFFFFFFL; // -1

    public static final long INVALID_UINT64Z = 0x0000000000000000;

    public static final long INVALID_DATE_TIME = 0xFFFFFFFF;

    /**
     * Check if the passed timestamp value is valid.
     * @param timestamp The date time UTC timestamp value to check.
     * @return Null is date time is invalid, otherwise the date time value represented as a unix timestamp.
     */
    @Nullable
    public static Long validTimestampToTimeMs(long timestamp) {
        // Seconds are scaled to ms before the epoch offset is added, e.g. 1000 gives 1000000 +
        // 631065600000 = 631066600000.
        return (timestamp != INVALID_DATE_TIME)
                ? Long.valueOf((timestamp * 1000L) + DATE_TIME_OFFSET)
                : null;
    }

    /**
     * If the passed value is INVALID_UINT16 it returns null.
     * @param value The value to check.
     * @return The passed value or null if it is type INVALID_UINT16
     */
    @Nullable
    public static Integer uint16(int value) {
        return (value != INVALID_UINT16) ? Integer.valueOf(value) : null;
    }

    /**
     * If the passed value is invalid uint32 it returns null.
     * @param value The value to check.
     * @return The passed value or null if it is type invalid value
     */
    @Nullable
    public static Long uint32(long value) {
        return (value != INVALID_UINT32) ? Long.valueOf(value) : null;
    }

    /**
     * If the passed value is INVALID_UINT8 it returns null.
     * @param value The value to check.
     * @return The passed value (cast as a short type) or null if it is type INVALID_UINT8
     */
    @Nullable
    public static Short uint8(int value) {
        return (value != INVALID_UINT8) ? Short.valueOf((short) value) : null;
    }



    /**
     * Enums, bools and bytes share the uint8 marker, while strings use the zero uint8z marker.
     */
    public static final int INVALID_ENUM = INVALID_UINT8;
    public static final int INVALID_STRING = INVALID_UINT8Z;
    public static final int INVALID_BYTE = INVALID_UINT8;
    public static final int INVALID_SINT16 = 0x7FFF;
    public static final int INVALID_UINT16Z = 0x0000;
    public static final long INVALID_SINT64 = 0x7FFFFFFFFFFFFFFFL;
    public static final int INVALID_BOOL = INVALID_UINT8;


    public static final int INVALID_FIELD_NUM = 0xFF;
}
