/*
 * Drives the shared StdSessionManager through recorded rides and pauses while the test controls
 * time. Each ride is started, its clock is swapped for an AtomicLong-backed provider, and samples
 * are fed at set times. The workout is then stopped or its durations are read. recordRide is
 * public static so other tests can reuse the resulting FIT file. onWorkerWhen polls
 * background-stored results until they appear, and the other test classes use it too.
 */
package app.fit.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.config2.FileManager;
import app.config2.StdDeviceIdManager;

import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class StdSessionWorkoutTest {

    /**
     * Fixed start time in milliseconds; every clock value in these tests is an offset from it.
     */
    static final long T0 = 1_600_000_000_000L;

    /**
     * Records a ten second ride at 5 m/s and 150 bpm through the app's session manager: start,
     * a lap after five seconds, stop. The samples come as the sensor manager hands them on, one a
     * second on the workout's clock. The ride heads north from 47N 8E. Returns its FIT file.
     */
    public static FitFile recordRide() {
        return recordRide(2.5);
    }

    /** As recordRide(), with the heart rate in beats per second. */
    public static FitFile recordRide(double heartRate) {
        StdSessionManager sessions = StdSessionManager.getInstance();
        AtomicLong now = new AtomicLong(T0);
        // The workout starts at T0 on its own clock; the test clock replaces that clock right
        // after.
        WorkoutId id = sessions.startWorkoutAt(T0);
        assertNotNull(id);
        // From here on, the workout reads only the test's AtomicLong, so each now.set below
        // decides the time of the next step.
        sessions.getWorkout().setTimeProvider(now::get);
        for (int i = 0; i < 10; i++) {
            now.set(T0 + i * 1000L);
            // The lap comes before the samples at T0 + 5000. Lap one covers 0 to 5 s and lap two
            // covers 5 to 10 s, which is why the second stored lap lasts 5000 ms.
            if (i == 5) {
                sessions.lap();
            }
            sessions.onTypeSample(0, CruxDataType.HEARTRATE, now.get(), heartRate);
            sessions.onTypeSample(0, CruxDataType.SPEED, now.get(), 5.0);
            // Latitude rises 1e-4 degrees per second, so the ride heads north.
            sessions.onTypeSample(0, CruxDataType.LAT_GPS, now.get(), 47.0 + i * 1e-4);
            sessions.onTypeSample(0, CruxDataType.LON_GPS, now.get(), 8.0);
            sessions.onWorkoutSample(0, CruxDataType.DISTANCE, now.get(), 1000, 1000, 5.0);
        }
        // Stopping at T0 + 10 s makes the total duration 10,000 ms even though the last sample is
        // at T0 + 9 s.
        now.set(T0 + 10_000);
        assertTrue(sessions.isActive());
        sessions.stopWorkoutFull();
        assertFalse(sessions.hasWorkout());

        FitFile fitFile = FitFile.queryFirstByKey(FileManager.getInstance().getFitDir(), id);
        assertNotNull(fitFile);
        return fitFile;
    }

    /** Runs the query on a worker thread until done holds, as the database thread saves in the background. */
    static <T> T onWorkerWhen(Callable<T> query, Predicate<T> done) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        T result;
        // Each attempt runs the query on a fresh single-thread executor, off the main thread. get
        // rethrows any exception the query raises.
        while (!done.test(result = Executors.newSingleThreadExecutor().submit(query).get())) {
            // Fails with this message once the 60 s deadline has passed and done still does not
            // hold.
            assertTrue("summary not stored", System.currentTimeMillis() < end);
            // Idles the main looper 50 ms so work posted to the main thread can run, then sleeps
            // so background threads can move on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return result;
    }

    @Test
    public void aRecordedRideProducesAFitFileAndItsSummary() throws Exception {
        FitFile fit = recordRide();
        WorkoutId id = fit.getKey();
        assertEquals(StdDeviceIdManager.getInstance().getAppToken(), id.getAppToken());

        // Laps are stored in the background, so the query repeats until both laps are there.
        List<StdPeriodDao> storedLaps = onWorkerWhen(() -> StdPeriodDao.queryLaps(id.getAppToken(), id.getWorkoutNum()),
                l -> l.size() == 2);
        assertEquals(5_000, storedLaps.get(1).getDurationTotalMs());
        StdPeriodDao stored = onWorkerWhen(() -> StdPeriodDao.queryWorkoutOf(id), w -> w != null);
        assertEquals(10_000, stored.getDurationTotalMs());

        AtomicReference<StdPeriod> summary = new AtomicReference<>();
        List<StdPeriod> laps = new ArrayList<>();
        List<StdPeriod> sessions = new ArrayList<>();
        // onWorkoutReady is the one place the decoder hands over its results. The AtomicReference
        // and lists carry them out of the anonymous subclass to the test thread.
        StdFitWorkoutDecoder decoder = new StdFitWorkoutDecoder(fit.getFile()) {
            @Override
            protected void onWorkoutReady(StdPeriod workout, List<StdPeriod> sessionList, List<StdPeriod> lapList,
                                          List<StdPeriod> lengths, String name, int[] hrZones, int[] pwrZones,
                                          int[] speedZones, int manCode, int sessionSize, Float poolLength,
                                          app.device.DistanceUnit poolLengthUnit) {
                summary.set(workout);
                sessions.addAll(sessionList);
                laps.addAll(lapList);
            }
        };
        // decode runs on a worker thread and its boolean result must be true.
        assertTrue(Executors.newSingleThreadExecutor().submit(decoder::decode).get());

        StdPeriod workout = summary.get();
        assertNotNull(workout);
        assertEquals(id, workout.getWorkoutId());
        assertEquals(10_000, workout.getDurationTotalMs());
        assertEquals(1, sessions.size());
        assertEquals(2, laps.size());
        // 5 m/s for 10 s gives 50 m, with 10 m of tolerance.
        assertEquals(50.0, workout.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 0), 10.0);
        assertEquals(2.5, workout.getValue(CruxDataType.HEARTRATE, CruxAvgType.AVG, 0), 0.05);
        // The summary stored in the database and the one decoded from the file must agree on
        // distance within a metre.
        assertEquals(stored.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 0),
                workout.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 0), 1.0);
    }

    @Test
    public void pausedTimeIsNotCountedAsActive() {
        AtomicLong now = new AtomicLong(T0);
        StdSessionManager sessions = pausedAfterFourSeconds(now);
        assertTrue(sessions.isPaused());
        // Paused from T0 + 4 s to T0 + 10 s. Reading at T0 + 12 s gives a total of 12 s, active
        // time of 4 + 2 = 6 s, and paused time of 6 s.
        now.set(T0 + 10_000);
        sessions.resumeWorkout();
        assertTrue(sessions.isActive());
        now.set(T0 + 12_000);

        StdSessionWorkout workout = sessions.getWorkout();
        assertEquals(12_000, workout.getDurationTotalMs(), 1);
        assertEquals(6_000, workout.getDurationActive(), 1);
        assertEquals(6_000, workout.getDurationPaused(), 1);
        // The manager is a shared instance, so the test stops its workout before it ends.
        sessions.stopWorkoutFull();
    }

    @Test
    public void aSessionResumedAfterAPauseCountsItsTimeAgain() {
        AtomicLong now = new AtomicLong(T0);
        StdSessionManager sessions = pausedAfterFourSeconds(now);
        SessionTracker session = sessions.getWorkout().getCurrentSegment();
        // Resumes the session directly through its tracker, bypassing the manager. Active time
        // comes out the same 4 + 2 = 6 s as a manager resume.
        session.resumeLap(T0 + 10_000);
        now.set(T0 + 12_000);

        assertTrue(session.isActive());
        assertEquals(6_000, session.getDurationActive(), 1);
        sessions.stopWorkoutFull();
    }

    /** A workout started at T0 and paused by the user four seconds later, on the given clock. */
    private static StdSessionManager pausedAfterFourSeconds(AtomicLong now) {
        StdSessionManager sessions = StdSessionManager.getInstance();
        sessions.startWorkoutAt(T0);
        sessions.getWorkout().setTimeProvider(now::get);
        now.set(T0 + 4000);
        sessions.pauseWorkout();
        return sessions;
    }
}
