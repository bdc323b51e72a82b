package com.ralrevio.boltcompanion.ui.onboarding;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.hardware.Camera;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.ui.DeviceQrPairingTest;
import com.ralrevio.boltcompanion.ui.wifi.WifiItemView;
import com.ralrevio.support.ui.PhoneHost;
import com.ralrevio.support.ui.UiTestSupport;
import com.ralrevio.support.ui.cloud.CloudLogInFragment;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import app.cloud.CloudId;
import app.cloud.CloudUser;
import app.bolt.transfer.WifiControl.WifiSecurity;
import device.StandInDevice;
import device.WifiAnswer;
import me.dm7.barcodescanner.zbar.ZBarScannerView;
import server.ServerRule;

/**
 * The long onboarding from the app's first start with the bike computer stand-in: its QR code is
 * scanned, the user signs in to the cloud, joins the device to Wi-Fi and goes on through the
 * wizard to the main screen.
 */
@RunWith(PhoneHost.WithDevice.class)
public class BCOnboardingWithDeviceTest {

    @BeforeClass
    public static void startServer() throws Exception {
        ServerRule.start();
    }

    @Rule
    public final ServerRule rule = new ServerRule();

    @Test
    public void theBikeComputerIsPairedAndSetUpToTheMainScreen() throws Exception {
        PhoneHost.start();
        rule.server().addUser("eve@example.com", "open sesame", "Eve", "Park");
        WifiAnswer.Network home = StandInDevice.get().wifi.add("Home", WifiSecurity.OPEN, 200);
        ActivityController<BCMainActivity> main = Robolectric.buildActivity(BCMainActivity.class).setup();
        ShadowActivity.IntentForResult started = BCOnboardingActivityTest.firstStart(main);
        BCOnboardingActivity onboarding = BCOnboardingActivityTest.skipIntro(started.intent);
        throughFirmware(onboarding, home);
        tour(onboarding);
        BCOnboardingActivityTest.backToMain(main, started, onboarding);
    }

    /**
     * Pairs by QR code, signs in as eve@example.com, joins the device to the home network, passes
     * About You and skips the firmware update.
     */
    static void throughFirmware(BCOnboardingActivity onboarding, WifiAnswer.Network home) throws Exception {
        pair(onboarding);

        UiTestSupport.await(() -> BCOnboardingActivityTest.shows(onboarding, OnboardingFragmentType.CLOUD_LANDING, CloudLandingFragment.class));
        onboarding.findViewById(R.id.ui_onboarding_clf_log_in).performClick();
        UiTestSupport.await(() -> BCOnboardingActivityTest.shows(onboarding, OnboardingFragmentType.CLOUD_LOG_IN, CloudLogInFragment.class));
        ((EditText) onboarding.findViewById(R.id.ui_clif_email)).setText("eve@example.com");
        ((EditText) onboarding.findViewById(R.id.ui_clif_password)).setText("open sesame");
        onboarding.findViewById(R.id.ui_clif_login).performClick();
        // The first user sync after log-on, some seconds later, fetches the user's profile anew and
        // takes its values over the phone's: About You is filled once that user has come.
        UiTestSupport.await(() -> CloudUser.current() != null);
        CloudUser signedIn = CloudUser.current();

        UiTestSupport.await(() -> BCOnboardingActivityTest.shows(onboarding, OnboardingFragmentType.WIFI, OnboardingWifiFragment.class)
                && UiTestSupport.showsText(onboarding, "Home"));
        UiTestSupport.await(() -> CloudId.getCurrent() != null);
        UiTestSupport.enclosing(UiTestSupport.findViewWithText(onboarding.getWindow().getDecorView(), "Home"), WifiItemView.class).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        UiTestSupport.await(() -> home.connected && "Next".contentEquals(((TextView) onboarding.findViewById(R.id.bc_obwifi_next)).getText()));
        onboarding.findViewById(R.id.bc_obwifi_next).performClick();

        UiTestSupport.await(() -> CloudUser.current() != signedIn);
        BCOnboardingActivityTest.aboutYou(onboarding);
        UiTestSupport.await(() -> BCOnboardingActivityTest.shows(onboarding, OnboardingFragmentType.FIRMWARE_UPDATE, OnboardingFirmwareUpdateFragment.class)
                && onboarding.findViewById(R.id.ui_onboarding_fw_skip).isEnabled());
        onboarding.findViewById(R.id.ui_onboarding_fw_skip).performClick();
    }

    /** Taps Next through the tour's pages and Done on its last. */
    static void tour(BCOnboardingActivity onboarding) {
        UiTestSupport.await(() -> BCOnboardingActivityTest.shows(onboarding, OnboardingFragmentType.TOUR, BoltTourFragment.class));
        ViewPager pages = onboarding.findViewById(R.id.ui_obtour_pager);
        UiTestSupport.await(() -> pages.getAdapter().getCount() > 0);
        for (int i = pages.getAdapter().getCount(); i > 0; i--) onboarding.findViewById(R.id.ui_obtour_done).performClick();
    }

    /** The camera sees the device's QR code; the connecting screen tells how far it is. */
    static void pair(BCOnboardingActivity onboarding) throws Exception {
        UiTestSupport.await(() -> BCOnboardingActivityTest.shows(onboarding, OnboardingFragmentType.PAIRING, OnboardingPairingFragment.class));
        ZBarScannerView scanner = UiTestSupport.find(onboarding.getWindow().getDecorView(), ZBarScannerView.class);
        Camera camera = Camera.open();
        Camera.Size size = camera.getParameters().getPreviewSize();
        scanner.onPreviewFrame(DeviceQrPairingTest.frame(StandInDevice.get().getName(), size.width, size.height), camera);
        UiTestSupport.await(() -> BCOnboardingActivityTest.shows(onboarding, OnboardingFragmentType.PAIR_CONNECTING, OnboardingPairConnectingFragment.class));
        String status = ((TextView) onboarding.findViewById(R.id.bc_obpc_status)).getText().toString();
        assertTrue(status, status.matches("Connecting…|Connected"));
    }
}
