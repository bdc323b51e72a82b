/*
 * A list-row view for one sensor: initLayout inflates its layout and keeps its child views, the
 * getters hand those views to the UIItemView base, and bind fills them from one sensor's name,
 * type, connection state, ANT+ id, signal strength and firmware flag. The showAction flag switches
 * the row between two arrangements: action button plus connection line, or detail text alone. A
 * separate listener fires after every ten taps on the icon.
 */
package com.ralrevio.support.ui.sensor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.resources.SensorResources;
import com.ralrevio.boltcompanion.R;
import hardware.connector.DeviceStatus;
import app.sensor.model.DeviceType;

import com.ralrevio.support.ui.common.UIItemView;
import com.ralrevio.support.view.SignalStrengthView;

public class UISensorItemView extends UIItemView {

    /**
     * Called on every tenth tap of the icon once it has been registered through
     * setOnIconSecretClickListener.
     */
    public interface OnSecretClickListener {

        void onSecretClick();
    }

    @Nullable
    private TextView titleView;

    @Nullable
    private TextView line2View;

    @Nullable
    private TextView line3View;

    @Nullable
    private TextView detailView;

    @Nullable
    private ImageView iconView;

    @Nullable
    private ImageButton actionButton;

    @Nullable
    private SignalStrengthView signalStrengthView;

    @Nullable
    private ProgressBar progressBar;

    @Nullable
    private View firmwareUpdateIcon;

    @Nullable
    private OnSecretClickListener secretClickListener;

    /**
     * Counts taps since the last callback; it drops back to 0 when it reaches 10, but not when the
     * listener is replaced or cleared.
     */
    private int secretClickCount = 0;

    public UISensorItemView(@NonNull Context context) {
        super(context);
        // Only the code-only constructor sets layout params, full width and wrapped height; views
        // inflated from XML take theirs from their attributes.
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        initView(context, null, 0);
    }

    public UISensorItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public UISensorItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }

    @Override
    protected void initLayout(@NonNull Context context) {
        LayoutInflater.from(context).inflate(R.layout.uiitem_sensor, this, true);
        titleView = findViewById(R.id.uii_sensor_title);
        line2View = findViewById(R.id.uii_sensor_line2);
        line3View = findViewById(R.id.uii_sensor_line3);
        detailView = findViewById(R.id.uii_sensor_detail);
        iconView = findViewById(R.id.uii_sensor_icon);
        actionButton = findViewById(R.id.uii_sensor_action);
        signalStrengthView = findViewById(R.id.uii_sensor_rssi);
        progressBar = findViewById(R.id.uii_sensor_progress);
        firmwareUpdateIcon = findViewById(R.id.uii_sensor_fwu_icon);
        setBackgroundResource(R.drawable.uiitem_selector);
    }

    /**
     * Each of these getters returns a field filled in initLayout, so it is null until that has
     * run.
     */
    @Nullable
    @Override
    protected ImageButton getActionImageButton() {
        return actionButton;
    }

    @Nullable
    @Override
    protected TextView getDetailTextView() {
        return detailView;
    }

    @Nullable
    @Override
    protected ImageView getIconImageView() {
        return iconView;
    }

    @Nullable
    @Override
    protected TextView getLine2TextView() {
        return line2View;
    }

    @Nullable
    @Override
    protected TextView getLine3TextView() {
        return line3View;
    }

    @Nullable
    @Override
    protected TextView getTitleTextView() {
        return titleView;
    }

    public void bind(@NonNull String name,
                     @Nullable DeviceType dt,
                     boolean showAction,
                     int antId,
                     int rssi,
                     @Nullable Boolean firmwareUpdateAvailable,
                     @Nullable DeviceStatus.ConnectionState connectionState,
                     boolean showCloudBackedIcon) {
        Context context = getContext();

        setTitleText(name, false);

        if (dt != null) {
            // A null type falls back to the generic icon; otherwise the icon depends on both the
            // type and the cloud-backed flag.
            setIconResource(SensorResources.getIcon(dt, showCloudBackedIcon));
        } else {
            setIconResource(R.drawable.ic_sensor_generic);
        }

        if (connectionState != null) {
            switch (connectionState) {
                case CONNECTING:
                    line2View.setText(R.string.Connecting);
                    break;
                case CONNECTED:
                    line2View.setText(R.string.Connected);
                    break;
                case DISCONNECTING:
                    line2View.setText(R.string.Disconnecting);
                    break;
                case DISCONNECTED:
                    line2View.setText(R.string.Disconnected);
                    break;
            }
        }

        // Zero or negative ids show a fixed unknown text; e.g. 4567 shows "ANT+: 4567".
        if (antId > 0) {
            updateText(line3View, "ANT+: " + antId, false);

        } else {
            updateText(line3View, "Unknown ANT+ ID", false);
        }

        // An rssi of 0 is treated as no reading: the strength view is hidden and the progress bar
        // shows only with showAction; any nonzero value, negative included, shows the strength
        // view.
        if (rssi != 0) {
            signalStrengthView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            signalStrengthView.setRssi(rssi);
        } else {
            signalStrengthView.setVisibility(View.GONE);
            if (showAction) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }

        if (showAction) {
            actionButton.setVisibility(View.VISIBLE);
            detailView.setVisibility(View.GONE);
            line2View.setVisibility(View.VISIBLE);
        } else {
            actionButton.setVisibility(View.GONE);
            detailView.setVisibility(View.VISIBLE);
            line2View.setVisibility(View.GONE);
        }

        // Show icon if firmware upgrade available
        if (connectionState == DeviceStatus.ConnectionState.CONNECTED &&
                firmwareUpdateAvailable != null && firmwareUpdateAvailable) {
            firmwareUpdateIcon.setVisibility(View.VISIBLE);
        } else {
            firmwareUpdateIcon.setVisibility(View.GONE);
        }
    }

    /**
     * A non-null listener makes the icon focusable and clickable and counts its taps; null stores
     * null and turns both off, while the counter keeps its value.
     */
    public void setOnIconSecretClickListener(@Nullable OnSecretClickListener ls) {
        if (ls != null) {
            secretClickListener = ls;
            iconView.setFocusable(true);
            iconView.setClickable(true);
            iconView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // E.g. taps 1 to 9 only count; the tenth resets the count to 0 and fires the
                    // callback, and the next callback needs ten more taps.
                    ++secretClickCount;
                    if (secretClickCount >= 10) {
                        secretClickCount = 0;
                        secretClickListener.onSecretClick();
                    }
                }
            });
        } else {
            secretClickListener = null;
            iconView.setFocusable(false);
            iconView.setClickable(false);
        }
    }
}
