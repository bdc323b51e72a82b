package com.ralrevio.boltcompanion.ui;

import static org.junit.Assert.assertFalse;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.boltcompanion.service.RnnrLogsProcessor;
import com.ralrevio.support.ui.UiTestSupport;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import device.StandInDevice;

/**
 * The watch's logs, with the device stand-in as a watch: the log sync (on connect, or asked by
 * its debug broadcast) pulls the watch's log file and deletes it on the watch.
 */
@RunWith(SportProfilesTest.WithWatch.class)
public class WatchLogsTest {

    private static File watchFiles;

    @BeforeClass
    public static void start() throws Exception {
        watchFiles = Files.createTempDirectory("watch").toFile();
        System.setProperty(StandInDevice.FILES_SETTING, watchFiles.getPath());
    }

    @Test
    public void logSyncPullsTheWatchsLogs() throws Exception {
        File log = new File(watchFiles, "logs/2026_12_01_120000.log");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "watch log line".getBytes(StandardCharsets.UTF_8));
        List<Integer> results = new ArrayList<>();
        RnnrLogsProcessor.SyncBroadcastReceiver syncs = new RnnrLogsProcessor.SyncBroadcastReceiver() {
            @Override
            protected void onSyncComplete(@NonNull String boltId, int syncType, int syncResult) {
                results.add(syncResult);
            }
        };
        syncs.attach(RuntimeEnvironment.getApplication());
        BCMainActivity main = DeviceListTest.connected();

        // asked again while a sync of the connection still runs
        long[] next = {0};
        UiTestSupport.await(() -> {
            if (System.currentTimeMillis() > next[0]) {
                main.sendBroadcast(new Intent("com.ralrevio.boltcompanion.service.BCSensorManager.START_RNNR_LOG_SYNC"));
                next[0] = System.currentTimeMillis() + 5000;
            }
            return !log.exists();
        });
        UiTestSupport.await(() -> results.contains(14));
        assertFalse(log.exists());
    }
}
