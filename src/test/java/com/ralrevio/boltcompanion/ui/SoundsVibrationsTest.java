package com.ralrevio.boltcompanion.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.ui.PhoneHost;
import com.ralrevio.boltcompanion.ui.soundsvibrations.BCBoltSoundsVibrationsActivity;
import com.ralrevio.support.ui.UiTestSupport;
import com.ralrevio.support.ui.common.UIItemView;

import org.junit.Test;
import org.junit.runner.RunWith;

import app.bolt.transfer.BoltDeviceApi.DeviceSetting;
import app.codec.ByteUtils;
import device.StandInDevice;

/** The sounds and vibrations screen, opened from the watch's settings tab, with the device stand-in as a watch. */
@RunWith(PhoneHost.WithWatch.class)
public class SoundsVibrationsTest {

    @Test
    public void soundsSwitchReachesTheWatchAndStaysWhenReopened() {
        BCMainActivity main = DeviceListTest.connected();
        BCBoltSoundsVibrationsActivity sounds = DeviceListTest.open(main, R.id.bstfr_sound_vibration, BCBoltSoundsVibrationsActivity.class);
        UIItemView header = sounds.findViewById(R.id.bcrsv_show_sounds_header);
        // The expected value is the opposite of the current one, so the test works whichever state
        // the switch starts in.
        boolean on = !header.getChecked();
        header.performClick();
        UiTestSupport.await(() -> {
            // Until the app sends the mask the entry is null and the wait continues; a mask with
            // the old bit also keeps it waiting.
            byte[] sent = (byte[]) StandInDevice.get().settings.get(DeviceSetting.SOUNDS_MASK);
            return sent != null && ByteUtils.getBit(sent, 0) == on;
        });
        sounds.finish();

        // A new screen, opened after the first is finished, so its state comes from what the app
        // kept rather than from the old screen.
        BCBoltSoundsVibrationsActivity again = DeviceListTest.open(main, R.id.bstfr_sound_vibration, BCBoltSoundsVibrationsActivity.class);
        assertEquals(on, ((UIItemView) again.findViewById(R.id.bcrsv_show_sounds_header)).getChecked());
        // The sounds container is visible exactly when the switch is on.
        assertEquals(on, again.findViewById(R.id.bcrsv_sounds_container).getVisibility() == View.VISIBLE);
    }
}
