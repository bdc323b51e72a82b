package com.ralrevio.support.share;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Field;
import com.ralrevio.crux.track.CruxAvgType;

import java.util.concurrent.TimeUnit;

import app.log.PrefixLogger;
import app.fit.session.StdPeriod;
import app.fit.session.Workout;

/**
 * Aggregate Data Class encapsulation that takes a single workout and converts into a data set that can be uploaded into the
 * Google Fitness Data Set.
 */

/* package */ class GoogleFitAggregateData {
    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger("GoogleFitAggrDataSet");

    @NonNull
    private DataSet dataSet;

    /**
     * @param dataSet DataSet that will house the DataPoint to be added to the Google Fit summary data sets
     */
    public GoogleFitAggregateData(@NonNull DataSet dataSet) { this.dataSet = dataSet; }

    /**
     * Add a data point to a GoogleFit dataset
     * @param workout         Workout Session to receive data from - Processed Session
     * @param dataType        A single type of Google Fit data point to add to the data set see GoogleFitSupportedType enum.
     * @param accumulator  Accumulator containing Location data from users walked/runs
     */
    public void addPoint(@NonNull Workout workout, @NonNull ActivitySummaryType dataType,
                         @Nullable DataPointAccumulator accumulator) {
        LOG.info("addAggregateDataPoint");
        LOG.verbose("GoogleFitAggrDataType = ", dataType.toString());
        boolean isDataOk = true;
        // A bounding box needs at least one location. Skipping it here also keeps the accumulator
        // non-null in the LOCATION_BOUND_BOX case.
        if (dataType == ActivitySummaryType.LOCATION_BOUND_BOX) {
            if (accumulator == null || !accumulator.hasLocationData()) {
                isDataOk = false;
            }
        }
        if (isDataOk) {
            LOG.info("data is OK");
            float dataTypeMultiplier = dataType.getScale();
            LOG.verbose("data type multipler = ", dataTypeMultiplier);

            StdPeriod wSegment = workout.getWorkoutSegment();
            DataPoint dataPoint = dataSet.createDataPoint();
            long startTime = workout.getStartTimeMs();
            // The interval runs from workout start for the segment's duration. For example, a
            // start of 1000 and a duration of 1800000 ms give an end of 1801000.
            dataPoint.setTimeInterval(startTime, (startTime + wSegment.getDurationTotalMs()), TimeUnit.MILLISECONDS);

            switch (dataType) {
                case SPEED_SUMMARY:
                case POWER_SUMMARY:
                case HEART_RATE_SUMMARY:
                    // Missing values default to 0.0, so absent data is written as 0 rather than
                    // skipped. The average reads the track type, while max and min read the data
                    // type.
                    float mAverage = (float) wSegment.getValue(dataType.getCruxTrackType(), dataType.getAvgType(), 0.0);
                    float mMaximum = (float) wSegment.getValue(dataType.getCruxDataType(), CruxAvgType.MAX, 0.0);
                    float mMinimum = (float) wSegment.getValue(dataType.getCruxDataType(), CruxAvgType.MIN, 0.0);
                    // Each summary value is multiplied by the type's scale. For example, an
                    // average of 10 with a scale of 2 stores 20.
                    dataPoint.getValue(Field.FIELD_AVERAGE).setFloat(mAverage * dataTypeMultiplier);
                    dataPoint.getValue(Field.FIELD_MAX).setFloat(mMaximum * dataTypeMultiplier);
                    dataPoint.getValue(Field.FIELD_MIN).setFloat(mMinimum * dataTypeMultiplier);
                    LOG.verbose("Average Value = ", mAverage);
                    LOG.verbose("Maximum Value = ", mMaximum);
                    LOG.verbose("Minimum Value = ", mMinimum);
                    break;

                case DISTANCE_SUMMARY:
                case CALORIES_EXPENDED:
                    // Only the single field named by the type is set.
                    float value = (float) wSegment.getValue(dataType.getCruxTrackType(), dataType.getAvgType(), 0.0);
                    dataPoint.getValue(dataType.getField()).setFloat(value * dataTypeMultiplier);
                    LOG.verbose("Calories / Distance value = ", value);
                    break;

                case LOCATION_BOUND_BOX:
                    // Coordinates are stored as given, with no scale applied.
                    dataPoint.getValue(Field.FIELD_LOW_LATITUDE).setFloat(accumulator.getMinLatitude());
                    dataPoint.getValue(Field.FIELD_LOW_LONGITUDE).setFloat(accumulator.getMinLongitude());
                    dataPoint.getValue(Field.FIELD_HIGH_LATITUDE).setFloat(accumulator.getMaxLatitude());
                    dataPoint.getValue(Field.FIELD_HIGH_LONGITUDE).setFloat(accumulator.getMaxLongitude());
                    LOG.verbose("Low Latitiude = ", accumulator.getMinLatitude());
                    LOG.verbose("Low Longitude = ", accumulator.getMinLongitude());
                    LOG.verbose("High Latitude = ", accumulator.getMaxLatitude());
                    LOG.verbose("High Longitude = ", accumulator.getMaxLongitude());
                    break;

                // Other types still add a point carrying only the time interval.
                default:
                    break;
            }

            dataSet.add(dataPoint);
        }
    }

    /**
     * @return aggregated Data Set or null
     */
    @Nullable
    public DataSet getDataSet() { return dataSet.isEmpty() ? null : dataSet; }
}
