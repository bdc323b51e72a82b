// Stand-in for Google Fit DataType: a named list of fields.
package com.google.android.gms.fitness.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * DataType has no equals here, so two types match only when they are the same object; Google Fit's
 * DataType compares its name and its fields.
 */
public final class DataType {
    public static final DataType TYPE_ACTIVITY_SEGMENT =
            new DataType("com.google.activity.segment", Field.FIELD_ACTIVITY);
    public static final DataType TYPE_HEART_RATE_BPM =
            new DataType("com.google.heart_rate.bpm", Field.FIELD_BPM);
    public static final DataType TYPE_LOCATION_SAMPLE = new DataType("com.google.location.sample",
            Field.FIELD_LATITUDE, Field.FIELD_LONGITUDE, Field.FIELD_ACCURACY, Field.FIELD_ALTITUDE);
    public static final DataType TYPE_DISTANCE_DELTA =
            new DataType("com.google.distance.delta", Field.FIELD_DISTANCE);
    public static final DataType TYPE_POWER_SAMPLE = new DataType("com.google.power.sample", Field.FIELD_WATTS);
    public static final DataType TYPE_SPEED = new DataType("com.google.speed", Field.FIELD_SPEED);
    public static final DataType TYPE_CYCLING_PEDALING_CADENCE =
            new DataType("com.google.cycling.pedaling.cadence", Field.FIELD_RPM);
    public static final DataType TYPE_CALORIES_EXPENDED =
            new DataType("com.google.calories.expended", Field.FIELD_CALORIES);
    public static final DataType AGGREGATE_STEP_COUNT_DELTA =
            new DataType("com.google.step_count.delta", Field.FIELD_STEPS);
    public static final DataType AGGREGATE_DISTANCE_DELTA = TYPE_DISTANCE_DELTA;
    public static final DataType AGGREGATE_CALORIES_EXPENDED = TYPE_CALORIES_EXPENDED;
    public static final DataType AGGREGATE_HEART_RATE_SUMMARY = new DataType("com.google.heart_rate.summary",
            Field.FIELD_AVERAGE, Field.FIELD_MAX, Field.FIELD_MIN);
    public static final DataType AGGREGATE_POWER_SUMMARY = new DataType("com.google.power.summary",
            Field.FIELD_AVERAGE, Field.FIELD_MAX, Field.FIELD_MIN);
    public static final DataType AGGREGATE_SPEED_SUMMARY = new DataType("com.google.speed.summary",
            Field.FIELD_AVERAGE, Field.FIELD_MAX, Field.FIELD_MIN);
    public static final DataType AGGREGATE_LOCATION_BOUNDING_BOX = new DataType("com.google.location.bounding_box",
            Field.FIELD_LOW_LATITUDE, Field.FIELD_LOW_LONGITUDE, Field.FIELD_HIGH_LATITUDE, Field.FIELD_HIGH_LONGITUDE);

    private final String name;
    private final List<Field> fields;

    private DataType(String name, Field... fields) {
        this.name = name;
        this.fields = Collections.unmodifiableList(Arrays.asList(fields));
    }

    public String getName() {
        return name;
    }

    public List<Field> getFields() {
        return fields;
    }

    /** The position of the field in this type; IllegalArgumentException when the type has no such field. */
    public int indexOf(Field field) {
        int index = fields.indexOf(field);
        if (index < 0) {
            throw new IllegalArgumentException(field + " not a field of " + this);
        }
        return index;
    }

    @Override
    public String toString() {
        return "DataType{" + name + fields + "}";
    }
}
