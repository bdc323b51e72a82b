package app.fit.session;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.support.ui.UiTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * A ride recorded on the phone from the app's start: the heart rate monitor that the Java core
 * decodes and a speed/cadence sensor, simulated and paired through the debug broadcasts; the ride
 * started, lapped and stopped through the session manager's broadcasts. The app's managers
 * receive broadcasts only in the first test of a JVM, so this class holds one test.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneRideTest {

    private static final String SESSION = "com.ralrevio.support.stdworkout.StdSessionManager.";

    @Test
    public void aRideRecordedOnThePhoneIsInHistoryWithItsHeartRateAndTwoLaps() {
        Application app = RuntimeEnvironment.getApplication();
        BCMainActivity main = Robolectric.buildActivity(BCMainActivity.class).setup().get();
        app.sendBroadcast(new Intent("com.ralrevio.support.stdsensors.StdDiscoveryManager.ENABLE_SIM"));
        for (String cp : new String[]{"HR_CRUX", "BLUESC"}) {
            app.sendBroadcast(new Intent("com.ralrevio.support.stdsensors.StdSensorManager.PAIR_SIM").putExtra("cp", cp));
        }

        app.sendBroadcast(new Intent(SESSION + "START"));
        UiTestSupport.await(() -> StdSessionManager.getInstance().isActive());
        WorkoutId ride = StdSessionManager.getInstance().getWorkout().getStdWorkoutId();
        // Past the save of the ride in progress, every 20 s; then a lap and ten seconds more
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(22));
        rideOn();
        app.sendBroadcast(new Intent(SESSION + "LAP"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        rideOn();
        app.sendBroadcast(new Intent(SESSION + "STOP"));
        UiTestSupport.await(() -> !StdSessionManager.getInstance().hasWorkout());

        // The simulated heart rate runs between 100 and 200 bpm
        UiTestSupport.showHistory(main);
        UiTestSupport.await(() -> UiTestSupport.texts(main).stream().anyMatch(t -> t.matches("(1\\d\\d|200)bpm")));
        assertEquals(2, UiTestSupport.onWorker(() -> StdPeriodDao.queryLaps(ride.getAppToken(), ride.getWorkoutNum())).size());
    }

    /**
     * Two seconds of real time with the looper following it: the ride's times and the sensors'
     * samples are read from the JVM's clock, which Robolectric's idling doesn't move.
     */
    private static void rideOn() {
        long end = System.currentTimeMillis() + 2000;
        UiTestSupport.await(() -> System.currentTimeMillis() >= end);
    }
}
