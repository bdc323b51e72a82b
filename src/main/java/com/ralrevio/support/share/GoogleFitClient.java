/*
 * Uploads a recorded workout to Google Fit as one session plus its data sets, and can withdraw the
 * app's Fit access. UploadTask runs on a background thread: it first collects every data set from
 * a GoogleFitSession, then connects a Google API client and polls once a second until that client
 * disconnects or a time limit passes. The connection callbacks do the real work. They insert the
 * session first, then each data set in turn, each insert started from the previous one's result
 * callback. Whichever path ends the chain disconnects the client, and that is what lets the
 * polling loop return the result. DeauthorizeTask uses the same connect-and-poll pattern to call
 * disableFit. Both tasks keep their client in the shared client field, which is also what
 * disconnectClient acts on.
 */
package com.ralrevio.support.share;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.http.NetworkUtils;
import app.util.TimedAsyncTask;
import com.ralrevio.boltcompanion.R;
import app.fit.session.DataSnapshot;
import app.fit.session.Workout;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.SessionInsertRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Client that uploads workouts to Google Fit.
 */
public class GoogleFitClient extends ShareSiteClient {

    @NonNull
    private static final String TAG = "GoogleFitClient";

    /**
     * Both wait loops sleep this long per poll, so their try counts are roughly seconds.
     */
    private static final long POLL_INTERVAL_MS = 1000L;

    /**
     * Set by whichever task built a client most recently, UploadTask or DeauthorizeTask;
     * disconnectClient and the Fitness calls in the callbacks all go through this field, so a
     * second task replaces the first task's client here.
     */
    @Nullable
    private GoogleApiClient client;

    public GoogleFitClient(@NonNull Context context) {
        super(context);
    }

    @Override
    protected @NonNull String getLogTag() {
        return TAG;
    }

    @Override
    public @NonNull ShareSite getAccount() {
        return ShareSite.GOOGLEFIT;
    }

    /**
     * Returns false at the first permission not granted, logging which one, and true only when
     * every entry from getRequiredPermissions is granted.
     */
    private boolean hasPermissions() {
        Log2.info(TAG, "checkPermissions");

        for (String permission : getRequiredPermissions()) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                Log2.infoArgs(TAG, "checkPermissions no permission", permission);
                return false;
            }
        }

        return true;
    }

    /**
     * Builds a fresh mutable list on each call, so callers may change it without affecting later
     * calls.
     */
    public @NonNull List<String> getRequiredPermissions() {
        List<String> permissions = new ArrayList<>();
        permissions.add(permission.ACCESS_FINE_LOCATION);
        permissions.add(permission.BODY_SENSORS);
        return permissions;
    }

    /* **********************************************************************************************
     * ACCESS AUTH
     **********************************************************************************************/

    public void markAuthorised() {
        // Stores a fixed marker string through setAccessToken in place of a real token. Google Fit
        // access itself is granted through the API client's connection.
        Log2.info(TAG, "setAccessAuth");
        setAccessToken("google_authorised");
    }

    /* **********************************************************************************************
     * UPLOAD
     **********************************************************************************************/

    @Override
    public void upload(@NonNull Workout workout, @NonNull File dstFile, @Nullable UploadListener uploadCallback) {
        // Returns at once; the started task runs uploadWorkout and reports its outcome through the
        // base class to uploadCallback.
        Log2.infoArgs(TAG, "checkExportAndUpload", workout);
        UploadTask uploadTask = new UploadTask(workout, uploadCallback);
        uploadTask.start();
    }

    /**
     * Holds the per-upload state that the connection callbacks read and update from outside the
     * upload thread: the collected data sets, the index of the next one to insert, and the result.
     */
    @SuppressLint("StaticFieldLeak")
    private class UploadTask extends ShareSiteClient.UploadTask implements ConnectionCallbacks, OnConnectionFailedListener {

        /**
         * Seconds of waiting allowed per data set, plus one share for the session insert itself.
         */
        static final int WAIT_FACTOR = 6;

        @NonNull
        private static final String TAG = "GoogleFitClient-UploadTask";

        final @NonNull Workout workout3;
        /**
         * Index into dataSets of the next set to insert; it advances only after Fit reports
         * success for the current one.
         */
        int currentIndex;
        /**
         * Both flags start true and nothing in this class clears them, so both kinds of data are
         * always collected.
         */
        boolean uploadAggregates = true;
        boolean uploadInstantData = true;
        final @NonNull List<DataSet> dataSets = new ArrayList<>();

        @NonNull
        GoogleFitSession sessionBuilder;
        /**
         * Starts as NO_NETWORK, so an upload that ends without any callback firing reports no
         * network. Null means success, and it is set to null only after the last insert succeeds.
         */
        @Nullable
        ShareSiteUploadError result = new ShareSiteUploadError(ShareSiteClient.UploadStatus.NO_NETWORK);

        UploadTask(@NonNull Workout workout, @Nullable UploadListener uploadCallback) {
            super(GoogleFitClient.TAG, GoogleFitClient.this.getAccount(), workout.getStdWorkoutId(), uploadCallback);
            workout3 = workout;
            currentIndex = 0;
            // The session builder gathers samples, streams and aggregates for this one workout and
            // supplies the session's name, times and activity in onConnected.
            sessionBuilder = new GoogleFitSession(GoogleFitClient.this.getContext(), workout);
        }

        @Override
        protected @Nullable ShareSiteUploadError uploadWorkout() {

            // A workout with no samples fails with IO_ERROR before any client is built or
            // connected.
            if (workout3.getSampleCount() == 0) {
                Log2.error(TAG, "doUpload no samples");
                result = new ShareSiteUploadError(ShareSiteClient.UploadStatus.IO_ERROR);
            } else {
                try {
                    Log2.debug(TAG, "doUpload mUploadInstData=" + uploadInstantData);
                    if (uploadInstantData) {
                        // The matcher hands every snapshot it receives to the session builder and
                        // returns true. The streams read next are built from those snapshots, so
                        // this must run first.
                        workout3.hasSport(new DataSnapshot.Matcher2() {
                            @Override
                            public boolean matches(int idx, @NonNull DataSnapshot snapshot) {
                                sessionBuilder.addSample(snapshot);
                                return true;
                            }
                        });
                        for (DataPointAccumulator dpAccumulator : sessionBuilder.getStreams()) {
                            dataSets.addAll(dpAccumulator.getDataSets());
                        }
                    }

                    Log2.debug(TAG, "doUpload mUploadAggrData=" + uploadAggregates);
                    // Aggregates whose getDataSet returns null are skipped rather than uploaded as
                    // empty sets.
                    if (uploadAggregates) {
                        for (GoogleFitAggregateData agDS : sessionBuilder.getAggregates()) {
                            DataSet dataSet = agDS.getDataSet();
                            if (dataSet != null) {
                                dataSets.add(dataSet);
                            }
                        }
                    }

                    Log2.info(TAG, "doUpload uploading workout");

                    // The data sets are built before these checks, so the list may be filled even
                    // when the upload stops here. A missing permission is treated as lost
                    // authorisation, and the account is deauthorised.
                    if (!hasPermissions()) {
                        Log2.error(TAG, "doUpload no permissions");
                        result = new ShareSiteUploadError(ShareSiteClient.UploadStatus.AUTH_ERROR, getContext().getString(R.string.conn_fail_auth));
                        deauthorize();
                    } else if (!NetworkUtils.isOnline(getContext())) {
                        Log2.info(TAG, "doUpload no network");
                        result = new ShareSiteUploadError(ShareSiteClient.UploadStatus.NO_NETWORK);
                        disconnectClient();
                    } else {
                        // client is the outer field shared with DeauthorizeTask and
                        // disconnectClient, so the wait loop below polls the local uploadClient
                        // that this task built.
                        GoogleApiClient uploadClient = buildFitnessClient(getContext());
                        // The field is set before connect() so that the callbacks, which pass
                        // client to the Fitness APIs and to disconnectClient, use this connection.
                        client = uploadClient;
                        uploadClient.registerConnectionCallbacks(this);
                        uploadClient.registerConnectionFailedListener(this);
                        uploadClient.connect();

                        // wait until the client disconnects (all data inserted) or the wait time expires

                        int i = 0;
                        // Worked example: with 4 data sets, maxTries is (4 + 1) * 6 = 30, so the
                        // upload gets about 30 seconds before being cut off.
                        int maxTries = (dataSets.size() + 1) * WAIT_FACTOR;
                        // The loop ends as soon as a callback disconnects the client, which is how
                        // success or failure reaches this thread. When i reaches maxTries, the
                        // result becomes SERVER_ERROR and the client is disconnected. If it is
                        // still connecting or connected on the next check, the else branch breaks
                        // out.
                        while ((uploadClient.isConnecting() || uploadClient.isConnected())) {
                            if (i++ < maxTries) {
                                Thread.sleep(POLL_INTERVAL_MS);
                                if (i == maxTries) {
                                    Log2.error(TAG, "doUpload wait time expired");
                                    result = new ShareSiteUploadError(ShareSiteClient.UploadStatus.SERVER_ERROR, getContext().getString(R.string.conn_fail_wait));
                                    uploadClient.disconnect();
                                }
                            } else {
                                break;
                            }
                        }
                    }
                } catch (IllegalArgumentException e) {
                    // An IllegalArgumentException raised while collecting data or building the
                    // client ends the upload as IO_ERROR.
                    Log2.errorArgs(TAG, "doUpload IllegalArgumentException", e);
                    e.printStackTrace();
                    result = new ShareSiteUploadError(ShareSiteClient.UploadStatus.IO_ERROR);
                } catch (InterruptedException e) {
                    Log2.errorArgs(TAG, "doUpload InterruptedException", e);
                    e.printStackTrace();
                    result = new ShareSiteUploadError(ShareSiteClient.UploadStatus.IO_ERROR);
                    disconnectClient();
                }
            }

            // Returns whatever the callbacks last stored. If the wait expired, that is the
            // SERVER_ERROR set in the loop, unless a callback overwrites it afterwards.
            return result;
        }

        /**
         * Runs once the client connects, and first checks the network again because it may have
         * dropped since uploadWorkout checked. The session insert always comes first. The data set
         * chain starts only from its success callback.
         */
        @Override
        public void onConnected(@Nullable Bundle bundle) {
            if (!NetworkUtils.isOnline(getContext())) {
                Log2.warn(TAG, "onConnected no network");
                result = new ShareSiteUploadError(ShareSiteClient.UploadStatus.NO_NETWORK, "Network was lost during upload process");
                disconnectClient();
            } else {
                Log2.info(TAG, "onConnected");
                try {
                    // The identifier is the string form of the session builder's workout summary,
                    // and the start and end times are given in milliseconds.
                    Session session = new Session.Builder().setName(sessionBuilder.getName())
                                                           .setIdentifier(sessionBuilder.getWorkoutSummary().toString())
                                                           .setDescription(sessionBuilder.getDescription())
                                                           .setActivity(sessionBuilder.getActivityType())
                                                           .setStartTime(sessionBuilder.getStartTimeMs(), TimeUnit.MILLISECONDS)
                                                           .setEndTime(sessionBuilder.getFinishTimeMs(), TimeUnit.MILLISECONDS)
                                                           .build();

                    SessionInsertRequest.Builder sessionInsertBuilder = new SessionInsertRequest.Builder().setSession(session);
                    if (sessionInsertBuilder == null) {
                        Log2.error(TAG, "onConnected setSession FAILED");
                        result = new ShareSiteUploadError(ShareSiteClient.UploadStatus.IO_ERROR);
                    } else {
                        SessionInsertRequest insertRequest = sessionInsertBuilder.build();
                        if (insertRequest == null) {
                            Log2.error(TAG, "onConnected build FAILED");
                            result = new ShareSiteUploadError(ShareSiteClient.UploadStatus.IO_ERROR);
                        } else {
                            PendingResult<com.google.android.gms.common.api.Status> insertStatus = Fitness.SessionsApi.insertSession(client, insertRequest);
                            if (insertStatus == null) {
                                Log2.error(TAG, "onConnected insertSession FAILED");
                                result = new ShareSiteUploadError(ShareSiteClient.UploadStatus.IO_ERROR);
                            } else {
                                Log2.debug(TAG, ">> SessionsApi insertStatus in onConnected");
                                insertStatus.setResultCallback(new ResultCallback<com.google.android.gms.common.api.Status>() {
                                    @Override
                                    public void onResult(@NonNull com.google.android.gms.common.api.Status status) {
                                        boolean sessionInsertSuccess = status.isSuccess();
                                        Log2.debugOrError(TAG, sessionInsertSuccess, "<< SessionsApi insertStatus onResult in onConnected", status);
                                        if (!sessionInsertSuccess) {
                                            result = new ShareSiteUploadError(ShareSiteClient.UploadStatus.SERVER_ERROR, "Google Fit returned an error while tring to upload");
                                            disconnectClient();
                                        } else {
                                            Log2.verboseArgs(TAG, "mCurrDataSetUpload = ", currentIndex, "session dataset list size = ", dataSets.size());
                                            // With no data sets, this step alone finishes the
                                            // upload: the result becomes null and the disconnect
                                            // releases the wait loop.
                                            if (currentIndex < dataSets.size()) {
                                                insertData();
                                            } else {
                                                result = null;
                                                disconnectClient();
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                } catch (IllegalStateException e) {
                    // A builder or API call that throws here ends the upload as IO_ERROR and
                    // disconnects, so the wait loop does not run to its limit.
                    Log2.errorArgs(TAG, "onConnected IllegalStateException", e);
                    e.printStackTrace();
                    result = new ShareSiteUploadError(ShareSiteClient.UploadStatus.IO_ERROR);
                    disconnectClient();
                } catch (IllegalArgumentException e) {
                    Log2.errorArgs(TAG, "onConnected IllegalArgumentException", e);
                    e.printStackTrace();
                    result = new ShareSiteUploadError(ShareSiteClient.UploadStatus.IO_ERROR);
                    disconnectClient();
                }
            }
        }

        /**
         * A suspended connection is not resumed; the upload ends as SERVER_ERROR.
         */
        @Override
        public void onConnectionSuspended(int i) {
            Log2.errorArgs(TAG, "onConnectionSuspended", i);
            result = new ShareSiteUploadError(ShareSiteClient.UploadStatus.SERVER_ERROR, getContext().getString(R.string.conn_fail_nauth));
            disconnectClient();
        }

        /**
         * Auth-related codes also clear the stored authorisation. disconnectClient runs before
         * deauthorize, while client still points at this upload's connection, because deauthorize
         * starts a DeauthorizeTask that puts its own client into the field.
         */
        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
            boolean connFailAuthRelated = isAuthErrorCode(connectionResult.getErrorCode());
            Log2.errorDetails(TAG, "onConnectionFailed", connectionResult, "connFailAuthRelated=" + connFailAuthRelated);

            if (connFailAuthRelated) {
                result = new ShareSiteUploadError(ShareSiteClient.UploadStatus.AUTH_ERROR, getContext().getString(R.string.conn_fail_auth));
                disconnectClient();
                deauthorize();
            } else {
                result = new ShareSiteUploadError(ShareSiteClient.UploadStatus.SERVER_ERROR, getContext().getString(R.string.conn_fail_nauth));
                disconnectClient();
            }
        }

        /**
         * Returns true only when errorCode equals one entry of the fixed list below; any other
         * code is handled as a server error.
         */
        private boolean isAuthErrorCode(int errorCode) {
            // ConnectionResult error codes treated as authorization failures
            int[] codes = {5, 20, 3, 9, 1, 19, 18, 2, 17, 4};

            for (int code : codes) {
                if (errorCode == code) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Requires currentIndex < dataSets.size(). Each successful insert raises the index and
         * calls this method again from the result callback, so the sets go up one at a time in
         * list order. Example: with 3 sets, indices 0, 1 and 2 are sent; after the third success
         * currentIndex is 3, the result becomes null and the client disconnects.
         */
        private void insertData() {

            // The network is checked again before each data set, so a connection lost partway
            // through ends the upload as NO_NETWORK.
            if (!NetworkUtils.isOnline(getContext())) {
                Log2.info(TAG, "insertData no network");
                result = new ShareSiteUploadError(ShareSiteClient.UploadStatus.NO_NETWORK);
                disconnectClient();
            } else {
                Log2.verbose(TAG, "insertData mCurrDataSetUpload=" + currentIndex);
                try {
                    PendingResult<com.google.android.gms.common.api.Status> insertStatus =
                        Fitness.HistoryApi.insertData(client, dataSets.get(currentIndex));

                    if (insertStatus == null) {
                        Log2.error(TAG, "insertData insertData FAILED");
                    } else {
                        Log2.debug(TAG, ">> HistoryApi insertData in insertData");
                        insertStatus.setResultCallback(new ResultCallback<com.google.android.gms.common.api.Status>() {
                            @Override
                            public void onResult(@NonNull com.google.android.gms.common.api.Status status) {
                                boolean insertSuccess = status.isSuccess();
                                Log2.debugOrError(TAG, insertSuccess, "<< HistoryApi insertData onResult in insertData", status);
                                if (!insertSuccess) {
                                    // The first failed data set stops the chain; later sets are
                                    // not attempted.
                                    result = new ShareSiteUploadError(ShareSiteClient.UploadStatus.SERVER_ERROR, getContext().getString(R.string.conn_fail_nauth));
                                    disconnectClient();
                                } else {
                                    currentIndex++;
                                    if (currentIndex < dataSets.size()) {
                                        insertData();
                                    } else {
                                        result = null;
                                        disconnectClient();
                                    }
                                }
                            }
                        });
                    }
                } catch (IllegalStateException e) {
                    Log2.errorArgs(TAG, "insertData IllegalStateException", e);
                    e.printStackTrace();
                    result = new ShareSiteUploadError(ShareSiteClient.UploadStatus.IO_ERROR);
                    disconnectClient();
                }
            }
        }

    }

    /* **********************************************************************************************
     * DEAUTHORIZE
     **********************************************************************************************/

    @Override
    public void deauthorize() {
        // The base class clears the stored authorisation before the background task tries to
        // disable Fit for the app.
        Log2.info(TAG, "deauthorize");
        super.deauthorize();

        DeauthorizeTask deauthorizeTask = new DeauthorizeTask();
        deauthorizeTask.start();
    }

    /**
     * Connects a new client, calls disableFit once connected, and reports whether Fit said it
     * succeeded.
     */
    @SuppressLint("StaticFieldLeak")
    private class DeauthorizeTask extends TimedAsyncTask<Void, Void, Boolean> implements ConnectionCallbacks,
                                                                                         OnConnectionFailedListener {

        /**
         * Compared against the poll count, so at one poll per second this is about ten seconds.
         */
        static final long TIMEOUT_SECONDS = 10L;

        @NonNull
        private static final String TAG = "GoogleFitClient-DeauthorizeTask";

        /**
         * Written from the disableFit result callback and read by onBackground after the wait
         * loop; it stays false on timeout, connection failure or any exception.
         */
        boolean success = false;

        public DeauthorizeTask() {
            super(TAG, "DeauthorizeTask");
        }

        @Override
        public void onConnected(@Nullable Bundle bundle) {
            // client may be null here if the shared field was cleared between connect and this
            // callback.
            if (client == null) {
                Log2.error(TAG, "onConnected no client");
            } else {
                Log2.info(TAG, "onConnected");
                try {
                    PendingResult<com.google.android.gms.common.api.Status> disableFitStatus = Fitness.ConfigApi.disableFit(client);
                    if (disableFitStatus == null) {
                        Log2.error(TAG, "onConnected disableFit FAILED");
                    } else {
                        Log2.debug(TAG, ">> ConfigApi disableFit in onConnected");
                        disableFitStatus.setResultCallback(new ResultCallback<com.google.android.gms.common.api.Status>() {
                            @Override
                            public void onResult(@NonNull com.google.android.gms.common.api.Status status) {
                                // Every outcome disconnects the client, which ends the polling
                                // loop in onBackground.
                                success = status.isSuccess();
                                Log2.debugOrError(TAG, success, "<< ConfigApi disableFit onResult in onConnected", status);
                                disconnectClient();
                            }
                        });
                    }
                } catch (Exception e) {
                    Log2.errorArgs(TAG, "onConnected Exception", e);
                    e.printStackTrace();
                    disconnectClient();
                }
            }
        }

        @Override
        public void onConnectionSuspended(int i) {
            Log2.errorArgs(TAG, "onConnectionSuspended", i);
            disconnectClient();
        }

        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
            Log2.errorDetails(TAG, "onConnectionFailed", connectionResult.getErrorCode(), connectionResult.getErrorMessage());
            disconnectClient();
        }

        @Override
        protected @Nullable Boolean onBackground(@NonNull Void[] aVoid) {
            try {
                // The new client overwrites the shared field, so a later disconnectClient from an
                // upload still running would act on this client.
                client = buildFitnessClient(getContext());
                client.registerConnectionCallbacks(this);
                client.registerConnectionFailedListener(this);
                client.connect();

                int i = 0;
                // Same pattern as the upload wait: when i reaches TIMEOUT_SECONDS the client is
                // disconnected, and if it is still active on the next check the loop breaks.
                while ((client.isConnecting() || client.isConnected())) {
                    if (i++ < TIMEOUT_SECONDS) {
                        Thread.sleep(POLL_INTERVAL_MS);
                        if (i == TIMEOUT_SECONDS) {
                            Log2.error(TAG, "doInBackground thread sleep count was reached before disconnection");
                            disconnectClient();
                        }
                    } else {
                        break;
                    }
                }
            } catch (InterruptedException ie) {
                Log2.errorArgs(TAG, "doUpload InterruptedException", ie);
                ie.printStackTrace();
                disconnectClient();
            }

            return success;
        }
    }

    /* **********************************************************************************************
     * GOOGLE FIT CLIENT
     **********************************************************************************************/

    private void disconnectClient() {

        // Acts on the shared client field. It does nothing when there is no client or when the
        // client is neither connecting nor connected, so repeated calls from different callbacks
        // are harmless.
        if (client == null) {
            Log2.info(TAG, "disconnectClient no client");
        } else if (!client.isConnecting() && !client.isConnected()) {
            Log2.info(TAG, "disconnectClient not connected");
        } else {
            Log2.verbose(TAG, "disconnectClient");
            client.disconnect();
        }
    }

    /**
     * Each call returns a new, unconnected client with the history, sessions and config APIs and
     * the activity, location, body and heart-rate write scopes. The caller must register callbacks
     * and call connect().
     */
    public @NonNull GoogleApiClient buildFitnessClient(@NonNull Context context) {
        Log2.info(TAG, "buildFitnessClient");

        return new GoogleApiClient.Builder(context)
            .addApi(Fitness.HISTORY_API)
            .addApi(Fitness.SESSIONS_API)
            .addApi(Fitness.CONFIG_API)
            .addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.write"))
            .addScope(new Scope("https://www.googleapis.com/auth/fitness.location.write"))
            .addScope(new Scope("https://www.googleapis.com/auth/fitness.body.write"))
            .addScope(new Scope("https://www.googleapis.com/auth/fitness.heart_rate.write"))
            .build();
    }
}
