/*
 * Checks that a sensor core writes a spin-down start request, refuses a second start while the
 * first is pending, and accepts again once SPINDOWN_TIMEOUT_MS has passed on the Robolectric
 * clock. A CruxObject whose putCruxResponseBytes records the value captures the written bytes.
 */
package com.ralrevio.crux.sensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.CruxObject;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class CruxSensorCoreTest {

    /** A BLE trainer is asked to start a spin down; one that never answers frees the next try after the timeout. */
    @Test
    public void bleSpindownStartsAndTimesOut() {
        // A one-slot array, so that the anonymous class can hand the written bytes back to the
        // test.
        final byte[][] written = new byte[1][];
        CruxObject out = new CruxObject() {
            @Override
            public int putCruxResponseBytes(int requestId, @Nullable String key, @NonNull byte[] value) {
                written[0] = value;
                return 0;
            }

            @Override
            protected void onDestroyCppObj(long cppObj) {
            }

            @NonNull
            @Override
            protected String TAG() {
                return "CruxSensorCoreTest";
            }
        };
        CruxSensorCore core = new CruxSensorCore(0, 1, 0xFFFF);
        assertTrue(core.startSpindown(out));
        // Pins the exact bytes of the start request.
        assertArrayEquals(new byte[]{0x13, 0x01}, written[0]);
        assertFalse(core.startSpindown(out));
        // Moves Robolectric's clock one second past the timeout, so the pending start counts as
        // expired without the test sleeping.
        ShadowSystemClock.advanceBy(Duration.ofMillis(CruxSensorCore.SPINDOWN_TIMEOUT_MS + 1000));
        assertTrue(core.startSpindown(out));
    }
}
