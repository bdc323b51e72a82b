/*
 * Writes a Workout as an indented UTF-8 XML document with a sportsData root. exportSync does this
 * on the calling thread, and exportAsync runs exportSync in a background task and relays its
 * progress. exportSync emits fixed template, goal and user blocks and the start time, then hands
 * the same serializer to writeSnapshots, then closes with a runSummary, so element order in the
 * file follows call order. writeSnapshots writes snapshot lists and comma-separated sample series,
 * reporting progress as samples are visited. Heart-rate values are multiplied by 60 to give beats
 * per minute, and distances are divided by 1000 to give kilometres.
 */
package app.export;

import static com.ralrevio.crux.track.CruxAvgType.ACCUM;
import static com.ralrevio.crux.track.CruxAvgType.AVG;
import static com.ralrevio.crux.track.CruxAvgType.MAX;
import static com.ralrevio.crux.track.CruxAvgType.MIN;
import static com.ralrevio.crux.track.CruxDataType.DISTANCE;
import static com.ralrevio.crux.track.CruxDataType.HEARTRATE;
import static com.ralrevio.crux.track.CruxDataType.LAT_GPS;
import static com.ralrevio.crux.track.CruxDataType.SPEED;

import android.util.Xml;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.export.Exporter.ExportListener;
import app.fit.session.DataSnapshot;
import app.fit.session.StdPeriod;
import app.fit.session.Workout;
import app.log.PrefixLogger;
import app.units.Speed;
import app.util.TimedAsyncTask;

import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDataTypeProviderPeriod;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.xmlpull.v1.XmlSerializer;

/**
 * Export a Workout to the RunXml XML file format.
 */
public class RunXmlExporter {

    @NonNull
    private final static String TAG = "ExporterRunXml";

    @NonNull
    private final static PrefixLogger LOG = new PrefixLogger(TAG);

    /**
     * Starts a background task that runs exportSync and forwards its progress to the given
     * listener, then calls the listener's onComplete once when the task finishes.
     */
    public static void exportAsync(@NonNull final Workout workout, @NonNull final File file,
                                   @NonNull final ExportListener listener) {
        //noinspection unchecked
        new TimedAsyncTask<Void, Integer, Void>(TAG, "exportAsync") {

            @Override
            protected
            @Nullable
            Void onBackground(@NonNull Void[] params) {
                // The inner listener turns each progress report into a publishProgress call, so
                // the caller's listener receives it through onProgressUpdate rather than from the
                // export loop directly.
                exportSync(workout, file, new ExportListener() {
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
            protected void onProgressUpdate(Integer... values) {
                // The three values arrive in the order they were published: percent, sample index,
                // sample count.
                listener.onProgress(values[0], values[1], values[2]);
            }

            @Override
            protected void onComplete(@Nullable Void result, boolean cancelled) {
                // Runs whatever the cancelled flag says, and because exportSync catches its own
                // IOExceptions, it is reached after a failed write as well as a successful one.
                listener.onComplete();
            }

        }.start();
    }


    /**
     * Writes three snapShotList elements and then an extendedDataList inside the already-open
     * sportsData element, so the caller must have started the document and must close it
     * afterwards. Only the userClick list gets child snapshots; the first two lists carry just
     * their type attribute. An IOException raised inside a sample callback is stored and rethrown
     * after that pass, so it reaches the caller like a direct throw.
     */
    private static void writeSnapshots(@NonNull Workout workout, @NonNull XmlSerializer serializer, Exporter.ExportListener listener) throws IOException {

        serializer.startTag("", "snapShotList");
        {
            serializer.attribute("", "snapShotType", "kmSplit");
        }
        serializer.endTag("", "snapShotList");

        serializer.startTag("", "snapShotList");
        {
            serializer.attribute("", "snapShotType", "mileSpilt");
        }
        serializer.endTag("", "snapShotList");

        serializer.startTag("", "snapShotList");
        {
            serializer.attribute("", "snapShotType", "userClick");
            {
                // One onDemandVP snapshot is written for each session index from 0 to
                // getSessionCount() - 1.
                int duration = workout.getSessionCount();
                for (int i = 0; i < duration; i++) {
                    StdPeriod vp = workout.getSessionPeriod(i);

                    serializer.startTag("", "snapShot");
                    {
                        serializer.attribute("", "event", "onDemandVP");

                        serializer.startTag("", "distance");
                        // Accumulated metres divided by 1000, so 2500 becomes 2.5.
                        serializer.text(String.valueOf(vp.getValue(DISTANCE, ACCUM, 0) / 1_000));
                        serializer.endTag("", "distance");

                        long durationMillis = vp.getDurationTotalMs();
                        serializer.startTag("", "duration");
                        serializer.text(String.valueOf(durationMillis));
                        serializer.endTag("", "duration");

                        // Pace is milliseconds per kilometre, truncated to int: 600000 ms over 2.0
                        // km gives 300000. Zero distance writes 0 instead of dividing by zero.
                        double distanceKM = vp.getValue(DISTANCE, ACCUM, 0) / 1_000;
                        serializer.startTag("", "pace");
                        serializer.text(String.valueOf((int) (distanceKM > 0 ? durationMillis / distanceKM : 0)));
                        serializer.endTag("", "pace");

                        // The stored average is per second, so multiplying by 60 gives beats per
                        // minute, e.g. 2.5 becomes 150. The bpm element is left out when the
                        // result is not positive.
                        int bpm = (int) (vp.getValue(HEARTRATE, AVG, 0) * 60);
                        if (bpm > 0) {
                            serializer.startTag("", "bpm");
                            {
                                serializer.text(String.valueOf(bpm));
                            }
                            serializer.endTag("", "bpm");
                        }
                    }
                    serializer.endTag("", "snapShot");
                }


                // A closing stop snapshot summarises the whole workout segment with the same
                // fields as the session snapshots, except that pace is always written as 0.
                serializer.startTag("", "snapShot");
                {
                    serializer.attribute("", "event", "stop");
                    StdPeriod vp = workout.getWorkoutSegment();

                    serializer.startTag("", "distance");
                        double vp_d = vp.getValue(DISTANCE, ACCUM, 0) / 1_000;
                        // A distance that is not positive is written as the literal "0" rather
                        // than as its computed value.
                        if (vp_d > 0) {
                            serializer.text(String.valueOf(vp_d));
                        } else {
                            serializer.text("0");
                        }
                    serializer.endTag("", "distance");

                    serializer.startTag("", "duration");
                        serializer.text(String.valueOf(vp.getDurationTotalMs()));
                    serializer.endTag("", "duration");

                    serializer.startTag("", "pace");
                        serializer.text("0");
                    serializer.endTag("", "pace");

                    double v = vp.getValue(HEARTRATE, AVG, 0);

                    // As in the session snapshots, bpm is written only when the per-minute value
                    // is positive, and it is truncated to int.
                    if (v * 60 > 0) {
                        serializer.startTag("", "bpm");
                        {
                            serializer.text(String.valueOf((int) (v * 60)));
                        }
                        serializer.endTag("", "bpm");
                    }
                }
                serializer.endTag("", "snapShot");
            }
        }
        serializer.endTag("", "snapShotList");

        {
            serializer.startTag("", "extendedDataList");
            // The three series share sampleCount both for computing percentages and for
            // recognising the last index.
            int sampleCount = workout.getSampleCount();

            // matches cannot throw the checked IOException, and an anonymous class cannot assign a
            // local variable, so the failure is parked here and rethrown once hasSport returns.
            final AtomicReference<IOException> exception = new AtomicReference<>(null);

            // Each series is written only when the workout reports its data type; the distance and
            // speed series both depend on LAT_GPS.
            if (workout.hasDataType(HEARTRATE)) {
                serializer.startTag("", "extendedData");
                {
                    serializer.attribute("", "dataType", "heartRate");
                    serializer.attribute("", "intervalType", "time");
                    serializer.attribute("", "intervalUnit", "s");
                    serializer.attribute("", "intervalValue", "10");
                    // Holds the last reported percentage so each value is reported once. With 400
                    // samples, indexes 4 to 7 all give 1 and only idx 4 reports it. Starting at 0
                    // means percent 0 is never reported, and each series has its own counter, so
                    // progress restarts from 0 for every pass.
                    final AtomicInteger lastPct = new AtomicInteger(0);
                    workout.hasSport(new DataSnapshot.Matcher2() {
                        @Override
                        public boolean matches(int idx, @NonNull DataSnapshot ss) {
                            // The percentage is computed in floating point and then truncated,
                            // e.g. idx 7 of 400 gives 1.75 and then 1.
                            int pct = (int) (idx * 100. / sampleCount);
                            if (lastPct.getAndSet(pct) != pct) {
                                listener.onProgress(pct, idx, sampleCount);
                            }

                            try {
                                Double doubleValue = ss.getValue(HEARTRATE, 0d) * 60;
                                String valueStr = String.valueOf(doubleValue.intValue());
                                // Every tenth index is written followed by ", ", and the last
                                // index is written with no separator, so the text never ends with
                                // a comma. With 25 samples, values for idx 0, 10, 20 and 24
                                // appear. When the last index is itself a multiple of ten, only
                                // the bare branch writes it.
                                boolean isLastEntry = idx == sampleCount - 1;
                                // filter to write bpm values every 10 seconds
                                if (idx % 10 == 0 && !isLastEntry) {
                                    serializer.text(valueStr + ", ");
                                } else if (isLastEntry) {
                                    serializer.text(valueStr);
                                }
                            } catch (IOException e) {
                                LOG.error("exportLapsRunXml IOException", e);
                                e.printStackTrace();
                                // Recording the exception before returning false lets the check
                                // after hasSport rethrow it.
                                exception.set(e);
                                return false;
                            }
                            return true;
                        }
                    });

                    // Rethrowing here aborts writeSnapshots before the closing tags, so the
                    // IOException propagates up to exportSync's catch.
                    if (exception.get() != null) {
                        throw exception.get();
                    }

                }
                serializer.endTag("", "extendedData");
            }

            if (workout.hasDataType(LAT_GPS)) {

                // The distance series reuses the same thinning and separator rules as heart rate,
                // with cumulative metres converted to kilometres.
                serializer.startTag("", "extendedData");
                {
                    serializer.attribute("", "dataType", "distance");
                    serializer.attribute("", "intervalType", "time");
                    serializer.attribute("", "intervalUnit", "s");
                    serializer.attribute("", "intervalValue", "10");

                    final AtomicInteger lastPct = new AtomicInteger(0);

                    workout.hasSport(new DataSnapshot.Matcher2() {
                        @Override
                        public boolean matches(int idx, @NonNull DataSnapshot ss) {
                            int pct = (int) (idx * 100. / sampleCount);
                            if (lastPct.getAndSet(pct) != pct) {
                                listener.onProgress(pct, idx, sampleCount);
                            }

                            try {
                                Double doubleValue = ss.getValue(DISTANCE, 0d) / 1_000;
                                String valueStr = String.valueOf(doubleValue);
                                boolean isLastEntry = idx == sampleCount - 1;
                                // filter to write values every 10 seconds
                                if (idx % 10 == 0 && !isLastEntry) {
                                    serializer.text(valueStr + ", ");
                                } else if (isLastEntry) {
                                    serializer.text(valueStr);
                                }
                            } catch (IOException e) {
                                LOG.error("onStdSample");
                                e.printStackTrace();
                                exception.set(e);
                                return false;
                            }
                            return true;
                        }
                    });

                    if (exception.get() != null) {
                        throw exception.get();
                    }

                }
                serializer.endTag("", "extendedData");

                // The speed series is also gated on LAT_GPS and follows the same thinning and
                // separator rules.
                serializer.startTag("", "extendedData");
                {
                    serializer.attribute("", "dataType", "speed");
                    serializer.attribute("", "intervalType", "time");
                    serializer.attribute("", "intervalUnit", "s");
                    serializer.attribute("", "intervalValue", "10");
                    final AtomicInteger lastPct = new AtomicInteger(0);
                    workout.hasSport(new DataSnapshot.Matcher2() {
                        @Override
                        public boolean matches(int idx, @NonNull DataSnapshot ss) {
                            int pct = (int) (idx * 100. / sampleCount);
                            if (lastPct.getAndSet(pct) != pct) {
                                listener.onProgress(pct, idx, sampleCount);
                            }

                            try {
                                Double doubleValue = ss.getValue(SPEED, 0d);
                                // Metres per second are converted to km/h and narrowed to float
                                // for shorter text, e.g. 3.0 m/s becomes 10.8.
                                doubleValue = Speed.mpsToKilometersPerHour(doubleValue);
                                String valueStr = String.valueOf(doubleValue.floatValue());
                                boolean isLastEntry = idx == sampleCount - 1;
                                // filter to write values every 10 seconds
                                if (idx % 10 == 0 && !isLastEntry) {
                                    serializer.text(valueStr + ", ");
                                } else if (isLastEntry) {
                                    serializer.text(valueStr);
                                }
                            } catch (IOException e) {
                                LOG.error("onStdSample IOException", e);
                                e.printStackTrace();
                                exception.set(e);
                                return false;
                            }

                            return true;
                        }
                    });

                    if (exception.get() != null) {
                        throw exception.get();
                    }

                }
                serializer.endTag("", "extendedData");
            }
            serializer.endTag("", "extendedDataList");
        }

    }

    /**
     * Builds the whole document on the calling thread and returns once it is written. IOExceptions
     * are caught and printed, not thrown, and the listener only ever receives onProgress calls
     * from writeSnapshots, never onComplete.
     */
    public static void exportSync(@NonNull final Workout workout, @NonNull final File file,
                                  @NonNull final ExportListener listener) {
        StdPeriod activeVP = workout.getWorkoutSegment();
        LOG.info("export", workout, file);

        FileOutputStream fileOutput = null;
        try {

            // create Xml file from workout
            fileOutput = new FileOutputStream(file);

            // The serializer must get its output stream before startDocument is called, and tags
            // must be closed in reverse order of opening, since the XmlPull serializer checks
            // nesting.
            XmlSerializer serializer = Xml.newSerializer();

            // pretty print XmlFile
            final String FEATURE = "http://xmlpull.org/v1/doc/features.html#indent-output";
            serializer.setFeature(FEATURE, true);
            serializer.setOutput(fileOutput, "UTF-8");
            // Declares UTF-8 with standalone set to true, matching the encoding passed to
            // setOutput.
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "sportsData");
            {
                serializer.startTag("", "template");
                {
                    serializer.startTag("", "templateName");
                    {
                        serializer.text("Basic");
                    }
                    serializer.endTag("", "templateName");
                }
                serializer.endTag("", "template");

                serializer.startTag("", "goal");
                {
                    serializer.attribute("", "type", "");
                    serializer.attribute("", "unit", "");
                    serializer.attribute("", "value", "");
                }
                serializer.endTag("", "goal");

                serializer.startTag("", "userInfo");
                {
                    serializer.startTag("", "empedID");
                    {
                        serializer.text("XXXXXXXXXXX");
                    }
                    serializer.endTag("", "empedID");

                    serializer.startTag("", "weight");
                    {
                        serializer.text("");
                    }
                    serializer.endTag("", "weight");

                    serializer.startTag("", "device");
                    {
                        serializer.text("iPod");
                    }
                    serializer.endTag("", "device");

                    serializer.startTag("", "calibration");
                    {
                        serializer.text("");
                    }
                    serializer.endTag("", "calibration");
                }


                serializer.endTag("", "userInfo");

                serializer.startTag("", "startTime");
                {
                    // The start time is formatted with formatDateTime, and the same value is
                    // repeated as the runSummary time.
                    serializer.text(formatDateTime(workout.getStartTime().getEpochMillis()));
                }
                serializer.endTag("", "startTime");

                // Must run between startTime and runSummary so the snapshot and extended-data
                // elements land in that position of sportsData.
                writeSnapshots(workout, serializer, listener);


                serializer.startTag("", "runSummary");
                {
                    serializer.startTag("", "time");
                    {
                        serializer.text(formatDateTime(workout.getStartTime().getEpochMillis()));
                    }
                    serializer.endTag("", "time");

                    serializer.startTag("", "duration");
                    {
                        // Total duration of the workout segment, in milliseconds.
                        serializer.text(String.valueOf(activeVP.getDurationTotalMs()));
                    }
                    serializer.endTag("", "duration");

                    CruxDataTypeProviderPeriod activeVP2 = workout.getWorkoutSegment();
                    // The distance element is left out entirely when the accumulated metres are
                    // not positive; otherwise it is written in km, e.g. 5230 becomes 5.23.
                    double d = activeVP2.getValue(DISTANCE, ACCUM, 0);
                    if (d > 0) {
                        serializer.startTag("", "distance");
                        {
                            serializer.attribute("", "unit", "km");
                            serializer.text(String.valueOf(d / 1_000));
                        }
                        serializer.endTag("", "distance");
                    }

                    serializer.startTag("", "calories");
                    {
                        // The long cast truncates calories toward zero, e.g. 312.8 becomes 312.
                        serializer.text(String.valueOf((long) activeVP2.getValue(CruxDataType.CALORIES, ACCUM, 0)));
                    }
                    serializer.endTag("", "calories");

                    serializer.startTag("", "battery");
                    {
                        serializer.text("");
                    }
                    serializer.endTag("", "battery");

                    double v = activeVP2.getValue(HEARTRATE, AVG, 0);
                    double bpm = v * 60;
                    // The whole heartRate block is written only when the average exceeds 30 bpm;
                    // minimum and maximum are converted by the same factor of 60 and truncated to
                    // int.
                    if (bpm > 30) {
                        serializer.startTag("", "heartRate");
                        {
                            serializer.startTag("", "average");
                            {
                                serializer.text(String.valueOf((int) bpm));
                            }
                            serializer.endTag("", "average");

                            serializer.startTag("", "minimum");
                            {

                                serializer.text(String.valueOf((int) (activeVP2.getValue(HEARTRATE, MIN, 0) * 60)));
                            }
                            serializer.endTag("", "minimum");

                            serializer.startTag("", "maximum");
                            {
                                serializer.text(String.valueOf((int) (activeVP2.getValue(HEARTRATE, MAX, 0) * 60)));
                            }
                            serializer.endTag("", "maximum");
                        }
                        serializer.endTag("", "heartRate");
                    }
                }
                serializer.endTag("", "runSummary");

            }
            serializer.endTag("", "sportsData");

            serializer.endDocument();

            // The finally block below closes the stream on every path, including when an exception
            // interrupts writing part-way.
            fileOutput.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileOutput != null) {
                try {
                    fileOutput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Formats epoch milliseconds as a date and time in the US locale and default time zone, joined
     * with "T". The Z pattern yields an offset such as -0500, and inserting a colon before its
     * last two characters turns it into -05:00.
     */
    private static String formatDateTime(long dTime) {
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ssZ", Locale.US);
        // "2015-12-16T09:44:11-05:00" 
        String dateTimeStr = dayFormat.format(dTime) + "T" + timeFormat.format(dTime);

        StringBuilder b = new StringBuilder(dateTimeStr);
        b.insert(dateTimeStr.length() - 2, ":");
        dateTimeStr = b.toString();
        return dateTimeStr;
    }
}
