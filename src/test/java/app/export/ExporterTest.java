package app.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.fit.session.FitFile;
import app.fit.session.Workout;
import app.fit.session.WorkoutFit;
import app.fit.session.StdSessionWorkoutTest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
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
        workout = Executors.newSingleThreadExecutor().submit(() -> WorkoutFit.decodeFile(fit)).get();
        assertNotNull(workout);
    }

    private static String read(File file) throws Exception {
        assertTrue(file + " not written", file.isFile());
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static int count(String text, String part) {
        int count = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            count++;
        }
        return count;
    }

    @Test
    public void aWorkoutIsExportedInEachFormat() throws Exception {
        File gpx = new File(tmp.getRoot(), "ride.gpx");
        assertTrue(ExporterGpx.export(workout, gpx, Exporter.TimeFormat.FORMAT_GMT, LISTENER));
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
        assertTrue(Files.readAllLines(csv.toPath()).size() >= 11);

        File fit = new File(tmp.getRoot(), "ride.fit");
        assertTrue(ExporterFit.exportSync(workout, fit, LISTENER));
        WorkoutFit again = WorkoutFit.decodeFileOnly(fit);
        assertNotNull(again);
        assertEquals(2, workout.getLapCount());
        assertEquals(2, again.getLapCount());
    }
}
