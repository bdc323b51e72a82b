package app.fit.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.support.ui.UiTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.stream.IntStream;

/**
 * A ride recorded on the phone from the app's start: the heart rate monitor, the speed/cadence
 * sensor and the power meter that the Java core decodes, simulated and paired through the debug
 * broadcasts; the ride started, paused, lapped and stopped through the session manager's broadcasts. The
 * app's managers receive broadcasts only in the first test of a JVM, so this class holds one test.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneRideTest {

    private static final String SESSION = "com.ralrevio.support.stdworkout.StdSessionManager.";

    @Test
    public void aRideRecordedOnThePhoneIsInHistoryWithItsDistanceHeartRatePowerZonesTwoLapsAndTheTssOfItsActiveTime() {
        Application app = RuntimeEnvironment.getApplication();
        BCMainActivity main = Robolectric.buildActivity(BCMainActivity.class).setup().get();
        app.sendBroadcast(new Intent("com.ralrevio.support.stdsensors.StdDiscoveryManager.ENABLE_SIM"));
        for (String cp : new String[]{"HR_CRUX", "SPD_CAD_CRUX", "PWR_CRUX"}) {
            app.sendBroadcast(new Intent("com.ralrevio.support.stdsensors.StdSensorManager.PAIR_SIM").putExtra("cp", cp));
        }

        app.sendBroadcast(new Intent(SESSION + "START"));
        UiTestSupport.await(() -> StdSessionManager.getInstance().isActive());
        WorkoutId ride = StdSessionManager.getInstance().getWorkout().getStdWorkoutId();
        rideOn(2000);
        app.sendBroadcast(new Intent(SESSION + "PAUSE"));
        rideOn(30000);
        app.sendBroadcast(new Intent(SESSION + "RESUME"));
        // Past the save of the ride in progress, every 20 s of riding, and long enough for the simulated heart
        // rate to swing well away from its lowest value; then a lap and two seconds more
        rideOn(22000);
        app.sendBroadcast(new Intent(SESSION + "LAP"));
        rideOn(2000);
        app.sendBroadcast(new Intent(SESSION + "STOP"));
        UiTestSupport.await(() -> !StdSessionManager.getInstance().hasWorkout());

        // The average heart rate counts the beats over the ride's time, so it lies above the lowest rate
        UiTestSupport.showHistory(main);
        UiTestSupport.await(() -> UiTestSupport.texts(main).stream().anyMatch(t -> t.matches("(1\\d\\d|200)bpm")));
        StdPeriodDao workout = UiTestSupport.onWorker(() -> StdPeriodDao.queryWorkoutOf(ride));
        double lowest = 60 * workout.getValue(CruxDataType.HEARTRATE, CruxAvgType.MIN);
        assertTrue(UiTestSupport.texts(main).stream().anyMatch(t -> t.matches("1\\d\\dbpm|200bpm")
                && Integer.parseInt(t.replace("bpm", "")) > lowest + 3));
        assertTrue(UiTestSupport.texts(main).stream().anyMatch(t -> t.matches("\\d+\\.\\d\\dmi") && !t.equals("0.00mi")));
        assertEquals(2, UiTestSupport.onWorker(() -> StdPeriodDao.queryLaps(ride.getAppToken(), ride.getWorkoutNum())).size());
        // The power zones card's times: the simulated power swings between 100 and 230 W, over several zones
        assertTrue(IntStream.range(0, 8).filter(z -> workout.getValue(CruxDataType.getPwrZone(z), CruxAvgType.ACCUM, 0) > 0).count() > 1);
        // The details card's TSS: an hour at IF 1 scores 100, over the active time; the power sent while
        // paused counts for none of it
        StdPeriodDao session = UiTestSupport.onWorker(() -> StdPeriodDao.querySessionsByWorkout(ride.getAppToken(), ride.getWorkoutNum()).get(0));
        double tss = session.getDurationActive() / 36000.0 * Math.pow(session.getValue(CruxDataType.POWER_BIKE_IF, CruxAvgType.LAST), 2);
        assertEquals(tss, session.getValue(CruxDataType.POWER_BIKE_TSS, CruxAvgType.LAST), 0.5 * tss);
        // The core's sensors give the ride its calories
        assertTrue(workout.getValue(CruxDataType.CALORIES, CruxAvgType.ACCUM, 0) > 0);
    }

    /**
     * Real time with the looper following it: the ride's times and the sensors' samples are read
     * from the JVM's clock, which Robolectric's idling doesn't move.
     */
    private static void rideOn(long ms) {
        long end = System.currentTimeMillis() + ms;
        UiTestSupport.await(() -> System.currentTimeMillis() >= end);
    }
}
