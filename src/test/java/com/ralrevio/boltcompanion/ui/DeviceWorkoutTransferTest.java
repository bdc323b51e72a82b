package com.ralrevio.boltcompanion.ui;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.crux.fit.CruxFitTestFiles;
import com.ralrevio.support.ui.PhoneHost;
import com.ralrevio.support.ui.UiTestSupport;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import app.config2.FileManager;
import device.StandInDevice;

/**
 * Workouts on the device come into History: the sync on connect and pull-to-refresh list the FIT
 * files that the device holds, fetch them one by one and store each as a workout; one the device
 * can't send is marked failed (the transfer's own error path).
 */
@RunWith(PhoneHost.WithDevice.class)
public class DeviceWorkoutTransferTest {

    private static File folder;

    @BeforeClass
    public static void deviceFolder() throws IOException {
        folder = Files.createTempDirectory("device-files").toFile();
        System.setProperty(StandInDevice.FILES_SETTING, folder.getPath());
    }

    @Test
    public void workoutsOnTheDeviceComeIntoHistoryOnConnectAndOnPullToRefresh() {
        PhoneHost.start();
        BCMainActivity main = Robolectric.buildActivity(BCMainActivity.class).setup().get();

        // a ride recorded on the device before it is paired, named as the device names it
        String name = StandInDevice.get().getName();
        String token = name.substring(0, name.length() - 2);
        File exports = new File(folder, "sdcard/exports");
        assertTrue(exports.mkdirs());
        CruxFitTestFiles.write(new File(exports, "2021-06-01-080000-" + token + "-1-0.fit"), CruxFitTestFiles.ride());

        // pairing brings it into History, with no refresh
        DevicePairingTest.assertShowsConnectedDevice(main, DevicePairingTest.pairFromList(main));
        UiTestSupport.showHistory(main);
        UiTestSupport.await(() -> UiTestSupport.showsText(main, "1 Workout") && UiTestSupport.showsText(main, "Road biking"));
        assertTrue(new File(FileManager.getInstance().getFitDir(), "2021-06-01-080000-" + token + "-1-0.fit").isFile());

        // a second ride, whose name on the device is a folder (holding the ride): the device can't send it
        String second = "2021-06-03-080000-" + token + "-2-0.fit";
        assertTrue(new File(exports, second).mkdir());
        CruxFitTestFiles.write(new File(exports, second + "/" + second), CruxFitTestFiles.ride());

        pullToRefreshHistory(main);

        // the second ride listed, its transfer failed
        UiTestSupport.await(() -> UiTestSupport.showsText(main, "June 3, 2021") && UiTestSupport.showsText(main, "Failed"));
        assertTrue(UiTestSupport.showsText(main, "1 Workout"));
    }

    /** Opens the History tab and, once no sync shows as running, pulls its list down to refresh it. */
    static void pullToRefreshHistory(BCMainActivity main) {
        ((TabLayout) main.findViewById(R.id.bc_ma_tab_layout)).getTabAt(1).select();
        UiTestSupport.await(() -> UiTestSupport.find(main.getWindow().getDecorView(), SwipeRefreshLayout.class) != null
                && !UiTestSupport.find(main.getWindow().getDecorView(), SwipeRefreshLayout.class).isRefreshing());
        pullDown(UiTestSupport.find(main.getWindow().getDecorView(), SwipeRefreshLayout.class));
    }

    /** A finger pulling the list down from its top. */
    private static void pullDown(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 60, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 600, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 600, 0));
    }
}
