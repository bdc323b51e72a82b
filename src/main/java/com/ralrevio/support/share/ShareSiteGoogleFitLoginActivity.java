package com.ralrevio.support.share;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.legacy.app.FragmentCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;

import com.ralrevio.boltcompanion.R;
import app.log.PrefixLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Login activity that connects and authorizes Google Fit for sharing.
 *
 * Activities which host this activity must:
 * <ul>
 * <li>Call {@link Activity#startActivityForResult(Intent, int)} starting this activity
 * <li>Handle the result in their onActivityResult method
 * </ul>
 */
public class ShareSiteGoogleFitLoginActivity extends ShareSiteOAuthLoginActivity
                                                    implements GoogleApiClient.ConnectionCallbacks,
                                                    GoogleApiClient.OnConnectionFailedListener,
                                                    FragmentCompat.OnRequestPermissionsResultCallback {

    private static final String TAG = "ShareSiteGoogleFitLoginActivity";
   @NonNull
    private static final PrefixLogger LOG = new PrefixLogger(TAG);


    private static final int    REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
    private static final int    REQUEST_RESOLVE_ERROR = 1001;
    private static final String KEY_DIALOG_ERROR      = "dialog_error";
    private static final String KEY_RESOLVING_ERROR   = "resolving_error";

    @NonNull
    private           List<String> missingPermissions = new ArrayList<>();
    private @NonNull GoogleFitClient connectionHelper;
    private @NonNull GoogleApiClient apiClient;
    private @NonNull final List<String> requiredPermissions = new ArrayList<>();
    /**
     * Saved in onSaveInstanceState and restored in onCreate, so a resolution still in flight after
     * recreation is not started again from onConnectionFailed.
     */
    private boolean    resolvingError      = false; // Bool to track whether the app is already resolving an error



    /**
     * Must stay public and static, because the framework recreates fragments by class name through
     * a no-argument constructor.
     */
    public static class ErrorDialogFragment extends DialogFragment {

        @NonNull
        final PrefixLogger log = new PrefixLogger (TAG + " - " + "ErrorDialogFragment");


        @Override
        public @Nullable Dialog onCreateDialog(Bundle savedInstanceState) {
            log.info("onCreateDialog");

            // Get the error code and retrieve the appropriate dialog
            int errorCode = this.getArguments().getInt(KEY_DIALOG_ERROR);
            log.verbose("onCreateDialog, errorCode is ", errorCode);


            // Passing REQUEST_RESOLVE_ERROR routes the dialog's resolution result to the host's
            // onActivityResult.
            return GoogleApiAvailability.getInstance().getErrorDialog(
                                                                    this.getActivity(),
                                                                    errorCode,
                                                                    REQUEST_RESOLVE_ERROR);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            log.info("onDismiss");

            // The fragment may be detached when it is dismissed. Otherwise the host is assumed to
            // be ShareSiteGoogleFitLoginActivity, and the cast fails for any other host.
            if (getActivity() != null ) {
                log.verbose("onDismiss, getActivity() != null");
               ((ShareSiteGoogleFitLoginActivity)getActivity()).onDialogDismissed();
            }
        }
    }


    /**
     * Appends permission to permissionsList only when it is not already granted. Granted
     * permissions leave the list unchanged.
     */
    private void addPermissionIfMissing(@NonNull List<String> permissionsList,
                                        @NonNull String permission) {
        LOG.info("addPermission");

        int result = ContextCompat.checkSelfPermission(this, permission);

        if (result != PackageManager.PERMISSION_GRANTED) {

            permissionsList.add(permission);
            LOG.verbose("addPermission, permission added is ", permission);

        }
    }



    private void disconnectClient(@NonNull GoogleApiClient localAPIClient) {
        LOG.info("disconnectClient");

        // disconnect() is skipped for a client that is neither connecting nor connected.
        if (localAPIClient.isConnecting () || localAPIClient.isConnected ()) {
            LOG.verbose ("apiClient about to attempt disconnection");
            localAPIClient.disconnect();
        }
    }

    /**
     *  Start the activity.
     */
    public static void launch (@NonNull Activity activity, int requestCode) {

        // Setup the intent for launching
        Intent version2Intent = new Intent (activity, ShareSiteGoogleFitLoginActivity.class);

        // Start the activity
        activity.startActivityForResult (version2Intent, requestCode);
    }

    /**
     * No extras are needed, because getShareSiteType always returns GOOGLEFIT.
     */
    public static void launchFromFragment (@NonNull Fragment fragment, int requestCode) {
        Activity a = fragment.getActivity ();
        // Setup the intent for launching
        Intent version2Intent = new Intent (a, ShareSiteGoogleFitLoginActivity.class);

        // Start the activity
        fragment.startActivityForResult (version2Intent, requestCode);
    }


    /**
     * Checks Google Play Services, then requests missing permissions or connects the client.
     */
    private void requestPermissions () {
        // Runs on every onStart. If Play Services is unavailable, the error dialog ends the
        // activity when dismissed. Otherwise missing permissions go to the system request,
        // answered in onRequestPermissionsResult under code 124. With none missing, the client
        // connects directly.
        LOG.info("requestPermissions");

        // Get the connection status for Google Play Services
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int connResult = googleAPI.isGooglePlayServicesAvailable(this);

        if (connResult == ConnectionResult.SUCCESS) {
            LOG.verbose("requestPermissions, Google Play Services connResult == ConnectionResult.SUCCESS");

            // Check whether permissions are already granted
            missingPermissions.clear();
            int numPermissions = requiredPermissions.size();
            for (int i = 0; i < numPermissions; i++) {
                String permission = requiredPermissions.get(i);
                addPermissionIfMissing(missingPermissions, permission);
            }

            // If there are permissions missing, need to request these and take the right action
            if (missingPermissions.size() > 0) {
                LOG.verbose("requestPermissions, Requesting user permissions");

                ActivityCompat.requestPermissions(getActivity(),
                        missingPermissions.toArray(new String[missingPermissions.size()]),
                        REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);

            } else {
                LOG.verbose("requestPermissions, All required permissions granted, connecting client");

                apiClient.connect();
            }
        } else {
            LOG.error("requestPermissions, Google Play Services check fail, ConnectionResult code", connResult);
            showErrorDialog(connResult);
        }
    }


    private void showErrorDialog(int errorCode) {
        LOG.info("showErrorDialog", errorCode);

        // Show the localized error dialog
        DialogFragment dialogFragment = new ErrorDialogFragment ();
        // The error code travels in the fragment arguments so that it survives recreation of the
        // fragment.
        Bundle args = new Bundle();
        args.putInt(KEY_DIALOG_ERROR, errorCode);
        dialogFragment.setArguments(args);
        dialogFragment.show (getFragments (), "errordialog");
    }



    @NonNull
    @Override
    protected ShareSite getShareSiteType() {
        LOG.info("getShareSiteType");
        return ShareSite.GOOGLEFIT;
    }

    @Override
    protected void initWebViewUrl(@NonNull WebView webView) {
        // Only logs; no URL is loaded.
        LOG.info("initWebViewUrl");
    }



    /* Called from ErrorDialogFragment when the dialog is dismissed. */
    public void onDialogDismissed() {
        LOG.info("onDialogDismissed");

        // Dismissing the error dialog always ends the activity.
        resolvingError = false;
        this.finish();
    }

    /* Called back with the result of trying to resolve an error. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LOG.info("onActivityResult, requestCode = ", requestCode);

        // Only the resolution request is handled. Other request codes are ignored here.
        if (requestCode == REQUEST_RESOLVE_ERROR) {
            LOG.info("onActivityResult, requestCode == REQUEST_RESOLVE_ERROR");

            // Cleared before resultCode is checked, so a later onConnectionFailed can start a new
            // resolution.
            resolvingError = false;
            if (resultCode == RESULT_OK) {
                LOG.info("onActivityResult, resultCode == RESULT_OK");

                // Make sure the app is not already connected or attempting to connect
                if (!apiClient.isConnecting() && !apiClient.isConnected()) {
                    apiClient.connect();
                }
            } else {
                LOG.error("onActivityResult, Connection failed");

                this.finish();
            }
        }
    }

    // GoogleApiClient.ConnectionCallbacks

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // markAuthorised runs before onAuthenticationSuccess. The client is disconnected before
        // finish so that no connection outlives the activity.
        LOG.info("onConnected");

        // Mark as authorised so can go forward
        connectionHelper.markAuthorised ();

        // Mark authorised so can send results back to the activity launcher
        onAuthenticationSuccess ();

        // Disconnect from the client
        disconnectClient (apiClient);

        // Close the activity
        this.finish();
    }



    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        boolean hasResolution = result.hasResolution ();
        LOG.error("onConnectionFailed", result, "mResolvingError=" + resolvingError, "hasResolution=" + hasResolution);

        // Protect against the case in which onConnectionFailed is called
        // repeatedly by bailing out if the same ConnectionResult has already been handled.
        if (resolvingError) {
            // Already attempting to resolve an error.
            return;
        }

        // Without a resolution, the error dialog is shown, and its dismissal finishes the
        // activity.
        if (!hasResolution) {
            // Show the error dialog.
            showErrorDialog(result.getErrorCode());
            return;
        }

        try {
            // Set before the resolution starts, so repeated failure callbacks return early until
            // onActivityResult clears the flag.
            resolvingError = true;

            // Start an Activity that tries to resolve the error
            result.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);

        } catch (IntentSender.SendIntentException e) {

            // There was an error with the resolution intent. Try again.
            LOG.error("onConnectionFailed SendIntentException", e);

            e.printStackTrace();
            resolvingError = false;
            apiClient.connect();
        }

    }

    @Override
    public void onConnectionSuspended(int errorCode) {
        LOG.error("onConnectionSuspended, Error code provided is ", errorCode);

        // The connection has been interrupted, as a result close the activity.
        resolvingError = false;
        finish();
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        LOG.info("onCreate");

        super.onCreate(savedInstanceState);

        // Restores the flag saved in onSaveInstanceState. It is false on a fresh start.
        resolvingError = (savedInstanceState != null) && savedInstanceState.getBoolean(KEY_RESOLVING_ERROR, false);

        // Setup the helper class for connection
        connectionHelper = new GoogleFitClient (this);

        // Add required permissions for Google Fit
        requiredPermissions.clear (); // Clear out just to be sure
        // requiredPermissions is a final list, so it is refilled rather than replaced.
        requiredPermissions.addAll (connectionHelper.getRequiredPermissions());

        // Do the basic initialisation of apiClient using the helper class
        apiClient = connectionHelper.buildFitnessClient (this);

        // Register connection callbacks for various scenarios
        apiClient.registerConnectionCallbacks (this);
        // Both listeners are registered in onCreate, before onStart can call connect(), so every
        // connection result reaches this activity.
        apiClient.registerConnectionFailedListener (this);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        LOG.info("onRequestPermissionsResult, requestCode is ", requestCode);

        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:
                LOG.verbose("onRequestPermissionsResult, requestCode == REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS");

                boolean permissionsGranted = true;

                // Any single denial fails the whole request. An empty result, which the system
                // delivers when the request is interrupted, leaves permissionsGranted true and the
                // client connects.
                for (int i = 0; i < permissions.length; i++){
                    // Check whether permission was granted
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        LOG.error("onRequestPermissionsResult, Permission not granted for ", permissions[i]);
                        permissionsGranted = false;
                    }
                }

                LOG.verbose("onRequestPermissionsResult, permissionsGranted = ", permissionsGranted);

                if (permissionsGranted) {
                    apiClient.connect();
                } else {
                    showShortToast (R.string.user_permission_denied);

                    // Close the activity which is the expected result after fail to request permissions
                    this.finish ();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        LOG.info("onSaveInstanceState");

        super.onSaveInstanceState(outState);

        if (outState != null) {
            outState.putBoolean(KEY_RESOLVING_ERROR, resolvingError);
        }
    }

    @Override
    public void onStart() {
        LOG.info("onStart");

        super.onStart();

        // Play Services and permissions are re-checked on every start, pairing with the disconnect
        // in onStop.
        requestPermissions ();
    }

    @Override
    public void onStop() {
        LOG.info("onStop");

        super.onStop();

        // Disconnects whenever the activity stops. The next onStart connects again once its checks
        // pass.
        disconnectClient (apiClient);
    }
}
