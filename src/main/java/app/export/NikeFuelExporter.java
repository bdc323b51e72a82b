/*
 * Writes one workout to a file as a one-line JSON array holding a single activity object, with
 * optional GPS, heart rate, power, distance, speed, steps, grade, calories and fuel columns.
 * exportSync does the work on the calling thread and reports progress to an
 * Exporter.ExportListener, while exportAsync runs it on a TimedAsyncTask and forwards the
 * progress. Which columns appear is fixed before the scan, from the workout segment's aggregate
 * values. Each column is then filled for every tenth active sample, and the column names are
 * collected as they are first used. Running totals turn cumulative counters into per-row
 * increments.
 */
package app.export;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.fit.session.DataSnapshot;
import app.fit.session.Workout;

import app.json.FileUtils;
import app.log.Log2;
import app.log.PrefixLogger;
import app.util.TimedAsyncTask;

import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDataTypeProviderPeriod;
import com.ralrevio.crux.track.CruxWorkoutType;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NikeFuelExporter {
    @NonNull
    private static final String TAG = "ExporterNikeFuel";

    private static final PrefixLogger LOG = new PrefixLogger(TAG);

    /**
     * Progress from exportSync is routed through publishProgress, so listener.onProgress runs in
     * onProgressUpdate rather than on the background thread. The boolean from exportSync is
     * dropped, so listener.onComplete is called whether or not the file was written.
     */
    @SuppressLint("StaticFieldLeak")
    public static void exportAsync(@NonNull final Workout workout, @NonNull final File file, @NonNull final Exporter.ExportListener listener) {
        new TimedAsyncTask<Void, Integer, Void>(TAG, "exportAsync") {

            @Override
            protected Void onBackground(@NonNull Void[] params) {
                exportSync(workout, file, new Exporter.ExportListener() {

                    @Override
                    public void onProgress(int percent, int sample, int totalSamples) {
                        publishProgress(percent, sample, totalSamples);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // The three values arrive as a varargs array, so each is checked for presence and
                // null before unboxing.
                if (values != null && values.length >= 3
                        && values[0] != null
                        && values[1] != null
                        && values[2] != null) {
                    listener.onProgress(values[0], values[1], values[2]);
                }
            }

            @Override
            protected void onComplete(@Nullable Void result, boolean cancelled) {
                listener.onComplete();
            }

        }.start(new Void[]{});
    }

    /**
     * Returns true once the JSON has been handed to FileUtils.writeLines, or false if building it
     * threw a JSONException. Before any per-row cell is written, the column set is decided once
     * from aggregates of the whole workout segment. Distance, strides, calories and fuel are
     * tested with ACCUM, and the other types with LAST.
     */
    public static boolean exportSync(@NonNull final Workout workout, @NonNull final File file, @NonNull final Exporter.ExportListener listener) {
        String activityType = CruxWorkoutType.getNikeFuelActivityType(workout.getWorkoutType());

        JSONObject jsonActivity = new JSONObject();

        try {
            jsonActivity.put("activityType", activityType);

            jsonActivity.put("deviceName", "Acme Tracker");
            jsonActivity.put("deviceType", "PHONE");
            jsonActivity.put("startTime", workout.getStartTime().getEpochMillis());
            jsonActivity.put("timeZoneName", TimeZone.getDefault().getID());

            final JSONObject jsonMetrics = new JSONObject();
            jsonActivity.put("metrics", jsonMetrics);
            jsonMetrics.put("intervalUnit", "sec");
            // Matches the row step in the matcher below, which keeps only indices 0, 10, 20 and so
            // on. This assumes one sample per second.
            jsonMetrics.put("intervalValue", 10);

            final UniqueStringList metricTypes = new UniqueStringList();

            final JSONArray jsonData = new JSONArray();
            jsonMetrics.put("data", jsonData);

            // These first-known coordinates fill latitude and longitude cells in rows whose sample
            // has no fix. They are null when the workout never recorded that type.
            final Double startLat = getSampleValue(workout, CruxDataType.LAT_GPS);
            final Double startLon = getSampleValue(workout, CruxDataType.LON_GPS);

            final int sessionCount = workout.getSampleCount();

            final CruxDataTypeProviderPeriod wp = workout.getWorkoutSegment();

            final boolean hasSpeed = wp.getValue(CruxDataType.SPEED, CruxAvgType.LAST) != null;
            final boolean hasLatGps = wp.getValue(CruxDataType.LAT_GPS, CruxAvgType.LAST) != null;
            final boolean hasHr = wp.getValue(CruxDataType.HEARTRATE, CruxAvgType.LAST) != null;
            final boolean hasBikePwr = wp.getValue(CruxDataType.POWER_BIKE, CruxAvgType.LAST) != null;
            final boolean hasDistance = wp.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM) != null;
            final boolean hasRunStrides = wp.getValue(CruxDataType.RUN_STRIDES, CruxAvgType.ACCUM) != null;
            final boolean hasCalories = wp.getValue(CruxDataType.CALORIES, CruxAvgType.ACCUM) != null;
            final boolean hasGrade = wp.getValue(CruxDataType.GRADE, CruxAvgType.LAST) != null;
            final boolean hasNikeFuel = wp.getValue(CruxDataType.NIKE_FUEL, CruxAvgType.ACCUM) != null;

            LOG.info("exportSync hasSpeed", hasSpeed);
            LOG.info("exportSync hasLatGps", hasLatGps);
            LOG.info("exportSync hasHr", hasHr);
            LOG.info("exportSync hasBikePwr", hasBikePwr);
            LOG.info("exportSync hasDistance", hasDistance);
            LOG.info("exportSync hasRunStrides", hasRunStrides);
            LOG.info("exportSync hasCalories", hasCalories);
            LOG.info("exportSync hasGrade", hasGrade);
            LOG.info("exportSync hasNikeFuel", hasNikeFuel);

            // The anonymous matcher can only capture effectively final locals, so mutable running
            // totals live in this holder object.
            final FuelTotals totals = new FuelTotals();

            // Starts at 0, so a percent of 0 at index 0 is never reported. With 1000 samples,
            // index 250 gives (250*100.0)/1000 = 25, which is sent only if it differs from the
            // last value.
            final AtomicInteger lastPercent = new AtomicInteger(0);

            workout.hasSport(new DataSnapshot.Matcher2() {
                @Override
                public boolean matches(int index, @NonNull DataSnapshot sample) {
                    // Only every 10th sample is exported (intervalValue)
                    if (index % 10 != 0) {
                        return true;
                    }

                    int percent = (int) ((index * 100.0) / sessionCount);
                    if (lastPercent.getAndSet(percent) != percent) {
                        listener.onProgress(percent, index, sessionCount);
                    }

                    // Progress is updated before this check, so inactive samples still advance it,
                    // but they produce no row.
                    if (!sample.isActive()) {
                        return true;
                    }

                    // The row is appended before it is filled. Cells go in the same fixed group
                    // order as the names added to metricTypes, and the flags never change during
                    // the scan, so every row has the same column layout as metricTypes.
                    final JSONArray jsonSet = new JSONArray();
                    jsonData.put(jsonSet);

                    if (hasLatGps) {
                        metricTypes.add("elevation");
                        metricTypes.add("gpssignalstrength");
                        metricTypes.add("latitude");
                        metricTypes.add("longitude");

                        // ELEVATION
                        Double elevation = sample.getValue(CruxDataType.ELEVATION_GPS);
                        jsonSet.put(elevation != null ? elevation.intValue() : 0);

                        // GPSSIGNALSTRENGTH
                        jsonSet.put(100);

                        // LATITUDE
                        Double lat =  sample.getValue(CruxDataType.LAT_GPS);
                        if (lat != null) {
                            jsonSet.put(lat);
                        } else {
                            jsonSet.put(startLat);
                        }

                        // LONGITUDE
                        Double lon =  sample.getValue(CruxDataType.LON_GPS);
                        if (lon != null) {
                            jsonSet.put(lon);
                        } else {
                            jsonSet.put(startLon);
                        }
                    }

                    if (hasHr) {
                        metricTypes.add("heartrate");
                        // A missing value becomes 0.0, and the result is truncated after scaling.
                        // For example, 2.5 * 60 gives 150.
                        jsonSet.put((int)(sample.getValue(CruxDataType.HEARTRATE, 0.0) * 60));
                    }

                    if (hasBikePwr) {
                        metricTypes.add("watts");
                        Double power = sample.getValue(CruxDataType.POWER_BIKE);
                        jsonSet.put(power != null ? power.intValue() : 0);
                    }

                    if (hasDistance) {
                        metricTypes.add("distance");
                        final Double distance = sample.getValue(CruxDataType.DISTANCE);
                        // Only a larger reading replaces the total, so the column never decreases.
                        // For example, a reading of 4235 is written as 4235 / 1000 = 4.235.
                        if (distance != null && distance > totals.distanceTotal) {
                            totals.distanceTotal = distance;
                        }
                        try {
                            jsonSet.put(totals.distanceTotal / 1000.);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }

                    if (hasSpeed) {
                        metricTypes.add("speed");
                        final Double speed = sample.getValue(CruxDataType.SPEED);
                        try {
                            // JSONArray.put(double) throws for NaN and infinite values, so these
                            // are replaced by 0 before the call.
                            jsonSet.put(speed != null && !speed.isNaN() && !speed.isInfinite() ? speed.doubleValue() : 0);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }


                    if (hasRunStrides) {
                        metricTypes.add("steps");
                        final Double strides = sample.getValue(CruxDataType.RUN_STRIDES);
                        if (strides != null && strides > totals.stepsTotal) {
                            // The difference covers the ten samples since the last exported row,
                            // doubled. For example, strides of 130 after a total of 100 give a
                            // diff of 30 and a cell of 60.
                            double diff = strides - totals.stepsTotal;
                            totals.stepsTotal = strides;
                            jsonSet.put((int)Math.round(diff * 2.));
                        } else {
                            jsonSet.put(0);
                        }
                    }

                    if (hasGrade) {
                        metricTypes.add("grade");

                        final Double gradePerc = sample.getValue(CruxDataType.GRADE);
                        try {
                            // A grade of 4.5 is written as 4.5 / 90 = 0.05, and a missing value is
                            // written as 0.
                            jsonSet.put(gradePerc != null ? gradePerc.doubleValue() / 90. : 0);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }

                    if (hasCalories) {
                        metricTypes.add("Calories");

                        final Double calories = sample.getValue(CruxDataType.CALORIES);
                        if (calories != null && calories > totals.caloriesTotal) {
                            // The total stores the unrounded reading, so each rounding remainder
                            // is dropped rather than carried forward. For example, 12.4 after 10.0
                            // gives a diff of 2.4 and a cell of 2, with the total now 12.4.
                            double diff = calories - totals.caloriesTotal;
                            totals.caloriesTotal = calories;
                            jsonSet.put((int)Math.round(diff));
                        } else {
                            jsonSet.put(0);
                        }
                    }

                    if (hasNikeFuel) {
                        metricTypes.add("fuel");

                        final Double fuel = sample.getValue(CruxDataType.NIKE_FUEL);
                        // This works like calories, giving a rounded fuel increment per row, or 0
                        // when the reading is missing or has not grown.
                        if (fuel != null && fuel > totals.fuelTotal) {
                            double diff = fuel - totals.fuelTotal;
                            totals.fuelTotal = fuel;
                            jsonSet.put((int)Math.round(diff));
                        } else {
                            jsonSet.put(0);
                        }
                    }

                    return true;
                }
            });

            // The names keep their first-use order, which is the order of the row cells. If no
            // active tenth sample was seen, this array stays empty.
            JSONArray jsonMetricTypes = new JSONArray();
            Iterator<String> iterator = metricTypes.iterator();
            while (iterator.hasNext()) {
                jsonMetricTypes.put(iterator.next());
            }

            jsonMetrics.put("metricTypes", jsonMetricTypes);

            final JSONArray root = new JSONArray();

            root.put(jsonActivity);

            // The whole document is serialized to a single string and written as the file's only
            // line.
            String string = root.toString();
            List<String> lines = new ArrayList<>();
            lines.add(string);
            FileUtils.writeLines(file, lines);
            return true;
        } catch (JSONException e) {
            LOG.error("exportSync JSONException", e.getMessage());
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Holds the highest cumulative reading seen so far for each counter; each starts at 0 for
     * every export.
     */
    private static class FuelTotals {
        double stepsTotal = 0;
        double caloriesTotal = 0;
        double fuelTotal = 0;
        double distanceTotal = 0;
    }

    /** List that ignores strings it already contains. */
    private static class UniqueStringList extends ArrayList<String> {
        /**
         * ArrayList is Serializable, so the subclass declares its own serial version.
         */
        final static long serialVersionUID = 1;

        /**
         * The contains check is a linear scan, which is cheap for the few column names used here.
         * It returns false for a duplicate and keeps the first position.
         */
        @Override
        public boolean add(@NonNull String str) {
            if (!this.contains(str)) {
                return super.add(str);
            }
            return false;
        }
    }

    /**
     * Finds the first non-null value of dataType, in sample order, across all samples, active or
     * not. It scans only when workout.hasDataType says the type exists, and otherwise returns
     * null.
     */
    @Nullable
    private static Double getSampleValue(@NonNull final Workout workout, @NonNull final CruxDataType dataType) {
        final Double result;
        if (workout.hasDataType(dataType)) {
            final AtomicReference<Double> holder = new AtomicReference<>(null);

            workout.hasSport(new DataSnapshot.Matcher2() {
                @Override
                public boolean matches(int index, @NonNull DataSnapshot sample) {
                    final Double value = sample.getValue(dataType);
                    if (value != null) {
                        holder.set(value);
                        // Unlike exportSync's matcher, which returns true for every sample it
                        // visits, this one returns false once a value is found.
                        return false;
                    }
                    return true;
                }
            });

            result = holder.get();
            // The workout claims the type but no sample carries it. This is reported as an
            // assertion, and null is returned, as for an absent type.
            if (result == null) {
                Log2.reportAssertion("StdWorkout contains " + dataType + " but sample with " + dataType + "not found");
                return null;
            }
        } else {
            result = null;
        }
        return result;
    }
}
