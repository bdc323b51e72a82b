/*
 * A sensor row for one power pedal that shows which pedal it is, its connection state, signal
 * strength and battery. bindConnection takes a RemoteSensor and titles it left or right by product
 * type. bindSensor and bindSensorState take a StdSensor and always title it as the left pedal.
 * Both paths end in updateState, which sets the status line, shows either signal bars or a
 * progress view, and shows the battery level with a charging, low or normal icon. The battery
 * views are found in initLayout, which must run before updateState.
 */
package com.ralrevio.support.ui.sensor.powerpedals;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import app.log.Log2;
import hardware.connector.DeviceStatus.ConnectionState;
import app.sensor.model.DeviceType;
import app.sensor.processor.RemoteSensor;
import app.sensor.std.SensorProfile;
import app.sensor.std.StdSensor;
import com.ralrevio.boltcompanion.R;
import app.sensor.ui.SensorDetailItemView;

class UIPowerPedalsSensorDetailItem extends SensorDetailItemView {

    @NonNull
    private static final String TAG = "UIPPSensorDetailItem";

    /**
     * Found in initLayout and null until then; updateState relies on it being set.
     */
    @Nullable
    private AppCompatImageView batteryIcon;

    @Nullable
    private TextView batteryPercentText;

/*-***********
    Constructor
***********-*/

    public UIPowerPedalsSensorDetailItem(@NonNull Context context) {
        super(context);
    }

    public UIPowerPedalsSensorDetailItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public UIPowerPedalsSensorDetailItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initLayout(@NonNull Context context) {
        super.initLayout(context);
        // Cached here so updateState doesn't search the view tree on every update.
        batteryIcon = (AppCompatImageView) findViewById(R.id.ui_sdipp_battery);
        batteryPercentText = (TextView) findViewById(R.id.ui_sdipp_battery_percent);
        setBackgroundResource(R.color.white);
    }

    @Override
    @LayoutRes
    protected int getLayoutRes() {
        return R.layout.ui_sensor_detail_item_powerpedals;
    }

/*-********************
    SensorDetailItemView
********************-*/

    @Override
    public void bindConnection(@NonNull RemoteSensor connection) {
        final Context context = getContext();
        final DeviceType deviceType = connection.getProductType();
        // Any product type other than the left pedal is titled as the right pedal.
        if (deviceType == DeviceType.WAHOO_POWER_PEDALS_LEFT) {
            setTitleText(R.string.pp_sensor_details_Left_pedal, false);
        } else {
            setTitleText(R.string.pp_sensor_details_Right_pedal, false);
        }
        updateState(connection.getConnectionState(), connection.getProductType(),
                connection.getRssi(), connection.getBatteryPercent(), connection.isBatteryCharging());
    }

    @Override
    public void bindSensor(@NonNull StdSensor std) {
        bindSensorState(std, true);
    }

    @Override
    public void bindSensorState(@NonNull StdSensor std, boolean wasRecent) {
        final Context context = getContext();
        if (std.getSensorType() != DeviceType.WAHOO_POWER_PEDALS_LEFT) {
            Log2.error(TAG, "refreshView StdSensor not left Wahoo Power Pedals");
        }
        setTitleText(R.string.pp_sensor_details_Left_pedal, false);
        final SensorProfile profile = std.getDeviceProfile();
        // The sensor's max RSSI and the profile's battery percent stand in for signal and battery
        // percent; a battery percent of -1 hides the battery views.
        updateState(std.getConnectionState(), std.getSensorType(), std.getMaxRssi(),
                profile.getBatteryPercent(), profile.isCharging());
    }

/*-**************
     updateState
**************-*/

    public void updateState(@NonNull ConnectionState connectionState, @NonNull DeviceType deviceType,
                            int rssi, int batteryPct, boolean charging) {
        switch (connectionState) {
            case CONNECTED:
                setLine2Text(R.string.Connected, false);
                break;
            case DISCONNECTING:
                setLine2Text(R.string.Disconnecting, false);
                break;
            case CONNECTING:
                if (deviceType==DeviceType.WAHOO_POWER_PEDALS_RIGHT) {
                    setLine2Text(R.string.Searching___, false);
                } else {
                    setLine2Text(R.string.Connecting_elipsis, false);
                }
                break;
            case DISCONNECTED:
                setLine2Text(R.string.Disconnected, false);
                break;
        }

        // An rssi of 0 counts as no reading: the signal bars hide, and the progress view is
        // visible while not connected or invisible but still taking space once connected.
        if (rssi != 0) {
            signalView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
            signalView.setRssi(rssi);
        } else {
            signalView.setVisibility(View.GONE);
            if (connectionState.isConnected()) {
                progressView.setVisibility(View.INVISIBLE);
            } else {
                progressView.setVisibility(View.VISIBLE);
            }
        }

        // The battery appears only when connected and when the percent is known; -1 means unknown.
        if (connectionState.isConnected() && (batteryPct != -1)) {
            batteryIcon.setVisibility(View.VISIBLE);
            batteryPercentText.setVisibility(View.VISIBLE);
            final String str = batteryPct + "%";
            batteryPercentText.setText(str);
            // Charging takes precedence over the level. Otherwise 20% or below gets the red
            // critical icon, so 20 is red and 21 is normal.
            if (charging) {
                batteryIcon.setImageResource(R.drawable.ic_battery_charging);
            } else {
                if (batteryPct <= 20) {
                    batteryIcon.setImageResource(R.drawable.ic_battery_critical_red);
                } else {
                    batteryIcon.setImageResource(R.drawable.ic_battery);
                }
            }
        } else {
            // INVISIBLE rather than GONE keeps the battery views' space, so the row does not shift
            // when they appear.
            batteryIcon.setVisibility(View.INVISIBLE);
            batteryPercentText.setVisibility(View.INVISIBLE);
        }
    }
}
