/*
 * Checks that choosing On for the backlight on the settings tab reaches the preferences bytes that
 * StandInDevice keeps. It also checks that a newly built main activity shows On again without
 * sending a different backlight value. backlightSent decodes the last stored preferences with
 * CruxBoltPrefs on each poll and reads the backlight setting from them, returning null when
 * nothing decodes.
 */
package com.ralrevio.boltcompanion.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.crux.product_specific.bolt.CruxBoltPrefs;
import com.ralrevio.crux.utility.CruxPrefs;
import com.ralrevio.support.ui.PhoneHost;
import com.ralrevio.support.ui.UiTestSupport;
import com.ralrevio.support.ui.common.UIItemDropdown;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import app.bolt.transfer.BoltDeviceApi.DeviceSetting;
import app.protocol.config.BoltCfgPacket;
import device.StandInDevice;

/** The bike computer's preferences on the settings tab, with the device stand-in. */
@RunWith(PhoneHost.WithDevice.class)
public class DevicePreferencesTest {

    @Test
    public void backlightOnReachesTheDeviceAndStaysWhenReopened() {
        // Starts from the main activity that DeviceListTest.connected() returns, whose backlight
        // dropdown must already be in the view tree for the lookup below.
        BCMainActivity main = DeviceListTest.connected();
        Spinner backlight = ((UIItemDropdown) main.findViewById(R.id.bc_stfe_backlight)).getSpinner();
        // the user picks On in the dropdown (Off, Time, On)
        backlight.setSelection(2);
        // Spinner index 2 is expected to reach the device as the value 0, and polling covers the
        // asynchronous write.
        UiTestSupport.await(() -> Integer.valueOf(0).equals(backlightSent()));

        // A second activity reads the preferences afresh, and tab 3 is the one that holds the
        // backlight dropdown.
        BCMainActivity again = Robolectric.buildActivity(BCMainActivity.class).setup().get();
        ((TabLayout) again.findViewById(R.id.bc_ma_tab_layout)).getTabAt(3).select();
        UiTestSupport.await(() -> again.findViewById(R.id.bc_stfe_backlight) != null);
        Spinner shown = ((UIItemDropdown) again.findViewById(R.id.bc_stfe_backlight)).getSpinner();
        // The spinner's selected view is only created after layout, so it is awaited before its
        // text is read.
        UiTestSupport.await(() -> shown.getSelectedView() != null);
        assertEquals("On", ((TextView) shown.getSelectedView()).getText().toString());
        // the refresh sent no other backlight
        Object last = backlightSent();
        // Null (nothing decoded) or 0 both pass, and any other value means the reopened screen
        // sent another backlight; the value itself is the failure message.
        assertTrue(String.valueOf(last), last == null || last.equals(0));
    }

    /** The backlight in the last preferences that the device got, or null when they held none. */
    private static Object backlightSent() {
        byte[] sent = (byte[]) StandInDevice.get().settings.get("prefs");
        CruxBoltPrefs prefs = new CruxBoltPrefs();
        // A decode that returns false is treated the same as no stored preferences.
        if (sent == null || !prefs.decode(sent)) return null;
        CruxPrefs app = prefs.getAppPrefs(65535);
        return app == null ? null : BoltCfgPacket.loadFromPrefs(app, DeviceSetting.BACKLIGHT);
    }
}
