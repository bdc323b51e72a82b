/*
 * Shows the entry screen for the cloud account with three choices: log in, sign up, or skip. Each
 * choice is passed to the host activity through LandingListener, which is looked up again on every
 * click. Skip asks for confirmation first, and only the dialog's positive button reaches the
 * listener. If the host does not implement the interface, an error is logged and the choice is
 * dropped by a no-op listener.
 */
package com.ralrevio.support.ui.cloud;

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

public class CloudLandingFragment extends StdFragment {

    @NonNull
    private final static String TAG = "UICloudLandingFragment";

    /**
     * Callbacks the host activity must implement to receive the user's choice from this screen.
     */
    public interface LandingListener {

        void onLogInRequested();

        void onSignUpRequested();

        void onSkipConfirmed();

    }

    /**
     * Resolved on each call rather than cached, so it follows whichever activity currently hosts
     * the fragment; the no-op fallback keeps clicks from crashing when no listening host is
     * attached.
     */
    @NonNull
    private LandingListener getListener() {
        Activity activity = getHostActivity();
        if (activity != null && activity instanceof LandingListener)
            return ((LandingListener) activity);

        Log2.error(TAG, "getParent no parent");
        return new LandingListener() {

            @Override
            public void onLogInRequested() {
            }

            @Override
            public void onSignUpRequested() {
            }

            @Override
            public void onSkipConfirmed() {
            }

        };
    }

    private void onLogInClicked() {
        getListener().onLogInRequested();
    }

    private void onSignUpClicked() {
        getListener().onSignUpRequested();
    }

    /**
     * Skipping is not forwarded directly: a confirmation dialog explains the account and offers
     * OK, and only its positive callback notifies the listener.
     */
    private void onSkipClicked() {
        Dialogs.showConfirmDialog(
                getHostActivity(),
                0,
                0,
                R.string.A_Wahoo_Fitness_Cloud_account_allows_us_to, 
                R.string.OK,
                null,
                new Dialogs.ButtonCallback() {

                    @Override
                    protected void onPositive() {
                        // The dialog callback's onDismiss3 runs before the listener is told, so
                        // the skip is handled after that step.
                        onDismiss3();
                        getListener().onSkipConfirmed();
                    }

                }
        );
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.ui_cloud_landing_fragment, container, false);

        UIButton loginButton = findView(view, R.id.ui_clf_log_in);
        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onLogInClicked();
            }

        });

        UIButton signUpButton = findView(view, R.id.ui_clf_sign_up);
        signUpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onSignUpClicked();
            }

        });

        // Looked up as a plain View since only a click listener is needed, unlike the two
        // UIButtons above.
        View skipButton = findView(view, R.id.ui_clf_skip);
        skipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onSkipClicked();
            }

        });

        return view;
    }

    //
    // Logging
    //

    @Override
    @NonNull
    protected String getLogTag() {
        // Same string as TAG, so log lines from the base class and this class share a tag.
        return "UICloudLandingFragment";
    }
}
