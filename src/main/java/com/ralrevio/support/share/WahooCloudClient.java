/*
 * Signs a user in to the Wahoo cloud, creates accounts and requests password resets, each as an
 * asynchronous CloudRequest against per-environment endpoints. login uses environment 0 and goes
 * through authorizeForEnvironment, whose AuthorizeRequestCallback stores the returned user's owner
 * as the client settings and hands the user to the sync manager. An unauthorized answer instead
 * triggers a Parse login with the same credentials and, if that works, createAccount with the
 * Parse user's names. Every authorize path ends in notifyCallback, which reports success only when
 * a CloudUser was obtained. isLoggedIn reads the same settings, and upload always reports that the
 * site takes no uploads.
 */
package com.ralrevio.support.share;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.http.NetResult;
import app.log.Log2;
import app.log.LogFormat;
import app.units.TimeInstant;
import app.cloud.CloudJsonObject;
import app.cloud.CloudRequest;
import app.cloud.CloudUrl;
import app.cloud.CloudUser;
import app.cloud.Endpoints;
import app.cloud.StdCloudUserSyncManager;
import app.config2.StdCfgManager;
import app.config2.StdDeviceIdManager;
import app.cloud.ParseUtils;
import app.fit.session.Workout;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.io.File;
import java.util.Locale;

public class WahooCloudClient extends ShareSiteClient {

    @NonNull
    private static final String TAG = "WahooCloudClient";

    public WahooCloudClient(@NonNull Context context) {
        super(context);
    }

    //
    //
    // Authorization
    //
    //

    @Override
    public void login(@NonNull String username, @NonNull String password, @Nullable String deviceGuid,
            @NonNull final BooleanCallback callback) {
        // Always authorizes against environment 0.
        authorizeForEnvironment(username, password, 0, callback);
    }

    /**
     * Callbacks that implement this also get the raw NetResult and the CloudUser, delivered just
     * before the boolean onResult.
     */
    public interface AuthorizeCallback extends BooleanCallback {

        void onAuthorizeResult(@NonNull NetResult result, @Nullable CloudUser cloudUser);

    }

    /**
     * Inner class so the handler and its nested callbacks can call the client's setSettings and
     * createAccount; it keeps the credentials for the Parse fallback.
     */
    class AuthorizeRequestCallback extends NetResult.ResultHandler {

        final BooleanCallback callback;

        final int environment;

        final String email;

        final String password;

        AuthorizeRequestCallback(int environment, final BooleanCallback callback, String email,
                String password) {
            this.environment = environment;
            this.callback = callback;
            this.email = email;
            this.password = password;
        }

        /**
         * Fires onAuthorizeResult first when the callback supports it, then onResult with true
         * only when a user was parsed, so an HTTP success with an unparsable payload still reports
         * false.
         */
        final void notifyCallback(@NonNull NetResult result, @Nullable CloudUser cloudUser,
                @NonNull BooleanCallback callback) {
            if (callback instanceof AuthorizeCallback) {
                ((AuthorizeCallback) callback).onAuthorizeResult(result, cloudUser);
            }
            callback.onResult(cloudUser != null);
        }

        @Override
        public void onResult(@NonNull NetResult result) {
            // A successful result without a payload object is not treated as signed in; it falls
            // to the branches below.
            if (result.isSuccessful() && result.getPayloadObject() != null) {
                CloudUser cloudUser = CloudUser.create(result.getPayloadObject(), environment);
                if (cloudUser != null) {
                    Log2.info(TAG, "<< CloudRequest executeAsync in authorize OK", result);
                    // Storing the owner as settings is what makes isLoggedIn return true.
                    setSettings(cloudUser.getOwner());
                    StdCloudUserSyncManager syncMgr = StdCloudUserSyncManager.getInstance();
                    // When no sync manager instance is available, the user is kept only through
                    // the settings.
                    if (syncMgr != null) {
                        syncMgr.setCloudUser(cloudUser);
                    }
                } else {
                    Log2.error(TAG, "<< CloudRequest executeAsync in authorize bad CloudUser",
                            result);
                }
                notifyCallback(result, cloudUser, callback);
            } else if (result.isUnauthorized()) {
                Log2.error(TAG, "<< CloudRequest executeAsync in authorize", result);

                Log2.info(TAG, ">> ParseUser logInInBackground in authorize");
                ParseUser.logInInBackground(email, password, new ParseLoginCallback(result));
            } else {
                Log2.error(TAG, "<< CloudRequest executeAsync in createAccount", result);
                notifyCallback(result, null, callback);
            }
        }

        class ParseLoginCallback implements LogInCallback {

            final NetResult result;

            ParseLoginCallback(NetResult result) {
                this.result = result;
            }

            @Override
            public void done(ParseUser parseUser, ParseException e) {
                if (parseUser != null && e == null) {
                    Log2.info(TAG, "<< ParseUser logInInBackground in authorize OK");

                    // Missing name fields become empty strings rather than null, since
                    // createAccount takes non-null names.
                    String firstName = ParseUtils.getStringOrDefault(parseUser, "first_name", "");
                    String lastName = ParseUtils.getStringOrDefault(parseUser, "last_name", "");

                    Log2.info(TAG, ">> WahooCloudClient createAccount in authorize");
                    // The false argument is sent as mailing_list, and the new account is created
                    // in the same environment as the rejected authorize.
                    createAccount(email, password, firstName, lastName, false, environment,
                            new CreateAccountCallback());
                } else {
                    Log2.error(TAG, "<< ParseUser logInInBackground in createAccount FAILED");
                    notifyCallback(result, null, callback);
                }
            }

            class CreateAccountCallback extends CloudUser.Listener {

                @Override
                public void onSuccess(@NonNull NetResult result, @Nullable CloudUser cloudUser) {
                    boolean success = (cloudUser != null);
                    Log2.infoOrError(TAG, success, "<< WahooCloudClient createAccount in authorize",
                            LogFormat.okOrFailed(success));
                    // Reports the account-creation result, not the earlier unauthorized one, so an
                    // AuthorizeCallback sees the outcome of the last request.
                    notifyCallback(result, cloudUser, callback);
                }
            }
        }
    }

    public void authorizeForEnvironment(@NonNull String email, @NonNull String password, int environment,
            @NonNull final BooleanCallback callback) {
        // Credentials go as top-level email and password fields to the sessions endpoint of the
        // chosen environment.
        CloudUrl url = Endpoints.sessions(environment);
        CloudRequest request = new CloudRequest(url, 1, null, TAG);
        request.put("email", email);
        request.put("password", password);
        Log2.info(TAG, ">> CloudRequest executeAsync in authorize", email);
        request.executeAsync(new AuthorizeRequestCallback(environment, callback, email, password));
    }

    /**
     * All fields are nested under "user". terms_accepted is sent as the current time, formatted by
     * CloudJsonObject.
     */
    public void createAccount(@NonNull String email, @NonNull String password, @NonNull String firstName,
            @NonNull String lastName, boolean termsAccepted, final int environment,
            @NonNull final CloudUser.Listener listener) {
        CloudUrl url = Endpoints.users(environment);
        CloudRequest request = new CloudRequest(url, 1, null, TAG);
        request.putNested("user", "email", email);
        request.putNested("user", "password", password);
        request.putNested("user", "first", firstName);
        request.putNested("user", "last", lastName);
        request.putNested("user", "terms_accepted", CloudJsonObject.formatDate(TimeInstant.now()));
        // The termsAccepted argument is what fills mailing_list.
        request.putNested("user", "mailing_list", termsAccepted);

        Locale locale = StdCfgManager.getInstance().getLocale();
        request.putNested("user", "country", locale.getCountry());
        // Example: a locale of en_US sends country US and locale en-US.
        request.putNested("user", "locale", locale.toString().replaceAll("_", "-"));

        int appId = StdDeviceIdManager.getInstance().getAppId();
        // Both known environments send the same app id; any other environment value omits
        // fitness_app_id.
        switch (environment) {
            case 0:
                request.putNested("user", "fitness_app_id", appId);
                break;
            case 1:
                request.putNested("user", "fitness_app_id", appId);
                break;
        }

        Log2.info(TAG, ">> CloudRequest POST in createAccount", email);
        request.executeAsync(new NetResult.ResultHandler() {

            // Filled on the background thread by onResultBackground and read afterwards in
            // onResult; it stays null on every failure.
            @Nullable CloudUser cloudUser;

            @Override
            public void onResult(@NonNull NetResult result) {
                boolean success = (result.isSuccessful() && result.getPayloadObject() != null);
                Log2.infoOrError(TAG, success, "<< CloudRequest POST onComplete in createAccount",
                        LogFormat.okOrFailed(success), result);
                // The listener's onSuccess is called on failure too, with a null user, so
                // listeners have to check it.
                listener.onSuccess(result, cloudUser);
            }

            @Override
            public void onResultBackground(@NonNull NetResult result) {
                // Runs before onResult, so the settings and sync manager are updated before the
                // listener hears of the new account.
                if (result.isSuccessful() && result.getPayloadObject() != null) {
                    cloudUser = CloudUser.create(result.getPayloadObject(), environment);
                    if (cloudUser != null) {
                        Log2.info(TAG, "<< CloudRequest POST onPreComplete in createAccount OK",
                                result);
                        setSettings(cloudUser.getOwner());
                        StdCloudUserSyncManager syncMgr = StdCloudUserSyncManager.getInstance();
                        if (syncMgr != null) {
                            syncMgr.setCloudUser(cloudUser);
                        }
                    } else {
                        Log2.error(TAG,
                                "<< CloudRequest POST onPreComplete in createAccount bad CloudUser",
                                result);
                        // Every failure path calls deauthorize before onResult notifies the listener.
                        deauthorize();
                    }
                } else {
                    Log2.error(TAG, "<< CloudRequest POST onPreComplete in createAccount", result);
                    deauthorize();
                }
            }
        });
    }

    /**
     * Sends only the email to the password-resets endpoint; the outcome goes to the given handler,
     * which may be null.
     */
    public void recoverPassword(@NonNull String email, int environment,
            @Nullable NetResult.ResultHandler resultHandler) {
        Log2.v(TAG, "sendRequestToRecoverPassword");
        CloudUrl url = Endpoints.passwordResets(environment);
        CloudRequest request = new CloudRequest(url, 1, null, TAG);
        request.put("email", email);
        request.executeAsync(resultHandler);
    }

    /**
     * @return true if a cloud account is signed in
     */
    public boolean isLoggedIn() {
        // True once authorize or createAccount has stored a user's owner through setSettings.
        return getSettings() != null;
    }

    //
    //
    // WahooCloudClient
    //
    //

    @NonNull
    @Override
    public ShareSite getAccount() {
        return ShareSite.WAHOOCLOUD;
    }

    @Override
    public void upload(@NonNull Workout workout, @NonNull File fitFile,
            @Nullable UploadListener uploadCallback) {
        // Reports an assertion, then fails the upload through the callback, when one is given,
        // with the shared UPLOADS_NOT_SUPPORTED error keyed by the workout id.
        Log2.reportAssertion("Site does not support uploads");

        if (uploadCallback != null) {
            uploadCallback.onError(workout.getStdWorkoutId(), getAccount(),
                    ShareSiteUploadError.UPLOADS_NOT_SUPPORTED);
        }

    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }
}
