/*
 * Round-trips device messages through their encode and decode pairs: radar settings, a sensor
 * status carrying a nested WFTNP status, a multisport profile list, the watch face configuration
 * and a workout data request. Each test builds a sender object, encodes it and decodes the bytes
 * into a fresh receiver. Some receivers are built with different constructor arguments, to show
 * that decode replaces those values. Short or malformed byte arrays are checked to be refused, by
 * a false return or a null from the static factory.
 */
package com.ralrevio.crux.codecs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralrevio.crux.codecs.bolt.CruxBoltPmsCfg;
import com.ralrevio.crux.codecs.bolt.CruxBoltRadarCfg;
import com.ralrevio.crux.codecs.bolt.CruxBoltSensorStatus;
import com.ralrevio.crux.codecs.bolt.CruxBoltWftnpStatus;
import com.ralrevio.crux.codecs.bolt.CruxBoltWorkoutDataReq;
import com.ralrevio.crux.product_specific.bolt.CruxBoltWatchfaceCfg;
import com.ralrevio.crux.product_specific.bolt.CruxBoltWatchfaceWidget;
import com.ralrevio.crux.product_specific.bolt.CruxBoltWatchfaceWidget.CruxBoltWatchfaceWidgetType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxDataType;

import app.sensor.model.DeviceType;
import hardware.connector.DeviceStatus.ConnectionState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CruxDeviceMessagesTest {

    @Test
    public void sensorSettingsTravelToTheDeviceAndBack() {
        CruxBoltRadarCfg radar = new CruxBoltRadarCfg();
        radar.setAlertSoundsEnabled(false);
        radar.setAlertsOnLeftLedsEnabled(false);
        CruxBoltRadarCfg radar2 = new CruxBoltRadarCfg();
        // Only two flags were changed; the top-LED flag below keeps its default of true through
        // the trip.
        assertTrue(radar2.decode(radar.encode()));
        assertFalse(radar2.isAlertSoundsEnabled());
        assertFalse(radar2.isAlertsOnLeftLedsEnabled());
        assertTrue(radar2.isAlertsOnTopLedsEnabled());
        // Decode returns false for this two-byte array instead of throwing.
        assertFalse(radar2.decode(new byte[]{1, (byte) 0xFF}));

        CruxBoltSensorStatus status = new CruxBoltSensorStatus(0x1234, DeviceType.GENERIC_HEARTRATE, ConnectionState.CONNECTED,
                true, false, -67, "hw1", "fw2", "sn3", Collections.emptyList(), Collections.emptyList(), 150, true);
        status.setWftnpStatus(new CruxBoltWftnpStatus(true, true, false, true, false, "01:02:03:04:05:06", "169.254.1.2", null));
        CruxBoltSensorStatus received = new CruxBoltSensorStatus();
        // The nested WFTNP status is encoded with the sensor status and comes back attached to the
        // decoded object.
        assertTrue(received.decode(status.encode()));
        assertEquals(-67, received.getRssi());
        assertEquals(-1, received.getBatteryPercent());
        assertEquals(ConnectionState.CONNECTED, received.getConnectionState());
        assertEquals("fw2", received.getFirmwareVersion());
        assertEquals(DeviceType.GENERIC_HEARTRATE, received.getProductType());
        CruxBoltWftnpStatus wftnp = received.getWftnpStatus();
        assertNotNull(wftnp);
        assertEquals("169.254.1.2", wftnp.getIPv4Address());
        assertEquals(CruxBoltWftnpStatus.WftnpState.CONNECTED_NO_NETWORK, wftnp.getWftnpState());
        // The decoded hostname is an empty string rather than null.
        assertEquals("", wftnp.getHostname());
    }

    @Test
    public void multisportProfileLegsAndTransitions() {
        CruxBoltPmsCfg cfg = new CruxBoltPmsCfg(0);
        cfg.setTransitionSessionsEnabled(true);
        // Profiles 3, 4 and 5 are added with workout types 26, 0 and 1.
        cfg.addProfileId(3, 26);
        cfg.addProfileId(4, 0);
        cfg.addProfileId(5, 1);
        // With transitions enabled and true passed, TRANSITION_PROFILE_ID sits between each pair
        // of legs, so three legs give five entries.
        assertEquals(Arrays.asList(3, CruxBoltPmsCfg.TRANSITION_PROFILE_ID, 4, CruxBoltPmsCfg.TRANSITION_PROFILE_ID, 5),
                cfg.getProfileIds(true));
        // moveProfile(2, 0) brings profile 5 to the front, giving [5, 3, 4]; removing index 0 then
        // returns 5 and leaves [3, 4].
        assertTrue(cfg.moveProfile(2, 0));
        assertEquals(5, cfg.removeProfileAt(0));

        // Built with 255 so the check below shows decode overwrites the config type with the
        // sender's 0.
        CruxBoltPmsCfg received = new CruxBoltPmsCfg(255);
        assertTrue(received.decode(cfg.encode()));
        assertEquals(0, received.getPmsCfgType());
        // Passing false leaves the transition entries out.
        assertEquals(Arrays.asList(3, 4), received.getProfileIds(false));
        assertEquals(2, received.getWorkoutTypesCount());
        // The workout types followed their profiles through the move and removal: [26, 0], so
        // index 1 is 0.
        assertEquals(0, received.getWorkoutType(1));
        assertTrue(received.isTransitionSessionsEnabled());
    }

    @Test
    public void watchFaceWidgetsEditedAndCleaned() {
        CruxBoltWatchfaceCfg cfg = new CruxBoltWatchfaceCfg(true);
        CruxBoltWatchfaceWidget clock = cfg.getWidget(CruxBoltWatchfaceWidgetType.WORLD_CLOCK);
        assertTrue(clock.setTitle("Tokyo"));
        assertTrue(clock.setTimezoneOffsetSec(9 * 3600));
        // An offset of 9 h is accepted and one of 20 h refused, and the refused call leaves the 9
        // h value, as the receiver shows.
        assertFalse(clock.setTimezoneOffsetSec(20 * 3600));
        assertTrue(cfg.setVisibilitySeconds(CruxBoltWatchfaceCfg.CruxBoltWatchfaceVisibility.NEVER));
        assertFalse(cfg.setWatchfaceType(9));
        // Moving index 0 to index 2 is why the world clock is read back at index 2.
        cfg.move(0, 2);

        CruxBoltWatchfaceCfg received = new CruxBoltWatchfaceCfg(false);
        assertTrue(received.decode(cfg.encode()));
        // The receiver lists one widget for each widget type.
        assertEquals(CruxBoltWatchfaceWidgetType.VALUES.length, received.getWidgets().size());
        assertEquals(CruxBoltWatchfaceWidgetType.WORLD_CLOCK, received.getWidgets().get(2).getWidgetType());
        assertEquals("Tokyo", received.getWidget(CruxBoltWatchfaceWidgetType.WORLD_CLOCK).getTitle());
        assertEquals(9 * 3600, received.getWidget(CruxBoltWatchfaceWidgetType.WORLD_CLOCK).getTimezoneOffsetSec());
        assertEquals(CruxBoltWatchfaceCfg.CruxBoltWatchfaceVisibility.NEVER, received.getVisibilitySeconds());

        // A device's config with a distance widget and a repeated HR widget comes back cleaned.
        byte[] fromDevice = {1, 2, 2, 1, 2, 1, 1, 2, 3,
                3, 1, 0, 0, 0, 0, 0, 0,
                10, 1, 0, 0, 0, 0, 0, 0,
                10, 0, 0, 0, 0, 0, 0, 0};
        // The device's bytes are accepted, but after decoding no DISTANCE widget is listed, the
        // list is back to one widget per type and HR is enabled.
        assertTrue(received.decode(fromDevice));
        assertNull(findType(received, CruxBoltWatchfaceWidgetType.DISTANCE));
        assertEquals(CruxBoltWatchfaceWidgetType.VALUES.length, received.getWidgets().size());
        assertTrue(received.getWidget(CruxBoltWatchfaceWidgetType.HR).isEnabled());
    }

    @Test
    public void workoutDataRequestRoundTrip() {
        // Workout number 2 and repeat count 10 are checked after the trip.
        CruxBoltWorkoutDataReq req = new CruxBoltWorkoutDataReq(2, true, 5, 10, 7);
        req.addDefn(CruxDefn.ELEVATION);
        // ELEVATION is added twice, yet the received request holds two definitions in all, so the
        // duplicate is kept once.
        req.addDefn(CruxDefn.ELEVATION);
        req.addDefn(CruxDefn.current(CruxDataType.HEARTRATE));
        CruxBoltWorkoutDataReq received = CruxBoltWorkoutDataReq.fromData(req.encode());
        assertNotNull(received);
        assertEquals(2, received.getWorkoutNum());
        assertEquals(10, received.getPeriodicModeRepeatCount());
        assertEquals(2, received.getDefnCount());
        assertTrue(received.containsDefn(CruxDefn.current(CruxDataType.HEARTRATE)));
        // Two bytes are too short for a request, and fromData gives null.
        assertNull(CruxBoltWorkoutDataReq.fromData(new byte[]{1, 2}));
        // Re-encoding the received request gives the sender's exact bytes.
        assertArrayEquals(req.encode(), received.encode());
    }

    /**
     * Scans the widget list for a type and returns null when none is listed, so a missing widget
     * can be asserted.
     */
    private static CruxBoltWatchfaceWidget findType(CruxBoltWatchfaceCfg cfg, int type) {
        for (CruxBoltWatchfaceWidget w : cfg.getWidgets()) if (w.getWidgetType() == type) return w;
        return null;
    }
}
