package com.ralrevio.boltcompanion.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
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

    /**
     * Starts the app, pairs the stand-in by its advertised name (the app's pairing broadcast) and
     * waits on the settings tab until it shows the connected device.
     */
    static BCMainActivity connected() {
        Application app = PhoneHost.start();
        BCMainActivity main = Robolectric.buildActivity(BCMainActivity.class).setup().get();
        app.sendBroadcast(new Intent("com.ralrevio.support.stdsensors.StdSensorManager.PAIR_BTLE_ADV_NAME")
                .putExtra("btle_adv_name", StandInDevice.get().getName()));
        ((TabLayout) main.findViewById(R.id.bc_ma_tab_layout)).getTabAt(3).select();
        UiTestSupport.await(() -> main.findViewById(R.id.bc_stfh_connection_state) != null
                && "Connected".contentEquals(((TextView) main.findViewById(R.id.bc_stfh_connection_state)).getText()));
        return main;
    }
}
