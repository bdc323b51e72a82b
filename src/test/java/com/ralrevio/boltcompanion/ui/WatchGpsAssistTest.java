package com.ralrevio.boltcompanion.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.ralrevio.support.share.ShareSiteClient;
import com.ralrevio.support.share.WahooCloudClient;
import com.ralrevio.support.ui.PhoneHost;
import com.ralrevio.support.ui.UiTestSupport;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.cloud.CloudId;
import device.StandInDevice;
import server.ServerRule;

/**
 * GPS assistance for the watch, with the device stand-in as a watch: the device debug broadcasts
 * for position assistance and the satellite orbit (EPO) file fetch the files from the replacement
 * server and push them to the watch, whose expired orbit file is deleted.
 */
@RunWith(PhoneHost.WithWatch.class)
public class WatchGpsAssistTest {

    /**
     * Both broadcast actions are this prefix plus a command name.
     */
    private static final String ACTION_PREFIX = "com.ralrevio.boltcompanion.service.BCSensorManager.";

    private static File watchFiles;

    @BeforeClass
    public static void start() throws Exception {
        ServerRule.start();
        watchFiles = Files.createTempDirectory("watch").toFile();
        System.setProperty(StandInDevice.FILES_SETTING, watchFiles.getPath());
    }

    @Rule
    public final ServerRule rule = new ServerRule();

    @Test
    public void assistAndOrbitFilesArePushedToTheWatch() throws Exception {
        byte[] assist = "position assistance".getBytes(StandardCharsets.UTF_8);
        byte[] orbit = "satellite orbits".getBytes(StandardCharsets.UTF_8);
        // Only its existence matters; the test checks that it is removed.
        File expired = new File(watchFiles, "epo/1/EPO_OLD.DAT");
        expired.getParentFile().mkdirs();
        Files.write(expired.toPath(), orbit);
        rule.putFile("files.fitcloud.example/gps_pa_files/sonylle.sfat", assist);
        rule.server().addUser("gus@example.com", "pw", "Gus", "Ra");
        DeviceListTest.connected();
        new WahooCloudClient(rule.app()).authorizeForEnvironment("gus@example.com", "pw", 0, new ShareSiteClient.BooleanCallback() {
            @Override
            public void onResult(boolean ok) {
            }
        });
        // The sign-in callback ignores its result, so a cloud id appearing is what ends the wait.
        UiTestSupport.await(() -> CloudId.getCurrent() != null);
        // The orbit file is registered after sign-in completes, still before the broadcasts ask
        // for it.
        rule.putFile("updates.example/epo/EPO.DAT", orbit);

        // The two broadcasts go out back to back; the wait below does not depend on which finishes
        // first.
        rule.app().sendBroadcast(new Intent(ACTION_PREFIX + "SEND_POS_ASS"));
        rule.app().sendBroadcast(new Intent(ACTION_PREFIX + "SEND_EPO"));

        File assistOnWatch = new File(watchFiles, "gps_pos_assist/v1/sonylle.sfat");
        File orbitOnWatch = new File(watchFiles, "epo/1/EPO.DAT");
        // One wait covers all three outcomes; the asserts after it restate them with clear
        // messages.
        UiTestSupport.await(() -> assistOnWatch.isFile() && orbitOnWatch.isFile() && !expired.exists());
        assertArrayEquals(assist, Files.readAllBytes(assistOnWatch.toPath()));
        assertArrayEquals(orbit, Files.readAllBytes(orbitOnWatch.toPath()));
        assertFalse(expired.exists());
    }
}
