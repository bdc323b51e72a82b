/*
 * Covers the plan layer. CruxPlanEditor builds, saves, loads, edits, scales and explodes plans;
 * CruxPlan reads a saved file for its totals and graph; CruxPlanConverterErgMrc turns ERG text
 * into a plan. The last test drives StdPlanManager as the running app does. writePlan makes the
 * plan most tests share: 600 s at 150 W, then three repeats of 60 s and 120 s, 1140 s in all. In
 * the manager test, the service is created before the plan folder is looked up, and each async
 * call is awaited with UiTestSupport.await before its effect is checked.
 */
package com.ralrevio.crux.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import androidx.annotation.NonNull;

import app.config2.FileManager;

import com.ralrevio.crux.plan.editor.CruxPlanEditor;
import com.ralrevio.crux.plan.editor.CruxPlanIntervalEditor;
import com.ralrevio.crux.plan.editor.CruxPlanStreamEditor;
import com.ralrevio.support.managers.StdAppService;
import com.ralrevio.support.plan.StdPlanManager;

import com.ralrevio.support.ui.UiTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class CruxPlanCoreTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Warm up 600 s at 150 W, then 3 x (60 s at 300-320 W, 120 s at 150 W). */
    private File writePlan(File dir, String name) {
        CruxPlanEditor editor = new CruxPlanEditor();
        editor.setName(name);
        editor.setScheduled("20240105");
        // One stream holds the top-level intervals. The repeat interval is given no duration of
        // its own; it reads 3 * (60 + 120) = 540 s from its two sub-intervals.
        CruxPlanStreamEditor stream = editor.addStream();
        CruxPlanIntervalEditor warmup = stream.addInterval();
        warmup.setName("Warm up");
        warmup.setDurationSec(600);
        warmup.setActionValue(CruxPlanActionType.PWR_LO, 150);
        warmup.setActionValue(CruxPlanActionType.PWR_HI, 150);
        CruxPlanIntervalEditor set = stream.addInterval();
        set.setActionValue(CruxPlanActionType.REPEAT, 3);
        CruxPlanIntervalEditor on = set.addSubInterval();
        on.setDurationSec(60);
        on.setActionValue(CruxPlanActionType.PWR_LO, 300);
        on.setActionValue(CruxPlanActionType.PWR_HI, 320);
        CruxPlanIntervalEditor off = set.addSubInterval();
        off.setDurationSec(120);
        off.setActionValue(CruxPlanActionType.PWR_LO, 150);
        off.setActionValue(CruxPlanActionType.PWR_HI, 150);
        File file = new File(dir, name + ".plan");
        // save reports success as a boolean, and the check stops the test at once if the write
        // fails.
        assertTrue(editor.save(file.getPath()));
        return file;
    }

    @Test
    public void planEditedSavedAndReadBack() throws Exception {
        File dir = tmp.newFolder("5");
        File file = writePlan(dir, "Threshold");

        // The id pairs folder number 5 with the plan name, and load runs before any getter.
        CruxPlan plan = new CruxPlan(new CruxPlanId(5, "Threshold"), file);
        plan.load();
        assertEquals("Threshold", plan.getNameNonNull());
        assertEquals(600 + 3 * 180, plan.getDurationSec(true), 0.001);
        // Nothing in the plan is measured in distance, so distance reads -1.
        assertEquals(-1, plan.getDistanceM(false), 0.001);
        // Exploding the repeat gives 1 warm-up + 3 * 2 = 7 intervals.
        assertEquals(7, plan.getExplodedIntervalCount());
        assertEquals(CruxPlanActionType.PWR_LO, plan.getPrimaryActionType());
        assertEquals(CruxPlanProgressType.DURATION, plan.getProgressType());
        assertNotNull(plan.getScheduledStartTime());

        // Two points per interval; the second interval runs 600..660 s at the middle of 300-320 W.
        assertEquals(14, plan.getGraphPointCount());
        assertEquals(600, plan.getGraphPoint(2).getProgressSec(), 0.001);
        assertEquals(310, plan.getGraphPoint(2).getActionValue(), 0.001);

        // Edits made through a loaded editor come back from the file.
        CruxPlanEditor editor = new CruxPlanEditor();
        assertTrue(editor.load(file.getPath()));
        assertEquals(1, editor.getStreams().size());
        CruxPlanIntervalEditor set = editor.getStream(0).getInterval(1);
        assertEquals(2, set.getSubIntervalCount());
        assertEquals(540, set.getDurationSec(false), 0.001);
        // Lengthening the 60 s on-interval to 90 s makes each repeat 210 s, and the set is moved
        // ahead of the warm-up.
        assertTrue(set.getSubInterval(0).setDurationSec(90));
        assertTrue(editor.getStream(0).moveInterval(1, 0));
        assertTrue(editor.save(file.getPath()));
        CruxPlanEditor again = new CruxPlanEditor();
        assertTrue(again.load(file.getPath()));
        again.explode();
        // 600 + 3 * 210 = 1230 s. The first exploded interval is now the 300 W one, since the set
        // leads.
        assertEquals(600 + 3 * 210, again.getExplodedDurationSec(false), 0.001);
        assertEquals(300, again.getExplodedInterval(0).getActionValueNum(CruxPlanActionType.PWR_LO), 0.001);
    }

    @Test
    public void scaleAppliesToScalableValuesOnly() throws Exception {
        CruxPlanEditor editor = new CruxPlanEditor();
        assertTrue(editor.load(writePlan(tmp.getRoot(), "Scaled").getPath()));
        // Scaling to 50% halves power targets: the warm-up's 150 W low bound reads 75 W, while its
        // 600 s duration is untouched.
        assertTrue(editor.setScalePercent(50));
        assertEquals(50, editor.getScalePercent());
        CruxPlanIntervalEditor first = editor.getExplodedInterval(0);
        assertEquals(75, first.getActionValueNum(CruxPlanActionType.PWR_LO), 0.001);
        assertEquals(600, first.getDurationSec(false), 0.001);
        // 0% is refused, and index 99 lies past the 7 exploded intervals, so it yields null.
        assertFalse(editor.setScalePercent(0));
        assertNull(editor.getExplodedInterval(99));
    }

    @Test
    public void brokenPlanFilesAreRefused() throws Exception {
        File garbled = tmp.newFile("garbled.plan");
        // An unclosed JSON array, which load has to reject.
        Files.write(garbled.toPath(), "{\"streams\": [".getBytes(StandardCharsets.UTF_8));
        CruxPlanEditor editor = new CruxPlanEditor();
        editor.setName("kept");
        assertFalse(editor.load(garbled.getPath()));
        assertFalse(editor.load(new File(tmp.getRoot(), "missing.plan").getPath()));
        // A failed load, whether the file is malformed or absent, leaves the editor's earlier
        // state in place, here the name.
        assertEquals("kept", editor.getName());
    }

    @Test
    public void ergFileConvertsToPlan() throws Exception {
        File erg = tmp.newFile("ramp.erg");
        // ERG data rows are minutes and watts. 0 to 5 min is flat at 100 W, and 5 to 10 min ramps
        // from 200 to 250 W, giving two 300 s intervals.
        Files.write(erg.toPath(), ("[COURSE HEADER]\nDESCRIPTION = ramp\nMINUTES WATTS\n[END COURSE HEADER]\n"
                + "[COURSE DATA]\n0 100\n5 100\n5 200\n10 250\n[END COURSE DATA]\n").getBytes(StandardCharsets.UTF_8));
        File notErg = tmp.newFile("notes.txt");
        Files.write(notErg.toPath(), "just text".getBytes(StandardCharsets.UTF_8));
        assertTrue(CruxPlanConverterErgMrc.isFormat(erg));
        assertFalse(CruxPlanConverterErgMrc.isFormat(notErg));

        File out = new File(tmp.getRoot(), "ramp.plan");
        assertEquals(CruxPlanErgMrcConversionResult.SUCCESS, CruxPlanConverterErgMrc.convertToPlan(erg, out));
        CruxPlanEditor editor = new CruxPlanEditor();
        assertTrue(editor.load(out.getPath()));
        editor.explode();
        assertEquals(2, editor.getExplodedIntervalCount());
        assertEquals(600, editor.getExplodedDurationSec(false), 0.001);
        assertEquals(200, editor.getExplodedInterval(1).getActionValueNum(CruxPlanActionType.PWR_LO), 0.001);
        assertEquals(250, editor.getExplodedInterval(1).getActionValueNum(CruxPlanActionType.PWR_HI), 0.001);
        // Text without the ERG header is reported as NOT_A_PLAN and is not converted.
        assertEquals(CruxPlanErgMrcConversionResult.NOT_A_PLAN,
                CruxPlanConverterErgMrc.convertToPlan(notErg, new File(tmp.getRoot(), "x.plan")));
    }

    /**
     * Planned workouts as the app runs them: a plan saved into the app's plan folder is listed,
     * its details read, edited and saved again, then selected and run by the app's plan manager.
     */
    @Test
    public void appListsEditsAndRunsASavedPlan() throws Exception {
        // The app's service starts its managers, the plan manager registering the plan folders
        Robolectric.buildService(StdAppService.class).create();
        StdPlanManager plans = StdPlanManager.getInstance();
        // getPlanFile places the plan in folder 5, the same number used in its CruxPlanId.
        File file = FileManager.getInstance().getPlanFile(5, "Run.plan");
        writePlan(file.getParentFile(), "Run");
        // Syncing does not finish on the test thread, so the test waits until the plan appears.
        plans.syncFromFiles(false);
        UiTestSupport.await(() -> plans.getPlan(new CruxPlanId(5, "Run")) != null);
        CruxPlan plan = plans.getPlan(new CruxPlanId(5, "Run"));
        assertTrue(plans.getPlans().contains(plan));
        assertEquals(600 + 3 * 180, plan.getDurationSec(true), 0.001);

        CruxPlanEditor editor = new CruxPlanEditor();
        assertTrue(editor.load(file.getPath()));
        assertTrue(editor.getStream(0).getInterval(0).setDurationSec(300));
        plans.savePlanAsync(editor, file.getPath());
        // The save is async too. The wait ends once the manager's copy shows the 300 s warm-up,
        // 300 + 540 = 840 s.
        UiTestSupport.await(() -> plans.getPlan(new CruxPlanId(5, "Run")).getDurationSec(true) == 300 + 3 * 180);

        final List<Integer> events = new ArrayList<>();
        AtomicReference<CruxPlanManager.CruxPlanManagerSelectPlanResult> selected = new AtomicReference<>();
        // Attached before selection and running, so the events broadcast during them reach the
        // list.
        new PlanBroadcastReceiverProbe(events).attach(RuntimeEnvironment.getApplication());
        plans.selectPlanByIdAsync(new CruxPlanId(5, "Run"), 100, selected::set);
        UiTestSupport.await(() -> selected.get() != null);
        assertEquals(CruxPlanManager.CruxPlanManagerSelectPlanResult.SUCCESS, selected.get());
        assertTrue(plans.isPlanSelected(new CruxPlanId(5, "Run")));

        // Making the manager active turns the selected plan live, and trigger values then move it
        // forward.
        plans.setActive(true);
        assertTrue(plans.isPlanLive());
        // After 330 s, the 300 s warm-up is done and 30 s of the 60 s on-interval have passed:
        // interval 1, with 30 s left and a 300 W low target.
        plans.setTriggerValue(CruxTriggerType.DELTA_DURATION_SEC, 330);
        assertEquals(1, plans.getIntervalIndex());
        assertEquals(30, plans.getIntervalSecondsRemaining());
        assertEquals(300, plans.getActionNum(CruxPlanActionType.PWR_LO, 0), 0.001);
        // A further 540 s brings the total to 870 s, beyond the plan's 840 s, so the plan is no
        // longer live and WORKOUT_COMPLETE is broadcast.
        plans.setTriggerValue(CruxTriggerType.DELTA_DURATION_SEC, 3 * 180);
        assertFalse(plans.isPlanLive());
        UiTestSupport.await(() -> events.contains(CruxPlanEventType.WORKOUT_COMPLETE.getCode()));
    }

    /** Hears the plan events the app's plan manager broadcasts. */
    private static class PlanBroadcastReceiverProbe extends StdPlanManager.PlanBroadcastReceiver {
        private final List<Integer> events;

        PlanBroadcastReceiverProbe(List<Integer> events) {
            this.events = events;
        }

        @Override
        protected void onPlanEvent(@NonNull CruxPlanEventType type, int intervalOffset) {
            events.add(type.getCode());
        }
    }
}
