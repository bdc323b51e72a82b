/*
 * Shows a username and password login screen for one share site and returns the outcome to the
 * calling Activity. startLogin stores the site type in an intent extra and launches this screen
 * for a result. onCreate wires up the fields, and their text watchers keep validity flags that
 * enable or disable the login button. attemptLogin checks the password length, creates the site
 * client on first use, shows the progress bar and calls login. authCallback then finishes with
 * RESULT_OK or RESULT_FIRST_USER, and both results carry the site type back in the extras.
 */
package com.ralrevio.support.ui.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatEditText;

import app.log.Log2;
import com.ralrevio.boltcompanion.R;

import com.ralrevio.support.share.ShareSite;
import com.ralrevio.support.share.ShareSiteClient;
import com.ralrevio.support.ui.common.BaseNotifActivity;
import com.ralrevio.support.ui.common.UIButton;

public class UIShareSiteBasicAuthLoginActivity extends BaseNotifActivity {

    // Set Up:
    // Assign ShareSite to Intent before calling startActivity()

    @NonNull
    private static final String TAG = "UIShareSiteBasicAuthLoginActivity";

    /**
     * Intent must be called with a ShareSite.
     * The parent Activity should then implement {@link #onActivityResult(int, int, Intent)} to handle the results.
     */
    public static void startLogin(@NonNull Activity activity, @NonNull ShareSite shareSiteType, int requestCode) {
        final Intent intent = new Intent(activity, UIShareSiteBasicAuthLoginActivity.class);
        // getShareSiteTypeFromIntent reads this extra back under the same "shareSiteType" key.
        intent.putExtra("shareSiteType", shareSiteType);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * These views are assigned in onCreate, so the NonNull annotations hold only after onCreate
     * has run.
     */
    @NonNull
    private TextView errorText;
    @NonNull
    private TextView showHideText;
    @NonNull
    private AppCompatEditText usernameField;
    @NonNull
    private AppCompatEditText passwordField;
    @NonNull
    private AppCompatEditText trainingGroupField;
    @NonNull
    private ProgressBar progressBar;
    @NonNull
    private UIButton loginButton;

    /**
     * This one instance is put back on the password field each time the password is hidden again.
     */
    @NonNull
    private final PasswordTransformationMethod passwordTransformation = new PasswordTransformationMethod();
    private boolean passwordVisible = false;
    /**
     * These flags are set by the text watchers and combined in updateLoginButton.
     */
    private boolean usernameValid = false;
    private boolean passwordValid = false;
    private boolean trainingGroupValid = false;

    // Populated from shareSiteType.
    @Nullable
    private ShareSiteClient shareSite = null;

    @NonNull
    private final ShareSiteClient.BooleanCallback authCallback = new ShareSiteClient.BooleanCallback() {

        @Override
        public void onResult(boolean isSuccess) {
            progressBar.setVisibility(View.GONE);
            if (isSuccess) {
                finishWithSuccess();
            } else {
                finishWithFailure(true);
            }
        }
    };

    //region ShareSite Stuff

    private void attemptLogin() {
        errorText.setText(null);
        errorText.setVisibility(View.INVISIBLE);

        final Editable usernameEditable = usernameField.getText();
        // A null Editable is treated as empty text.
        final String username = (usernameEditable != null) ? usernameEditable.toString() : "";

        final Editable passwordEditable = passwordField.getText();
        final String password = (passwordEditable != null) ? passwordEditable.toString() : "";

        final Editable trainingGroupEditable = trainingGroupField.getText();
        // The training group is sent even when its field is hidden.
        String trainingGroup = ((trainingGroupEditable != null) ? trainingGroupEditable.toString() : "");

        // The login button is enabled by any non-blank password, so a password like "abc" gets
        // through the button but stops here with an error and focus on the field.
        if (password.length() < 4) {
            errorText.setText(getString(R.string.share_invalid_password));
            errorText.setVisibility(View.VISIBLE);
            passwordField.requestFocus();
            return;
        }

        ShareSiteClient shareSite2 = getShareSite();
        // Without a client, the failure is only logged; the screen stays open and no progress is
        // shown.
        if (shareSite2 == null) {
            Log2.error(TAG, "attemptLogin no shareSite");
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        // The progress bar stays visible until authCallback hides it.
        progressBar.bringToFront();

        shareSite2.login(username, password, trainingGroup, authCallback);
    }

    private void updateLoginButton() {
        boolean isTrainingGroupOK = true;
        // isShown is true only when the field and all of its ancestors are visible, so a hidden
        // training group never blocks login.
        if (trainingGroupField.isShown()) {
            isTrainingGroupOK = trainingGroupValid;
        }

        boolean canLogin = isTrainingGroupOK && usernameValid && passwordValid;
        loginButton.setEnabled(canLogin);
    }

    @Nullable
    private ShareSiteClient getShareSite() {
        // When the site type is missing, the cache stays null and each later call tries the lookup
        // again.
        if (shareSite == null) {
            ShareSite shareSiteType = getShareSiteType();
            if (shareSiteType != null) {
                shareSite = shareSiteType.createShareTarget(this);
            } else {
                Log2.error(TAG, "getShareSite no shareSiteType");
            }
        }
        return shareSite;
    }

    @Nullable
    private ShareSite getShareSiteType() {
        ShareSite res = getShareSiteTypeFromIntent(getLaunchIntent());
        if (res == null) {
            Log2.reportAssertion("Forgot to set shareSiteType");
        }
        return res;
    }

    // Bundle must be called with a ShareSite.
    private @Nullable ShareSite getShareSiteTypeFromIntent(@NonNull Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle == null)
            return null;
        // Any value of another type stored under this key makes the cast throw ClassCastException.
        return (ShareSite) bundle.get("shareSiteType");
    }

    //endregion ShareSite Stuff

    //region Share Results

    protected void finishWithSuccess() {
        Log2.info(TAG, "onAuthenticationSuccess");
        final Intent data = new Intent();
        // The site type is echoed back so the caller can tell which site the result is for.
        data.putExtra("shareSiteType", getShareSiteType());
        setResult(RESULT_OK, data);
        finish();
    }

    protected void finishWithFailure(boolean isWrongCredentials) {
        Log2.error(TAG, "onAuthenticationFailed");

        if (isWrongCredentials)
            showLongToast(R.string.share_username_password_incorrect);

        final Intent data = new Intent();
        data.putExtra("shareSiteType", getShareSiteType());
        // RESULT_FIRST_USER keeps a failed login apart from RESULT_CANCELED, which is what the
        // caller gets when the screen is closed without a result.
        setResult(RESULT_FIRST_USER, data);
        finish();
    }

    //endregion Share Results

    //region BaseActivity

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ui_share_site_basic_auth_login_activity);

        errorText = findViewById(R.id.ui_ssbala_error_text);

        // This call needs only the launch intent, so it works here before any of the views are
        // assigned.
        ShareSiteClient shareSite = getShareSite();
        ShareSite shareSiteType = shareSite != null ? shareSite.getAccount() : null;
        // The training group field is shown only for accounts whose isWeb4Trainer is true.
        int visibility = shareSiteType == null || !shareSiteType.isWeb4Trainer() ? View.GONE : View.VISIBLE;
        trainingGroupField = findViewById(R.id.ui_ssbala_training_group);
        trainingGroupField.setVisibility(visibility);
        trainingGroupField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable != null) {
                    final String textValue = editable.toString();
                    // Text is valid unless it is empty or exactly one space, so two spaces still
                    // count as valid.
                    trainingGroupValid = !textValue.isEmpty() && !textValue.equals(" ");
                    updateLoginButton();
                }
            }
        });
        usernameField = findViewById(R.id.ui_ssbala_username);
        usernameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null) {
                    final String textValue = s.toString();
                    usernameValid = !textValue.isEmpty() && !textValue.equals(" ");
                    updateLoginButton();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        passwordField = findViewById(R.id.ui_ssbala_password);
        // This watcher uses showHideText, which is assigned further down; that works because text
        // changes are delivered only after onCreate has finished.
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null) {
                    final String textValue = s.toString();
                    passwordValid = !textValue.isEmpty() && !textValue.equals(" ");
                    if (passwordValid) {
                        // The show/hide toggle appears only while the password counts as valid.
                        showHideText.setVisibility(View.VISIBLE);
                    } else {
                        showHideText.setVisibility(View.GONE);
                    }
                    updateLoginButton();
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        showHideText = findViewById(R.id.ui_ssbala_showhide_password);
        showHideText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // passwordVisible starts false, so the first tap shows the password in plain text
                // and changes the label to HIDE.
                if (passwordVisible) {
                    String showStr = getString(R.string.SHOW);
                    showHideText.setText(showStr);
                    passwordField.setTransformationMethod(passwordTransformation);
                } else {
                    String hideStr = getString(R.string.HIDE);
                    showHideText.setText(hideStr);
                    passwordField.setTransformationMethod(null);
                }
                passwordVisible = !passwordVisible;
            }
        });

        loginButton = findViewById(R.id.ui_ssbala_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });

        progressBar = findViewById(R.id.ui_ssbala_login_progress_bar);

        //Set toolbar
        ActionBar actionBar = getSupportActionBar();
        // Both checks here only skip setting the title; all the fields are already wired up by
        // this point.
        if (actionBar == null) {
            Log2.error(TAG, "onCreate no actionBar");
            return;
        }
        if (shareSiteType == null) {
            Log2.error(TAG, "onCreate no shareSiteType");
            return;
        }

        actionBar.setTitle(shareSiteType.getLabelRes());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Closing through Up sets no result, so the caller receives RESULT_CANCELED.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    //endregion BaseActivity

}
