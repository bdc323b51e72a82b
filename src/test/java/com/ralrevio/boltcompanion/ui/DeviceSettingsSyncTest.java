package com.ralrevio.boltcompanion.ui;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.google.android.material.tabs.TabLayout;
import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.ui.PhoneHost;
import com.ralrevio.support.ui.UiTestSupport;
import com.ralrevio.support.ui.common.UIItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import app.bolt.transfer.BoltDeviceApi.DeviceSetting;
import app.bolt.transfer.BoltDeviceApi.ProfileField;
import device.StandInDevice;

/**
 * The settings on connect: the phone's profile reaches the device and the phone shows the
 * settings that the device holds, also one changed on the device while it was away.
 */
@RunWith(PhoneHost.WithDevice.class)
public class DeviceSettingsSyncTest {

    @Test
    public void settingsArePushedAndPulledOnConnect() {
        PhoneHost.start();
        StandInDevice device = StandInDevice.get();
        device.settings.put(DeviceSetting.INCLUDE_ZERO_IN_AVG_CADENCE, true);
        BCMainActivity main = Robolectric.buildActivity(BCMainActivity.class).setup().get();

        // the user's weight, typed on the profile tab
        ((TabLayout) main.findViewById(R.id.bc_ma_tab_layout)).getTabAt(2).select();
        UiTestSupport.await(() -> main.findViewById(R.id.uipfay_weight) != null);
        EditText weight = UiTestSupport.find(main.findViewById(R.id.uipfay_weight), EditText.class);
        weight.requestFocus();
        weight.setText("170");
        weight.clearFocus();

        DevicePairingTest.assertShowsConnectedDevice(main, DevicePairingTest.pairFromList(main));

        // pushed: 170 lb in hectograms
        UiTestSupport.await(() -> device.settings.get(ProfileField.WEIGHT_HG) != null);
        assertEquals(771, device.settings.get(ProfileField.WEIGHT_HG));
        // pulled: the settings tab shows the device's setting
        UiTestSupport.await(() -> main.findViewById(R.id.bc_stfe_include_zeros_avg_cadence) != null
                && Boolean.TRUE.equals(((UIItemView) main.findViewById(R.id.bc_stfe_include_zeros_avg_cadence)).getChecked()));

        // changed on the device while it was out of the phone's reach: the settings tab shows it once it is back
        device.goOutOfReach();
        UiTestSupport.await(() -> !device.hasConnection());
        device.settings.put(DeviceSetting.INCLUDE_ZERO_IN_AVG_CADENCE, false);
        device.comeBackIntoReach();
        UiTestSupport.await(() -> device.hasConnection() && main.findViewById(R.id.bc_stfe_include_zeros_avg_cadence) != null
                && Boolean.FALSE.equals(((UIItemView) main.findViewById(R.id.bc_stfe_include_zeros_avg_cadence)).getChecked()));
    }
}
