/*
 * Writes a workout as GPX 1.1 XML through Android's XmlSerializer. exportSync opens the file and
 * writes the root element and metadata. writeTrack then streams one trkpt for each kept sample
 * through the workout's matcher callback, choosing the elevation source and the time of each
 * point. export calls exportSync with a stride of 1. exportAsync runs export on a TimedAsyncTask
 * and relays progress and completion to a listener that must not be null.
 */
package app.export;

import android.util.Xml;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.export.Exporter.ExportListener;
import app.export.Exporter.TimeFormat;
import app.fit.session.DataSnapshot;
import app.fit.session.Workout;
import app.log.PrefixLogger;
import app.units.TimeInstant;
import app.util.TimedAsyncTask;

import com.ralrevio.crux.track.CruxDataType;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.xmlpull.v1.XmlSerializer;

public class ExporterGpx {

    @NonNull private final static String TAG = "ExporterGpx";
    @NonNull private final static PrefixLogger LOG = new PrefixLogger(TAG);

    /**
     * Unlike the FIT exporter, this listener is called with no null check, so callers must pass
     * one.
     */
    public static void exportAsync(final @NonNull Workout workout,
                                   final @NonNull File file,
                                   final @TimeFormat.FormatDef int gmtOrUTC,
                                   final @NonNull ExportListener listener) {
        new TimedAsyncTask<Void, Integer, Void>(TAG, "exportAsync") {

            @Nullable @Override protected Void onBackground(@NonNull Void[] params) {
                ExporterGpx.export(workout, file, gmtOrUTC, new ExportListener() {
                    @Override public void onProgress(int progressPercent, int samplesProcessed, int totalSamples) {
                        publishProgress(progressPercent, samplesProcessed, totalSamples);
                    }
                    @Override public void onComplete() {
                    }
                });
                return null;
            }

            @Override protected void onProgressUpdate(Integer... values) {
                listener.onProgress(values[0], values[1], values[2]);
            }

            // The cancelled flag is ignored, and the listener gets onComplete in every case.
            @Override protected void onComplete(@Nullable Void aVoid, boolean cancelled) {
                listener.onComplete();
            }
        }.start();
    }

    /**
     * Must be called between the trk start and end tags; it adds the name element and the single
     * trkseg.
     */
    private static void writeTrack(@NonNull Workout session, @NonNull XmlSerializer serializer,
                                   final @TimeFormat.FormatDef int gmtOrUTC,
                                   int stride, @Nullable final ExportListener listener)
            throws IOException {
        writeElement(serializer, "name", session.getName());

        serializer.startTag("", "trkseg");

        // This check covers the whole workout, not one sample, and it decides which elevation
        // source later points fall back to.
        final boolean hasElevationBarom = session.hasDataType(CruxDataType.ELEVATION_BAROM);
        final int total = session.getSampleCount();
        final long startTimeMs = session.getStartTime().getEpochMillis();

        // An AtomicInteger holds the last percent because the anonymous matcher can capture only
        // effectively final locals.
        final AtomicInteger lastPercent = new AtomicInteger(0);

        session.hasSport(new DataSnapshot.Matcher2() {

            @Override
            public boolean matches(int samples, @NonNull DataSnapshot sample) {
                if (listener != null) {
                    int percent = (int) (samples * 100.0 / total);
                    if (lastPercent.getAndSet(percent) != percent) {
                        listener.onProgress(percent, samples, total);
                    }
                }

                // Progress is reported before this skip, so it counts every sample; with stride 5,
                // only samples 0, 5, 10 and so on can become points.
                if (samples % stride != 0) {
                    return true;
                }

                Double lat = sample.getValue(CruxDataType.LAT_GPS);
                Double lng = sample.getValue(CruxDataType.LON_GPS);
                Double ele_gps = sample.getValue(CruxDataType.ELEVATION_GPS);
                Double ele_baro = sample.getValue(CruxDataType.ELEVATION_BAROM);
                Double ele = sample.getValue(CruxDataType.ELEVATION);

                // ELEVATION is used first. Otherwise, if the workout has barometric data, only the
                // barometric value is used and GPS elevation is never used; otherwise GPS
                // elevation is used. A sample with GPS 120 but no barometric value, in a workout
                // that has barometric data, gets no ele element.
                final boolean hasLatLng = (lat != null && lng != null);
                final boolean hasElo = (ele_gps != null);
                final boolean hasElb = (ele_baro != null);
                final boolean hasEle = (ele != null);

                // Skip sample if no location details
                if (hasLatLng || hasElo || hasElb || hasEle) {

                    try {
                        serializer.startTag("", "trkpt");
                        // A point kept only for its elevation is written without lat and lon
                        // attributes.
                        if (hasLatLng) {
                            serializer.attribute("", "lon", Double.toString(lng));
                            serializer.attribute("", "lat", Double.toString(lat));
                        }

                        if (hasEle) {
                            writeElement(serializer, "ele", Float.toString(ele.floatValue()));
                        } else if (hasElevationBarom) {
                            if (hasElb) {
                                writeElement(serializer, "ele", Float.toString(ele_baro.floatValue()));
                            }
                        } else {
                            if (hasElo) {
                                writeElement(serializer, "ele", Float.toString(ele_gps.floatValue()));
                            }
                        }

                        // The time assumes one sample per second from the start; sample 90 of a
                        // workout starting at 10:00:00 is stamped 10:01:30.
                        TimeInstant gpxTimeInstant = TimeInstant.ofEpochMillis(startTimeMs + samples * 1000);
                        writeElement(serializer, "time", TimeFormat.format(gpxTimeInstant, gmtOrUTC));
                        serializer.endTag("", "trkpt");

                    } catch (IOException e) {
                        // The error is logged and matches returns false for this sample; the track
                        // segment is still closed afterwards.
                        LOG.error("onStdSample IOException", e);
                        e.printStackTrace();
                        return false;
                    }
                }

                return true;
            }

        });

        serializer.endTag("", "trkseg");
    }

    /**
     * Returns false on any exception. The try-with-resources closes the writer on every path.
     */
    public static boolean exportSync(@NonNull final Workout session,
                                     @NonNull final File file,
                                     final @TimeFormat.FormatDef int gmtOrUTC,
                                     int stride, @Nullable final ExportListener listener) {
        LOG.info("export", session, file, gmtOrUTC);

        try (BufferedWriter bw = new BufferedWriter(new FileWriter(file.getAbsoluteFile()))) {
            XmlSerializer serializer = Xml.newSerializer();
            // This xmlpull feature asks the serializer to indent nested elements.
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.setOutput(bw);
            serializer.startDocument("UTF-8", false);

            serializer.startTag("", "gpx");
            serializer.attribute("", "version", "1.1");
            serializer.attribute("", "creator", "AcmeTrack");
            serializer.attribute("", "xsi:schemaLocation", "http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd http://www.garmin.com/xmlschemas/GpxExtensions/v3 http://www.garmin.com/xmlschemas/GpxExtensionsv3.xsd http://www.garmin.com/xmlschemas/TrackPointExtension/v1 http://www.garmin.com/xmlschemas/TrackPointExtensionv1.xsd");
            serializer.attribute("", "xmlns", "http://www.topografix.com/GPX/1/1");
            serializer.attribute("", "xmlns:gpxtpx", "http://www.garmin.com/xmlschemas/TrackPointExtension/v1");
            serializer.attribute("", "xmlns:gpxx", "http://www.garmin.com/xmlschemas/GpxExtensions/v3");
            serializer.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");

            serializer.startTag("", "metadata");
            serializer.startTag("", "link");
            serializer.attribute("", "href", "http://www.acmetrack.example");
            writeElement(serializer, "text", "Acme Track");
            serializer.endTag("", "link");
            // The metadata time uses the same format code as the track points, so the header and
            // the points agree.
            writeElement(serializer, "time", TimeFormat.format(session.getStartTime(), gmtOrUTC));
            writeElement(serializer, "name", session.getName());
            serializer.endTag("", "metadata");

            serializer.startTag("", "trk");
            writeTrack(session, serializer, gmtOrUTC, stride, listener);
            serializer.endTag("", "trk");

            serializer.endTag("", "gpx");
            serializer.endDocument();
            serializer.flush();
            // Closing here and again in try-with-resources is harmless, because closing a
            // BufferedWriter a second time has no effect.
            bw.close();
        } catch (Exception ex) {
            LOG.error("exportSync Exception", ex);
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    public static boolean export(@NonNull final Workout session,
                                 @NonNull final File file,
                                 final @TimeFormat.FormatDef int gmtOrUTC,
                                 @Nullable final ExportListener listener) {
        return exportSync(session, file, gmtOrUTC, 1, listener);
    }

    /**
     * XmlSerializer.text escapes markup characters, so names containing < or & still give valid
     * XML.
     */
    private static void writeElement(@NonNull XmlSerializer serializer, @NonNull String name, @NonNull String text)
            throws IOException {
        serializer.startTag("", name);
        serializer.text(text);
        serializer.endTag("", name);
    }

}
