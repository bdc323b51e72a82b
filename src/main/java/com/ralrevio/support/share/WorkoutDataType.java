/*
 * Describes each kind of workout data exported to Google Fit. For each kind it gives the Google
 * Fit DataType, Field and stream name, the crux channels to read, the matching summary type and
 * behaviour flags. GoogleFitSession iterates VALUES to decide which streams to build and calls
 * createStream, which wraps a raw DataSource-backed DataSet in a DataPointAccumulator. LOCATION
 * and LOCATION_GPS share the Google Fit type and stream name and differ only in the crux channels
 * they read. Several switches end in a reported assertion and a default, reached only by a
 * constant with no case.
 */
package com.ralrevio.support.share;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.ralrevio.crux.track.CruxDataType;

import app.log.Log2;

enum WorkoutDataType {
    ACTIVITY_SEGMENT,
    CADENCE,
    DISTANCE,
    HEARTRATE,
    LOCATION,
    LOCATION_GPS,
    POWER,
    SPEED;

    @NonNull
    public DataSet toDataSet(@NonNull Context context) {
        // Returns a fresh, empty DataSet on each call, like createStream but without the
        // accumulator.
        return buildDataSet(context);
    }

    @NonNull
    public DataPointAccumulator createStream(@NonNull Context context, @NonNull String activityType) {
        DataSet dataSet = buildDataSet(context);
        return new DataPointAccumulator(dataSet, context, activityType);
    }

    /**
     * The cached values() array that GoogleFitSession loops over in declaration order; the same
     * array is shared by every caller.
     */
    @NonNull
    public static WorkoutDataType[] VALUES = WorkoutDataType.values();

    //-----------------------------------------------------------------------
    // Getters
    //-----------------------------------------------------------------------

    @Nullable
    public ActivitySummaryType getAggregateType() {
        // Both location variants feed the same bounding box summary; ACTIVITY_SEGMENT and CADENCE
        // have none.
        switch (this) {
            case HEARTRATE:
                return ActivitySummaryType.HEART_RATE_SUMMARY;
            case LOCATION:
            case LOCATION_GPS:
                return ActivitySummaryType.LOCATION_BOUND_BOX;
            case DISTANCE:
                return ActivitySummaryType.DISTANCE_SUMMARY;
            case POWER:
                return ActivitySummaryType.POWER_SUMMARY;
            case SPEED:
                return ActivitySummaryType.SPEED_SUMMARY;
            default:
                return null;
        }
    }

    @NonNull
    public Field getField() {
        switch (this) {
            case HEARTRATE:
                return Field.FIELD_BPM;
            case LOCATION:
            case LOCATION_GPS:
                // Both location variants report latitude as their primary field.
                return Field.FIELD_LATITUDE;
            case DISTANCE:
                return Field.FIELD_DISTANCE;
            case POWER:
                return Field.FIELD_WATTS;
            case SPEED:
                return Field.FIELD_SPEED;
            case ACTIVITY_SEGMENT:
                return Field.FIELD_ACTIVITY;
            case CADENCE:
                return Field.FIELD_RPM;
        }
        // Reached only for a constant with no case above; it reports the name and returns heart
        // rate as a default.
        Log2.reportAssertion(name());
        return Field.FIELD_BPM;
    }

    @NonNull
    public CruxDataType getElevationType() {
        // Only LOCATION_GPS reads the GPS channel; every other constant gets the plain channel.
        switch (this) {
            case LOCATION_GPS:
                return CruxDataType.ELEVATION_GPS;
            default:
                return CruxDataType.ELEVATION;
        }
    }

    @NonNull
    public CruxDataType getHorizontalAccuracyType() {
        switch (this) {
            case LOCATION_GPS:
                return CruxDataType.HOR_ACC_GPS;
            default:
                return CruxDataType.HOR_ACC;
        }
    }

    @NonNull
    public CruxDataType getLatitudeType() {
        switch (this) {
            case LOCATION_GPS:
                return CruxDataType.LAT_GPS;
            default:
                return CruxDataType.LAT;
        }
    }

    @NonNull
    public CruxDataType getLongitudeType() {
        switch (this) {
            case LOCATION_GPS:
                return CruxDataType.LON_GPS;
            default:
                return CruxDataType.LON;
        }
    }

    @NonNull
    private String getName() {
        switch (this) {
            case HEARTRATE:
                return "HeartRate";
            case LOCATION:
            case LOCATION_GPS:
                // Both location variants share one stream name, so their DataSources differ only
                // by what the accumulator writes.
                return "Location";
            case DISTANCE:
                return "Distance";
            case POWER:
                return "Power";
            case SPEED:
                return "Speed";
            case ACTIVITY_SEGMENT:
                return "Activity Segment";
            case CADENCE:
                return "Cadence";
        }
        Log2.reportAssertion(name());
        return "Nothing";
    }

    public float getScale() {
        switch (this) {
            case HEARTRATE:
            case CADENCE:
                // HEARTRATE and CADENCE scale by 60; every other constant scales by 1.
                return 60;
            case DISTANCE:
                return 1f;
            case LOCATION:
            case LOCATION_GPS:
                return 1;
            case POWER:
                return 1;
            case SPEED:
                return 1f;
            case ACTIVITY_SEGMENT:
                return 1f;
        }
        Log2.reportAssertion(name());
        return 1f;
    }

    @NonNull
    private DataType getDataType() {
        switch (this) {
            case HEARTRATE:
                return DataType.TYPE_HEART_RATE_BPM;
            case LOCATION:
            case LOCATION_GPS:
                return DataType.TYPE_LOCATION_SAMPLE;
            case DISTANCE:
                return DataType.TYPE_DISTANCE_DELTA;
            case POWER:
                return DataType.TYPE_POWER_SAMPLE;
            case SPEED:
                return DataType.TYPE_SPEED;
            case ACTIVITY_SEGMENT:
                return DataType.TYPE_ACTIVITY_SEGMENT;
            case CADENCE:
                return DataType.TYPE_CYCLING_PEDALING_CADENCE;
        }
        Log2.reportAssertion(name());
        return DataType.TYPE_HEART_RATE_BPM;
    }

    @NonNull
    private DataSet buildDataSet(@NonNull Context context) {
        DataSource.Builder dataSourceBuilder = new DataSource.Builder();
        dataSourceBuilder.setAppPackageName(context);
        dataSourceBuilder.setDataType(getDataType());
        dataSourceBuilder.setStreamName(getName());
        // Each data set gets a raw source tagged with the app package, this type's Google Fit data
        // type and its stream name.
        dataSourceBuilder.setType(DataSource.TYPE_RAW);
        return DataSet.create(dataSourceBuilder.build());
    }

    @NonNull
    public WorkoutDataType getGpsVariant() {
        switch (this) {
            case LOCATION:
                // Only LOCATION has a separate GPS variant; GoogleFitSession relies on this
                // identity check to find the fallback.
                return LOCATION_GPS;
            default:
                return this;
        }
    }

    @NonNull
    public CruxDataType getCruxType() {
        switch (this) {
            case HEARTRATE:
                return CruxDataType.HEARTRATE;
            case LOCATION:
                // LOCATION tests for presence through the LAT channel and LOCATION_GPS through
                // LAT_GPS.
                return CruxDataType.LAT;
            case LOCATION_GPS:
                return CruxDataType.LAT_GPS;
            case DISTANCE:
                return CruxDataType.DISTANCE;
            case POWER:
                return CruxDataType.POWER;
            case SPEED:
                return CruxDataType.SPEED;
            case ACTIVITY_SEGMENT:
                return CruxDataType.WORKOUT_TYPE;
            case CADENCE:
                return CruxDataType.CADENCE;
        }
        Log2.reportAssertion(name());
        return CruxDataType.HEARTRATE;
    }

    //-----------------------------------------------------------------------
    // Tests
    //-----------------------------------------------------------------------

    public boolean isActivitySegment() {
        // True only for ACTIVITY_SEGMENT.
        switch (this) {
            case ACTIVITY_SEGMENT:
                return true;
        }
        return false;
    }

    public boolean isAccumulated() {
        // True only for DISTANCE, which GoogleFitSession reads as an accumulated value and also
        // feeds with inactive snapshots.
        switch (this) {
            case DISTANCE:
                return true;
        }
        return false;
    }

    public boolean isPrimaryVariant() {
        // Only LOCATION_GPS is non-primary, so it is never set up on its own turn.
        switch (this) {
            case LOCATION_GPS:
                return false;
        }
        return true;
    }

    public boolean isDeltaType() {
        // Only DISTANCE is a delta type, matching its TYPE_DISTANCE_DELTA data type.
        switch (this) {
            case DISTANCE:
                return true;
            case HEARTRATE:
            case LOCATION:
            case LOCATION_GPS:
            case POWER:
            case SPEED:
            case ACTIVITY_SEGMENT:
            case CADENCE:
                return false;
        }
        Log2.reportAssertion(name());
        return false;
    }

    public boolean isLocation() {
        switch (this) {
            case LOCATION:
            case LOCATION_GPS:
                return true;
            case HEARTRATE:
            case DISTANCE:
            case POWER:
            case SPEED:
            case ACTIVITY_SEGMENT:
            case CADENCE:
                return false;
        }
        // Unlike the other switches, an unmatched constant here returns false without reporting an
        // assertion.
        return false;
    }

    public boolean hasSamples() {
        switch (this) {
            case ACTIVITY_SEGMENT:
                // ACTIVITY_SEGMENT is the only constant without samples.
                return false;
            case HEARTRATE:
            case LOCATION:
            case LOCATION_GPS:
            case DISTANCE:
            case POWER:
            case CADENCE:
            case SPEED:
                return true;
        }
        Log2.reportAssertion(name());
        return false;
    }
}
