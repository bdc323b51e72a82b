/*
 * Writes a workout as an XML file rooted at a pwx element: a header with sport type, device and
 * start time, a summary of the whole workout, one segment summary per session, then one sample
 * element per active data snapshot. exportPwx drives a single XmlSerializer through these steps in
 * document order; writeSummary and writeSamples append into whichever element is open, and the
 * write*Tag helpers emit leaf elements. exportPwxAsync runs the same export on a background task
 * and forwards sample progress to the caller's listener. I/O failures are logged and do not reach
 * the caller.
 */
package app.export;

import android.util.Xml;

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
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.xmlpull.v1.XmlSerializer;

/**
 * Holds only static methods; the logger is its only shared state.
 */
public class PwxExporter {
    
    @NonNull
    private static final String TAG = "ExporterPwx";
    
    @NonNull
    private final static PrefixLogger log = new PrefixLogger(TAG);
    
    /**
     * Runs exportPwx inside a TimedAsyncTask. The inner listener turns each progress call into
     * publishProgress with the values in the order percent, count, total, and onProgressUpdate
     * unpacks them by that same position into the caller's listener. The inner onComplete does
     * nothing. The caller's onComplete comes from the task's onComplete, whether or not the task
     * was cancelled and whether or not the export wrote the file.
     */
    public static void exportPwxAsync(@NonNull final Workout workout,
                                      @NonNull final File file,
                                      @NonNull final ExportListener listener) {
        new TimedAsyncTask<Void, Integer, Void>(TAG, "exportAsync") {
            @Nullable @Override
            protected Void onBackground(@NonNull Void[] params) {
                exportPwx(workout, file, new ExportListener() {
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
     * Walks the workout's snapshots through hasSport and writes one sample element per active
     * snapshot, skipping inactive ones. matches cannot throw a checked IOException, so a failure
     * is stored in exception, false is returned, and the stored exception is rethrown once
     * hasSport returns. The atomics are mutable holders that the anonymous class can update, since
     * captured locals must be effectively final.
     */
    private static void writeSamples(@NonNull final Workout workout,
                                     @NonNull final XmlSerializer xmlSerializer,
                                     @NonNull final ExportListener listener) throws
            IllegalArgumentException, IllegalStateException, IOException
    {
        final int sampleTotal = workout.getSampleCount();
        final AtomicInteger lastProgress = new AtomicInteger(0);

        final AtomicInteger sampleCount = new AtomicInteger(0);
        final AtomicReference<IOException> exception = new AtomicReference<>(null);

        workout.hasSport(new DataSnapshot.Matcher2() {
            @Override
            public boolean matches(int sessionNumber, @NonNull DataSnapshot dataSnapshot) {
                // The division is floating-point, so a zero sampleTotal does not throw. Progress
                // is reported only when the whole percent changes: with 400 samples, positions 0
                // to 3 give 0 and position 4 gives 1. Because lastProgress starts at 0, a percent
                // of 0 is never reported.
                int progress = (int) ((100.0 * sessionNumber) / sampleTotal);

                if (lastProgress.getAndSet(progress) != progress) {
                    listener.onProgress(progress, sessionNumber, sampleTotal);
                }

                if (dataSnapshot.isActive()) {

                    try {
                        xmlSerializer.startTag("", "sample");

                        // timeoffset counts active samples only, starting at 1, so paused
                        // snapshots do not advance it: active, inactive, active gives offsets 1
                        // and 2.
                        writeIntTag(xmlSerializer, "timeoffset", sampleCount.incrementAndGet());

                        int hr;
                        // The stored value is multiplied by 60 and rounded, e.g. 2.51 → 150.6 →
                        // 151. Only results in 1..255 are written.
                        hr = (int) Math.round(dataSnapshot.getValue(CruxDataType.HEARTRATE, 0.0) * 60);
                        // A missing heart rate reads as the 0.0 default, so the hr <= 0 branch
                        // also covers snapshots without one.
                        if (hr > 255) {
                            // Too cool to be possible
                        } else if (hr <= 0) {
                            // No hr
                        } else {
                            writeIntTag(xmlSerializer, "hr", hr);
                        }

                        Double spd;
                        spd = dataSnapshot.getValue(CruxDataType.SPEED);
                        if (spd != null)
                            writeDoubleTag(xmlSerializer, "spd", spd);

                        Double pwr;
                        pwr = dataSnapshot.getValue(CruxDataType.POWER_BIKE);

                        // intValue truncates toward zero, e.g. 249.8 becomes 249.
                        if (pwr != null)
                            writeIntTag(xmlSerializer, "pwr", pwr.intValue());

                        Double cad;
                        cad = dataSnapshot.getValue(CruxDataType.CADENCE);

                        // Cadence is scaled by 60 and capped at 255, e.g. 1.5 gives 90.0 and 5.0
                        // gives 255.0; it is written with a fractional part, unlike hr and pwr.
                        if (cad != null)
                            writeDoubleTag(xmlSerializer, "cad", Math.min(cad * 60, 255));

                        Double dist;
                        dist = dataSnapshot.getValue(CruxDataType.DISTANCE);

                        if (dist != null) {
                            writeDoubleTag(xmlSerializer, "dist", dist);
                        }

                        Double lat;
                        Double lng;
                        lat = dataSnapshot.getValue(CruxDataType.LAT_GPS);
                        lng = dataSnapshot.getValue(CruxDataType.LON_GPS);

                        // Position and altitude are written only when both coordinates exist.
                        // Altitude then always appears: the barometric value is preferred over the
                        // GPS one, with 0 as the fallback. intValue truncates, e.g. 12.9 gives 12
                        // and -3.7 gives -3.
                        if (lat != null && lng != null) {
                            writeDoubleTag(xmlSerializer, "lat", lat);
                            writeDoubleTag(xmlSerializer, "lon", lng);

                            Double alti;
                            Double altg;
                            alti = dataSnapshot.getValue(CruxDataType.ELEVATION_BAROM);
                            altg = dataSnapshot.getValue(CruxDataType.ELEVATION_GPS);

                            if (alti != null) {
                                writeIntTag(xmlSerializer, "alt", alti.intValue());
                            } else if (altg != null) {
                                writeIntTag(xmlSerializer, "alt", altg.intValue());
                            } else {
                                writeIntTag(xmlSerializer, "alt", 0);
                            }
                        }

                        Double ma_gct_ms;
                        Double ma_smoothness_pct;
                        Double ma_vert_ocs_cm;

                        ma_gct_ms = dataSnapshot.getValue(CruxDataType.MA_GCT_MS);
                        ma_smoothness_pct = dataSnapshot.getValue(CruxDataType.MA_SMOOTHNESS);
                        ma_vert_ocs_cm = dataSnapshot.getValue(CruxDataType.MA_VERT_OCS_CM);

                        // vertical_oscillation is the stored value divided by 100 (8.5 gives
                        // 0.085) and stance_time is divided by 1000 (250 gives 0.25); smoothness
                        // is written unscaled.
                        if (ma_vert_ocs_cm != null) {
                            writeDoubleTag(xmlSerializer, "vertical_oscillation", ma_vert_ocs_cm / 100.0);
                        }

                        if (ma_gct_ms != null) {
                            writeDoubleTag(xmlSerializer, "stance_time", (double) ma_gct_ms / 1000.0);
                        }

                        if (ma_smoothness_pct != null) {
                            writeDoubleTag(xmlSerializer, "smoothness", ma_smoothness_pct);
                        }

                        xmlSerializer.endTag("", "sample");
                    } catch (IOException e) {
                        log.error("onStdSample IOException", e);
                        e.printStackTrace();
                        exception.set(e);
                        return false;
                    }
                }
                return true;
            }
        });

        // Rethrown here so that exportPwx's catch handles it like any other write failure.
        IOException ioException = exception.get();
        if (ioException != null) {
            throw ioException;
        }
    }
    
    /**
     * Writes one summarydata element for a period. beginning and durationstopped are always zero;
     * duration is milliseconds divided by 1000, e.g. 3723500 gives 3723.5. Each metric block is
     * written only when its average, or for dist its accumulated total, is above zero, so with 0.0
     * as the default a metric the period lacks is left out. Max and min get the same scaling as
     * avg: times 60 for hr and cad, divided by 100 for vertical_oscillation, divided by 1000 for
     * stance_time.
     */
    private static void writeSummary(@NonNull StdPeriod p,
                                     @NonNull XmlSerializer xmlSerializer) throws
            IllegalArgumentException, IllegalStateException, IOException
    {
        xmlSerializer.startTag("", "summarydata");
        writeDoubleTag(xmlSerializer, "beginning", 0);
        writeDoubleTag(xmlSerializer, "duration", p.getDurationTotalMs() / 1000.0);
        writeTag(xmlSerializer, "durationstopped", "0");

        int hrAvg;
        // The heart-rate average is rounded to an int before formatting, so avg prints like
        // "150.0" while max and min keep their fractions.
        hrAvg = (int) Math.round(p.getValue(CruxDataType.HEARTRATE, CruxAvgType.AVG, 0.0) * 60);
        if (hrAvg > 0) {
            xmlSerializer.startTag("", "hr");
            xmlSerializer.attribute("", "max", formatDouble(p.getValue(CruxDataType.HEARTRATE, CruxAvgType.MAX, 0.0) * 60.0));
            xmlSerializer.attribute("", "min", formatDouble(p.getValue(CruxDataType.HEARTRATE, CruxAvgType.MIN, 0.0) * 60.0));
            xmlSerializer.attribute("", "avg", formatDouble(hrAvg));
            xmlSerializer.endTag("", "hr");
        }

        double spdAvg;
        spdAvg = p.getValue(CruxDataType.SPEED, CruxAvgType.AVG, 0.0);
        if (spdAvg > 0) {
            xmlSerializer.startTag("", "spd");
            xmlSerializer.attribute("", "max", formatDouble(p.getValue(CruxDataType.SPEED, CruxAvgType.MAX, 0.0)));
            xmlSerializer.attribute("", "min", formatDouble(p.getValue(CruxDataType.SPEED, CruxAvgType.MIN, 0.0)));
            xmlSerializer.attribute("", "avg", formatDouble(spdAvg));
            xmlSerializer.endTag("", "spd");
        }

        double pwrAvg;
        pwrAvg = p.getValue(CruxDataType.POWER_BIKE, CruxAvgType.AVG, 0.0);
        if (pwrAvg > 0) {
            xmlSerializer.startTag("", "pwr");
            xmlSerializer.attribute("", "max", formatDouble(p.getValue(CruxDataType.POWER_BIKE, CruxAvgType.MAX, 0.0)));
            xmlSerializer.attribute("", "min", formatDouble(p.getValue(CruxDataType.POWER_BIKE, CruxAvgType.MIN, 0.0)));
            xmlSerializer.attribute("", "avg", formatDouble(pwrAvg));
            xmlSerializer.endTag("", "pwr");
        }

        double cadAvg;
        cadAvg = p.getValue(CruxDataType.CADENCE, CruxAvgType.AVG, 0.0) * 60.0;
        if (cadAvg > 0) {
            xmlSerializer.startTag("", "cad");
            xmlSerializer.attribute("", "max", formatDouble(p.getValue(CruxDataType.CADENCE, CruxAvgType.MAX, 0.0) * 60.0));
            xmlSerializer.attribute("", "min", formatDouble(p.getValue(CruxDataType.CADENCE, CruxAvgType.MIN, 0.0) * 60.0));
            xmlSerializer.attribute("", "avg", formatDouble(cadAvg));
            xmlSerializer.endTag("", "cad");
        }

        double distAcc;
        distAcc = p.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 0.0);

        // Distance is a single text value, the accumulated total, rather than max, min and avg
        // attributes.
        if (distAcc > 0) {
            xmlSerializer.startTag("", "dist");
            xmlSerializer.text(formatDouble(distAcc));
            xmlSerializer.endTag("", "dist");
        }


        double ma_verti_avg;
        ma_verti_avg = p.getValue(CruxDataType.MA_VERT_OCS_CM, CruxAvgType.AVG, 0.0); // cm

        if (ma_verti_avg > 0) {
            xmlSerializer.startTag("", "vertical_oscillation");
            xmlSerializer.attribute("", "max", formatDouble(p.getValue(CruxDataType.MA_VERT_OCS_CM, CruxAvgType.MAX, 0.0) / 100.0));
            xmlSerializer.attribute("", "min", formatDouble(p.getValue(CruxDataType.MA_VERT_OCS_CM, CruxAvgType.MIN, 0.0) / 100.0));
            xmlSerializer.attribute("", "avg", formatDouble(ma_verti_avg / 100.0));
            xmlSerializer.endTag("", "vertical_oscillation");
        }

        double ma_gct_avg;
        ma_gct_avg = p.getValue(CruxDataType.MA_GCT_MS, CruxAvgType.AVG, 0.0); // ms

        if (ma_gct_avg > 0) {
            xmlSerializer.startTag("", "stance_time");
            xmlSerializer.attribute("", "max", formatDouble(p.getValue(CruxDataType.MA_GCT_MS, CruxAvgType.MAX, 0.0) / 1000));
            xmlSerializer.attribute("", "min", formatDouble(p.getValue(CruxDataType.MA_GCT_MS, CruxAvgType.MIN, 0.0) / 1000));
            xmlSerializer.attribute("", "avg", formatDouble(ma_gct_avg / 1000));
            xmlSerializer.endTag("", "stance_time");
        }

        double ma_smoothness_avg;
        ma_smoothness_avg = p.getValue(CruxDataType.MA_SMOOTHNESS, CruxAvgType.AVG, 0.0);

        if (ma_smoothness_avg > 0) {
            xmlSerializer.startTag("", "smoothness");
            xmlSerializer.attribute("", "max", formatDouble(p.getValue(CruxDataType.MA_SMOOTHNESS, CruxAvgType.MAX, 0.0)));
            xmlSerializer.attribute("", "min", formatDouble(p.getValue(CruxDataType.MA_SMOOTHNESS, CruxAvgType.MIN, 0.0)));
            xmlSerializer.attribute("", "avg", formatDouble(ma_smoothness_avg));
            xmlSerializer.endTag("", "smoothness");
        }

        xmlSerializer.endTag("", "summarydata");
    }

    /**
     * Writes the whole document in one pass, in nesting order: root attributes, workout header,
     * device, start time, whole-workout summary, one segment per session, then samples. Tags close
     * in reverse order of opening, so any new element must go at the matching point. FileWriter
     * creates or overwrites the file. Any IOException is logged and not rethrown, and the writer
     * is closed in finally so the handle is released on both paths.
     */
    public static void exportPwx(@NonNull Workout workout,
                                 @NonNull File file,
                                 @NonNull ExportListener listener)
    {
        String sportType = CruxWorkoutType.getPwxActivityType(workout.getWorkoutType());
        log.info("exportPwx", workout, file);
        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new FileWriter(file.getAbsoluteFile()));
            XmlSerializer xmlSerializer = Xml.newSerializer();
            xmlSerializer.setOutput(out);
            // Declares UTF-8 with standalone set to no; FileWriter uses the platform default
            // charset, which on Android is UTF-8.
            xmlSerializer.startDocument("UTF-8", Boolean.FALSE);

            xmlSerializer.startTag("", "pwx");

            // Namespace declarations are written as ordinary attributes with an empty namespace,
            // so the serializer emits the names as given.
            xmlSerializer.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            xmlSerializer.attribute("", "xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
            xmlSerializer.attribute("", "xsi:schemaLocation", "http://www.peaksware.com/PWX/1/0 http://www.peaksware.com/PWX/1/0/pwx.xsd");
            xmlSerializer.attribute("", "version", "1.0");
            xmlSerializer.attribute("", "creator", "trailmark");
            xmlSerializer.attribute("", "xmlns", "http://www.peaksware.com/PWX/1/0");

            xmlSerializer.startTag("", "workout");
            writeTag(xmlSerializer, "sportType", sportType);
            writeTag(xmlSerializer, "cmt", "Acme Sports Workout");

            xmlSerializer.startTag("", "device");
            xmlSerializer.attribute("", "id", "1234");
            writeTag(xmlSerializer, "make", "Acme Sports App");
            writeTag(xmlSerializer, "model", "Android");
            xmlSerializer.endTag("", "device");

            // The pattern has no zone offset, so the time is written without one.
            String startTime = workout.getStartTime().format2("yyyy-MM-dd'T'HH:mm:ss");
            log.info("exportPwx time", startTime);
            writeTag(xmlSerializer, "time", startTime);

            // The whole-workout summary sits directly under workout. It is followed by one segment
            // element for each session index from 0 to getSessionCount() - 1, and zero sessions
            // writes none.
            writeSummary(workout.getWorkoutSegment(), xmlSerializer);
            // one summary block per segment
            int nSegments = workout.getSessionCount();
            for (int i = 0; i < nSegments; i++) {
                StdPeriod p = workout.getSessionPeriod(i);
                xmlSerializer.startTag("", "segment");
                writeSummary(p, xmlSerializer);
                xmlSerializer.endTag("", "segment");
            }

            // Samples come last, after every summary.
            writeSamples(workout, xmlSerializer, listener);

            xmlSerializer.endTag("", "workout");
            xmlSerializer.endTag("", "pwx");
            xmlSerializer.endDocument();
            // flush pushes pending serializer output into the BufferedWriter before close writes
            // it to the file.
            xmlSerializer.flush();
        } catch (IOException e) {
            log.error("exportSync IOException", e);
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    log.error("exportSync IOException (close)", e);
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Uses Java's shortest round-trip decimal form, e.g. 150 gives "150.0" and 0.085 gives
     * "0.085"; magnitudes below 0.001 or at least 10^7 come out in scientific notation, such as
     * "1.0E7".
     */
    private static String formatDouble(double d) {
        return Double.toString(d);
    }
    
    private static void writeDoubleTag(@NonNull XmlSerializer xmlSerializer,
                                       @NonNull String tag,
                                       double value) throws IllegalArgumentException, IllegalStateException, IOException {
        writeTag(xmlSerializer, tag, formatDouble(value));
    }
    
    /**
     * Plain decimal with no fractional part, e.g. 151 gives "151".
     */
    private static void writeIntTag(@NonNull XmlSerializer xmlSerializer,
                                    @NonNull String tag,
                                    int value) throws IllegalArgumentException, IllegalStateException, IOException {
        writeTag(xmlSerializer, tag, value + "");
    }

    /**
     * Emits an element with no namespace holding value as text; the serializer escapes XML special
     * characters in value.
     */
    private static void writeTag(@NonNull XmlSerializer xmlSerializer, @NonNull String tag, @NonNull String value) throws
            IllegalArgumentException, IllegalStateException, IOException
    {
        xmlSerializer.startTag("", tag);
        xmlSerializer.text(value);
        xmlSerializer.endTag("", tag);
    }

}
