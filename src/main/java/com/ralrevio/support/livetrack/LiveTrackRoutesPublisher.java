/*
 * Uploads the currently selected route to the cloud and announces its cloud route id. A publish
 * starts when the selected route changes, when the network reconnects, or when the retry time set
 * after a failed upload passes. It runs as a chain of asynchronous steps: prechecks, a local
 * lookup for an existing cloud id, building the route, exporting it to a temporary FIT file, and
 * uploading it. The selected route id is stored first, and each later step compares against it, so
 * work for a route that is no longer selected stops quietly. Success, or finding the route already
 * uploaded, is announced through RouteExistsReceiver together with the cloud id.
 */
package com.ralrevio.support.livetrack;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;
import androidx.annotation.CallSuper;

import app.util.TimedAsyncTask;
import app.http.NetResult;
import app.http.NetworkUtils;
import app.log.Log2;
import app.log.LogFormat;
import app.receiver.ConnectivityReceiver;
import app.units.TimePeriod;
import broadcast.BroadcastSender;
import app.cloud.CloudId;
import app.cloud.CloudJsonObject;
import app.cloud.CloudRoute;
import app.cloud.Endpoints;
import app.config2.FileManager;
import app.export.ExporterFit;
import app.routes2.BuildRouteTask;
import app.routes2.RouteTaskResult;
import app.routes2.StdRouteManager;
import app.route.sync.ParseRoute;
import app.route.sync.RouteImpl;

import com.ralrevio.crux.route.CruxRouteId;
import com.ralrevio.support.managers.StdManager;

import java.io.File;

public class LiveTrackRoutesPublisher extends StdManager {

    @NonNull
    private static final String TAG = "StdLiveTrackRoutesPublisher";

    @NonNull
    private final ConnectivityReceiver networkListener = new ConnectivityReceiver() {

        @Override
        protected void onConnected() {
            Log2.verbose(TAG, "<< NetworkIntentListener onNetworkConnected");
            publishSelectedRoute();
        }
    };

    @NonNull
    public final StdRouteManager.SelectedRouteBroadcast routeChangeListener = new StdRouteManager.SelectedRouteBroadcast() {

        @Override
        protected void onSelectedRouteChanged() {
            Log2.verbose(TAG, "<< StdRouteManager onSelectedRouteChanged");
            publishSelectedRoute();
        }
    };

    @Nullable
    private CruxRouteId routeId;

    /**
     * Uptime in milliseconds after which a failed upload is retried; null when no retry is
     * pending.
     */
    @Nullable
    private Long retryAt;

    public LiveTrackRoutesPublisher(@NonNull Context context) {
        super(context);
    }

    private boolean isCurrentRoute(@NonNull CruxRouteId routeId) {
        // Returns false when no route is stored, since a non-null id never equals null.
        return routeId.equals(this.routeId);
    }

    @AnyThread
    private void publishSelectedRoute() {
        // The field is updated before any check, so a pending chain for the previous route stops
        // at its next step even when this attempt bails out.
        routeId = StdRouteManager.getInstance().getSelectedRouteId();
        if (routeId == null) {
            Log2.verbose(TAG, "publishRoute1_PreChecks no route");
            return;
        }

        Context context = getAppContext();

        // Make sure the user is logged in to a cloud site
        CloudId cloudId = CloudId.getCurrent();
        if (cloudId == null) {
            Log2.verbose(TAG, "publishRoute1_PreChecks no cloudId");
            return;
        }

        // Without a network nothing happens now; the connectivity listener calls back in on
        // reconnect.
        if (!NetworkUtils.isOnline(context)) {
            Log2.verbose(TAG, "publishRoute1_PreChecks no network");
            return;
        }

        // Create a temp file to hold the FIT data
        File fitFile = FileManager.getInstance().getTempFileWithTimestamp("route.fit", true);

        if (fitFile == null) {
            Log2.error(TAG, "publishRoute1_PreChecks FS error");
            return;
        }

        Log2.verbose(TAG, "publishRoute1_PreChecks checks passed");

        queryCloudRoute(cloudId, routeId, fitFile);
    }

    @AnyThread
    private void queryCloudRoute(@NonNull CloudId cloudId, @NonNull final CruxRouteId routeId, @NonNull final File fitFile) {
        // Check if the route already has a cloud ID
        Log2.verbose(TAG, ">> ParseRoute queryAsync in publishRoute2_QueryRoute");
        ParseRoute.queryLocalAsync(routeId, new ParseRoute.RouteCallback() {
            @Override
            public void onRouteLoaded(@Nullable ParseRoute parseRoute) {
                boolean success = parseRoute != null;
                Log2.verboseOrError(TAG, success, "<< ParseRoute queryAsync in publishRoute2_QueryRoute", LogFormat.okOrFailed(success));

                if (!success) return;

                if (!isCurrentRoute(routeId)) {
                    Log2.verbose(TAG, "publishRoute2_QueryRoute route has changed to ", LiveTrackRoutesPublisher.this.routeId, " cancelling", routeId);
                    return;
                }

                // The cloud id is stored separately for production and non-production endpoints,
                // chosen by the login type; -1 means the route is not yet uploaded there.
                int cloudRouteId = parseRoute.getCloudRouteId(Endpoints.isProduction(cloudId.getType()));
                if (cloudRouteId != -1) {
                    Log2.verbose(TAG, "publishRoute2_QueryRoute route already has a cloud ID, already uploaded", cloudRouteId);
                    // An already uploaded route is announced without being rebuilt or uploaded.
                    RouteExistsReceiver.broadcastRouteExists(getAppContext(), routeId, cloudRouteId);
                    return;
                }

                loadRoute(parseRoute, cloudId, fitFile);
            }
        });
    }

    @SuppressLint("StaticFieldLeak")
    @AnyThread
    private void loadRoute(@NonNull final ParseRoute parseRoute, @NonNull final CloudId cloudId, @NonNull final File fitFile) {
        // Builds the full route from the stored record; the staleness check uses the id taken from
        // the built route.
        new BuildRouteTask(TAG, parseRoute, false, null) {

            @Override
            protected void onResult(@NonNull RouteTaskResult result) {
                RouteImpl route = result.getRoute();
                boolean success = route != null;
                Log2.verboseOrError(TAG, success, "publishRoute3_LoadRoute", LogFormat.okOrFailed(success), result);

                if (!success) return;

                CruxRouteId routeId = route.getCruxRouteId();

                if (!isCurrentRoute(routeId)) {
                    Log2.verbose(TAG, "publishRoute3_LoadRoute route has changed to ", LiveTrackRoutesPublisher.this.routeId, " cancelling", routeId);
                    return;
                }

                createFitFile(cloudId, parseRoute, route, fitFile);
            }
        }.execute2();
    }

    @SuppressLint("StaticFieldLeak")
    private void createFitFile(@NonNull final CloudId cloudId, @NonNull final ParseRoute parseRoute, @NonNull final RouteImpl route, @NonNull final File fitFile) {
        new TimedAsyncTask<Void, Void, Boolean>(TAG, "publishRoute4_CreateFit") {

            @Override
            protected @NonNull
            Boolean onBackground(@NonNull Void[] params) {
                // The export runs in the background; its boolean result decides whether the chain
                // continues.
                return ExporterFit.exportRoute(route, fitFile);
            }

            @Override
            protected void onComplete(@Nullable Boolean success, boolean cancelled) {
                // A null result, for example from a cancelled task, counts as failure and stops
                // the chain without scheduling a retry.
                if ((success != null) && (success)) {
                    CruxRouteId routeId = route.getCruxRouteId();

                    if (!isCurrentRoute(routeId)) {
                        Log2.verbose(TAG, "publishRoute4_CreateFit route has changed to ", LiveTrackRoutesPublisher.this.routeId, " cancelling", routeId);
                        return;
                    }

                    uploadRoute(cloudId, parseRoute, route, fitFile);
                }
            }
        }.start();
    }

    private void uploadRoute(@NonNull final CloudId cloudId, @NonNull final ParseRoute parseRoute, @NonNull final RouteImpl route, @NonNull final File fitFile) {
        CloudRoute cloudRoute = new CloudRoute(cloudId);
        cloudRoute.writeFromSummary(route);

        Log2.verbose(TAG, ">> CloudRoute uploadAsync in publishRoute5_Upload");
        cloudRoute.uploadAsync(fitFile, new CloudJsonObject.CloudObjectListener<CloudRoute>() {
            @Override
            public void onError(@NonNull NetResult result, @Nullable CloudRoute cloudRoute) {
                // This callback handles both outcomes: success needs a successful result and a
                // returned route object.
                boolean success = result.isSuccessful() && cloudRoute != null;
                Log2.verboseOrError(TAG, success, "<< CloudRoute uploadAsync onPreComplete in publishRoute5_Upload", result);

                if (!success) {
                    // Only a failed upload schedules a retry, one minute later: with uptime 500000
                    // ms, retryAt becomes 560000, and the tick handler republishes once uptime
                    // reaches it.
                    retryAt = TimePeriod.upTimeMs() + 60 * 1000;
                    return;
                }

                // Get the cloud route ID and store it on the route
                int cloudRouteId = cloudRoute.getId();
                // Zero or negative ids are treated as missing, and no retry is scheduled.
                if (cloudRouteId <= 0) {
                    Log2.error(TAG, "publishRoute5_Upload no cloudRouteId", cloudRoute);
                    return;
                }

                Log2.verbose(TAG, "publishRoute5_Upload setCloudRouteId", parseRoute, "cloudRouteId=" + cloudRouteId);
                // Stores the id under the same production flag used when it was read, so the next
                // publish finds it and skips the upload.
                parseRoute.setCloudRouteId(cloudRouteId, Endpoints.isProduction(cloudId.getType()));

                // The id is announced only after the record is pinned locally; if pinning fails,
                // nothing is broadcast.
                success = parseRoute.pinLocal();
                Log2.verboseOrError(TAG, success, "publishRoute5_Upload pin", LogFormat.okOrFailed(success));

                if (!success) return;

                RouteExistsReceiver.broadcastRouteExists(getAppContext(), parseRoute.getCruxRouteId(), cloudRouteId);
            }
        });
    }

    @Override
    public void onTimeTick(long tick) {
        super.onTimeTick(tick);

        // Read into a local once, so the null check and the arithmetic use the same value.
        Long retryAt = this.retryAt;
        if (retryAt != null) {
            long remaining = retryAt - TimePeriod.upTimeMs();
            // The publish re-reads the selected route, so a retry uploads whatever is selected
            // now, not necessarily the route that failed.
            if (remaining <= 0) {
                publishSelectedRoute();
                this.retryAt = null;
            } else if (tick % 5 == 0) {
                Log2.verbose(TAG, "onPoll retrying in", remaining / 1000, "sec");
            }
        }
    }

    @Override
    protected @CallSuper
    void onStart3() {
        Context context = getAppContext();

        // Both listeners call publishSelectedRoute; they are detached again in onStop.
        routeChangeListener.attach(context);
        networkListener.attach(context);
    }

    @Override
    protected @CallSuper
    void onStop() {
        routeChangeListener.detach();
        networkListener.detach();
    }

    @Override
    protected @NonNull
    String getLogTag() {
        return TAG;
    }

    public static class RouteExistsReceiver extends BroadcastSender {

        /**
         * The action string is this prefix plus a fixed suffix.
         */
        private static final String TAG = "StdLiveTrackRoutesPublisher.";

        private static final String ROUTE_EXISTS_ACTION = TAG + "SELECTED_ROUTE_CHANGED_AND_EXISTS_IN_CLOUD";

        /**
         * The intent carries the route id under "cruxRouteId" and the cloud id under
         * "cloudRouteId"; the receiver reads the same keys.
         */
        private static void broadcastRouteExists(@NonNull Context context, @NonNull CruxRouteId routeId, int cloudRouteId) {
            Intent intent = new Intent(ROUTE_EXISTS_ACTION);
            routeId.populateIntent(intent, "cruxRouteId");
            intent.putExtra("cloudRouteId", cloudRouteId);
            sendIntent(context, intent);
        }

        @Override
        protected final void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            switch (action) {

                case ROUTE_EXISTS_ACTION: {
                    CruxRouteId cruxRouteId = CruxRouteId.fromIntent(intent, "cruxRouteId");
                    if (cruxRouteId != null) {
                        // A missing cloud id extra reads as -1.
                        int cloudRouteId = intent.getIntExtra("cloudRouteId", -1);
                        onRouteExistsInCloud(cruxRouteId, cloudRouteId);
                        return;
                    }
                }
            }
            // Reached for an unknown action, or when the route id cannot be read from the intent;
            // the hook is not called in either case.
            Log2.error(LiveTrackRoutesPublisher.TAG, "onReceive action FAILED", action);
        }

        @Override
        protected final void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(ROUTE_EXISTS_ACTION);
        }

        /**
         * Empty hook; subclasses override it to react to an uploaded route, and the annotation
         * marks it for the main thread.
         */
        @MainThread
        protected void onRouteExistsInCloud(@NonNull CruxRouteId routeId, int cloudRouteId) {
        }
    }
}
