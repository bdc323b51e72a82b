package app.fit.session;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.support.ui.UiTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The debug workout generator from the app's start. The app's managers receive broadcasts only
 * in the first test of a JVM, so this class holds one test.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutGeneratorTest {

    @Test
    public void theWoBroadcastStoresAFiveMinuteWorkoutWithItsThreeLaps() {
        Robolectric.buildActivity(BCMainActivity.class).setup();

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.ralrevio.support.stdworkout.StdWorkoutGenerator.WO")
                .putExtra("durationSec", 300).putExtra("lapSecs", "60,120"));

        UiTestSupport.await(() -> UiTestSupport.onWorker(StdPeriodDao::queryAllWorkouts).size() == 1);
        StdPeriodDao workout = UiTestSupport.onWorker(StdPeriodDao::queryAllWorkouts).get(0);
        assertEquals(300_000, workout.getDurationTotalMs());
        WorkoutId id = workout.getWorkoutId();
        UiTestSupport.await(() -> UiTestSupport.onWorker(() -> StdPeriodDao.queryLaps(id.getAppToken(), id.getWorkoutNum())).size() == 3);
    }
}
