package com.ralrevio.boltcompanion.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.PrimaryBoltManager;
import com.ralrevio.boltcompanion.ui.wifi.BCWifiActivity;
import com.ralrevio.boltcompanion.ui.wifi.WifiItemView;
import com.ralrevio.support.ui.PhoneHost;
import com.ralrevio.support.ui.UiTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.ble.queue.adapter.CharacteristicTypes;
import app.bolt.transfer.BoltWorkoutControl.WorkoutState;
import app.bolt.transfer.WifiControl.WifiSecurity;
import device.StandInDevice;
import device.WifiAnswer;

/**
 * The device's Wi-Fi from the settings tab: the scan lists the networks the device holds, a
 * listed network is joined with its password, a hidden one is added by name and forgotten; while
 * a ride runs on the device, the row tells that Wi-Fi can't be set.
 */
@RunWith(PhoneHost.WithDevice.class)
public class DeviceWifiTest {

    @Test
    public void networksAreListedJoinedAndForgotten() {
        PhoneHost.start();
        WifiAnswer wifi = StandInDevice.get().wifi;
        WifiAnswer.Network home = wifi.add("Home", WifiSecurity.WPA, 200);
        wifi.add("Cafe", WifiSecurity.OPEN, 90);
        BCMainActivity main = Robolectric.buildActivity(BCMainActivity.class).setup().get();
        DevicePairingTest.assertShowsConnectedDevice(main, DevicePairingTest.pairFromList(main));

        BCWifiActivity screen = openWifi(main);
        UiTestSupport.await(() -> UiTestSupport.showsText(screen, "Home") && UiTestSupport.showsText(screen, "Cafe"));

        // join Home with its password
        tap(screen, "Home");
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        details.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        UiTestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != details);
        AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        UiTestSupport.find(password.getWindow().getDecorView(), EditText.class).setText("secret");
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        UiTestSupport.await(() -> home.connected && rowOf(screen, "Home").findViewById(R.id.bc_wi_icon).getVisibility() == View.VISIBLE);
        assertEquals("secret", home.password);

        // add a hidden network by name
        UiTestSupport.findViewWithText(screen.getWindow().getDecorView(), "Add network").performClick();
        UiTestSupport.await(() -> screen.findViewById(R.id.bc_wanf_join) != null);
        ((EditText) screen.findViewById(R.id.bc_wanf_name)).setText("Attic");
        ((EditText) screen.findViewById(R.id.bc_wanf_password)).setText("hidden1");
        screen.findViewById(R.id.bc_wanf_join).performClick();
        UiTestSupport.await(() -> screen.isFinishing() && wifi.networks.size() == 3 && wifi.networks.get(2).connected);
        assertEquals("hidden1", wifi.networks.get(2).password);
        assertFalse(home.connected);

        // the screen opened again lists the networks already scanned before the device answers it
        // (the device keeps silent here, once what it sent before has landed)
        StandInDevice.get().on(CharacteristicTypes.BWIFI, (device, request) -> { });
        long settled = System.currentTimeMillis() + 2000;
        UiTestSupport.await(() -> System.currentTimeMillis() > settled);
        BCWifiActivity again = openWifi(main);
        assertTrue(UiTestSupport.showsText(again, "Home"));
        StandInDevice.get().on(CharacteristicTypes.BWIFI, wifi);

        // the hidden network is listed as saved, and forgotten
        UiTestSupport.await(() -> UiTestSupport.showsText(again, "Attic"));
        tap(again, "Attic");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        UiTestSupport.await(() -> wifi.networks.size() == 2);

        // while a ride runs on the device, the row tells that Wi-Fi can't be set, and opens no screen
        StandInDevice.get().ride(WorkoutState.ACTIVE);
        UiTestSupport.await(() -> PrimaryBoltManager.getInstance().getPrimaryBolt(true).getTransferToken() != null);
        Dialog before = ShadowDialog.getLatestDialog();
        main.findViewById(R.id.bc_stfe_wifi_network).performClick();
        UiTestSupport.await(() -> ShadowDialog.getLatestDialog() != before);
        View blocked = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(UiTestSupport.findViewWithText(blocked, main.getString(R.string.Cannot_configure_WiFi_while_tracking_a_ride)));
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertNotEquals(BCWifiActivity.class.getName(), next.getComponent().getClassName());
        }
    }

    /** Taps the settings tab's Wi-Fi row and opens the screen it starts. */
    private static BCWifiActivity openWifi(BCMainActivity main) {
        main.findViewById(R.id.bc_stfe_wifi_network).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        return UiTestSupport.launch(BCWifiActivity.class, next);
    }

    private static View rowOf(BCWifiActivity screen, String ssid) {
        return UiTestSupport.enclosing(UiTestSupport.findViewWithText(screen.getWindow().getDecorView(), ssid),
                WifiItemView.class);
    }

    private static void tap(BCWifiActivity screen, String ssid) {
        rowOf(screen, ssid).performClick();
    }
}
