/*
 * Guides the user through three prerequisites for Bluetooth LE use: the fine-location permission,
 * system location services and an enabled Bluetooth adapter. It calls a ReadyListener once all
 * three hold. setup must supply the host BaseActivity and the listener first. Attaching to a
 * window starts a location-services poller and an adapter-state receiver, both of which feed back
 * into refreshState, and posts one initial refreshState. refreshState checks the prerequisites in
 * a fixed order and shows only the button for the first unmet one; each button launches the
 * matching system action and switches the view to its busy spinner until the next refresh.
 */
package com.ralrevio.boltcompanion.ui.views;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.ble.queue.adapter.AdapterStateReceiver;
import app.ble.queue.adapter.BluetoothAdapterFactory;
import app.ble.queue.adapter.BluetoothState;
import app.env.NamedHandler;
import app.helpers.PermissionHelper;
import app.log.Log2;
import app.receiver.LocationServicesPoller;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.managers.BaseActivity;
import com.ralrevio.support.managers.PermissionRequest;

import java.lang.ref.WeakReference;

/**
 * This view is designed to be added as an overlay and will monitor the permission and location and
 * bluetooth setup states and make sure they're enabled. When they are, the ready listener is notified.
 */
public class BCNoBtleOverlayView extends ConstraintLayout {

    @NonNull
    private static final String TAG = "BCNoBtleOverlayView";

    /**
     * Called from refreshState when all three checks pass; nothing here stops it from being called
     * again on each later refresh that finds all three still satisfied.
     */
    public interface ReadyListener {
        void onReady();
    }

    /**
     * Held weakly so the view does not keep the activity reachable; getActivityNotFinished turns a
     * cleared reference into null, which makes refreshState and the location and permission
     * actions do nothing.
     */
    private WeakReference<BaseActivity> activityRef;
    /**
     * Set only by setup; refreshState null-checks it before notifying.
     */
    private ReadyListener readyListener;

    @NonNull
    private final ViewHolder views = new ViewHolder();

    public BCNoBtleOverlayView(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public BCNoBtleOverlayView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public BCNoBtleOverlayView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Inflates with attachToRoot true, so the layout's children become this view's own and
     * findViewById can reach them. Every constructor calls this, so the views fields are set
     * before any listener can run. Each click handler runs its action and then shows the spinner,
     * which stays until refreshState calls setBusy again.
     */
    private void initViews(@NonNull Context context) {
        LayoutInflater.from(context).inflate(R.layout.bc_no_btle_overlay_view, this, true);
        views.title = findViewById(R.id.bcstfnb_title);
        views.icon = findViewById(R.id.bcstfnb_icon);
        views.progress = findViewById(R.id.bcstfnb_progress);
        views.enableBtleButton = findViewById(R.id.bcstfnb_enable_btle);
        views.enableBtleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                enableBtle();
                setBusy(true);
            }
        });
        views.enableLocationButton = findViewById(R.id.bcstfnb_enable_location);
        views.enableLocationButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                enableLocation();
                setBusy(true);
            }
        });
        views.enablePermissionButton = findViewById(R.id.bcstfnb_enable_permission);
        views.enablePermissionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                enablePermission();
                setBusy(true);
            }
        });
    }

    /**
     * Needs no activity, so it works even before setup; the outcome arrives through
     * bluetoothListener.
     */
    private void enableBtle() {
        Log2.verbose(TAG, "onEnableBtleClicked");
        BluetoothAdapterFactory.getAdapter().enable();
    }

    /**
     * Opens the system location settings screen; the change is picked up by locationListener
     * polling, not by an activity result.
     */
    private void enableLocation() {
        Log2.verbose(TAG, "onEnableLocationClicked");
        Activity activity = getActivityNotFinished();
        if (activity == null)
            return;
        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivity(myIntent);
    }

    /**
     * Only onPermitted is overridden, so a grant is what triggers refreshState from here.
     */
    private void enablePermission() {
        Log2.verbose(TAG, "onEnablePermissionClicked");
        BaseActivity activity = getActivityNotFinished();
        if (activity == null)
            return;

        activity.requestPermission(new PermissionRequest(Manifest.permission.ACCESS_FINE_LOCATION) {
            @Override
            protected void onPermitted() {
                refreshState();
            }
        });
    }

    /**
     * Hides all three buttons first so that at most one is visible afterwards, then tests
     * permission, location services and adapter in that order, and the first failure picks the
     * button and title. Example: with the permission granted but location services off, only the
     * location button shows, under ENABLE_LOCATION_SERVICES, with the spinner hidden. It returns
     * at once without an activity, so nothing changes before setup.
     */
    private void refreshState() {
        BaseActivity activity = getActivityNotFinished();
        if (activity == null)
            return;

        views.enableBtleButton.setVisibility(View.GONE);
        views.enableLocationButton.setVisibility(View.GONE);
        views.enablePermissionButton.setVisibility(View.GONE);

        if (PermissionHelper.hasPermissions(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (BluetoothAdapterFactory.getAdapter().isLocationServiceEnabled(activity)) {
                if (BluetoothAdapterFactory.getAdapter().isEnabled()) {
                    if (readyListener != null) {
                        readyListener.onReady();
                    }
                } else {
                    views.enableBtleButton.setVisibility(View.VISIBLE);
                    views.title.setText(R.string.ENABLE_BLUETOOTH);
                    // The busy state follows the adapter's current state through isBluetoothUsable
                    // instead of being cleared as in the other two branches.
                    setBusy(isBluetoothUsable(BluetoothAdapterFactory.getAdapter().getState()));
                }
            } else {
                views.enableLocationButton.setVisibility(View.VISIBLE);
                views.title.setText(R.string.ENABLE_LOCATION_SERVICES);
                setBusy(false);
            }
        } else {
            views.enablePermissionButton.setVisibility(View.VISIBLE);
            views.title.setText(R.string.ENABLE_LOCATION_PERMISSIONS);
            setBusy(false);
        }
    }

    /**
     * Applies the same three checks in the same order as refreshState, without touching any UI, so
     * a caller can decide whether the overlay is needed; it returns true as soon as one check
     * fails.
     */
    public static boolean needsSetup(@NonNull Context context) {
        if (!PermissionHelper.hasPermissions(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return true;
        }
        if (!BluetoothAdapterFactory.getAdapter().isLocationServiceEnabled(context)) {
            return true;
        }
        return !BluetoothAdapterFactory.getAdapter().isEnabled();
    }

    /**
     * Returns null when setup was never called, when the activity has been collected or when it is
     * finishing, so callers never start intents or permission requests on such an activity.
     */
    @Nullable
    private BaseActivity getActivityNotFinished() {
        if (activityRef == null)
            return null;
        BaseActivity activity = activityRef.get();
        if (activity == null)
            return null;
        if (activity.isFinishing())
            return null;
        return activity;
    }

    /**
     * Progress and icon always swap; INVISIBLE rather than GONE keeps their layout space.
     */
    private void setBusy(boolean isBusy) {
        views.progress.setVisibility(isBusy ? VISIBLE : INVISIBLE);
        views.icon.setVisibility(isBusy ? INVISIBLE : VISIBLE);
    }

    /**
     * Must run before attachment for the posted initial refreshState to find an activity;
     * otherwise nothing updates until the next location or adapter event.
     */
    public void setup(@NonNull BaseActivity activity, @NonNull ReadyListener listener) {
        activityRef = new WeakReference<>(activity);
        this.readyListener = listener;
    }

    /**
     * Both listeners are started first, and the initial refresh is posted rather than run inline,
     * so it runs after attachment has finished.
     */
    @Override
    protected void onAttachedToWindow() {
        Log2.verbose(TAG, "onAttachedToWindow");
        super.onAttachedToWindow();
        Context context = getContext();
        locationListener.start(context);
        bluetoothListener.attach(context);

        new NamedHandler(TAG).post(new Runnable() {
            @Override
            public void run() {
                refreshState();
            }
        });
    }

    /**
     * Stops the poller and receiver started in onAttachedToWindow, so no refreshState callbacks
     * arrive while detached.
     */
    @Override
    protected void onDetachedFromWindow() {
        Log2.verbose(TAG, "onDetachedFromWindow");
        super.onDetachedFromWindow();
        locationListener.stop();
        bluetoothListener.detach();
    }

    /**
     * Each reported change of location services re-runs the full refreshState.
     */
    @NonNull
    private final LocationServicesPoller locationListener = new LocationServicesPoller() {
        @Override
        protected void onLocationServicesChanged(boolean isLocationServicesEnabled) {
            Log2.verboseArg(TAG, "<< LocationServicesPollerListener onLocationServicesStateChanged", isLocationServicesEnabled);
            refreshState();
        }
    };

    @NonNull
    private final AdapterStateReceiver bluetoothListener = new AdapterStateReceiver() {
        @Override
        protected void onAdapterStateChanged(int newState, int oldState) {
            Log2.verboseArgs(TAG, "<< BluetoothIntentListener onBluetoothAdapterStateChanged", BluetoothState.stateName(oldState), "to", BluetoothState.stateName(newState));
            if (!isBluetoothUsable(newState))
                refreshState();
        }
    };

    /**
     * Compares raw adapter state integers; used both to choose the busy state in refreshState and
     * to filter adapter events.
     */
    private static boolean isBluetoothUsable(int state) {
        return (state == 1) || (state == 3);
    }

    /**
     * Filled by initViews; the NonNull marks hold only as long as the layout contains each id.
     */
    private static class ViewHolder {
        @NonNull
        TextView title;
        @NonNull
        View icon;
        @NonNull
        View progress;
        @NonNull
        View enableBtleButton;
        @NonNull
        View enableLocationButton;
        @NonNull
        View enablePermissionButton;
    }
}
