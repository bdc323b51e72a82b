/*
 * Runs a pairing flow that starts on the pairing fragment and switches to the connecting fragment
 * once a bolt id is chosen. When pairing reports a result, it records an analytics event, may
 * start onboarding chosen by bolt type, and then finishes. The action bar stays hidden until
 * openSingleDeviceScreen turns it on. A debug menu item opens a bottom sheet whose chosen bolt id
 * enters the same startPairing path.
 */
package com.ralrevio.boltcompanion.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import app.log.Log2;
import app.analytics.events.QrScanEvent;
import app.analytics.events.StdAnalyticsManager;
import app.sensor.std.BoltSensor;

import com.ralrevio.boltcompanion.BoundServiceFragment;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BCSensorManager;
import com.ralrevio.boltcompanion.ui.onboarding.BCOnboardingActivity;
import com.ralrevio.boltcompanion.ui.onboarding.OnboardingPairConnectingFragment;
import com.ralrevio.boltcompanion.ui.onboarding.OnboardingPairingFragment;

public class BCQrScanActivity extends BoundServiceFragment
        implements OnboardingPairingFragment.Callbacks, OnboardingPairConnectingFragment.Callback {

    @NonNull
    private static final String TAG = "BCQrScanActivity";

    @Override
    protected @NonNull String getLogTag() {
        return TAG;
    }

    public static void launch(@NonNull Activity activity) {
        Log2.info(TAG, "launch");
        activity.startActivity(new Intent(activity, BCQrScanActivity.class));
    }

    /**
     * Starts false, so onCreate hides the action bar. Only openSingleDeviceScreen sets it to true,
     * and nothing sets it back.
     */
    private boolean closeIconEnabled = false;

    /**
     * Shows the whole action bar when closeIconEnabled is true and hides it otherwise. It does
     * nothing when there is no support action bar.
     */
    private void updateNavIcon() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!closeIconEnabled) {
                actionBar.hide();
            } else {
                actionBar.show();
            }
        }
    }

    /**
     * Runs on both success and failure, so the analytics event carries the success flag either
     * way. Type 4 starts onboarding flow 1 and type 3 starts flow 2, each only if that flow is not
     * yet complete. Other types, or a bolt that cannot be found, start nothing. The activity
     * finishes in every case, after any onboarding start.
     */
    @Override public void onPairingResult(boolean success, @NonNull String boltId) {
        StdAnalyticsManager.trackEvent(new QrScanEvent(success, false));
        Log2.info(TAG, "<< onBoltConnected", boltId);
        BoltSensor bolt = BCSensorManager.getInstance().getBoltByFullBtleName(boltId, true);
        if (bolt != null) {
            // Bolt type decides which onboarding flow to start
            switch (bolt.getType()) {
                case 4:
                    if (!BCOnboardingActivity.isOnboardingComplete(this, 1)) {
                        BCOnboardingActivity.start(this, 1, boltId);
                    }
                    break;
                case 3:
                    if (!BCOnboardingActivity.isOnboardingComplete(this, 2)) {
                        BCOnboardingActivity.start(this, 2, boltId);
                    }
                    break;
            }
        }
        finish();
    }

    protected boolean hasNavIcon() {
        return true;
    }

    @Override protected @Nullable Fragment createInitialFragment() {
        return OnboardingPairingFragment.newInstance(false);
    }

    /**
     * The pairing fragment's callback and the bottom sheet selection both arrive here and replace
     * the current fragment with the connecting screen.
     */
    @Override public void startPairing(@NonNull String boltId) {
        replaceFragment(OnboardingPairConnectingFragment.newInstance(boltId));
    }

    /**
     * This callback, like openPairingFallback and onNextClicked below, takes no action in this
     * activity.
     */
    @Override public void onLocationPermissionGranted() {}

    @Override public void openSingleDeviceScreen() {
        closeIconEnabled = true;
        updateNavIcon();
    }

    @Override public void openPairingFallback() {}

    @Override public void onNextClicked() {}

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateNavIcon();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the debug menu, and returning true makes it visible.
        getMenuInflater().inflate(R.menu.bc_onboarding_debug_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The bottom sheet receives the current closeIconEnabled value. A bolt chosen there
            // goes through startPairing just like a scanned one.
            case R.id.bc_show_pair_elemnt_bottom_sheet_fragment: {
                PairElemntBottomSheetFragment.show(
                        getSupportFragmentManager(),
                        closeIconEnabled,
                        new PairElemntBottomSheetFragment.SelectionListener() {
                            @Override public void onElemntChosen(@NonNull String boltId) {
                                Log2.verbose(TAG, "<< BCPairElemntBottomSheetFragment onPairAttempt", boltId);
                                startPairing(boltId);
                            }
                        }
                );
                return true;
            }
        }
        // Any other item falls through to the superclass handling.
        return super.onOptionsItemSelected(item);
    }
}
