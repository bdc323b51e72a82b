package com.ralrevio.boltcompanion.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.PowerManager;

import com.garmin.fit.Mesg;
import com.garmin.fit.RecordMesg;
import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.crux.fit.CruxFitFileData;
import com.ralrevio.crux.fit.CruxFitTestFiles;
import com.ralrevio.support.share.WahooCloudClient;
import com.ralrevio.support.ui.PhoneHost;
import com.ralrevio.support.ui.UiTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;

import app.bolt.transfer.BoltWorkoutControl.WorkoutState;
import app.cloud.CloudUser;
import app.config2.StdCfgManager;
import app.fit.session.WorkoutTransferStateManager;
import device.StandInDevice;
import server.ServerRule;

/**
 * A ride in progress on the bike computer is followed live: with live tracking on, each status
 * that the device reports while the ride's file grows brings a publish of its growth on the rider's channel,
 * and the ride's end a "completed" one.
 */
@RunWith(PhoneHost.WithDevice.class)
public class DeviceRideLiveTrackTest {

    private static File folder;

    @BeforeClass
    public static void startServer() throws Exception {
        ServerRule.start();
        folder = Files.createTempDirectory("device-files").toFile();
        System.setProperty(StandInDevice.FILES_SETTING, folder.getPath());
    }

    @Rule
    public final ServerRule rule = new ServerRule();

    @Test
    public void eachStatusReportOfARideInProgressPublishesItsGrowth() throws Exception {
        JSONObject liv = rule.server().addUser("liv@example.com", "pw", "Liv", "Moe");
        String channel = "/livetrack/" + liv.getString("livetrack_token");
        Application app = PhoneHost.start();
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        BCMainActivity main = Robolectric.buildActivity(BCMainActivity.class).setup().get();
        new WahooCloudClient(rule.app()).authorizeForEnvironment("liv@example.com", "pw", 0, ok -> assertTrue(ok));
        UiTestSupport.await(() -> CloudUser.current() != null);
        StdCfgManager.getInstance().setLiveTrackingEnabled(true);
        DevicePairingTest.assertShowsConnectedDevice(main, DevicePairingTest.pairFromList(main));
        StandInDevice device = StandInDevice.get();

        // the rider starts a ride: the device writes its file as it goes
        long startMs = System.currentTimeMillis() / 1000 * 1000;
        String name = device.getName();
        File exports = new File(folder, "sdcard/exports");
        assertTrue(exports.mkdirs());
        File ride = new File(exports, DateTimeFormatter.ofPattern("yyyy-MM-dd-HHmmss").withZone(ZoneOffset.UTC)
                .format(Instant.ofEpochMilli(startMs)) + "-" + name.substring(0, name.length() - 2) + "-1-0.fit");
        List<Mesg> mesgs = CruxFitTestFiles.ride((startMs - CruxFitFileData.FIT_EPOCH_MS) / 1000);
        // the rider starts, rides on (the device reports its status by itself), pauses and rides on again
        WorkoutState[] rider = {WorkoutState.ACTIVE, null, WorkoutState.PAUSED_USER, WorkoutState.ACTIVE};
        String[] states = {"in_progress", "in_progress", "paused", "in_progress"};
        for (int part = 0; part < rider.length; part++) {
            awaitNoTransfer();
            if (rider[part] != null) device.ride(rider[part]);
            CruxFitTestFiles.write(ride, mesgs.subList(0, 100 * (part + 1)));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            if (rider[part] == WorkoutState.PAUSED_USER) {
                // while paused the app builds no delta: the one left over from riding on is published paused
                String state = states[part];
                UiTestSupport.await(() -> lastData(channel).optString("workout_state").equals(state));
                continue;
            }
            // a publish (one a delta that the app builds every two seconds of real time while the file grows) carries
            // the ride's own last position so far and its state
            RecordMesg last = (RecordMesg) mesgs.get(100 * (part + 1) - 1);
            UiTestSupport.await(() -> Math.abs(lastData(channel).optDouble("lat") - last.getPositionLat() * 180.0 / 2147483648.0) < 1e-5);
            assertEquals(last.getPositionLong() * 180.0 / 2147483648.0, lastData(channel).getDouble("lon"), 1e-5);
            assertEquals(states[part], lastData(channel).getString("workout_state"));
        }

        // the rider ends the ride: the device closes its file, and the app posts the ride completed with a delta
        // left over, else once a minute of real time has passed with none (the looper's clock follows it meanwhile)
        awaitNoTransfer();
        CruxFitTestFiles.write(ride, mesgs);
        device.ride(WorkoutState.NONE);
        UiTestSupport.await(() -> lastData(channel).optString("workout_state").equals("completed"), 120000);
    }

    /** Waits until no pull runs, so that the device's file grows between two pulls. */
    private static void awaitNoTransfer() {
        UiTestSupport.await(() -> WorkoutTransferStateManager.getInstance().getRegisteredActiveProvider() == null);
    }

    /** What the last publish on the channel carries, nothing before the first. */
    private JSONObject lastData(String channel) {
        JSONArray published = rule.server().getPublished(channel);
        return published.length() == 0 ? new JSONObject() : published.optJSONObject(published.length() - 1).optJSONObject("data");
    }
}
