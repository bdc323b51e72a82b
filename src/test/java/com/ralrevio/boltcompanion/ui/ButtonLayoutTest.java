/*
 * Checks that a button layout chosen on the watch's layout screen is sent to the watch and still
 * shows as selected when the screen opens again.
 */
package com.ralrevio.boltcompanion.ui;

import static org.junit.Assert.assertTrue;

import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.ui.PhoneHost;
import com.ralrevio.boltcompanion.ui.zoombuttonlayout.BCBoltZoomButtonLayoutActivity;
import com.ralrevio.support.ui.UiTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;

import app.bolt.transfer.BoltDeviceApi.DeviceSetting;
import device.StandInDevice;

/** The button layout screen, opened from the watch's settings tab, with the device stand-in as a watch. */
@RunWith(PhoneHost.WithWatch.class)
public class ButtonLayoutTest {

    /**
     * The array index of each option is the value expected in BUTTON_SQUEEZE_CONFIG, so reordering
     * the array changes the expected values.
     */
    private static final int[] LAYOUTS = {R.id.bcbzbls_bottom_left_bottom_right, R.id.bcbzbls_bottom_left_top_right,
            R.id.bcbzbls_top_left_bottom_right};

    @Test
    public void buttonLayoutReachesTheWatchAndStaysWhenReopened() {
        BCMainActivity main = DeviceListTest.connected();
        BCBoltZoomButtonLayoutActivity layout = DeviceListTest.open(main, R.id.bstfr_zoom_button_layout, BCBoltZoomButtonLayoutActivity.class);
        // An option that does not show the selected image is picked, so the click is a real change
        // the watch must receive.
        int index = WatchfaceTest.unselected(layout, LAYOUTS, R.id.bcrzl_selected_image);
        layout.findViewById(LAYOUTS[index]).performClick();
        // Choosing the second option, index 1, waits for the setting to read 1.
        UiTestSupport.await(() -> Integer.valueOf(index).equals(StandInDevice.get().settings.get(DeviceSetting.BUTTON_SQUEEZE_CONFIG)));
        layout.finish();

        BCBoltZoomButtonLayoutActivity again = DeviceListTest.open(main, R.id.bstfr_zoom_button_layout, BCBoltZoomButtonLayoutActivity.class);
        assertTrue(WatchfaceTest.shown(again.findViewById(LAYOUTS[index]), R.id.bcrzl_selected_image));
    }
}
