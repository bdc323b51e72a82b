/*
 * Runs a two-stage forgot-password form against the cloud client: the user enters an email to
 * request a reset, and after a successful request the same screen offers a password field and a
 * login button. onCreateView looks the views up once into the shared FormViews holder, which the
 * click handlers and network callbacks then update. Text watchers enable the send and login
 * buttons only while their inputs look usable. A successful login is reported to the host activity
 * through ForgotPasswordListener.
 */
package com.ralrevio.support.ui.cloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.share.WahooCloudClient;
import com.ralrevio.support.ui.common.UIButton;
import com.ralrevio.support.view.Dialogs;

import app.cloud.CloudUser;
import com.ralrevio.boltcompanion.R;
import app.log.Log2;
import app.log.LogFormat;
import app.http.NetResult;

public class ForgotPasswordFragment extends StdFragment {

    @NonNull
    public static String TAG = "UICloudForgotPasswordFragment";

    /**
     * One instance is reused to mask the password again each time the show/hide toggle returns to
     * hidden.
     */
    private final PasswordTransformationMethod passwordTransformation = new PasswordTransformationMethod();

    /**
     * Holds the form's views; every field is assigned in onCreateView, and the handlers and
     * callbacks below read them only after that.
     */
    private class FormViews {
        @NonNull
        ProgressBar progressBar;

        @NonNull
        AppCompatTextView titleText;

        @NonNull
        AppCompatTextView messageText;

        @NonNull
        AppCompatEditText emailInput;

        @NonNull
        AppCompatEditText passwordInput;

        @NonNull
        TextView showHideButton;

        @NonNull
        UIButton sendEmailButton;

        @NonNull
        UIButton loginButton;
    }

    @NonNull
    private FormViews views = new FormViews();

    public interface ForgotPasswordListener {

        void onLoggedIn();

    }

    /**
     * Flipped by each show/hide click; decides which way the next click switches.
     */
    private boolean passwordVisible = false;

    @NonNull
    public static ForgotPasswordFragment newInstance() {
        return new ForgotPasswordFragment();
    }

    /**
     * Logs in with the email and password currently in the form, keeping the progress bar visible
     * until the result arrives.
     */
    @SuppressLint("RestrictedApi")
    private void attemptLogin() {
        Log2.info(TAG, "onLogin");

        String email = views.emailInput.getText().toString();
        String password = views.passwordInput.getText().toString();

        views.progressBar.setVisibility(View.VISIBLE);

        Activity activity = getHostActivity();
        final WahooCloudClient cloudClient = new WahooCloudClient(activity);
        Log2.info(TAG, ">> WahooCloudClient authorize in onLoginSelected");
        cloudClient.authorizeForEnvironment(email, password, 0, new WahooCloudClient.AuthorizeCallback() {

            @Override
            public void onAuthorizeResult(@NonNull NetResult result, @Nullable CloudUser cloudUser) {
                // Success is judged by receiving a CloudUser, not by the result status.
                boolean success = cloudUser != null;
                Log2.infoOrError(TAG, success, "<< WahooCloudClient onAuthorize in onLoginSelected",
                        LogFormat.okOrFailed(success), result, cloudUser);
                if (success) {
                    getListener().onLoggedIn();
                } else {
                    // A missing HTTP status reads as -1; only 401 swaps the title and message for
                    // the wrong-password error, while every failure tints the password field red.
                    // Example: a status of 500 leaves the texts unchanged but still tints the
                    // field.
                    int httpStatus = result.getHttpStatusOr(-1);
                    if (httpStatus == 401) {
                        views.titleText.setText(
                                getStringRes(R.string.Forgot_Password_error_text1));
                        views.messageText
                                .setText(getStringRes(R.string.Forgot_Password_error_password));
                    }

                    Resources res = getResources();
                    if (res != null) {
                        int errorRed = res.getColor(R.color.error_red);
                        ColorStateList colorStateList = ColorStateList.valueOf(errorRed);

                        views.passwordInput.setSupportBackgroundTintList(colorStateList);
                    }
                }
                // The progress bar is hidden on both outcomes.
                views.progressBar.setVisibility(View.GONE);
            }

            // Left empty; all handling happens in onAuthorizeResult.
            @Override
            public void onResult(boolean ok) {}
        });
    }

    /**
     * Sends a reset request for the email in the form; the send button is only enabled while that
     * text passes the email check.
     */
    private void requestPasswordReset() {
        String email = views.emailInput.getText().toString();

        views.progressBar.setVisibility(View.VISIBLE);

        Log2.info(TAG, ">> WahooCloudClient recoverPassword in onForgotPasswordClicked");
        new WahooCloudClient(getHostActivity()).recoverPassword(email, 0, new NetResult.ResultHandler() {
            @Override
            public void onResult(@NonNull NetResult result) {
                boolean success = result.isSuccessful();
                Log2.infoOrErrorSingle(TAG, success, "<< WahooCloudClient onComplete in onForgotPasswordClicked",
                        result);
                views.progressBar.setVisibility(View.GONE);
                // On success the form moves to the login stage; on failure it stays on the email
                // stage and shows the email error texts.
                if (success) {
                    showResetSuccess();
                } else {
                    views.titleText
                            .setText(getStringRes(R.string.Forgot_Password_error_text1));
                    views.messageText
                            .setText(getStringRes(R.string.Forgot_Password_error_email));
                }
            }
        });
    }

    /**
     * Freezes the email the reset was sent to, so the login that follows uses that same address,
     * shows the password field and swaps the send button for the login button.
     */
    private void showResetSuccess() {
        views.titleText.setText(getStringRes(R.string.Forgot_Password_success_text1));
        views.messageText.setText(getStringRes(R.string.Forgot_Password_success_text2));

        // Disable email input
        views.emailInput.setClickable(false);
        views.emailInput.setEnabled(false);
        views.emailInput.setFocusable(false);

        views.passwordInput.setVisibility(View.VISIBLE);

        // Hide email button and show login button
        views.sendEmailButton.setVisibility(View.GONE);
        views.loginButton.setVisibility(View.VISIBLE);
    }

    @NonNull
    public ForgotPasswordListener getListener() {
        // Falls back to a no-op listener, after logging an error, when the live activity is
        // missing or does not implement the interface, so callers can always call onLoggedIn.
        Activity activity = getLiveActivity();
        if (activity instanceof ForgotPasswordListener) {
            return (ForgotPasswordListener) activity;
        } else {
            Log2.error(TAG, "getParent no parent");
            return new ForgotPasswordListener() {

                @Override
                public void onLoggedIn() {

                }
            };
        }
    }

    @NonNull
    @Override
    protected String getFragmentLogTag() {
        return TAG;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.ui_cloud_log_in_forgot_password_fragment,
                container,
                false);

        views.progressBar = findView(view, R.id.ui_clifpf_progress);
        views.titleText = findView(view, R.id.ui_clifpf_text1);
        views.messageText = findView(view, R.id.ui_clifpf_text2);
        views.emailInput = findView(view, R.id.ui_clifpf_email);
        // The whole text is rechecked on every change, so the send button always follows the
        // current email validity.
        views.emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(@NonNull CharSequence s, int start, int before, int count) {
                if (Dialogs.isValidEmail(s.toString())) {
                    views.sendEmailButton.setEnabled(true);
                } else {
                    views.sendEmailButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(android.text.Editable s) {}
        });

        views.passwordInput = findView(view, R.id.ui_clifpf_password);
        views.passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text or a single space counts as no password: the toggle is hidden and
                // login disabled. Example: "" and " " disable login, while two spaces enable it.
                if (s != null) {
                    String value = s.toString();
                    if (value.isEmpty() || value.equals(" ")) {
                        views.showHideButton.setVisibility(View.GONE);
                        views.loginButton.setEnabled(false);
                    } else {
                        views.showHideButton.setVisibility(View.VISIBLE);
                        views.loginButton.setEnabled(true);
                    }
                }
            }

            @Override
            public void afterTextChanged(android.text.Editable s) {}
        });

        views.showHideButton = findView(view, R.id.ui_clifpf_showhide_password);
        views.showHideButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Clearing the transformation method shows the characters plainly; the button
                // label then names the action the next click will perform.
                if (passwordVisible) {
                    views.showHideButton.setText(getStringRes(R.string.SHOW));
                    views.passwordInput.setTransformationMethod(passwordTransformation);
                } else {
                    views.showHideButton.setText(getStringRes(R.string.HIDE));
                    views.passwordInput.setTransformationMethod(null);
                }
                passwordVisible = !passwordVisible;
            }
        });

        views.sendEmailButton = findView(view, R.id.ui_clifpf_send_email);
        views.sendEmailButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                requestPasswordReset();
            }
        });

        views.loginButton = findView(view, R.id.ui_clifpf_login);
        views.loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        return view;
    }
}
