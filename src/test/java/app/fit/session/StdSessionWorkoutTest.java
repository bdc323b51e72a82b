package app.fit.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.averaging.ZoneSet;
import app.units.Distance;
import app.units.Weight;

import com.ralrevio.crux.data_types.CruxAutoLapCfg;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class StdSessionWorkoutTest {

    static final long T0 = 1_600_000_000_000L;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final StdSessionWorkout.WorkoutConfig CONFIG = new StdSessionWorkout.WorkoutConfig() {
        private final ZoneSet.ZoneDef[] hrZones = {
                new ZoneSet.ZoneDef(0, 120), new ZoneSet.ZoneDef(120, 140), new ZoneSet.ZoneDef(140, 160),
                new ZoneSet.ZoneDef(160, 180), new ZoneSet.ZoneDef(180, 250)};
        private final ZoneSet.ZoneDef[] powerZones = {
                new ZoneSet.ZoneDef(0, 150), new ZoneSet.ZoneDef(150, 200), new ZoneSet.ZoneDef(200, 250),
                new ZoneSet.ZoneDef(250, 300), new ZoneSet.ZoneDef(300, 350), new ZoneSet.ZoneDef(350, 2000)};

        @Override public double getRiderWeight() { return 75; }
        @Override public ZoneSet.ZoneDef[] getSensorZones() { return hrZones; }
        @Override public Context getContext() { return RuntimeEnvironment.getApplication(); }
        @Override public CruxAutoLapCfg getAutoLapCfg() { return CruxAutoLapCfg.OFF; }
        @Override public int getSport() { return 250; }
        @Override public Distance getHeight() { return Distance.fromCentimeters(180); }
        @Override public int getRiderAge() { return 190; }
        @Override public int getRiderGender() { return 0; }
        @Override public ZoneSet.ZoneDef[] getLapZones() { return hrZones; }
        @Override public int getWorkoutTypeId() { return 0; }
        @Override public ZoneSet.ZoneDef[] getPowerZones() { return powerZones; }
        @Override public Weight getProfile() { return Weight.ofKilograms(75); }
        @Override public int getSportCode() { return 0; }
        @Override public boolean includeZeroCadence() { return true; }
        @Override public boolean includeZeroPower() { return true; }
    };

    /**
     * Records a ten second ride at 5 m/s and 150 bpm with a lap after five seconds, as the session
     * manager does on start, lap and stop, and returns the FIT file it wrote. The ride heads north
     * from 47N 8E.
     */
    public static File recordRide(File fitDir, int workoutNum) {
        AtomicLong now = new AtomicLong(T0);
        StdSessionWorkout workout = new StdSessionWorkout(CONFIG, null, "token", workoutNum, T0, 0, "Commute",
                fitDir, null, now::get, false, 3);
        for (int i = 0; i < 10; i++) {
            now.set(T0 + i * 1000L);
            if (i == 5) {
                workout.liveLap();
            }
            workout.addEvent(0, CruxDataType.HEARTRATE, now.get(), 2.5);
            workout.addEvent(0, CruxDataType.SPEED, now.get(), 5.0);
            workout.addEvent(0, CruxDataType.LAT_GPS, now.get(), 47.0 + i * 1e-4);
            workout.addEvent(0, CruxDataType.LON_GPS, now.get(), 8.0);
            workout.addDelta(0, CruxDataType.DISTANCE, now.get(), 1000, 1000, 5.0);
        }
        now.set(T0 + 10_000);
        assertTrue(workout.getState().isLive());
        workout.liveEndWorkout(null, true);
        assertFalse(workout.getState().isLive());
        assertEquals(2, workout.getLapCount());

        FitFile fitFile = FitFile.queryFirstMatching(fitDir, "token", workoutNum);
        assertNotNull(fitFile);
        return fitFile.getFile();
    }

    @Test
    public void aRecordedRideProducesAFitFileAndItsSummary() throws Exception {
        File fit = recordRide(tmp.newFolder("fit"), 3);

        AtomicReference<StdPeriod> summary = new AtomicReference<>();
        List<StdPeriod> laps = new ArrayList<>();
        List<StdPeriod> sessions = new ArrayList<>();
        StdFitWorkoutDecoder decoder = new StdFitWorkoutDecoder(fit) {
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
        assertTrue(decoder.decode());

        StdPeriod workout = summary.get();
        assertNotNull(workout);
        assertEquals(new WorkoutId("token", 3), workout.getWorkoutId());
        assertEquals(10_000, workout.getDurationTotalMs());
        assertEquals(1, sessions.size());
        assertEquals(2, laps.size());
        assertEquals(50.0, workout.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 0), 10.0);
        assertEquals(2.5, workout.getValue(CruxDataType.HEARTRATE, CruxAvgType.AVG, 0), 0.05);
    }

    @Test
    public void pausedTimeIsNotCountedAsActive() {
        AtomicLong now = new AtomicLong(T0);
        StdSessionWorkout workout = new StdSessionWorkout(CONFIG, null, "token", 4, T0, 0, "Paused",
                tmp.getRoot(), null, now::get, false, 3);
        now.set(T0 + 4000);
        workout.livePause(true);
        assertEquals(WorkoutState.PAUSED_USER, workout.getState());
        now.set(T0 + 10_000);
        workout.liveResume(true);
        assertTrue(workout.isActive());
        now.set(T0 + 12_000);

        assertEquals(12_000, workout.getDurationTotalMs());
        assertEquals(6_000, workout.getDurationActive());
        assertEquals(6_000, workout.getDurationPaused());
        workout.liveEndWorkout(null, true);
    }
}
