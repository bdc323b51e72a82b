/*
 * Exports a recorded test ride in each of the app's formats and checks what is written. Before
 * each test the ride is recorded through StdSessionWorkoutTest and decoded into a Workout on a
 * single-thread executor. One test drives the UI from the main activity: it opens the ride from
 * History, taps the upload screen's "Share too" for each format, and reads the file handed to the
 * share sheet. Another calls each exporter directly into a temporary folder. The last checks the
 * heart rate written for MyFitnessPal. Counting marker strings in the output is how record and lap
 * counts are checked.
 */
package app.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import app.fit.session.FitFile;
import app.fit.session.Workout;
import app.fit.session.WorkoutFit;
import app.fit.session.StdSessionWorkoutTest;
import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.ui.UiTestSupport;
import com.ralrevio.support.ui.workouthistory.UIWorkoutDetailsActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class ExporterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Workout workout;

    private static final Exporter.ExportListener LISTENER = new Exporter.ExportListener() {
        @Override
        public void onProgress(int progressPercent, int samplesProcessed, int totalSamples) {
        }

        @Override
        public void onComplete() {
        }
    };

    @Before
    public void recordWorkout() throws Exception {
        FitFile fit = StdSessionWorkoutTest.recordRide();
        // The decode runs on a separate executor thread, and get() blocks until it is done,
        // passing any failure on to the test.
        workout = Executors.newSingleThreadExecutor().submit(() -> WorkoutFit.decodeFile(fit)).get();
        assertNotNull(workout);
    }

    private static String read(File file) throws Exception {
        assertTrue(file + " not written", file.isFile());
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static int count(String text, String part) {
        int count = 0;
        // The search restarts one character past each match, so overlapping matches count:
        // count("aaa", "aa") is 2, and with "\n" the result is the number of newlines.
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            count++;
        }
        return count;
    }

    /**
     * From the app's start: the recorded ride opened from History, its upload screen's "Share
     * too" offers the formats, and the file handed to the share sheet is the ride in each.
     */
    @Test
    public void theUploadScreenSharesTheRideInEachFormat() throws Exception {
        BCMainActivity main = Robolectric.buildActivity(BCMainActivity.class).setup().get();
        UIWorkoutDetailsActivity details = UiTestSupport.openFromHistory(main, "Biking");
        UiTestSupport.await(() -> UiTestSupport.showsText(details, "Edit workout"));
        shadowOf(details).clickMenuItem(R.id.ht_wd_upload_workout);
        UiTestSupport.await(() -> UiTestSupport.showsText(details, "Share too"));

        // The chooser's rows after FIT (GPX, PWX, TCX, CSV), with what each file holds once a record
        // of the ride's 11, up to the last (which has no position, so GPX has 10; CSV adds a header)
        String[][] formats = {{".gpx", "<trkpt", "10"}, {".pwx", "<sample>", "11"}, {".tcx", "<Trackpoint>", "11"}, {".csv", "\n", "12"}};
        for (int i = 0; i < formats.length; i++) {
            // A fresh chooser is opened on each pass, and the latest dialog is the one just shown.
            UiTestSupport.findViewWithText(details.getWindow().getDecorView(), "Share too").performClick();
            AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(chooser).clickOnItem(i + 1);
            // Waits until the next started activity is the share chooser, since the file is
            // written before the chooser is started.
            UiTestSupport.await(() -> shadowOf(details).peekNextStartedActivity() != null
                    && Intent.ACTION_CHOOSER.equals(shadowOf(details).peekNextStartedActivity().getAction()));

            // getNextStartedActivity takes the chooser off the queue, so the next pass's wait only
            // sees the chooser for the next format.
            Intent send = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            Uri file = send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
            assertTrue(file.toString(), file.getLastPathSegment().endsWith(formats[i][0]));
            try (InputStream in = details.getContentResolver().openInputStream(file)) {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // Each file must hold the count from the table, e.g. 10 "<trkpt" for GPX and 12
                // newlines for CSV.
                assertEquals(Integer.parseInt(formats[i][2]), count(text, formats[i][1]));
                // the CSV's time column ends in seconds and milliseconds
                assertTrue(i < 3 || text.contains(":40:000,"));
            }
        }
    }

    @Test
    public void aWorkoutIsExportedInEachFormat() throws Exception {
        File gpx = new File(tmp.getRoot(), "ride.gpx");
        assertTrue(ExporterGpx.export(workout, gpx, Exporter.TimeFormat.FORMAT_GMT, LISTENER));
        // Lower bounds only, so a few samples more or less at the ride's ends do not fail the
        // check.
        assertTrue(count(read(gpx), "<trkpt") >= 9);

        File tcx = new File(tmp.getRoot(), "ride.tcx");
        assertTrue(TcxExporter.exportSync(workout, tcx, Exporter.TimeFormat.FORMAT_OFFSET, null, LISTENER));
        assertTrue(count(read(tcx), "<Trackpoint>") >= 9);
        assertEquals(2, count(read(tcx), "<Lap "));

        File pwx = new File(tmp.getRoot(), "ride.pwx");
        PwxExporter.exportPwx(workout, pwx, LISTENER);
        assertTrue(count(read(pwx), "<sample>") >= 9);

        File csv = new File(tmp.getRoot(), "ride.csv");
        StdWorkoutCsvExporter.exportSync(RuntimeEnvironment.getApplication(), workout, csv, true, LISTENER);
        // At least 11 lines, counting the header row asked for by the true argument.
        assertTrue(Files.readAllLines(csv.toPath()).size() >= 11);

        File fit = new File(tmp.getRoot(), "ride.fit");
        assertTrue(ExporterFit.exportSync(workout, fit, LISTENER));
        // The FIT export is decoded again and must keep both of the ride's laps.
        WorkoutFit again = WorkoutFit.decodeFileOnly(fit);
        assertNotNull(again);
        assertEquals(2, workout.getLapCount());
        assertEquals(2, again.getLapCount());
    }

    @Test
    public void myFitnessPalGetsTheRidesHeartRateInBeatsPerMinute() throws Exception {
        // The ride is recorded with 124/60.0 (about 2.067) as its argument, and the export must
        // report 124 bpm for both the average and the maximum.
        FitFile fit = StdSessionWorkoutTest.recordRide(124 / 60.0);
        Workout ride = Executors.newSingleThreadExecutor().submit(() -> WorkoutFit.decodeFile(fit)).get();
        File json = new File(tmp.getRoot(), "ride.mfp.json");
        assertTrue(ExporterMyFitnessPal.exportSync(ride, json, "token"));
        JSONObject results = new JSONObject(read(json));
        assertEquals(124, results.getInt("avg_heart_rate"));
        assertEquals(124, results.getInt("max_heart_rate"));
    }
}
