/*
 * Checks the power pedal screens from end to end. A firmware list is PUT on the ServerRule server,
 * and StandInDevice gets a left pedal with a linked right pedal and a crank length. The app is
 * then paired and switched to the alpha profile. The test walks from the sensors screen to the
 * pedal details, sensor info, firmware version dialog, version selection and update screen,
 * asserting text on each. started skips unrelated launched screens, and put stores the server's
 * list.
 */
package com.ralrevio.boltcompanion.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.ui.sensors.BCPowerPedalsSensorDetailsActivity;
import com.ralrevio.boltcompanion.ui.sensors.BCRemoteSensorsActivity;
import com.ralrevio.support.ui.PhoneHost;
import com.ralrevio.support.ui.UiTestSupport;
import com.ralrevio.support.ui.sensor.UISensorInfoActivity;
import com.ralrevio.support.ui.sensor.UISensorItemView;
import com.ralrevio.support.ui.setupdevices.fwu.UIFwuActivity;
import com.ralrevio.support.ui.setupdevices.fwu.UISelectFirmwareActivity;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.bolt.transfer.BoltDeviceApi.BikeSetting;
import app.sensor.model.DeviceType;
import device.RemoteSensorAnswer;
import device.PrefsAnswer;
import device.StandInDevice;
import server.ServerRule;

/**
 * Power pedals that the device connects to: saved, their screen (battery, crank length, the update
 * that the firmware server offers, no manual zero through the device), their sensor info, the
 * firmware versions listed for them and the update screen for the one chosen.
 */
@RunWith(PhoneHost.WithDevice.class)
public class DeviceSensorFirmwareTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Starts the server once for the class, while the @Rule instance gives the test access to
        // it.
        ServerRule.start();
    }

    @Rule
    public final ServerRule server = new ServerRule();

    @Test
    public void pedalsInfoAndFirmwareScreens() throws Exception {
        // Version 1.1.0 is marked current and the pedals run 1.0.0, so the details screen can show
        // 1.1.0. The doubled spaces and inner parentheses in its comment are expected to show
        // collapsed, as "Steadier zero (offset)", on the selection screen.
        put(server.server().getUrl() + "/update.vendor.example/firmware.php", "["
                + "{\"firmware_name\":\"pedals\",\"firmware_directory\":\"pedals/1.1.0\",\"firmware_vendor\":\"v\","
                + "\"firmware_version\":\"1.1.0\",\"firmware_comment\":\"Steadier  zero ( offset )\",\"firmware_current_version\":true},"
                + "{\"firmware_name\":\"pedals\",\"firmware_directory\":\"pedals/1.0.0\",\"firmware_vendor\":\"v\","
                + "\"firmware_version\":\"1.0.0\",\"firmware_comment\":\"First\"}]");
        PhoneHost.start();
        StandInDevice device = StandInDevice.get();
        // Sensor ids 21 and 22 come back on the info screen as SN21 and SN22, and the right pedal
        // is added through the left's entry.
        RemoteSensorAnswer.Sensor left = device.remoteSensors.add(21, DeviceType.WAHOO_POWER_PEDALS_LEFT);
        left.hardwareVersion = "1";
        left.firmwareVersion = "1.0.0";
        left.battery = 80;
        RemoteSensorAnswer.Sensor right = left.add(22, DeviceType.WAHOO_POWER_PEDALS_RIGHT);
        right.hardwareVersion = "1";
        right.firmwareVersion = "1.0.0";
        // Crank length is stored in metres under sensor 21, so 0.1725 is expected to show as 172.5
        // mm.
        device.settings.put(PrefsAnswer.key(21, BikeSetting.CRANK_LENGTH_M), 0.1725f);
        BCMainActivity main = Robolectric.buildActivity(BCMainActivity.class).setup().get();
        DevicePairingTest.assertShowsConnectedDevice(main, DevicePairingTest.pairFromList(main));
        // the pedal screens are in the alpha app profile, set as a developer does
        main.sendBroadcast(new Intent("com.ralrevio.support.database.StdCfgManager.SET_APP_PROFILE").putExtra("profile", "ALPHA"));

        // saved from the device's sensors: their own screen opens
        main.findViewById(R.id.bc_stfe_set_up_sensors).performClick();
        BCRemoteSensorsActivity sensors = UiTestSupport.launch(BCRemoteSensorsActivity.class, shadowOf(main).getNextStartedActivity());
        UiTestSupport.await(() -> UiTestSupport.findViewWithText(sensors.getWindow().getDecorView(), "Power Pedals") != null);
        UiTestSupport.enclosing(UiTestSupport.findViewWithText(sensors.getWindow().getDecorView(), "Power Pedals"), UISensorItemView.class)
                .findViewById(R.id.uii_sensor_detail).performClick();
        // started is used because the sensors screen may launch other activities before the pedal
        // details.
        Activity pedals = UiTestSupport.launch(BCPowerPedalsSensorDetailsActivity.class, started(sensors, BCPowerPedalsSensorDetailsActivity.class));
        // Opening the details from the device's sensor list is expected to have marked the left
        // pedal paired.
        assertTrue(left.paired);
        UiTestSupport.await(() -> UiTestSupport.showsText(pedals, "Firmware version 1.1.0") && UiTestSupport.showsText(pedals, "172.5 mm"));
        assertTrue(UiTestSupport.showsText(pedals, "Right pedal") && UiTestSupport.showsText(pedals, "80%"));
        assertFalse(pedals.findViewById(R.id.ui_ppsdf_buttons_calibrate).isShown());

        // sensor info: both pedals' serial numbers and firmware
        pedals.findViewById(R.id.ui_ppsdf_sensor_info).performClick();
        Activity info = UiTestSupport.launch(UISensorInfoActivity.class, shadowOf(pedals).getNextStartedActivity());
        assertTrue(UiTestSupport.showsText(info, "SN21") && UiTestSupport.showsText(info, "SN22")
                && UiTestSupport.showsText(info, "1.0.0"));

        // the firmware versions for the left pedal, behind ten taps on the picture
        Dialog before = ShadowDialog.getLatestDialog();
        // Ten clicks on the pedal picture open the version dialog, and the dialog kept before the
        // clicks lets the wait detect the new one.
        for (int i = 0; i < 10; i++) pedals.findViewById(R.id.ui_ppsdf_render).performClick();
        UiTestSupport.await(() -> ShadowDialog.getLatestDialog() != before);
        ((View) UiTestSupport.findViewWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Firmware version 1.0.0")
                .getParent()).performClick();
        Activity select = UiTestSupport.launch(UISelectFirmwareActivity.class, shadowOf(pedals).getNextStartedActivity());
        // The selection screen must still be open after launch, not have finished at once.
        assertFalse(select.isFinishing());
        assertTrue(UiTestSupport.showsText(select, "Steadier zero (offset)") && UiTestSupport.showsText(select, "v1.0.0"));

        // the update screen for the one chosen: searching, no done or retry yet
        ((View) UiTestSupport.findViewWithText(select.getWindow().getDecorView(), "v1.1.0").getParent()).performClick();
        Activity update = UiTestSupport.launch(UIFwuActivity.class, shadowOf(select).getNextStartedActivity());
        assertTrue(UiTestSupport.showsText(update, "Searching for sensor"));
        // Neither the done nor the retry button may show while the screen is searching for the
        // sensor.
        assertFalse(update.findViewById(R.id.ui_fwuf_button).isShown() || update.findViewById(R.id.ui_fwuf_button_error).isShown());
    }

    /** The next screen of the class that the activity starts (others it starts are passed over). */
    private static Intent started(Activity from, Class<?> cls) {
        // Peeking inspects the head of the queue without removing it. Intents for other classes
        // are removed, and the wait ends once the wanted one is at the head.
        UiTestSupport.await(() -> {
            Intent next = shadowOf(from).peekNextStartedActivity();
            if (next == null || next.getComponent().getClassName().equals(cls.getName())) return next != null;
            shadowOf(from).getNextStartedActivity();
            return false;
        });
        // Removes and returns the matching intent, which the wait left at the head of the queue.
        return shadowOf(from).getNextStartedActivity();
    }

    /** Puts the firmware server's version list, as its maker publishes it. */
    private static void put(String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // PUT with a body stores the list on the server, where the app later fetches it.
        c.setRequestMethod("PUT");
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // A 200 response confirms that the server accepted the list before the app asks for it.
        assertEquals(200, c.getResponseCode());
    }
}
