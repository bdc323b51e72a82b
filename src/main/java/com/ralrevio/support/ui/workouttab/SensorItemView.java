/*
 * Shows one sensor row made of an icon for the device type, a status title and an extra fwuIcon.
 * Each constructor inflates the layout into this view and caches the three children. After that,
 * bind can repaint the row from a connection state any number of times without inflating again.
 */
package com.ralrevio.support.ui.workouttab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import hardware.connector.DeviceStatus;
import app.sensor.model.DeviceType;
import app.resources.SensorResources;
import com.ralrevio.boltcompanion.R;

public class SensorItemView extends ConstraintLayout {
    @Nullable
    private AppCompatImageView icon;
    @Nullable
    private AppCompatTextView title;
    @Nullable
    private AppCompatImageView fwuIcon;

    public SensorItemView(@NonNull Context context) {
        super(context);

        initViews(context);
    }
    public SensorItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    public SensorItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews(context);
    }

    /**
     * Inflating with attachToRoot true makes the layout's children children of this
     * ConstraintLayout, so findViewById on this view finds them straight away.
     */
    private void initViews(@NonNull Context context) {
        LayoutInflater.from(context).inflate(R.layout.ui_workout_tab_sensor_item, this, true);
        this.icon = findViewById(R.id.ui_wtsi_icon);
        this.title = findViewById(R.id.ui_wtsi_title);
        this.fwuIcon = findViewById(R.id.ui_wtsi_fwu_icon);
    }

    public void bind(@NonNull DeviceType deviceType, @NonNull DeviceStatus.ConnectionState connectionState,
            @Nullable Boolean fwuAvailable, boolean colorIcon) {

        // The image is set before the switch so that the color filter applied below tints the new
        // icon.
        icon.setImageResource(SensorResources.getIcon(deviceType, colorIcon));

        Context context = getContext();
        // The three states that are not yet connected share one grey "Searching" look, and only
        // CONNECTED gets the darker title and blue tint. Any state not listed here leaves the
        // previous title and tint in place.
        switch (connectionState) {
            case DISCONNECTED:
            case CONNECTING:
            case DISCONNECTING:
                title.setText(R.string.Searching___);
                title.setTextColor(ContextCompat.getColor(context, R.color.grey_3));

                icon.setColorFilter(ContextCompat.getColor(context, R.color.grey_3));
                break;

            case CONNECTED:
                title.setText(R.string.Connected);
                title.setTextColor(ContextCompat.getColor(context, R.color.grey_1));

                icon.setColorFilter(ContextCompat.getColor(context, R.color.wahoo_blue));
                break;
        }

        // A null fwuAvailable counts as false. fwuIcon shows only when the state reports connected
        // and the flag is true; otherwise it is GONE and takes no space.
        if (connectionState.isConnected() && (fwuAvailable != null) && fwuAvailable)
            fwuIcon.setVisibility(View.VISIBLE);
        else
            fwuIcon.setVisibility(View.GONE);
    }
}
