/*
 * Drives the onboarding wizard under Robolectric one step at a time: each wait checks that a
 * step's fragment sits under that step's tag, then that step's button is clicked. Static helpers
 * each cover one stretch of the wizard; the first test chains them from the main screen's first
 * start back to its tabs. Before each test the kept Bluetooth adapter is dropped and GPS is
 * enabled. The other tests then change Bluetooth, a saved device name or the granted permissions,
 * and check which step follows the intro video.
 */
package com.ralrevio.boltcompanion.ui.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.widget.EditText;

import app.config2.StdCfgManager;
import app.onboarding.AboutYouFragment;

import app.ble.queue.adapter.BluetoothAdapterFactory;

import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.ui.PhoneHost;
import com.ralrevio.support.ui.UiTestSupport;
import com.ralrevio.support.ui.share.ShareSiteFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BCOnboardingActivityTest {

    @Before
    public void freshAdapter() {
        // Drops an adapter kept from an earlier test, so the platform's current one is asked.
        BluetoothAdapterFactory.setAdapter(null);
        // Every test starts with the GPS provider enabled, so only what a test changes varies
        // between them.
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Opens the long onboarding, checks it starts with the intro video and skips it. */
    private BCOnboardingActivity skipIntro() {
        // The long onboarding type is passed as an extra; when the main screen starts the wizard,
        // its own intent is used instead.
        return skipIntro(new Intent(RuntimeEnvironment.getApplication(), BCOnboardingActivity.class)
                .putExtra("onBoardingType", BCOnboardingActivity.OnboardingType.LONG));
    }

    static BCOnboardingActivity skipIntro(Intent intent) {
        // setup takes the activity through create, start and resume, so its first fragment is in
        // place.
        BCOnboardingActivity onboarding = Robolectric.buildActivity(BCOnboardingActivity.class, intent).setup().get();
        Fragment intro = onboarding.getFragments().findFragmentById(R.id.uifa_layout);
        // The first fragment in the container must be the video intro; its skip button moves the
        // wizard on.
        assertTrue(intro instanceof VideoIntroFragment);
        intro.getView().findViewById(R.id.bc_obiv_skip).performClick();
        return onboarding;
    }

    /**
     * The onboarding that the app's first start opens for a result; the main screen under it is
     * stopped, as Android does with a covered screen.
     */
    static ShadowActivity.IntentForResult firstStart(ActivityController<BCMainActivity> main) {
        ShadowActivity.IntentForResult next;
        // Scans intents started for a result until the onboarding's. If none matches, next becomes
        // null and the loop's check throws.
        do {
            next = shadowOf(main.get()).getNextStartedActivityForResult();
        } while (!next.intent.getComponent().getClassName().equals(BCOnboardingActivity.class.getName()));
        // Leaves the main screen stopped, so backToMain can restart it as Android would.
        main.pause().stop();
        // The returned entry keeps the request the result must later answer.
        return next;
    }

    /** Skips the cloud sign-in and confirms it. */
    static void skipCloud(BCOnboardingActivity onboarding) {
        UiTestSupport.await(() -> shows(onboarding, OnboardingFragmentType.CLOUD_LANDING, CloudLandingFragment.class));
        // The skip button raises a confirmation alert, the latest one shown, whose positive button
        // confirms.
        onboarding.findViewById(R.id.ui_onboarding_clf_skip).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Passes the share sites, fills in About You and leaves live tracking off. */
    static void aboutYou(BCOnboardingActivity onboarding) {
        UiTestSupport.await(() -> shows(onboarding, OnboardingFragmentType.SHARE_SITE, ShareSiteFragment.class));
        onboarding.findViewById(R.id.ui_ssf_next).performClick();
        UiTestSupport.await(() -> shows(onboarding, OnboardingFragmentType.ABOUT_YOU, AboutYouFragment.class));
        // find looks for an EditText within the view found by id.
        UiTestSupport.find(onboarding.findViewById(R.id.ui_obayf_first_name), EditText.class).setText("Ann");
        UiTestSupport.find(onboarding.findViewById(R.id.ui_obayf_last_name), EditText.class).setText("Rider");
        onboarding.findViewById(R.id.ui_obayf_next).performClick();
        UiTestSupport.await(() -> shows(onboarding, OnboardingFragmentType.ENABLE_LIVE_TRACK, EnableLiveTrackFragment.class));
        // Checked after the step has moved on, so the first name was stored in the config manager
        // by then.
        assertEquals("Ann", StdCfgManager.getInstance().getFirstName());
        onboarding.findViewById(R.id.bc_obelt_next).performClick();
    }

    /** The finished onboarding hands its result back to the main screen, which shows its tabs. */
    static void backToMain(ActivityController<BCMainActivity> main, ShadowActivity.IntentForResult started, BCOnboardingActivity onboarding) {
        // The wizard finishes itself; the wait holds until it does, before its result is read.
        UiTestSupport.await(onboarding::isFinishing);
        assertTrue(BCOnboardingActivity.isOnboardingComplete(main.get(), BCOnboardingActivity.OnboardingType.LONG));
        // Restart, result, resume: a covered activity gets the result before it resumes, the order
        // used here.
        main.restart();
        // Hands over the result code the onboarding set, with no data.
        shadowOf(main.get()).receiveResult(started.intent, shadowOf(onboarding).getResultCode(), null);
        main.resume();
        // The tab layout showing means the main screen accepted the result.
        UiTestSupport.await(() -> main.get().findViewById(R.id.bc_ma_tab_layout).isShown());
    }

    static boolean shows(BCOnboardingActivity onboarding, int step, Class<?> cls) {
        // A fragment of another class under the step's tag counts as not shown, as does no
        // fragment at all.
        return cls.isInstance(onboarding.getFragments().findFragmentByTag(OnboardingFragmentType.getFragmentName(step)));
    }

    @Test
    public void withoutADeviceTheWizardRunsToTheMainScreen() {
        PhoneHost.start();
        ActivityController<BCMainActivity> main = Robolectric.buildActivity(BCMainActivity.class).setup();
        // The main screen's first start must open the onboarding for a result; that intent is
        // reused so the result can be sent back.
        ShadowActivity.IntentForResult started = firstStart(main);
        BCOnboardingActivity onboarding = skipIntro(started.intent);
        UiTestSupport.await(() -> shows(onboarding, OnboardingFragmentType.PAIRING, OnboardingPairingFragment.class));

        // Without a device, Next skips the pairing; the steps that need no device follow.
        onboarding.findViewById(R.id.bc_obse_next).performClick();
        // After the pairing is skipped, the steps run in order: cloud sign-in, share sites, About
        // You, live tracking.
        skipCloud(onboarding);
        aboutYou(onboarding);
        backToMain(main, started, onboarding);
    }

    @Test
    public void aNameSavedByAnEarlierPairingStillLeadsOnFromTheVideo() {
        // A device name saved before the wizard opens must not change the step after the video.
        BCOnboardingActivity.saveBtleName(PhoneHost.start(), "ELEMNT BOLT 1A2B");
        BCOnboardingActivity onboarding = skipIntro();
        UiTestSupport.await(() -> shows(onboarding, OnboardingFragmentType.PAIRING, OnboardingPairingFragment.class));
    }

    @Test
    public void withBluetoothOffThePermissionStepComesFirst() {
        // Sets the default adapter off; freshAdapter dropped any kept adapter, so this state is
        // the one read.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BCOnboardingActivity onboarding = skipIntro();
        UiTestSupport.await(() -> shows(onboarding, OnboardingFragmentType.SERVICE_PERMISSION, ServicePermissionFragment.class));
    }

    /**
     * On a phone that has given nothing yet, the user refuses location and the camera on the
     * pairing step; on the permission step that follows, the location button asks for foreground
     * location and the camera, as Android shows no prompt for a request that also names
     * background location.
     */
    @Test
    public void afterTheCameraIsRefusedTheLocationButtonAsksForForegroundLocation() {
        Application app = PhoneHost.start();
        // Location, background location and the camera start out refused.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.CAMERA);
        // The rationale flag is true for fine location, as after an earlier refusal.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        BCOnboardingActivity onboarding = skipIntro();
        UiTestSupport.await(() -> shows(onboarding, OnboardingFragmentType.PAIRING, OnboardingPairingFragment.class));
        // The pairing fragment receives the permission results.
        Fragment pairing = onboarding.getFragments().findFragmentByTag(OnboardingFragmentType.getFragmentName(OnboardingFragmentType.PAIRING));
        ShadowActivity.IntentForResult asked;
        // Android records each request as a started activity. The loop answers each with a single
        // DENIED, whatever names it holds, until no request is pending.
        while ((asked = shadowOf(onboarding).getNextStartedActivityForResult()) != null) {
            String[] names = asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            pairing.onRequestPermissionsResult(asked.requestCode, names, new int[]{PackageManager.PERMISSION_DENIED});
        }

        // Waits for both the permission step and its location button to be on screen.
        UiTestSupport.await(() -> shows(onboarding, OnboardingFragmentType.SERVICE_PERMISSION, ServicePermissionFragment.class)
                && onboarding.findViewById(R.id.ui_onboarding_espf_request_location_permission).isShown());
        onboarding.findViewById(R.id.ui_onboarding_espf_request_location_permission).performClick();
        // The last request must name exactly fine location and the camera, in that order, with no
        // background location.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA),
                Arrays.asList(shadowOf(onboarding).getLastRequestedPermission().requestedPermissions));
    }
}
