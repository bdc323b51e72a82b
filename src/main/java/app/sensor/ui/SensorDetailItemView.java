/*
 * A list row that shows either one sensor or one of its connection entries, with a title, an icon,
 * a second text line, and either a signal-strength meter or a progress spinner. initLayout
 * inflates the row and looks up the child views that the bind methods and setConnectionState write
 * to. bindConnection shows a RemoteSensor with its ANT+ number. bindSensorState shows a StdSensor,
 * using connection-state text when the sensor is paired to a profile or shown as an entry. An RSSI
 * of 0 is treated as no reading: the meter hides, and the spinner may show instead.
 */
package app.sensor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.resources.SensorResources;
import app.sensor.processor.RemoteSensor;
import com.ralrevio.boltcompanion.R;
import app.sensor.std.StdSensor;
import app.sensor.std.StdSensorProfileManager;

import com.ralrevio.support.ui.common.UIItemView;
import com.ralrevio.support.view.SignalStrengthView;

import hardware.connector.DeviceStatus;

public class SensorDetailItemView extends UIItemView {

    /**
     * Child views from the inflated layout. Each is null when the layout lacks the matching id,
     * because findViewById then returns null.
     */
    @Nullable
    protected TextView titleView;
    @Nullable
    protected TextView line2View;

    @Nullable
    protected ImageView iconView;
    @Nullable
    protected SignalStrengthView signalView;
    @Nullable
    protected ProgressBar progressView;


    public SensorDetailItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public SensorDetailItemView(@NonNull Context context) {
        super(context);
        // Rows built in code get full width and content height, since no XML attributes supply
        // layout params.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        initView(context, null, 0);
    }

    public SensorDetailItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }

    //---------------------------------------------------------------------------------------------

    @Override
    protected void initLayout(@NonNull Context context) {
        // attachToRoot is true, so the layout's views become direct children of this row.
        LayoutInflater.from(context).inflate(getLayoutRes(), this, true);

        titleView = (TextView) findViewById(R.id.ui_sdi_title);
        line2View = (TextView) findViewById(R.id.ui_sdi_line2);
        iconView = (ImageView) findViewById(R.id.ui_sdi_icon);
        signalView = (SignalStrengthView) findViewById(R.id.ui_sdi_rssi);
        progressView = (ProgressBar) findViewById(R.id.ui_sdi_progress);

        // Selector background, so the row reflects pressed and selected states.
        setBackgroundResource(R.drawable.uiitem_selector);
    }

    @Override
    @Nullable
    protected ImageView getIconImageView() {
        return iconView;
    }

    /**
     * The layout that initLayout inflates. An override must keep the ui_sdi_* ids or the matching
     * fields stay null.
     */
    @LayoutRes
    protected int getLayoutRes() {
        return R.layout.ui_sensor_detail_item;
    }

    @Override
    @Nullable
    protected TextView getLine2TextView() {
        return line2View;
    }

    @Override
    @Nullable
    protected TextView getTitleTextView() {
        return titleView;
    }

    //---------------------------------------------------------------------------------------------

    public void bindConnection(@NonNull RemoteSensor remoteSensor) {
        Context context = getContext();

        setTitleText(remoteSensor.getDisplayName(context), false);
        // The second argument picks the icon variant for a sensor that has child entries.
        setIconResource(SensorResources.getIcon(remoteSensor.getProductType(), remoteSensor.getChildren().size() > 0));
        int deviceNumber = remoteSensor.getDeviceNumber();
        // Device numbers of 0 or below show as unknown; 12345 shows as "ANT+: 12345".
        if (deviceNumber > 0) {
            updateText(line2View, "ANT+: " + deviceNumber, false);
        } else {
            updateText(line2View, "Unknown ANT+ ID", false);
        }

        int rssi = remoteSensor.getRssi();
        // A non-zero RSSI shows the meter and hides the spinner. At 0 the spinner appears only
        // while connected; otherwise it keeps whatever visibility it already had.
        if (rssi != 0) {
            signalView.setVisibility(VISIBLE);
            progressView.setVisibility(GONE);
            signalView.setRssi(rssi);
        } else {
            signalView.setVisibility(GONE);
            if (remoteSensor.getConnectionState() == DeviceStatus.ConnectionState.CONNECTED) {
                progressView.setVisibility(VISIBLE);
            }
        }
    }

    //---------------------------------------------------------------------------------------------

    public void bindSensor(@NonNull StdSensor sensor) {
        bindSensorState(sensor, false);
    }

    //---------------------------------------------------------------------------------------------

    public void bindSensorState(@NonNull StdSensor sensor, boolean isSensorEntries) {
        Context context = getContext();

        setTitleText(sensor.getModelName(), false);

        // The icon variant depends on whether the sensor has any sub-entries.
        setIconResource(SensorResources.getIcon(sensor.getSensorType(), sensor.getSensorEntries(false).size() > 0));

        boolean isInProfile = StdSensorProfileManager.getInstance().isPairedToAnyProfile(sensor);

        // Paired sensors, and sensors shown as entries, report their connection state; unpaired
        // ones show their ANT+ device number instead.
        if (isInProfile || isSensorEntries) {
            setConnectionState(sensor.getConnectionState());
        } else {
            int deviceNumber = sensor.getDeviceNumber();
            if (deviceNumber > 0) {
                updateText(line2View, "ANT+: " + deviceNumber, false);
            } else {
                updateText(line2View, "Unknown ANT+ ID", false);
            }
        }

        // Uses the value from getMaxRssi. With no reading, the spinner shows only for a
        // profile-paired sensor; otherwise its visibility is left unchanged.
        int rssi = sensor.getMaxRssi();
        if (rssi != 0) {
            signalView.setVisibility(VISIBLE);
            progressView.setVisibility(GONE);
            signalView.setRssi(rssi);
        } else {
            signalView.setVisibility(GONE);
            if (isInProfile) {
                progressView.setVisibility(VISIBLE);
            }
        }
    }

    //---------------------------------------------------------------------------------------------

    /**
     * Shows the connection state in the second line.
     *
     * @param connectionState the new connection state to display
     */
    public void setConnectionState(@NonNull DeviceStatus.ConnectionState connectionState) {
        // Layouts without a second line are skipped.
        if (line2View == null) {
            return;
        }

        // Any state other than these four leaves the text as it was.
        switch (connectionState) {
            case DISCONNECTED:
                updateText(line2View, R.string.Disconnected, false);
                break;
            case CONNECTING:
                updateText(line2View, R.string.Connecting, false);
                break;
            case CONNECTED:
                updateText(line2View, R.string.Connected, false);
                break;
            case DISCONNECTING:
                updateText(line2View, R.string.Disconnecting, false);
                break;
        }
    }

    public void setOnIconClickListener(@Nullable View.OnClickListener listener) {
        // A null listener does not remove the old one; it makes the icon non-clickable and
        // non-focusable, so touches no longer reach the listener.
        if (listener != null) {
            iconView.setClickable(true);
            iconView.setFocusable(true);
            iconView.setOnClickListener(listener);
        } else {
            iconView.setClickable(false);
            iconView.setFocusable(false);
        }
    }
}
