/*
 * Shows an onboarding screen that asks for fine location permission, either through the runtime
 * permission prompt or by opening this app's page in the system settings, depending on flags given
 * at construction. newInstance stores three flags in the arguments bundle. onViewCreated reads
 * them to relabel the texts and grant button and to show or hide skip, and a grant tap runs
 * requestLocationPermission. Outcomes reach the host activity through LocationPermissionsListener.
 * In settings mode the result is picked up in onResume when the user comes back, because the
 * settings screen is started without a result callback.
 */
package app.onboarding;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.helpers.PermissionHelper;
import com.ralrevio.boltcompanion.R;

import com.ralrevio.support.managers.PermissionRequest;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.ui.common.UIButton;

public class LocationPermissionsFragment extends StdFragment {

    @NonNull
    private final static String TAG = "UILocationPermissionsFragment";

    /**
     * Counts denials from the runtime prompt in this instance and is read only when
     * requestMultipleTimesUponDeny is set. It is never reset, so once it reaches 2 any later
     * denial is reported at once. It is not saved in the bundle, so a recreated fragment starts
     * again from 0.
     */
    private int denyCount = 0;

    /**
     * The flags travel in the arguments bundle rather than fields, so they are still there when
     * the system recreates the fragment.
     */
    public static LocationPermissionsFragment newInstance(boolean skipEnabled, boolean shouldNavigateToSettings, boolean requestMultipleTimesUponDeny) {
        LocationPermissionsFragment f = new LocationPermissionsFragment();

        Bundle args = new Bundle();
        args.putBoolean("skipEnabled", skipEnabled);
        args.putBoolean("shouldNavigateToSettings", shouldNavigateToSettings);
        args.putBoolean("requestMultipleTimesUponDeny", requestMultipleTimesUponDeny);
        f.setArguments(args);

        return f;
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    //
    // LocationPermissionsListener
    //
    // ////////////////////////////////////////////////////////////////////////////////////////////

    public interface LocationPermissionsListener {

        void onPermissionGranted();

        void onPermissionDenied();

        void onSkip();
    }

    /**
     * Returns the host activity when it implements the listener. Otherwise it logs and returns a
     * listener whose methods do nothing, so callers need no null check and the event is dropped.
     */
    @NonNull
    private LocationPermissionsFragment.LocationPermissionsListener getListener() {
        Activity activity = getLiveActivity();
        if (activity instanceof LocationPermissionsFragment.LocationPermissionsListener) {
            return (LocationPermissionsFragment.LocationPermissionsListener) activity;
        } else {
            Log2.error(TAG, "getParent no parent");
            return new LocationPermissionsFragment.LocationPermissionsListener() {
                @Override
                public void onPermissionGranted() {

                }

                @Override
                public void onPermissionDenied() {

                }

                @Override
                public void onSkip() {

                }
            };
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    //
    // UI
    //
    // ////////////////////////////////////////////////////////////////////////////////////////////

    private void requestLocationPermission() {
        Log2.verbose(TAG, "requestLocationPermission");

        // A missing flag defaults to false, which selects the runtime prompt path.
        boolean shouldNavigateToSettings = getArgumentsOrNew().getBoolean("shouldNavigateToSettings", false);

        if (shouldNavigateToSettings) {
            Activity ha = getHostActivity();
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The "package:" URI makes the settings screen open on this app's own details page.
            intent.setData(Uri.parse("package:" + ha.getPackageName()));
            // The flags start the settings page in a new task, keep it out of the history stack
            // once the user leaves it, and hide it from recents.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            ha.startActivity(intent);
        } else {
            // onNotPermitted and onPermitted are the only places where the prompt path reports its
            // outcome to the listener.
            requestPermission2(new PermissionRequest(Manifest.permission.ACCESS_FINE_LOCATION) {
                @Override
                protected void onNotPermitted() {
                    boolean requestMultipleTimesUponDeny = getArgumentsOrNew().getBoolean("requestMultipleTimesUponDeny", false);

                    if (!requestMultipleTimesUponDeny) {
                        getListener().onPermissionDenied();
                    } else {
                        denyCount++;

                        // Example: the first denial raises denyCount to 1 and prompts again, and
                        // the second raises it to 2 and reports the denial.
                        if (denyCount >= 2) {
                            getListener().onPermissionDenied();
                        } else {
                            // The recursive call reads shouldNavigateToSettings again, which is
                            // still false, so the prompt is shown once more.
                            requestLocationPermission();
                        }
                    }

                }

                @Override
                protected void onPermitted() {
                    getListener().onPermissionGranted();
                }
            });
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ui_location_permissions_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        Bundle d = getArgumentsOrNew();
        boolean shouldNavigateToSettings = d.getBoolean("shouldNavigateToSettings", false);

        // In settings mode, coming back from the settings page resumes the fragment, and this
        // check reports the grant. It also fires on first display and on every later resume while
        // the permission is held. In prompt mode the grant is reported only by onPermitted.
        if (PermissionHelper.hasFineLocation(getHostActivity())) {
            if (shouldNavigateToSettings) {
                getListener().onPermissionGranted();
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle d = getArgumentsOrNew();
        boolean shouldNavigateToSettings = d.getBoolean("shouldNavigateToSettings", false);

        TextView titleTV = requireViewById(R.id.ui_lpf_title);
        TextView descTV = requireViewById(R.id.ui_lpf_description);

        UIButton grantButton = StdFragment.findView(view, R.id.ui_lpf_grant);

        // Settings mode swaps in texts telling the user to pick the allow option there, and
        // relabels the button because a tap opens settings instead of a prompt.
        if (shouldNavigateToSettings) {
            titleTV.setText(R.string.Android_requires_Location_Permissions_to_pair_sensors);
            descTV.setText(R.string.Android_Be_sure_to_choose_Allow_using_app);
            grantButton.setText(R.string.SETTINGS);
        }

        grantButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestLocationPermission();
            }
        });

        final View skipButton = findView(view, R.id.ui_lpf_skip);
        // Bundle.getBoolean without a default returns false for a missing key, so skip is hidden
        // unless it was enabled explicitly.
        boolean skipEnabled = d.getBoolean("skipEnabled");

        if (skipEnabled) {
            skipButton.setVisibility(View.VISIBLE);
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log2.verbose(TAG, "didSkipLocationPermissions");
                    getListener().onSkip();
                }
            });
        } else {
            // GONE removes the button from the layout rather than leaving an empty space.
            skipButton.setVisibility(View.GONE);
        }

    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

}
