/*
 * Binds one row of a sensor search list, either from a saved connection parameter set or from a
 * live sensor object. It fills the title, type icon, second text line, signal strength, progress
 * spinner, up to four capability icons, a warning icon and an update indicator. bindDevice first
 * looks for a matching live sensor and hands off to bindSensor; otherwise it draws a disconnected
 * row from the parameters alone. bindSensorWithMode chooses capability icons from an integer mode
 * rather than from the device type. Every binder writes into the same child views found in
 * initLayout, and later steps overwrite earlier ones, so the order of steps decides what the row
 * shows.
 */
package app.sensor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import hardware.connector.DeviceStatus;
import app.sensor.model.ConnectionParamsSet;
import app.sensor.model.DeviceType;
import app.sensor.processor.FirmwareVersionProcessor;
import app.sensor.processor.RemoteSensor;
import app.resources.SensorResources;
import app.sensor.std.StdSensor;
import app.sensor.std.StdSensorManager;
import app.sensor.std.StdSensorProfileManager;
import com.ralrevio.boltcompanion.R;

import com.ralrevio.support.ui.common.UIItemView;
import com.ralrevio.support.view.SignalStrengthView;

/**
 * Renders a sensor search list item, either from a {@link ConnectionParamsSet} or from a {@link StdSensor}
 */
public class SensorSearchItemView extends UIItemView {

    /**
     * Shows the strongest RSSI seen; it is hidden whenever that value is 0.
     */
    @Nullable
    private SignalStrengthView signalStrengthView;

    /**
     * Spinner that is visible only while a sensor is connecting, or in mode binding when a profile
     * sensor has no RSSI yet.
     */
    @Nullable
    private ProgressBar progressBar;

    /**
     * Four capability slots filled from left to right; a binder only changes the slots it names,
     * so the others keep their previous visibility and image.
     */
    @Nullable
    private AppCompatImageView capabilityIcon1, capabilityIcon2, capabilityIcon3, capabilityIcon4;

    /**
     * Shown only when bindSensor finds health check state 3 or 4.
     */
    @Nullable
    private AppCompatImageView warningIcon;

    @Nullable
    private TextView titleView, line2View;
    @Nullable
    private ImageView iconView, indicatorView;
    @Nullable
    private ImageButton actionButton;
    @Nullable
    private CheckBox checkBox;

    /**
     * Used when the row is created in code, so no XML layout params exist; it sets full width with
     * wrap-content height itself.
     */
    public SensorSearchItemView(@NonNull Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        initView(context, null, 0);
    }

    public SensorSearchItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public SensorSearchItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    /**
     * Chooses icons by device type. Trainer-compatible types get speed and power, Headwind gets
     * only a fan, and heart-rate types get a heart, plus speed, stride and motion for TICKR X and
     * TICKR RUN. Bike sensors get speed, cadence or both, RFLKT gets its own icon, and any other
     * type hides all four slots.
     */
    private void setCapabilities(@NonNull DeviceType deviceType) {
        // Returns before binding if any of the four slots failed to inflate, so no branch below
        // needs its own null check.
        if (capabilityIcon1 == null || capabilityIcon2 == null || capabilityIcon3 == null || capabilityIcon4 == null) {
            return;
        }

        // Headwind is tested alongside trainer-compatible types but only receives the fan icon;
        // slots 2 to 4 are not touched on that path.
        if (deviceType.isTrainerCompatible() || deviceType == DeviceType.WAHOO_HEADWIND) {
            capabilityIcon1.setVisibility(View.VISIBLE);
            if (deviceType == DeviceType.WAHOO_HEADWIND) {
                capabilityIcon1.setImageResource(R.drawable.ic_fan);
            } else {
                capabilityIcon1.setImageResource(R.drawable.ic_workout_speed);
                capabilityIcon2.setVisibility(View.VISIBLE);
                capabilityIcon2.setImageResource(R.drawable.ic_workout_power);
            }

        } else if (deviceType.isTickr() || deviceType == DeviceType.GENERIC_HEARTRATE || deviceType == DeviceType.WAHOO_BLUEHR) {
            capabilityIcon1.setVisibility(View.VISIBLE);
            capabilityIcon1.setImageResource(R.drawable.ic_workout_heart);
            if (deviceType == DeviceType.WAHOO_TICKR_X || deviceType == DeviceType.WAHOO_TICKR_RUN) {
                capabilityIcon2.setVisibility(View.VISIBLE);
                capabilityIcon2.setImageResource(R.drawable.ic_workout_speed);
                capabilityIcon3.setVisibility(View.VISIBLE);
                capabilityIcon3.setImageResource(R.drawable.ic_workout_stride);
                capabilityIcon4.setVisibility(View.VISIBLE);
                capabilityIcon4.setImageResource(R.drawable.ic_workout_motion);
            } else {
                capabilityIcon2.setVisibility(View.INVISIBLE);
                capabilityIcon3.setVisibility(View.INVISIBLE);
                capabilityIcon4.setVisibility(View.INVISIBLE);
            }
        } else {
            capabilityIcon1.setVisibility(View.VISIBLE);
            if (deviceType == DeviceType.WAHOO_RPM_SPEED || deviceType == DeviceType.GENERIC_BIKE_SPEED) {
                capabilityIcon1.setImageResource(R.drawable.ic_workout_speed);
            } else if (deviceType == DeviceType.WAHOO_RPM || deviceType == DeviceType.GENERIC_BIKE_CADENCE) {
                capabilityIcon1.setImageResource(R.drawable.ic_workout_cadence);
            } else if (deviceType == DeviceType.WAHOO_BLUESC || deviceType == DeviceType.GENERIC_BIKE_SPEED_CADENCE) {
                capabilityIcon1.setImageResource(R.drawable.ic_workout_speed);
                capabilityIcon2.setVisibility(View.VISIBLE);
                capabilityIcon2.setImageResource(R.drawable.ic_workout_cadence);
            } else if (deviceType == DeviceType.WAHOO_RFLKT || deviceType == DeviceType.WAHOO_RFLKT_PLUS) {
                capabilityIcon1.setImageResource(R.drawable.ic_sensor_rflkt);
            } else {
                capabilityIcon1.setVisibility(View.INVISIBLE);
                capabilityIcon2.setVisibility(View.INVISIBLE);
                capabilityIcon3.setVisibility(View.INVISIBLE);
                capabilityIcon4.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void initLayout(@NonNull Context context) {
        // attachToRoot is true, so the inflated children become children of this view and the
        // findViewById calls below can resolve them.
        LayoutInflater.from(context).inflate(R.layout.ui_setupdevices_sensor_search_item, this, true);
        titleView = findViewById(R.id.ui_sdssi_title);
        line2View = findViewById(R.id.ui_sdssi_line2);
        iconView = findViewById(R.id.ui_sdssi_icon);
        indicatorView = findViewById(R.id.ui_sdssi_indicator);
        actionButton = findViewById(R.id.ui_sdssi_action);
        checkBox = findViewById(R.id.ui_sdssi_action_checkbox);
        signalStrengthView = findViewById(R.id.ui_sdssi_rssi);
        progressBar = findViewById(R.id.ui_sdssi_progress);
        capabilityIcon1 = findViewById(R.id.ui_sdssi_cap1);
        capabilityIcon2 = findViewById(R.id.ui_sdssi_cap2);
        capabilityIcon3 = findViewById(R.id.ui_sdssi_cap3);
        capabilityIcon4 = findViewById(R.id.ui_sdssi_cap4);
        warningIcon = findViewById(R.id.ui_sdssi_warning);
        // Selector background gives the row its pressed and selected appearance.
        setBackgroundResource(R.drawable.uiitem_selector);
    }

    /**
     * These overrides give the base class the views inflated in initLayout; each returns null
     * until that has run.
     */
    @Nullable
    @Override
    protected CheckBox getCheckBox() {
        return checkBox;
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
    protected TextView getTitleTextView() {
        return titleView;
    }

    /**
     * A live sensor known to StdSensorManager wins over the raw parameters. For example, if the
     * lookup returns a sensor, the row is drawn entirely by bindSensor and nothing below runs.
     */
    public void bindDevice(@NonNull ConnectionParamsSet cps) {
        StdSensor sensor = StdSensorManager.getInstance().getSensorByIdentity(cps);
        if (sensor != null) {
            bindSensor(sensor);
            return;
        }
        getContext();
        String title = cps.getDisplayName();
        int profileId = StdSensorProfileManager.getInstance().getSensorId(cps);

        // Profile id 0 means no stored profile matched, so the parameter set's own display name is
        // kept as the title.
        if (profileId != 0) {
            title = StdSensor.buildDisplayName(getContextNonNull(), profileId, cps.getDeviceType(), null);
        }

        setTitleText(title, false);

        DeviceType deviceType = cps.getDeviceType();

        int resId = SensorResources.getIcon(deviceType);
        // A resource id of 0 means SensorResources has no icon for this type, so the generic
        // sensor icon is used.
        if (resId != 0) {
            setIconResource(resId);
        } else {
            setIconResource(R.drawable.ic_sensor_generic);
        }

        setConnectionState(DeviceStatus.ConnectionState.DISCONNECTED);
        progressBar.setVisibility(View.GONE);
        setCapabilities(deviceType);
        // Unpaired devices show their ANT+ number and signal strength instead of a status. For
        // example, device number 12345 gives "ANT+: 12345", while 0 or a negative number gives
        // "Unknown ANT+ ID".
        if (!StdSensorProfileManager.getInstance().isCpSetPaired(cps)) {
            int num = cps.getDeviceNumber();
            if (num > 0) {
                updateText(line2View, "ANT+: " + num, false);
            } else {
                updateText(line2View, "Unknown ANT+ ID", false);
            }
            int maxRssi = cps.getMaxRssi();
            // A max RSSI of 0 is treated as no reading, so the meter is hidden rather than drawn
            // at zero.
            if (maxRssi != 0) {
                signalStrengthView.setVisibility(VISIBLE);
                signalStrengthView.setRssi(maxRssi);
            } else {
                signalStrengthView.setVisibility(GONE);
            }
        } else {
            // Paired devices keep the Disconnected text and never show a meter here.
            signalStrengthView.setVisibility(GONE);
        }
    }

    /**
     * Draws the row from a live sensor. The steps run in a fixed order: connection state,
     * capability icons, the unpaired override, the health check, then the firmware indicator. Each
     * later step can overwrite visibility set by an earlier one.
     */
    public void bindSensor(@NonNull StdSensor sensor) {
        getContext();
        setTitleText(sensor.getDisplayName(), false);

        DeviceType deviceType = sensor.getSensorType();
        // The second argument tells SensorResources whether the sensor has any sensor entries,
        // which can change the icon chosen.
        int resId = SensorResources.getIcon(deviceType, sensor.getSensorEntries(false).size() > 0);
        if (resId != 0) {
            setIconResource(resId);
        } else {
            setIconResource(R.drawable.ic_sensor_generic);
        }

        int maxRssi = sensor.getMaxRssi();
        boolean inProfile = StdSensorProfileManager.getInstance().isPairedToAnyProfile(sensor);

        DeviceStatus.ConnectionState connectionState = sensor.getConnectionState();
        setConnectionState(connectionState);
        // Only CONNECTED shows signal strength and only CONNECTING shows the spinner; both
        // disconnect states hide both.
        switch (connectionState) {
            case CONNECTED:
                progressBar.setVisibility(View.GONE);
                if (maxRssi != 0) {
                    signalStrengthView.setVisibility(VISIBLE);
                    signalStrengthView.setRssi(maxRssi);
                } else {
                    signalStrengthView.setVisibility(GONE);
                }
                break;
            case DISCONNECTED:
            case DISCONNECTING:
                signalStrengthView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                break;
            case CONNECTING:
                signalStrengthView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                break;
        }
        setCapabilities(deviceType);
        // This runs after the switch, so for a sensor that belongs to no profile it replaces the
        // status text with the ANT+ number and shows the meter whenever maxRssi is nonzero, even
        // if the switch hid it. A CONNECTING spinner can stay visible alongside the meter.
        if (!inProfile) {
            int num = sensor.getDeviceNumber();
            if (num > 0) {
                updateText(line2View, "ANT+: " + num, false);
            } else {
                updateText(line2View, "Unknown ANT+ ID", false);
            }
            if (maxRssi != 0) {
                signalStrengthView.setVisibility(VISIBLE);
                signalStrengthView.setRssi(maxRssi);
            } else {
                signalStrengthView.setVisibility(GONE);
            }
        }
        int healthCheckState = sensor.getHealthCheckState();
        // health check states 3 and 4 show the warning icon instead of signal/progress
        if (healthCheckState == 3 || healthCheckState == 4) {
            // This comes after the connection and profile logic so that it can hide the meter and
            // spinner those steps may have shown.
            signalStrengthView.setVisibility(GONE);
            progressBar.setVisibility(View.GONE);
            warningIcon.setVisibility(View.VISIBLE);
        } else {
            warningIcon.setVisibility(View.GONE);
        }
        // The indicator is reset first, so it only appears when this sensor or one of its Bolt
        // entries needs an update.
        indicatorView.setVisibility(View.GONE);
        FirmwareVersionProcessor fw = sensor.getProcessor(FirmwareVersionProcessor.class);
        if (fw != null && fw.isUpdateAvailable()) {
            indicatorView.setVisibility(View.VISIBLE);
        }
        // Any single remote that requires a firmware update is enough to show the indicator;
        // further matches set the same visibility again.
        for (RemoteSensor remote : sensor.getBoltEntries(true)) {
            if (remote.isFirmwareUpdateRequired()) {
                indicatorView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Like bindSensor, but the title is the model name and the capability icons follow the mode
     * value rather than setCapabilities. Mode 0 gives speed and power, or a fan for Headwind; mode
     * 1 gives heart-rate icons; mode 3 gives bike speed and cadence icons; mode 4 gives speed,
     * power and cadence.
     */
    public void bindSensorWithMode(@NonNull StdSensor sensor, int mode) {
        getContext();
        setTitleText(sensor.getModelName(), false);

        DeviceType deviceType = sensor.getSensorType();
        int resId = SensorResources.getIcon(deviceType, sensor.getSensorEntries(false).size() > 0);
        if (resId != 0) {
            setIconResource(resId);
        } else {
            setIconResource(R.drawable.ic_sensor_generic);
        }
        boolean inProfile = StdSensorProfileManager.getInstance().isPairedToAnyProfile(sensor);
        // Only sensors in a profile get connection-state text; others get the ANT+ number line
        // instead.
        if (inProfile) {
            setConnectionState(sensor.getConnectionState());
        } else {
            int num = sensor.getDeviceNumber();
            if (num > 0) {
                updateText(line2View, "ANT+: " + num, false);
            } else {
                updateText(line2View, "Unknown ANT+ ID", false);
            }
        }
        // Slot 1 is made visible before the switch, so every mode, including unlisted ones and the
        // mode 3 fallback, leaves it showing with its previous image.
        capabilityIcon1.setVisibility(VISIBLE);
        // other modes leave the capability icons as they are
        switch (mode) {
            case 0:
                if (deviceType == DeviceType.WAHOO_HEADWIND) {
                    capabilityIcon1.setImageResource(R.drawable.ic_fan);
                    capabilityIcon2.setVisibility(INVISIBLE);
                } else {
                    capabilityIcon1.setImageResource(R.drawable.ic_workout_speed);
                    capabilityIcon2.setVisibility(VISIBLE);
                    capabilityIcon2.setImageResource(R.drawable.ic_workout_power);
                }
                break;
            case 1:
                capabilityIcon1.setImageResource(R.drawable.ic_workout_heart);
                if (deviceType == DeviceType.WAHOO_TICKR_X || deviceType == DeviceType.WAHOO_TICKR_RUN) {
                    capabilityIcon2.setVisibility(VISIBLE);
                    capabilityIcon2.setImageResource(R.drawable.ic_workout_speed);
                    capabilityIcon3.setVisibility(VISIBLE);
                    capabilityIcon3.setImageResource(R.drawable.ic_workout_stride);
                    capabilityIcon4.setVisibility(VISIBLE);
                    capabilityIcon4.setImageResource(R.drawable.ic_workout_motion);
                } else {
                    capabilityIcon2.setVisibility(INVISIBLE);
                    capabilityIcon3.setVisibility(INVISIBLE);
                    capabilityIcon4.setVisibility(INVISIBLE);
                }
                break;
            case 3:
                if (deviceType == DeviceType.WAHOO_RPM_SPEED || deviceType == DeviceType.GENERIC_BIKE_SPEED) {
                    capabilityIcon1.setImageResource(R.drawable.ic_workout_speed);
                } else if (deviceType == DeviceType.WAHOO_RPM || deviceType == DeviceType.GENERIC_BIKE_CADENCE) {
                    capabilityIcon1.setImageResource(R.drawable.ic_workout_cadence);
                } else if (deviceType == DeviceType.WAHOO_BLUESC || deviceType == DeviceType.GENERIC_BIKE_SPEED_CADENCE) {
                    capabilityIcon1.setImageResource(R.drawable.ic_workout_speed);
                    capabilityIcon2.setVisibility(VISIBLE);
                    capabilityIcon2.setImageResource(R.drawable.ic_workout_cadence);
                } else {
                    // For a type not listed in mode 3, slots 2 to 4 are hidden while slot 1 keeps
                    // whatever image it already had.
                    capabilityIcon2.setVisibility(INVISIBLE);
                    capabilityIcon3.setVisibility(INVISIBLE);
                    capabilityIcon4.setVisibility(INVISIBLE);
                }
                break;
            case 4:
                capabilityIcon1.setImageResource(R.drawable.ic_workout_speed);
                capabilityIcon2.setVisibility(VISIBLE);
                capabilityIcon2.setImageResource(R.drawable.ic_workout_power);
                capabilityIcon3.setVisibility(VISIBLE);
                capabilityIcon3.setImageResource(R.drawable.ic_workout_cadence);
                break;
        }

        int maxRssi = sensor.getMaxRssi();
        // A nonzero RSSI shows the meter and hides the spinner.
        if (maxRssi != 0) {
            signalStrengthView.setVisibility(VISIBLE);
            progressBar.setVisibility(View.GONE);
            signalStrengthView.setRssi(maxRssi);
        } else {
            signalStrengthView.setVisibility(View.GONE);
            // With no RSSI, only a profile sensor gets the spinner; for other sensors the
            // spinner's previous visibility is left as it was.
            if (inProfile) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setConnectionState(@NonNull DeviceStatus.ConnectionState state) {
        if (line2View == null) return;

        switch (state) {
            case CONNECTED:
                line2View.setText(R.string.Connected);
                break;
            case CONNECTING:
                line2View.setText(R.string.Connecting);
                break;
            case DISCONNECTED:
                line2View.setText(R.string.Disconnected);
                break;
            case DISCONNECTING:
                line2View.setText(R.string.Disconnecting);
                break;
        }

    }


    /**
     * true shows the checkbox and hides the action button, false does the reverse; each view is
     * changed only if it was found at inflation.
     */
    public void setMode(boolean checkMode) {
        if (checkMode) {
            if (checkBox != null) {
                checkBox.setVisibility(View.VISIBLE);
            }
            if (actionButton != null) {
                actionButton.setVisibility(View.GONE);
            }
        } else {
            if (checkBox != null) {
                checkBox.setVisibility(View.GONE);
            }
            if (actionButton != null) {
                actionButton.setVisibility(View.VISIBLE);
            }
        }
    }
}
