/*
 * Runs an email and password login form against the cloud service and reports the outcome to the
 * host activity. Text watchers keep two flags saying whether each field holds more than a lone
 * space, and the login button is enabled only while both are set. A login click validates the
 * email and then the password, marks the failing field in red, and stops there. Otherwise it shows
 * a spinner and calls authorizeForEnvironment with the staging flag. Its callback either calls
 * onLoggedIn2 on the host or shows an error and tints both fields. All widgets live in LogInViews,
 * which onCreateView fills, so every handler depends on that method having run.
 */
package com.ralrevio.support.ui.cloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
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

import app.cloud.CloudUser;
import app.config2.StdCfgManager;
import app.http.NetResult;
import app.log.Log2;
import app.log.LogFormat;
import com.ralrevio.boltcompanion.R;
import app.util.AppEnv;
import app.util.DisplayUtils;

import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.share.WahooCloudClient;
import com.ralrevio.support.ui.common.UIButton;
import com.ralrevio.support.ui.common.UIItemSwitch;
import com.ralrevio.support.view.Dialogs;

public class CloudLogInFragment extends StdFragment {

    @NonNull
    public static final String TAG = "UICloudLogInFragment";

    /**
     * One shared instance, reapplied each time the password is masked again after being shown.
     */
    private final PasswordTransformationMethod passwordTransformation = new PasswordTransformationMethod();

    public interface LogInListener {

        void onForgotPasswordRequested();

        void onLoggedIn2();

    }

    private class LogInViews {

        @NonNull TextView errorText;
        @NonNull AppCompatEditText emailInput;
        @NonNull AppCompatEditText passwordInput;
        @NonNull TextView showHideButton;
        @NonNull UIButton loginButton;
        @NonNull ProgressBar loginProgress;
        @NonNull UIItemSwitch stagingSwitch;
        @NonNull UIButton googleButton;
        @NonNull TextView forgotPasswordView;

    }

    @NonNull
    private LogInViews views = new LogInViews();

    /**
     * Starts false, so the first tap on the show/hide button reveals the password.
     */
    private boolean passwordVisible = false;

    /**
     * Set by the text watchers: a field counts as filled unless it is empty or exactly one space,
     * e.g. " " gives false but "  " or "a" gives true.
     */
    private boolean emailFilled = false;
    private boolean passwordFilled = false;

    /**
     * Called after every flag change, so the button tracks both fields live; e.g. clearing the
     * email disables it even when the password is filled.
     */
    private void updateLoginButton() {
        views.loginButton.setEnabled(emailFilled && passwordFilled);
    }

    @NonNull
    public static CloudLogInFragment newInstance() {
        return new CloudLogInFragment();
    }

    /**
     * Same fallback pattern as the landing screen, but resolves the activity through
     * getActivityOrNull.
     */
    @NonNull
    private LogInListener getListener() {
        Activity activity = getActivityOrNull();
        if (activity != null && activity instanceof LogInListener)
            return ((LogInListener) activity);

        Log2.error(TAG, "getParent no parent");
        return new LogInListener() {

            @Override
            public void onForgotPasswordRequested() {
            }

            @Override
            public void onLoggedIn2() {
            }

        };
    }

    /**
     * Encodes the switch as 1 or 0 for the environment argument of authorizeForEnvironment.
     */
    private int isStagingEnabled() {
        return views.stagingSwitch.getChecked() ? 1 : 0;
    }

    @SuppressLint("RestrictedApi")
    private void onForgotPasswordClicked() {
        Log2.info(TAG, "onForgotPasswordClicked");

        DisplayUtils.hideKeyboard(getHostActivity());

        getListener().onForgotPasswordRequested();
    }

    /**
     * Email is checked before password, so when both are bad only the email error shows; each
     * failed check returns before the spinner or any network call.
     */
    @SuppressLint("RestrictedApi")
    private void attemptLogin() {

        Editable emailEdit = views.emailInput.getText();
        // A null Editable is treated as an empty string, which then fails validation.
        String email = (emailEdit != null) ? emailEdit.toString() : "";

        if (!Dialogs.isValidEmail(email)) {
            views.errorText.setVisibility(View.VISIBLE);
            views.errorText.setText(getStringRes(R.string.Email_is_invalid));
            Resources r = getResources();
            if (r!=null) {
                views.emailInput.setSupportBackgroundTintList(ColorStateList.valueOf(r.getColor(R.color.error_red)));
            }
            return;
        }

        Editable passwordEdit = views.passwordInput.getText();
        String password = (passwordEdit != null) ? passwordEdit.toString() : "";

        if (password.isEmpty()) {
            views.errorText.setVisibility(View.VISIBLE);
            views.errorText.setText(getStringRes(R.string.Invalid_password));
            Resources r = getResources();
            if (r!=null) {
                views.passwordInput.setSupportBackgroundTintList(ColorStateList.valueOf(r.getColor(R.color.error_red)));
            }
            return;
        }

        // The spinner appears only after both checks pass and is hidden again by the callback on
        // both success and failure.
        views.loginProgress.setVisibility(View.VISIBLE);

        Activity activity = getHostActivity();
        int staging = isStagingEnabled();
        // A new client is built for each attempt, bound to the current host activity.
        WahooCloudClient wahooCloudClient = new WahooCloudClient(activity);

        Log2.info(TAG, ">> WahooCloudClient authorize in onLoginSelected");
        wahooCloudClient.authorizeForEnvironment(email, password, staging, new WahooCloudClient.AuthorizeCallback() {
            @Override
            public void onAuthorizeResult(@NonNull NetResult result, @Nullable CloudUser cloudUser) {
                // The result can arrive after the fragment has left its activity; returning early
                // avoids touching views and resources then, which also leaves the spinner
                // untouched.
                if (isDetached() || getActivity() == null) return;
                // Success depends only on receiving a user, not on the NetResult itself.
                boolean success = cloudUser != null;
                Log2.infoOrError(TAG, success, "<< WahooCloudClient onAuthorize in onLoginSelected", LogFormat.okOrFailed(success), result, cloudUser);

                if (success) {
                    getListener().onLoggedIn2();
                } else {
                    views.errorText.setVisibility(View.VISIBLE);
                    // Falls back to -1 when the result has no HTTP status, so that case gets the
                    // generic failure text; only 401 is reported as wrong credentials.
                    int httpStatus = result.getHttpStatusOr(-1);
                    if (httpStatus == 401) {
                        views.errorText.setText(getStringRes(R.string.Email_or_Password_is_incorrect));
                    } else {
                        views.errorText.setText(getStringRes(R.string.Failed_to_login));
                    }

                    Resources r = getResources();
                    if (r!=null) {
                        ColorStateList errorColor = ColorStateList.valueOf(r.getColor(R.color.error_red));
                        views.emailInput.setSupportBackgroundTintList(errorColor);
                        views.passwordInput.setSupportBackgroundTintList(errorColor);
                    }
                }
                // Runs after both branches, so on success the spinner is hidden after onLoggedIn2
                // returns.
                views.loginProgress.setVisibility(View.GONE);
            }

            @Override
            public void onResult(boolean success) {
            }
        });


    }

    private void onGoogleClicked() {
    }

    /**
     * The keyboard is hidden first, then the validation and login attempt run.
     */
    private void onLoginClicked() {
        DisplayUtils.hideKeyboard(getHostActivity());

        attemptLogin();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ui_cloud_log_in_fragment, container, false);

        views.errorText = findView(view, R.id.ui_clif_error_text);

        views.emailInput = findView(view, R.id.ui_clif_email);
        // Recomputes emailFilled on every edit and refreshes the login button at once.
        views.emailInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null) {
                    String email = s.toString();
                    emailFilled = (!email.isEmpty() && !email.equals(" "));
                    updateLoginButton();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });

        views.passwordInput = findView(view, R.id.ui_clif_password);
        views.passwordInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null) {
                    String password = s.toString();
                    passwordFilled = (!password.isEmpty() && !password.equals(" "));
                    // The show/hide control is visible only while the password field has content.
                    if (passwordFilled) {
                        views.showHideButton.setVisibility(View.VISIBLE);
                    } else {
                        views.showHideButton.setVisibility(View.GONE);
                    }
                    updateLoginButton();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });

        views.showHideButton = findView(view, R.id.ui_clif_showhide_password);
        views.showHideButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When shown, masking is restored and the label becomes SHOW; when hidden, a null
                // transformation displays plain text and the label becomes HIDE; the flag flips
                // afterwards.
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

        views.stagingSwitch = findView(view, R.id.ui_clif_staging);
        // The staging switch is shown only when the config allows it; debuggable builds also
        // pre-check it without firing its change callback.
        if (StdCfgManager.getInstance().isStagingServerAllowed()) {
            views.stagingSwitch.setVisibility(View.VISIBLE);
            Activity activity = getActivityOrNull();
            if (activity!=null) {
                if (AppEnv.isDebuggable(activity)) {
                    views.stagingSwitch.setCheckedNoCallback(true);
                }
            }
        } else {
            views.stagingSwitch.setVisibility(View.GONE);
        }

        views.loginButton = findView(view, R.id.ui_clif_login);
        views.loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onLoginClicked();
            }

        });

        views.loginProgress = findView(view, R.id.ui_clif_login_progress);

        // SRC_IN replaces the spinner's colour with white while keeping the drawable's alpha
        // shape.
        Drawable d = views.loginProgress.getIndeterminateDrawable();
        if (d != null) {
            d.setColorFilter(
                    getHostActivity().getResources().getColor(R.color.white),
                    PorterDuff.Mode.SRC_IN
            );
        }

        views.googleButton = findView(view, R.id.ui_clif_google);
        views.googleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onGoogleClicked();
            }

        });

        // Hides the keyboard and forwards the request to the host through
        // onForgotPasswordRequested.
        views.forgotPasswordView = findView(view, R.id.ui_clif_forgot_password);
        views.forgotPasswordView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onForgotPasswordClicked();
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
        // Same string as TAG, so both logging paths share one tag.
        return "UICloudLogInFragment";
    }
}
