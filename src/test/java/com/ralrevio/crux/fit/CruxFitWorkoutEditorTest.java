/*
 * Exercises CruxFitWorkoutEditor on files made by CruxFitTestFiles. One test trims and renames a
 * ride and walks the undo queue. The other splits the ride into two sessions of different sports
 * through CruxWorkoutPeriodEditor, cuts the result into one file per session, and merges it back.
 * Each output is checked by reading it with CruxFitWorkoutDetailsScreenParser, on which parseAll
 * is called before any getter. TemporaryFolder gives each test its own files.
 */
package com.ralrevio.crux.fit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.crux.workout.CruxWorkoutPeriod;
import com.ralrevio.crux.workout.CruxWorkoutPeriodEditor;
import com.ralrevio.crux.workout.CruxWorkoutPeriodEditorPeriodType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CruxFitWorkoutEditorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Parses the whole file and returns its workout-level period, so a test can check an output
     * file in one call.
     */
    private static CruxWorkoutPeriod workoutOf(File file) {
        CruxFitWorkoutDetailsScreenParser details = new CruxFitWorkoutDetailsScreenParser(file.getPath());
        details.parseAll();
        return details.getWorkout();
    }

    /** Rename and trim, written and read back, then undone and redone. */
    @Test
    public void renameAndTrimWrittenAndReadBack() throws Exception {
        File src = CruxFitTestFiles.write(tmp.newFile("std.fit"), CruxFitTestFiles.ride());
        // The editor starts on src and writes each edited file into the edits folder. A position
        // of -1 means the undo queue is still empty.
        CruxFitWorkoutEditor editor = new CruxFitWorkoutEditor(CruxFitTestFiles.trackCfg(null, "tok"), src, tmp.newFolder("edits"));
        assertEquals(-1, editor.getUndoQueuePosition());

        CruxFitWorkoutImporterEditJobs jobs = new CruxFitWorkoutImporterEditJobs();
        // Leading and trailing spaces are dropped: the parser reads the name back as "Hill
        // repeats".
        jobs.registerEdit_WorkoutName("  Hill repeats ");
        // Keeps 60 s to 660 s after the start, 600 s in all. The pause at 901 s falls outside this
        // window, so distance is 600 records of 5 m, about 3000 m.
        jobs.registerEdit_TrimWorkout(CruxFitTestFiles.START_MS + 60_000, CruxFitTestFiles.START_MS + 660_000);
        File edited = editor.edit(jobs);
        // An edit writes a new file instead of overwriting the source, which is what lets undo
        // return to it.
        assertNotEquals(src, edited);

        CruxFitWorkoutDetailsScreenParser details = new CruxFitWorkoutDetailsScreenParser(edited.getPath());
        details.parseAll();
        assertEquals("Hill repeats", details.getWorkoutName());
        CruxWorkoutPeriod workout = details.getWorkout();
        assertNotNull(workout);
        assertEquals(CruxFitTestFiles.START_MS + 60_000, workout.getStartTimeMs());
        assertEquals(600_000, workout.getDurationTotalMs());
        assertEquals(600 * 5, workout.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM), 5);
        // Both laps are clipped to the kept time: 540 s of the first, 60 s of the second
        assertEquals(2, details.getValue(com.ralrevio.crux.track.CruxDefn.overWorkout(CruxDataType.LAP_INDEX, CruxAvgType.LAST), -1), 0);

        assertTrue(editor.canUndo());
        assertFalse(editor.canRedo());
        assertEquals(1, editor.getUndoQueueLength());
        // Undo hands back the source file and sets the position to 0; redo then returns the edited
        // file again.
        assertEquals(src.getPath(), editor.undo().getPath());
        assertEquals(0, editor.getUndoQueuePosition());
        assertEquals(edited.getPath(), editor.redo().getPath());
        // With no jobs nothing is written and the current file stays
        assertEquals(edited.getPath(), editor.edit().getPath());
        assertEquals(1, editor.getUndoQueueLength());
    }

    /** Split one ride into a bike leg and a run leg (multisport), then merge them again. */
    @Test
    public void splitIntoMultisportAndMergeBack() throws Exception {
        File src = CruxFitTestFiles.write(tmp.newFile("std.fit"), CruxFitTestFiles.ride());
        CruxWorkoutPeriodEditor periods = new CruxWorkoutPeriodEditor();
        // The source has one session and two laps. The workout start is in whole seconds, START_MS
        // / 1000.
        assertTrue(periods.buildFromFit(src));
        assertEquals(1, periods.getSessionCount());
        assertEquals(2, periods.getLapCount());
        int start = periods.getWorkoutStartAbsTimeSec();
        assertEquals(CruxFitTestFiles.START_MS / 1000, start);
        assertEquals(1200, periods.getWorkoutDurationSec());

        // A session boundary at 600 s makes two 600 s sessions. Giving the second one a running
        // type while the first keeps cycling makes the workout MULTISPORT.
        periods.insertBoundaryAt(CruxWorkoutPeriodEditorPeriodType.SESSION, start + 600);
        assertTrue(periods.setSessionWorkoutType(1, CruxWorkoutType.RUNNING));
        assertEquals(CruxWorkoutType.MULTISPORT, periods.getWorkoutWorkoutType());
        // A boundary cannot pass its neighbour's
        assertFalse(periods.shiftRhsBoundary(CruxWorkoutPeriodEditorPeriodType.SESSION, 0, start + 1300));
        // Moving session 0's right edge to 540 s leaves session 1 covering 540..1200, which is 660
        // s.
        assertTrue(periods.shiftRhsBoundary(CruxWorkoutPeriodEditorPeriodType.SESSION, 0, start + 540));
        assertEquals(660, periods.getPeriodDurationSec(CruxWorkoutPeriodEditorPeriodType.SESSION, 1));

        CruxFitWorkoutEditor editor = new CruxFitWorkoutEditor(CruxFitTestFiles.trackCfg(null, "tok"), src, tmp.newFolder("edits"));
        CruxFitWorkoutImporterEditJobs jobs = new CruxFitWorkoutImporterEditJobs();
        // The jobs carry the whole period editor, so one edit writes both sessions and the lap
        // cuts into a single new file.
        jobs.registerEdit_PeriodEditor(periods);
        File split = editor.edit(jobs);

        CruxFitWorkoutDetailsScreenParser details = new CruxFitWorkoutDetailsScreenParser(split.getPath());
        details.parseAll();
        assertEquals(2, details.getSessionCount());
        assertEquals(CruxWorkoutType.MULTISPORT, details.getWorkout().getCruxWorkoutType());
        // Session 0 keeps the source's cycling/road sport, which reads back as BIKING_ROAD.
        assertEquals(CruxWorkoutType.BIKING_ROAD, details.getSession(0).getCruxWorkoutType());
        assertEquals(CruxWorkoutType.RUNNING, details.getSession(1).getCruxWorkoutType());
        assertEquals(540_000, details.getSession(0).getDurationTotalMs());
        // The laps are cut at the new session boundary: 540 s, 60 s, 600 s
        assertEquals(3, details.getWorkout().getLapIndex());

        // Each leg as a file of its own
        File legs = tmp.newFolder("legs");
        // Each session gets a file in legs, named after the split file plus a numeric suffix. The
        // -001 file is the second session, the 660 s run.
        assertTrue(new CruxFitSessionSplitter(split.getPath(), legs.getPath()).splitFile());
        String base = split.getName().replace(".fit", "");
        CruxWorkoutPeriod run = workoutOf(new File(legs, base + "-001.fit"));
        assertEquals(CruxWorkoutType.RUNNING, run.getCruxWorkoutType());
        assertEquals(660_000, run.getDurationTotalMs());

        CruxWorkoutPeriodEditor merge = new CruxWorkoutPeriodEditor();
        assertTrue(merge.buildFromFit(split));
        assertEquals(2, merge.getSessionCount());
        // The last session has no right boundary to delete. Only session 0's boundary can go,
        // which joins the two sessions into one.
        assertFalse(merge.deleteRhsBoundary(CruxWorkoutPeriodEditorPeriodType.SESSION, 1));
        assertTrue(merge.deleteRhsBoundary(CruxWorkoutPeriodEditorPeriodType.SESSION, 0));
        assertTrue(merge.setSessionWorkoutType(0, CruxWorkoutType.BIKING));
        // The same jobs object is reused with the new period editor. The edit applies to the
        // editor's current file, which is the split one.
        jobs.registerEdit_PeriodEditor(merge);
        File merged = editor.edit(jobs);
        CruxWorkoutPeriod workout = workoutOf(merged);
        assertEquals(CruxWorkoutType.BIKING, workout.getCruxWorkoutType());
        assertEquals(1, workout.getSessionIndex());
        // Active time is the 1141 s covered by records, so the 59 s without records stays excluded
        // after the merge.
        assertEquals(1_141_000, workout.getDurationActiveMs());
    }
}
