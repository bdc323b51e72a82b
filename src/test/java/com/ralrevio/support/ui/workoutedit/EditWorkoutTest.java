/*
 * Robolectric tests of the workout editor screen. Before each test, openEditor starts the app and
 * stores one ride under ("tok9", 4) in a temporary folder. It then opens UIEditWorkoutActivity on
 * session 0 of that ride and waits until its EditWorkoutFragment lists cards. Tests drive the
 * fragment directly for rename and delete, or go through its views and input dialogs using submit.
 * Results are checked by querying the stored workout through StdPeriodDao, in some tests on a
 * worker via UiTestSupport.onWorker. The multisport test builds and imports its own FIT file and
 * opens the leg editor from the edit screen.
 */
package com.ralrevio.support.ui.workoutedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.garmin.fit.DateTime;
import com.garmin.fit.Mesg;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.Sport;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.config2.FileManager;
import app.fit.session.StdFitWorkoutImporter;
import app.fit.session.StdPeriodDao;
import app.fit.session.WorkoutId;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.crux.fit.CruxFitTestFiles;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.support.ui.UiTestSupport;
import com.ralrevio.support.ui.common.UIItemVerticalDropdown;
import com.ralrevio.support.ui.workouthistory.UIWorkoutDetailsActivity;

@RunWith(RobolectricTestRunner.class)
public class EditWorkoutTest {

    /**
     * Each test gets a fresh root folder for its stored files, and JUnit deletes the folder after
     * the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set afresh by openEditor before each test; ride is the id that the intent and every later
     * query use.
     */
    private WorkoutId ride;
    private UIEditWorkoutActivity screen;
    private EditWorkoutFragment editor;

    @Before
    public void openEditor() throws Exception {
        UiTestSupport.startApp();
        ride = UiTestSupport.storeRide(tmp.getRoot(), "tok9", 4, "Ride to edit");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UIEditWorkoutActivity.class);
        // The extra keys "stdWorkoutId" and "sessionIndex" are the names the activity reads; index
        // 0 picks the first session.
        ride.putInIntent(intent, "stdWorkoutId");
        intent.putExtra("sessionIndex", 0);
        screen = UiTestSupport.launch(UIEditWorkoutActivity.class, intent);
        // The cast assumes the fragment in the uifa_layout container is the editor; any other
        // fragment there throws ClassCastException.
        editor = (EditWorkoutFragment) screen.getFragmentManager().findFragmentById(R.id.uifa_layout);
        // The editor is ready once the workout's details have loaded and its cards are listed.
        UiTestSupport.await(() -> editor.getItemCount() > 0);
    }

    @Test
    public void renameIsStoredOnAccept() {
        editor.setWorkoutTitle("Sunday long ride");
        editor.acceptEdits();

        // The title is stored asynchronously, so the test waits on the DAO instead of asserting
        // once; the screen finishing is the second sign that accept completed.
        UiTestSupport.await(() -> "Sunday long ride".equals(StdPeriodDao.queryWorkoutOf(ride).getName()));
        UiTestSupport.await(screen::isFinishing);
    }

    /**
     * With the workout's details open behind the editor: Running chosen and the title cleared are
     * stored as the type and no name; a rename from the details' menu then keeps Running.
     */
    @Test
    public void aClearedTitleAndANewTypeAreStoredAndARenameInTheDetailsKeepsTheType() {
        // Opening the details screen first puts it behind the editor. Waiting for its title proves
        // it loaded the old state, so the later checks show that it picks up the edit.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UIWorkoutDetailsActivity.class);
        ride.putInIntent(intent, "stdWorkoutId");
        intent.putExtra("sessionCount", 1);
        UIWorkoutDetailsActivity details = UiTestSupport.launch(UIWorkoutDetailsActivity.class, intent);
        UiTestSupport.await(() -> UiTestSupport.showsText(details, "Ride to edit"));

        Spinner types = ((UIItemVerticalDropdown) screen.findViewById(R.id.ew_sc_workout_type)).getSpinner();
        // Items are matched by label with equals, so a non-string item never matches; if "Running"
        // occurred twice, the last match would stay selected.
        for (int i = 0; i < types.getCount(); i++) {
            if ("Running".equals(types.getItemAtPosition(i))) types.setSelection(i);
        }
        // Clicking the title card opens the text dialog; submitting an empty string clears the
        // title.
        screen.findViewById(R.id.ew_sc_workout_title).performClick();
        submit("");
        editor.acceptEdits();
        UiTestSupport.await(screen::isFinishing);

        StdPeriodDao edited = UiTestSupport.onWorker(() -> StdPeriodDao.queryWorkoutOf(ride));
        // An empty title is stored as no name (null), not as an empty string.
        assertNull(edited.getName());
        assertEquals(CruxWorkoutType.RUNNING, edited.getCruxWorkoutType());

        // The rename is made only once details shows the new type. A rename that wrote back a type
        // loaded earlier would then fail the RUNNING check at the end.
        UiTestSupport.await(() -> UiTestSupport.showsText(details, "Running"));
        shadowOf(details).clickMenuItem(R.id.ht_wd_rename_workout);
        submit("Evening run");

        StdPeriodDao renamed = UiTestSupport.onWorker(() -> StdPeriodDao.queryWorkoutOf(ride));
        assertEquals("Evening run", renamed.getName());
        assertEquals(CruxWorkoutType.RUNNING, renamed.getCruxWorkoutType());
    }

    /** A multisport workout without positions: its leg editor drops the map, and loads the leg again on return. */
    @Test
    public void aLegWithoutPositionsIsLoadedAgainOnReturn() throws Exception {
        // Starts from the shared test ride, drops its session messages and strips latitude and
        // longitude from every record, so the imported workout has no positions.
        List<Mesg> mesgs = CruxFitTestFiles.ride();
        mesgs.removeIf(m -> m instanceof SessionMesg);
        for (Mesg m : mesgs) {
            if (!(m instanceof RecordMesg)) continue;
            m.removeField(m.getField(RecordMesg.PositionLatFieldNum));
            m.removeField(m.getField(RecordMesg.PositionLongFieldNum));
        }
        // Two ten-minute legs replace the removed session: cycling on lap 0, then running on lap
        // 1.
        mesgs.add(leg(0, Sport.CYCLING));
        mesgs.add(leg(1, Sport.RUNNING));
        File fit = CruxFitTestFiles.write(tmp.newFile("legs.fit"), mesgs);
        // A new id in the same token, distinct from the editor's ride number 4.
        WorkoutId legs = new WorkoutId("tok9", 5);
        // The import runs synchronously on a worker; executeSync must report true, or the leg
        // editor would have nothing to load.
        assertTrue(UiTestSupport.onWorker(() -> new StdFitWorkoutImporter(fit, FileManager.getInstance().getFitDir(), legs).executeSync()));

        UIEditMultiSportGraphActivity.LAUNCHER.launch(screen, legs, 0, 99);
        // The launcher only starts an intent. The intent is taken from the edit screen and built
        // into a controller, so the test controls the leg screen's lifecycle.
        ActivityController<UIEditMultiSportGraphActivity> leg = Robolectric.buildActivity(UIEditMultiSportGraphActivity.class,
                UiTestSupport.nextStarted(screen, UIEditMultiSportGraphActivity.class)).setup();
        // Without positions the leg editor hides the map type chooser.
        UiTestSupport.await(() -> leg.get().findViewById(R.id.emw_el_map_type_container).getVisibility() == View.GONE);

        leg.pause().resume();
        // Clearing the title after the pause and resume makes a non-empty title proof that the leg
        // was loaded again, and not finishing shows the reload did not close the screen.
        leg.get().setTitle("");
        UiTestSupport.await(() -> leg.get().getTitle().length() > 0);
        assertFalse(leg.get().isFinishing());
    }

    /** A ten-minute session of the test ride: the first half or the second. */
    private static SessionMesg leg(int index, Sport sport) {
        SessionMesg s = new SessionMesg();
        s.setMessageIndex(index);
        // Leg index times 600 s sets its window. Index 1 starts at START_FIT + 600 and ends at
        // START_FIT + 1200, and index 0 ends where index 1 starts.
        s.setStartTime(new DateTime(CruxFitTestFiles.START_FIT + index * 600L));
        s.setTimestamp(new DateTime(CruxFitTestFiles.START_FIT + index * 600L + 600));
        s.setTotalElapsedTime(600f);
        s.setTotalTimerTime(600f);
        s.setSport(sport);
        s.setFirstLapIndex(index);
        s.setNumLaps(1);
        return s;
    }

    /** Types the text into the input dialog that is open and presses its OK button. */
    private static void submit(String text) {
        // Runs pending main-thread work so the dialog opened by the preceding click exists before
        // it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.getCurrentFocus()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that the OK handler posted, so callers can check results right after
        // submit returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deleteAsksFirstAndThenRemovesTheWorkout() {
        // onDelete only asks; Cancel must leave the workout undeleted.
        editor.onDelete();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse("cancel keeps the workout", StdPeriodDao.queryWorkoutOf(ride).isDeleted());

        editor.onDelete();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Either outcome counts as deleted: the row is gone (null) or it is flagged.
        UiTestSupport.await(() -> StdPeriodDao.queryWorkoutOf(ride) == null || StdPeriodDao.queryWorkoutOf(ride).isDeleted());
        UiTestSupport.await(screen::isFinishing);
        // The editor finishes with result code 99 after a delete.
        assertEquals(99, org.robolectric.Shadows.shadowOf(screen).getResultCode());
    }
}
