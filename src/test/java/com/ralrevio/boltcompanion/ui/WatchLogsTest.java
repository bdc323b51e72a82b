package com.ralrevio.boltcompanion.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.support.ui.PhoneHost;
import com.ralrevio.support.ui.UiTestSupport;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.zip.ZipInputStream;

import app.http.HttpConnections;
import device.StandInDevice;
import server.ServerRule;

/**
 * The watch's logs, with the device stand-in as a watch and the user signed in: once the watch is
 * registered with the cloud, the log-sync debug broadcast pulls the watch's new log file, deletes
 * it on the watch, and the log goes up to the cloud under the watch's device id.
 */
@RunWith(PhoneHost.WithWatch.class)
public class WatchLogsTest {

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
    public void logSyncBroadcastPullsTheWatchsLogUpToTheCloud() throws Exception {
        String token = rule.server().addUser("lo@example.com", "pw", "Lo", "Gs").optString("token");
        PhoneHost.start();
        BCMainActivity main = CloudDevicesSyncTest.signedIn("lo@example.com", "pw");
        DevicePairingTest.assertShowsConnectedDevice(main, DevicePairingTest.pairFromList(main));
        UiTestSupport.await(() -> CloudDevicesSyncTest.fromCloud(token, "devices").length() > 0);
        int deviceId = CloudDevicesSyncTest.fromCloud(token, "devices").getJSONObject(0).getInt("id");

        // a log written on the watch once the connection's syncs are done
        File log = new File(watchFiles, "logs/2026_12_01_120000.log");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "watch log line".getBytes(StandardCharsets.UTF_8));
        main.sendBroadcast(new Intent("com.ralrevio.boltcompanion.service.BCSensorManager.START_RNNR_LOG_SYNC"));
        UiTestSupport.await(() -> !log.exists());

        String logs = "devices/" + deviceId + "/application_logs";
        UiTestSupport.await(() -> CloudDevicesSyncTest.fromCloud(token, logs).length() > 0);
        JSONObject upload = CloudDevicesSyncTest.fromCloud(token, logs).getJSONObject(0);
        // the watch's version, its dash a space as the log's file name keeps it
        assertEquals("15 3000", upload.getString("device_version"));
        assertEquals("watch log line", UiTestSupport.onWorker(() -> {
            try (ZipInputStream zip = new ZipInputStream(HttpConnections.toServer(
                    new URL(upload.getJSONObject("file").getString("url").replace(" ", "%20"))).openStream())) {
                zip.getNextEntry();
                return new Scanner(zip, "UTF-8").useDelimiter("\\A").next();
            }
        }));
    }
}
