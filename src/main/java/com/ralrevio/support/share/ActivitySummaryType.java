package com.ralrevio.support.share;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import app.log.PrefixLogger;

/**
 * Defines the watchable data types that can be consumed for this library.
 */
enum ActivitySummaryType {
    CALORIES_EXPENDED,
    DISTANCE_SUMMARY,
    HEART_RATE_SUMMARY,
    LOCATION_BOUND_BOX,
    POWER_SUMMARY,
    SPEED_SUMMARY;

    /**
     * This is a cached copy of values(), so callers do not allocate a new array on each call.
     */
    @NonNull
    public static ActivitySummaryType[] ALL_VALUES = ActivitySummaryType.values();

    /** Associated consumer of this data type */
    @Nullable
    private WorkoutDataType listener;

    /**
     * Defines the Google Fit data type matching this enumeration.
     *
     * @return statically allocated pointer to a Google defined data.
     */
    @NonNull
    private DataType getFitDataType() {
        switch (this) {
            case CALORIES_EXPENDED: return DataType.TYPE_CALORIES_EXPENDED;
            case DISTANCE_SUMMARY: return DataType.TYPE_DISTANCE_DELTA;
            case HEART_RATE_SUMMARY: return DataType.AGGREGATE_HEART_RATE_SUMMARY;
            case LOCATION_BOUND_BOX: return DataType.AGGREGATE_LOCATION_BOUNDING_BOX;
            case POWER_SUMMARY: return DataType.AGGREGATE_POWER_SUMMARY;
            case SPEED_SUMMARY: return DataType.AGGREGATE_SPEED_SUMMARY;
        }

        // This line is reached only if a constant has no case above. The name is logged and a
        // default is returned; the same holds for the other mapping methods.
        PrefixLogger.logStatic(this.name());
        return DataType.TYPE_DISTANCE_DELTA;
    }

    /**
     * Converts from this enumeration to a stream name for the data source.
     *
     * @return label for the type used to uniquely identify the instance when appropriate.
     */
    @NonNull
    private String getStreamName() {
        switch (this) {
            case CALORIES_EXPENDED: return "Calories Expended";
            case DISTANCE_SUMMARY: return "Distance Summary";
            case HEART_RATE_SUMMARY: return "HeartRate Summary";
            case LOCATION_BOUND_BOX: return "Location Bounding Box";
            case POWER_SUMMARY: return "Power Summary";
            case SPEED_SUMMARY: return "Speed Summary";
        }

        PrefixLogger.logStatic(this.name());
        return "Nothing";
    }

    /**
     * Builds the FIT compatible data source class used to create an aggregated value to pass to
     * Google.
     *
     * @param context is used to pull our FIT compatible parameters from.
     *
     * @return class instance composed of composed fields.
     */
    @NonNull
    public GoogleFitAggregateData createDataSet(@NonNull Context context) {
        // A data source is identified by app package, data type and stream name, so each constant
        // writes its own stream.
        final DataSet dataSet = DataSet.create(
            new DataSource.Builder()
                .setAppPackageName(context)
                .setDataType(getFitDataType())
                .setStreamName(getStreamName())
                .setType(DataSource.TYPE_RAW)
                .build());

        return new GoogleFitAggregateData(dataSet);
    }

    /**
     * Accessor to allow a single consumer to associate with the data type.
     *
     * @return null or nullable reference to the associated listener.
     */
    @Nullable
    public WorkoutDataType getListener() {
        return listener;
    }

    /** Averaging function to apply to accumulated fields */
    @NonNull
    public CruxAvgType getAvgType() {
        switch (this) {
            case CALORIES_EXPENDED: return CruxAvgType.ACCUM;
            case DISTANCE_SUMMARY: return CruxAvgType.ACCUM;
            // Counts and distances are summed, rates are accumulated over time, and location keeps
            // the last value.
            case HEART_RATE_SUMMARY: return CruxAvgType.ACCUM_OVER_TIME;
            case LOCATION_BOUND_BOX: return CruxAvgType.LAST;
            case POWER_SUMMARY: return CruxAvgType.ACCUM_OVER_TIME;
            case SPEED_SUMMARY: return CruxAvgType.ACCUM_OVER_TIME;
        }
        PrefixLogger.logStatic(this.name());
        return CruxAvgType.AVG;
    }

    /**
     * Converts from a client side enumeration to a type understood internally by the CrUX
     * algorithms.
     *
     * @return This type converted to a value defined within the CrUX library.
     */
    @NonNull
    public CruxDataType getCruxTrackType() {
        switch (this) {
            case CALORIES_EXPENDED: return CruxDataType.CALORIES;
            case DISTANCE_SUMMARY: return CruxDataType.DISTANCE;
            // This is the quantity accumulated: beats for heart rate, work for power, distance for
            // speed. getCruxDataType gives the value that is reported.
            case HEART_RATE_SUMMARY: return CruxDataType.HEART_BEATS;
            case LOCATION_BOUND_BOX: return CruxDataType.LAT;
            case POWER_SUMMARY: return CruxDataType.WORK_BIKE;
            case SPEED_SUMMARY: return CruxDataType.DISTANCE;
        }
        PrefixLogger.logStatic(this.name());
        return CruxDataType.DISTANCE;
    }

    /**
     * Associates the current data instance with a field type.
     *
     * @return statically allocated pointer to a field type.
     */
    @NonNull
    public Field getField() {
        switch (this) {
            case CALORIES_EXPENDED: return Field.FIELD_CALORIES;
            case DISTANCE_SUMMARY: return Field.FIELD_DISTANCE;
            case HEART_RATE_SUMMARY: return Field.FIELD_BPM;
            case LOCATION_BOUND_BOX: return Field.FIELD_LOW_LATITUDE;
            case POWER_SUMMARY: return Field.FIELD_WATTS;
            case SPEED_SUMMARY: return Field.FIELD_SPEED;
        }

        PrefixLogger.logStatic(this.name());
        return Field.FIELD_SPEED;
    }

    /**
     * Links to a high level data type from which the aggregator will derive a value.
     *
     * @return enumeration which identifies a type to be merged with accumulated data.
     */
    @NonNull
    public CruxDataType getCruxDataType() {
        switch (this) {
            case CALORIES_EXPENDED: return CruxDataType.CALORIES;
            case DISTANCE_SUMMARY: return CruxDataType.DISTANCE;
            case HEART_RATE_SUMMARY: return CruxDataType.HEARTRATE;
            case LOCATION_BOUND_BOX: return CruxDataType.LAT;
            case POWER_SUMMARY: return CruxDataType.POWER;
            case SPEED_SUMMARY: return CruxDataType.SPEED;
        }

        PrefixLogger.logStatic(this.name());
        return CruxDataType.DISTANCE;
    }

    /**
     * Map of conversion values from SI to expected Fit file units.
     *
     * @return multiplier which transforms CrUX results to the intended FIT file units.
     */
    public float getScale() {
        switch (this) {
            case CALORIES_EXPENDED:
            case DISTANCE_SUMMARY:
            case LOCATION_BOUND_BOX:
            case POWER_SUMMARY: return 1.0f;
            // Heart rate is scaled from per second to per minute: 2.5 becomes 150. Speed stays
            // in m/s: 10 stays 10.
            case HEART_RATE_SUMMARY: return 60.0f;
            case SPEED_SUMMARY: return 1.0f;
        }

        PrefixLogger.logStatic(this.name());
        return 1.0f;
    }

    /**
     * Queries the disposition of the generated value to determine whether it should be averaged
     * when inserted into the report.
     *
     * @return true if numerical value should be maintained for upload; false otherwise.
     */
    public boolean isAveraged() {
        switch (this) {
            // Calories are the only type not reported as an average.
            case CALORIES_EXPENDED: return false;
            default:
                return true;
        }
    }

    /**
     * Accessor to allow a single consumer to associate with the data type.
     *
     * @param listener consumer of events.
     */
    public void setListener(@NonNull WorkoutDataType listener) {
        // Enum constants are process-wide singletons, so this listener is shared by every user of
        // the type. A later call replaces the earlier one.
        this.listener = listener;
    }
}
