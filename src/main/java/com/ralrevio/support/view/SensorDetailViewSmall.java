/*
 * Compact row for one sensor: a device icon, a name, a protocol icon, signal bars and a connecting
 * spinner, inflated from a layout. The constructors chain into init, which styles the row from XML
 * attributes with SensorDetailViewSmallStyle as the fallback. bind later overwrites the name,
 * icon, spinner, signal and protocol icon from a StdSensor, while the background, text size, text
 * color and font set in init remain.
 */
package com.ralrevio.support.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.sensor.model.DeviceType;
import com.ralrevio.boltcompanion.R;
import app.resources.SensorResources;
import app.sensor.std.StdSensor;

public class SensorDetailViewSmall extends RelativeLayout {
    @NonNull
    private static final String TAG = "SensorDetailViewSmall";


    @Nullable
    private TextView name;
    @Nullable
    private ImageView deviceIcon;
    @Nullable
    private ImageView protocolIcon;
    @Nullable
    private SignalStrengthView signal;
    @Nullable
    private ProgressBar progressBar;


    public SensorDetailViewSmall(@NonNull Context context) {
        this(context, null);
    }

    public SensorDetailViewSmall(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SensorDetailViewSmall(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        // The four-argument super passes SensorDetailViewSmallStyle as the default style resource,
        // the same one handed to obtainStyledAttributes in init.
        super(context, attrs, defStyle, R.style.SensorDetailViewSmallStyle);
        this.init(context, attrs, defStyle);
    }

    private void init(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        LayoutInflater inflater = LayoutInflater.from(this.getContext());
        if (inflater == null) {
            Log.e(TAG, "init layout inflater is null");
            return;
        }
        inflater.inflate(R.layout.sensor_detail_view_small, this, true);

        deviceIcon = this.findViewById(R.id.sdvs_icon_device);
        name = this.findViewById(R.id.sdvs_name);
        protocolIcon = this.findViewById(R.id.sdvs_icon_protocol);
        signal = this.findViewById(R.id.sdvs_signal);
        progressBar = this.findViewById(R.id.sdvs_progressBar);

        // Values are looked up in the XML attrs, then the defStyle theme attribute, then
        // SensorDetailViewSmallStyle; the defaults passed to the getters below apply only when
        // none of these sets the attribute.
        TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.SensorDetailViewSmall, defStyle, R.style.SensorDetailViewSmallStyle);
        if (array == null) {
            Log.e(TAG, "init TypedArray is null");
            return;
        }
        String deviceName = array.getString(R.styleable.SensorDetailViewSmall_deviceName);
        this.name.setText(deviceName);

        // The spinner shows only when deviceConnecting is true; INVISIBLE rather than GONE keeps
        // its space, so the row does not shift when it toggles.
        boolean connecting = array.getBoolean(R.styleable.SensorDetailViewSmall_deviceConnecting, false);
        if (connecting) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
        }

        // The device image is tinted white; a missing attribute gives null, which clears the icon.
        Drawable d = array.getDrawable(R.styleable.SensorDetailViewSmall_deviceImage);
        if (d != null) {
            int white = ContextCompat.getColor(context, R.color.white);
            d.setTint(white);
        }
        this.deviceIcon.setImageDrawable(d);

        // The default 1 selects BLE; Protocol.fromId also maps unknown ids to BLE.
        int protocol = array.getInt(R.styleable.SensorDetailViewSmall_deviceProtocol, 1);
        Protocol p = Protocol.fromId(protocol);
        if (p != null) {
            int protocolIcon = p.getIconRes();
            this.protocolIcon.setImageResource(protocolIcon);
        } else {
            this.protocolIcon.setVisibility(View.GONE);
        }

        int backgroundColor = array.getColor(R.styleable.SensorDetailViewSmall_backgroundColor, ContextCompat.getColor(context, R.color.gray1));
        this.setBackgroundColor(backgroundColor);

        // getDimensionPixelSize has already converted sp or dp to pixels, hence COMPLEX_UNIT_PX;
        // the default 0 keeps the size from the layout.
        int textSize = array.getDimensionPixelSize(R.styleable.SensorDetailViewSmall_textSize, 0);
        if (textSize > 0) {
            this.name.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        int textColor = array.getColor(R.styleable.SensorDetailViewSmall_textColor, Color.LTGRAY);
        this.name.setTextColor(textColor);

        String fontFamily = array.getString(R.styleable.SensorDetailViewSmall_fontFamily);
        this.name.setTypeface(Typeface.create(fontFamily, Typeface.NORMAL));

        array.recycle();
    }

    public void bind(@NonNull Context context, @NonNull StdSensor sensor) {
        final DeviceType deviceType = sensor.getSensorType();

        final String productName = SensorResources.getProductName(context, deviceType);

        this.name.setText(productName);

        // The sensor counts as active when it has at least one entry, which selects the active
        // variant of its icon.
        boolean isActive = sensor.getSensorEntries(false).size() > 0;
        final int iconRes = SensorResources.getIcon(deviceType, isActive);
        // A 0 resource means no icon for this type: a placeholder is set but hidden with
        // INVISIBLE, so the name keeps its position.
        if (iconRes == 0) {
            this.deviceIcon.setImageResource(R.drawable.ic_sensor_melnomex);
            this.deviceIcon.setVisibility(View.INVISIBLE);
        } else {
            this.deviceIcon.setImageResource(iconRes);
            this.deviceIcon.setVisibility(View.VISIBLE);
        }


        // While not connected, the spinner stands in for the signal bars.
        if (!sensor.isConnectedState()) {
            progressBar.setVisibility(VISIBLE);
            signal.setVisibility(INVISIBLE);
        } else {

            final int rssi = sensor.getMaxRssi();
            // The boolean from setRssi decides whether the bars show; either way the spinner is
            // hidden once connected.
            if (this.signal.setRssi(rssi)) {
                this.progressBar.setVisibility(INVISIBLE);
                this.signal.setVisibility(View.VISIBLE);
            } else {
                this.progressBar.setVisibility(INVISIBLE);
                this.signal.setVisibility(View.INVISIBLE);
            }
        }

        // PROTOCOL
        this.protocolIcon.clearColorFilter();
        // The color filter is cleared first because only the BTLE case sets one, so an ANT or SIM
        // icon never keeps the gray tint of an earlier bind. Unit systems without a case keep
        // whatever icon the view showed before.
        switch (sensor.getUnitSystem()) {
            case ANT:
            case ANT_PIONEER:
            case ANT_SHIMANO:
                this.protocolIcon.setImageResource(R.drawable.ic_protocol_ant);
                break;
            case BTLE:
                this.protocolIcon.setImageResource(R.drawable.ic_protocol_btle_blue);
                this.protocolIcon.setColorFilter(Color.LTGRAY);
                break;
            case SIM:
                this.protocolIcon.setImageResource(R.drawable.ic_protocol_sim);
                break;
        }
    }
}
