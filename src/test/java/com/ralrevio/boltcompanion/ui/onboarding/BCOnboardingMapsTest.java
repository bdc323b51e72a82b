package com.ralrevio.boltcompanion.ui.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.ui.DeviceMapsTest;
import com.ralrevio.support.ui.PhoneHost;
import com.ralrevio.support.ui.UiTestSupport;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

import app.bolt.transfer.WifiControl.WifiSecurity;
import device.StandInDevice;
import device.WifiAnswer;
import server.ServerRule;

/**
 * The maps step of the onboarding with the bike computer with Wi-Fi: with the phone's location
 * known, it lists the map packs near it, and the ticked one is downloaded to the device on Next.
 */
@RunWith(PhoneHost.WithDevice.class)
public class BCOnboardingMapsTest {

    /**
     * Set once for the class: the test looks inside it for the downloaded pack files, such as
     * maps/2/9101.
     */
    private static File folder;

    @BeforeClass
    public static void deviceAndMapServer() throws Exception {
        System.setProperty(StandInDevice.SETTING, "4");
        folder = Files.createTempDirectory("device-files").toFile();
        System.setProperty(StandInDevice.FILES_SETTING, folder.getPath());
        // Started once for the class; the per-test rule below then uses it.
        ServerRule.start();
        // one region of two packs of one zoom-8 tile each: the phone is on North shore's, about 45 km from South shore's
        DeviceMapsTest.putMapFile("{\"version\":2,\"tile_packs\":[{\"id\":9100,\"name\":\"Lakeland\",\"size\":3000000,\"sub_packs\":["
                + "{\"id\":9101,\"name\":\"North shore\",\"size\":1000000,\"tile_sets\":[{\"zoom\":8,\"tile_coordinates\":[[134,89]]}]},"
                + "{\"id\":9102,\"name\":\"South shore\",\"size\":2000000,\"tile_sets\":[{\"zoom\":8,\"tile_coordinates\":[[134,90]]}]}]}]}");
    }

    @Rule
    public final ServerRule rule = new ServerRule();

    @Test
    public void packsNearThePhoneAreListedAndTheTickedOneIsDownloaded() throws Exception {
        PhoneHost.start();
        // In the usual zoom-8 tile grid, longitude 8.5 gives x = floor(188.5 / 360 · 256) = 134
        // and latitude 47.5 gives y ≈ 89.5, floored to 89. That is North shore's tile [134,89].
        Location here = new Location(LocationManager.PASSIVE_PROVIDER);
        here.setLatitude(47.5);
        here.setLongitude(8.5);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, here);
        // throughFirmware signs in with exactly these credentials.
        rule.server().addUser("eve@example.com", "open sesame", "Eve", "Park");
        // This is the network that throughFirmware taps and waits on until it is connected.
        WifiAnswer.Network home = StandInDevice.get().wifi.add("Home", WifiSecurity.OPEN, 200);
        ActivityController<BCMainActivity> main = Robolectric.buildActivity(BCMainActivity.class).setup();
        BCOnboardingActivity onboarding = BCOnboardingActivityTest.skipIntro(BCOnboardingActivityTest.firstStart(main).intent);
        // Ends by skipping the firmware update, after which the maps step is expected.
        BCOnboardingWithDeviceTest.throughFirmware(onboarding, home);

        UiTestSupport.await(() -> BCOnboardingActivityTest.shows(onboarding, OnboardingFragmentType.MAPS, OnboardingMapsFragment.class)
                && UiTestSupport.showsText(onboarding, "North shore") && UiTestSupport.showsText(onboarding, "South shore"));
        // The progress view is hidden once the pack list is shown.
        assertEquals(View.GONE, onboarding.findViewById(R.id.bc_obmaps_progress).getVisibility());
        // The text's parent is the pack's row, which holds the tick control.
        View row = (View) UiTestSupport.findViewWithText(onboarding.getWindow().getDecorView(), "North shore").getParent();
        row.findViewById(R.id.uii_ac_action).performClick();
        onboarding.findViewById(R.id.bc_obmaps_next).performClick();
        // The path joins the map list's version, 2, with the pack id, 9101.
        UiTestSupport.await(() -> new File(folder, "maps/2/9101").isFile()
                && BCOnboardingActivityTest.shows(onboarding, OnboardingFragmentType.TOUR, BoltTourFragment.class));
        // The unticked South shore pack, id 9102, must not be fetched.
        assertFalse(new File(folder, "maps/2/9102").exists());
    }
}
