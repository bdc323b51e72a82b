package com.ralrevio.support.ui.workouthistory;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garmin.fit.Mesg;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.Sport;
import com.garmin.fit.SubSport;
import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.crux.fit.CruxFitTestFiles;
import com.ralrevio.support.ui.UiTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;

/**
 * Workouts imported through the app's IMPORT_FIT_CRUX broadcast, as History and the details
 * screen show them. The app's managers receive broadcasts only in the first test of a JVM, so
 * this class holds one test.
 */
@RunWith(RobolectricTestRunner.class)
// A tall screen keeps every row of the short lists laid out.
@Config(qualifiers = "w400dp-h2000dp")
public class ImportedWorkoutsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A ride, a run and a ride are listed under their sports; a ride's details show the power
     * metrics, calories and cadence that the import stored (FTP 200 W, 90 rpm throughout).
     */
    @Test
    public void importedWorkoutsShowTheirSportsAndStoredValues() throws Exception {
        BCMainActivity main = Robolectric.buildActivity(BCMainActivity.class).setup().get();
        List<Mesg> run = CruxFitTestFiles.ride();
        for (Mesg m : run) {
            if (m instanceof SessionMesg) {
                ((SessionMesg) m).setSport(Sport.RUNNING);
                ((SessionMesg) m).setSubSport(SubSport.GENERIC);
            }
        }
        UiTestSupport.importFit(CruxFitTestFiles.write(tmp.newFile("ride.fit"), CruxFitTestFiles.ride()));
        UiTestSupport.importFit(CruxFitTestFiles.write(tmp.newFile("run.fit"), run));
        UiTestSupport.importFit(CruxFitTestFiles.write(tmp.newFile("ride2.fit"), CruxFitTestFiles.ride()));

        UiTestSupport.showHistory(main);
        UiTestSupport.await(() -> UiTestSupport.texts(main).contains("Running")
                && Collections.frequency(UiTestSupport.texts(main), "Road biking") == 2);
        assertFalse(UiTestSupport.texts(main).contains("Other"));

        UIWorkoutDetailsActivity details = UiTestSupport.openFromHistory(main, "Road biking");
        String lapHeader = details.getString(R.string.history_lap_lap).toUpperCase();
        UiTestSupport.await(() -> UiTestSupport.texts(details).contains(lapHeader));
        List<String> texts = UiTestSupport.texts(details);
        assertTrue(texts.toString(), Collections.indexOfSubList(texts, List.of("TSS", "36", "IF", "1.07", "NP", "214")) >= 0);
        assertTrue(Collections.indexOfSubList(texts, List.of("VI", "1.08", "Lap calories", "226")) >= 0);
        assertTrue(Collections.indexOfSubList(texts, List.of("Lap average", "90", "rpm")) >= 0);
    }
}
