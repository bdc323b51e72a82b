/*
 * Runs the main screen under Robolectric with a device that is paired but never connected. The
 * device is paired through the app's pairing broadcast, and the activity is paused and resumed so
 * it rebuilds its state. The test then selects the fourth tab (index 3) and reads that page's view
 * straight from the pager adapter. The settings view captured there is used for the Devices click,
 * the list check and the two-step Unpair. The last wait fetches the page again so a rebuilt view
 * is also seen.
 */
package com.ralrevio.boltcompanion.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.boltcompanion.MainPagerAdapter;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.crux.sensor.CruxWahooProductTypeApp;
import com.ralrevio.support.ui.PhoneHost;
import com.ralrevio.support.ui.UiTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings tab for a paired device that is out of reach: its Devices row opens the device
 * list, which shows the device, and its Unpair row unpairs it.
 */
@RunWith(RobolectricTestRunner.class)
public class NotConnectedSettingsTest {

    /**
     * The product's app code name plus a suffix; the same string is the broadcast extra and the
     * text searched for on the settings tab and in the device list.
     */
    private static final String DEVICE = CruxWahooProductTypeApp.getAppCodeName(CruxWahooProductTypeApp.ELEMNT_BOLT) + " 1A2B";

    @Test
    public void pairedDeviceOutOfReachIsListedAndUnpaired() {
        // The application from PhoneHost.start is the one the pairing broadcast goes through; it
        // is started before the activity is built.
        Application app = PhoneHost.start();
        ActivityController<BCMainActivity> controller = Robolectric.buildActivity(BCMainActivity.class).setup();
        BCMainActivity main = controller.get();
        // Paired by its advertised name (the app's pairing broadcast); back on the main screen.
        app.sendBroadcast(new Intent("com.ralrevio.support.stdsensors.StdSensorManager.PAIR_BTLE_ADV_NAME")
                .putExtra("btle_adv_name", DEVICE));
        // Runs the receiver and anything it posted to the main looper, so the pairing is done
        // before the activity is cycled.
        shadowOf(Looper.getMainLooper()).idle();
        // Pausing and resuming runs the activity's resume path again, now after the pairing.
        controller.pause().resume();
        ViewPager pager = main.findViewById(R.id.bc_ma_pager);
        ((TabLayout) main.findViewById(R.id.bc_ma_tab_layout)).getTabAt(3).select();
        // Selecting the tab moves the pager; the wait holds until the pager reports item 3, so the
        // page read next is the settings page.
        UiTestSupport.await(() -> pager.getCurrentItem() == 3);

        View settings = ((MainPagerAdapter) pager.getAdapter()).getItem(3).getView();
        assertNotNull(UiTestSupport.findViewWithText(settings, DEVICE));
        // The click may start more than one activity. getNextStartedActivity hands them out in
        // order, and the loop drops each one until the device list's intent; if none matches, next
        // turns null and the test fails there.
        UiTestSupport.findViewWithText(settings, "DEVICES").performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        while (!next.getComponent().getClassName().equals(BCBoltListActivity.class.getName())) {
            next = shadowOf(main).getNextStartedActivity();
        }
        // Robolectric only records started intents, so the list is launched by hand from the
        // captured one.
        BCBoltListActivity list = UiTestSupport.launch(BCBoltListActivity.class, next);
        // The list fills in asynchronously, so the test waits for the device name instead of
        // checking at once.
        UiTestSupport.await(() -> UiTestSupport.showsText(list, DEVICE));
        // not connected: nothing to select
        assertEquals(View.INVISIBLE, list.findViewById(R.id.bcbdv_select_device_button).getVisibility());
        // The list is closed before the unpair step, which acts on the settings view captured
        // earlier.
        list.finish();

        // The first Unpair is the settings row; it opens a confirmation dialog whose own Unpair
        // button is clicked on the next line.
        UiTestSupport.findViewWithText(settings, "Unpair").performClick();
        UiTestSupport.findViewWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Unpair").performClick();
        // The page view is fetched from the adapter again on each poll, so a rebuilt settings view
        // is still found once it offers Pair.
        UiTestSupport.await(() -> UiTestSupport.findViewWithText(
                ((MainPagerAdapter) pager.getAdapter()).getItem(3).getView(), "Pair") != null);
    }
}
