package com.ralrevio.boltcompanion.ui.settingstab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.ui.DevicePairingTest;
import com.ralrevio.support.ui.PhoneHost;
import com.ralrevio.support.ui.UiTestSupport;
import com.ralrevio.support.ui.cloud.UICloudActivity;
import com.ralrevio.support.ui.common.UIItemView;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.time.Duration;

import device.StandInDevice;
import server.ServerRule;

/**
 * Live tracking with a bike computer: signed in, the user turns it on on the device's settings
 * (the phone first lets the app run in the background); the riders tracking nearby reach the
 * device, and a ride that goes live gets its live-track link.
 */
@RunWith(PhoneHost.WithDevice.class)
public class LiveTrackTest {

    /**
     * The server is started once for the class; the rule field below gives each test its own
     * handle through rule.server().
     */
    @BeforeClass
    public static void startServer() throws Exception {
        ServerRule.start();
    }

    @Rule
    public final ServerRule rule = new ServerRule();

    @Test
    public void liveTrackingSendsNearbyRidersAndAutoPostsTheRide() throws Exception {
        JSONObject liv = rule.server().addUser("liv@example.com", "pw", "Liv", "Moe");
        // The second user's track sits at 47.01, 8.01, 0.01 degree north and east of the phone's
        // 47.0, 8.0, roughly a kilometre and a half away, so it counts as nearby.
        rule.server().startLiveTrack(rule.server().addUser("ben@example.com", "pw", "Ben", "Ross").getInt("id"), 47.01, 8.01);
        Application app = PhoneHost.start();
        Location here = new Location(LocationManager.PASSIVE_PROVIDER);
        here.setLatitude(47.0);
        here.setLongitude(8.0);
        // A Location's time is 0 unless set, so the fix is stamped with the current time.
        here.setTime(System.currentTimeMillis());
        // Robolectric's LocationManager shadow now returns this fix as the passive provider's last
        // known location.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, here);
        BCMainActivity main = Robolectric.buildActivity(BCMainActivity.class).setup().get();
        // StandInDevice.get() is read only after pairing has been shown as connected.
        DevicePairingTest.assertShowsConnectedDevice(main, DevicePairingTest.pairFromList(main));
        StandInDevice device = StandInDevice.get();

        UiTestSupport.findViewWithText(main.getWindow().getDecorView(), "Log in").performClick();
        // The login activity is not started by Robolectric on its own; its intent is taken from
        // the activities main started and launched by hand.
        UICloudActivity login = UiTestSupport.launch(UICloudActivity.class, UiTestSupport.nextStarted(main, UICloudActivity.class));
        ((EditText) login.findViewById(R.id.ui_clif_email)).setText("liv@example.com");
        ((EditText) login.findViewById(R.id.ui_clif_password)).setText("pw");
        login.findViewById(R.id.ui_clif_login).performClick();
        // The login screen finishing is the signal that sign-in is complete before live tracking
        // is touched.
        UiTestSupport.await(login::isFinishing);

        View liveTrack = main.findViewById(R.id.bc_stfe_livetrack);
        liveTrack.performClick();
        // getNextStartedActivity removes the request from the queue of started activities, so it
        // is checked exactly once.
        Intent ask = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, ask.getAction());
        // Without this exemption the second click would presumably ask again instead of turning
        // tracking on.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        liveTrack.performClick();
        assertTrue(((UIItemView) liveTrack).getChecked());

        // The rider's name reaches the device shortened to first name and surname initial, as
        // given to addUser above.
        UiTestSupport.await(() -> device.settings.containsValue("Ben R"));

        device.press(0);
        // the ride is saved every 20 s, and posted once it is
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // The user's id is read once, outside the polling lambda.
        int livId = liv.getInt("id");
        UiTestSupport.await(() -> rule.server().getLiveTrackLinks(livId).length() > 0);
    }
}
