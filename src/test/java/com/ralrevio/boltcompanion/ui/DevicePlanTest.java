/*
 * Drives the app through Robolectric to pair with StandInDevice, open the plan list from the
 * workout tab, choose "20 Minute FTP Test" and press Select. It then checks that the main screen
 * shows that plan and that exactly one .plan file lies in the device's file folder. The class
 * setup points StandInDevice at a new temporary folder before the test runs, so the count covers
 * only what this run sent.
 */
package com.ralrevio.boltcompanion.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.android.material.tabs.TabLayout;
import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.boltcompanion.BCPlanListActivity;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.ui.PhoneHost;
import com.ralrevio.support.ui.UiTestSupport;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import device.StandInDevice;

/**
 * A planned workout picked in the app is selected on the device (its file is sent first, as the
 * device doesn't hold it) and shows on the workout tab as the device's plan.
 */
@RunWith(PhoneHost.WithDevice.class)
public class DevicePlanTest {

    private static File folder;

    @BeforeClass
    public static void deviceFolder() throws IOException {
        folder = Files.createTempDirectory("device-files").toFile();
        // Runs once before the test, so the property already holds the folder when
        // PhoneHost.start() is called.
        System.setProperty(StandInDevice.FILES_SETTING, folder.getPath());
    }

    @Test
    public void aPlanSelectedInItsDetailsIsTheDevicesPlan() throws IOException {
        PhoneHost.start();
        BCMainActivity main = Robolectric.buildActivity(BCMainActivity.class).setup().get();
        DevicePairingTest.assertShowsConnectedDevice(main, DevicePairingTest.pairFromList(main));

        // workout tab, pick a planned workout, its details, Select
        ((TabLayout) main.findViewById(R.id.bc_ma_tab_layout)).getTabAt(0).select();
        UiTestSupport.await(() -> main.findViewById(R.id.bc_wtf_plans_layout) != null);
        main.findViewById(R.id.bc_wtf_plans_layout).performClick();
        Intent next;
        // Intents for other screens that the main activity starts first are passed over until the
        // one for BCPlanListActivity.
        do {
            next = shadowOf(main).getNextStartedActivity();
        } while (!next.getComponent().getClassName().equals(BCPlanListActivity.class.getName()));
        Activity plans = UiTestSupport.launch(BCPlanListActivity.class, next);
        UiTestSupport.await(() -> UiTestSupport.findViewWithText(plans.getWindow().getDecorView(), "20 Minute FTP Test") != null);
        View row = UiTestSupport.findViewWithText(plans.getWindow().getDecorView(), "20 Minute FTP Test");
        // The view holding the plan's name sits inside its row, so parents are climbed until one
        // is clickable, which is the row that opens the plan's details.
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        row.performClick();
        // Select stays disabled while the details load, so waiting for it to be enabled keeps the
        // click from doing nothing.
        UiTestSupport.await(() -> plans.findViewById(R.id.ui_pdf_select) != null && plans.findViewById(R.id.ui_pdf_select).isEnabled());
        plans.findViewById(R.id.ui_pdf_select).performClick();

        // The plan list finishes once the selection is made, and only then is the main screen
        // checked.
        UiTestSupport.await(plans::isFinishing);
        UiTestSupport.await(() -> UiTestSupport.showsText(main, "20 Minute FTP Test"));
        // Exactly one path ending in .plan shows the plan file was sent once, neither missing nor
        // duplicated; try-with-resources closes the walk.
        try (Stream<Path> held = Files.walk(folder.toPath())) {
            assertEquals(1, held.filter(p -> p.toString().endsWith(".plan")).count());
        }
    }
}
