/*
 * Writes a generated ride as a FIT file and reads it back through CruxFitParser. A Collector
 * subclass stores each callback, so the tests can check record, location, lap, session and
 * timer-event counts in file order. It also checks reading one record per parseNextSync call, a
 * file cut to a third of its length, and missing files. Values are read by CruxDefn through
 * CruxFitWorkoutDetailsScreenParser. CruxFitTool's validation is checked for each result shown: a
 * good file, the wrong expected type, a blank path, a missing file, a wrong extension and a
 * corrupted byte.
 */
package com.ralrevio.crux.fit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.annotation.NonNull;

import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxPeriodDefn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CruxFitParserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Overrides six parser callbacks and stores what each receives; the lists keep arrival order
     * and the counters count timer events.
     */
    private static class Collector extends CruxFitParser {
        final List<double[]> locations = new ArrayList<>();
        final List<ICruxFitLapMesg> laps = new ArrayList<>();
        final List<ICruxFitRecordMesg> records = new ArrayList<>();
        ICruxFitSessionMesg session;
        int timerStarts;
        int timerStopAlls;

        Collector(@NonNull String path) {
            super(path);
        }

        @Override
        protected void onLocation(long timeMs, double latDeg, double longDeg) {
            // Each location is stored as {time in ms, latitude, longitude}, the time widened to
            // double.
            locations.add(new double[]{timeMs, latDeg, longDeg});
        }

        @Override
        protected void onLapMesg(@NonNull ICruxFitLapMesg mesg) {
            laps.add(mesg);
        }

        @Override
        protected void onRecordMesg(@NonNull ICruxFitRecordMesg mesg) {
            records.add(mesg);
        }

        @Override
        protected void onSessionMesg(@NonNull ICruxFitSessionMesg mesg) {
            session = mesg;
        }

        @Override
        protected void onEventMesgTimerStart(@NonNull ICruxFitEventMesg mesg) {
            timerStarts++;
        }

        @Override
        protected void onEventMesgTimerStopAll(@NonNull ICruxFitEventMesg mesg) {
            timerStopAlls++;
        }
    }

    /** Workout details and map: every record, location, lap and timer event, in file order. */
    @Test
    public void parsesRideMessagesInOrder() throws Exception {
        File file = CruxFitTestFiles.write(tmp.newFile("ride.fit"), CruxFitTestFiles.ride());
        Collector parser = new Collector(file.getPath());
        assertTrue(parser.parseSync());

        // Records and locations are equal in number, one location reported for each record.
        assertEquals(1142, parser.records.size());
        assertEquals(1142, parser.locations.size());
        ICruxFitRecordMesg last = parser.records.get(parser.records.size() - 1);
        // The last record is 1_200_000 ms, twenty minutes, after the start.
        assertEquals(CruxFitTestFiles.START_MS + 1_200_000, last.getTimeMs());
        assertEquals(140f, last.getAltitude(), 0.01);
        assertEquals(5705f, last.getDistance(), 0.01);
        assertEquals(Short.valueOf((short) 160), last.getHeartRate());
        assertEquals(51.0, parser.locations.get(0)[1], 1e-6);
        assertTrue(parser.locations.get(1)[1] > parser.locations.get(0)[1]);

        assertEquals(2, parser.laps.size());
        assertEquals(600f, parser.laps.get(1).getTotalElapsedTime(), 0.001);
        // The second lap ends at the same time as the last record.
        assertEquals(Long.valueOf(CruxFitTestFiles.START_MS + 1_200_000), parser.laps.get(1).getTimeMs());
        assertNotNull(parser.session);
        assertEquals(2, parser.session.getSportCode());
        assertEquals(Integer.valueOf(2), parser.session.getNumLaps());
        assertEquals(2, parser.timerStarts);
        assertEquals(2, parser.timerStopAlls);
    }

    /** The mock player reads one record a call until the file ends. */
    @Test
    public void parseNextReadsOneRecordAtATime() throws Exception {
        File file = CruxFitTestFiles.write(tmp.newFile("ride.fit"), CruxFitTestFiles.ride());
        Collector parser = new Collector(file.getPath());
        int calls = 0;
        // parseNextSync returns true while it reads a record, and each call adds exactly one
        // record, checked against the call count.
        while (parser.parseNextSync()) {
            calls++;
            assertEquals(calls, parser.records.size());
        }
        assertEquals(1142, calls);
        // Once the file is exhausted, further calls keep returning false.
        assertFalse(parser.parseNextSync());
    }

    /** A file cut short gives the records before the cut and reports failure. */
    @Test
    public void truncatedFileGivesRecordsBeforeTheCut() throws Exception {
        File file = CruxFitTestFiles.write(tmp.newFile("ride.fit"), CruxFitTestFiles.ride());
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            // Keeps only the first third of the file's bytes.
            f.setLength(f.length() / 3);
        }
        Collector parser = new Collector(file.getPath());
        assertFalse(parser.parseSync());
        // More than 100 records are delivered before parsing fails, but fewer than the full 1142.
        assertTrue(parser.records.size() > 100);
        assertTrue(parser.records.size() < 1142);
        // A path that does not exist also gives false.
        assertFalse(new Collector(new File(tmp.getRoot(), "none.fit").getPath()).parseSync());
    }

    /** The details screen reads values by CruxDefn over the workout, sessions and laps. */
    @Test
    public void detailsScreenValuesByDefn() throws Exception {
        File file = CruxFitTestFiles.write(tmp.newFile("ride.fit"), CruxFitTestFiles.ride());
        CruxFitWorkoutDetailsScreenParser details = new CruxFitWorkoutDetailsScreenParser(file.getPath());
        details.parseAll();
        assertEquals(1, details.getSessionCount());
        assertNotNull(details.getSession(0));
        // The second argument is the value returned when nothing is found, as the lap 5 query
        // below shows with -1.
        assertEquals(5705, details.getValue(CruxDefn.WORKOUT_DISTANCE, -1), 1);
        assertEquals(150, details.getValue(CruxDefn.overLap(CruxDataType.POWER, CruxAvgType.MAX, 0), -1), 0);
        // Both period queries read 250, above lap 0's 150, so the 250 peak lies outside lap 0.
        assertEquals(250, details.getValue(CruxDefn.overPeriod(CruxDataType.POWER, CruxAvgType.MAX, CruxPeriodDefn.CURRENT_LAP), -1), 0);
        assertEquals(250, details.getValue(CruxDefn.overPeriod(CruxDataType.POWER, CruxAvgType.MAX, CruxPeriodDefn.HIGHEST_LAP), -1), 0);
        assertEquals(-1, details.getValue(CruxDefn.overLap(CruxDataType.POWER, CruxAvgType.MAX, 5), -1), 0);
        // The generated file has no messages out of time order.
        assertEquals(0, details.getOutOfOrderMesgCount());
    }

    @Test
    public void validatesFitFiles() throws Exception {
        CruxFitTool tool = new CruxFitTool();
        File file = CruxFitTestFiles.write(tmp.newFile("ride.fit"), CruxFitTestFiles.ride());
        // The second argument is the expected FIT file type; 4 matches this file and 6 is refused
        // as the wrong type.
        assertEquals(CruxFitTool.CruxFitToolResult.SUCCESS, tool.validateFitFileSync(file, 4));
        assertEquals(CruxFitTool.CruxFitToolResult.ERROR_INVALID_FIT_FILE_TYPE, tool.validateFitFileSync(file, 6));
        // A blank path string is refused as invalid parameters before any file is read.
        assertEquals(CruxFitTool.CruxFitToolResult.ERROR_INVALID_PARAMETERS, tool.validateFitFileSync(" ", 4));
        assertEquals(CruxFitTool.CruxFitToolResult.ERROR_FILE_IO, tool.validateFitFileSync(new File(tmp.getRoot(), "none.fit"), 4));
        // The same bytes saved under a .txt name are refused for the extension alone.
        File txt = CruxFitTestFiles.write(tmp.newFile("ride.txt"), CruxFitTestFiles.ride());
        assertEquals(CruxFitTool.CruxFitToolResult.ERROR_INVALID_EXTENSION, tool.validateFitFileSync(txt, 4));
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            // XORs the middle byte with 0x55, changing content without changing length, so
            // validation reports a parsing error rather than an I/O error.
            f.seek(f.length() / 2);
            int b = f.read();
            f.seek(f.length() / 2);
            f.write(b ^ 0x55);
        }
        assertEquals(CruxFitTool.CruxFitToolResult.ERROR_PARSING_ERROR, tool.validateFitFileSync(file, 4));
    }
}
