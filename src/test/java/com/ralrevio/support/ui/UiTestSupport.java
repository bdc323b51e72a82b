package com.ralrevio.support.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import app.cloud.StdCloudManager;
import app.cloud.StdCloudUserSyncManager;
import app.config2.FileManager;
import app.config2.StdCfgManager;
import app.config2.StdDatabaseManager;
import app.config2.StdDeviceIdManager;
import app.fit.session.StdFitWorkoutImporter;
import app.fit.session.StdPeriodDao;
import app.fit.session.StdFormatter;
import app.fit.session.WorkoutId;
import app.fit.session.WorkoutLiveStateManager;
import app.fit.session.WorkoutTransferStateManager;
import com.google.android.material.tabs.TabLayout;
import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.data.WorkoutDatabase;
import com.ralrevio.crux.fit.CruxFitTestFiles;
import com.ralrevio.support.livetrack.LiveTrackLinksManager;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.ui.workouthistory.UIWorkoutDetailsActivity;

import static org.robolectric.Shadows.shadowOf;

/** What the screen tests share: the app's managers, a stored workout, waiting and screen texts. */
public final class UiTestSupport {

    private UiTestSupport() {
    }

    /** Starts StdApp with the managers the screens use (ignored when the app has started it). */
    public static Application startApp() {
        Application app = RuntimeEnvironment.getApplication();
        StdApp.init2(app, null, new StdDeviceIdManager(app, 0), new StdCfgManager(app), new FileManager(app),
                new StdDatabaseManager(app, new WorkoutDatabase(app)), new WorkoutTransferStateManager(app),
                new WorkoutLiveStateManager(app), new StdFormatter(app), new StdCloudManager(app),
                new StdCloudUserSyncManager(app), new LiveTrackLinksManager(app));
        return app;
    }

    /**
     * Imports the two-lap test ride as a stored workout with the given id and name, fully
     * transferred from the device (what the history lists).
     */
    public static WorkoutId storeRide(File tmpDir, String appToken, int workoutNum, String name) {
        File src = CruxFitTestFiles.write(new File(tmpDir, appToken + "-" + workoutNum + ".fit"), CruxFitTestFiles.ride());
        WorkoutId id = new WorkoutId(appToken, workoutNum);
        StdFitWorkoutImporter importer = new StdFitWorkoutImporter(src, FileManager.getInstance().getFitDir(), id);
        onWorker(() -> {
            if (!importer.executeSync()) throw new AssertionError("import failed");
            StdPeriodDao.queryWorkoutOf(id).setName(name).commitNow(null);
            WorkoutTransferStateManager.getInstance().setTransferState(id,
                    WorkoutTransferStateManager.TransferState.COMPLETE, WorkoutTransferStateManager.ProviderType.TYPE_ELEMNT);
            return null;
        });
        return id;
    }

    /** Imports a FIT file through the app's IMPORT_FIT_CRUX broadcast and waits until it is stored. */
    public static void importFit(File fit) {
        int before = onWorker(() -> StdPeriodDao.queryAllWorkouts().size());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.ralrevio.support.stdworkout.StdSessionManager.IMPORT_FIT_CRUX")
                .putExtra("path", fit.getPath()));
        await(() -> onWorker(() -> StdPeriodDao.queryAllWorkouts().size()) > before);
    }

    /** Taps the main screen's History tab. */
    public static void showHistory(BCMainActivity main) {
        ((TabLayout) main.findViewById(R.id.bc_ma_tab_layout)).getTabAt(1).select();
    }

    /** Taps the History row that shows the text and opens the details screen that the tap starts. */
    public static UIWorkoutDetailsActivity openFromHistory(BCMainActivity main, String rowText) {
        showHistory(main);
        await(() -> findViewWithText(main.getWindow().getDecorView(), rowText) != null);
        View row = findViewWithText(main.getWindow().getDecorView(), rowText);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        return launch(UIWorkoutDetailsActivity.class, shadowOf(main).getNextStartedActivity());
    }

    /** Runs a blocking job on a worker thread, as the app does, keeping the main looper going. */
    public static <T> T onWorker(Callable<T> job) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<T> future = executor.submit(job);
            await(future::isDone);
            return future.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            executor.shutdown();
        }
    }

    /** Starts the activity as Android does: one that finishes in onCreate is not started. */
    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        }
        return controller.get();
    }

    /**
     * Runs the main looper until done holds, letting its clock follow real time so delayed posts
     * run too; fails after 60 s.
     */
    public static void await(BooleanSupplier done) {
        await(done, 60000);
    }

    /** As {@link #await(BooleanSupplier)}, failing after the limit (ms) instead. */
    public static void await(BooleanSupplier done, long limitMs) {
        long last = System.currentTimeMillis();
        long end = last + limitMs;
        while (!done.getAsBoolean()) {
            long now = System.currentTimeMillis();
            if (now > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(10, now - last)));
            last = now;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next screen of the class that the activity starts, waited for. */
    public static Intent nextStarted(Activity activity, Class<?> cls) {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null
                && next[0].getComponent() != null && next[0].getComponent().getClassName().equals(cls.getName()));
        return next[0];
    }

    /** The texts of all visible text views on the activity's screen. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    public static boolean showsText(Activity activity, String text) {
        for (String s : texts(activity)) {
            if (s.contains(text)) return true;
        }
        return false;
    }

    /** The visible view showing exactly this text, or null. */
    public static View findViewWithText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findViewWithText(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The nearest view of the given class holding v, or null. */
    public static <T extends View> T enclosing(View v, Class<T> cls) {
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (cls.isInstance(p)) return cls.cast(p);
        }
        return null;
    }

    /** The first view of the given class in root's tree (root included), or null. */
    public static <T extends View> T find(View root, Class<T> cls) {
        if (cls.isInstance(root)) return cls.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), cls);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }
}
