/*
 * Runs the app's migrations under Robolectric. Creating BCMigrationManagerService starts the
 * managers, and the test waits on MigrationManager until it is no longer busy. The first test lays
 * out routes in the old public ELEMNT/routes/<provider> folders, reruns the move-routes migration
 * and follows the service it starts, from the progress notification through to the stop and the
 * files' new places. The second test stores a swim, runs SwimmingProfileMigrationTask directly and
 * waits for both its reported result and the rewritten workout type.
 */
package com.ralrevio.boltcompanion.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;

import app.config2.FileManager;
import app.fit.session.StdPeriodDao;
import app.fit.session.WorkoutId;
import app.migration.swimming.SwimmingProfileMigrationTask;

import com.ralrevio.support.ui.UiTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

    /**
     * The migration's name, used both to rerun it and to read its status.
     */
    private static final String MOVE_ROUTES = "BCMigrationTask_MoveRoutesToPrivate";

    private static File oldRoute(String provider, String name) throws Exception {
        File folder = new File(Environment.getExternalStoragePublicDirectory("ELEMNT"), "routes/" + provider);
        // mkdirs returns false when the folder already exists, so isDirectory lets a second file
        // go into the same folder.
        assertTrue(folder.mkdirs() || folder.isDirectory());
        File file = new File(folder, name);
        Files.write(file.toPath(), "route".getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void startMovesRoutesFromThePublicFolderIntoTheApp() throws Exception {
        File strava = oldRoute("STRAVA", "12345.fit");
        File unknown = oldRoute("SOMEWHERE", "777.fit");

        // Creating the migration service starts the app's managers and with them the migrations;
        // the rerun covers an app already started by an earlier test.
        ServiceController<BCMigrationManagerService> service = Robolectric.buildService(BCMigrationManagerService.class).create();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        ShadowNotificationManager notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
        app.migration.MigrationManager migrations = MigrationManager.getInstance();
        UiTestSupport.await(() -> !migrations.isBusy());
        // Clearing the services started so far means the next started service is the one the rerun
        // asks for.
        app.clearStartedServices();
        migrations.rerunMigrations(MOVE_ROUTES);

        // While the routes move, the service shows the progress notification; it goes when they are done.
        Intent started = app.getNextStartedService();
        assertEquals(BCMigrationManagerService.class.getName(), started.getComponent().getClassName());
        // The rerun's intent is delivered to the service created above with start id 1, which
        // makes it show notification 17654.
        service.withIntent(started).startCommand(0, 1);
        assertNotNull(notifications.getNotification(17654));

        UiTestSupport.await(() -> !migrations.isBusy());
        assertEquals(MigrationManager.MigrationStatus.SUCCESS, migrations.getMigrationStatus(MOVE_ROUTES));
        Intent stopped, lastStopped = null;
        // Stopped services are drained so that the last one is checked, which must be the
        // migration service.
        while ((stopped = app.getNextStoppedService()) != null) {
            lastStopped = stopped;
        }
        assertEquals(BCMigrationManagerService.class.getName(), lastStopped.getComponent().getClassName());
        // The notification must be gone once the service is destroyed.
        service.destroy();
        assertNull(notifications.getNotification(17654));

        File routes = FileManager.getInstance().getRoutesDir();
        assertTrue(new File(routes, "STRAVA/12345.fit").isFile());
        // A folder that names no route provider is not carried over, and its file stays where it was.
        assertFalse(new File(routes, "SOMEWHERE/777.fit").exists());
        assertFalse(strava.exists());
        assertTrue(unknown.isFile());
    }

    @Test
    public void swimmingProfileTaskRewritesStoredSwimsAndReportsSuccess() {
        Robolectric.buildService(BCMigrationManagerService.class).create();
        // The workout is stored as a ride and then retyped to 24, the type the swimming task is
        // expected to change.
        WorkoutId swim = UiTestSupport.storeRide(RuntimeEnvironment.getApplication().getCacheDir(), "tok1", 1, "Pool");
        UiTestSupport.onWorker(() -> {
            StdPeriodDao workout = StdPeriodDao.queryWorkoutOf(swim);
            workout.setWorkoutType(24);
            return workout.commitNow(null);
        });
        MigrationManager.MigrationStatus[] status = new MigrationManager.MigrationStatus[1];

        // The callback keeps the task's result in the one-element array that the wait below reads.
        new SwimmingProfileMigrationTask().run(RuntimeEnvironment.getApplication(), (task, result) -> status[0] = result);

        UiTestSupport.await(() -> status[0] != null, 10000);
        assertEquals(MigrationManager.MigrationStatus.SUCCESS, status[0]);
        // The check is repeated on the worker until the stored workout's crux type reads 26, for
        // up to 10000.
        UiTestSupport.await(() -> UiTestSupport.onWorker(() -> StdPeriodDao.queryWorkoutOf(swim)).getCruxWorkoutType() == 26, 10000);
    }
}
