/*
 * Writes each sample of a Workout as a CSV row. exportSync does this on the calling thread;
 * exportAsync runs it in a background task, relays its progress and then calls the caller's
 * onComplete. Column headers are registered on a CsvWriter.Builder before build, and values are
 * later set by the same header strings, so headers and setValue keys must match exactly. With
 * standard names, localized headers cover a fixed set of data types with unit conversion.
 * Otherwise each CruxDataType gets a column named after its enum constant and receives raw values.
 */
package app.export;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.R;
import app.export.Exporter.ExportListener;
import app.fit.session.DataSnapshot;
import app.fit.session.Workout;
import app.log.CsvWriter;
import app.log.PrefixLogger;
import app.units.TimeInstant;
import app.util.TimedAsyncTask;

import com.ralrevio.crux.track.CruxDataType;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Export a Workout to CSV file format.
 */
public class StdWorkoutCsvExporter {

    @NonNull
    private final static String TAG = "ExporterStdWorkoutCsv";

    @NonNull
    private final static PrefixLogger LOG = new PrefixLogger(TAG);

    /**
     * Always exports with the standard localized column names, and forwards progress through
     * publishProgress to the caller's listener.
     */
    @SuppressLint("StaticFieldLeak")
    public static void exportAsync(@NonNull final Context context, @NonNull final Workout workout, @NonNull final File file,
                                   @NonNull final ExportListener listener) {
        //noinspection unchecked
        new TimedAsyncTask<Void, Integer, Void>(TAG, "exportAsync") {

            @Override
            protected
            @Nullable
            Void onBackground(@NonNull Void[] params) {
                exportSync(context, workout, file, true, new ExportListener() {
                    @Override
                    public void onProgress(int pct, int idx, int size) {
                        publishProgress(pct, idx, size);
                    }

                    @Override
                    public void onComplete() {
                        // Completion is reported from the task's onComplete
                    }
                });
                return null;
            }

            @Override
            protected void onProgressUpdate(@NonNull Integer... values) {
                listener.onProgress(values[0], values[1], values[2]);
            }

            @Override
            protected void onComplete(@Nullable Void result, boolean cancelled) {
                listener.onComplete();
            }

        }.start();
    }

    /**
     * If the writer cannot be built, the error is logged and the method returns with no rows and
     * no listener calls. The listener may be null, so every progress call is guarded.
     */
    public static void exportSync(@NonNull final Context context, @NonNull final Workout workout, @NonNull final File file,
                                  boolean useStdColumnNames, @Nullable final ExportListener listener) {

        final int sampleCount = workout.getSampleCount();
        final AtomicInteger lastPct = new AtomicInteger(0);

        final CsvWriter.Builder builder = new CsvWriter.Builder(file, false);

        // The localized strings are read once and serve both as header names and as keys when
        // setting values, so each pair must stay identical.
        final String timeStampUnixMsColName = context.getString(R.string.csv_export_titles_time_stamp_unix_ms);
        final String timeStampHHMMSSMMMColName = context.getString(R.string.csv_export_titles_time_stamp_hh_mm_ss_mmm);
        final String ActiveColName = context.getString(R.string.csv_export_titles_active_t_f);

        final String latDegColName = context.getString(R.string.csv_export_titles_latitude_deg);
        final String lonDegColName = context.getString(R.string.csv_export_titles_longitude_deg);

        final String heartRateBpmColName = context.getString(R.string.csv_export_titles_heartrate_bpm);
        final String speedMsColName = context.getString(R.string.csv_export_titles_speed_mps);
        final String distanceMColName = context.getString(R.string.csv_export_titles_distance_m);
        final String crankKRpmColName = context.getString(R.string.csv_export_titles_crank_cadence_rpm);
        final String runCadenceColName = context.getString(R.string.csv_export_titles_run_cadence_steps_min);
        final String elevationMColName = context.getString(R.string.csv_export_titles_elevation_m);
        final String powerWattsColName = context.getString(R.string.csv_export_titles_power_watts);

        builder.addValue(timeStampUnixMsColName);
        builder.addValue(timeStampHHMMSSMMMColName);
        builder.addValue(ActiveColName);

        if (useStdColumnNames) {
            builder.addValue(latDegColName);
            builder.addValue(lonDegColName);
            builder.addValue(heartRateBpmColName);
            builder.addValue(speedMsColName);
            builder.addValue(distanceMColName);
            builder.addValue(crankKRpmColName);
            builder.addValue(runCadenceColName);
            builder.addValue(elevationMColName);
            builder.addValue(powerWattsColName);
        } else {
            // In raw mode the columns follow the order of CruxDataType.VALUES, one per constant.
            for (CruxDataType key : CruxDataType.VALUES) {
                String keyStr = key.name();
                if (keyStr != null) {
                    builder.addValue(keyStr);
                }
            }
        }

        final CsvWriter writer;
        try {
            writer = builder.build();
        } catch (IOException e) {
            LOG.error("exportSync IOException", e);
            e.printStackTrace();
            return;
        }

        workout.hasSport(new DataSnapshot.Matcher2() {
            @Override
            public boolean matches(int idx, @NonNull DataSnapshot ss) {
                // Same percentage scheme as the XML exporter: it is truncated to int and reported
                // only when it changes, so percent 0 is never reported.
                int pct = (int) (idx * 100. / sampleCount);
                if (lastPct.getAndSet(pct) != pct) {
                    if (listener != null) {
                        listener.onProgress(pct, idx, sampleCount);
                    }
                }

                // Each row begins with the sample time twice, as raw epoch milliseconds and as
                // HH:mm:ss:SSS text (e.g. 09:44:11:250), followed by the sample's active flag.
                final long millis = ss.getTimeMs();

                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss:SSS", Locale.US);
                TimeInstant timeInstant = TimeInstant.ofMillis(millis);

                writer.setValue(timeStampUnixMsColName, millis);
                writer.setValue(timeStampHHMMSSMMMColName, timeInstant.formatWith(formatter));
                writer.setValue(ActiveColName, ss.isActive());

                for (CruxDataType key : CruxDataType.VALUES) { // order isn't important, since using keyStr
                    // A type with a null value leaves its column unset for this row.
                    Double val = ss.getValue(key);
                    if (val != null) {
                        if (useStdColumnNames) {
                            // Types not listed in the switch fall to the default case and are not
                            // exported. Heart rate and both cadences are multiplied by 60 to give
                            // per-minute values, e.g. 2.5 becomes 150.
                            switch (key) {
                                //@formatter:off
                                case LAT:            writer.setValue(latDegColName,      val); break;
                                case LON:            writer.setValue(lonDegColName,      val); break;
                                case HEARTRATE:      writer.setValue(heartRateBpmColName, val * 60); break;
                                case SPEED:          writer.setValue(speedMsColName,      val); break;
                                case DISTANCE:       writer.setValue(distanceMColName,    val); break;
                                case CADENCE_BIKE:   writer.setValue(crankKRpmColName,    val * 60); break;
                                case CADENCE_RUN:    writer.setValue(runCadenceColName,   val * 60); break;
                                case ELEVATION:      writer.setValue(elevationMColName,   val); break;
                                case POWER:          writer.setValue(powerWattsColName,   val); break;
                                default:                                               break;
                                //@formatter:on
                            }
                        } else {
                            String keyStr = key.name();
                            if (keyStr != null) {
                                writer.setValue(keyStr, val);
                            }
                        }
                    }
                }

                // The writer is flushed once per sample, after all of that sample's values are
                // set.
                writer.flush();

                return true; // continue
            }
        });
        // The writer is closed only after hasSport has visited the samples.
        writer.close();
    }
}
