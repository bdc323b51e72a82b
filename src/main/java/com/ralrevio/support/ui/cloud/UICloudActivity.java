/*
 * Hosts the cloud account flow of landing, log in, forgot password and sign up, tracking the
 * screen on top in step (0 landing, 1 log in, 2 forgot password, 3 sign up). Each request callback
 * from a fragment pushes the next fragment with a slide, sets step and calls showCurrentStep,
 * which restyles the action bar and status bar to match. Back presses and the toolbar up button
 * move step back along with the fragment stack. Finishing a login or sign-up ends the activity,
 * reporting RESULT_DONE on some paths.
 */
package com.ralrevio.support.ui.cloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.ralrevio.support.ui.common.FragmentHostActivity;

import com.ralrevio.boltcompanion.R;
import app.util.DisplayUtils;

public class UICloudActivity extends FragmentHostActivity
        implements CloudLandingFragment.LandingListener,
        CloudLogInFragment.LogInListener,
        ForgotPasswordFragment.ForgotPasswordListener,
        UICloudSignUpFragment.SignUpHost {

    // Result code reported when the cloud flow completes
    public static final int RESULT_DONE = 99;

    @NonNull
    private static final String TAG = "UICloudActivity";

    private static final String EXTRA_LOG_IN = "launch_log_in";

    private static final String EXTRA_SIGN_UP = "launch_sign_up";

    /**
     * Set in onCreate from the launch extras, then by each request callback and goBack; it must
     * match the fragment on top for the bar styling to be right.
     */
    private int step = 0;

    @SuppressLint("RestrictedApi")
    private void setBackNavigation(boolean isTrue) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setShowHideAnimationEnabled(false);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (isTrue) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * Maps each step to the screen beneath it: sign up (3) returns to landing (0), forgot password
     * (2) to log in (1), log in (1) to landing (0), and landing stays at 0.
     */
    private void goBack() {
        switch (step) {
            case 0:
                break;

            case 3:
                step -= 3;
                break;

            default:
                step--;
                break;
        }
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    /**
     * Log in wins when both flags are true, and with neither set the landing screen is shown.
     * Example: start(a, true, true, code) puts only the log-in extra.
     */
    public static void start(@NonNull Activity activity, @Nullable Boolean launchLogin, @Nullable Boolean launchSignUp, int requestCode) {
        Intent intent = new Intent(activity, UICloudActivity.class);
        if (launchLogin != null && launchLogin) {
            intent.putExtra(EXTRA_LOG_IN, true);
        } else if (launchSignUp != null && launchSignUp) {
            intent.putExtra(EXTRA_SIGN_UP, true);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    private void showCurrentStep() {
        Window window = getWindow();
        // The landing step hides the action bar and uses a black status bar with light styling
        // cleared; every other step shows the back-enabled bar over a grey, light status bar.
        if (step == 0) {
            setBackNavigation(false);

            window.setStatusBarColor(ContextCompat.getColor(this, R.color.black));
            DisplayUtils.clearLightStatusBar(this);

        } else {
            setBackNavigation(true);

            window.setStatusBarColor(ContextCompat.getColor(this, R.color.grey_5));
            DisplayUtils.setLightStatusBar(this);

            switch (step) {
                case 3:
                    setToolbarTitle(getString(R.string.SIGN_UP));
                    break;

                case 1:
                    setToolbarTitle(getString(R.string.LOG_IN));
                    break;

                case 2:
                    setToolbarTitle(getString(R.string.FORGOT_PASSWORD));
                    break;

                // Unknown step values hide the action bar again.
                default:
                    setBackNavigation(false);
                    break;
            }
        }
    }

    private void setToolbarTitle(@NonNull String title) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /**
     * Called back after a login from the forgot-password screen; finishes without setting
     * RESULT_DONE.
     */
    @Override
    public void onLoggedIn() {
        finish();
    }

    @Override
    public void onSignUpComplete() {
        setResult(RESULT_DONE);
        finish();
    }

    @Override
    public void onForgotPasswordRequested() {
        addFragmentSlideLeft(ForgotPasswordFragment.newInstance(), ForgotPasswordFragment.TAG, true);
        step = 2;
        showCurrentStep();
    }

    @Nullable
    @Override
    protected Fragment createInitialFragment() {
        // Reads the same extras as onCreate, so the first fragment and the starting step agree.
        if (getLaunchIntent().getBooleanExtra(EXTRA_LOG_IN, false)) {
            return CloudLogInFragment.newInstance();

        } else if (getLaunchIntent().getBooleanExtra(EXTRA_SIGN_UP, false)) {
            return UICloudSignUpFragment.newInstance();

        } else {
            return new CloudLandingFragment();
        }
    }

    @Override
    public void onSkipConfirmed() {
        finish();
    }

    @Override
    public void onSignUpRequested() {
        addFragmentSlideLeft(UICloudSignUpFragment.newInstance(), "UICloudLogInFragment", true);
        step = 3;
        showCurrentStep();
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Overrides
    // ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onBackPressed() {
        Intent intent = getLaunchIntent();
        boolean shouldLaunchLogIn = intent.getBooleanExtra(EXTRA_LOG_IN, false);
        boolean shouldLaunchSignUp = intent.getBooleanExtra(EXTRA_SIGN_UP, false);

        // Prevents user from going back to landing page if they launched Log In or Sign Up directly.
        if (!(shouldLaunchLogIn || shouldLaunchSignUp) || step == 2) {
            // Example: launched straight into log in, the forgot-password screen at step 2 still
            // steps back to 1, but a back press at step 1 leaves step unchanged.
            this.goBack();
            this.showCurrentStep();

        }

        // Prevents keyboard from staying on after back pressed
        if (this.getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        }

        // Step and styling are already updated when the base handling runs.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // step is chosen from the launch extras before super.onCreate, and showCurrentStep applies
        // it afterwards.
        if (getLaunchIntent().getBooleanExtra(EXTRA_LOG_IN, false)) {
            step = 1;
        } else if (getLaunchIntent().getBooleanExtra(EXTRA_SIGN_UP, false)) {
            step = 3;
        } else {
            step = 0;
        }
        super.onCreate(savedInstanceState);
        this.showCurrentStep();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // The toolbar up arrow takes the same path as the system back button, so both keep
            // step in line.
            case android.R.id.home:
                this.onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Pushes the log-in fragment first, then sets step and restyles, the same order as the other
     * request callbacks.
     */
    @Override
    public void onLogInRequested() {
        addFragmentSlideLeft(CloudLogInFragment.newInstance(), "UICloudLogInFragment", true);
        step = 1;
        showCurrentStep();
    }

    /**
     * Unlike onLoggedIn, reports RESULT_DONE to the caller before finishing.
     */
    @Override
    public void onLoggedIn2() {
        setResult(RESULT_DONE);
        finish();
    }

}
