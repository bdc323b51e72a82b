package com.ralrevio.boltcompanion.migration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import app.config2.FileManager;

import com.ralrevio.support.ui.UiTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

    private static final String MOVE_ROUTES = "BCMigrationTask_MoveRoutesToPrivate";

    private static File oldRoute(String provider, String name) throws Exception {
        File folder = new File(Environment.getExternalStoragePublicDirectory("ELEMNT"), "routes/" + provider);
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
        Robolectric.buildService(BCMigrationManagerService.class).create();
        MigrationManager.getInstance().rerunMigrations(MOVE_ROUTES);
        UiTestSupport.await(() -> MigrationManager.MigrationStatus.SUCCESS
                == MigrationManager.getInstance().getMigrationStatus(MOVE_ROUTES));

        File routes = FileManager.getInstance().getRoutesDir();
        assertTrue(new File(routes, "STRAVA/12345.fit").isFile());
        // A folder that names no route provider is not carried over; the old folder goes either way.
        assertFalse(new File(routes, "SOMEWHERE/777.fit").exists());
        assertFalse(strava.exists());
        assertFalse(unknown.getParentFile().getParentFile().exists());
    }
}
