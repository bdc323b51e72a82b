/*
 * Exports a workout as one JSON object: start time, whole-workout duration, optional calorie and
 * distance totals, activity type, average heart rate, and three per-sample arrays for path points,
 * distance and heart rate. Each array is built by its own pass over the workout's snapshots
 * through hasSport, with each timestamp taken as the sample position plus one. exportRunKeeper
 * builds the object fully in memory before it opens the file and reports success as a boolean;
 * exportRunKeeperAsync runs it on a background task.
 */
package app.export;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.fit.session.DataSnapshot;
import app.fit.session.StdPeriod;
import app.fit.session.Workout;
import app.log.PrefixLogger;
import app.util.TimedAsyncTask;
import app.export.Exporter.ExportListener;

import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxWorkoutType;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RunKeeperExporter {

    @NonNull
    private static final String TAG = "ExporterRunKeeper";

    /**
     * SimpleDateFormat is not thread-safe, so every use locks on this instance. Locale.US keeps
     * day and month names in English whatever the device locale. HH is the hour in the range 0–23.
     */
    @NonNull
    public static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("E, d MMM yyyy HH:mm:ss", Locale.US);

    @NonNull
    private final static PrefixLogger log = new PrefixLogger(TAG);

    /**
     * Wired like the XML exporter's async export: progress values are forwarded by position. The
     * caller's onComplete runs whether the export returned true or false or the task was
     * cancelled, because the boolean result is dropped.
     */
    public static void exportRunKeeperAsync(@NonNull final Workout workout,
                                            @NonNull final File file,
                                            @NonNull final ExportListener listener) {
        new TimedAsyncTask<Void, Integer, Void>(TAG, "exportAsync") {
            @Nullable @Override
            protected Void onBackground(@NonNull Void[] params) {
                RunKeeperExporter.exportRunKeeper(workout, file, new ExportListener() {
                    @Override
                    public void onProgress(int percent, int sampleCount, int sampleTotal) {
                        publishProgress(percent, sampleCount, sampleTotal);
                    }

                    @Override
                    public void onComplete() {
                        ;
                    }
                });
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                listener.onProgress(values[0], values[1], values[2]);
            }

            @Override
            protected void onComplete(@Nullable Void result, boolean cancelled) {
                listener.onComplete();
            }
        }.start();
    }

    /**
     * Returns false if building the JSON fails, in which case the file is never opened, or if
     * opening or writing the file fails. A failure on close is only logged and still returns true.
     * duration is whole seconds, truncated, e.g. 3723500 ms gives 3723. Calories are rounded.
     * Average heart rate is the stored average times 60, rounded, e.g. 2.51 gives 151. Optional
     * fields and arrays are added only when positive or non-empty.
     */
    public static boolean exportRunKeeper(@NonNull final Workout workout,
                                          @NonNull File file,
                                          @NonNull ExportListener listener) {
        String activityType = CruxWorkoutType.getRunKeeperActivityType(workout.getWorkoutType());

        log.info("export", workout, file);

        final StdPeriod p = workout.getWorkoutSegment();

        JSONObject exportJSON;
        try {
            exportJSON = new JSONObject();

            // Each of the three builders walks every snapshot, so the workout is read three times.
            JSONArray path = buildPathJson(workout, listener);
            JSONArray dist = buildDistanceJson(workout, listener);
            JSONArray hr = buildHeartRateJson(workout, listener);

            int duration = (int) (p.getDurationTotalMs() / 1000);

            String time;
            synchronized (DATE_FORMAT) {
                time = workout.getStartTime().formatWith(DATE_FORMAT);
            }
            exportJSON.put("start_time", time);
            exportJSON.put("duration", duration);
            int totalCalories = (int) Math.round(p.getValue(CruxDataType.CALORIES, CruxAvgType.ACCUM, 0));
            if (totalCalories > 0) {
                exportJSON.put("total_calories", totalCalories);
            }
            double totalMeters = p.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 0);
            if (totalMeters > 0) {
                exportJSON.put("total_distance", totalMeters);
            }
            exportJSON.put("type", activityType);

            if (path.length() > 0) exportJSON.put("path", path);
            if (dist.length() > 0) exportJSON.put("distance", dist);
            if (hr.length() > 0) exportJSON.put("heart_rate", hr);

            int avgHr = (int) Math.round(60.0 * p.getValue(CruxDataType.HEARTRATE, CruxAvgType.AVG, 0));
            if (avgHr > 0) {
                exportJSON.put("average_heart_rate", avgHr);
            }
        } catch (JSONException e) {
            log.error("export JSONException", e.getMessage());
            e.printStackTrace();
            return false;
        }

        boolean retval = true;

        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new FileWriter(file.getAbsoluteFile()));
            out.write(exportJSON.toString());
        } catch (IOException e) {
            log.error("export IOException", e.getMessage());
            e.printStackTrace();
            retval = false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    log.error("export IOException (close out)", e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        return retval;
    }

    /**
     * Adds a timestamp and distance pair for every snapshot that has a distance, whether active or
     * not, so unlike heart rate this list is not filtered by pauses. A JSONException is held in
     * exception and matches returns false; because matches cannot throw it, the exception is
     * rethrown after hasSport returns.
     */
    @NonNull
    private static JSONArray buildDistanceJson(@NonNull Workout workout, @NonNull final ExportListener listener) throws JSONException {
        final JSONArray jsonArray = new JSONArray();

        final int sampleTotal = workout.getSampleCount();
        final AtomicInteger lastProgress = new AtomicInteger(0);
        final double PHASE_TOTAL = 0.0; // this phase reports no progress
        final double BASE_PROGRESS = 0.0 + (PHASE_TOTAL * 0);

        final AtomicReference<JSONException> exception = new AtomicReference<>(null);

        workout.hasSport(new DataSnapshot.Matcher2() {
            @Override
            public boolean matches(int samplePosition, @NonNull DataSnapshot sample) {
                // With PHASE_TOTAL at 0, progress is always 0. Even with a zero sampleTotal, NaN
                // or infinity times 0 gives NaN, which casts to 0. That equals lastProgress's
                // start value, so this pass, and the two like it below, never call
                // listener.onProgress.
                int progress = (int) (BASE_PROGRESS + ((100.0 * samplePosition) / sampleTotal) * PHASE_TOTAL);
                if (lastProgress.getAndSet(progress) != progress) {
                    listener.onProgress(progress, samplePosition, sampleTotal);
                }

                Double dist;
                dist = sample.getValue(CruxDataType.DISTANCE);

                if (dist != null) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("timestamp", samplePosition + 1);
                        jsonObject.put("distance", dist);
                        jsonArray.put(jsonObject);
                    } catch (JSONException e) {
                        log.error("onStdSample JSONException", e);
                        e.printStackTrace();
                        exception.set(e);
                        return false;
                    }
                }

                return true;
            }
        });

        JSONException jsonException = exception.get();
        if (jsonException != null) {
            throw jsonException;
        }

        return jsonArray;
    }

    @NonNull
    private static JSONArray buildHeartRateJson(@NonNull Workout workout, @NonNull final ExportListener listener) throws JSONException {
        final JSONArray jsonArray = new JSONArray();

        final int sampleTotal = workout.getSampleCount();
        final AtomicInteger lastProgress = new AtomicInteger(0);
        final double PHASE_TOTAL = 0.0; // this phase reports no progress
        final double BASE_PROGRESS = 0.0 + (PHASE_TOTAL* 0);

        final AtomicReference<JSONException> exception = new AtomicReference<>(null);

        workout.hasSport(new DataSnapshot.Matcher2() {
            @Override
            public boolean matches(int samplePosition, @NonNull DataSnapshot sample) {
                int progress = (int) (BASE_PROGRESS + ((100.0 * samplePosition) / sampleTotal) * PHASE_TOTAL);
                if (lastProgress.getAndSet(progress) != progress) {
                    listener.onProgress(progress, samplePosition, sampleTotal);
                }

                double hr;
                hr = 60.0 * sample.getValue(CruxDataType.HEARTRATE, 0.0);

                if (hr > 0 && sample.isActive()) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("timestamp", samplePosition + 1);
                        jsonObject.put("heart_rate", Math.round(hr));
                    } catch (JSONException e) {
                        log.error("onStdSample JSONException", e);
                        e.printStackTrace();
                        exception.set(e);
                        return false;
                    }
                    jsonArray.put(jsonObject);
                }

                return true;
            }
        });

        JSONException jsonException = exception.get();
        if (jsonException != null) {
            throw jsonException;
        }

        return jsonArray;
    }

    @NonNull
    private static JSONArray buildPathJson(@NonNull Workout workout, @NonNull final ExportListener listener) throws JSONException {
        final JSONArray jsonArray = new JSONArray();

        final int sampleTotal = workout.getSampleCount();
        // Mutable flags that the anonymous matcher updates from one call to the next.
        final AtomicBoolean isStart = new AtomicBoolean(true);
        final AtomicBoolean isPause = new AtomicBoolean(false);
        final AtomicInteger lastProgress = new AtomicInteger(0);
        final double PHASE_TOTAL = 0.0; // this phase reports no progress
        final double BASE_PROGRESS = 0.0 + (PHASE_TOTAL* 0);

        final AtomicReference<JSONException> exception = new AtomicReference<>(null);

        workout.hasSport(new DataSnapshot.Matcher2() {
            @Override
            public boolean matches(int samplePosition, @NonNull DataSnapshot sample) {
                int progress = (int) (BASE_PROGRESS + ((100.0 * samplePosition) / sampleTotal) * PHASE_TOTAL);
                if (lastProgress.getAndSet(progress) != progress) {
                    listener.onProgress(progress, samplePosition, sampleTotal);
                }

                Double lat = sample.getValue(CruxDataType.LAT_GPS);
                Double lng = sample.getValue(CruxDataType.LON_GPS);

                if (lat == null || lng == null) {
                    return true; // no lat/lng
                }

                Double alt = sample.getValue(CruxDataType.ELEVATION_GPS);
                if (alt == null) alt = 0.0;

                String type;
                // The branches are checked in order. The first point is start, even if it is
                // inactive or the last sample. The last sample position is end, ahead of any
                // pause. An inactive point is pause and sets isPause, and the next active point is
                // resume and clears it. E.g. positions 0 active, 1 inactive, 2 inactive, 3 active
                // and 4 last give start, pause, pause, resume, end. If the final sample lacks
                // coordinates, no end point is written.
                if (isStart.get()) {
                    isStart.set(false);
                    type = "start";
                } else if (samplePosition == sampleTotal - 1) {
                    type = "end";
                } else if (!sample.isActive()) {
                    isPause.set(true);
                    type = "pause";
                } else if (isPause.get()) {
                    isPause.set(false);
                    type = "resume";
                } else {
                    type = "gps";
                }

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("timestamp", samplePosition + 1);
                    jsonObject.put("latitude", lat);
                    jsonObject.put("longitude", lng);
                    jsonObject.put("altitude", alt);
                    jsonObject.put("type", type);

                    jsonArray.put(jsonObject);
                } catch (JSONException e) {
                    log.error("getWorkoutPathJSON JSONException", e);
                    e.printStackTrace();
                    exception.set(e);
                    return false;
                }

                return true;
            }
        });

        JSONException jsonException = exception.get();
        if (jsonException != null) {
            throw jsonException;
        }

        return jsonArray;
    }


}
