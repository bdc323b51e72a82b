package com.ralrevio.support.ui.workoutedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.fit.session.StdPeriodDao;
import app.fit.session.WorkoutId;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.ui.UiTestSupport;

@RunWith(RobolectricTestRunner.class)
public class EditWorkoutTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private WorkoutId ride;
    private UIEditWorkoutActivity screen;
    private EditWorkoutFragment editor;

    @Before
    public void openEditor() throws Exception {
        UiTestSupport.startApp();
        ride = UiTestSupport.storeRide(tmp.getRoot(), "tok9", 4, "Ride to edit");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UIEditWorkoutActivity.class);
        ride.putInIntent(intent, "stdWorkoutId");
        intent.putExtra("sessionIndex", 0);
        screen = UiTestSupport.launch(UIEditWorkoutActivity.class, intent);
        editor = (EditWorkoutFragment) screen.getFragmentManager().findFragmentById(R.id.uifa_layout);
        // The editor is ready once the workout's details have loaded and its cards are listed.
        UiTestSupport.await(() -> editor.getItemCount() > 0);
    }

    @Test
    public void renameIsStoredOnAccept() {
        editor.setWorkoutTitle("Sunday long ride");
        editor.acceptEdits();

        UiTestSupport.await(() -> "Sunday long ride".equals(StdPeriodDao.queryWorkoutOf(ride).getName()));
        UiTestSupport.await(screen::isFinishing);
    }

    @Test
    public void deleteAsksFirstAndThenRemovesTheWorkout() {
        editor.onDelete();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse("cancel keeps the workout", StdPeriodDao.queryWorkoutOf(ride).isDeleted());

        editor.onDelete();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        UiTestSupport.await(() -> StdPeriodDao.queryWorkoutOf(ride) == null || StdPeriodDao.queryWorkoutOf(ride).isDeleted());
        UiTestSupport.await(screen::isFinishing);
        assertEquals(99, org.robolectric.Shadows.shadowOf(screen).getResultCode());
    }
}
