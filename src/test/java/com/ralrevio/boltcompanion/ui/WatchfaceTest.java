package com.ralrevio.boltcompanion.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.ui.PhoneHost;
import com.ralrevio.boltcompanion.ui.watchface.BCBoltWatchfaceCfgActivity;
import com.ralrevio.crux.product_specific.bolt.CruxBoltWatchfaceCfg;
import com.ralrevio.support.ui.UiTestSupport;
import com.ralrevio.support.ui.common.UIItemView;

import org.junit.Test;
import org.junit.runner.RunWith;

import app.bolt.transfer.BoltDeviceApi.DeviceSetting;
import device.StandInDevice;

/** The watch face screen, opened from the watch's settings tab, with the device stand-in as a watch. */
@RunWith(PhoneHost.WithWatch.class)
public class WatchfaceTest {

    /**
     * The index into this array is compared with the decoded watch face type, so the order of
     * these ids must match the type numbers.
     */
    private static final int[] WATCHFACES = {R.id.bcbwts_watchface_utility_analog, R.id.bcbwts_watchface_simple_analog,
            R.id.bcbwts_watchface_utility_digital, R.id.bcbwts_watchface_simple_digital};

    @Test
    public void watchfaceReachesTheWatchAndStaysWhenReopened() {
        BCMainActivity main = DeviceListTest.connected();
        BCBoltWatchfaceCfgActivity face = DeviceListTest.open(main, R.id.bstfr_watchface, BCBoltWatchfaceCfgActivity.class);
        // The chosen index is both the view clicked and the type expected in the sent config.
        int type = unselected(face, WATCHFACES, R.id.bcrwb_background1);
        face.findViewById(WATCHFACES[type]).performClick();
        UIItemView seconds = face.findViewById(R.id.bcrwce_display_seconds);
        // The expected state is the opposite of the switch's current one.
        boolean secondsShown = !seconds.getChecked();
        seconds.performClick();
        UiTestSupport.await(() -> {
            byte[] sent = (byte[]) StandInDevice.get().settings.get(DeviceSetting.WATCHFACE_CFG);
            // A new config decodes the latest bytes on each poll; a false decode keeps the wait
            // going.
            CruxBoltWatchfaceCfg cfg = new CruxBoltWatchfaceCfg(false);
            // Any nonzero seconds visibility counts as shown.
            return sent != null && cfg.decode(sent) && cfg.getWatchfaceType() == type
                    && (cfg.getVisibilitySeconds() != 0) == secondsShown;
        });
        face.finish();

        BCBoltWatchfaceCfgActivity again = DeviceListTest.open(main, R.id.bstfr_watchface, BCBoltWatchfaceCfgActivity.class);
        // The new screen must mark the chosen face as selected.
        assertTrue(shown(again.findViewById(WATCHFACES[type]), R.id.bcrwb_background1));
        assertEquals(secondsShown, ((UIItemView) again.findViewById(R.id.bcrwce_display_seconds)).getChecked());
    }

    /** The index of the last of these choices that does not show the mark of the selected one. */
    static int unselected(Activity screen, int[] choices, int mark) {
        // Starts at the last choice and steps down while a choice shows the mark. With four
        // choices and the last one marked, it returns 2. If every choice were marked, index would
        // fall below zero and the array read would throw.
        int index = choices.length - 1;
        while (shown(screen.findViewById(choices[index]), mark)) index--;
        return index;
    }

    static boolean shown(View choice, int mark) {
        // The mark is looked up inside the given choice view only, so each choice's own mark is
        // read.
        return choice.findViewById(mark).getVisibility() == View.VISIBLE;
    }
}
