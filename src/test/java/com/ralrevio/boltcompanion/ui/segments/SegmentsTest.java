package com.ralrevio.boltcompanion.ui.segments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.ui.DevicePairingTest;
import com.ralrevio.support.share.ShareSiteOAuthLoginActivity;
import com.ralrevio.support.share.StravaUploadTest;
import com.ralrevio.support.ui.PhoneHost;
import com.ralrevio.support.ui.UiTestSupport;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import app.bolt.transfer.BoltDeviceApi.DeviceSetting;
import device.StandInDevice;
import segments.SegmentTarget;
import segments.StdSegmentDao;
import server.ServerRule;

/**
 * The device's live segments row: without a share-site account it opens the site's log-in; once
 * signed in with a paid account the starred segments come down and it opens the device's segments
 * screen.
 */
@RunWith(PhoneHost.WithDevice.class)
public class SegmentsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ServerRule.start();
    }

    @Rule
    public final ServerRule rule = new ServerRule();

    @Test
    public void segmentsRowSignsInAndOpensTheSegments() throws Exception {
        PhoneHost.start();
        BCMainActivity main = Robolectric.buildActivity(BCMainActivity.class).setup().get();
        // The row exists only on the connected device's screen, so pairing comes first.
        DevicePairingTest.assertShowsConnectedDevice(main, DevicePairingTest.pairFromList(main));
        View row = main.findViewById(R.id.bc_stfe_ride_strava_live_segments);

        // Nothing is linked yet, so this tap starts ShareSiteOAuthLoginActivity, which is picked
        // up at the sign-in below.
        row.performClick();
        // the paid account's starred segment comes down with its live file once the site is linked
        rule.server().subscribeShareSite("www.strava.com");
        rule.putFile("www.strava.com/api/v3/segments/starred/index", ("[{\"id\":229781,\"name\":\"Hawk Hill\","
                + "\"activity_type\":\"Ride\",\"distance\":2684.8,\"start_latlng\":[37.8331,-122.4834],"
                + "\"end_latlng\":[37.8280,-122.4981],\"athlete_pr_effort\":{\"elapsed_time\":553,\"is_kom\":true}}]").getBytes());
        StravaUploadTest.signIn(UiTestSupport.nextStarted(main, ShareSiteOAuthLoginActivity.class));
        // Exactly one segment is expected, the single entry served above.
        UiTestSupport.await(() -> StdSegmentDao.findAll().size() == 1);
        StdSegmentDao segment = StdSegmentDao.findAll().get(0);
        assertEquals("Hawk Hill", segment.getName());
        // 553 is the elapsed_time of the served effort, which is flagged is_kom.
        assertEquals(553, segment.getTargetTime(SegmentTarget.KOM));

        // With the site now linked, the same row opens BCSegmentsActivity instead of the log-in.
        row.performClick();
        Activity segments = UiTestSupport.launch(BCSegmentsActivity.class, UiTestSupport.nextStarted(main, BCSegmentsActivity.class));
        // Waits until the settings view exists before reading or tapping it.
        UiTestSupport.await(() -> segments.findViewById(R.id.bc_ssf_segments_enabled) != null);
        assertTrue(UiTestSupport.showsText(segments, "Go to the segment page automatically"));

        // the user turns the device's live segments off
        segments.findViewById(R.id.bc_ssf_segments_enabled).performClick();
        UiTestSupport.await(() -> Boolean.FALSE.equals(StandInDevice.get().settings.get(DeviceSetting.SEGMENTS_ENABLED)));
        assertFalse(UiTestSupport.showsText(segments, "Go to the segment page automatically"));
    }
}
