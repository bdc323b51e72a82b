/*
 * Builds FIT files in a temporary folder, a monitoring file with hourly walking totals and a ride
 * from CruxFitTestFiles, and registers both with a Crux247FitMerger for one day code. After
 * merging it checks the day summary's split between biking and out-of-workout activity, its
 * encode/decode round trip, and a week summary built from it. It also checks the day-code and week
 * helpers directly. setUp forces the default time zone to UTC and tearDown restores it, so day
 * codes don't depend on the machine's zone.
 */
package com.ralrevio.crux._247;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garmin.fit.ActivityType;
import com.garmin.fit.DateTime;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.Mesg;
import com.garmin.fit.MonitoringMesg;
import com.ralrevio.crux.fit.CruxFitTestFiles;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class Crux247FitMergerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Holds the machine's zone so tearDown can restore it; TimeZone.setDefault is JVM-wide and
     * would otherwise leak into later tests.
     */
    private TimeZone zone;

    @Before
    public void setUp() {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** Running totals of walking every hour from 06:00 to 10:00; 08:00 falls inside the ride. */
    private File monitoringFile() {
        List<Mesg> mesgs = new ArrayList<>();
        FileIdMesg fileId = new FileIdMesg();
        fileId.setType(com.garmin.fit.File.MONITORING_B);
        mesgs.add(fileId);
        // START_FIT is the ride start at 08:00, so this is 06:00 in FIT time, and h = 0..4 gives
        // samples at 06:00 through 10:00.
        long sixFit = CruxFitTestFiles.START_FIT - 2 * 3600;
        for (int h = 0; h <= 4; h++) {
            MonitoringMesg m = new MonitoringMesg();
            // The h = 2 sample is moved five minutes later to 08:05, inside the ride's twenty
            // minutes rather than on its first second.
            m.setTimestamp(new DateTime(sixFit + h * 3600L + (h == 2 ? 300 : 0)));
            m.setActivityType(ActivityType.WALKING);
            // The values are running totals, h times a step; at h = 4 they read 4000 cycles, 3200
            // m, 200 kcal and 2400 s.
            m.setCycles(1000f * h);
            m.setDistance(800f * h);
            m.setCalories(50 * h);
            m.setActiveTime(600f * h);
            mesgs.add(m);
        }
        return CruxFitTestFiles.write(new File(tmp.getRoot(), "247-18779.fit"), mesgs);
    }

    /** Daily activity: the ride counts as biking, the walking outside it as out of workout. */
    @Test
    public void mergesWorkoutAndAllDayData() throws Exception {
        int dayCode = Crux247Utils.getDayCode(CruxFitTestFiles.START_MS, 0);
        assertEquals(18779, dayCode);
        File ride = CruxFitTestFiles.write(tmp.newFile("ride.fit"), CruxFitTestFiles.ride());

        Crux247FitMerger merger = new Crux247FitMerger(dayCode);
        assertTrue(merger.registerFitFile(monitoringFile(), false));
        assertTrue(merger.registerFitFile(ride, true));
        // A file that does not exist is refused, and the merge below still succeeds with the two
        // registered files.
        assertFalse(merger.registerFitFile(new File(tmp.getRoot(), "none.fit"), false));
        assertTrue(merger.merge());

        Crux247DaySummary day = merger.cloneDaySummary();
        assertEquals(dayCode, day.getDayCode());
        assertEquals(1, day.getValue(Crux247ActivityType.BIKE, Crux247DataType.SESSION_COUNT), 0);
        assertEquals(1_141_000, day.getValue(Crux247ActivityType.BIKE, Crux247DataType.DURATION_MS), 1);
        assertEquals(5705, day.getValue(Crux247ActivityType.BIKE, Crux247DataType.DISTANCE_M), 1);
        // Four hourly increases of 1000 cycles (strides, 2000 steps), one inside the ride
        assertEquals(3000, day.getValue(Crux247ActivityType.OUT_OF_WORKOUT, Crux247DataType.STRIDES), 0);
        // Four hourly steps of 800 m, less the one that falls inside the ride: 3 × 800 = 2400 m.
        assertEquals(2400, day.getValue(Crux247ActivityType.OUT_OF_WORKOUT, Crux247DataType.DISTANCE_M), 0.1);
        // Likewise three steps of 600 s of active time: 1800 s, or 1_800_000 ms.
        assertEquals(1_800_000, day.getValue(Crux247ActivityType.OUT_OF_WORKOUT, Crux247DataType.DURATION_MS), 1);
        // The day total adds the ride's 5705 m to the 2400 m walked outside it.
        assertEquals(5705 + 2400, day.getTotalValue(Crux247DataType.DISTANCE_M), 1);
        assertEquals(1, day.getTotalValue(Crux247DataType.SESSION_COUNT), 0);
        // Ten hours matches the last monitoring sample at 10:00 counted from the day's UTC
        // midnight.
        assertEquals(10 * 3600, day.getDaySeconds());
        assertEquals(5705 + 2400, merger.getValue(Crux247DataType.DISTANCE_M, dayCode), 1);
        // A day with no registered data reads 0 rather than failing.
        assertEquals(0, merger.getValue(Crux247DataType.DISTANCE_M, dayCode + 1), 0);

        // Stored and read back
        Crux247DaySummary copy = Crux247DaySummary.decode(day.encode());
        assertNotNull(copy);
        // Re-encoding the decoded copy gives the same bytes, so no field is lost in the trip.
        assertArrayEquals(day.encode(), copy.encode());
        // Bytes that are no summary give none
        assertNull(Crux247DaySummary.decode(new byte[]{1, 2, 3}));

        // The device's week: days of this week only
        Crux247WeekSummary week = new Crux247WeekSummary(dayCode, Calendar.MONDAY);
        assertTrue(week.addDaySummary(day));
        // A summary seven days earlier belongs to the previous week and is refused.
        assertFalse(week.addDaySummary(new Crux247DaySummary(dayCode - 7)));
        byte[] bytes = week.encode();
        // 8 + 5 + 4 × 7 = 41 bytes for one encoded week.
        assertEquals(8 + 5 + 4 * 7, bytes.length);
        assertEquals(1, bytes[2]);
    }

    @Test
    public void dayCodesAndWeeks() {
        long ms = CruxFitTestFiles.START_MS;
        // 2021-06-01 08:00 UTC is still 31 May at UTC-9
        assertEquals(18778, Crux247Utils.getDayCode(ms, -9 * 3600));
        // With offset 0 the day starts at midnight UTC, eight hours before the 08:00 start; with a
        // +2 h offset local midnight is 22:00 UTC the evening before, ten hours earlier.
        assertEquals(ms - 8 * 3600_000L, Crux247Utils.getTimeMsFromDayCode(18779, 0));
        assertEquals(ms - 10 * 3600_000L, Crux247Utils.getTimeMsFromDayCode(18779, 2 * 3600));
        // A Tuesday
        assertEquals(1, Crux247Utils.getDaysSinceStartOfWeek(18779, Calendar.MONDAY));
        // The count goes back to the most recent week-start day: Monday is one day back, Sunday
        // two, and a Tuesday start gives zero.
        assertEquals(2, Crux247Utils.getDaysSinceStartOfWeek(18779, Calendar.SUNDAY));
        assertEquals(0, Crux247Utils.getDaysSinceStartOfWeek(18779, Calendar.TUESDAY));
    }
}
