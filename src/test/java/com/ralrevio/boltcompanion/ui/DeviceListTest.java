package com.ralrevio.boltcompanion.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;

import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.PrimaryBoltManager;
import com.ralrevio.support.ui.PhoneHost;
import com.ralrevio.support.ui.UiTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import device.StandInDevice;

/** The device list, opened from the connected device's settings tab, with the device stand-in. */
@RunWith(PhoneHost.WithDevice.class)
public class DeviceListTest {

    @Test
    public void connectedDeviceIsSelectedAndUnpaired() {
        BCMainActivity main = connected();
        String shortName = StandInDevice.get().getName().substring(0, StandInDevice.get().getName().length() - 2);

        BCBoltListActivity list = openList(main);
        RadioButton select = list.findViewById(R.id.bcbdv_select_device_button);
        UiTestSupport.await(() -> select.getVisibility() == View.VISIBLE && select.isChecked());
        select.performClick();
        assertTrue(list.isFinishing());
        assertTrue(PrimaryBoltManager.getInstance().getPrimaryBolt(true).getShortName().equals(shortName));

        BCBoltListActivity edit = openList(main);
        shadowOf(edit).clickMenuItem(R.id.bc_bdf_edit);
        View forget = edit.findViewById(R.id.bcbdv_forget_device_button);
        UiTestSupport.await(() -> forget.getVisibility() == View.VISIBLE);
        forget.performClick();
        UiTestSupport.findViewWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Unpair").performClick();
        UiTestSupport.await(() -> !StandInDevice.get().isConnected() && !UiTestSupport.showsText(edit, shortName));
        edit.finish();
        UiTestSupport.await(() -> main.findViewById(R.id.bcstfnp_pair) != null);
        assertFalse(UiTestSupport.showsText(main, shortName));
    }

    private static BCBoltListActivity openList(BCMainActivity main) {
        UiTestSupport.findViewWithText(main.getWindow().getDecorView(), "Devices").performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        while (!next.getComponent().getClassName().equals(BCBoltListActivity.class.getName())) {
            next = shadowOf(main).getNextStartedActivity();
        }
        BCBoltListActivity list = UiTestSupport.launch(BCBoltListActivity.class, next);
        assertNotNull(list.findViewById(R.id.bcbdv_select_device_button));
        return list;
    }

    /** Starts the app and pairs the stand-in from the settings tab's list, as a user does. */
    static BCMainActivity connected() {
        PhoneHost.start();
        BCMainActivity main = Robolectric.buildActivity(BCMainActivity.class).setup().get();
        DevicePairingTest.assertShowsConnectedDevice(main, DevicePairingTest.pairFromList(main));
        return main;
    }
}
