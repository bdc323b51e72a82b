/*
 * Checks that settings edited through the app's config managers survive being queued on a prefs
 * encoder, encoded and decoded as a device would decode them. This covers device and per-profile
 * values, sensor settings, the watch face, sport profiles and data pages. Each send test goes
 * through sent, which captures the prefs in an overridden commitPrefs, waits for that capture, and
 * then round-trips them through encode and decode. Two further tests cover the two-way POI merge
 * through a PoiSyncer whose device exchange is overridden, and a device-reported first day of week
 * that must outlast a locale broadcast. The tests read and write the config managers' singletons
 * under the shared DEVICE name.
 */
package com.ralrevio.crux.product_specific.bolt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.annotation.NonNull;

import app.bolt.sync.BoltCfgManager;
import app.bolt.sync.DelayedBoltPrefsEncoder;
import app.bolt.transfer.BoltDeviceApi.BikeSetting;
import app.bolt.transfer.BoltDeviceApi.DeviceSetting;
import app.bolt.transfer.BoltDeviceApi.ProfileField;
import app.cloud.CloudPoi;
import app.config2.StdCfgManager;
import app.protocol.config.BoltCfgPacket;
import app.protocol.config.SensorCfgPacket;

import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.boltcompanion.service.BoltConfigManager;
import com.ralrevio.boltcompanion.service.PoiSyncer;
import com.ralrevio.crux.product_specific.bolt.CruxBoltWatchfaceWidget.CruxBoltWatchfaceWidgetType;
import com.ralrevio.crux.track.CruxDefnType;
import com.ralrevio.crux.display.CruxDisplayCfg;
import com.ralrevio.crux.display.CruxDisplayPage;
import com.ralrevio.crux.display.CruxDisplayPageType;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.crux.utility.CruxPrefs;

import com.ralrevio.support.ui.UiTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * The device's settings as the app edits them through its config managers and hands them, in the
 * prefs blob that its config processor sends, to the BLE layer; what a device reads back from it.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {

    /**
     * Name under which device-scoped settings are stored and queued; sent(changes) uses it, so any
     * test that stores values and then sends them must store them under this same name.
     */
    private static final String DEVICE = "Device 1A2B";

    /**
     * Queues changes on the app's prefs encoder, as the config processor does when a setting
     * changes, and returns the prefs as the device decodes them from the blob that goes out.
     */
    private static CruxBoltPrefs sent(Consumer<DelayedBoltPrefsEncoder> changes) throws Exception {
        return sent(DEVICE, changes);
    }

    /**
     * bolt can be null, as the sport-profile test passes, to match profiles it stored with
     * StdCfgManager under a null device.
     */
    private static CruxBoltPrefs sent(String bolt, Consumer<DelayedBoltPrefsEncoder> changes) throws Exception {
        // An AtomicReference so that the anonymous subclass can assign it through an effectively
        // final local, and so that the waiting test thread sees the value once it is set.
        AtomicReference<CruxBoltPrefs> out = new AtomicReference<>();
        // Overriding commitPrefs captures the prefs the encoder builds from the queued changes
        // instead of committing them; syncFlags and tag are ignored here.
        DelayedBoltPrefsEncoder encoder = new DelayedBoltPrefsEncoder(bolt) {
            @Override
            protected void commitPrefs(int syncFlags, @NonNull CruxBoltPrefs prefs, @NonNull String tag) {
                out.set(prefs);
            }
        };
        // Enabled before any change is queued; the wait below expects the queued changes to end in
        // a commitPrefs call.
        encoder.enable();
        changes.accept(encoder);
        // Waits for commitPrefs rather than reading out right after the queue calls, because the
        // commit need not happen within them.
        UiTestSupport.await(() -> out.get() != null);
        // Encoding the captured prefs and decoding them into a fresh instance means every check
        // reads what survives the wire format, not the encoder's in-memory objects; a false decode
        // fails the test here.
        CruxBoltPrefs device = new CruxBoltPrefs();
        assertTrue(device.decode(out.get().encode()));
        return device;
    }

    @Test
    public void devicePreferencesGoToTheDevice() throws Exception {
        BoltCfgManager cfg = BoltCfgManager.getInstance2();
        // Uses the first profile id the manager lists for the device; get(0) throws if none
        // exists.
        int profile = cfg.getProfileIds(DEVICE, true, true).get(0);
        cfg.setBoltValue(DEVICE, profile, DeviceSetting.AUTO_LAP_DIST, 2000, "test");
        // Backlight is stored under the 65535 id rather than the profile, and is read back below
        // from that same id on the decoded side.
        cfg.setBoltValue(DEVICE, 65535, DeviceSetting.BACKLIGHT_DURATION_SEC, 30, "test");
        // Confirms the manager holds the value before sending, so a later mismatch points at the
        // encoding rather than the store.
        assertEquals(2000, cfg.getBoltCfgValue(DEVICE, profile, DeviceSetting.AUTO_LAP_DIST));

        // Each queued (id, setting) pair tells the encoder which stored value to put in the blob;
        // only these two are checked once decoded.
        CruxBoltPrefs device = sent(encoder -> {
            encoder.queueAppSetting(profile, DeviceSetting.AUTO_LAP_DIST);
            encoder.queueAppSetting(65535, DeviceSetting.BACKLIGHT_DURATION_SEC);
        });
        // loadFromPrefs reads the setting out of the decoded app prefs for one id, so 2000 must
        // arrive under the same profile id it was stored with.
        assertEquals(2000, BoltCfgPacket.loadFromPrefs(device.getAppPrefs(profile), DeviceSetting.AUTO_LAP_DIST));
        assertEquals(30, BoltCfgPacket.loadFromPrefs(device.getAppPrefs(65535), DeviceSetting.BACKLIGHT_DURATION_SEC));
    }

    @Test
    public void sensorSettingsGoToTheDevice() throws Exception {
        // Sensor settings are keyed by this id both in the manager and in the decoded sensor
        // prefs.
        int sensorId = 0x1234;
        BoltCfgManager.getInstance2().setSensorValue(DEVICE, sensorId, BikeSetting.WHEEL_CIRC_MM, 2105, "test");
        BoltCfgManager.getInstance2().setSensorValue(DEVICE, sensorId, BikeSetting.DISPLAY_NAME, "Road bike", "test");

        // syncSensors gets 0 and the sensor id; the decoded prefs must then hold a section for
        // that id carrying both the number and the string.
        CruxBoltPrefs device = sent(encoder -> encoder.syncSensors(0, sensorId));
        CruxPrefs sensor = device.getSensorPrefs(sensorId);
        assertNotNull(sensor);
        assertEquals(2105, SensorCfgPacket.loadFromPrefs(sensor, BikeSetting.WHEEL_CIRC_MM));
        assertEquals("Road bike", SensorCfgPacket.loadFromPrefs(sensor, BikeSetting.DISPLAY_NAME));
    }

    @Test
    public void watchFaceAndWidgetsAreStoredAndSent() throws Exception {
        BoltConfigManager config = BoltConfigManager.getInstance();
        // Edits go into a config fetched from the manager and persist only once
        // setCruxWatchfaceCfg writes it back; the reads below use a fresh get to show that.
        CruxBoltWatchfaceCfg face = config.getCruxWatchfaceCfg(DEVICE);
        // Each setter's true result is asserted, so a rejected value fails here rather than in a
        // later comparison.
        assertTrue(face.setWatchfaceType(CruxBoltWatchfaceCfg.CruxBoltWatchfaceType.DIGITAL_SIMPLE));
        assertTrue(face.setVisibilitySeconds(CruxBoltWatchfaceCfg.CruxBoltWatchfaceVisibility.NEVER));
        assertTrue(face.getWidget(CruxBoltWatchfaceWidgetType.WORLD_CLOCK).setTitle("Tokyo"));
        // Reorders the widgets; the device-side check compares the widget at index 2 in both
        // configs, so the new order must survive encoding.
        face.move(0, 2);
        config.setCruxWatchfaceCfg(DEVICE, face);

        CruxBoltWatchfaceCfg stored = config.getCruxWatchfaceCfg(DEVICE);
        assertEquals(CruxBoltWatchfaceCfg.CruxBoltWatchfaceType.DIGITAL_SIMPLE, stored.getWatchfaceType());
        assertEquals("Tokyo", stored.getWidget(CruxBoltWatchfaceWidgetType.WORLD_CLOCK).getTitle());

        // The whole watch face travels as one byte-array setting under the 65535 id.
        CruxBoltPrefs device = sent(encoder -> encoder.queueAppSetting(65535, DeviceSetting.WATCHFACE_CFG));
        // A fresh config filled only from the decoded bytes, so every value it reports comes from
        // the blob.
        CruxBoltWatchfaceCfg onDevice = new CruxBoltWatchfaceCfg(false);
        assertTrue(onDevice.decode((byte[]) BoltCfgPacket.loadFromPrefs(device.getAppPrefs(65535), DeviceSetting.WATCHFACE_CFG)));
        assertEquals(CruxBoltWatchfaceCfg.CruxBoltWatchfaceVisibility.NEVER, onDevice.getVisibilitySeconds());
        assertEquals(stored.getWidgets().get(2).getWidgetType(), onDevice.getWidgets().get(2).getWidgetType());
    }

    @Test
    public void sportProfilesAreAddedAndSent() throws Exception {
        // The profiles of the device the app is joined to (its primary device, or the app's own)
        StdCfgManager cfg = StdCfgManager.getInstance();
        int run = cfg.addAppProfile(null, "Run", CruxWorkoutType.RUNNING);
        int bike = cfg.addAppProfile(null, "Bike", CruxWorkoutType.BIKING);
        // A multi-sport profile listing run, bike, run; the repeated run checks that both order
        // and duplicates are kept.
        int duathlon = cfg.addPmsProfile(null, "Duathlon", 0, Arrays.asList(run, bike, run));
        List<Integer> profiles = cfg.getProfileIds(null, true, true);
        // containsAll rather than equality, because profiles other than the three added here may
        // already exist.
        assertTrue(profiles.containsAll(Arrays.asList(run, bike, duathlon)));
        assertEquals("Duathlon", cfg.getProfileName(null, duathlon));
        assertEquals(Arrays.asList(run, bike, run), cfg.getPmsCfg(null, duathlon).getProfileIds(false));

        // syncAllApps sends the profiles rather than one named setting, with a null device to
        // match the profiles stored above.
        CruxBoltPrefs device = sent(null, encoder -> encoder.syncAllApps(0));
        assertTrue(Arrays.stream(device.getProfileIds()).anyMatch(id -> id == duathlon));
        assertEquals("Run", BoltCfgPacket.loadFromPrefs(device.getAppPrefs(run), DeviceSetting.PROFILE_NAME));
        // The device copy is compared byte for byte with the multi-sport config's own encode, so
        // the device gets the exact encoded list.
        assertArrayEquals(cfg.getPmsCfg(null, duathlon).encode(),
                (byte[]) BoltCfgPacket.loadFromPrefs(device.getAppPrefs(duathlon), DeviceSetting.PMS_CFG));
    }

    @Test
    public void aDataPageEditedInTheEditorIsStoredAndSent() throws Exception {
        BoltCfgManager cfg = BoltCfgManager.getInstance2();
        int profile = cfg.getProfileIds(DEVICE, true, true).get(0);
        CruxDisplayCfg pages = cfg.getDisplayCfg(DEVICE, profile, 0);
        CruxDisplayPage lap = pages.getPageWithType(CruxDisplayPageType.BOLTAPP_LAP);
        // Clears the lap page so that its only fields are the two added below.
        lap.removeAll();
        assertTrue(lap.addDefn(CruxDefnType.HEARTRATE));
        // Index 0 puts speed ahead of the heart rate added before it, which the stored order
        // [SPEED, HEARTRATE] confirms.
        assertTrue(lap.addDefn(CruxDefnType.SPEED, 0));
        lap.setCustomTitle("Laps");
        // updatePage writes the edited page into the display config and setDisplayCfg stores that
        // config; skipping either leaves the reread below seeing the old page.
        assertTrue(pages.updatePage(lap));
        cfg.setDisplayCfg(DEVICE, profile, pages);

        CruxDisplayPage stored = cfg.getDisplayCfg(DEVICE, profile, 0).getPageWithType(CruxDisplayPageType.BOLTAPP_LAP);
        assertEquals(Arrays.asList(CruxDefnType.SPEED, CruxDefnType.HEARTRATE), stored.getCruxDefnTypes());

        CruxBoltPrefs device = sent(encoder -> encoder.queueAppSetting(profile, DeviceSetting.DISPLAY_CFG));
        CruxDisplayCfg onDevice = new CruxDisplayCfg();
        assertTrue(onDevice.decode((byte[]) BoltCfgPacket.loadFromPrefs(device.getAppPrefs(profile), DeviceSetting.DISPLAY_CFG)));
        assertEquals("Laps", onDevice.getPageWithType(CruxDisplayPageType.BOLTAPP_LAP).getCustomTitle());
    }

    @Test
    public void poisAreMergedWithTheDevicesBothWays() throws Exception {
        CloudPoi cafe = new CloudPoi(CruxBoltPoi.CruxBoltPoiType.SAVED_LOCATION, "Cafe", "Main St", 47.0, 8.0);
        // The cafe is committed to the local store on the worker thread, so it is the POI the
        // phone has to offer the device.
        assertTrue(UiTestSupport.onWorker(() -> cafe.commit(System.currentTimeMillis(), "test")));

        AtomicReference<CruxBoltPrefs> sentBack = new AtomicReference<>();
        // The device exchange is stubbed: a fixed sync id of 7, a request that reports success
        // without sending, and a completion hook that captures the prefs meant for the device.
        PoiSyncer syncer = new PoiSyncer(RuntimeEnvironment.getApplication(), DEVICE) {
            @Override
            protected int nextSyncId() {
                return 7;
            }

            @Override
            protected boolean sendGetPoiCfg(int syncId, long lastSyncTimeMs) {
                return true;
            }

            @Override
            protected void onSyncComplete(@NonNull CruxBoltPrefs prefs) {
                sentBack.set(prefs);
            }
        };
        syncer.startSync();
        // The device answers with the POI saved on it
        CruxBoltPrefs fromDevice = new CruxBoltPrefs();
        fromDevice.registerPoi(new CruxBoltPoi(CruxBoltPoi.CruxBoltPoiType.SAVED_LOCATION, 1_600_000_000_000L,
                "dev-1", "Summit", null, 46.5, 7.9, false));
        // Hands the reply back under the same id 7 that nextSyncId gave out.
        syncer.checkSyncPois(7, fromDevice);
        UiTestSupport.await(() -> sentBack.get() != null);

        List<CruxBoltPoi> toDevice = sentBack.get().getCruxBoltPois();
        // Only the phone's cafe goes back; the device's own summit is not sent back to it.
        assertEquals(1, toDevice.size());
        assertEquals("Cafe", toDevice.get(0).getName());
        // The device's POI must now be stored locally, found by the token it came with.
        CloudPoi summit = UiTestSupport.onWorker(() -> CloudPoi.findByToken("dev-1"));
        assertNotNull(summit);
        assertEquals("Summit", summit.getName());
        assertEquals(46.5, summit.getLatDeg(), 1e-4);
    }

    @Test
    public void firstDayOfWeekFromTheDeviceStaysWhenThePhoneLocaleChanges() {
        // Starts the main activity first so the app is running when the broadcast arrives.
        Robolectric.buildActivity(BCMainActivity.class).setup();
        BoltCfgManager cfg = BoltCfgManager.getInstance2();
        // Stored as BoltCfgProcessor stores the settings a device reports
        cfg.setCompValue(ProfileField.FIRST_DAY_OF_WEEK, Calendar.SUNDAY, System.currentTimeMillis());
        // The broadcast is delivered once the main looper is idled; the device-reported Sunday
        // must still be the answer after it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Calendar.SUNDAY, cfg.getFirstDayOfWeek());
    }
}
