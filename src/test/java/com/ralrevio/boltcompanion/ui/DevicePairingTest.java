package com.ralrevio.boltcompanion.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.ui.PhoneHost;
import com.ralrevio.support.ui.UiTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import app.bolt.transfer.BoltDeviceApi.DeviceSetting;
import device.StandInDevice;

/**
 * Pairing from the settings tab with the device stand-in, from the list of devices found: the
 * device is connected and the settings tab shows its screen.
 */
@RunWith(PhoneHost.WithDevice.class)
public class DevicePairingTest {

    @Test
    public void pairingFromTheListConnectsTheDevice() {
        PhoneHost.start();
        BCMainActivity main = Robolectric.buildActivity(BCMainActivity.class).setup().get();
        BCQrScanActivity scan = pairFromList(main);

        assertShowsConnectedDevice(main, scan);
    }

    /** Pairs the device as a user does from the settings tab's list of devices found. */
    static BCQrScanActivity pairFromList(BCMainActivity main) {
        BCQrScanActivity scan = openPairing(main);
        shadowOf(scan).clickMenuItem(R.id.bc_show_pair_elemnt_bottom_sheet_fragment);
        UiTestSupport.await(() -> ShadowDialog.getLatestDialog() != null);
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        String name = StandInDevice.get().getName();
        UiTestSupport.await(() -> UiTestSupport.findViewWithText(sheet, name) != null);
        ((View) UiTestSupport.findViewWithText(sheet, name).getParent()).performClick();
        return scan;
    }

    /** Taps the settings tab's pair button and opens the pairing screen it starts. */
    static BCQrScanActivity openPairing(BCMainActivity main) {
        TabLayout tabs = main.findViewById(R.id.bc_ma_tab_layout);
        tabs.getTabAt(3).select();
        UiTestSupport.await(() -> main.findViewById(R.id.bcstfnp_pair) != null);
        main.findViewById(R.id.bcstfnp_pair).performClick();
        Intent next;
        do {
            next = shadowOf(main).getNextStartedActivity();
        } while (!next.getComponent().getClassName().equals(BCQrScanActivity.class.getName()));
        return Robolectric.buildActivity(BCQrScanActivity.class, next).setup().get();
    }

    static void assertShowsConnectedDevice(BCMainActivity main, BCQrScanActivity scan) {
        UiTestSupport.await(() -> scan.isFinishing() && main.findViewById(R.id.bc_stfh_connection_state) != null
                && ((TextView) main.findViewById(R.id.bc_stfh_connection_state)).getText().toString().equals("Connected"));
        // the battery row shows the level that the device reports
        String battery = StandInDevice.get().settings.get(DeviceSetting.BOLT_BATTERY) + "%";
        UiTestSupport.await(() -> ((TextView) main.findViewById(R.id.bc_stfh_txt_battery_state)).getText().toString().equals(battery));
        assertTrue(StandInDevice.get().hasConnection());
        String shortName = StandInDevice.get().getName().substring(0, StandInDevice.get().getName().length() - 2);
        assertEquals(shortName, ((TextView) main.findViewById(R.id.bc_stfh_elemnt_name)).getText().toString());
    }
}
