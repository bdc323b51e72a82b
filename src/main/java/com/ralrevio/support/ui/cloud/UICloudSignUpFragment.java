/*
 * Builds a sign-up screen that collects an email and password, asks for two agreement switches,
 * and creates a cloud account through a client call. Text watchers and switch listeners keep the
 * emailValid and passwordValid flags current and call updateSignupEnabled, so the sign-up button
 * is enabled only while all four inputs pass. A tap runs signUp, which validates, shows progress,
 * disables the button and calls createAccount. The callback either sets accountCreated or shows an
 * error and restores the button. refreshData later calls checkPendingAccount, which tells the host
 * activity through SignUpHost once cloud sync has settled.
 */
package com.ralrevio.support.ui.cloud;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import app.util.AppEnv;
import app.util.DisplayUtils;
import app.http.NetResult;
import app.log.Log2;
import app.log.LogFormat;
import app.config2.StdCfgManager;
import app.cloud.CloudSyncManager;
import app.cloud.StdCloudUserSyncManager;
import app.cloud.Endpoints;
import app.cloud.CloudUser;
import com.ralrevio.boltcompanion.R;

import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.share.WahooCloudClient;
import com.ralrevio.support.ui.common.UIButton;
import com.ralrevio.support.ui.common.UIItemSwitch;
import com.ralrevio.support.view.Dialogs;

/**
 * The host activity should implement {@link SignUpHost}
 */
public class UICloudSignUpFragment extends StdFragment {
    /**
     * Used as the log tag for every log call in this class and returned by getLogTag.
     */
    @NonNull
    public static final String TAG = "UICloudLogInFragment";

    /**
     * One mask instance is reused each time the password is hidden again; setting a null
     * transformation shows the text unmasked.
     */
    private final PasswordTransformationMethod passwordMask = new PasswordTransformationMethod();

    /**
     * The view fields are only bound in onCreateView, so every method that touches views relies on
     * the fragment's view having been created first.
     */
    @NonNull
    private Views views = new Views();

    /**
     * Records which state the show/hide toggle last applied; it is flipped after each click, not
     * before.
     */
    private boolean passwordVisible = false;

    /**
     * Set by the email watcher: true when the text is neither empty nor exactly one space, so " "
     * gives false but "a" or two spaces give true.
     */
    private boolean emailValid = false;

    /**
     * Set by the password watcher with the same rule as emailValid.
     */
    private boolean passwordValid = false;

    /**
     * Set true only when a user comes back from the create call; cleared on failure or once
     * checkPendingAccount has notified the host.
     */
    private boolean accountCreated = false;

    /**
     * All four must hold, for example a valid email and password with only one switch checked
     * leaves the button disabled.
     */
    private void updateSignupEnabled() {
        views.signupButton.setEnabled(emailValid && passwordValid && views.gdprSwitch.isChecked() && views.privacySwitch.isChecked());
    }

    /**
     * While sync is running or scheduled, the flag stays set and the progress stays visible, so a
     * later refreshData call retries. The host is notified first, then the flag is cleared, so the
     * completion is reported once per created account.
     */
    @UiThread
    private void checkPendingAccount() {
        if (accountCreated) {
            CloudSyncManager csm = StdCloudUserSyncManager.getDefaultInstance();
            if (!csm.isSyncing() && !csm.isSyncScheduled()) {
                getHostListener().onSignUpComplete();
                accountCreated = false;
                views.progressBar.setVisibility(View.GONE);
                views.signupButton.setEnabled(true);
            }
        }
    }

    /**
     * Create an instance
     */
    public
    @NonNull
    static UICloudSignUpFragment newInstance() {
        return new UICloudSignUpFragment();
    }

    @Override
    protected
    @NonNull
    String getLogTag() {
        return TAG;
    }

    /**
     * A new client is built for each attempt from the host activity, and both result callbacks go
     * to the shared onComplete.
     */
    private void createAccount(@NonNull String email, @NonNull String password, @NonNull String firstName, @NonNull String lastName, boolean keepUpdated, int env) {
        WahooCloudClient cloudClient = new WahooCloudClient(getHostActivity());

        cloudClient.createAccount(email, password, firstName, lastName, keepUpdated, env, new CloudUser.Listener() {

            @Override
            public void onSuccess(@NonNull NetResult result, @Nullable CloudUser user) {
                onComplete(result, user);
            }

            @Override
            public void onFailure(@NonNull NetResult result, @Nullable CloudUser user) {
                onComplete(result, user);
            }

            private void onComplete(@NonNull NetResult result, @Nullable CloudUser user) {
                // Success is judged by a non-null user, not by which callback fired, so onSuccess
                // with no user takes the error path.
                boolean isOk = user != null;
                Log2.infoOrError(TAG, isOk, "<< WahooCloudClient onComplete in onCreateAccountSelected",
                        LogFormat.okOrFailed(isOk), user);
                if (isOk) {
                    // The button stays disabled and the progress stays visible here;
                    // checkPendingAccount finishes the flow after sync settles.
                    accountCreated = true;
                } else {
                    // The error text is chosen in order: the payload's "error" field, then the
                    // result message, then the generic string resource.
                    if (result.getPayloadObject() != null) {
                        String error = result.getPayloadObject().optString("error");
                        // An empty "error" field falls back to the generic message rather than
                        // showing a blank error.
                        if (error != null && !TextUtils.isEmpty(error)) {
                            showError(error);
                        } else {
                            showError(getStringRes(R.string.Failed_to_create_account));
                        }
                    } else if (result.getMessage() != null) {
                        // Concatenating with an empty string turns the message into a String for
                        // showError.
                        showError("" + result.getMessage());
                    } else {
                        showError(getStringRes(R.string.Failed_to_create_account));
                    }
                    // After a failure the button is enabled again whenever all inputs are still
                    // valid, so the user can retry.
                    updateSignupEnabled();
                    views.progressBar.setVisibility(View.GONE);
                    accountCreated = false;
                }
            }
        });
    }

    /**
     * Returns the live activity when it implements SignUpHost; otherwise it logs an error and
     * returns a listener that does nothing, so callers need no null check, but the completion is
     * then dropped.
     */
    private
    @NonNull
    SignUpHost getHostListener() {
        Activity parent = getLiveActivity();
        if (parent instanceof SignUpHost) {
            return (SignUpHost) parent;
        }

        Log2.error(TAG, "getParent no parent");
        return new SignUpHost() {
            @Override
            public void onSignUpComplete() {
            }
        };
    }

    /**
     * Host activities implement this to learn that an account was created and that cloud sync has
     * settled.
     */
    public interface SignUpHost {
        void onSignUpComplete();
    }

    /** Returns 1 when the staging switch is checked, otherwise 0. */
    private int getStagingEnvironment() {
        return views.stagingSwitch.getChecked() ? 1 : 0;
    }

    /**
     * Hands a fixed address to whatever app handles ACTION_VIEW; reached from the clickable span
     * in the privacy policy text.
     */
    private void openPrivacyPolicy() {
        Log2.info(TAG, "onPrivacyPolicyClicked");
        startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/privacy-policy"))
        );
    }

    /**
     * Reached from the California policy link's click listener; it opens its page the same way
     * openPrivacyPolicy does.
     */
    private void openCaliforniaPrivacyPolicy() {
        Log2.info(TAG, "onPrivacyPolicyForCaliforniaClicked");
        startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/privacy-notice-for-californians"))
        );
    }

    /**
     * Runs on a sign-up button tap. A failed check shows an error and returns before progress is
     * shown, so the button stays enabled for another try.
     */
    private void signUp() {
        Log2.info(TAG, "onSignupClicked");

        Activity parent = getHostActivity();
        // The keyboard is hidden before any check, so it is dismissed whether or not validation
        // passes.
        DisplayUtils.hideKeyboard(parent);
        Editable emailEditable = views.emailField.getText();
        String email = emailEditable != null ? emailEditable.toString() : "";
        // This check is stricter than the watcher's rule, which only rejects empty or single-space
        // text.
        if (!Dialogs.isValidEmail(email)) {
            showError(getStringRes(R.string.Invalid_email));
            return;
        }

        Editable passwordEditable = views.passwordField.getText();
        String password = passwordEditable != null ? passwordEditable.toString() : "";
        // Only emptiness is rejected here; a password of several spaces passes both this check and
        // the watcher.
        if (password.isEmpty()) {
            showError(getStringRes(R.string.Invalid_password));
            return;
        }

        String firstName = "";
        String lastName = "";

        // An error from an earlier attempt no longer holds once the checks pass.
        views.errorText.setVisibility(View.GONE);
        // Showing progress and disabling the button before the request stops a second tap from
        // starting another attempt. Both are undone by the failure branch of onComplete or by
        // checkPendingAccount.
        views.progressBar.setVisibility(View.VISIBLE);
        views.signupButton.setEnabled(false);

        // The staging switch gives 0 or 1. That value is sent with the request and also named in
        // the log line below.
        int env = getStagingEnvironment();
        boolean keepUpdated = views.keepUpdatedSwitch.isChecked();

        Log2.info(TAG, ">> WahooCloudClient createAccount in onCreateAccountSelected", Endpoints.environmentName(env));
        createAccount(email, password, firstName, lastName, keepUpdated, env);
    }

    /**
     * Opens its page through ACTION_VIEW; reached from the clickable span in the terms text.
     */
    private void openTermsOfUse() {
        Log2.info(TAG, "onTermsOfUseClicked");
        startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/terms-of-service"))
        );
    }

    /**
     * The error stays visible until a later signUp call passes validation and hides it.
     */
    protected void showError(@NonNull String msg) {
        views.errorText.setVisibility(View.VISIBLE);
        views.errorText.setText(msg);
    }

    /**
     * The only caller of checkPendingAccount here, so the host learns of a new account only when
     * this refresh runs after sync has finished.
     */
    @Override
    protected void refreshData() {
        checkPendingAccount();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the root itself.
        View rootView = inflater.inflate(R.layout.ui_cloud_sign_up_fragment, container, false);

        // Used below for the link highlight colors and the progress tint.
        Activity activity = getHostActivity();

        views.errorText = findView(rootView, R.id.ui_csuf_error_text);

        views.emailField = findView(rootView, R.id.ui_csuf_email);
        views.emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke updates the flag and re-checks the button at once, rather than
                // waiting for a tap.
                if (s != null) {
                    String text = s.toString();
                    emailValid = !text.isEmpty() && !text.equals(" ");
                    updateSignupEnabled();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        views.passwordField = findView(rootView, R.id.ui_csuf_password);
        views.passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null) {
                    String text = s.toString();
                    passwordValid = !text.isEmpty() && !text.equals(" ");
                    // The show/hide control appears only while the password is non-blank, and
                    // hides again when it is cleared.
                    if (passwordValid) {
                        views.showHideButton.setVisibility(View.VISIBLE);
                    } else {
                        views.showHideButton.setVisibility(View.GONE);
                    }
                    updateSignupEnabled();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        views.showHideButton = findView(rootView, R.id.ui_csuf_showhide_password);
        views.showHideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When visible, re-apply the mask and offer SHOW. When hidden, remove the
                // transformation and offer HIDE.
                if (passwordVisible) {
                    views.showHideButton.setText(getStringRes(R.string.SHOW));
                    views.passwordField.setTransformationMethod(passwordMask);
                } else {
                    views.showHideButton.setText(getStringRes(R.string.HIDE));
                    views.passwordField.setTransformationMethod(null);
                }
                passwordVisible = !passwordVisible;
            }
        });

        views.stagingSwitch = findView(rootView, R.id.ui_csuf_staging);
        // The switch is shown only when the config allows staging. In a debuggable build it is
        // also pre-checked without firing its callback, so the default environment there is 1.
        if (StdCfgManager.getInstance().isStagingServerAllowed()) {
            views.stagingSwitch.setVisibility(View.VISIBLE);

            Activity liveActivity = getLiveActivity();
            if (liveActivity != null && AppEnv.isDebuggable(liveActivity)) {
                views.stagingSwitch.setCheckedNoCallback(true);
            }
        } else {
            views.stagingSwitch.setVisibility(View.GONE);
        }

        views.gdprText = findView(rootView, R.id.ui_csuf_gdpr_text);
        String termsOfUse = getStringRes(R.string.Terms_of_Use);
        // The term is put into the shared agreement format string, and its position is then found
        // so only that word becomes a link.
        SpannableString gdprString = new SpannableString(
                getString(R.string.Ive_read_and_agree_to_Wahoos, termsOfUse));
        ClickableSpan clickHelp = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                openTermsOfUse();
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // Draws the link in the paint's link color without an underline.
                ds.setColor(ds.linkColor);
                ds.setUnderlineText(false);
            }
        };
        // For example, a 12-character term found at index 20 gets a span over 20 to 32.
        int termsOfUseIndex = gdprString.toString().indexOf(termsOfUse);
        gdprString.setSpan(clickHelp, termsOfUseIndex, termsOfUseIndex + termsOfUse.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        views.gdprText.setText(gdprString);
        // LinkMovementMethod is needed for the ClickableSpan to receive taps.
        views.gdprText.setMovementMethod(LinkMovementMethod.getInstance());
        views.gdprText.setHighlightColor(ContextCompat.getColor(activity, R.color.wahoo_blue));

        views.californiaPolicyLink = findView(rootView, R.id.ui_csuf_california_privacy_policy);
        views.californiaPolicyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCaliforniaPrivacyPolicy();
            }
        });

        views.gdprSwitch = findView(rootView, R.id.ui_csuf_gdpr_switch);
        // Toggling the agreement re-evaluates the button, so clearing it disables sign-up again.
        views.gdprSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                updateSignupEnabled();
            }
        });

        views.privacyPolicyText = findView(rootView, R.id.ui_csuf_privacy_policy_text);
        String privacyPolicy = getStringRes(R.string.Privacy_Policy);
        // Same format string as the terms text, with the policy name inserted instead.
        SpannableString privacyPolicyString = new SpannableString(
                getString(R.string.Ive_read_and_agree_to_Wahoos, privacyPolicy));
        ClickableSpan clickPrivacyPolicy = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                openPrivacyPolicy();
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(ds.linkColor);
                ds.setUnderlineText(false);
            }
        };
        // The span is placed the same way as the terms link, over exactly the inserted policy
        // name.
        int privacyPolicyIndex = privacyPolicyString.toString().indexOf(privacyPolicy);
        privacyPolicyString.setSpan(clickPrivacyPolicy, privacyPolicyIndex, privacyPolicyIndex + privacyPolicy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        views.privacyPolicyText.setText(privacyPolicyString);
        views.privacyPolicyText.setMovementMethod(LinkMovementMethod.getInstance());
        views.privacyPolicyText.setHighlightColor(ContextCompat.getColor(activity, R.color.wahoo_blue));

        views.privacySwitch = findView(rootView, R.id.ui_csuf_privacy_policy_switch);
        // Like the first agreement switch, this one must be checked for sign-up to be enabled.
        views.privacySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                updateSignupEnabled();
            }
        });

        // No listener is set; its state is only read when signUp builds the request.
        views.keepUpdatedSwitch = findView(rootView, R.id.ui_csuf_keep_me_updated_switch);

        views.signupButton = findView(rootView, R.id.ui_csuf_signup);
        views.signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signUp();
            }
        });

        views.progressBar = findView(rootView, R.id.ui_csuf_signup_progress);
        // SRC_IN tints the indeterminate spinner white while keeping its shape.
        Drawable progressDrawable = views.progressBar.getIndeterminateDrawable();
        if (progressDrawable != null) {
            progressDrawable.setColorFilter(activity.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        }

        views.googleButton = findView(rootView, R.id.ui_csuf_google);
        views.googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openGoogleSignIn();
            }
        });

        return rootView;
    }

    private void openGoogleSignIn() {
        // Google sign-in does nothing yet
    }

    /**
     * Holds the views bound in onCreateView. The NonNull marks describe the state after binding;
     * before that every field is null.
     */
    private static class Views {
        @NonNull
        TextView errorText;
        @NonNull
        AppCompatEditText emailField;
        @NonNull
        AppCompatEditText passwordField;
        @NonNull
        TextView showHideButton;
        @NonNull
        TextView gdprText;
        @NonNull
        TextView privacyPolicyText;
        @NonNull
        TextView californiaPolicyLink;
        @NonNull
        Switch gdprSwitch;
        @NonNull
        Switch privacySwitch;
        @NonNull
        Switch keepUpdatedSwitch;
        @NonNull
        UIButton signupButton;
        @NonNull
        ProgressBar progressBar;
        @NonNull
        UIItemSwitch stagingSwitch;
        @NonNull
        UIButton googleButton;
    }
}
