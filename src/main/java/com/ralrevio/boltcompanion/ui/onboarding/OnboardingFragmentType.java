/*
 * Integer identifiers for each onboarding screen, with an IntDef that lets lint limit parameters
 * to them. Three switch lookups use these identifiers: isValid marks four screens as unusable,
 * requiresBolt lists the screens that need a paired device, and getFragmentName gives each screen
 * a name string that matches the TAG used in its fragment. OnboardingFragmentHost gathers every
 * screen's callback interface into one type. An activity implementing it passes the instanceof
 * checks in each fragment's getHostListener, so the screens reach their real host instead of the
 * no-op fallback.
 */
package com.ralrevio.boltcompanion.ui.onboarding;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import app.log.Log2;
import app.onboarding.AboutYouFragment;

import com.ralrevio.boltcompanion.ui.routes.RouteSearchForLocationsFragment;
import com.ralrevio.boltcompanion.ui.routes.RouteTakeMeToFragment;
import com.ralrevio.support.ui.cloud.CloudLandingFragment;
import com.ralrevio.support.ui.cloud.CloudLogInFragment;
import com.ralrevio.support.ui.cloud.ForgotPasswordFragment;
import com.ralrevio.support.ui.cloud.UICloudSignUpFragment;
import com.ralrevio.support.ui.livetrack.EmailListFragment;
import com.ralrevio.support.ui.livetrack.EmailSelectorFragment;
import com.ralrevio.support.ui.share.ShareSiteFragment;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@SuppressWarnings("SpellCheckingInspection")
public class OnboardingFragmentType {

    /**
     * Retained only in source, so the annotation limits arguments at lint time and has no effect
     * at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
                    CLOUD_LANDING,
                    CLOUD_LOG_IN,
                    CLOUD_FORGOT_PASSWORD,
                    CLOUD_SIGN_UP,
                    VIDEO,
                    PAIRING,
                    PAIR_CONNECTING,
                    WIFI,
                    ABOUT_YOU,
                    SHARE_SITE,
                    ENABLE_LIVE_TRACK,
                    LOCATION_SHARING,
                    FIRMWARE_UPDATE,
                    TOUR,
                    ROUTING_INTRO,
                    ROUTING_SAVED_LOCATIONS,
                    ROUTING_CHOOSE_LOCATION,
                    ROUTING_CHOOSE_LOCATION_ALT,
                    MAPS,
                    MAPS_DOWNLOAD_POPUP,
                    COMPANION,
                    READY_TO_GO,
                    DOWNLOAD_MAPS_INFO,
                    ROUTE_SEARCH,
                    SERVICE_PERMISSION,
                    LIVE_TRACK_EMAIL_LIST,
                    CLOUD_EMAIL_SELECTOR,
                    WATCH_LOCATION,
                    TUTORIAL_RNNR,
                    NOTIFICATIONS_RNNR,
                    })
    public @interface FragmentTypeDef {}

    /**
     * Values run from 0 to 30 with 28 unused, so there are 30 constants and the largest value is
     * not one less than the count.
     */
    public static final int CLOUD_LANDING = 0;
    public static final int CLOUD_LOG_IN = 1;
    public static final int CLOUD_FORGOT_PASSWORD = 2;
    public static final int CLOUD_SIGN_UP = 3;

    public static final int VIDEO = 4;
    public static final int PAIRING = 5;
    public static final int PAIR_CONNECTING = 6;
    public static final int WIFI = 7;
    public static final int ABOUT_YOU = 8;
    public static final int SHARE_SITE = 9;
    public static final int ENABLE_LIVE_TRACK = 10;
    public static final int LOCATION_SHARING = 11;

    public static final int FIRMWARE_UPDATE = 12;
    public static final int TOUR = 13;

    public static final int ROUTING_INTRO = 14;
    public static final int ROUTING_SAVED_LOCATIONS = 15;
    public static final int ROUTING_CHOOSE_LOCATION = 16;
    public static final int ROUTING_CHOOSE_LOCATION_ALT = 17;

    public static final int MAPS = 18;
    public static final int MAPS_DOWNLOAD_POPUP = 19;
    public static final int COMPANION = 20;

    public static final int READY_TO_GO = 21;

    public static final int DOWNLOAD_MAPS_INFO = 22;

    public static final int ROUTE_SEARCH = 23;
    public static final int SERVICE_PERMISSION = 24;
    public static final int LIVE_TRACK_EMAIL_LIST = 25;
    public static final int CLOUD_EMAIL_SELECTOR = 26;

    public static final int WATCH_LOCATION = 27;

    /**
     * 28 is skipped between WATCH_LOCATION and TUTORIAL_RNNR.
     */
    public static final int TUTORIAL_RNNR = 29;
    public static final int NOTIFICATIONS_RNNR = 30;

    /**
     * Returns false only for VIDEO, PAIRING, PAIR_CONNECTING and SERVICE_PERMISSION; every other
     * listed type returns true.
     */
    public static boolean isValid(@FragmentTypeDef int fragmentType) {
        switch (fragmentType) {
            case CLOUD_LANDING:
            case CLOUD_LOG_IN:
            case CLOUD_FORGOT_PASSWORD:
            case CLOUD_SIGN_UP:
                return true;

            case VIDEO:
            case PAIRING:
            case PAIR_CONNECTING:
            case SERVICE_PERMISSION:
                return false;

            case WIFI:
            case ABOUT_YOU:
            case SHARE_SITE:
            case ENABLE_LIVE_TRACK:
            case LOCATION_SHARING:
            case FIRMWARE_UPDATE:
            case TOUR:

            case ROUTING_INTRO:
            case ROUTING_SAVED_LOCATIONS:
            case ROUTING_CHOOSE_LOCATION:
            case ROUTING_CHOOSE_LOCATION_ALT:

            case MAPS:
            case MAPS_DOWNLOAD_POPUP:
            case COMPANION:

            case READY_TO_GO:
            case DOWNLOAD_MAPS_INFO:

            case ROUTE_SEARCH:
            case LIVE_TRACK_EMAIL_LIST:
            case CLOUD_EMAIL_SELECTOR:

            case WATCH_LOCATION:

            case TUTORIAL_RNNR:
            case NOTIFICATIONS_RNNR:

                return true;

            default:
                // An unknown value reports an assertion but still counts as valid, so callers
                // cannot rely on false to reject it.
                Log2.reportAssertion("BCOnboardingFragmentTypeEnum invalid value");
                return true;
        }
    }

    /**
     * The screens built from the paired device or its state; the others, such as the cloud
     * sign-in that skipping the pairing leads to, show without one.
     */
    public static boolean requiresBolt(@FragmentTypeDef int fragmentType) {
        switch (fragmentType) {
            case WIFI:
            case FIRMWARE_UPDATE:
            case TOUR:
            case MAPS:
            case WATCH_LOCATION:
            case NOTIFICATIONS_RNNR:
                return true;
            default:
                return false;
        }
    }

    /**
     * The returned names match the fragments' log tags. For example, LOCATION_SHARING gives
     * "BCOnboardingLocationSharingFragment", the TAG in LocationSharingFragment.
     */
    @NonNull
    public static String getFragmentName(@FragmentTypeDef int fragmentType) {
        switch (fragmentType) {
            case OnboardingFragmentType.CLOUD_LANDING:
                return "UICloudLandingFragment";
            case OnboardingFragmentType.CLOUD_LOG_IN:
                return "UICloudLogInFragment";
            case OnboardingFragmentType.CLOUD_FORGOT_PASSWORD:
                return "UICloudForgotPasswordFragment";
            case OnboardingFragmentType.CLOUD_SIGN_UP:
                return "UICloudSignUpFragment";

            case OnboardingFragmentType.VIDEO:
                return "BCOnboardingVideoFragment";
            case OnboardingFragmentType.PAIRING:
                return "BCOnboardingPairingFragment";
            case OnboardingFragmentType.PAIR_CONNECTING:
                return "BCOnboardingPairConnectingFragment";
            case OnboardingFragmentType.WIFI:
                return "BCWifiFragment";

            case OnboardingFragmentType.ABOUT_YOU:
                return "UIAboutYouFragment";
            case OnboardingFragmentType.SHARE_SITE:
                return "UIShareSiteFragment";
            case OnboardingFragmentType.ENABLE_LIVE_TRACK:
                return "BCOnboardingEnableLiveTrackFragment";
            case OnboardingFragmentType.LOCATION_SHARING:
                return "BCOnboardingLocationSharingFragment";
            case OnboardingFragmentType.FIRMWARE_UPDATE:
                return "BCOnboardingFirmwareUpdateFragment";
            case OnboardingFragmentType.TOUR:
                return "BCOnboardingTourFragment";
            case OnboardingFragmentType.ROUTING_INTRO:
                return "BCOnboardingRoutingIntroFragment";
            case OnboardingFragmentType.ROUTING_SAVED_LOCATIONS:
                return "BCOnboardingRoutingSavedLocationsFragment";
            case OnboardingFragmentType.ROUTING_CHOOSE_LOCATION:
            // Both routing-choice types map to the same name, so the name alone cannot tell them
            // apart.
            case OnboardingFragmentType.ROUTING_CHOOSE_LOCATION_ALT:
                return "BCOnboardingRoutingChooseLocationFragment";
            case OnboardingFragmentType.MAPS:
                return "BCOnboardingMapsFragment";
            case OnboardingFragmentType.MAPS_DOWNLOAD_POPUP:
                return "BCOnboardingMapsDownloadPopUpFragment";
            case OnboardingFragmentType.COMPANION:
                return "BCOnboardingCompanionFragment";
            case OnboardingFragmentType.READY_TO_GO:
                return "BCOnboardingReadyToGoFragment";
            case OnboardingFragmentType.DOWNLOAD_MAPS_INFO:
                return "BCOnboardingDownloadMapsInfoFragment";
            case OnboardingFragmentType.ROUTE_SEARCH:
                return "BCRouteSearchForLocationsFragment";
            case OnboardingFragmentType.SERVICE_PERMISSION:
                return "BCOnboardingServicePermissionFragment";
            case OnboardingFragmentType.LIVE_TRACK_EMAIL_LIST:
                return "UILiveTrackCfgEmailListFragment";
            case OnboardingFragmentType.CLOUD_EMAIL_SELECTOR:
                return "UILiveTrackCfgEmailSelectorFragment";
            case OnboardingFragmentType.WATCH_LOCATION:
                return "BCOnboardingWatchLocationFragment";
            case OnboardingFragmentType.TUTORIAL_RNNR:
                return "BCTutorialRnnrFragment";
            case OnboardingFragmentType.NOTIFICATIONS_RNNR:
                return "BCOnboardingNotificationsRnnrFragment";
        }
        // Reached only for values with no case above. It reports an assertion and returns an empty
        // name instead of throwing.
        Log2.reportAssertion("BCOnboardingFragmentTypeEnum invalid value");
        return "";
    }

    /**
     * Package-private union of all the per-screen host interfaces. Where two interfaces declare
     * the same method, such as getBolt in both firmware hosts, the implementing activity supplies
     * a single method that serves both.
     */
    interface OnboardingFragmentHost extends CloudLandingFragment.LandingListener, CloudLogInFragment.LogInListener,
                    com.ralrevio.boltcompanion.ui.onboarding.CloudLandingFragment.CloudLandingListener,
                    OnboardingWifiFragment.ParentListener, PairConnectedFragment.ParentListener,
                    ForgotPasswordFragment.ForgotPasswordListener, UICloudSignUpFragment.SignUpHost,
                    ShareSiteFragment.ShareSiteHost, AboutYouFragment.AboutYouHost, LocationSharingFragment.LocationSharingHost,
                    OnboardingPairingFragment.Callbacks, EnableLiveTrackFragment.EnableLiveTrackListener,
                    VideoIntroFragment.VideoFinishListener,
                    OnboardingFirmwareUpdateFragment.FirmwareUpdateHost, TourFragment.TourHost,
                    OnboardingPairConnectingFragment.Callback, RoutingIntroFragment.RoutingIntroHost,
                    SavedLocationsFragment.SavedLocationsHost, RouteTakeMeToFragment.RouteHost,
                    RouteSearchForLocationsFragment.RouteSearchListener, CompanionInfoFragment.CompanionInfoListener,
                    OnboardingMapsFragment.MapsStepListener, ReadyToGoFragment.ReadyToGoHost,
                    DownloadMapsInfoFragment.DownloadMapsInfoListener, ServicePermissionFragment.ServicePermissionHost,
                    EmailListFragment.EmailListListener, EmailSelectorFragment.EmailSelectorListener,
                    WatchLocationFragment.WatchLocationListener, OnboardingFirmwareUpdateRnnrFragment.FirmwareUpdateRnnrHost,
                    OnboardingNotificationFragment.Host {}

}
