/*
 * Runs one long scenario against StandInDevice. A GPX file is imported through
 * BCRouteImportActivity, then chosen in the route list and selected, which must leave exactly one
 * file under the device's routes folder and show the route on the main screen. The routes menu's
 * Clear then removes it. Finally a FIT ride written into the device's exports folder is pulled
 * into history, and the route list's retrace action must bring up the retrace label. openRouteList
 * serves both visits to the route list and is package-visible for other tests.
 */
package com.ralrevio.boltcompanion.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.PopupMenu;

import com.google.android.material.tabs.TabLayout;
import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.boltcompanion.BCRouteImportActivity;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.ui.routes.BCRouteListActivity;
import com.ralrevio.crux.fit.CruxFitTestFiles;
import com.ralrevio.support.ui.PhoneHost;
import com.ralrevio.support.ui.UiTestSupport;
import com.ralrevio.support.ui.common.UISummaryMapItem;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.stream.Stream;

import app.fit.session.FitFile;
import app.units.TimeInstant;
import com.ralrevio.crux.fit.CruxFitFileData;
import device.StandInDevice;

/**
 * A route on the device: the route picked in the app is sent (with its file, which the device
 * doesn't hold yet) and shows on the workout tab as the device's route; clearing it leaves none;
 * "retrace current ride" sets the device retracing the ride it records.
 */
@RunWith(PhoneHost.WithDevice.class)
public class DeviceRoutesTest {

    /**
     * Folder where StandInDevice keeps its files, set once for the class so the routes count
     * starts from an empty folder.
     */
    private static File folder;

    /**
     * JUnit folder for the shared GPX file, created for each test and removed after it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void deviceFolder() throws IOException {
        folder = Files.createTempDirectory("device-files").toFile();
        // Set before PhoneHost.start() is called in the test.
        System.setProperty(StandInDevice.FILES_SETTING, folder.getPath());
    }

    @Test
    public void aRouteIsSentToTheDeviceClearedAndTheRideRetraced() throws Exception {
        PhoneHost.start();
        BCMainActivity main = Robolectric.buildActivity(BCMainActivity.class).setup().get();
        DevicePairingTest.assertShowsConnectedDevice(main, DevicePairingTest.pairFromList(main));

        // a route that another app shares with this one
        File gpx = tmp.newFile("lake.gpx");
        // Two track points 0.001 degrees of latitude apart, at elevations 400 and 410, make a
        // small but readable track named Lake loop.
        Files.write(gpx.toPath(), ("<?xml version=\"1.0\"?><gpx version=\"1.1\"><trk><name>Lake loop</name><trkseg>"
                + "<trkpt lat=\"47.000\" lon=\"8.000\"><ele>400</ele></trkpt>"
                + "<trkpt lat=\"47.001\" lon=\"8.000\"><ele>410</ele></trkpt>"
                + "</trkseg></trk></gpx>").getBytes(StandardCharsets.UTF_8));
        // The import screen is started with a VIEW intent on the file's URI, as a sharing app
        // would start it, and setClass makes the target explicit.
        BCRouteImportActivity imported = Robolectric.buildActivity(BCRouteImportActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(gpx)).setClass(RuntimeEnvironment.getApplication(), BCRouteImportActivity.class)).setup().get();
        // The import asks for confirmation in an alert dialog; its positive button imports, and
        // the activity finishing marks the end.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        UiTestSupport.await(imported::isFinishing);

        // workout tab, choose a route, the route's details, Select
        Activity routes = openRouteList(main);
        UiTestSupport.await(() -> UiTestSupport.findViewWithText(routes.getWindow().getDecorView(), "Lake loop") != null);
        UiTestSupport.enclosing(UiTestSupport.findViewWithText(routes.getWindow().getDecorView(), "Lake loop"), UISummaryMapItem.class).performClick();
        // the details show once the route is read
        UiTestSupport.await(() -> routes.findViewById(R.id.bcrmf_loading) != null && !routes.findViewById(R.id.bcrmf_loading).isShown());
        // Select is pressed only after the loading view is hidden, since the details show only
        // once the route is read.
        routes.findViewById(R.id.bcrmf_select).performClick();
        UiTestSupport.await(() -> UiTestSupport.showsText(main, "Lake loop"));
        // Counts only regular files whose path contains /routes/, so exactly one means the route
        // file was sent once.
        try (Stream<java.nio.file.Path> held = Files.walk(folder.toPath())) {
            assertEquals(1, held.filter(p -> p.toString().contains("/routes/") && p.toFile().isFile()).count());
        }

        // the route's menu on the workout tab: Clear
        main.findViewById(R.id.bc_wtrl_routes_icon).performClick();
        // The popup's click listener is called directly through the shadow instead of tapping a
        // menu view.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.bc_wtrm_clear));
        // Both conditions must hold: the placeholder is back and the route's name is gone.
        UiTestSupport.await(() -> UiTestSupport.showsText(main, "Choose a route") && !UiTestSupport.showsText(main, "Lake loop"));

        // a ride being recorded on the device comes to the phone, then the route list's retrace
        String name = StandInDevice.get().getName();
        // The one start time sets both the FIT file's name, through FitFile, and the ride's
        // timestamps.
        long startMs = TimeInstant.currentMillis();
        File exports = new File(folder, "sdcard/exports");
        // mkdirs returns false if the folder already exists, so the assertion also requires that
        // nothing created it earlier.
        assertTrue(exports.mkdirs());
        File ride = new FitFile(exports, name.substring(0, name.length() - 2), 1, TimeInstant.ofEpochMillis(startMs)).getFile();
        // Ride timestamps count seconds from the FIT epoch, (startMs − FIT_EPOCH_MS) / 1000, and
        // the millisecond part is dropped.
        CruxFitTestFiles.write(ride, CruxFitTestFiles.ride((startMs - CruxFitFileData.FIT_EPOCH_MS) / 1000));
        // Pulling history makes the app read the ride, and "Road biking" showing on the main
        // screen proves it arrived.
        DeviceWorkoutTransferTest.pullToRefreshHistory(main);
        UiTestSupport.await(() -> UiTestSupport.showsText(main, "Road biking"));
        ((TabLayout) main.findViewById(R.id.bc_ma_tab_layout)).getTabAt(0).select();
        Activity list = openRouteList(main);
        // This button opens the route list's extra options, one of which is "Retrace current
        // ride".
        UiTestSupport.await(() -> list.findViewById(R.id.sfml2_button) != null);
        list.findViewById(R.id.sfml2_button).performClick();
        UiTestSupport.await(() -> UiTestSupport.findViewWithText(list.getWindow().getDecorView(), "Retrace current ride") != null);
        ((View) UiTestSupport.findViewWithText(list.getWindow().getDecorView(), "Retrace current ride").getParent()).performClick();
        // The retrace label on the main screen shows the device took the retrace of the recorded
        // ride.
        UiTestSupport.await(() -> UiTestSupport.showsText(main, "RETRACE BACK TO START"));
    }

    /** Taps the workout tab's routes row, which opens the route list. */
    static Activity openRouteList(BCMainActivity main) {
        ((TabLayout) main.findViewById(R.id.bc_ma_tab_layout)).getTabAt(0).select();
        // The routes row is awaited because the workout tab's views may not exist right after the
        // tab is selected.
        UiTestSupport.await(() -> main.findViewById(R.id.bc_wtf_routes_layout) != null);
        main.findViewById(R.id.bc_wtf_routes_layout).performClick();
        Intent next;
        do {
            // Other started screens are passed over until the intent for BCRouteListActivity,
            // which is then launched and returned.
            next = shadowOf(main).getNextStartedActivity();
        } while (!next.getComponent().getClassName().equals(BCRouteListActivity.class.getName()));
        return UiTestSupport.launch(BCRouteListActivity.class, next);
    }
}
