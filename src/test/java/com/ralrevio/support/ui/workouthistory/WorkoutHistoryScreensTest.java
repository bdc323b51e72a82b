/*
 * Robolectric tests of the workout history list and the workout details screen, run against
 * workouts stored with UiTestSupport.storeRide in a temporary folder. List tests host
 * WorkoutListFragment alone in HistoryHost, launch it and wait for titles to appear. Details tests
 * launch UIWorkoutDetailsActivity with the workout id in the "stdWorkoutId" extra. Each test
 * stores under its own token (tok1 to tok4), and the missing-workout test uses an id nothing was
 * stored under.
 */
package com.ralrevio.support.ui.workouthistory;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.fit.session.StdPeriodDao;
import app.fit.session.WorkoutId;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.ui.UiTestSupport;
import com.ralrevio.support.ui.common.FragmentHostActivity;
import com.ralrevio.support.ui.workoutfilter.WorkoutFilterPrefs;

@RunWith(RobolectricTestRunner.class)
// A tall screen keeps every row of the short lists laid out.
@Config(qualifiers = "w400dp-h2000dp")
public class WorkoutHistoryScreensTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Hosts the history list on its own, as the main screen's workouts tab does. */
    public static class HistoryHost extends FragmentHostActivity {
        @Nullable
        @Override
        protected Fragment createInitialFragment() {
            return new WorkoutListFragment();
        }

        @NonNull
        @Override
        protected String getLogTag() {
            return "HistoryHost";
        }
    }

    @Before
    public void setUp() {
        // Runs before each test, ahead of any storeRide call or launch.
        UiTestSupport.startApp();
    }

    @Test
    public void historyListShowsStoredWorkouts() throws Exception {
        UiTestSupport.storeRide(tmp.getRoot(), "tok1", 1, "Morning ride");
        UiTestSupport.storeRide(tmp.getRoot(), "tok1", 2, "Hill repeats");

        // The list loads asynchronously, so each test waits for the expected titles instead of
        // reading them once.
        HistoryHost host = UiTestSupport.launch(HistoryHost.class, new Intent(RuntimeEnvironment.getApplication(), HistoryHost.class));

        UiTestSupport.await(() -> UiTestSupport.showsText(host, "Morning ride") && UiTestSupport.showsText(host, "Hill repeats"));
    }

    @Test
    public void historyListLeavesOutDeletedWorkouts() throws Exception {
        UiTestSupport.storeRide(tmp.getRoot(), "tok2", 1, "Kept ride");
        WorkoutId gone = UiTestSupport.storeRide(tmp.getRoot(), "tok2", 2, "Deleted ride");
        // The flag is set on a worker before the list launches, so the list's first load already
        // sees the ride as deleted.
        UiTestSupport.onWorker(() -> StdPeriodDao.queryWorkoutOf(gone).markDeleted(true, null));

        HistoryHost host = UiTestSupport.launch(HistoryHost.class, new Intent(RuntimeEnvironment.getApplication(), HistoryHost.class));

        UiTestSupport.await(() -> UiTestSupport.showsText(host, "Kept ride"));
        // Checked only after the kept ride shows, so the list has loaded and the missing title
        // means the row was left out.
        assertFalse(UiTestSupport.showsText(host, "Deleted ride"));
    }

    @Test
    public void historyListKeepsWorkoutsOfTheFilteredYear() throws Exception {
        WorkoutId ride = UiTestSupport.storeRide(tmp.getRoot(), "tok4", 1, "Year ride");
        // The filter year is read back from the stored start time, so the test matches whatever
        // date storeRide gives the ride.
        int year = UiTestSupport.onWorker(() -> StdPeriodDao.queryWorkoutOf(ride).getStartTime().year());
        // The filter is saved before the launch, so the list applies it on its first load.
        new WorkoutFilterPrefs(RuntimeEnvironment.getApplication()).setYear(year);

        HistoryHost host = UiTestSupport.launch(HistoryHost.class, new Intent(RuntimeEnvironment.getApplication(), HistoryHost.class));

        UiTestSupport.await(() -> UiTestSupport.showsText(host, "Year ride"));
    }

    @Test
    public void detailsShowTheWorkoutSummaryAndItsLaps() throws Exception {
        WorkoutId ride = UiTestSupport.storeRide(tmp.getRoot(), "tok3", 1, "Lunch loop");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UIWorkoutDetailsActivity.class);
        ride.putInIntent(intent, "stdWorkoutId");
        intent.putExtra("sessionCount", 1);

        UIWorkoutDetailsActivity details = UiTestSupport.launch(UIWorkoutDetailsActivity.class, intent);

        String lapHeader = details.getString(R.string.history_lap_lap).toUpperCase();
        // The summary card names the workout; the lap card has a header and one row per lap,
        // numbered from 1.
        UiTestSupport.await(() -> UiTestSupport.showsText(details, "Lunch loop")
                && UiTestSupport.texts(details).contains(lapHeader));
        // Lap rows are numbered from 1, and the stored ride has at least two laps.
        assertTrue(UiTestSupport.texts(details).contains("1"));
        assertTrue(UiTestSupport.texts(details).contains("2"));
    }

    @Test
    public void detailsCloseWhenTheWorkoutIsMissing() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UIWorkoutDetailsActivity.class);
        // Nothing is stored under this id, so the details screen cannot load a workout.
        new WorkoutId("nobody", 99).putInIntent(intent, "stdWorkoutId");

        UIWorkoutDetailsActivity details = UiTestSupport.launch(UIWorkoutDetailsActivity.class, intent);

        // Closing on its own is the only sign the screen gives here; the test waits for it.
        UiTestSupport.await(details::isFinishing);
    }
}
