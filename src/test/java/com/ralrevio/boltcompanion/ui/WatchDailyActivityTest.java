package com.ralrevio.boltcompanion.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.garmin.fit.ActivityType;
import com.garmin.fit.DateTime;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.Mesg;
import com.garmin.fit.MonitoringMesg;
import com.ralrevio.crux._247.Crux247ActivityType;
import com.ralrevio.crux._247.Crux247DataType;
import com.ralrevio.crux._247.Crux247Utils;
import com.ralrevio.crux.fit.CruxFitFileData;
import com.ralrevio.crux.fit.CruxFitTestFiles;
import com.ralrevio.crux.product_specific.bolt.CruxBoltPrefs;
import com.ralrevio.support.share.ShareSiteClient;
import com.ralrevio.support.share.WahooCloudClient;
import com.ralrevio.support.ui.PhoneHost;
import com.ralrevio.support.ui.UiTestSupport;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.bolt.sync.BoltCfgManager;
import app.bolt.transfer.BoltDeviceApi.ProfileField;
import app.cloud.CloudId;
import app.cloud.DaySummaryDao;
import app.protocol.config.CompCfgPacket;
import device.StandInDevice;
import server.ServerRule;

/**
 * The watch's all-day (24/7) activity, with the device stand-in as a watch: the 24/7 debug
 * broadcast pulls the day's file from the watch, it goes up to the replacement server, the day's
 * summary comes back from it, and the week's summary goes to the watch.
 */
@RunWith(PhoneHost.WithWatch.class)
public class WatchDailyActivityTest {

    private static File watchFiles;

    @BeforeClass
    public static void start() throws Exception {
        ServerRule.start();
        watchFiles = Files.createTempDirectory("watch").toFile();
        System.setProperty(StandInDevice.FILES_SETTING, watchFiles.getPath());
    }

    @Rule
    public final ServerRule rule = new ServerRule();

    @Test
    public void dayFileGoesToTheCloudAndTheWeekToTheWatch() throws Exception {
        // walking today: 2000 strides in the last minute
        int today = Crux247Utils.getDayCodeNow();
        // Seconds on the FIT time scale: Unix milliseconds minus the FIT epoch offset, divided by
        // 1000.
        long nowFit = (System.currentTimeMillis() - CruxFitFileData.FIT_EPOCH_MS) / 1000;
        List<Mesg> mesgs = new ArrayList<>();
        // A file id message of monitoring type leads the file, ahead of the samples.
        FileIdMesg fileId = new FileIdMesg();
        fileId.setType(com.garmin.fit.File.MONITORING_B);
        mesgs.add(fileId);
        // Two samples 30 s apart: i=0 at now-60 s with 0 cycles, i=1 at now-30 s with 2000 cycles.
        // The rise of 2000 is the strides figure checked below.
        for (int i = 0; i < 2; i++) {
            MonitoringMesg walk = new MonitoringMesg();
            walk.setTimestamp(new DateTime(nowFit - 60 + 30 * i));
            walk.setActivityType(ActivityType.WALKING);
            walk.setCycles(2000f * i);
            mesgs.add(walk);
        }
        StandInDevice watch = StandInDevice.get();
        // The watch's name without its last two characters names the folder the day file goes in.
        String name = watch.getName().substring(0, watch.getName().length() - 2);
        // The file name carries today's day code, the same code the summary query below uses.
        File dayFile = new File(watchFiles, name + "/247-" + today + ".fit");
        dayFile.getParentFile().mkdirs();
        CruxFitTestFiles.write(dayFile, mesgs);
        rule.server().addUser("di@example.com", "pw", "Di", "Wu");
        DeviceListTest.connected();
        // The callback ignores the result; the wait on CloudId below is what shows sign-in
        // finished.
        new WahooCloudClient(rule.app()).authorizeForEnvironment("di@example.com", "pw", 0, new ShareSiteClient.BooleanCallback() {
            @Override
            public void onResult(boolean ok) {
            }
        });
        UiTestSupport.await(() -> CloudId.getCurrent() != null);

        // Sent only once a cloud id exists, so the sync runs with a signed-in user.
        rule.app().sendBroadcast(new Intent("com.ralrevio.boltcompanion.service.BCSensorManager.START_RNNR_247_FILE_SYNC"));

        // the day's summary is the cloud's, made from the file
        DaySummaryDao[] day = new DaySummaryDao[1];
        UiTestSupport.await(() -> {
            // Each poll queries the store again through onWorker; a row only counts once it has a
            // positive cloud object id.
            day[0] = UiTestSupport.onWorker(() -> DaySummaryDao.queryByDayCode(today, CloudId.getCurrent()));
            return day[0] != null && day[0].getObjectCloudId() > 0;
        });
        // The stored value is compared with a tolerance of 0.1.
        assertEquals(2000, day[0].getValue(Crux247ActivityType.OUT_OF_WORKOUT, Crux247DataType.STRIDES), 0.1);
        // the week's summary reaches the watch
        UiTestSupport.await(() -> weekSummaryOn(watch) != null);
        // The bytes on the watch must equal the config manager's value for the same field.
        assertArrayEquals((byte[]) BoltCfgManager.getInstance2().getCfgValue(ProfileField._247_WEEK_SUMMARY), weekSummaryOn(watch));
        // Rules out both sides being empty arrays, which the equality check alone would accept.
        assertTrue(weekSummaryOn(watch).length > 0);
    }

    /** The week summary in the preferences that the app sent to the watch, or null. */
    private static byte[] weekSummaryOn(StandInDevice watch) {
        // Returns null while the watch has no prefs entry, while the bytes fail to decode, or
        // while they hold no user prefs, so callers can poll until it is non-null.
        byte[] bytes = (byte[]) watch.settings.get("prefs");
        CruxBoltPrefs prefs = new CruxBoltPrefs();
        if (bytes == null || !prefs.decode(bytes) || prefs.getUserPrefs() == null) return null;
        return (byte[]) CompCfgPacket.loadFromPrefs(prefs.getUserPrefs(), ProfileField._247_WEEK_SUMMARY);
    }
}
