/*
 * Checks sign-up during the onboarding on a plain Robolectric runner, where no device is paired. A
 * user added to the replacement server first makes the e-mail taken. The test goes from the
 * pairing screen to the cloud landing page, then to the sign-up form. A first attempt must show
 * the server's error and leave the form usable. A second attempt with a new address must reach the
 * share-site step, sign the cloud client in and store the address in the app's config.
 */
package com.ralrevio.boltcompanion.ui.onboarding;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Switch;

import app.config2.StdCfgManager;

import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.share.WahooCloudClient;
import com.ralrevio.support.ui.PhoneHost;
import com.ralrevio.support.ui.UiTestSupport;
import com.ralrevio.support.ui.cloud.UICloudSignUpFragment;
import com.ralrevio.support.ui.share.ShareSiteFragment;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.ServerRule;

/**
 * Sign-up in the onboarding from the app's first start: a taken e-mail shows the server's error,
 * a new one signs the account in and goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class BCOnboardingSignUpTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the class; the per-test rule then gives access to it.
        ServerRule.start();
    }

    @Rule
    public final ServerRule rule = new ServerRule();

    @Test
    public void aTakenEmailShowsTheServersErrorThenANewOneSignsUp() {
        PhoneHost.start();
        rule.server().addUser("eve@example.com", "open sesame", "Eve", "Park");
        BCOnboardingActivity onboarding = BCOnboardingActivityTest.skipIntro(
                BCOnboardingActivityTest.firstStart(Robolectric.buildActivity(BCMainActivity.class).setup()).intent);
        UiTestSupport.await(() -> BCOnboardingActivityTest.shows(onboarding, OnboardingFragmentType.PAIRING, OnboardingPairingFragment.class));
        // Moves past pairing without scanning a device.
        onboarding.findViewById(R.id.bc_obse_next).performClick();
        UiTestSupport.await(() -> BCOnboardingActivityTest.shows(onboarding, OnboardingFragmentType.CLOUD_LANDING, CloudLandingFragment.class));
        onboarding.findViewById(R.id.ui_onboarding_clf_sign_up).performClick();
        UiTestSupport.await(() -> BCOnboardingActivityTest.shows(onboarding, OnboardingFragmentType.CLOUD_SIGN_UP, UICloudSignUpFragment.class));
        ((EditText) onboarding.findViewById(R.id.ui_csuf_email)).setText("eve@example.com");
        ((EditText) onboarding.findViewById(R.id.ui_csuf_password)).setText("secret");
        ((Switch) onboarding.findViewById(R.id.ui_csuf_gdpr_switch)).setChecked(true);
        ((Switch) onboarding.findViewById(R.id.ui_csuf_privacy_policy_switch)).setChecked(true);
        // Both consent switches are on before this tap, so the only thing refused is the taken
        // address.
        onboarding.findViewById(R.id.ui_csuf_signup).performClick();

        // Waits with a longer timeout of 10000 because the error comes back from the server.
        UiTestSupport.await(() -> UiTestSupport.showsText(onboarding, "email is taken"), 10000);
        // The progress must be gone and the button enabled again, or the second tap below could
        // not work.
        assertFalse(onboarding.findViewById(R.id.ui_csuf_signup_progress).isShown());
        assertTrue(onboarding.findViewById(R.id.ui_csuf_signup).isEnabled());

        ((EditText) onboarding.findViewById(R.id.ui_csuf_email)).setText("ann@example.com");
        // Only the e-mail is changed; the password and the two switches keep their values from the
        // first attempt.
        onboarding.findViewById(R.id.ui_csuf_signup).performClick();
        UiTestSupport.await(() -> BCOnboardingActivityTest.shows(onboarding, OnboardingFragmentType.SHARE_SITE, ShareSiteFragment.class));
        assertTrue(new WahooCloudClient(rule.app()).isLoggedIn());
        // The config's e-mail is awaited rather than asserted, since it may be stored after the
        // screen has moved on.
        UiTestSupport.await(() -> "ann@example.com".equals(StdCfgManager.getInstance().getEmail()));
    }
}
