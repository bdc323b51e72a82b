package com.ralrevio.support.managers;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.CallSuper;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.annotation.UiThread;

import app.cloud.CloudId;
import app.env.Poller;
import app.helpers.PermissionHelper;
import app.http.NetworkUtils;
import app.log.Log2;
import app.log.LogFormat;
import app.route.sync.RouteImpl;
import app.units.TimePeriod;
import broadcast.BroadcastSender;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.map.StdMapView;
import com.ralrevio.support.view.Dialogs;

import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the app's fragments (framework fragments). It gives subclasses their host activity and
 * arguments, short messages, runtime permission requests, a one-second update timer that calls
 * refreshData while the fragment is resumed, and an optional map view (createMapView) that
 * follows the fragment's lifecycle.
 */
public abstract class StdFragment extends Fragment {

    /**
     * Period of the update timer in milliseconds.
     */
    private static final int UPDATE_PERIOD_MS = 1000;

    /**
     * First request code handed to permission requests; each request takes the next one.
     */
    private static final int FIRST_PERMISSION_REQUEST_CODE = 0x5000;

    private static int nextPermissionRequestCode = FIRST_PERMISSION_REQUEST_CODE;

    /**
     * Ticks on the main thread. Each tick calls refreshData.
     */
    public class UpdateTimer extends Poller {

        UpdateTimer() {
            super(UPDATE_PERIOD_MS, Looper.getMainLooper(), StdFragment.this.getClass().getSimpleName() + "-UpdateTimer");
        }

        @Override
        protected void onPoll() {
            refreshData();
        }

        public long getTickCount() {
            return getCount();
        }

        /**
         * Stops the ticks. resume starts them again with the count back at 0.
         */
        public void pause() {
            stop();
        }

        public void resume() {
            start();
        }
    }

    /**
     * Told when a fragment becomes visible to the user (resumed and, inside a pager, the current
     * page) and when it stops being visible.
     */
    public abstract static class VisibilityReceiver extends BroadcastSender {

        private static final String ACTION_VISIBILITY_CHANGED = "com.ralrevio.support.managers.StdFragment.VISIBILITY_CHANGED";

        static void sendVisibilityChanged(@NonNull Context context, @NonNull Class<? extends StdFragment> fragmentClass, boolean visible) {
            Intent intent = new Intent(ACTION_VISIBILITY_CHANGED);
            intent.putExtra("fragmentClass", fragmentClass.getName());
            intent.putExtra("visible", visible);
            sendIntent(context, intent);
        }

        protected void onVisibilityChanged(@NonNull Class<? extends StdFragment> fragmentClass, boolean visible) {
        }

        @Override
        protected void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            String className = intent.getStringExtra("fragmentClass");
            if (!ACTION_VISIBILITY_CHANGED.equals(action) || className == null) {
                return;
            }
            try {
                onVisibilityChanged(Class.forName(className).asSubclass(StdFragment.class), intent.getBooleanExtra("visible", false));
            } catch (ClassNotFoundException e) {
                Log2.error("StdFragment", "onIntentReceived unknown fragment", className);
            }
        }

        @Override
        protected void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(ACTION_VISIBILITY_CHANGED);
        }
    }

    /**
     * Up time at which each visible fragment class became visible.
     */
    @NonNull
    private static final Map<Class<? extends StdFragment>, Long> visibleSinceMs = new HashMap<>();

    /**
     * How long a fragment of this class has been visible, in milliseconds; -1 when none is.
     */
    public static long getVisibleMillis(@NonNull Class<? extends StdFragment> fragmentClass) {
        synchronized (visibleSinceMs) {
            Long since = visibleSinceMs.get(fragmentClass);
            return since != null ? TimePeriod.upTimeMs() - since : -1;
        }
    }

    private boolean visible;

    @Nullable
    private UpdateTimer updateTimer;

    @NonNull
    private final SparseArray<PermissionRequest> pendingPermissions = new SparseArray<>();

    @NonNull
    private final List<LifecycleListener> lifecycleListeners = new ArrayList<>();

    @Nullable
    private Bundle savedState;

    private boolean started;

    private boolean resumed;

    @Nullable
    private StdMapView mapView;

    private boolean mapOwnedByActivity;

    @NonNull
    private final StdMapView.MapCallbacks mapCallbacks = new StdMapView.MapCallbacks() {
        @Override
        public void onMapReady(@NonNull StdMapView stdMapView) {
            StdFragment.this.onMapReady(stdMapView);
        }

        @Override
        public void onPolylineAdded(@NonNull String pathName, @NonNull PolylineOptions polyline) {
            StdFragment.this.onPolylineAdded(pathName, polyline);
        }

        @Override
        public void onPathUpdated(@NonNull String pathName, @NonNull RouteImpl path) {
            onPolylineChanged(pathName, path);
        }

        @Override
        public void onMapClick(@NonNull LatLng latlng) {
            onMapClicked(latlng);
        }
    };

    //
    // Names
    //

    @NonNull
    protected String getLogTag() {
        return getFragmentLogTag();
    }

    @NonNull
    protected String getFragmentLogTag() {
        return getFragmentTag();
    }

    @NonNull
    protected String getFragmentTag() {
        return getClass().getSimpleName();
    }

    /**
     * Name of the screen in the log when the fragment resumes; null logs nothing.
     */
    @Nullable
    protected String getScreenName() {
        return null;
    }

    //
    // Host and arguments
    //

    /**
     * The activity this fragment is attached to. Reports an assertion when called while detached.
     */
    @NonNull
    public Activity getHostActivity() {
        Activity activity = getActivity();
        if (activity == null) {
            Log2.reportAssertion(getLogTag(), "getHostActivity not attached");
        }
        return activity;
    }

    @NonNull
    public Activity getActivityNonNull() {
        return getHostActivity();
    }

    @NonNull
    public Activity hostActivity() {
        return getHostActivity();
    }

    @NonNull
    public Activity getNonNullActivity() {
        return getHostActivity();
    }

    /**
     * The activity while attached and not finishing, else null.
     */
    @Nullable
    public Activity getLiveActivity() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }
        return activity;
    }

    @Nullable
    public Activity getActivityOrNull() {
        return getLiveActivity();
    }

    @Nullable
    public Activity getAttachedActivity() {
        return getLiveActivity();
    }

    @Nullable
    public Activity getParentActivity() {
        return getLiveActivity();
    }

    @Nullable
    public Activity getActivityIfAttached() {
        return getLiveActivity();
    }

    /**
     * The arguments, or a new empty bundle when none were set.
     */
    @NonNull
    public Bundle getArgumentsOrNew() {
        Bundle arguments = getArguments();
        return arguments != null ? arguments : new Bundle();
    }

    @NonNull
    public Bundle getArgumentsNonNull() {
        return getArgumentsOrNew();
    }

    @NonNull
    public String getStringRes(@StringRes int resId) {
        return getHostActivity().getString(resId);
    }

    @NonNull
    public String getResString(@StringRes int resId) {
        return getStringRes(resId);
    }

    @NonNull
    public String getStringResUpper(@StringRes int resId) {
        return getStringRes(resId).toUpperCase();
    }

    /**
     * The string, or "" while the fragment is not attached.
     */
    @NonNull
    public String getStringSafe(@StringRes int resId) {
        Activity activity = getActivity();
        return activity != null ? activity.getString(resId) : "";
    }

    @Nullable
    public static <T extends View> T findView(@NonNull View view, @IdRes int id) {
        return ViewHelper.findView(view, id);
    }

    /**
     * The view with this id in the fragment's view; throws when there is none.
     */
    @NonNull
    public <T extends View> T requireViewById(@IdRes int id) {
        View root = getView();
        T view = root != null ? root.<T>findViewById(id) : null;
        if (view == null) {
            throw new IllegalArgumentException("no view with id " + id + " in " + getLogTag());
        }
        return view;
    }

    //
    // Messages
    //

    /**
     * @param textOrId a String or a string resource id
     */
    private void toast(@NonNull Object textOrId, int duration) {
        Activity activity = getLiveActivity();
        if (activity == null) {
            Log2.error(getLogTag(), "toast no activity", textOrId);
            return;
        }
        Toast.makeText(activity, LogFormat.toCharSequence(activity, textOrId), duration).show();
    }

    public void showToast(@NonNull String text) {
        toast(text, Toast.LENGTH_SHORT);
    }

    public void showToast(@StringRes int resId) {
        toast(resId, Toast.LENGTH_SHORT);
    }

    public void showShortToast(@StringRes int resId) {
        toast(resId, Toast.LENGTH_SHORT);
    }

    public void showLongToast2(@NonNull String text) {
        toast(text, Toast.LENGTH_LONG);
    }

    public void showLongToast2(@StringRes int resId) {
        toast(resId, Toast.LENGTH_LONG);
    }

    /**
     * Shows the message in a dialog with an OK button.
     */
    public void showMessage(@StringRes int resId) {
        Activity activity = getLiveActivity();
        if (activity == null) {
            Log2.error(getLogTag(), "showMessage no activity", resId);
            return;
        }
        Dialogs.showMessage(activity, 0, null, resId);
    }

    protected void showError(@NonNull String message) {
        Log2.error(getLogTag(), "showError", message);
        Activity activity = getLiveActivity();
        if (activity == null) {
            return;
        }
        Dialogs.showMessage(activity, 0, null, message);
    }

    /**
     * Sets the title of the host's app bar.
     */
    protected void applyAppBarTitle(@Nullable String title) {
        Activity activity = getLiveActivity();
        if (activity != null) {
            activity.setTitle(title);
        }
    }

    protected void applyAppBarTitle(@StringRes int titleRes) {
        Activity activity = getLiveActivity();
        if (activity != null) {
            activity.setTitle(titleRes);
        }
    }

    protected void setActionBarTitle(@StringRes int titleRes) {
        applyAppBarTitle(titleRes);
    }

    /**
     * True when a network is connected. Otherwise tells the user and returns false.
     */
    protected boolean ensureNetwork() {
        Activity activity = getHostActivity();
        if (NetworkUtils.isOnline(activity)) {
            return true;
        }
        showToast(R.string.No_network);
        return false;
    }

    protected boolean isCloudLoggedIn() {
        return CloudId.getCurrent() != null;
    }

    /**
     * True while the fragment is added to its activity and its view exists.
     */
    protected boolean isViewReady() {
        return isAdded() && getView() != null;
    }

    //
    // Update timer
    //

    @NonNull
    protected UpdateTimer getUpdateTimer() {
        if (updateTimer == null) {
            updateTimer = new UpdateTimer();
        }
        return updateTimer;
    }

    /**
     * Called on each tick of the update timer, and at once when the fragment resumes.
     */
    @UiThread
    protected void refreshData() {
    }

    //
    // Permissions
    //

    /**
     * Runs request.onPermitted at once when the permission is granted; otherwise asks the user and
     * runs the matching hook when the answer arrives.
     */
    public void requestPermission(@NonNull PermissionRequest request) {
        Activity activity = getHostActivity();
        String permission = request.getPermission();
        if (PermissionHelper.hasPermissions(activity, permission) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            request.onResult(true);
            return;
        }
        int requestCode = nextPermissionRequestCode++;
        pendingPermissions.put(requestCode, request);
        Log2.info(getLogTag(), "requestPermission", permission, requestCode);
        PermissionHelper.requestPermissionWithFragment(activity, this, permission, requestCode);
    }

    public void requestPermission2(@NonNull PermissionRequest request) {
        requestPermission(request);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionRequest request = pendingPermissions.get(requestCode);
        if (request == null) {
            return;
        }
        pendingPermissions.remove(requestCode);
        // An empty result means the request was interrupted: it counts as refused.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= (result == PackageManager.PERMISSION_GRANTED);
        }
        Log2.info(getLogTag(), "onRequestPermissionsResult", request.getPermission(), granted);
        request.onResult(granted);
    }

    //
    // Map view
    //

    /**
     * The map view of this fragment. Null unless createMapView returns one.
     */
    @Nullable
    protected StdMapView createMapView() {
        return null;
    }

    /**
     * Sets up the map view from createMapView once: the map follows this fragment's lifecycle and
     * reports to the hooks below. Later calls do nothing while the map exists.
     *
     * @param ownedByActivity true when the map lives until the activity ends rather than the view
     */
    protected void setupMapView(boolean ownedByActivity) {
        if (mapView != null) {
            return;
        }
        StdMapView view = createMapView();
        if (view == null) {
            return;
        }
        mapView = view;
        mapOwnedByActivity = ownedByActivity;
        view.setCallbacks(ownedByActivity, mapCallbacks);
        addLifecycleListener(view);
    }

    @Nullable
    protected StdMapView getMapView() {
        return mapView;
    }

    protected void onMapReady(@NonNull StdMapView mapView) {
    }

    protected void onPolylineAdded(@NonNull String pathName, @NonNull PolylineOptions polylineOptions) {
    }

    protected void onPolylineChanged(@NonNull String pathName, @NonNull RouteImpl route) {
    }

    protected void onMapClicked(@NonNull LatLng latLng) {
    }

    /**
     * The listener gets onCreate at once, then onStart and onResume when the fragment is already
     * that far, and the fragment's later lifecycle calls.
     */
    protected void addLifecycleListener(@NonNull LifecycleListener listener) {
        lifecycleListeners.add(listener);
        listener.onCreate(savedState);
        if (started) {
            listener.onStart();
        }
        if (resumed) {
            listener.onResume();
        }
    }

    private void updateVisibility() {
        boolean nowVisible = resumed && getUserVisibleHint();
        if (nowVisible == visible) {
            return;
        }
        visible = nowVisible;
        synchronized (visibleSinceMs) {
            if (visible) {
                visibleSinceMs.put(getClass(), TimePeriod.upTimeMs());
            } else {
                visibleSinceMs.remove(getClass());
            }
        }
        Activity activity = getActivity();
        if (activity != null) {
            VisibilityReceiver.sendVisibilityChanged(activity, getClass(), visible);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        updateVisibility();
    }

    //
    // Lifecycle
    //

    @Override
    @CallSuper
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
        Log2.verbose(getLogTag(), "onCreate");
    }

    @Override
    @CallSuper
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupMapView(false);
    }

    @Override
    @CallSuper
    public void onStart() {
        super.onStart();
        started = true;
        for (LifecycleListener listener : new ArrayList<>(lifecycleListeners)) {
            listener.onStart();
        }
    }

    @Override
    @CallSuper
    public void onResume() {
        super.onResume();
        resumed = true;
        String screenName = getScreenName();
        if (screenName != null) {
            Log2.info(getLogTag(), "onResume screen", screenName);
        }
        for (LifecycleListener listener : new ArrayList<>(lifecycleListeners)) {
            listener.onResume();
        }
        getUpdateTimer().start(true);
        updateVisibility();
    }

    @Override
    @CallSuper
    public void onPause() {
        getUpdateTimer().stop();
        resumed = false;
        updateVisibility();
        for (LifecycleListener listener : new ArrayList<>(lifecycleListeners)) {
            listener.onPause();
        }
        super.onPause();
    }

    @Override
    @CallSuper
    public void onStop() {
        started = false;
        for (LifecycleListener listener : new ArrayList<>(lifecycleListeners)) {
            listener.onStop();
        }
        super.onStop();
    }

    @Override
    @CallSuper
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        for (LifecycleListener listener : new ArrayList<>(lifecycleListeners)) {
            listener.onSaveInstanceState(outState);
        }
    }

    @Override
    @CallSuper
    public void onLowMemory() {
        super.onLowMemory();
        for (LifecycleListener listener : new ArrayList<>(lifecycleListeners)) {
            listener.onLowMemory();
        }
    }

    /**
     * A map owned by the view goes with the view; it is made again with the next view.
     */
    @Override
    @CallSuper
    public void onDestroyView() {
        for (LifecycleListener listener : new ArrayList<>(lifecycleListeners)) {
            listener.onDestroyView();
        }
        if (mapView != null && !mapOwnedByActivity) {
            lifecycleListeners.remove(mapView);
            mapView = null;
        }
        super.onDestroyView();
    }

    @Override
    @CallSuper
    public void onDestroy() {
        for (LifecycleListener listener : new ArrayList<>(lifecycleListeners)) {
            listener.onDestroy();
        }
        lifecycleListeners.clear();
        super.onDestroy();
    }
}
