/*
 * Runs a ride from the device through the app's importer, then through detail loading, editing,
 * route creation and building a day summary. transferRide writes the shared two-lap test ride to a
 * temp file and imports it into the FIT folder; its summary lands in the app's database. Each test
 * then reads from the database or FIT file through onWorker, or through onWorkerWhen for
 * asynchronous tasks. The default time zone is set to UTC for each test and restored afterwards.
 */
package app.fit.session;

import static com.ralrevio.support.ui.UiTestSupport.onWorker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.config2.FileManager;
import app.metrics.StdWorkoutDetailsDataTask;
import app.metrics.StdWorkoutDetailsResult;
import app.route.sync.RouteImpl;
import app.routes2.RouteImportUtils;
import app.summary.DaySummaryBuilder;

import com.ralrevio.crux._247.Crux247ActivityType;
import com.ralrevio.crux._247.Crux247DataType;
import com.ralrevio.crux._247.Crux247DaySummary;
import com.ralrevio.crux._247.Crux247Utils;
import com.ralrevio.crux.fit.CruxFitTestFiles;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.crux.workout.CruxWorkoutPeriodEditor;
import com.ralrevio.crux.workout.CruxWorkoutPeriodEditorPeriodType;

import com.garmin.fit.ActivityType;
import com.garmin.fit.DateTime;
import com.garmin.fit.Event;
import com.garmin.fit.EventMesg;
import com.garmin.fit.EventType;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.Mesg;
import com.garmin.fit.MonitoringMesg;
import com.garmin.fit.SessionMesg;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The jobs on a workout that came from the device: its transfer into the database, its details,
 * its edits, a route from it and the day's activity it joins, each through the app's own code.
 */
@RunWith(RobolectricTestRunner.class)
public class StoredWorkoutTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TimeZone zone;

    @Before
    public void setUp() {
        // The previous default is kept so tearDown can restore it for later tests.
        zone = TimeZone.getDefault();
        // Pins zone-dependent results, such as the day code below, so they do not depend on the
        // machine's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * Transfers the two-lap test ride as the device hands it over: the app's importer has the core
     * write it as the workout's standard file in the FIT folder and stores its summary.
     */
    private WorkoutId transferRide() throws Exception {
        File src = CruxFitTestFiles.write(tmp.newFile("device.fit"), CruxFitTestFiles.ride());
        StdFitWorkoutImporter importer = new StdFitWorkoutImporter(src, FileManager.getInstance().getFitDir(), null);
        // executeSync runs on a worker thread and must report success before the workout ID is
        // read.
        assertTrue(onWorker(importer::executeSync));
        WorkoutId id = importer.getWorkoutPeriod().getWorkoutId();
        // Marks the transfer of this workout as complete in the transfer state manager.
        WorkoutTransferStateManager.getInstance().setTransferState(id, WorkoutTransferStateManager.TransferState.COMPLETE,
                WorkoutTransferStateManager.ProviderType.TYPE_ELEMNT);
        return id;
    }

    private static FitFile fitOf(WorkoutId id) {
        // Returns the first FIT file stored under the workout's key, and fails the test if there
        // is none.
        FitFile fit = FitFile.queryFirstByKey(FileManager.getInstance().getFitDir(), id);
        assertNotNull(fit);
        return fit;
    }

    @Test
    public void aWorkoutFromTheDeviceIsStoredWithItsSessionAndLaps() throws Exception {
        WorkoutId id = transferRide();

        StdPeriodDao workout = onWorker(() -> StdPeriodDao.queryWorkoutOf(id));
        assertEquals(CruxFitTestFiles.START_MS, workout.getStartTimeMs());
        // 1,200,000 ms is the ride's twenty minutes.
        assertEquals(1_200_000, workout.getDurationTotalMs());
        assertEquals(CruxWorkoutType.BIKING_ROAD, workout.getCruxWorkoutType());
        assertEquals(5705, workout.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 0), 1);
        assertEquals(1, onWorker(() -> StdPeriodDao.querySessionsFor(id)).size());
        assertEquals(2, onWorker(() -> StdPeriodDao.queryLaps(id.getAppToken(), id.getWorkoutNum())).size());

        // The app reads the standard file back with both laps
        WorkoutFit fit = onWorker(() -> WorkoutFit.decodeFile(fitOf(id)));
        assertEquals(2, fit.getLapCount());
    }

    @Test
    public void detailsShowTheSummaryLapsAndZones() throws Exception {
        WorkoutId id = transferRide();
        StdPeriodDao workout = onWorker(() -> StdPeriodDao.queryWorkoutOf(id));

        StdWorkoutDetailsResult result = loadDetails(workout);
        assertEquals(2, result.getLaps().size());
        // The second lap starts ten minutes in, at 600,000 ms, within a second.
        assertEquals(CruxFitTestFiles.START_MS + 600_000, result.getLaps().get(1).getStartTimeMs(), 1000);
        assertEquals(1, result.getSessions().size());
        // The zones card: the time in the five heart rate zones adds up to the active time
        StdPeriodDao session = onWorker(() -> StdPeriodDao.querySessionsFor(id)).get(0);
        double inZones = 0;
        for (CruxDataType tiz : new CruxDataType[]{CruxDataType.TIZ_HR1, CruxDataType.TIZ_HR2, CruxDataType.TIZ_HR3,
                CruxDataType.TIZ_HR4, CruxDataType.TIZ_HR5}) {
            inZones += session.getValue(tiz, CruxAvgType.ACCUM, 0);
        }
        // 1,141,000 ms is 1141 s, with a tolerance of one second.
        assertEquals(1_141_000, inZones, 1000);
    }

    @Test
    public void detailsCountTheGearShiftsOfEachSession() throws Exception {
        // The test ride in two sessions of ten minutes, each closed by its lap; the first shift,
        // on the front, in the first session and two rear shifts in the second. Days later, so the
        // day's activity below counts only the one-session rides
        long start = CruxFitTestFiles.START_FIT + 5 * 86_400;
        List<Mesg> ride = CruxFitTestFiles.ride(start);
        // Takes out the lap message that sits third from the end so it can be moved to the
        // ten-minute mark.
        Mesg firstLap = ride.remove(ride.size() - 3);
        SessionMesg second = (SessionMesg) ride.get(ride.size() - 1);
        // The first session is a copy of the ride's only session, shortened to the first 600 s
        // with one lap.
        SessionMesg first = new SessionMesg(second);
        first.setTimestamp(new DateTime(start + 600));
        first.setTotalElapsedTime(600f);
        first.setTotalTimerTime(600f);
        first.setNumLaps(1);
        // The original session becomes the second: index 1, starting at 600 s, with 540 s of timer
        // time inside 600 s of elapsed time.
        second.setMessageIndex(1);
        second.setStartTime(new DateTime(start + 600));
        second.setTotalElapsedTime(600f);
        second.setTotalTimerTime(540f);
        second.setNumLaps(1);
        // Record s is at 2 + s up to the pause
        ride.add(803, gearShift(start + 800, Event.REAR_GEAR_CHANGE, 4));
        ride.add(703, gearShift(start + 700, Event.REAR_GEAR_CHANGE, 5));
        ride.add(603, first);
        ride.add(603, firstLap);
        ride.add(103, gearShift(start + 100, Event.FRONT_GEAR_CHANGE, 6));
        StdFitWorkoutImporter importer = new StdFitWorkoutImporter(CruxFitTestFiles.write(tmp.newFile("shifts.fit"), ride),
                FileManager.getInstance().getFitDir(), null);
        assertTrue(onWorker(importer::executeSync));
        StdPeriodDao workout = onWorker(() -> StdPeriodDao.queryWorkoutOf(importer.getWorkoutPeriod().getWorkoutId()));

        // Graph data is indexed by session: 0 is the first ten minutes and 1 is the second.
        StdWorkoutDetailsResult details = loadDetails(workout);

        // The first session counts its front shift but not the rear's status read with it
        assertEquals(1, details.getGraphData(0).getFrontGearChanges());
        assertEquals(0, details.getGraphData(0).getRearGearChanges());
        assertEquals(2, details.getGraphData(1).getRearGearChanges());
    }

    /** The details that the workout's screens load, once the task has delivered them. */
    private static StdWorkoutDetailsResult loadDetails(StdPeriodDao workout) throws Exception {
        AtomicReference<StdWorkoutDetailsResult> details = new AtomicReference<>();
        // onResult may arrive on another thread, so the result goes through an AtomicReference.
        new StdWorkoutDetailsDataTask("test", RuntimeEnvironment.getApplication(), workout) {
            @Override
            protected void onResult(StdWorkoutDetailsResult result) {
                details.set(result);
            }
        }.start();
        // Polls until the task has delivered a result, within onWorkerWhen's 60 s limit.
        return StdSessionWorkoutTest.onWorkerWhen(details::get, r -> r != null);
    }

    /**
     * Every shift carries both front and rear gear data, and side picks which change it reports.
     * The rear tooth count is 11 + 2n, so rear gear 4 gets 19 teeth.
     */
    private static EventMesg gearShift(long fitSeconds, Event side, int rearGearNum) {
        EventMesg shift = new EventMesg();
        shift.setTimestamp(new DateTime(fitSeconds));
        shift.setEvent(side);
        shift.setEventType(EventType.MARKER);
        shift.setFrontGearNum((short) 2);
        shift.setFrontGear((short) 50);
        shift.setRearGearNum((short) rearGearNum);
        shift.setRearGear((short) (11 + 2 * rearGearNum));
        return shift;
    }

    @Test
    public void aWorkoutIsRenamedSplitAndMergedAgain() throws Exception {
        WorkoutId id = transferRide();

        // Each edit uses a new WorkoutEditTask on the same workout ID and is run synchronously on
        // a worker.
        WorkoutEditTask rename = new WorkoutEditTask(id, true);
        rename.getImporter().registerEdit_WorkoutName("Hill repeats");
        assertTrue(onWorker(rename::executeSync));
        assertEquals("Hill repeats", onWorker(() -> StdPeriodDao.queryWorkoutOf(id)).getName());

        // Split at ten minutes into a ride and a run, as the edit screen's period editor does
        CruxWorkoutPeriodEditor periods = new CruxWorkoutPeriodEditor();
        assertTrue(periods.buildFromFit(fitOf(id).getFile()));
        // The boundary goes 600 s after the workout start, which splits the twenty-minute ride
        // into two ten-minute sessions.
        periods.insertBoundaryAt(CruxWorkoutPeriodEditorPeriodType.SESSION, periods.getWorkoutStartAbsTimeSec() + 600);
        assertTrue(periods.setSessionWorkoutType(1, CruxWorkoutType.RUNNING));
        WorkoutEditTask split = new WorkoutEditTask(id, true);
        split.getImporter().registerEdit_PeriodEditor(periods);
        assertTrue(onWorker(split::executeSync));

        // A ride session and a run session together make the workout multisport, and the earlier
        // rename survives the split.
        assertEquals(CruxWorkoutType.MULTISPORT, onWorker(() -> StdPeriodDao.queryWorkoutOf(id)).getCruxWorkoutType());
        List<StdPeriodDao> legs = onWorker(() -> StdPeriodDao.querySessionsFor(id));
        assertEquals(2, legs.size());
        assertEquals(CruxWorkoutType.RUNNING, legs.get(1).getCruxWorkoutType());
        assertEquals("Hill repeats", onWorker(() -> StdPeriodDao.queryWorkoutOf(id)).getName());
        assertEquals(2, onWorker(() -> WorkoutFit.decodeFile(fitOf(id))).getSessionCount());
        // Read back from its file, the workout keeps the whole ride's average power over both legs
        assertEquals(197, onWorker(() -> WorkoutFit.decodeFile(fitOf(id))).getWorkoutSegment()
                .getValue(CruxDataType.POWER, CruxAvgType.AVG, 0), 1);

        CruxWorkoutPeriodEditor merge = new CruxWorkoutPeriodEditor();
        assertTrue(merge.buildFromFit(fitOf(id).getFile()));
        // Deleting the boundary to the right of session 0 joins the two legs again, and the sport
        // is set back to biking.
        assertTrue(merge.deleteRhsBoundary(CruxWorkoutPeriodEditorPeriodType.SESSION, 0));
        assertTrue(merge.setSessionWorkoutType(0, CruxWorkoutType.BIKING));
        WorkoutEditTask merged = new WorkoutEditTask(id, true);
        merged.getImporter().registerEdit_PeriodEditor(merge);
        assertTrue(onWorker(merged::executeSync));

        assertEquals(1, onWorker(() -> StdPeriodDao.querySessionsFor(id)).size());
        assertEquals(CruxWorkoutType.BIKING, onWorker(() -> StdPeriodDao.queryWorkoutOf(id)).getCruxWorkoutType());
        // Merging leaves the total duration at the full twenty minutes.
        assertEquals(1_200_000, onWorker(() -> StdPeriodDao.queryWorkoutOf(id)).getDurationTotalMs());
    }

    @Test
    public void aRouteIsMadeFromThePastWorkout() throws Exception {
        WorkoutId id = transferRide();

        AtomicReference<RouteImpl> made = new AtomicReference<>();
        // A separate flag marks completion, so the wait also ends if the callback hands over a
        // null route.
        AtomicReference<Boolean> done = new AtomicReference<>();
        RouteImportUtils.importRouteFromFitAsync(RuntimeEnvironment.getApplication(), fitOf(id), "Lunch loop", route -> {
            made.set(route);
            done.set(true);
        });
        // Polls until the callback has set the flag.
        StdSessionWorkoutTest.onWorkerWhen(done::get, d -> d != null);

        RouteImpl route = made.get();
        assertNotNull(route);
        assertEquals("Lunch loop", route.getName());
        assertTrue(route.getCrumbs().size() >= 2);
        assertEquals(51.0, route.getStartLocation().getLatitude(), 1e-3);
        // 1141 positions 4.45 m apart
        assertEquals(5338, route.getDistanceMeters(), 20);
    }

    @Test
    public void theDaysActivityJoinsAllDayDataAndTheWorkout() throws Exception {
        transferRide();
        // The day code of the ride's start; the all-day file and the summary below use the same
        // code.
        int dayCode = Crux247Utils.getDayCode(CruxFitTestFiles.START_MS, 0);
        // The device's all-day file: walking every hour from 06:00 to 10:00
        List<Mesg> mesgs = new ArrayList<>();
        FileIdMesg fileId = new FileIdMesg();
        fileId.setType(com.garmin.fit.File.MONITORING_B);
        mesgs.add(fileId);
        for (int h = 0; h <= 4; h++) {
            MonitoringMesg m = new MonitoringMesg();
            // Samples are one hour apart starting two hours before the ride. The third, at the
            // ride's start hour, is shifted five minutes later.
            m.setTimestamp(new DateTime(CruxFitTestFiles.START_FIT - 2 * 3600 + h * 3600L + (h == 2 ? 300 : 0)));
            m.setActivityType(ActivityType.WALKING);
            // Cycles and distance grow with h: 1000 cycles and 800 m per hour.
            m.setCycles(1000f * h);
            m.setDistance(800f * h);
            mesgs.add(m);
        }
        // Written into the user FIT folder under the day's code, where the summary builder is
        // pointed at that day.
        CruxFitTestFiles.write(new File(FileManager.getInstance().getUserFitDir(null), "247-" + dayCode + ".fit"), mesgs);

        Crux247DaySummary day = onWorker(() -> DaySummaryBuilder.createProvisionalDaySummary(dayCode, null));
        assertNotNull(day);
        // Every ride this class transferred counts (they share the app's database)
        int rides = onWorker(() -> StdPeriodDao.queryWorkoutsBetween(null, CruxFitTestFiles.START_MS,
                CruxFitTestFiles.START_MS + 1, false)).size();
        assertTrue(rides >= 1);
        assertEquals(rides, day.getValue(Crux247ActivityType.BIKE, Crux247DataType.SESSION_COUNT), 0);
        // Each ride adds 5705 m of bike distance, with a tolerance of one metre per ride.
        assertEquals(5705 * rides, day.getValue(Crux247ActivityType.BIKE, Crux247DataType.DISTANCE_M), rides);
        assertEquals(2400, day.getValue(Crux247ActivityType.OUT_OF_WORKOUT, Crux247DataType.DISTANCE_M), 0.1);
    }
}
