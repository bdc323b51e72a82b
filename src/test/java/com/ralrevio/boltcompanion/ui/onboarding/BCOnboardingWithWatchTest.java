package com.ralrevio.boltcompanion.ui.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.widget.TextView;

import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.ui.PhoneHost;
import com.ralrevio.support.ui.UiTestSupport;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;

import server.ServerRule;

/**
 * The long onboarding from the app's first start with the watch stand-in, where it differs from
 * the bike computer's: the wrist side, then the tour, then the watch's firmware check, which finds
 * the watch up to date; the main screen then shows and opens no second onboarding.
 */
@RunWith(PhoneHost.WithWatch.class)
public class BCOnboardingWithWatchTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ServerRule.start();
    }

    @Rule
    public final ServerRule rule = new ServerRule();

    @Test
    public void theWatchIsSetUpOnTheLeftWristAndFoundUpToDate() throws Exception {
        PhoneHost.start();
        // the watch (hardware revision 1) runs 15-3000, the version that the server has for it
        rule.putFile("updates.example/fwu/0/1/version.json", "{\"version\": \"15-3000\"}".getBytes(StandardCharsets.UTF_8));
        ActivityController<BCMainActivity> main = Robolectric.buildActivity(BCMainActivity.class).setup();
        ShadowActivity.IntentForResult started = BCOnboardingActivityTest.firstStart(main);
        BCOnboardingActivity onboarding = BCOnboardingActivityTest.skipIntro(started.intent);
        BCOnboardingWithDeviceTest.pair(onboarding);
        BCOnboardingActivityTest.skipCloud(onboarding);
        BCOnboardingActivityTest.aboutYou(onboarding);

        UiTestSupport.await(() -> BCOnboardingActivityTest.shows(onboarding, OnboardingFragmentType.WATCH_LOCATION, WatchLocationFragment.class));
        TextView left = onboarding.findViewById(R.id.bc_obwl_left_wrist_button);
        left.performClick();
        UiTestSupport.await(() -> left.getCurrentTextColor() == Color.WHITE);
        onboarding.findViewById(R.id.bc_obwl_next).performClick();
        BCOnboardingWithDeviceTest.tour(onboarding);

        UiTestSupport.await(() -> BCOnboardingActivityTest.shows(onboarding, OnboardingFragmentType.FIRMWARE_UPDATE, OnboardingFirmwareUpdateRnnrFragment.class)
                && onboarding.findViewById(R.id.ui_onboarding_fw_rnnr_skip).isShown());
        TextView done = onboarding.findViewById(R.id.ui_onboarding_fw_rnnr_skip);
        assertEquals("Version 15-3000 is up to date", ((TextView) onboarding.findViewById(R.id.ui_onboarding_fw_rnnr_status)).getText().toString());
        done.performClick();
        BCOnboardingActivityTest.backToMain(main, started, onboarding);
        assertNull(shadowOf(main.get()).getNextStartedActivityForResult());
    }
}
