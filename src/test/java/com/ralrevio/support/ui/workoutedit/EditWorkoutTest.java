package com.ralrevio.support.ui.workoutedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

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
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.support.ui.UiTestSupport;
import com.ralrevio.support.ui.common.UIItemVerticalDropdown;
import com.ralrevio.support.ui.workouthistory.UIWorkoutDetailsActivity;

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

    /**
     * With the workout's details open behind the editor: Running chosen and the title cleared are
     * stored as the type and no name; a rename from the details' menu then keeps Running.
     */
    @Test
    public void aClearedTitleAndANewTypeAreStoredAndARenameInTheDetailsKeepsTheType() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UIWorkoutDetailsActivity.class);
        ride.putInIntent(intent, "stdWorkoutId");
        intent.putExtra("sessionCount", 1);
        UIWorkoutDetailsActivity details = UiTestSupport.launch(UIWorkoutDetailsActivity.class, intent);
        UiTestSupport.await(() -> UiTestSupport.showsText(details, "Ride to edit"));

        Spinner types = ((UIItemVerticalDropdown) screen.findViewById(R.id.ew_sc_workout_type)).getSpinner();
        for (int i = 0; i < types.getCount(); i++) {
            if ("Running".equals(types.getItemAtPosition(i))) types.setSelection(i);
        }
        screen.findViewById(R.id.ew_sc_workout_title).performClick();
        submit("");
        editor.acceptEdits();
        UiTestSupport.await(screen::isFinishing);

        StdPeriodDao edited = UiTestSupport.onWorker(() -> StdPeriodDao.queryWorkoutOf(ride));
        assertNull(edited.getName());
        assertEquals(CruxWorkoutType.RUNNING, edited.getCruxWorkoutType());

        UiTestSupport.await(() -> UiTestSupport.showsText(details, "Running"));
        shadowOf(details).clickMenuItem(R.id.ht_wd_rename_workout);
        submit("Evening run");

        StdPeriodDao renamed = UiTestSupport.onWorker(() -> StdPeriodDao.queryWorkoutOf(ride));
        assertEquals("Evening run", renamed.getName());
        assertEquals(CruxWorkoutType.RUNNING, renamed.getCruxWorkoutType());
    }

    /** Types the text into the input dialog that is open and presses its OK button. */
    private static void submit(String text) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.getCurrentFocus()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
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
