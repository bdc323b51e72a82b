package com.ralrevio.boltcompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.config2.FileManager;

import com.ralrevio.crux.route.CruxRouteId;
import com.ralrevio.support.ui.UiTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BCRouteImportActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BCRouteImportActivity open(File file) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))
                .setClass(RuntimeEnvironment.getApplication(), BCRouteImportActivity.class);
        return Robolectric.buildActivity(BCRouteImportActivity.class, view).setup().get();
    }

    private File write(String name, String text) throws Exception {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void gpxSharedByAnotherAppBecomesARoute() throws Exception {
        File gpx = write("lake.gpx", "<?xml version=\"1.0\"?><gpx version=\"1.1\"><trk><name>Lake loop</name><trkseg>"
                + "<trkpt lat=\"47.000\" lon=\"8.000\"><ele>400</ele></trkpt>"
                + "<trkpt lat=\"47.001\" lon=\"8.000\"><ele>410</ele></trkpt>"
                + "<trkpt lat=\"47.002\" lon=\"8.000\"><ele>405</ele></trkpt>"
                + "</trkseg></trk></gpx>");
        BCRouteImportActivity screen = open(gpx);

        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(confirm);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        UiTestSupport.await(screen::isFinishing);

        Intent main = shadowOf(screen).getNextStartedActivity();
        assertEquals(BCMainActivity.class.getName(), main.getComponent().getClassName());
        CruxRouteId routeId = CruxRouteId.fromIntent(main, "cruxRouteId");
        assertNotNull(routeId);
        assertTrue(FileManager.getInstance().getRouteFileForId(routeId).isFile());
    }

    @Test
    public void fileOfAnotherKindIsTurnedAwayWithoutAsking() throws Exception {
        BCRouteImportActivity screen = open(write("notes.kml", "<kml/>"));

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(screen.isFinishing());
        Intent main = shadowOf(screen).getNextStartedActivity();
        assertEquals(BCMainActivity.class.getName(), main.getComponent().getClassName());
        assertNull(CruxRouteId.fromIntent(main, "cruxRouteId"));
    }
}
