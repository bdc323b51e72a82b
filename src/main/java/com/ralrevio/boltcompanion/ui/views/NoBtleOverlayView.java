/*
 * Shows a full overlay while Bluetooth is off or location is unavailable, and hides itself once
 * both are satisfied. Location counts as unavailable when the location service is off or, if the
 * view's context is an Activity, when fine-location permission is missing. refreshView makes every
 * decision about visibility and text, and four things call it: construction, adapter-state
 * broadcasts, each poll of retryTimer, and clicks on the single enable button. The button steps
 * through enabling the adapter, then opening location settings, then requesting the permission.
 * The listener and poller run only between onAttachedToWindow and onDetachedFromWindow, and in
 * edit mode neither is started.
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
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.helpers.PermissionHelper;
import app.log.Log2;
import app.log.PrefixLogger;
import app.env.Poller;
import app.ble.queue.adapter.AdapterStateReceiver;
import app.ble.queue.adapter.BluetoothAdapterFactory;
import app.ble.queue.adapter.BluetoothState;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.view.ViewFinder;

public class NoBtleOverlayView extends FrameLayout {

    @NonNull
    private final static String LOG_TAG = "BCNoBtleOverlayViewOld";

    @NonNull
    private final static PrefixLogger log = new PrefixLogger(LOG_TAG);

    private TextView titleView;
    private TextView subtitleView;
    private TextView enableButton;
    private View enablingView;
    private View iconView;

    /**
     * refreshView resets this helper at the start of every pass, then shows or hides the overlay
     * and its icon and enabling children through it.
     */
    @NonNull
    private ViewFinder visibilityHelper = new ViewFinder(this, true);

    /**
     * Set by the first permission request made from this view. Later clicks that get no rationale
     * show a toast instead of asking again. The flag lives only as long as this view instance.
     */
    private boolean locationPermissionRequested = false;

    @NonNull
    private final AdapterStateReceiver bluetoothListener = new AdapterStateReceiver() {

        @Override
        protected void onAdapterStateChanged(int newState, int oldState) {
            Log2.verbose(LOG_TAG, "<< BluetoothIntentListener onBluetoothAdapterStateChanged", BluetoothState.stateName(oldState), "to", BluetoothState.stateName(newState));
            refreshView(newState);
        }
    };

    @NonNull
    private final Poller retryTimer = new Poller(2000, "BCNoBtleOverlayView") {

        @Override
        protected void onPoll() {
            refreshView(null);
        }
    };

    public NoBtleOverlayView(@NonNull Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public NoBtleOverlayView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public NoBtleOverlayView(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(@NonNull Context context) {
        // Inflation happens before the edit-mode check so the layout preview still renders.
        LayoutInflater.from(context).inflate(R.layout.bc_no_btle_overlay_view_old, this, true);

        // In edit mode the child fields stay null and refreshView is never reached; the attach and
        // detach callbacks return early too, so nothing touches the null fields.
        if (isInEditMode()) return;

        titleView = findViewById(R.id.bcnbov_title);
        subtitleView = findViewById(R.id.bcnbov_subtitle);
        enablingView = findViewById(R.id.bcnbov_enabling);
        iconView = findViewById(R.id.bcnbov_icon);
        enableButton = findViewById(R.id.bcnbov_enable);
        enableButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onEnableClicked();
            }
        });

        enablingView.setAlpha(0);
        // Sets the correct content before the view is attached and before any broadcast or poll
        // arrives.
        refreshView(null);
    }

    /**
     * Each click handles only the first unmet requirement, in this order: adapter off, then
     * location service off, then permission. Turning everything on therefore takes several clicks.
     */
    private void onEnableClicked() {
        Context context = getContext();

        if (context == null) {
            log.error("onEnableClicked no context");
            return;
        }

        if (!BluetoothAdapterFactory.getAdapter().isEnabled()) {
            log.verbose("onEnableClicked need to enable btle");
            // The resulting state change reaches the view through bluetoothListener.
            BluetoothAdapterFactory.getAdapter().enable();
        } else if (!BluetoothAdapterFactory.getAdapter().isLocationServiceEnabled(context)) {
            log.verbose("onEnableClicked need to enable location services");
            // Only opens the system settings screen; when the user returns, the next poll picks up
            // the change.
            context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } else if (context instanceof Activity) {
            log.verbose("onEnableClicked need to request location permission");
            Activity activity = (Activity) context;
            String perm = Manifest.permission.ACCESS_FINE_LOCATION;
            boolean needsRationale = PermissionHelper.needsRationale(activity, perm);

            // The permission is requested on the first click, or whenever a rationale is due.
            // Otherwise the code treats it as "don't ask again" and shows a toast instead.
            if (needsRationale || !locationPermissionRequested) {
                locationPermissionRequested = true;
                // This view does not handle the result for request code 1234; a granted permission
                // shows up on the next poll's refresh.
                PermissionHelper.requestPermissionsIfNeeded(activity, 1234, perm);
            } else {
                log.warn("onEnableClicked cannot request location permission, 'don\'t ask again' selected");
                Toast.makeText(context, R.string.location_permission_warning, Toast.LENGTH_LONG).show();
            }
        } else {
            log.error("onEnableClicked cannot request location permission, Context is not an Activity");
        }

        // Forces state 3 for immediate feedback. If that state counts as not enabled, the switch
        // below shows enablingView and hides iconView until a broadcast or poll supplies the real
        // state.
        refreshView(3);
    }

    /**
     * @param adapterState the adapter state, or null to read the current one.
     */
    private void refreshView(@Nullable Integer adapterState) {
        // Both the constructor and the poller pass null, so this non-null fallback also keeps the
        // later switch from unboxing null.
        if (adapterState == null) {
            adapterState = BluetoothAdapterFactory.getAdapter().getState();
        }

        Context context = getContext();
        visibilityHelper.reset();

        boolean locationEnabled = BluetoothAdapterFactory.getAdapter().isLocationServiceEnabled(context);

        // Permission is checked only for an Activity context, so with any other context an enabled
        // location service alone is enough.
        if (context instanceof Activity) {
            String perm = Manifest.permission.ACCESS_FINE_LOCATION;
            locationEnabled &= PermissionHelper.hasPermissions(context, perm);
        }

        boolean btleEnabled = BluetoothState.isEnabled(adapterState);

        // The whole overlay is hidden only when both requirements hold.
        if (btleEnabled && locationEnabled) {
            visibilityHelper.hide(this);
        } else {
            visibilityHelper.show(this);

            // The Bluetooth message takes precedence: if both are missing, location is mentioned
            // only after Bluetooth comes on.
            if (!btleEnabled) {
                titleView.setText(R.string.Bluetooth_not_enabled);
                subtitleView.setText("");
                enableButton.setText(R.string.ENABLE_BLUETOOTH);

                // Raw state codes are matched directly. Codes 0, 1 and 3 choose between the icon
                // and the enabling view. Codes 2 and 255 are only logged, and any other code
                // changes neither child after the reset.
                switch (adapterState) {
                    case 0:
                        visibilityHelper.show(iconView);
                        visibilityHelper.hide(enablingView);
                        break;
                    case 1:
                    case 3:
                        visibilityHelper.show(enablingView);
                        visibilityHelper.hide(iconView);
                        break;
                    case 2:
                        log.error("refreshView unexpected state");
                        break;
                    case 255:
                        log.error("refreshView unexpected state");
                        break;
                }
            } else {
                // The same text is used whether the location service is off or the permission is
                // missing.
                titleView.setText(R.string.Location_Services_are_not_enabled);
                subtitleView.setText(R.string.Needed_for_Bluetooth_Low_Energy_connections);
                enableButton.setText(R.string.ENABLE_LOCATION_SERVICES);

                visibilityHelper.show(iconView);
                visibilityHelper.hide(enablingView);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        log.verbose("onDetachedFromWindow");

        super.onDetachedFromWindow();

        if (isInEditMode()) return;

        // Stops broadcasts and polls so that no refresh runs after the view leaves the window.
        // Reattaching starts both again.
        bluetoothListener.detach();
        retryTimer.stop();
    }

    @Override
    protected void onAttachedToWindow() {
        log.verbose("onAttachedToWindow");

        super.onAttachedToWindow();

        if (isInEditMode()) return;

        Context context = getContext();
        bluetoothListener.attach(context);
        retryTimer.start();
    }
}
