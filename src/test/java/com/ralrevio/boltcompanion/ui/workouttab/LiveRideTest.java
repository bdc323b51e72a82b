package com.ralrevio.boltcompanion.ui.workouttab;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.ui.DevicePairingTest;
import com.ralrevio.support.map.StdMapView;
import com.ralrevio.support.ui.PhoneHost;
import com.ralrevio.support.ui.UiTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import device.StandInDevice;

/**
 * A ride that the phone records for the mini: started on the mini, the workout tab shows it live
 * with its cards and map, the distance from the phone's speed sensor (simulated, decoded by the
 * Java core) among them; once the mini is out of reach the tab offers to end the ride, and ends
 * it.
 */
@RunWith(PhoneHost.WithMini.class)
public class LiveRideTest {

    @Test
    public void rideStartedOnTheMiniShowsLiveAndEndsOnThePhone() {
        PhoneHost.start();
        BCMainActivity main = Robolectric.buildActivity(BCMainActivity.class).setup().get();
        main.sendBroadcast(new Intent("com.ralrevio.support.stdsensors.StdDiscoveryManager.ENABLE_SIM"));
        main.sendBroadcast(new Intent("com.ralrevio.support.stdsensors.StdSensorManager.PAIR_SIM").putExtra("cp", "SPD_CAD_CRUX"));
        DevicePairingTest.pairFromList(main);
        StandInDevice mini = StandInDevice.get();
        UiTestSupport.await(mini::hasConnection);
        ((TabLayout) main.findViewById(R.id.bc_ma_tab_layout)).getTabAt(0).select();
        UiTestSupport.await(() -> UiTestSupport.showsText(main, main.getString(R.string.workout_tab_Press_start_button_on_ELEMNT)));

        mini.press(0);
        UiTestSupport.await(() -> UiTestSupport.showsText(main, main.getString(R.string.Share_Live_Track_link)));
        assertNotNull(UiTestSupport.find(main.getWindow().getDecorView(), StdMapView.class));
        // the ride's samples reach its file 20 s after they are taken; the app saves the ride every 20 s
        long written = System.currentTimeMillis() + 21000;
        UiTestSupport.await(() -> System.currentTimeMillis() > written);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        UiTestSupport.await(() -> UiTestSupport.showsText(main, "Total time"));
        List<String> cards = UiTestSupport.texts(main);
        assertNotEquals("0.00", cards.get(cards.indexOf("Distance") + 1));

        // a lap on the mini: the app sends the mini the lap's summary page, which fails the main thread if it can't
        mini.press(1);

        mini.goOutOfReach();
        String endRide = main.getString(R.string.End_ride);
        UiTestSupport.await(() -> UiTestSupport.showsText(main, endRide));
        UiTestSupport.findViewWithText(main.getWindow().getDecorView(), endRide).performClick();
        UiTestSupport.await(() -> ShadowDialog.getLatestDialog() != null);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        UiTestSupport.findViewWithText(dialog, main.getString(R.string.YES)).performClick();
        UiTestSupport.await(() -> !UiTestSupport.showsText(main, endRide));
        assertFalse(UiTestSupport.showsText(main, "Total time"));
    }
}
