/*
 * Shows a username and password login form for a share site, plus a training-group field for sites
 * where isWeb4Trainer is true. The form is checked locally before the credentials go to a
 * ShareSiteClient. That client is built lazily from the ShareSite stored in the launch intent
 * under the extra "shareSiteType", which start puts there. The client's callback hides the
 * progress view and ends the activity. Success returns RESULT_OK, while failure or Back returns
 * result code 1, and both results carry the ShareSite.
 */
package com.ralrevio.support.share;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.R;
import app.log.Log2;
import app.log.PrefixLogger;
import com.ralrevio.support.managers.BaseActivity;
import com.ralrevio.support.view.StdActionBarUtils;

public class ShareSiteBasicAuthLoginActivity extends BaseActivity {

    @NonNull
    private static final String TAG = "ShareSiteBasicAuthLoginActivity";
    private static final PrefixLogger LOG = new PrefixLogger(TAG);

    /**
     * Used as the failure result code in notifyAuthFailed, so callers get resultCode 1 on failure.
     * That differs from RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    public final static int REQUEST_SHARE_SITE_LOGIN = 1;

    /**
     * The progress view is hidden before routing the result. Both branches end in finish(), so the
     * screen closes after any server answer, and only a failure shows the incorrect-credentials
     * toast.
     */
    private final ShareSiteClient.BooleanCallback authCallback = new ShareSiteClient.BooleanCallback() {

        @Override
        public void onResult(boolean success) {
            showProgress(false);
            if (success) {
                notifyAuthSucceeded();
            } else {
                notifyAuthFailed(true);
            }
        }
    };

    /**
     * Stays null until getAuthenticator first runs, which onCreate already triggers. After that,
     * one client serves every login attempt in this instance.
     */
    private ShareSiteClient authenticator = null;

    /**
     * Each failing check overwrites focusView, so the last failing check decides focus: username
     * first, then password, then training group. With an empty username and a 3-character
     * password, both fields show errors and the username field gets focus.
     */
    private void attemptLogin() {
        EditText trainingGroupField = (EditText) findViewById(R.id.ssbala_training_group);
        EditText usernameField      = (EditText) findViewById(R.id.ssbala_username);
        EditText passwordField      = (EditText) findViewById(R.id.ssbala_password);

        trainingGroupField.setError(null);
        usernameField.setError(null);
        passwordField.setError(null);

        Editable trainingGroupText = trainingGroupField.getText();
        // Only the training-group text is checked for null. In that case an assertion is reported
        // and the method returns, with no error shown and no login attempted.
        if (trainingGroupText == null) {
            Log2.reportAssertion("attemptLogin trainingGroupText returned null");
            return;
        }

        String username        = usernameField.getText().toString();
        String password        = passwordField.getText().toString();

        boolean cancel         = false;
        View focusView         = null;

        // The training group is required only while its field is shown. onCreate hides it unless
        // the site is Web4Trainer, and isShown is also false if an ancestor view is hidden.
        if (trainingGroupField.isShown() && TextUtils.isEmpty(trainingGroupText)) {
            trainingGroupField.setError(getString(R.string.share_field_required));
            cancel = true;
            focusView = trainingGroupField;
        }

        // a) check if password exists
        if (TextUtils.isEmpty(password)) {
            passwordField.setError(getString(R.string.share_field_required));
            cancel = true;
            focusView = passwordField;

            // b) check if password satisfies min length
        } else if (password.length() < 4) {
            passwordField.setError(getString(R.string.share_invalid_password));
            cancel = true;
            focusView = passwordField;
        }

        // Check for a valid username.
        if (TextUtils.isEmpty(username)) {
            usernameField.setError(getString(R.string.share_field_required));
            cancel = true;
            focusView = usernameField;
        }

        // Every branch that sets cancel also sets focusView, so focusView is non-null here.
        if (cancel) {
            // There was an error; don't attempt login and focus the
            // form field with an error.
            focusView.requestFocus();

        } else {
            // Show a progress spinner and perform the user login attempt.
            showProgress(true);

            // The training-group text is sent even when its field is hidden.
            getAuthenticator().login(username, password, trainingGroupText.toString(), authCallback);

        }
    }

    /**
     * Retrieves the ShareSiteClient used in login.
     *
     * @return The authenticator.
     */
    private @NonNull ShareSiteClient getAuthenticator() {
        if (authenticator == null) {
            authenticator = requireShareSiteType().createShareTarget(this);
        }
        return authenticator;
    }

    private @NonNull ShareSite requireShareSiteType() {
        // Throws AssertionError when the bundle holds nothing under "shareSiteType". This is
        // reached from onCreate, so a launch without that extra fails at startup.
        ShareSite shareSiteType = getShareSiteTypeFromIntent(getLaunchIntent());
        if (shareSiteType == null)
            throw new AssertionError("Forgot to set shareSiteType");
        return shareSiteType;
    }

    public static @Nullable ShareSite getShareSiteTypeFromIntent(@NonNull Intent startIntent) {
        String key = "shareSiteType";
        // The key literal "shareSiteType" is repeated in start, notifyAuthFailed and
        // notifyAuthSucceeded, and all of them must stay the same for the lookup to find the
        // value.
        return (ShareSite) startIntent.getExtras().get(key);
    }

    /**
     * Start the activity for a result.
     */
    public static void start(@NonNull Activity activity, @NonNull ShareSite shareSite, int requestCode) {
        Intent intent = new Intent(activity, ShareSiteBasicAuthLoginActivity.class);
        intent.putExtra("shareSiteType", shareSite);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The result goes to the fragment's onActivityResult instead of the activity's.
     */
    public static void start(@NonNull Fragment fragment, @NonNull ShareSite shareSite, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), ShareSiteBasicAuthLoginActivity.class);
        intent.putExtra("shareSiteType", shareSite);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Cross-fades the progress view and the form. Both are made VISIBLE before animating so the
     * fade is visible, and each end listener hides whichever view faded out. With show=true the
     * status view goes to alpha 1 and stays visible, while the form goes to alpha 0 and then
     * becomes GONE.
     */
    private void showProgress(final boolean show) {
        // Fade the progress spinner and the login form in or out.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        final View loginStatusView = findViewById(R.id.ssbala_login_status);
        final View loginFormView = findViewById(R.id.ssbala_login_form);

        loginStatusView.setVisibility(View.VISIBLE);
        ViewPropertyAnimator animator = loginStatusView.animate();
        animator.setDuration(shortAnimTime)
                .alpha(show ? 1 : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        loginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });

        loginFormView.setVisibility(View.VISIBLE);
        loginFormView.animate().setDuration(shortAnimTime)
                .alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });
    }


    /**
     * The share site goes back even on failure, so the caller knows which site's login failed.
     */
    protected void notifyAuthFailed(boolean showMessage) {
        LOG.error("onAuthenticationFailed");

        if (showMessage) {
            showLongToast(R.string.share_username_password_incorrect);
        }

        Intent i = new Intent();
        ShareSite shareSiteType = requireShareSiteType();
        i.putExtra("shareSiteType", shareSiteType);
        setResult(REQUEST_SHARE_SITE_LOGIN, i);
        finish();
    }


    protected void notifyAuthSucceeded() {
        LOG.info("onAuthenticationSuccess");
        Intent i = new Intent();
        i.putExtra("shareSiteType", requireShareSiteType());
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Back counts as a failed login without a toast, so the caller gets result code 1 instead of
     * the default RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        notifyAuthFailed(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.share_site_basic_auth_login_activity);

        // Creating the client here builds it before any login. The icon and the training-group
        // visibility come from the ShareSite the client reports through getAccount.
        ShareSite shareSite = getAuthenticator().getAccount();

        // Set up the login form.
        ((ImageView)findViewById(R.id.ssbala_icon)).setImageResource(shareSite.getIconRes());
        ((EditText)findViewById(R.id.ssbala_training_group)).setVisibility(shareSite.isWeb4Trainer()
                ? View.VISIBLE : View.GONE);

        EditText usernameField = (EditText) findViewById(R.id.ssbala_username);

        EditText passwordField = (EditText) findViewById(R.id.ssbala_password);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The form is submitted when the keyboard action equals the ssbala_login id, or
                // when the action is IME_NULL, which comes from the Enter key.
                if (id == R.id.ssbala_login
                        || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });
        // Starts with the progress view GONE so only the form shows until showProgress(true).
        findViewById(R.id.ssbala_login_status).setVisibility(View.GONE);

        View signInButton = findViewById(R.id.ssbala_signin);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        StdActionBarUtils.setTitle(this, requireShareSiteType().getLabelRes());
    }

    @Override
    protected @NonNull String getLogTag() {
        return TAG;
    }

}
