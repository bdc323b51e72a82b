package com.ralrevio.boltcompanion.ui;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.crux.fit.CruxFitTestFiles;
import com.ralrevio.support.ui.PhoneHost;
import com.ralrevio.support.ui.UiTestSupport;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import app.ble.queue.adapter.CharacteristicTypes;
import app.config2.FileManager;
import device.StandInDevice;

/**
 * The debug broadcasts for workouts: once the sync on connect is over, a workout sync brings the
 * device's new ride into History, and a resync drops the phone's copies and fetches them from the
 * device again.
 */
@RunWith(PhoneHost.WithDevice.class)
public class DeviceSyncBroadcastsTest {

    private static final String ACTION_PREFIX = "com.ralrevio.boltcompanion.service.BCSensorManager.";

    private static File folder;

    @BeforeClass
    public static void deviceFolder() throws IOException {
        folder = Files.createTempDirectory("device-files").toFile();
        System.setProperty(StandInDevice.FILES_SETTING, folder.getPath());
    }

    @Test
    public void workoutSyncAndResyncFetchTheDevicesRides() {
        PhoneHost.start();
        BCMainActivity main = Robolectric.buildActivity(BCMainActivity.class).setup().get();
        String name = StandInDevice.get().getName();
        String token = name.substring(0, name.length() - 2);
        File exports = new File(folder, "sdcard/exports");
        assertTrue(exports.mkdirs());

        // a ride on the device when it is paired: the sync on connect brings it in, and the rider waits for it
        CruxFitTestFiles.write(new File(exports, "2021-06-01-080000-" + token + "-1-0.fit"), CruxFitTestFiles.ride());
        DevicePairingTest.assertShowsConnectedDevice(main, DevicePairingTest.pairFromList(main));
        UiTestSupport.showHistory(main);
        UiTestSupport.await(() -> UiTestSupport.showsText(main, "1 Workout") && UiTestSupport.showsText(main, "Road biking"));

        // the next ride comes in by the workout sync
        String ride = "2021-06-02-080000-" + token + "-2-0.fit";
        CruxFitTestFiles.write(new File(exports, ride), CruxFitTestFiles.ride());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ACTION_PREFIX + "SYNC_WORKOUTS"));
        UiTestSupport.await(() -> UiTestSupport.showsText(main, "2 Workouts"));

        // the resync fetches both from the device again
        long before = pulls();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ACTION_PREFIX + "RESYNC_WORKOUTS"));
        UiTestSupport.await(() -> pulls() >= before + 2);
        UiTestSupport.await(() -> new File(FileManager.getInstance().getFitDir(), ride).isFile());
        UiTestSupport.await(() -> UiTestSupport.showsText(main, "2 Workouts"));
    }

    /** The file transfers that the device was asked to start (each the last part of its request). */
    private static long pulls() {
        return StandInDevice.get().sent(CharacteristicTypes.BFILE).stream().filter(b -> b[0] == 7).count();
    }
}
