/*
 * Runs device onboarding as a chain of steps. Each step is an integer type that showFragment maps
 * to a fragment and pushes onto fragmentStack; the top of that stack drives the toolbar title,
 * back handling and the shared next callback. Step fragments report back through the host
 * callbacks, and each callback picks the next type from the bolt, its Roam or Rnnr kind, the
 * onboarding type, and flags such as wifiSetupDone and cameraRequired. The bolt is looked up again
 * by fullBtleName whenever it is missing or disconnected. completeOnboarding writes per-type
 * completion flags to shared preferences and may divert to a multisport handover step; otherwise
 * it finishes, and static helpers let other screens start the flow and read those flags.
 */
package com.ralrevio.boltcompanion.ui.onboarding;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.res.ResourcesCompat;

import app.log.Log2;
import app.util.SharedPrefs;
import app.ble.queue.adapter.BluetoothAdapterFactory;
import app.sensor.model.DeviceType;
import sensor.gps.GpsConnector;
import app.analytics.events.QrScanEvent;
import app.analytics.events.StdAnalyticsManager;
import app.cloud.CloudPoi;
import app.config2.StdCfgManager;
import app.geo.StdLocationManager;
import app.helpers.PermissionHelper;
import app.sensor.std.SensorFinder;
import app.sensor.std.SensorFinderQuery;
import app.ui.dialog.FontStyles;
import app.onboarding.AboutYouFragment;

import com.ralrevio.boltcompanion.BoundServiceFragment;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BCSensorManager;
import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.boltcompanion.service.RnnrGpsPosAssistProcessor;
import com.ralrevio.boltcompanion.ui.PairElemntBottomSheetFragment;
import com.ralrevio.boltcompanion.ui.routes.RouteSearchForLocationsFragment;
import com.ralrevio.crux.product_specific.bolt.CruxBoltType;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.share.ShareSite;
import com.ralrevio.support.share.ShareSiteDataStore;
import com.ralrevio.support.ui.cloud.CloudLogInFragment;
import com.ralrevio.support.ui.cloud.ForgotPasswordFragment;
import com.ralrevio.support.ui.cloud.UICloudSignUpFragment;
import com.ralrevio.support.ui.livetrack.EmailListFragment;
import com.ralrevio.support.ui.livetrack.EmailSelectorFragment;
import com.ralrevio.support.ui.share.ShareSiteFragment;
import com.ralrevio.support.view.Dialogs;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collection;
import java.util.Stack;

/**
 * Hosts every step fragment and implements their callbacks. fragmentStack must stay in line with
 * the fragments actually added, because popFragment pops by position, not by type.
 */
public class BCOnboardingActivity extends BoundServiceFragment implements OnboardingFragmentType.OnboardingFragmentHost {
    @NonNull
    private final static String TAG = "BCOnboardingActivity";
    /**
     * Step types in the order shown, with the current step on top. showFragment and
     * createInitialFragment push; onBackPressed and popFragment pop.
     */
    @NonNull
    private final Stack<Integer> fragmentStack = new Stack<>();
    /**
     * Built in onCreate and handed to the app bar through createAppBarEditText; its text is the
     * filter for the location search step (23).
     */
    @Nullable
    protected EditText searchEditText;
    /**
     * Comes from the launch intent's onBoardingType extra. completeOnboarding can switch it to
     * MULTISPORT_HANDOVER, so a later completion records that flag.
     */
    private int onboardingType = OnboardingType.LONG;
    /**
     * Device being onboarded, found by fullBtleName. It stays set, even when disconnected, if a
     * later lookup finds nothing.
     */
    @Nullable
    private BoltDevice bolt;
    /**
     * Set by openSingleDeviceScreen and read by onPrepareOptionsMenu and the debug pairing sheet.
     */
    private boolean showDebugMenu = false;
    /**
     * isRoam is true for bolt type 4 and isRnnr for type 3; both change only when a lookup
     * actually finds a device.
     */
    private boolean isRoam;
    private boolean isRnnr;
    /**
     * Empty means no device is chosen yet. It is filled from the launch intent, the saved
     * preference in onFinished, or startPairing.
     */
    @NonNull
    private String fullBtleName = "";
    /**
     * Set by finishStep. The maps step (18) and finishOnboarding2 move on to maps only when it is
     * true.
     */
    private boolean wifiSetupDone = false;
    /**
     * Set when pairing falls back to the permission step. It makes checkPrerequisites also demand
     * fine location and camera, and it is passed to that step's fragment.
     */
    private boolean cameraRequired = false;
    /**
     * Created in onCreate, and created again on demand by hasCloudAccount if still null.
     */
    @Nullable
    private ShareSiteDataStore shareHelper;
    /**
     * Set by onUpdateStarted and returned by getTargetVersion.
     */
    @Nullable
    private String targetVersion = null;
    /**
     * Each call wraps the same preference file, named after this class, which holds the completion
     * flags and the saved device name.
     */
    @NonNull
    public static SharedPrefs getPrefs(@NonNull Context context) {
        return new SharedPrefs(context, "BCOnboardingActivity");
    }
    public static void clearOnboardingPrefs(@NonNull Context context) {
        getPrefs(context).clearAllAndDelete();
    }
    /**
     * A null name removes the saved entry instead of storing null. Returns the result of the
     * preference write; getSavedBtleName reads the value back.
     */
    public static boolean saveBtleName(@NonNull Context context, @Nullable String fullBTLEName) {
        SharedPrefs prefs = getPrefs(context);
        if (fullBTLEName != null) {
            return prefs.putString("onboarding-FullBTLEName", fullBTLEName);
        } else {
            return prefs.remove("onboarding-FullBTLEName");
        }
    }
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Launch extras are read first because createInitialFragment chooses the first step from
        // onboardingType, bolt, isRoam and isRnnr, so these must already be set when it runs.
        onboardingType = getLaunchIntent().getIntExtra("onBoardingType", OnboardingType.LONG);
        String fbn = getLaunchIntent().getStringExtra("fullBtleName");
        if (fbn != null && !fbn.isEmpty()) {
            fullBtleName = fbn;
            // A failed lookup only logs. createInitialFragment then sees no bolt, and the short
            // onboarding types complete at once.
            if (!updateOnboardingBolt()) {
                Log2.error(TAG, "onCreate failed to set Bolt from fullBTLEName", fbn);
            }
        }
        super.onCreate(savedInstanceState);
        // Titles the bar for whatever step is on the stack; with an empty stack it only shows the
        // bar with the back arrow.
        updateToolbar(null);
        // After each back stack change, only the fragment of the last entry gets a visible hint of
        // true and all earlier ones get false. Fragments are looked up using each entry's name as
        // the tag.
        getFragments().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                for (int i = 0; i < getFragments().getBackStackEntryCount(); i++) {
                    FragmentManager.BackStackEntry backStackEntryAt = getFragments().getBackStackEntryAt(i);
                    if (backStackEntryAt != null) {
                        Fragment fragment = getFragments().findFragmentByTag(backStackEntryAt.getName());
                        if (fragment != null) {
                            if (i < getFragments().getBackStackEntryCount() - 1) {
                                fragment.setUserVisibleHint(false);
                            } else {
                                fragment.setUserVisibleHint(true);
                            }
                        }
                    }
                }
            }
        });
        shareHelper = new ShareSiteDataStore(this);
        searchEditText = new EditText(this);
        searchEditText.setBackgroundResource(R.color.white);
        searchEditText.setCursorVisible(false);
        searchEditText.setTextSize(16);
        final Typeface light = ResourcesCompat.getFont(this, FontStyles.getFontResource(0));
        searchEditText.setTypeface(light);
        // Tapping the field opens the search step. showFragment creates it when no fragment holds
        // its tag, and an existing but hidden one slides down again. A fragment of another class
        // under that tag is left alone.
        searchEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActiveActivity() == null) {
                    Log2.error(TAG, "onClick activity null");
                    return;
                }
                searchEditText.setCursorVisible(true);
                Fragment routeSearchForLocationsFragment =
                        getFragments().findFragmentByTag("BCRouteSearchForLocationsFragment");
                if (routeSearchForLocationsFragment != null && !(routeSearchForLocationsFragment instanceof RouteSearchForLocationsFragment)) {
                    Log2.error(TAG, "onCreate unknown Fragment found");
                    return;
                }
                if (routeSearchForLocationsFragment == null) {
                    showFragment(23, null);
                } else if (!routeSearchForLocationsFragment.isVisible()) {
                    addFragmentSlideDown(routeSearchForLocationsFragment, "BCRouteSearchForLocationsFragment", true);
                }
            }
        });
    }
    /**
     * The video intro (4), the cloud landing step (0) and, for SHORT_ROAM, the Wi-Fi step (7) ask
     * to leave instead of going back, with the stack left as is. Any other top is popped before
     * super runs, so updateToolbar already shows the step below.
     */
    @Override
    public void onBackPressed() {
        Log2.verbose(TAG, "onBackPressed");
        if (!fragmentStack.empty()) {
            Integer fragmentType = fragmentStack.peek();
            if (fragmentType != null) {
                Log2.verbose(TAG, "onBackPressed", fragmentType);
                if (fragmentType == 4) {
                    confirmExit();
                    return;
                }
                if (fragmentType == 0) {
                    confirmExit();
                    return;
                }
                if (fragmentType == 7 && onboardingType == OnboardingType.SHORT_ROAM) {
                    confirmExit();
                    return;
                }
            }
            fragmentStack.pop();
        }
        updateToolbar(null);
        super.onBackPressed();
    }
    /**
     * First shows the bar with a left arrow, then lets the current step override the title,
     * visibility or indicator. A title resource of 0 leaves the previous title in place.
     */
    private void updateToolbar(@Nullable String subTitle) {
        // Kept only by the email steps 25 and 26, which set no title of their own.
        @StringRes int action_bar_title = R.string.AUTOMATIC_EMAILS;
        @DrawableRes int home_res = R.drawable.ic_arrow_left;
        configureActionBar(true, true, home_res);
        Integer fragmentType = getCurrentFragmentType();
        if (fragmentType == null) {
            return;
        }
        String title = null;
        switch (fragmentType) {
            case 0: {
                action_bar_title = R.string.onboarding_WAHOO_CLOUD;
                setActionBarState(true, false);
                break;
            }
            case 1: {
                action_bar_title = R.string.LOG_IN;
                break;
            }
            case 2: {
                action_bar_title = R.string.FORGOT_PASSWORD;
                break;
            }
            case 3: {
                action_bar_title = R.string.SIGN_UP;
                break;
            }
            case 4: {
                setActionBarState(false, false);
                action_bar_title = 0;
                break;
            }
            case 5: {
                action_bar_title = R.string.PAIR_ELEMNT;
                break;
            }
            case 7: {
                action_bar_title = R.string.settings_CONNECT_WI_FI;
                setActionBarState(true, false);
                break;
            }
            case 8: {
                action_bar_title = R.string.ABOUT_YOU;
                break;
            }
            case 9: {
                action_bar_title = R.string.CONNECT_APPS;
                break;
            }
            case 10: {
                action_bar_title = R.string.onboarding_ENABLE_LIVE_TRACK;
                break;
            }
            case 11: {
                action_bar_title = R.string.settings_LOCATION_SHARING;
                break;
            }
            case 12: {
                action_bar_title = R.string.FIRMWARE_UPDATE;
                // showFragment passes the bolt's short name here, so the firmware step shows it
                // instead of its resource title.
                title = subTitle;
                break;
            }
            case 13:
                action_bar_title = R.string.QUICK_TOUR;
                break;
            case 14:
            case 15:
            case 16:
            case 17:
                action_bar_title = R.string.onboarding_ONBOARD_ROUTING;
                break;
            // Type 19 swaps the up indicator for a close icon, then shares the maps title with 18
            // and 22.
            case 19:
                home_res = R.drawable.ic_close_black_24dp;
                // fall through
            case 18:
            case 22:
                action_bar_title = R.string.ba_notif_maps;
                break;
            case 20: {
                action_bar_title = R.string.rnnr_pair_phone_COMPANION_APP;
                break;
            }
            case 21:
                action_bar_title = R.string.onboarding_DOWNLOADING_MAPS;
                break;
            case 25:
            case 26:
                break;
            case 27: {
                // The argument only gates the title: showFragment passes the short name, but the
                // full BTLE name is what is shown.
                if (subTitle != null) {
                    title = fullBtleName;
                }
                action_bar_title = 0;
                break;
            }
            case 29: {
                action_bar_title = R.string.tutorial_rnnr_MULTISPORT_HANDOVER_Title;
                break;
            }
            case 30: {
                action_bar_title = R.string.ba_notif_header_title;
                break;
            }
            // Types without a case, such as the pairing connect step (6) and the permission step
            // (24), hide the bar and keep the old title.
            default:
                setActionBarState(false, false);
                action_bar_title = 0;
                break;
        }
        // invalidateOptionsMenu reruns onPrepareOptionsMenu, so the debug menu follows the new
        // top.
        showHeader(title, action_bar_title, home_res);
        invalidateOptionsMenu();
    }
    /**
     * Does nothing if the type is already on top. Types that need a bolt re-resolve it when
     * missing or disconnected; if none is found, the steps left need the device, so onboarding
     * finishes as complete, as the firmware and tour steps do without one. The type is pushed only
     * when a fragment was created.
     */
    private void showFragment(int fragmentType,
                              @Nullable Boolean slide /* null = default, true = slide left, false = slide up */) {
        Log2.verbose(TAG, "showFragment", bolt, OnboardingFragmentType.getFragmentName(fragmentType), slide);
        // Stops the same type from being pushed twice when a callback fires again.
        Integer currType = getCurrentFragmentType();
        if (currType != null && currType == fragmentType) {
            Log2.info(TAG, "showFragment fragmentType is already displayed");
            return;
        }
        boolean boltRequired = OnboardingFragmentType.requiresBolt(fragmentType);
        if (boltRequired && (bolt == null || !bolt.isConnectedState())) {
            boolean boltFound = updateOnboardingBolt();
            if (!boltFound) {
                completeOnboarding(true, false);
                return;
            }
        }
        Fragment fragment = null;
        switch (fragmentType) {
            case 0: {
                // With an authorized cloud account, the landing step is skipped. onSkipConfirmed
                // shows the next step itself and fragment stays null, so type 0 is not pushed in
                // this case.
                if (hasCloudAccount()) {
                    onSkipConfirmed();
                    break;
                }
                fragment = new CloudLandingFragment();
                break;
            }
            case 1: {
                fragment = CloudLogInFragment.newInstance();
                break;
            }
            case 2: {
                fragment = ForgotPasswordFragment.newInstance();
                break;
            }
            case 3: {
                fragment = UICloudSignUpFragment.newInstance();
                break;
            }
            case 5: {
                boolean showDialogIntro = true;
                fragment = OnboardingPairingFragment.newInstance(showDialogIntro);
                break;
            }
            case 6: {
                fragment = OnboardingPairConnectingFragment.newInstance(fullBtleName);
                break;
            }
            case 7: {
                // A disconnected device skips Wi-Fi through finishStep, which shows the following
                // step itself; nothing is pushed for 7 here.
                if (!bolt.isConnectedState()) {
                    finishStep(false);
                    break;
                }
                fragment = new OnboardingWifiFragment();
                break;
            }
            case 8: {
                fragment = new AboutYouFragment();
                break;
            }
            case 9: {
                fragment = ShareSiteFragment.newInstanceWithRequestCode(0, true, null, null, 6666);
                break;
            }
            case 10: {
                fragment = new EnableLiveTrackFragment();
                break;
            }
            case 11: {
                fragment = new LocationSharingFragment();
                break;
            }
            case 12: {
                fragment = isRnnr
                        ? new OnboardingFirmwareUpdateRnnrFragment()
                        : new OnboardingFirmwareUpdateFragment();
                break;
            }
            case 13: {
                fragment = BoltTourFragment.newInstance(bolt.getType());
                break;
            }
            case 14: {
                fragment = new RoutingIntroFragment();
                break;
            }
            case 15: {
                fragment = new SavedLocationsFragment();
                break;
            }
            case 16: {
                fragment = LocationChooserFragment.newInstance(0);
                break;
            }
            case 17: {
                fragment = LocationChooserFragment.newInstance(1);
                break;
            }
            case 18: {
                // Maps needs a connected device and finished Wi-Fi. Otherwise fragmentType becomes
                // 13, so the tour is pushed and tagged as 13, not 18.
                if (bolt.isConnectedState() && wifiSetupDone) {
                    fragment = OnboardingMapsFragment.newInstance(bolt.getShortName());
                } else {
                    fragmentType = 13;
                    fragment = BoltTourFragment.newInstance(bolt.getType());
                    break;
                }
                break;
            }
            case 19: {
                fragment = new OnboardingMapsPopupFragment();
                break;
            }
            case 20: {
                fragment = new CompanionInfoFragment();
                break;
            }
            case 21: {
                fragment = new ReadyToGoFragment();
                break;
            }
            case 22: {
                fragment = new DownloadMapsInfoFragment();
                break;
            }
            case 23: {
                boolean isWorkSearch = false;
                fragment = RouteSearchForLocationsFragment.newInstance(isWorkSearch);
                break;
            }
            case 24: {
                fragment = ServicePermissionFragment.newInstance(cameraRequired);
                break;
            }
            case 25: {
                fragment = EmailListFragment.newInstance();
                break;
            }
            case 26: {
                fragment = EmailSelectorFragment.newInstance();
                break;
            }
            case 27: {
                fragment = WatchLocationFragment.newInstance(bolt.getShortName());
                break;
            }
            case 29: {
                fragment = TutorialFragment.newInstance(2);
                break;
            }
            case 30: {
                fragment = OnboardingNotificationFragment.newInstance(bolt.getShortName());
                break;
            }
        }
        // Also reached for types with no case, such as 4 or 28, and by the skips above; in each of
        // these the stack is unchanged.
        if (fragment == null) {
            Log2.error(TAG, "showFragment is null");
            return;
        }
        fragmentStack.push(fragmentType);
        // A null slide means a plain add, except the search step (23), which slides down.
        if (slide != null) {
            if (slide) {
                addFragmentSlideLeft(fragment, OnboardingFragmentType.getFragmentName(fragmentType), true);
            } else {
                addFragmentSlideUp(fragment, OnboardingFragmentType.getFragmentName(fragmentType), true);
            }
        } else {
            if (fragmentType == 23) {
                addFragmentSlideDown(fragment, OnboardingFragmentType.getFragmentName(fragmentType), true);
            } else {
                addFragment(fragment, OnboardingFragmentType.getFragmentName(fragmentType), true);
            }
        }
        // Every step except search refreshes the toolbar, passing the bolt's short name as the
        // subtitle, or null without a bolt.
        if (fragmentType != 23) {
            updateToolbar((bolt != null) ? bolt.getShortName() : null);
        }
    }
    @Nullable
    private Integer getCurrentFragmentType() {
        if (fragmentStack.empty()) {
            Log2.error(TAG, "getCurrentFragmentType mFragmentStack is empty");
            return null;
        }
        Integer fragmentType = fragmentStack.peek();
        if (fragmentType == null) {
            Log2.error(TAG, "getCurrentFragmentType fragmentType is null");
            return null;
        }
        return fragmentType;
    }
    /**
     * Removes the fragment by name but pops whatever type is on top, so callers must call it while
     * fragmentType is the top step. An empty stack is left alone.
     */
    private void popFragment(final int fragmentType) {
        final String fragmentName = OnboardingFragmentType.getFragmentName(fragmentType);
        Log2.verbose(TAG, "popFragment", fragmentName);
        removeFragment(fragmentName);
        if (!fragmentStack.empty()) {
            fragmentStack.pop();
        }
    }
    /**
     * Returns true whenever a bolt is held after the lookup. A failed lookup keeps the earlier
     * bolt and its Roam and Rnnr flags, so a stale, disconnected bolt still counts. An empty name
     * returns false without touching bolt.
     */
    private boolean updateOnboardingBolt() {
        if (fullBtleName.isEmpty()) {
            Log2.error(TAG, "updateOnboardingBolt fullBTLEName is empty");
            return false;
        }
        BoltDevice b = BCSensorManager.getInstance().getBoltByFullBtleName(fullBtleName, false);
        if (b != null) {
            bolt = b;
            isRoam = (bolt.getType() == 4);
            isRnnr = (bolt.getType() == 3);
            Log2.verbose(TAG, "updateOnboardingBolt updated", fullBtleName, bolt, isRoam);
        }
        return (bolt != null);
    }
    /**
     * True only when the device is found, connected and reports its state ready. The cloud
     * callbacks use it to choose Wi-Fi (7) over connect apps (9).
     */
    private boolean hasCloudLogin() {
        if (!updateOnboardingBolt()) {
            return false;
        }
        if (bolt != null && bolt.isConnectedState()) {
            return bolt.isBoltStateReady();
        }
        return false;
    }
    /**
     * Reads the per-type flag written by completeOnboarding; it is false until that flag is set.
     */
    public static boolean isOnboardingComplete(@NonNull Context context, @OnboardingType.OnboardingTypeDef int onBoardingType) {
        return getPrefs(context).getBoolean(onboardingCompleteKey(onBoardingType), false);
    }
    /**
     * The calling activity receives the result under request code 12000. A null name adds no
     * extra, which onCreate treats like an empty name.
     */
    public static void start(@NonNull Activity activity, @OnboardingType.OnboardingTypeDef int onBoardingType, @Nullable String fullBTLEName) {
        Intent intent = new Intent(activity, BCOnboardingActivity.class);
        intent.putExtra("onBoardingType", onBoardingType);
        if (fullBTLEName != null) {
            intent.putExtra("fullBtleName", fullBTLEName);
        }
        activity.startActivityForResult(intent, 12000);
    }
    /**
     * For example, SHORT_ROAM gives the key onboardingComplete-SHORT_ROAM.
     */
    @NonNull
    public static String onboardingCompleteKey(@OnboardingType.OnboardingTypeDef int onBoardingType) {
        return "onboardingComplete-" + onboardingTypeSuffix(onBoardingType);
    }
    @NonNull
    public static String onboardingTypeSuffix(@OnboardingType.OnboardingTypeDef int onBoardingType) {
        switch (onBoardingType) {
            case OnboardingType.LONG:
                return "LONG";
            case OnboardingType.SHORT_ROAM:
                return "SHORT_ROAM";
            case OnboardingType.SHORT_RIVAL:
                return "SHORT_RIVAL";
            case OnboardingType.MULTISPORT_HANDOVER:
                return "MULTISPORT_HANDOVER";
        }
        // Any value outside the four constants reports an assertion.
        Log2.reportAssertion(onBoardingType);
        return "";
    }
    /**
     * setComplete marks the current type done, and sometimes related types too. checkMultisport
     * may open the handover step (29) instead of finishing. Without an active activity, nothing is
     * written and the screen simply finishes.
     */
    private void completeOnboarding(final boolean setComplete, boolean checkMultisport) {
        Log2.verbose(TAG, "completeOnboarding", setComplete);
        final Activity activity = getActiveActivity();
        if (activity != null) {
            SharedPrefs prefs = getPrefs(activity);
            if (setComplete) {
                prefs.putBoolean(onboardingCompleteKey(onboardingType), true);
                boolean isRnnrOnboarded = false;
                // A LONG run on a Roam bolt (type 4) also marks SHORT_ROAM done, and on an Rnnr
                // bolt (type 3) marks SHORT_RIVAL done and counts as Rnnr onboarded.
                switch (onboardingType) {
                    case OnboardingType.LONG:
                        if (bolt != null) {
                            int boltType = bolt.getType();
                            switch (boltType) {
                                case 4:
                                    prefs.putBoolean(onboardingCompleteKey(OnboardingType.SHORT_ROAM), true);
                                    break;
                                case 3:
                                    prefs.putBoolean(onboardingCompleteKey(OnboardingType.SHORT_RIVAL), true);
                                    isRnnrOnboarded = true;
                                    break;
                            }
                        }
                        break;
                    case OnboardingType.SHORT_ROAM:
                        break;
                    case OnboardingType.SHORT_RIVAL:
                        prefs.putBoolean(onboardingCompleteKey(OnboardingType.SHORT_RIVAL), true);
                        isRnnrOnboarded = true;
                        break;
                    case OnboardingType.MULTISPORT_HANDOVER:
                        prefs.putBoolean(onboardingCompleteKey(OnboardingType.MULTISPORT_HANDOVER), true);
                        break;
                    default:
                        break;
                }
                // Rnnr completion sets the GPS assist processor's static flag, then asks the
                // current bolt's processor, if it has one, to update its assist request.
                if (isRnnrOnboarded) {
                    RnnrGpsPosAssistProcessor.setOnboardingComplete(true);
                    if (getBolt() != null) {
                        RnnrGpsPosAssistProcessor gpsProcessor =
                                getBolt().getProcessor(RnnrGpsPosAssistProcessor.class);
                        if (gpsProcessor != null) {
                            gpsProcessor.updateAssistRequested();
                        }
                    }
                }
            }
            // The handover block is skipped once its own completion flag is set, so it is offered
            // only until it has been completed.
            if (checkMultisport && !isOnboardingComplete(activity, OnboardingType.MULTISPORT_HANDOVER)) {
                BoltDevice bolt = getBolt();
                if (bolt != null) {
                    Collection<SensorFinderQuery> queries = SensorFinder.getInstance().getQueries();
                    boolean isPairedBC = false;
                    // A query counts as a paired bike computer when its name maps to an Elemnt
                    // type other than RIVAL or MINI, and either no bolt is known for its sensor id
                    // (including id -1) or that bolt is a bike computer supporting feature 34.
                    if (!queries.isEmpty()) {
                        for (final SensorFinderQuery query : queries) {
                            DeviceType deviceType = DeviceType.fromDeviceName(query.getQuery().getName());
                            if (deviceType != null && deviceType.isElemnt()
                                    && deviceType != DeviceType.WAHOO_ELEMNT_RIVAL
                                    && deviceType != DeviceType.WAHOO_ELEMNT_MINI) {
                                int sensorId = query.getSensorId();
                                BoltDevice immutableBolt = sensorId != -1 ? BCSensorManager.getInstance().getBoltBySensorId(sensorId, false) : null;
                                if (immutableBolt == null || CruxBoltType.isBikeComputer(immutableBolt.getType()) && immutableBolt.isFeatureSupported(34)) {
                                    isPairedBC = true;
                                    break;
                                }
                            }
                        }
                    }
                    // Handover applies to a watch when such a bike computer is paired, or to a
                    // bike computer with feature 34 when the manager already has a watch bolt.
                    boolean isWatchOnboarding = CruxBoltType.isWatch(bolt.getType()) && isPairedBC;
                    boolean isBCOnboarding = CruxBoltType.isBikeComputer(bolt.getType()) && bolt.isFeatureSupported(34)
                            && BCSensorManager.getInstance().hasWatchBolt();
                    if (isWatchOnboarding || isBCOnboarding) {
                        // The activity stays open on the handover step. The switched type makes a
                        // later completion with setComplete write the MULTISPORT_HANDOVER flag.
                        onboardingType = OnboardingType.MULTISPORT_HANDOVER;
                        showFragment(29, true);
                        return;
                    }
                }
            }
            // The saved device name is cleared only when onboarding actually ends here.
            saveBtleName(this, null);
        }
        finish();
    }
    /**
     * Only the Yes button is handled; it marks the current type complete and finishes without the
     * handover check.
     */
    private void confirmExit() {
        Log2.info(TAG, "onOnboardingRequestExit");
        Dialogs.showConfirmDialog(this,
                0,
                R.string.onboarding_Exit_ELEMNT_onboarding,
                null,
                R.string.Yes,
                R.string.No,
                new Dialogs.ButtonCallback() {
                    @Override
                    public void onPositive() {
                        Log2.info(TAG, "onOnboardingRequestExit onConfirmation");
                        completeOnboarding(true, false);
                    }
                });
    }

    /**
     * The notification step (30) leads to About You (8).
     */
    private void onNotificationsNext() {
        showFragment(8, true);
    }

    /**
     * Clears the fullscreen flag that createInitialFragment sets for LONG. If Bluetooth, location
     * services or required permissions are missing, it goes to the permission step (24). Otherwise
     * it goes to cloud (0) with a known device, or to pairing (5) without one.
     */
    @Override
    public void onFinished() {
        Log2.verbose(TAG, "onBCOnboardingVideoComplete");
        final Window window = getWindow();
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        if (!checkPrerequisites()) {
            showFragment(24, true);
            return;
        }
        // A name from the launch intent or startPairing wins over the saved one.
        if (fullBtleName.isEmpty()) {
            String savedBtleName = getSavedBtleName(this);
            if (savedBtleName != null) {
                fullBtleName = savedBtleName;
            }
        }
        boolean boltFound = updateOnboardingBolt();
        if (boltFound) {
            showFragment(0, true);
        } else {
            showFragment(5, true);
        }
    }
    @Nullable
    public static String getSavedBtleName(@NonNull Context context) {
        return getPrefs(context).getStringOrNull("onboarding-FullBTLEName");
    }
    /**
     * Checks run in order and stop at the first failure. The two permission checks apply only once
     * cameraRequired is set.
     */
    private boolean checkPrerequisites() {
        if (!BluetoothAdapterFactory.getAdapter().isEnabled()) {
            return false;
        }
        final boolean locationServicesEnabled = GpsConnector.isLocationServicesEnabled(this);
        if (!locationServicesEnabled) {
            return false;
        }
        if (cameraRequired) {
            final boolean fineLocationGranted = PermissionHelper.hasFineLocation(this);
            if (!fineLocationGranted) {
                return false;
            }
            final boolean cameraPermission = PermissionHelper.hasPermissions(this, Manifest.permission.CAMERA);
            if (!cameraPermission) {
                return false;
            }
        }
        return true;
    }
    /**
     * Removes the connecting step (6) either way. On failure, or when no device is found, no new
     * step is pushed. On success the name is saved, so a later onFinished can find the device, and
     * cloud (0) follows.
     */
    @Override
    public void onPairingResult(boolean success, @NonNull final String message) {
        Log2.verbose(TAG, "onPairingCompleted", success, message, fullBtleName);
        StdAnalyticsManager.trackEvent(new QrScanEvent(success, true));
        popFragment(6);
        if (!success) {
            return;
        }
        boolean boltFound = updateOnboardingBolt();
        if (!boltFound) {
            return;
        }
        saveBtleName(this, fullBtleName);
        showFragment(0, true);
    }
    /**
     * With all four permissions already granted, the notification screen (30) is skipped; without
     * a device it needs, About You (8) follows.
     */
    private void onShareSiteComplete() {
        Log2.verbose(TAG, "onShareSiteComplete");
        final BoltDevice bolt = getBolt();
        if (bolt == null) {
            Log2.error(TAG, "Could not find bolt during onboarding onShareSiteComplete");
            showFragment(8, true);
            return;
        }
        if (PermissionHelper.hasPermissions(this,
                Manifest.permission.READ_CALL_LOG,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECEIVE_SMS)) {
            showFragment(8, true);
        } else {
            showFragment(30, true);
        }
    }
    @Override
    public void finishOnboarding() {
        // The ready-to-go step and the RNNR firmware update share this callback.
        Integer fragmentType = getCurrentFragmentType();
        if (fragmentType != null && fragmentType == 21) {
            onReadyToGoComplete();
            return;
        }
        Log2.verbose(TAG, "onBCOnboardingRnnrFwuCompleted");
        // An Rnnr device completes with the handover check. Roam goes to maps (18), which falls
        // back to the tour without Wi-Fi; other devices go to the tour (13).
        if (isRnnr) {
            completeOnboarding(true, true);
        } else {
            if (isRoam) {
                showFragment(18, true);
            } else {
                showFragment(13, true);
            }
        }
    }
    @Override
    public void finishOnboarding2() {
        // Without a device, onboarding ends as complete. Non-Roam goes to the tour. Roam without
        // Wi-Fi goes to the map download info step (22). Roam with Wi-Fi goes to maps (18) only
        // when a location is known, otherwise to the tour.
        Log2.debug(TAG, "onBCOnboardingFwuCompleted", bolt, isRoam);
        if (!updateOnboardingBolt()) {
            Log2.error(TAG, "onBCOnboardingFwuCompleted no bolt");
            completeOnboarding(true, false);
            return;
        }
        if (!isRoam) {
            Log2.verbose(TAG, "onBCOnboardingFwuCompleted not ROAM");
            showFragment(13, true);
            return;
        }
        if (!wifiSetupDone) {
            Log2.verbose(TAG, "onBCOnboardingFwuCompleted wifi setup skipped");
            showFragment(22, true);
            return;
        }
        if (StdLocationManager.getInstance().getStdLocation() != null) {
            Log2.debug(TAG, "onBCOnboardingFwuCompleted has location");
            showFragment(18, true);
        } else {
            showFragment(13, true);
        }
    }
    @Override
    public void startPairing(@NonNull String fullBTLEName) {
        // The name is stored before showing step 6 because its fragment is built from
        // fullBtleName. Pairing (5) is popped first, so it must be on top.
        Log2.verbose(TAG, "onPairingStarted", fullBTLEName);
        this.fullBtleName = fullBTLEName;
        popFragment(5);
        showFragment(6, true);
    }
    @Override
    public void openSingleDeviceScreen() {
        // updateToolbar invalidates the menu, so the debug item appears while pairing (5) is on
        // top.
        this.showDebugMenu = true;
        updateToolbar(null);
    }
    @Override
    public void onAboutYouComplete() {
        Log2.verbose(TAG, "onOnboardingAboutYouComplete");
        showFragment(10, true);
    }
    @Override
    public void onSignUpRequested() {
        showFragment(3, true);
    }
    @Override
    public void onLogInRequested() {
        showFragment(1, true);
    }
    @Override
    public void onSignUpComplete() {
        // Removes sign-up (3), then continues like onSkipConfirmed: Wi-Fi (7) when the device is
        // connected and ready, otherwise connect apps (9).
        Log2.verbose(TAG, "onCloudSignUpComplete");
        popFragment(3);
        if (this.hasCloudLogin()) {
            showFragment(7, true);
        } else {
            showFragment(9, true);
        }
    }
    @Override
    public void onLoggedIn2() {
        // Removes log-in (1), then picks the same next step as onSignUpComplete.
        Log2.verbose(TAG, "onCloudLogInComplete");
        popFragment(1);
        if (this.hasCloudLogin()) {
            showFragment(7, true);
        } else {
            showFragment(9, true);
        }
    }
    @Override
    public void onSkipConfirmed() {
        Log2.verbose(TAG, "onCloudAuthSkipped");
        if (this.hasCloudLogin()) {
            showFragment(7, true);
        } else {
            showFragment(9, true);
        }
    }
    /**
     * True when the cloud share site is authorized in the share store.
     */
    @Override
    public boolean hasCloudAccount() {
        if (shareHelper == null) {
            shareHelper = new ShareSiteDataStore(this);
        }
        return shareHelper.isAuthorized(ShareSite.WAHOOCLOUD);
    }
    @Override
    public void onForgotPasswordRequested() {
        showFragment(2, true);
    }
    @Override
    public void onLoggedIn() {
        // Removes forgot password (2), then picks the same next step as the other cloud callbacks.
        Log2.verbose(TAG, "onCloudForgotPasswordComplete");
        popFragment(2);
        if (this.hasCloudLogin()) {
            showFragment(7, true);
        } else {
            showFragment(9, true);
        }
    }
    @Override
    public boolean isWifiConnected() {
        return wifiSetupDone;
    }
    @Override
    public void finishStep(boolean wifiSetupDone) {
        Log2.verbose(TAG, "onBCOnboardingWifiComplete", wifiSetupDone);
        this.wifiSetupDone = wifiSetupDone;
        popFragment(7);
        if (onboardingType == OnboardingType.LONG) {
            showFragment(9, true);
        } else {
            showFragment(10, true);
        }
    }
    /**
     * Leaving pairing (5) without a device still goes to the cloud step (0).
     */
    private void onPairingSkipped() {
        Log2.verbose(TAG, "onPairingSkipped");
        popFragment(5);
        showFragment(0, true);
    }
    private void onPairingLocationPermissionDenied() {
        // Like openPairingFallback, it sets cameraRequired and shows the permission step (24) with
        // a plain add.
        Log2.verbose(TAG, "onPairingLocationPermissionDenied");
        cameraRequired = true;
        popFragment(5);
        showFragment(24, null);
    }
    @Override
    public void openPairingFallback() {
        Log2.verbose(TAG, "onPairingCameraPermissionDenied");
        cameraRequired = true;
        popFragment(5);
        showFragment(24, null);
    }
    @Override
    public void onWorkSelected() {
        Log2.verbose(TAG, "onBCOnboardingSavedLocationsWorkComplete");
        showFragment(17, true);
    }
    /**
     * Reached through onNextClicked for any step it does not list. Rnnr goes to watch location
     * (27); others go to firmware (12).
     */
    private void onLocationSharingNext() {
        Log2.verbose(TAG, "onBCOnboardingLocationSharingComplete");
        if (isRnnr) {
            showFragment(27, true);
        } else {
            showFragment(12, true);
        }
    }
    @Override
    public void onCompanionNextClicked() {
        Log2.debug(TAG, "onBCOnboardingCompanionInfoCompleted");
        showFragment(21, true);
    }
    @Override
    public void onAddEmail() {
        showFragment(26, true);
    }
    @Override
    public void setEditable(final boolean visible) {
        if (searchEditText == null) {
            return;
        }
        searchEditText.setCursorVisible(visible);
    }
    @Override
    public void onEmailClicked() {
        showFragment(25, true);
    }
    @Override
    public void onLiveTrackNextClicked() {
        Log2.verbose(TAG, "onBCOnboardingStdLiveTrackCfgComplete");
        if (StdCfgManager.getInstance().isLiveTrackingEnabled()) {
            showFragment(11, true);
            return;
        }
        if (isRnnr) {
            showFragment(27, true);
        } else {
            showFragment(12, true);
        }
    }
    /**
     * Watch location (27) leads to the tour (13).
     */
    private void onRnrrWatchLocationNext() {
        Log2.verbose(TAG, "onBCOnboardingRnrrWatchLocationNext");
        showFragment(13, true);
    }
    @Override
    public void onAllowClicked() {
        Log2.info(TAG, "requestNotificationPermissions");
        PermissionHelper.requestPermissionsIfNeeded(this,
                0,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG,
                Manifest.permission.RECEIVE_SMS);
    }
    @Override
    public void onPermissionsGranted() {
        Log2.verbose(TAG, "onBCOnboardingServicePermissionFragmentCompleted");
        popFragment(24);
        showFragment(5, true);
    }
    @Override
    public void finishSavedLocations() {
        Log2.verbose(TAG, "onBCOnboardingSavedLocationsComplete");
        showFragment(20, true);
    }
    @Override
    public boolean hasNextButton() {
        return true;
    }
    @Override
    protected void onAppBarTextChanged(@NonNull String text) {
        Log2.verbose(TAG, "onAppBarEditTextChanged", text);
        super.onAppBarTextChanged(text);
        Fragment routeSearchForLocationsFragment =
                getFragments().findFragmentByTag("BCRouteSearchForLocationsFragment");
        if (routeSearchForLocationsFragment instanceof RouteSearchForLocationsFragment) {
            ((RouteSearchForLocationsFragment) routeSearchForLocationsFragment).setSearchFilter(text);
        }
    }
    @Override
    public void releaseRouting() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusedView = getCurrentFocus();
        if (focusedView != null && imm != null) {
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }
    private void onReadyToGoComplete() {
        Log2.verbose(TAG, "onBCOnboardingReadyToGoComplete");
        completeOnboarding(true, true);
    }
    @Override
    public void onNextSelected(boolean compatibleIQInstalled) {
        Log2.verbose(TAG, "onBCOnboardingMapsComplete", compatibleIQInstalled);
        if (compatibleIQInstalled) {
            showFragment(13, true);
        } else {
            showFragment(22, true);
        }
    }
    @Override
    public void onTravelSelected() {
        showFragment(19, false);
    }
    @Override
    public void onDisclaimerAccepted() {
        Log2.verbose(TAG, "onBCOnboardingRouteIntroComplete");
        showFragment(15, true);
    }
    @Override
    public void onHomeSelected() {
        Log2.verbose(TAG, "onBCOnboardingSavedLocationsHomeComplete");
        showFragment(16, true);
    }
    @Override
    public void onLocationSelected(@NonNull CloudPoi poi) {
        Log2.verbose(TAG, "routeSelectedFromSearchForLocations", poi);
        popFragment(23);
        resetRouting();
        Fragment chooseLocationFragment =
                getFragments().findFragmentByTag("BCOnboardingRoutingChooseLocationFragment");
        if (!(chooseLocationFragment instanceof LocationChooserFragment)) {
            Log2.error(TAG, "routeSelectedFromSearchForLocations BCOnboardingRoutingChooseLocationFragment not found");
            return;
        }
        ((LocationChooserFragment) chooseLocationFragment).onLocationSelected(poi);
    }
    @Override
    public boolean onDestinationSelected(@NonNull CloudPoi poi) {
        Log2.verbose(TAG, "locationSelected", poi);
        Fragment chooseLocationFragment =
                getFragments().findFragmentByTag("BCOnboardingRoutingChooseLocationFragment");
        if (!(chooseLocationFragment instanceof LocationChooserFragment)) {
            Log2.error(TAG, "locationSelected BCOnboardingRoutingChooseLocationFragment not found");
            return true;
        }
        ((LocationChooserFragment) chooseLocationFragment).onLocationSelected(poi);
        return true;
    }
    @Override
    public void onDoneClicked(boolean showBackgroundNotificationPrompt) {
        onTourCompleted(showBackgroundNotificationPrompt);
    }
    @Override
    public void onDownloadMapsNextClicked() {
        Log2.verbose(TAG, "onBCOnboardingMapDownloadInfoComplete");
        // Pops the map download info step (22), which must be on top, then shows the tour.
        popFragment(22);
        showFragment(13, true);
    }
    /**
     * Looks the device up again first. Roam with success goes to routing intro (14) and Rnnr goes
     * to firmware (12). Everything else, including a missing device, completes without the
     * handover check.
     */
    private void onTourCompleted(boolean success) {
        Log2.verbose(TAG, "onBCOnboardingTourCompleted", success);
        boolean boltFound = updateOnboardingBolt();
        if (!boltFound) {
            Log2.error(TAG, "onBCOnboardingTourCompleted bolt is null, cannot continue");
            completeOnboarding(true, false);
        } else {
            if (isRoam && success) {
                showFragment(14, true);
            } else {
                if (isRnnr) {
                    showFragment(12, true);
                } else {
                    completeOnboarding(true, false);
                }
            }
        }
    }
    @Override
    public void attachRouting() {
        if (searchEditText == null) {
            return;
        }
        final String filter = searchEditText.getText().toString();
        showAppBarEditText(filter, R.string.routes_Take_me_to_Search_for_locations);
    }
    @Override
    public void resetRouting() {
        if (searchEditText != null) {
            searchEditText.setText("");
        }
    }
    @Override
    public void finishRouting() {
        Log2.verbose(TAG, "onPoiLocationCommitted");
        popFragment(16);
    }
    @Override
    public void resetToolbar() {
        if (searchEditText != null) {
            searchEditText.setCursorVisible(false);
        }
        hideAppBarEditText();
    }
    @Override
    public void onEmailSelected() {
        popFragment(26);
    }
    @Override
    public void setMode(int mode) {
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(mode);
        }
    }
    @Override
    @Nullable
    public BoltDevice getBolt() {
        if (bolt == null || !bolt.isConnectedState()) {
            updateOnboardingBolt();
        }
        return bolt;
    }
    @Nullable
    @Override
    protected Fragment createInitialFragment() {
        Log2.verbose(TAG, "createFragment onBoardingType", onboardingType);
        StdFragment stdFragment = null;
        switch (onboardingType) {
            case OnboardingType.LONG:
                if (getWindow() != null) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                stdFragment = new VideoIntroFragment();
                fragmentStack.push(4);
                break;
            case OnboardingType.SHORT_ROAM:
                if (bolt != null && isRoam) {
                    stdFragment = new OnboardingWifiFragment();
                    fragmentStack.push(7);
                } else {
                    completeOnboarding(true, false);
                }
                break;
            case OnboardingType.SHORT_RIVAL:
                if (bolt != null && isRnnr) {
                    stdFragment = WatchLocationFragment.newInstance(bolt.getShortName());
                    fragmentStack.push(27);
                } else {
                    completeOnboarding(true, false);
                }
                break;
            default:
                break;
        }
        return stdFragment;
    }
    @Override
    public void onSync() {
    }
    @Override
    public void onSyncComplete() {
    }
    /**
     * Several steps share this callback; the step on top decides where it leads.
     */
    @Override
    public void onNextClicked() {
        Integer fragmentType = getCurrentFragmentType();
        if (fragmentType == null) {
            Log2.error(TAG, "onNextClicked no step");
            return;
        }
        switch (fragmentType) {
            case 5:
                onPairingSkipped();
                break;
            case 9:
                onShareSiteComplete();
                break;
            case 27:
                onRnrrWatchLocationNext();
                break;
            case 30:
                onNotificationsNext();
                break;
            // Any other step, such as location sharing (11), continues as onLocationSharingNext
            // decides.
            default:
                onLocationSharingNext();
                break;
        }
    }

    @Override
    public void onLocationPermissionGranted() {
        Log2.verbose(TAG, "onPairingLocationPermissionGranted");
    }

    /**
     * A watch location that could not be chosen moves on to the next step.
     */
    @Override
    public void onLocationResult(boolean isSelected) {
        Log2.verbose(TAG, "onRnrrWatchLocationResult", isSelected);
        // A selected location leaves the current step in place.
        if (!isSelected) {
            onRnrrWatchLocationNext();
        }
    }

    @Override
    public void detachRouting() {
        releaseRouting();
    }

    @Override
    public void dismiss() {
        popFragment(23);
    }

    @Override
    @Nullable
    public BoltDevice getService() {
        return getBolt();
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }
    /**
     * Passes no indicator, so the current up icon is kept.
     */
    @SuppressLint("RestrictedApi")
    private void setActionBarState(boolean enabled, boolean showUpEnabled) {
        configureActionBar(enabled, showUpEnabled, null);
    }
    /**
     * Animation is turned off, so show and hide take effect at once. The indicator is set only
     * when up is enabled and a drawable is given.
     */
    @SuppressLint("RestrictedApi")
    private void configureActionBar(boolean enabled, boolean showUpEnabled, @Nullable @DrawableRes Integer upDrawable) {
        final ActionBar abar = getSupportActionBar();
        if (abar != null) {
            abar.setShowHideAnimationEnabled(false);
            if (showUpEnabled) {
                abar.setHomeButtonEnabled(true);
                abar.setDisplayHomeAsUpEnabled(true);
                if (upDrawable != null) {
                    abar.setHomeAsUpIndicator(upDrawable);
                }
            } else {
                abar.setHomeButtonEnabled(false);
                abar.setDisplayHomeAsUpEnabled(false);
            }
            if (enabled) {
                abar.show();
            } else {
                abar.hide();
            }
        }
    }
    /**
     * A non-null title wins over titleRes. A zero titleRes or homeRes leaves the bar's current
     * title or indicator unchanged.
     */
    @Override
    public void showHeader(@Nullable String title, @StringRes int titleRes, @DrawableRes int homeRes) {
        final ActionBar abar = getSupportActionBar();
        if (abar != null) {
            if (title != null) {
                abar.setTitle(title);
            } else if (titleRes != 0) {
                abar.setTitle(titleRes);
            }
            if (homeRes != 0) {
                abar.setHomeAsUpIndicator(homeRes);
            }
        }
    }
    @Nullable
    @Override
    public String getTargetVersion() {
        return targetVersion;
    }

    /**
     * Stores the version returned by getTargetVersion; null clears it.
     */
    @Override
    public void onUpdateStarted(@Nullable final String finalReleaseVersion) {
        targetVersion = finalReleaseVersion;
    }
    /**
     * Returns the field built in onCreate, so the app bar and attachRouting work on the same text.
     */
    @Override
    @Nullable
    protected EditText createAppBarEditText() {
        return searchEditText;
    }
    @Override
    public boolean onPrepareOptionsMenu(@NonNull Menu menu) {
        menu.clear();
        final Integer currentFragmentType = getCurrentFragmentType();
        if (currentFragmentType != null && currentFragmentType == 5 && showDebugMenu) {
            getMenuInflater().inflate(R.menu.bc_onboarding_debug_menu, menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.bc_show_pair_elemnt_bottom_sheet_fragment:
                PairElemntBottomSheetFragment.show(getSupportFragmentManager(), showDebugMenu, new PairElemntBottomSheetFragment.SelectionListener() {
                    @Override
                    public void onElemntChosen(@NonNull String btleName) {
                        Log2.verbose(TAG, "<< BCPairElemntBottomSheetFragment onElemntPaired", btleName);
                        startPairing(btleName);
                    }
                });
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Values of the onBoardingType launch extra; onboardingTypeSuffix maps each to a preference
     * key suffix.
     */
    public static class OnboardingType {
        public static final int LONG = 0;
        public static final int SHORT_ROAM = 1;
        public static final int SHORT_RIVAL = 2;
        public static final int MULTISPORT_HANDOVER = 3;
        @Retention(RetentionPolicy.SOURCE)
        public @interface OnboardingTypeDef {
        }
    }
}
