package com.ralrevio.boltcompanion.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.ui.sensors.BCRemoteSensorsActivity;
import com.ralrevio.crux.data_types.CruxElvaRexCfg;
import com.ralrevio.support.ui.PhoneHost;
import com.ralrevio.support.ui.UiTestSupport;
import com.ralrevio.support.ui.sensor.UISensorItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.bolt.transfer.BoltDeviceApi.BikeSetting;
import app.sensor.model.DeviceType;
import device.RemoteSensorAnswer;
import device.PrefsAnswer;
import device.StandInDevice;

/**
 * The device's sensors from the settings tab: the search lists the sensors in the device's reach
 * and each is saved; the speed sensor's wheel is set, it is renamed and forgotten; the settings
 * that the device holds for the others (odometer, crank length, charge count, location, gears)
 * show, and the ones changed reach the device. A sensor of a product the app does not know is
 * listed too.
 */
@RunWith(PhoneHost.WithDevice.class)
public class DeviceSensorsTest {

    @Test
    public void sensorsAreFoundSavedAndSetUp() {
        PhoneHost.start();
        StandInDevice device = StandInDevice.get();
        RemoteSensorAnswer.Sensor speed = device.remoteSensors.add(11, DeviceType.GENERIC_BIKE_SPEED);
        device.settings.put(PrefsAnswer.key(11, BikeSetting.ODOMETER_M), 1234000L);
        RemoteSensorAnswer.Sensor power = device.remoteSensors.add(12, DeviceType.GENERIC_BIKE_POWER);
        device.settings.put(PrefsAnswer.key(12, BikeSetting.CRANK_LENGTH_M), 0.1725f);
        device.settings.put(PrefsAnswer.key(12, BikeSetting.CHARGE_COUNT), 7);
        RemoteSensorAnswer.Sensor tyre = device.remoteSensors.add(13, DeviceType.GENERIC_TYRE_PRESSURE);
        device.settings.put(PrefsAnswer.key(13, BikeSetting.SENSOR_LOCATION), 4);
        RemoteSensorAnswer.Sensor shifting = device.remoteSensors.add(14, DeviceType.SHIMANO_DI2);
        device.settings.put(PrefsAnswer.key(14, BikeSetting.FRONT_GEAR_CFG), gears(true, 34, 50));
        device.settings.put(PrefsAnswer.key(14, BikeSetting.REAR_GEAR_CFG), gears(false, 11, 12, 13, 14, 15, 16, 17, 19, 21, 23, 25));
        device.remoteSensors.add(15, DeviceType.UNKNOWN);
        BCMainActivity main = Robolectric.buildActivity(BCMainActivity.class).setup().get();
        DevicePairingTest.assertShowsConnectedDevice(main, DevicePairingTest.pairFromList(main));

        main.findViewById(R.id.bc_stfe_set_up_sensors).performClick();
        BCRemoteSensorsActivity screen = UiTestSupport.launch(BCRemoteSensorsActivity.class, shadowOf(main).getNextStartedActivity());

        // a product that the app does not know is listed by the unknown name
        UiTestSupport.await(() -> row(screen, "Unknown") != null);

        // saved: its wheel size is asked for and kept by the device
        UiTestSupport.await(() -> row(screen, "Bike Speed") != null);
        row(screen, "Bike Speed").findViewById(R.id.uii_sensor_detail).performClick();
        UiTestSupport.await(() -> speed.paired && screen.findViewById(R.id.fragment_settings_sensors_wheel_circ_listview) != null);
        // automatic calibration, on at first, is turned off so the list of sizes shows
        screen.findViewById(R.id.fragment_settings_sensors_wheel_circ_automatic).performClick();
        shadowOf((android.widget.ListView) screen.findViewById(R.id.fragment_settings_sensors_wheel_circ_listview)).performItemClick(1);
        UiTestSupport.await(() -> Integer.valueOf(2096).equals(device.settings.get(PrefsAnswer.key(11, BikeSetting.WHEEL_CIRC_MM))));
        screen.onBackPressed();

        // its menu shows the device's odometer; renamed
        menu(screen, "Bike Speed");
        assertNotNull(UiTestSupport.findViewWithText(sheet(), "MI Odometer: 766.77"));
        option("Rename");
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        UiTestSupport.find(rename.getWindow().getDecorView(), EditText.class).setText("Road wheel");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        UiTestSupport.await(() -> row(screen, "Road wheel") != null
                && "Road wheel".equals(device.settings.get(PrefsAnswer.key(11, BikeSetting.DISPLAY_NAME))));

        // the power meter: the device's charge count and crank length, another length
        save(screen, "Bike Power", power);
        menu(screen, "Bike Power");
        assertNotNull(UiTestSupport.findViewWithText(sheet(), "Charge count: 7"));
        option("Configure crank length");
        Dialog crank = ShadowDialog.getLatestDialog();
        NumberPicker lengths = crank.findViewById(R.id.numberPicker1);
        assertEquals("172.5mm", lengths.getDisplayedValues()[lengths.getValue()]);
        lengths.setValue(6);
        crank.findViewById(R.id.btnOK).performClick();
        UiTestSupport.await(() -> Float.valueOf(0.175f).equals(device.settings.get(PrefsAnswer.key(12, BikeSetting.CRANK_LENGTH_M))));

        // the tyre sensor on the front wheel moves to the rear
        save(screen, "Tyre Pressure", tyre);
        menu(screen, "Tyre Pressure");
        option("Set Sensor Location");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        UiTestSupport.await(() -> Integer.valueOf(12).equals(device.settings.get(PrefsAnswer.key(13, BikeSetting.SENSOR_LOCATION))));

        // the shifting's gears: the device's chainrings and cassette, another cassette
        save(screen, "Shimano DI2", shifting);
        menu(screen, "Shimano DI2");
        option("Gears");
        UiTestSupport.await(() -> screen.findViewById(R.id.fragment_bike_gear_cfg_cassette_range) != null);
        assertEquals("50", text(screen, R.id.fragment_bike_gear_cfg_chainring_big_value));
        assertEquals("25-11T", text(screen, R.id.fragment_bike_gear_cfg_cassette_range_value));
        screen.findViewById(R.id.fragment_bike_gear_cfg_cassette_range).performClick();
        Dialog cassettes = ShadowDialog.getLatestDialog();
        ((NumberPicker) cassettes.findViewById(R.id.numberPicker1)).setValue(2);
        cassettes.findViewById(R.id.btnOK).performClick();
        UiTestSupport.await(() -> device.settings.get(PrefsAnswer.key(14, BikeSetting.REAR_GEAR_CFG)) instanceof byte[]
                && CruxElvaRexCfg.decode((byte[]) device.settings.get(PrefsAnswer.key(14, BikeSetting.REAR_GEAR_CFG)), false)
                .getCogToothCount(10) == 28);
        assertEquals("28-11T", text(screen, R.id.fragment_bike_gear_cfg_cassette_range_value));
        screen.onBackPressed();

        // forgotten: the speed sensor is unsaved again
        menu(screen, "Road wheel");
        option("Forget sensor");
        UiTestSupport.await(() -> !speed.paired && row(screen, "Road wheel") != null
                && row(screen, "Road wheel").findViewById(R.id.uii_sensor_detail).getVisibility() == View.VISIBLE);
    }

    private static byte[] gears(boolean front, int... teeth) {
        CruxElvaRexCfg cfg = new CruxElvaRexCfg(front, teeth.length);
        for (int i = 0; i < teeth.length; i++) cfg.setCogToothCount(i, teeth[i]);
        return cfg.encode();
    }

    /** Taps the unsaved sensor's Save; the device keeps it paired and it is listed as connected. */
    private static void save(BCRemoteSensorsActivity screen, String name, RemoteSensorAnswer.Sensor sensor) {
        UiTestSupport.await(() -> row(screen, name) != null);
        row(screen, name).findViewById(R.id.uii_sensor_detail).performClick();
        UiTestSupport.await(() -> sensor.paired && row(screen, name) != null
                && UiTestSupport.findViewWithText(row(screen, name), "Connected") != null);
    }

    private static UISensorItemView row(BCRemoteSensorsActivity screen, String name) {
        View text = UiTestSupport.findViewWithText(screen.getWindow().getDecorView(), name);
        return text != null ? UiTestSupport.enclosing(text, UISensorItemView.class) : null;
    }

    /** Taps the saved sensor's row and waits for its menu. */
    private static void menu(BCRemoteSensorsActivity screen, String name) {
        Dialog before = ShadowDialog.getLatestDialog();
        UiTestSupport.await(() -> row(screen, name) != null);
        row(screen, name).performClick();
        UiTestSupport.await(() -> ShadowDialog.getLatestDialog() != before);
    }

    private static View sheet() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static void option(String label) {
        ((View) UiTestSupport.findViewWithText(sheet(), label).getParent()).performClick();
    }

    private static String text(BCRemoteSensorsActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
