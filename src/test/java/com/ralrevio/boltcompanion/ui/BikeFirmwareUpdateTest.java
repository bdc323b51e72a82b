package com.ralrevio.boltcompanion.ui;

import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.Switch;

import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BoltConfigManager;
import com.ralrevio.crux.codecs.bolt.CruxBoltUpgradeAction;
import com.ralrevio.crux.codecs.bolt.CruxBoltUpgradeState;
import com.ralrevio.crux.product_specific.bolt.CruxBoltPrefs;
import com.ralrevio.support.ui.PhoneHost;
import com.ralrevio.support.ui.UiTestSupport;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;

import app.bolt.transfer.BoltDeviceApi.DeviceSetting;
import app.bolt.transfer.WifiControl.WifiSecurity;
import app.protocol.config.BoltCfgPacket;
import device.StandInDevice;
import server.ServerRule;

/**
 * The bike computer's firmware update from its settings tab, with the device stand-in and the
 * replacement server's version files: the device's version row offers the newer firmware;
 * installing it asks for the device's Wi-Fi while the device knows no network, and then has the
 * device download it; the auto-update switch reaches the device.
 */
@RunWith(PhoneHost.WithDevice.class)
public class BikeFirmwareUpdateTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ServerRule.start();
    }

    @Rule
    public final ServerRule rule = new ServerRule();

    @Test
    public void newerFirmwareIsOfferedAndInstalledOverTheDevicesWifi() throws Exception {
        // the device runs firmware 15 with app 3000: the app is current, the firmware is not
        rule.putFile("updates.example/boltapp/version.json-bolt", "{\"std-version\": 3000}".getBytes(StandardCharsets.UTF_8));
        rule.putFile("updates.example/boltapp/firmware.json-bolt", "{\"std-version\": 16}".getBytes(StandardCharsets.UTF_8));
        StandInDevice device = StandInDevice.get();
        device.settings.put(DeviceSetting.UPGRADE_STATE, CruxBoltUpgradeState.AVAILABLE);
        BCMainActivity main = DeviceListTest.connected();

        View offer = offer(main);
        assertNotNull(UiTestSupport.findViewWithText(offer, "Current version: WB15-3000\n\nAvailable version: WB16-3000"));
        UiTestSupport.findViewWithText(offer, "Update").performClick();
        UiTestSupport.await(() -> ShadowDialog.getLatestDialog().getWindow().getDecorView() != offer);
        View wifiRequired = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(UiTestSupport.findViewWithText(wifiRequired, main.getString(R.string.FWU_Update_available_no_wifi)));
        UiTestSupport.findViewWithText(wifiRequired, "Cancel").performClick();

        // a network is joined on the device
        device.wifi.join(device.wifi.add("Home", WifiSecurity.WPA, 200), "secret");
        String boltId = StandInDevice.get().getName().substring(0, StandInDevice.get().getName().length() - 2);
        UiTestSupport.await(() -> BoltConfigManager.getInstance().getWifiNwCount(boltId) == 1);
        UiTestSupport.findViewWithText(offer(main), "Update").performClick();
        // the action follows the upgrade state read from the device: one not read yet asks for a check first
        UiTestSupport.await(() -> Integer.valueOf(CruxBoltUpgradeAction.DOWNLOAD).equals(device.settings.get(StandInDevice.UPGRADE_ACTION)));

        UiTestSupport.find(main.findViewById(R.id.bc_stfe_info_auto_firmware_update), Switch.class).performClick();
        UiTestSupport.await(() -> Boolean.TRUE.equals(sentSetting(device, DeviceSetting.AUTO_UPDATE)));
    }

    /** A device-wide setting in the preferences that the app sent to the device, or null. */
    private static Object sentSetting(StandInDevice device, DeviceSetting setting) {
        byte[] bytes = (byte[]) device.settings.get("prefs");
        CruxBoltPrefs prefs = new CruxBoltPrefs();
        if (bytes == null || !prefs.decode(bytes) || prefs.getAppPrefs(65535) == null) return null;
        return BoltCfgPacket.loadFromPrefs(prefs.getAppPrefs(65535), setting);
    }

    /** Taps the device's version row until it offers the update, once the check has found it. */
    private static View offer(BCMainActivity main) {
        View row = main.findViewById(R.id.bc_stfe_info_elemnt_version);
        View before = ShadowDialog.getLatestDialog() != null ? ShadowDialog.getLatestDialog().getWindow().getDecorView() : null;
        UiTestSupport.await(() -> {
            row.performClick();
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().getWindow().getDecorView() != before;
        });
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }
}
