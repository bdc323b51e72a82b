/*
 * Shows one sensor as a row with its name, type name, sensor and transport icons, a battery icon,
 * and either a connecting progress indicator or a signal-strength view. setSensor, which reads a
 * live connection, and setSensorInfo, which reads connection parameters and always treats the
 * sensor as disconnected, both pass through bindSensor. A separate pair of icons marks selection.
 * setSelectedState swaps them either at once or through a two-stage horizontal scale animation,
 * and isAnimating reports whether that animation is running. Every constructor inflates the
 * layout, caches the child views in a holder and starts unselected without animation.
 */
package com.ralrevio.support.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import hardware.connector.DeviceStatus.ConnectionState;
import app.device.api.SpeedSensor.BatteryLevel;
import sensor.connection.SensorConnection;
import app.sensor.model.ConnectionParams;
import app.sensor.model.DeviceType;
import hardware.connector.DeviceConstants.Transport;
import com.ralrevio.boltcompanion.R;
import app.resources.SensorResources;

/**
 * This view provides the device image, name, status and RSSI
 */
public class SensorDetailView extends RelativeLayout {

    /**
     * Holds the child views found once in initViews. Every constructor calls initViews before
     * anything reads these fields.
     */
    private static class SensorDetailViews {
        @NonNull
        TextView name;

        @NonNull
        TextView manufacturer;

        @NonNull
        ImageView sensorIcon;

        @NonNull
        ImageView protocolIcon;

        @NonNull
        ImageView batteryIcon;

        @NonNull
        View progress;

        @NonNull
        SignalStrengthView signalStrength;

        @NonNull
        View icon;

        @NonNull
        View selectedIcon;
    }

    @NonNull
    private final SensorDetailViews views = new SensorDetailViews();

    /**
     * Set when a swap starts, and cleared only when its second (scale-in) stage ends.
     */
    private boolean animating = false;

    //
    // CTOR (from code)
    //

    public SensorDetailView(Context context) {
        super(context);
        initViews();
    }

    //
    // CTOR (from layout)
    //
    public SensorDetailView(Context context, AttributeSet set) {
        super(context, set);
        initViews();
    }

    //
    // CTOR (from layout)
    //

    public SensorDetailView(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.sensor_detail_view, this, true);

        views.name = findViewById(R.id.sdv_name);
        views.manufacturer = findViewById(R.id.sdv_manufacturer);
        views.sensorIcon = findViewById(R.id.sdv_icon_sensor);
        views.protocolIcon = findViewById(R.id.sdv_icon_protocol);
        views.batteryIcon = findViewById(R.id.sdv_battery);
        views.progress = findViewById(R.id.sdv_progress);
        views.signalStrength = findViewById(R.id.sdv_rssi);
        views.icon = findViewById(R.id.sdv_icon);
        views.selectedIcon = findViewById(R.id.sdv_icon_selected);

        // Starting state: the plain icon is visible, the selected icon is gone, and no animation
        // runs.
        setSelectedState(false, false);
    }

    private void bindSensor(@NonNull DeviceType profile, @Nullable Transport transport, @NonNull String deviceName, int rssi, @NonNull ConnectionState connState) {
        Context context = getContext();
        final String productName = SensorResources.getProductName(context, profile);

        // A null transport counts as not ANT.
        final boolean isAntProfile = transport != null && transport.isAnyAnt();

        final String name;
        // The first branch wins, so the fitness-equipment case is reached only when the
        // generic-and-not-ANT test fails. With productName "P" and deviceName "D", the first
        // branch gives "P (D)".
        if (profile.isGeneric() && !isAntProfile) {
            // Generic profile not on ANT: show the product name together with the device name
            name = productName + " (" + deviceName + ")";
        } else if (profile == DeviceType.GENERIC_FITNESS_EQUIPMENT) {
            name = deviceName;
        } else {
            name = productName;
        }
        views.name.setText(name);

        final String productTypeName = SensorResources.getProductTypeName(context, profile);
        views.manufacturer.setText(productTypeName);

        final int sensorIcon = SensorResources.getIcon(profile);
        // A value of 0 from getIcon means no specific icon, so the generic sensor drawable is used
        // instead.
        if (sensorIcon == 0) {
            views.sensorIcon.setImageResource(R.drawable.ic_sensor_generic);
        } else {
            views.sensorIcon.setImageResource(sensorIcon);
        }
        // The same gray tint is applied to whichever drawable was chosen.
        views.sensorIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.gray9)));

        if (transport != null) {
            views.protocolIcon.setVisibility(VISIBLE);
            // For a transport not listed here, the icon is still made visible but keeps whatever
            // image it had before.
            switch (transport) {
                case ANT:
                case ANT_SHIMANO:
                case ANT_PIONEER:
                    views.protocolIcon.setImageResource(R.drawable.ic_protocol_ant);
                    break;
                case BTLE:
                    views.protocolIcon.setImageResource(R.drawable.ic_protocol_btle_blue);
                    break;
                case GPS:
                case INTERNAL:
                case SIM:
                    views.protocolIcon.setImageResource(R.drawable.ic_protocol_sim);
                    break;
                default:
                    break;
            }
        } else {
            views.protocolIcon.setVisibility(GONE);
        }

        // DISCONNECTED and DISCONNECTING hide both views, CONNECTING shows progress and CONNECTED
        // shows signal strength. Any other state leaves both unchanged.
        switch (connState) {
            case DISCONNECTED:
            case DISCONNECTING:
                views.progress.setVisibility(INVISIBLE);
                views.signalStrength.setVisibility(INVISIBLE);
                break;
            case CONNECTING:
                views.progress.setVisibility(VISIBLE);
                views.signalStrength.setVisibility(INVISIBLE);
                break;
            case CONNECTED:
                views.progress.setVisibility(INVISIBLE);
                views.signalStrength.setVisibility(VISIBLE);
                break;
        }

        // A true return from setRssi overrides the state above and shows the signal strength even
        // while disconnected or connecting.
        boolean showSignalStrength = views.signalStrength.setRssi(rssi);
        if (showSignalStrength) {
            views.progress.setVisibility(INVISIBLE);
            views.signalStrength.setVisibility(VISIBLE);
        }
    }

    /**
     * First outView shrinks horizontally from 1 to 0 over 100 ms. It is then hidden and its scale
     * reset to 1, and inView is shown and grows from 0 to 1 over another 100 ms, about 200 ms in
     * all.
     */
    private void animateSwap(@NonNull final View inView, @NonNull final View outView) {
        final ObjectAnimator scaleOutX = ObjectAnimator.ofFloat(outView, SCALE_X.getName(), new float[]{1.0f, 0.0f});
        scaleOutX.setDuration(100);
        scaleOutX.addListener(new ViewAnimations.EmptyAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                outView.setVisibility(GONE);
                outView.setScaleX(1);
                inView.setVisibility(VISIBLE);
                final ObjectAnimator scaleInX = ObjectAnimator.ofFloat(inView, SCALE_X.getName(), new float[]{0.0f, 1.0f});
                scaleInX.setDuration(100);
                scaleInX.addListener(new ViewAnimations.EmptyAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animating = false;
                    }
                });
                scaleInX.start();
            }
        });
        // The flag is raised before the first stage starts, and the second stage's end listener
        // clears it.
        animating = true;
        scaleOutX.start();
    }

    public boolean isAnimating() {
        return animating;
    }

    public void setSensor(@NonNull SensorConnection sensor) {
        bindSensor(sensor.getDeviceType(), sensor.getTransport(), sensor.getName(), sensor.getRssi(), sensor.getState());
    }

    public void setSensorInfo(@NonNull ConnectionParams params) {
        // Because the state is fixed at DISCONNECTED, the progress view stays hidden, and the
        // signal strength shows only if setRssi returns true.
        bindSensor(params.getDeviceKind(), params.getNetworkType(), params.getDeviceName(), params.getRssi(), ConnectionState.DISCONNECTED);
    }

    /**
     * Without animation, the view being shown gets its horizontal scale set back to 1 and the
     * other view is set to GONE.
     */
    public void setSelectedState(boolean selected, boolean animate) {
        if (animate) {
            if (selected) {
                animateSwap(views.selectedIcon, views.icon);
            } else {
                animateSwap(views.icon, views.selectedIcon);
            }
        } else {
            if (selected) {
                views.selectedIcon.setVisibility(VISIBLE);
                views.selectedIcon.setScaleX(1.0f);
                views.icon.setVisibility(GONE);
            } else {
                views.icon.setVisibility(VISIBLE);
                views.icon.setScaleX(1.0f);
                views.selectedIcon.setVisibility(GONE);
            }
        }
    }

    /**
     * A null level hides the icon, and each known level selects its own drawable.
     */
    public void setBatteryLevel(@Nullable BatteryLevel batteryLevel) {
        if (batteryLevel == null) {
            views.batteryIcon.setVisibility(GONE);
        } else {
            views.batteryIcon.setVisibility(VISIBLE);
            switch (batteryLevel) {
                case CRITICAL:
                    views.batteryIcon.setImageResource(R.drawable.ic_battery_critical);
                    break;
                case GOOD:
                    views.batteryIcon.setImageResource(R.drawable.ic_battery_good);
                    break;
                case LOW:
                    views.batteryIcon.setImageResource(R.drawable.ic_battery_low);
                    break;
                case UNKNOWN:
                    views.batteryIcon.setImageResource(R.drawable.ic_battery_unknown);
                    break;
            }
        }
    }

}
