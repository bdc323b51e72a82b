package com.ralrevio.boltcompanion.ui;

import static org.junit.Assert.assertTrue;

import com.garmin.fit.Mesg;
import com.garmin.fit.SessionMesg;
import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.crux.fit.CruxFitTestFiles;
import com.ralrevio.support.ui.PhoneHost;
import com.ralrevio.support.ui.UiTestSupport;
import com.ralrevio.support.ui.workouthistory.UIWorkoutDetailsActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import device.StandInDevice;

/**
 * A ride brought in from a bike computer shows in its details the values that the device computed
 * and wrote in its file (the power metrics, calories and cadence of its session) and its laps.
 */
@RunWith(PhoneHost.WithDevice.class)
// A tall screen keeps every row of the details laid out.
@Config(qualifiers = "w400dp-h2000dp")
public class DeviceWorkoutDetailsTest {

    private static File folder;

    @BeforeClass
    public static void deviceFolder() throws IOException {
        folder = Files.createTempDirectory("device-files").toFile();
        System.setProperty(StandInDevice.FILES_SETTING, folder.getPath());
    }

    @Test
    public void aRideFromTheDeviceShowsItsComputedValuesInItsDetails() {
        PhoneHost.start();
        BCMainActivity main = Robolectric.buildActivity(BCMainActivity.class).setup().get();
        String name = StandInDevice.get().getName();
        File exports = new File(folder, "sdcard/exports");
        assertTrue(exports.mkdirs());
        // As a device writes it: each lap's message at the lap's end, the computed values on the session.
        List<Mesg> ride = CruxFitTestFiles.ride();
        ride.add(603, ride.remove(ride.size() - 3));
        SessionMesg session = (SessionMesg) ride.get(ride.size() - 1);
        session.setTrainingStressScore(36f);
        session.setIntensityFactor(1.07f);
        session.setNormalizedPower(214);
        session.setTotalCalories(226);
        session.setAvgCadence((short) 90);
        CruxFitTestFiles.write(new File(exports, "2021-06-01-080000-" + name.substring(0, name.length() - 2) + "-1-0.fit"), ride);

        DevicePairingTest.assertShowsConnectedDevice(main, DevicePairingTest.pairFromList(main));
        UIWorkoutDetailsActivity details = UiTestSupport.openFromHistory(main, "Road biking");
        String lapHeader = details.getString(R.string.history_lap_lap).toUpperCase();
        UiTestSupport.await(() -> UiTestSupport.texts(details).contains(lapHeader));
        List<String> texts = UiTestSupport.texts(details);
        assertTrue(texts.toString(), Collections.indexOfSubList(texts, List.of("TSS", "36", "IF", "1.07", "NP", "214")) >= 0);
        assertTrue(Collections.indexOfSubList(texts, List.of("VI", "1.07", "Lap calories", "226")) >= 0);
        assertTrue(Collections.indexOfSubList(texts, List.of("Lap average", "90", "rpm")) >= 0);
    }
}
