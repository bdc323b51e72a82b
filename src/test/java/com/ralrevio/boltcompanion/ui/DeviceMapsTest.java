/*
 * Prepares a device file folder and a map server once, then pairs a device on Wi-Fi and works the
 * maps screen. The device's packs lie in the folder as maps/<version>/<pack id>, and the server's
 * version 2 file describes their region. The test reads the screen's status lines and then the
 * folder itself. It checks that Update all moves the stale pack to version 2 and that Delete all
 * empties that folder.
 */
package com.ralrevio.boltcompanion.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.ui.maps2.BCMapsActivity;
import com.ralrevio.support.ui.PhoneHost;
import com.ralrevio.support.ui.UiTestSupport;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import app.bolt.transfer.WifiControl.WifiSecurity;
import app.http.HttpConnections;
import device.StandInDevice;
import device.WifiAnswer;
import server.ServerRule;

/**
 * Map packs on a device with Wi-Fi: from its first pairing the device's map version is known, its
 * map file comes from the map server, and the maps screen lists the packs on the device, updates
 * the stale one and deletes them all.
 */
@RunWith(PhoneHost.WithDevice.class)
public class DeviceMapsTest {

    /**
     * Static, so the class-level setup and the test share the device's file folder.
     */
    private static File folder;

    @BeforeClass
    public static void deviceAndMapServer() throws Exception {
        // a device with Wi-Fi holding two packs of a region, one from an older map version
        System.setProperty(StandInDevice.SETTING, "4");
        folder = Files.createTempDirectory("device-files").toFile();
        System.setProperty(StandInDevice.FILES_SETTING, folder.getPath());
        assertTrue(new File(folder, "maps/1").mkdirs() && new File(folder, "maps/2").mkdirs());
        // In a fresh temp folder, mkdirs and createNewFile return true, so these asserts catch a
        // failed setup; pack 9101 sits under version 1 and 9102 under version 2.
        assertTrue(new File(folder, "maps/1/9101").createNewFile() && new File(folder, "maps/2/9102").createNewFile());

        // the map server's file for version 2: one region of two packs
        ServerRule.start();
        // Sizes are in bytes: 1,000,000 shows as 977 kB, which is 1,000,000 / 1024 rounded, and
        // 2,000,000 shows as 2 MB.
        putMapFile("{\"version\":2,\"tile_packs\":[{\"id\":9100,\"name\":\"Lakeland\",\"size\":3000000,\"sub_packs\":["
                + "{\"id\":9101,\"name\":\"North shore\",\"size\":1000000},{\"id\":9102,\"name\":\"South shore\",\"size\":2000000}]}]}");
    }

    /** Puts the map server's file for map version 2. */
    public static void putMapFile(String json) throws Exception {
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer, which must happen before toByteArray reads
        // the buffer.
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        HttpURLConnection put = (HttpURLConnection) HttpConnections.toServer(
                new URL("https://cdn.mapvendor.example/maps/2/pridetec-gzip.json.gz")).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            out.write(gz.toByteArray());
        }
        // getResponseCode sends the upload and fails the setup unless the server answers 200.
        assertEquals(200, put.getResponseCode());
    }

    @Test
    public void packsOnTheDeviceAreListedUpdatedAndDeleted() {
        PhoneHost.start();
        WifiAnswer wifi = StandInDevice.get().wifi;
        // The network is joined before pairing, so the device has Wi-Fi from its first pairing.
        wifi.join(wifi.add("Home", WifiSecurity.WPA, 200), "secret");
        BCMainActivity main = Robolectric.buildActivity(BCMainActivity.class).setup().get();
        DevicePairingTest.assertShowsConnectedDevice(main, DevicePairingTest.pairFromList(main));

        // settings tab, manage maps: the region on the device, and its packs
        UiTestSupport.await(() -> main.findViewById(R.id.bc_stfe_livetrack_manage_maps) != null);
        main.findViewById(R.id.bc_stfe_livetrack_manage_maps).performClick();
        Intent next;
        do {
            next = shadowOf(main).getNextStartedActivity();
        } while (!next.getComponent().getClassName().equals(BCMapsActivity.class.getName()));
        Activity maps = UiTestSupport.launch(BCMapsActivity.class, next);
        UiTestSupport.await(() -> UiTestSupport.findViewWithText(maps.getWindow().getDecorView(), "Lakeland") != null);
        View region = UiTestSupport.findViewWithText(maps.getWindow().getDecorView(), "Lakeland");
        // The region label may not take clicks, so the tap goes to its nearest clickable ancestor,
        // which shows the region's packs.
        while (!region.isClickable()) {
            region = (View) region.getParent();
        }
        region.performClick();
        // Pack 9101 lies under the older version folder and so needs an update, while 9102 is
        // already under version 2.
        UiTestSupport.await(() -> UiTestSupport.showsText(maps, "977 kB - UPDATE AVAILABLE") && UiTestSupport.showsText(maps, "2 MB - UP TO DATE"));

        tapAndConfirm(maps, "Update all");
        UiTestSupport.await(() -> UiTestSupport.showsText(maps, "977 kB - UP TO DATE"));
        // After the update, the pack's file is under version 2.
        assertTrue(new File(folder, "maps/2/9101").isFile());

        tapAndConfirm(maps, "Delete all");
        UiTestSupport.await(() -> UiTestSupport.showsText(maps, "There are no maps on your device"));
        // The version folder itself stays and only its files are gone, so list() is not null.
        assertEquals(0, new File(folder, "maps/2").list().length);
    }

    private static void tapAndConfirm(Activity maps, String button) {
        UiTestSupport.findViewWithText(maps.getWindow().getDecorView(), button).performClick();
        // The confirmation dialog shows asynchronously, so its showing state is awaited before the
        // positive button is pressed.
        UiTestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
