package com.ralrevio.boltcompanion.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;

import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.ui.leds.BCLedsSoundActivity;
import com.ralrevio.support.ui.PhoneHost;
import com.ralrevio.support.ui.UiTestSupport;
import com.ralrevio.support.ui.common.UIItemView;

import org.junit.Test;
import org.junit.runner.RunWith;

import app.bolt.transfer.BoltDeviceApi.DeviceSetting;
import device.StandInDevice;

/** The bike computer's LEDs and sounds screen, opened from its settings tab, with the device stand-in. */
@RunWith(PhoneHost.WithDevice.class)
public class LedsSoundTest {

    @Test
    public void ledModeAndSoundReachTheDeviceAndStayWhenReopened() {
        BCMainActivity main = DeviceListTest.connected();
        BCLedsSoundActivity leds = DeviceListTest.open(main, R.id.bc_stfe_leds_sound, BCLedsSoundActivity.class);
        UIItemView sound = leds.findViewById(R.id.bc_blsf_sounds_turn_by_turn);
        boolean soundOn = !sound.getChecked();
        leds.findViewById(R.id.bc_blsf_radio_speed).performClick();
        sound.performClick();
        StandInDevice device = StandInDevice.get();
        UiTestSupport.await(() -> Integer.valueOf(1).equals(device.settings.get(DeviceSetting.LED_MODE))
                && Boolean.valueOf(soundOn).equals(device.settings.get(DeviceSetting.BUZZ_NAV)));
        leds.finish();

        BCLedsSoundActivity again = DeviceListTest.open(main, R.id.bc_stfe_leds_sound, BCLedsSoundActivity.class);
        assertTrue(((RadioButton) again.findViewById(R.id.bc_blsf_radio_speed)).isChecked());
        assertEquals(soundOn, ((UIItemView) again.findViewById(R.id.bc_blsf_sounds_turn_by_turn)).getChecked());
    }
}
