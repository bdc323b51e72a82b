/*
 * Runs CruxFitWorkoutImporter synchronously on FIT files from CruxFitTestFiles. It checks the
 * standard file written into the configured folder, and the workout and lap periods the importer
 * computes. The config from trackCfg supplies the folder and the app token that make up the output
 * name. With -1 as the third constructor argument, the importer takes the next free number for the
 * token; any other value is used as the number itself. Later tests cover numbering across imports,
 * a truncated source and a missing one.
 */
package com.ralrevio.crux.fit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.crux.workout.CruxWorkoutPeriod;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class CruxFitWorkoutImporterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Transfer: the device's file becomes the workout's standard file and its period values. */
    @Test
    public void importsRideIntoStdFileAndPeriods() throws Exception {
        File src = CruxFitTestFiles.write(tmp.newFile("device.fit"), CruxFitTestFiles.ride());
        File folder = tmp.newFolder("fit");
        CruxFitWorkoutImporter importer = new CruxFitWorkoutImporter(src.getPath(),
                CruxFitTestFiles.trackCfg(folder, "tok1"), -1);
        importer.executeSync();

        assertTrue(importer.isSrcFitValid());
        // The output name is built from the start time, the token, workout number 0 and a trailing
        // 0.
        assertEquals(new File(folder, "2021-06-01-080000-tok1-0-0.fit").getPath(), importer.getDstFitPath());
        assertEquals(1, importer.getSessionCount());
        assertEquals(2, importer.getLapCount());

        CruxWorkoutPeriod workout = importer.getWorkoutPeriod();
        assertNotNull(workout);
        assertEquals(CruxFitTestFiles.START_MS, workout.getStartTimeMs());
        assertEquals(1_200_000, workout.getDurationTotalMs());
        // Active time excludes the pause: the last record is 1141 s after the first.
        assertEquals(1_141_000, workout.getDurationActiveMs());
        assertEquals(CruxWorkoutType.BIKING_ROAD, workout.getCruxWorkoutType());
        // Distance is the last record's value, 1141 * 5 = 5705 m.
        assertEquals(5705, workout.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM), 1);
        // The expected maximum is 160 bpm divided by 60, so the value is compared in beats per
        // second.
        assertEquals(160 / 60.0, workout.getValue(CruxDataType.HEARTRATE, CruxAvgType.MAX), 1e-4);
        // The source climbs 40 m; the check accepts 36 ± 4 m.
        assertEquals(36, workout.getValue(CruxDataType.ASCENT, CruxAvgType.ACCUM), 4);
        // 120 bpm is zone 2 (110-130), 160 bpm zone 4 (150-170): 600 s and the rest of the active time
        assertEquals(600_000, workout.getValue(CruxDataType.TIZ_HR2, CruxAvgType.ACCUM), 1000);
        // Zone 4 gets the active time left after zone 2's 600 s, 1141 - 600 = 541 s. No record
        // goes above 170 bpm, so zone 5 stays empty.
        assertEquals(541_000, workout.getValue(CruxDataType.TIZ_HR4, CruxAvgType.ACCUM), 1000);
        assertEquals(0, workout.getValue(CruxDataType.TIZ_HR5, CruxAvgType.ACCUM), 0);

        CruxWorkoutPeriod lap2 = importer.getLapPeriod(1);
        assertNotNull(lap2);
        assertEquals(1, lap2.getLapIndex());
        assertEquals(CruxFitTestFiles.START_MS + 600_000, lap2.getStartTimeMs());
        // Lap 1 holds only 250 W records, so its power averaged over time is 250.
        assertEquals(250, lap2.getValue(CruxDataType.WORK, CruxAvgType.ACCUM_OVER_TIME), 1);
        // Only laps 0 and 1 exist, so index 2 gives null.
        assertNull(importer.getLapPeriod(2));

        // The standard file names the workout inside too
        CruxFitWorkoutDetailsScreenParser details = new CruxFitWorkoutDetailsScreenParser(importer.getDstFitPath());
        details.parseAll();
        assertEquals("tok1", details.getAppToken());
        assertEquals(0, details.getWorkoutNum());
    }

    /** A second import of another file for the token takes the next workout number. */
    @Test
    public void newWorkoutTakesNextNumberAndEditedTokenWins() throws Exception {
        File folder = tmp.newFolder("fit");
        File src = CruxFitTestFiles.write(tmp.newFile("a.fit"), CruxFitTestFiles.ride());
        new CruxFitWorkoutImporter(src.getPath(), CruxFitTestFiles.trackCfg(folder, "tok1"), -1).executeSync();
        CruxFitWorkoutImporter second = new CruxFitWorkoutImporter(src.getPath(), CruxFitTestFiles.trackCfg(folder, "tok1"), -1);
        // Edits registered before executeSync change what is written. The token "other" has no
        // workout yet, so it gets number 0.
        second.registerEdit_AppToken("other");
        second.registerEdit_WorkoutName("Evening ride");
        second.executeSync();
        assertTrue(second.getDstFitPath().endsWith("-other-0-0.fit"));

        CruxFitWorkoutImporter third = new CruxFitWorkoutImporter(src.getPath(), CruxFitTestFiles.trackCfg(folder, "tok1"), -1);
        third.executeSync();
        // The source carries no workout id, so the folder's next number for the token is taken
        assertTrue(third.getDstFitPath(), third.getDstFitPath().endsWith("-tok1-1-0.fit"));
    }

    /** A cut-short file still imports what it holds, and says the source was not valid. */
    @Test
    public void truncatedSourceIsImportedButNotValid() throws Exception {
        File src = CruxFitTestFiles.write(tmp.newFile("device.fit"), CruxFitTestFiles.ride());
        try (RandomAccessFile f = new RandomAccessFile(src, "rw")) {
            // Halving the length drops the later messages and the end of the file.
            f.setLength(f.length() / 2);
        }
        CruxFitWorkoutImporter importer = new CruxFitWorkoutImporter(src.getPath(),
                CruxFitTestFiles.trackCfg(tmp.newFolder("fit"), "tok1"), 7);
        importer.executeSync();
        assertFalse(importer.isSrcFitValid());
        assertNotNull(importer.getDstFitPath());
        assertTrue(importer.getDstFitPath().endsWith("-tok1-7-0.fit"));
        // The rewritten file passes validation even though its source did not.
        assertEquals(CruxFitTool.CruxFitToolResult.SUCCESS, new CruxFitTool().validateFitFileSync(importer.getDstFitPath(), 4));
        // Missing file: nothing is written
        CruxFitWorkoutImporter none = new CruxFitWorkoutImporter(new File(tmp.getRoot(), "none.fit").getPath(),
                CruxFitTestFiles.trackCfg(tmp.getRoot(), "tok1"), -1);
        none.executeSync();
        assertNull(none.getDstFitPath());
        assertNull(none.getWorkoutPeriod());
    }
}
