/*
 * Turns a stream of workout snapshots into Google Fit DataPoints, one per addDataPoint call, and
 * gathers them into DataSets of at most 1000 points each. For delta types each point carries the
 * change since the previous sample, which is kept in lastDistance or lastIntValue. Other types
 * carry the raw scaled value. Location samples also widen a latitude/longitude bounding box, which
 * the getters expose once hasLocationData is true. Callers add all points first and then take the
 * non-empty sets from getDataSets.
 */
package com.ralrevio.support.share;

import android.content.Context;

import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Field;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import androidx.annotation.NonNull;
import app.fit.session.DataSnapshot;
import app.log.PrefixLogger;

class DataPointAccumulator {

    @NonNull
    private final static PrefixLogger LOG = new PrefixLogger("GoogleFitInstDataSet");

    @NonNull
    private final Context context;

    @NonNull
    private final List<DataSet> dataSets;

    /**
     * The set passed to the constructor. Every DataPoint is created from it, including the points
     * later added to overflow sets.
     */
    @NonNull
    private final DataSet dataSet;

    @NonNull
    private final String activityName;

    private int pointCount;

    private float maxLatitude, maxLongitude, minLatitude, minLongitude, lastDistance;
    private int lastIntValue;

    public DataPointAccumulator(@NonNull DataSet dataSet, @NonNull Context context, @NonNull String activityName) {
        // The list starts with the given set, so the first 1000 points go into it.
        this.dataSets = new ArrayList<>();
        this.dataSet = dataSet;
        this.dataSets.add(dataSet);

        // Zero bounds mean no location has been seen yet. hasLocationData and the first-sample
        // branch in addDataPoint both rely on minLatitude staying 0 until a usable fix arrives.
        this.maxLatitude = 0f;
        this.maxLongitude = 0f;
        this.minLatitude = 0f;
        this.minLongitude = 0f;
        this.lastDistance = 0f;
        this.lastIntValue = 0;

        this.pointCount = 0;
        this.context = context;
        this.activityName = activityName;
    }

    public void addDataPoint(@NonNull DataSnapshot dataSnapshot, @NonNull WorkoutDataType workoutDataType) {

        // Only location types need both latitude and longitude to be present. A snapshot missing
        // either is logged and dropped, and it does not count toward pointCount.
        boolean dataIsOk = !workoutDataType.isLocation()
                || (dataSnapshot.getValue(workoutDataType.getLatitudeType()) != null
                && dataSnapshot.getValue(workoutDataType.getLongitudeType()) != null);

        if (!dataIsOk) {
            LOG.error("addDataPoint StdSample is not OK", workoutDataType);
            return;
        }

        final long t = dataSnapshot.getTimeMs();

        final DataPoint dataPoint = dataSet.createDataPoint();

        if (workoutDataType.isActivitySegment()) {
            final String activity;

            final long lastTime;
            // The first segment is a zero-length interval at t. Each later one spans the second
            // ending at t, e.g. t = 5000 gives 4000 to 5000.
            if (pointCount == 0)
                lastTime = t;
            else
                lastTime = t - 1000; // one second in ms

            // Inactive snapshots are recorded as "still" rather than as the workout's activity.
            if (dataSnapshot.isActive())
                activity = activityName;
            else
                activity = "still";


            dataPoint.setTimeInterval(lastTime, t, TimeUnit.MILLISECONDS);
            dataPoint.setTimestamp(t, TimeUnit.MILLISECONDS);

            dataPoint.getValue(workoutDataType.getField()).setActivity(activity);
        } else {
            Double value = dataSnapshot.getValue(workoutDataType.getCruxType(), 0.0);
            float currentDistance = 0f;
            int currentIntValue = 0;
            // For delta types the previous totals are subtracted below. Otherwise they stay 0 and
            // the full value is sent. Example: scaled delta distances of 120 and then 150 give
            // points of 120 and 30.
            if (workoutDataType.isDeltaType()) {
                currentDistance = lastDistance;
                currentIntValue = lastIntValue;
            }

            if (workoutDataType.isAccumulated() | workoutDataType.isLocation()) {
                dataPoint.setTimeInterval(t - 1000, t, TimeUnit.MILLISECONDS); // one second in ms
            } else {
                dataPoint.setTimestamp(t, TimeUnit.MILLISECONDS);
            }

            if (workoutDataType.hasSamples()) {

                // lastDistance is updated for every float type, location included, so all float
                // types fed to one accumulator share it.
                lastDistance = value.floatValue() * workoutDataType.getScale();
                float valueToAddToDataPoint = lastDistance - currentDistance;

                if (workoutDataType.isLocation()) {
                    float longValue = dataSnapshot.getValue(workoutDataType.getLongitudeType()).floatValue();
                    float accuracy = Double.valueOf(dataSnapshot.getValue(workoutDataType.getHorizontalAccuracyType(), 0.0)).floatValue();
                    float elevation = Double.valueOf(dataSnapshot.getValue(workoutDataType.getElevationType(), 0.0)).floatValue();
                    // Accuracy below 60 is raised to 60, so 12 becomes 60 and 75 stays 75.
                    accuracy = (accuracy < 60f) ? 60f : accuracy;
                    dataPoint.getValue(Field.FIELD_LATITUDE).setFloat(valueToAddToDataPoint);
                    dataPoint.getValue(Field.FIELD_LONGITUDE).setFloat(longValue);
                    dataPoint.getValue(Field.FIELD_ACCURACY).setFloat(accuracy);
                    dataPoint.getValue(Field.FIELD_ALTITUDE).setFloat(elevation);
                    // A zero latitude or longitude is still written to the point but is kept out
                    // of the bounding box.
                    if (valueToAddToDataPoint != 0 && longValue != 0) {
                        if (minLatitude == 0) { // first location data calc min/max based on initial sample
                            minLatitude = valueToAddToDataPoint;
                            maxLatitude = valueToAddToDataPoint;
                            minLongitude = longValue;
                            maxLongitude = longValue;
                        } else {
                            minLatitude = valueToAddToDataPoint < minLatitude ? valueToAddToDataPoint : minLatitude;
                            maxLatitude = valueToAddToDataPoint > maxLatitude ? valueToAddToDataPoint : maxLatitude;
                            minLongitude = longValue < minLongitude ? longValue : minLongitude;
                            maxLongitude = longValue > maxLongitude ? longValue : maxLongitude;
                        }
                    }
                } else {
                    valueToAddToDataPoint = (valueToAddToDataPoint < 0) ? 0 : valueToAddToDataPoint; // don't send -ve values to Google Fit
                    dataPoint.getValue(workoutDataType.getField()).setFloat(valueToAddToDataPoint);
                }
            } else {
                // intValue truncates, so 41.9 becomes 41 before the difference is taken.
                lastIntValue = value.intValue();
                int valueToAddToDataPoint = lastIntValue - currentIntValue;
                valueToAddToDataPoint = (valueToAddToDataPoint < 0) ? 0 : valueToAddToDataPoint; // don't send -ve values to Google Fit
                dataPoint.getValue(workoutDataType.getField()).setInt(valueToAddToDataPoint);
                LOG.verbose("addDataPoint intValue to be added to datapoint", valueToAddToDataPoint);
            }
        }

        // a new data set is started after every 1000 points
        dataSets.get((int) Math.floor(pointCount / 1000)).add(dataPoint);
        pointCount++;
        // After the 1000th point pointCount is 1000, so a fresh set built from this call's
        // workoutDataType is appended. Point 1001 then lands at index 1000/1000 = 1. The new set
        // stays empty if no more points arrive.
        if (pointCount % 1000 == 0) {
            dataSets.add(workoutDataType.toDataSet(context));
        }
        LOG.verbose("addDataPoint mDataPointCount", pointCount);
    }

    @NonNull
    public List<DataSet> getDataSets() {
        // Drops empty sets, such as the one appended right after a multiple of 1000 points.
        List<DataSet> result = new ArrayList<>();
        for (DataSet dataSet : dataSets) {
            if (!dataSet.isEmpty())
                result.add(dataSet);
        }
        return result;
    }

    public float getMaxLatitude() {
        return maxLatitude;
    }

    public float getMaxLongitude() {
        return maxLongitude;
    }

    public float getMinLatitude() {
        return minLatitude;
    }

    public float getMinLongitude() {
        return minLongitude;
    }

    /**
     * True once a sample with a nonzero latitude and a nonzero longitude has been seen.
     */
    public boolean hasLocationData() {
        return minLatitude != 0;
    }
}
