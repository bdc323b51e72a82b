/*
 * Builds one JSON object that summarises a workout as a cardio log entry and writes it to a file.
 * The entry holds the exercise id, duration, calories and GMT start time. It also holds distance,
 * maximum speed and heart rates, each only when present, along with the access token passed in.
 * Before writing, every key is logged with the token masked. exportAsync runs exportSync on a
 * TimedAsyncTask. Because exportSync takes no listener, the caller's listener hears only
 * onComplete.
 */
package app.export;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.export.Exporter.ExportListener;
import app.fit.session.StdPeriod;
import app.fit.session.Workout;
import app.json.FileUtils;
import app.log.PrefixLogger;
import app.units.Speed;
import app.util.TimedAsyncTask;

import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxWorkoutType;

import java.io.File;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ExporterMyFitnessPal {

    @NonNull private final static String TAG = "ExporterMyFitnessPal";
    private final static PrefixLogger LOG = new PrefixLogger(TAG);

    public static void exportAsync(final @NonNull Workout session,
                                   final @NonNull File file,
                                   final @NonNull String accessToken,
                                   final @NonNull ExportListener listener) {

        new TimedAsyncTask<Void, Integer, Void>(TAG, "exportAsync") {

            @Nullable @Override protected Void onBackground(@NonNull Void[] params) {
                ExporterMyFitnessPal.exportSync(session, file, accessToken);
                return null;
            }

            @Override protected void onProgressUpdate(Integer... values) {
                listener.onProgress(values[0], values[1], values[2]);
            }

            @Override protected void onComplete(@Nullable Void aVoid, boolean cancelled) {
                listener.onComplete();
            }

        }.start();
    }

    public static boolean exportSync(@NonNull final Workout session,
                                     @NonNull File file, String accessToken) {
        // The exercise id comes from the segment's average speed and the workout type, through
        // CruxWorkoutType's mapping.
        final String exercise_id = CruxWorkoutType.getMfpActivityType(session.getWorkoutSegment().getValue(CruxDataType.SPEED, CruxAvgType.AVG), session.getWorkoutType());

        final StdPeriod segment = session.getWorkoutSegment();

        try {
            JSONObject results = new JSONObject();
            results.put("units", "Metric");
            results.put("action", "log_cardio_exercise");
            results.put("access_token", accessToken);
            results.put("exercise_id", exercise_id);
            // The duration is written in milliseconds, converted to a float.
            results.put("duration", (float) segment.getDurationTotalMs());
            // Accumulated calories default to 1 when absent, and the int cast truncates, so 123.9
            // becomes 123.
            results.put("energy_expended", (int) segment.getValue(CruxDataType.CALORIES, CruxAvgType.ACCUM, 1));

            final TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");
            // The start time is formatted in GMT with no zone marker in the text.
            results.put("start_time", session.getStartTime().formatInZone("yyyy-MM-dd HH:mm:ss", gmtTimeZone));

            // Distance is added only when positive, so a zero or missing distance leaves the key
            // out.
            final float distanceM = (float) segment.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 0.0);
            if (distanceM > 0) {
                results.put("distance",  distanceM);
            }

            final double maxSpeedMps = segment.getValue(CruxDataType.SPEED, CruxAvgType.MAX, 0.0);
            if (maxSpeedMps > 0) {
                // Meters per second are converted to km/h, so 10 m/s is written as 36.
                results.put("max_speed",  (float) Speed.mpsToKilometersPerHour(maxSpeedMps));
            }

            final Double avgHeartRateBps = segment.getValue(CruxDataType.HEARTRATE, CruxAvgType.AVG);
            if (avgHeartRateBps != null) {
                // Heart rate is held per second. 2.5 becomes 150 bpm, rounded.
                results.put("avg_heart_rate",  (int) Math.round(avgHeartRateBps * 60));
            }

            final Double maxHeartRateBps = segment.getValue(CruxDataType.HEARTRATE, CruxAvgType.MAX);
            // The same per-second rule applies here: a maximum of 3.0 is written as 180.
            if (maxHeartRateBps != null) {
                results.put("max_heart_rate",  (int) Math.round(maxHeartRateBps * 60));
            }

            // The percent-delimited tokens are written as literal text.
            results.put("status_update_message", "%QUANTITY% min %DESCRIPTION% with Acme Track, I burned %CALORIES% calories");

            {
                LOG.info("======");
                Iterator<String> iterator = results.keys();

                while (iterator.hasNext()) {
                    String key = iterator.next();
                    try {
                        // Keep the access token out of the log
                        String value = "access_token".equals(key) ? "***" : results.get(key).toString();
                        LOG.info("export", key, value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                LOG.info("======");
            }

            // A successful write returns true; a failed write is logged with its result and
            // returns false.
            FileUtils.FileResult fileResult = FileUtils.writeString(file, results.toString());
            if (fileResult.isSuccess()) {
                LOG.info("export write OK");
                return true;
            }

            LOG.error("export write FAILED", fileResult);
            return false;
        } catch (JSONException e) {
            LOG.error("export JSONException", e.getMessage());
            e.printStackTrace();
        }

        return false;
    }

}
