/*
 * Shows a landing screen with log in, sign up and skip buttons. Log in and sign up are forwarded
 * straight to the host activity through CloudLandingListener. Skip first shows a confirm dialog
 * and reports the skip only when its positive button is pressed. The host is looked up again on
 * each click, and a do-nothing listener stands in when the host lacks the interface, so the click
 * is logged and dropped rather than causing a crash.
 */
package com.ralrevio.boltcompanion.ui.onboarding;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.ui.common.UIButton;
import com.ralrevio.support.view.Dialogs;

/**
 * Allow a user to Log In, Sign up or Skip.
 */
public class CloudLandingFragment extends StdFragment {
    @NonNull
    private static final String TAG = "BCOnboardingCloudLandingFragment";

    /**
     * Implemented by the hosting activity, which decides what each choice leads to.
     */
    public interface CloudLandingListener {
        void onLogInRequested();

        void onSignUpRequested();

        void onSkipConfirmed();
    }

    /**
     * Builds a new do-nothing listener on every call when the host does not implement the
     * interface, logging an error each time.
     */
    @NonNull
    private CloudLandingListener getParentListener() {
        Activity activity = getHostActivity();
        if (activity instanceof CloudLandingListener) {
            return (CloudLandingListener) activity;
        }
        Log2.error(TAG, "getParent no parent");
        return new CloudLandingListener() {
            @Override
            public void onLogInRequested() {
                // Do nothing
            }

            @Override
            public void onSignUpRequested() {
                // Do nothing
            }

            @Override
            public void onSkipConfirmed() {
                // Do nothing
            }
        };
    }

    private void onLogInClicked() {
        getParentListener().onLogInRequested();
    }

    private void onSignUpClicked() {
        getParentListener().onSignUpRequested();
    }

    private void onSkipClicked() {
        // The skip is reported only from onPositive; no other dialog outcome is handled here, so
        // any other outcome leaves this screen as it is.
        Dialogs.showConfirmDialog(getHostActivity(),
                0,
                0,
                R.string.A_Wahoo_Fitness_Cloud_account_allows_us_to,
                R.string.OK,
                null,
                new Dialogs.ButtonCallback() {
                    @Override
                    protected void onPositive() {
                        getParentListener().onSkipConfirmed();
                    }
                });
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's view is attached to the container by the
        // fragment manager, not here.
        View view = inflater.inflate(R.layout.bc_onboarding_cloud_landing_fragment, container,
                false);

        // The layout must supply UIButton views under these ids, or the cast throws
        // ClassCastException.
        UIButton logInBtn = (UIButton) findView(view, R.id.ui_onboarding_clf_log_in);
        logInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLogInClicked();
            }
        });

        UIButton signUpBtn = (UIButton) findView(view, R.id.ui_onboarding_clf_sign_up);
        signUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSignUpClicked();
            }
        });

        // Only a click listener is needed here, so the skip control is kept as a plain View with
        // no cast.
        View skipBtn = findView(view, R.id.ui_onboarding_clf_skip);
        skipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSkipClicked();
            }
        });

        return view;
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }
}
