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
import org.robolectric.Robolectric;

import app.bolt.transfer.BoltDeviceApi.DeviceSetting;
import app.sensor.model.DeviceType;
import device.StandInDevice;

/**
 * The bike computer's LEDs and sounds screen, opened from its settings tab, with the device stand-in
 * (which reports a radar, so the screen offers Radar settings).
 */
@RunWith(PhoneHost.WithDevice.class)
public class LedsSoundTest {

    @Test
    public void ledModeAndSoundReachTheDeviceAndStayWhenReopened() {
        PhoneHost.start();
        StandInDevice device = StandInDevice.get();
        // The radar is marked paired before the app is built, so the device reports it from the
        // first connection.
        device.remoteSensors.add(31, DeviceType.GENERIC_BIKE_RADAR).paired = true;
        BCMainActivity main = Robolectric.buildActivity(BCMainActivity.class).setup().get();
        DevicePairingTest.assertShowsConnectedDevice(main, DevicePairingTest.pairFromList(main));
        BCLedsSoundActivity leds = DeviceListTest.open(main, R.id.bc_stfe_leds_sound, BCLedsSoundActivity.class);
        UIItemView sound = leds.findViewById(R.id.bc_blsf_sounds_turn_by_turn);
        // The expected sound is the opposite of what the switch shows now, so the test holds
        // whichever way the screen opens: a switch shown off means BUZZ_NAV should become true
        // after one click.
        boolean soundOn = !sound.getChecked();
        leds.findViewById(R.id.bc_blsf_radio_speed).performClick();
        sound.performClick();
        // The speed radio should arrive as LED_MODE 1. Both values are polled together because
        // each write reaches the device in its own time.
        UiTestSupport.await(() -> Integer.valueOf(1).equals(device.settings.get(DeviceSetting.LED_MODE))
                && Boolean.valueOf(soundOn).equals(device.settings.get(DeviceSetting.BUZZ_NAV)));

        // every switch keeps its state after Radar settings and back
        int[] rows = {R.id.bc_blsf_leds_workout_state, R.id.bc_blsf_leds_notification, R.id.bc_blsf_leds_turn_by_turn,
                R.id.bc_blsf_leds_strava, R.id.bc_blsf_leds_planned_workouts, R.id.bc_blsf_sounds_workout_state,
                R.id.bc_blsf_sounds_notification, R.id.bc_blsf_sounds_planned_workouts, R.id.bc_blsf_sounds_turn_by_turn};
        StringBuilder states = new StringBuilder();
        // Records the nine switches as one string such as "true false … ", so a single comparison
        // after coming back covers every row.
        for (int row : rows) states.append(((UIItemView) leds.findViewById(row)).getChecked()).append(' ');
        // Waits until the Radar settings row is shown, not just inflated, before tapping it.
        UiTestSupport.await(() -> leds.findViewById(R.id.bc_blsf_radar_settings).isShown());
        leds.findViewById(R.id.bc_blsf_radar_settings).performClick();
        UiTestSupport.await(() -> leds.findViewById(R.id.bc_ssras_alerts) != null);
        // Back leaves the radar view inside the same activity. The turn-by-turn sound row
        // reappearing marks the LEDs view as restored.
        leds.onBackPressed();
        UiTestSupport.await(() -> leds.findViewById(R.id.bc_blsf_sounds_turn_by_turn) != null);
        StringBuilder back = new StringBuilder();
        for (int row : rows) back.append(((UIItemView) leds.findViewById(row)).getChecked()).append(' ');
        assertEquals(states.toString(), back.toString());
        // The device must still hold the flipped sound after the radar visit.
        assertEquals(soundOn, device.settings.get(DeviceSetting.BUZZ_NAV));
        // Finishing makes the screen opened below a fresh activity, so its checks read the state
        // it loads anew.
        leds.finish();

        BCLedsSoundActivity again = DeviceListTest.open(main, R.id.bc_stfe_leds_sound, BCLedsSoundActivity.class);
        assertTrue(((RadioButton) again.findViewById(R.id.bc_blsf_radio_speed)).isChecked());
        assertEquals(soundOn, ((UIItemView) again.findViewById(R.id.bc_blsf_sounds_turn_by_turn)).getChecked());
    }
}
