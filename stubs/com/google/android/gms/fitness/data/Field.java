// Stand-in for Google Fit Field: a named value of a data type, with its format.
package com.google.android.gms.fitness.data;

/**
 * Field has no equals here, so fields match only by identity; Google Fit's Field compares name and
 * format.
 */
public final class Field {
    public static final int FORMAT_INT32 = 1;
    public static final int FORMAT_FLOAT = 2;

    public static final Field FIELD_ACTIVITY = new Field("activity", FORMAT_INT32);
    public static final Field FIELD_BPM = new Field("bpm", FORMAT_FLOAT);
    public static final Field FIELD_LATITUDE = new Field("latitude", FORMAT_FLOAT);
    public static final Field FIELD_LONGITUDE = new Field("longitude", FORMAT_FLOAT);
    public static final Field FIELD_ACCURACY = new Field("accuracy", FORMAT_FLOAT);
    public static final Field FIELD_ALTITUDE = new Field("altitude", FORMAT_FLOAT);
    public static final Field FIELD_DISTANCE = new Field("distance", FORMAT_FLOAT);
    public static final Field FIELD_WATTS = new Field("watts", FORMAT_FLOAT);
    public static final Field FIELD_SPEED = new Field("speed", FORMAT_FLOAT);
    public static final Field FIELD_RPM = new Field("rpm", FORMAT_FLOAT);
    public static final Field FIELD_STEPS = new Field("steps", FORMAT_INT32);
    public static final Field FIELD_CALORIES = new Field("calories", FORMAT_FLOAT);
    public static final Field FIELD_AVERAGE = new Field("average", FORMAT_FLOAT);
    public static final Field FIELD_MAX = new Field("max", FORMAT_FLOAT);
    public static final Field FIELD_MIN = new Field("min", FORMAT_FLOAT);
    public static final Field FIELD_LOW_LATITUDE = new Field("low_latitude", FORMAT_FLOAT);
    public static final Field FIELD_LOW_LONGITUDE = new Field("low_longitude", FORMAT_FLOAT);
    public static final Field FIELD_HIGH_LATITUDE = new Field("high_latitude", FORMAT_FLOAT);
    public static final Field FIELD_HIGH_LONGITUDE = new Field("high_longitude", FORMAT_FLOAT);

    private final String name;
    private final int format;

    private Field(String name, int format) {
        this.name = name;
        this.format = format;
    }

    public int getFormat() {
        return format;
    }

    @Override
    public String toString() {
        return name + "(" + (format == FORMAT_INT32 ? "i" : format == FORMAT_FLOAT ? "f" : "s") + ")";
    }
}
