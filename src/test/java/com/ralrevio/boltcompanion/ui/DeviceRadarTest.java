/*
 * Adds a paired radar to StandInDevice, pairs the app and opens the remote-sensors screen, then
 * picks the radar's alert settings from its dialog menu. It switches sounds and then alerts, and
 * after each change checks the radar configuration that the device stores. radarCfg decodes that
 * stored configuration on every poll, so each wait sees the device's latest state.
 */
package com.ralrevio.boltcompanion.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.CompoundButton;

import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.ui.sensors.BCRemoteSensorsActivity;
import com.ralrevio.crux.codecs.bolt.CruxBoltRadarCfg;
import com.ralrevio.support.ui.PhoneHost;
import com.ralrevio.support.ui.UiTestSupport;
import com.ralrevio.support.ui.sensor.UISensorItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import app.bolt.transfer.BoltDeviceApi.DeviceSetting;
import app.sensor.model.DeviceType;
import device.StandInDevice;

/**
 * Radar alerts, offered once the device reports a radar among its sensors: the alert settings
 * that are changed reach the device.
 */
@RunWith(PhoneHost.WithDevice.class)
public class DeviceRadarTest {

    @Test
    public void radarAlertsReachTheDevice() {
        PhoneHost.start();
        StandInDevice device = StandInDevice.get();
        // The radar is added and marked paired before the main activity is built, so the device
        // already reports it when the app connects.
        device.remoteSensors.add(31, DeviceType.GENERIC_BIKE_RADAR).paired = true;
        BCMainActivity main = Robolectric.buildActivity(BCMainActivity.class).setup().get();
        DevicePairingTest.assertShowsConnectedDevice(main, DevicePairingTest.pairFromList(main));

        main.findViewById(R.id.bc_stfe_set_up_sensors).performClick();
        // Takes the next started intent as the sensors screen.
        BCRemoteSensorsActivity screen = UiTestSupport.launch(BCRemoteSensorsActivity.class, shadowOf(main).getNextStartedActivity());
        UiTestSupport.await(() -> UiTestSupport.findViewWithText(screen.getWindow().getDecorView(), "Radar") != null);
        // The dialog that is current before the click is kept so that the wait below can tell when
        // the radar's menu dialog appears.
        Dialog before = ShadowDialog.getLatestDialog();
        UiTestSupport.enclosing(UiTestSupport.findViewWithText(screen.getWindow().getDecorView(), "Radar"), UISensorItemView.class).performClick();
        UiTestSupport.await(() -> ShadowDialog.getLatestDialog() != before);
        // The alert settings entry's text sits inside a clickable parent, so it is found in the
        // dialog's decor view and its parent is clicked.
        View menu = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((View) UiTestSupport.findViewWithText(menu, screen.getString(R.string.radar_Alert_settings)).getParent()).performClick();
        UiTestSupport.await(() -> screen.findViewById(R.id.bc_ssras_sounds) != null);

        // sounds on: the device keeps the alerts with sounds
        CompoundButton sounds = UiTestSupport.find(screen.findViewById(R.id.bc_ssras_sounds), CompoundButton.class);
        // The expected value is the opposite of the switch's current state, so the test holds
        // whichever default the screen starts with.
        boolean soundsOn = !sounds.isChecked();
        sounds.performClick();
        // The null check is polled too, because the configuration is absent until the device first
        // receives one.
        UiTestSupport.await(() -> radarCfg(device) != null && radarCfg(device).isAlertSoundsEnabled() == soundsOn);
        // Changing the sounds must leave the alerts enabled.
        assertTrue(radarCfg(device).isAlertsEnabled());

        // alerts off: the device keeps them off and the screen hides their settings
        UiTestSupport.find(screen.findViewById(R.id.bc_ssras_alerts), CompoundButton.class).performClick();
        // The configuration can't be null here, because the earlier wait already saw it.
        UiTestSupport.await(() -> !radarCfg(device).isAlertsEnabled());
        assertFalse(screen.findViewById(R.id.bc_ssras_sounds).isShown());
    }

    /**
     * Returns null when the setting is absent, isn't a byte array or fails to decode, so polling
     * callers treat all three cases alike.
     */
    private static CruxBoltRadarCfg radarCfg(StandInDevice device) {
        Object kept = device.settings.get(DeviceSetting.RADAR_CFG);
        if (!(kept instanceof byte[])) return null;
        CruxBoltRadarCfg cfg = new CruxBoltRadarCfg();
        return cfg.decode((byte[]) kept) ? cfg : null;
    }
}
