/*
 * Routes a workout to the exporter for one file format, and can also run every exporter into a
 * single directory. exportFormat picks one background exporter for each FileFormat it handles and
 * returns straight away, so results arrive only through the ExportListener. exportAll calls each
 * exporter in turn with one shared listener that logs progress. That listener tags each log line
 * with the stage name held in stageRef. TimeFormat builds the timestamp text that the GPX and TCX
 * exporters put into their files.
 */
package app.export;

import android.content.Context;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import app.fit.session.Workout;
import app.log.Log2;
import app.log.PrefixLogger;
import app.units.TimeInstant;

import com.ralrevio.support.share.ShareSite;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Non activity class used to export stdw sessions to another file format.
 */
public class Exporter {

    private final static PrefixLogger LOG = new PrefixLogger("Exporter");

    /**
     * FORMAT_GMT and FORMAT_UTC give the same layout, ending in a literal Z, and differ only in
     * the zone id passed to formatInZone.
     */
    public static class TimeFormat {

        public static final int FORMAT_OFFSET = 0; // "2017-04-20T16:57:58-08:00"
        public static final int FORMAT_GMT = 1;    // "2017-04-20T16:57:58Z"
        public static final int FORMAT_UTC = 2;    // "2017-04-20T16:57:58Z"

        @NonNull
        public static String format(@NonNull TimeInstant timeInstant, @FormatDef int format) {
            switch (format) {
                case 0:
                    return timeInstant.format2("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
                case 1:
                    return timeInstant.formatInZone("yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getTimeZone("GMT"));
                case 2:
                    return timeInstant.formatInZone("yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getTimeZone("UTC"));
                default:
                    // An unknown code is reported, then the offset layout is used, so the caller
                    // still gets a timestamp.
                    Log2.reportAssertion(format);
                    return timeInstant.format2("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
            }
        }

        /**
         * SOURCE retention makes the IntDef a lint check only; at run time any int can reach
         * format and end up in its default branch.
         */
        @Retention(RetentionPolicy.SOURCE)
        @IntDef({FORMAT_OFFSET, FORMAT_GMT, FORMAT_UTC})
        public @interface FormatDef {}
    }

    /**
     * Progress carries a whole percent plus the processed and total sample counts; onComplete
     * follows once the work has ended.
     */
    public interface ExportListener {

        public void onProgress(int progressPercent, int samplesProcessed, int totalSamples);

        public void onComplete();
    }

    /**
     * Any FileFormat value other than the four cases falls through the switch, so no work starts
     * and the listener is never called.
     */
    public static void exportFormat(@NonNull Context context, @NonNull Workout workout, @NonNull FileFormat fee,
                                    @NonNull File file, @NonNull ExportListener listener) {
        switch (fee) {
            case CSV:
                StdWorkoutCsvExporter.exportAsync(context, workout, file, listener);
                break;
            case GPX:
                // GPX gets GMT times ending in Z, while TCX below gets local times with a zone
                // offset.
                ExporterGpx.exportAsync(workout, file, Exporter.TimeFormat.FORMAT_GMT, listener);
                break;
            case PWX:
                PwxExporter.exportPwxAsync(workout, file, listener);
                break;
            case TCX_STRAVA:
                TcxExporter.exportAsync(workout, file, Exporter.TimeFormat.FORMAT_OFFSET, ShareSite.STRAVA, listener);
                break;
        }
    }

    /**
     * Writes every format under fixed names in toDir, so a second run overwrites the files of the
     * first.
     */
    @WorkerThread
    public static void exportAll(@NonNull Workout workout, File toDir) {
        final String accessToken = "access_token";
        // The listener reads stageRef only when a callback fires, so each log line carries
        // whichever stage was set most recently.
        final AtomicReference<String> stageRef = new AtomicReference<>();

        final ExportListener listener =  new ExportListener() {
            @Override
            public void onProgress(int progressPercent, int samplesProcessed, int totalSamples) {
                LOG.info("onExportProgress", stageRef.get(), progressPercent);
            }

            @Override
            public void onComplete() {
                LOG.info("onExportComplete", stageRef.get());
            }
        };

        stageRef.set("FIT");
        ExporterFit.exportSync(workout, new File(toDir, "export.fit"), listener);

        stageRef.set("GPX");
        ExporterGpx.export(workout, new File(toDir, "export.gpx"), TimeFormat.FORMAT_GMT, listener);

        stageRef.set("MFP");
        // This stage starts a background task instead of running in place, so its callbacks can
        // arrive after later stages have been set.
        ExporterMyFitnessPal.exportAsync(workout, new File(toDir, "export.mmf.json"), accessToken, listener);

        stageRef.set("NIKE");
        NikeFuelExporter.exportSync(workout, new File(toDir, "export.nike.json"), listener);

        stageRef.set("PWX");
        PwxExporter.exportPwx(workout, new File(toDir, "export.pwx"), listener);

        stageRef.set("RUNKEEP");
        RunKeeperExporter.exportRunKeeper(workout, new File(toDir, "export.rk.json"), listener);

        stageRef.set("RUNXML");
        RunXmlExporter.exportSync(workout, new File(toDir, "export.run.xml"), listener);

        stageRef.set("TCX-Strava");
        TcxExporter.exportSync(workout, new File(toDir, "export.strava.tcx.xml"), TimeFormat.FORMAT_OFFSET, ShareSite.STRAVA, listener);
    }
}
