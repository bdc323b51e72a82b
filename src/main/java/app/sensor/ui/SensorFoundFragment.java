/*
 * Shows a newly found sensor's live readings and lets the user pair it with workout profiles.
 * newInstance stores the sensor id in the fragment arguments, and onViewCreated looks the sensor
 * up by that id, binds the layout's widgets into a SensorFoundViews holder and calls refreshView,
 * which refreshData also calls. refreshView uses the device type to choose which of three value
 * slots to fill from the sensor's processors. It hides the fetching indicator once any reading
 * source exists and decides whether the pair button is enabled. Pair, exit and done actions go to
 * the host activity through SensorFoundListener.
 */
package app.sensor.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import app.units.Speed;
import app.sensor.model.DeviceType;
import app.sensor.processor.AccumulatingPowerProcessor;
import app.sensor.processor.BikeCadenceProcessor;
import app.sensor.processor.BikePowerProcessor;
import app.sensor.processor.BikeSpeedProcessor;
import app.sensor.processor.HeadwindProcessor;
import app.sensor.processor.HeartrateProcessor;
import app.sensor.processor.RemoteSensor;
import app.sensor.processor.CadenceProcessorBase;
import app.sensor.processor.ZoneProcessor;
import app.sensor.std.StdSensor;
import app.sensor.std.StdSensorManager;
import app.sensor.std.StdSensorProfileManager;
import app.fit.session.DataResults;
import com.ralrevio.boltcompanion.R;
import app.ui.dialog.ProductAssets;
import app.config2.StdCfgManager;
import app.http.NetworkUtils;
import app.log.Log2;

import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.ui.common.UIButton;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class SensorFoundFragment extends StdFragment {

    @NonNull
    private static final String TAG = "UISensorFoundFragment";

    @NonNull
    private static final String SENSOR_ID = "sensorId";

    /**
     * One shared formatter that always prints exactly one decimal place, so 23.46 becomes "23.5"
     * and 5 becomes "5.0".
     */
    @NonNull
    private static final DecimalFormat ONE_DECIMAL = new DecimalFormat("0.0");
    @Nullable
    private StdSensor sensor;

    @Nullable
    private SensorFoundViews views;

    @NonNull
    public static SensorFoundFragment newInstance(int sensorId) {
        SensorFoundFragment fragment = new SensorFoundFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(SENSOR_ID, sensorId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @NonNull
    private static String formatValue(double value) {
        synchronized (ONE_DECIMAL) {
            return ONE_DECIMAL.format(value);
        }
    }

    /**
     * Callbacks the host activity implements: onPair gets the sensor id from the pair button,
     * onExit comes from the exit menu item and onDone from the done view.
     */
    public interface SensorFoundListener {
        void onExit();

        void onDone();

        void onPair(int id);
    }

    @Override
    protected void refreshData() {
        refreshView();
    }

    @NonNull
    private SensorFoundListener getParentListener() {
        final Activity activity = getHostActivity();
        if (activity instanceof SensorFoundListener) {
            return (SensorFoundListener) activity;
        }

        Log2.error(TAG, "getParent no parent");
        return new SensorFoundListener() {
            @Override
            public void onExit() {
            }

            @Override
            public void onDone() {
            }

            @Override
            public void onPair(int id) {
            }
        };
    }

    /**
     * Holds the bound widgets: three value slots, each with a container, title, value and units,
     * plus the pair, done and fetching widgets. refreshView picks which slots a device type uses.
     */
    private static class SensorFoundViews {
        @NonNull
        View cap1Container;
        @NonNull
        TextView cap1Title;
        @NonNull
        TextView cap1Value;
        @NonNull
        TextView cap1Units;

        @NonNull
        View cap2Container;
        @NonNull
        TextView cap2Title;
        @NonNull
        TextView cap2Value;
        @NonNull
        TextView cap2Units;

        @NonNull
        View cap3Container;
        @NonNull
        TextView cap3Title;
        @NonNull
        TextView cap3Value;
        @NonNull
        TextView cap3Units;

        @NonNull
        UIButton pairButton;

        @NonNull
        View doneView;

        @NonNull
        TextView fetchingText;
        @NonNull
        ProgressBar fetchingProgress;

        private SensorFoundViews(@NonNull View cap1Container,
                                 @NonNull TextView cap1Title,
                                 @NonNull TextView cap1Value,
                                 @NonNull TextView cap1Units,
                                 @NonNull View cap2Container,
                                 @NonNull TextView cap2Title,
                                 @NonNull TextView cap2Value,
                                 @NonNull TextView cap2Units,
                                 @NonNull View cap3Container,
                                 @NonNull TextView cap3Title,
                                 @NonNull TextView cap3Value,
                                 @NonNull TextView cap3Units,
                                 @NonNull UIButton pairButton,
                                 @NonNull View doneView,
                                 @NonNull TextView fetchingText,
                                 @NonNull ProgressBar fetchingProgress) {
            this.cap1Container = cap1Container;
            this.cap1Title = cap1Title;
            this.cap1Value = cap1Value;
            this.cap1Units = cap1Units;
            this.cap2Container = cap2Container;
            this.cap2Title = cap2Title;
            this.cap2Value = cap2Value;
            this.cap2Units = cap2Units;
            this.cap3Container = cap3Container;
            this.cap3Title = cap3Title;
            this.cap3Value = cap3Value;
            this.cap3Units = cap3Units;
            this.pairButton = pairButton;
            this.doneView = doneView;
            this.fetchingText = fetchingText;
            this.fetchingProgress = fetchingProgress;
        }
    }

    /**
     * Passes the sensor id to the host's onPair callback.
     */
    private void notifyListener(int sensorId) {
        getParentListener().onPair(sensorId);
    }

    @SuppressLint("SetTextI18n")
    private void refreshView() {
        // Copies both fields to locals so the null checks and all later uses see the same objects.
        final StdSensor sensor = this.sensor;
        final SensorFoundViews views = this.views;

        // Both are null before onViewCreated finishes or when the id matched no sensor.
        if (sensor == null || views == null) {
            Log2.error(TAG, "refreshView no sensor");
            return;
        }

        // True when the device type has at least one reading source. It controls the fetching
        // indicator and the pair button. Types that match no case leave it false.
        boolean haveData = false;
        final DeviceType productType = sensor.getSensorType();
        switch (productType) {

            case WAHOO_MELNOMEX:
            case WAHOO_MELNOMEX_SNAP:
            case WAHOO_MELNOMEX_CORE:
            // Multi-metric types: speed goes in slot 1, power in slot 2 and cadence in slot 3.
            case WAHOO_MELNOMEX_BIKE: {
                final AccumulatingPowerProcessor bikePowerProcessor = sensor.getProcessor(BikePowerProcessor.class);
                final ZoneProcessor bikeSpeedProcessor = sensor.getProcessor(BikeSpeedProcessor.class);
                final CadenceProcessorBase bikeCadenceProcessor = sensor.getProcessor(CadenceProcessorBase.class);

                // Any one of the three processors is enough. Slots whose processor is missing show
                // n/a.
                haveData = bikePowerProcessor != null ||
                        bikeSpeedProcessor != null || bikeCadenceProcessor != null;

                if (haveData) {
                    // Slots are only ever made VISIBLE in refreshView, never hidden, so a slot
                    // stays visible across later refreshes.
                    views.cap1Container.setVisibility(View.VISIBLE);
                    views.cap2Container.setVisibility(View.VISIBLE);

                    // Slot 3 appears only when a cadence processor exists, although its title,
                    // units and value are set either way.
                    if (bikeCadenceProcessor != null) {
                        views.cap3Container.setVisibility(View.VISIBLE);
                    }

                    views.cap2Title.setText(R.string.Power);
                    views.cap2Units.setText(R.string.unit_pwr_watts);

                    views.cap1Title.setText(R.string.Speed);

                    views.cap3Title.setText(R.string.Cadence);
                    views.cap3Units.setText(R.string.unit_rpm);

                    // The unit setting is read on every refresh, and the label and the value both
                    // use this one flag, so they always agree.
                    final boolean kph = StdCfgManager.getInstance().isMetricSpeedDistance();
                    if (kph) {
                        views.cap1Units.setText(R.string.kph);
                    } else {
                        views.cap1Units.setText(R.string.mph);
                    }

                    if (bikePowerProcessor != null) {
                        Double power = bikePowerProcessor.getPower();
                        if (power != null) {
                            // intValue truncates rather than rounds, so 187.9 W shows as "187".
                            views.cap2Value.setText("" + power.intValue());
                        } else {
                            views.cap2Value.setText(R.string.n_a);
                        }
                    } else {
                        views.cap2Value.setText(R.string.n_a);
                    }

                    if (bikeSpeedProcessor != null) {
                        // Speed is read through getZone. A null reading shows n/a.
                        Speed speed = bikeSpeedProcessor.getZone();
                        if (speed != null) {
                            if (kph) {
                                // The speed is converted to the chosen unit and then given one
                                // decimal, so 32.18 shows as "32.2".
                                views.cap1Value.setText(formatValue(speed.kilometersPerHour()));
                            } else {
                                views.cap1Value.setText(formatValue(speed.milesPerHour()));
                            }
                        } else {
                            views.cap1Value.setText(R.string.n_a);
                        }
                    } else {
                        views.cap1Value.setText(R.string.n_a);
                    }

                    if (bikeCadenceProcessor != null) {
                        Double rpm = bikeCadenceProcessor.getValue();
                        if (rpm != null) {
                            views.cap3Value.setText("" + rpm.intValue());
                        } else {
                            views.cap3Value.setText(R.string.n_a);
                        }
                    } else {
                        views.cap3Value.setText(R.string.n_a);
                    }
                }
                break;
            }

            case WAHOO_HEADWIND: {
                // Fan-only type: a single percentage in slot 3, with 64.7 showing as "64".
                final HeadwindProcessor headwindProcessor = sensor.getProcessor(HeadwindProcessor.class);
                haveData = headwindProcessor != null;

                if (haveData) {
                    views.cap3Container.setVisibility(View.VISIBLE);

                    final Double fanSpeed = headwindProcessor.getFanSpeed();
                    views.cap3Title.setText(R.string.Speed);
                    views.cap3Units.setText(R.string.unit_percent);

                    if (fanSpeed != null) {
                        views.cap3Value.setText("" + fanSpeed.intValue());
                    } else {
                        views.cap3Value.setText(R.string.n_a);
                    }
                }
                break;
            }

            case WAHOO_TICKR:
            case WAHOO_TICKR_RUN:
            case WAHOO_TICKR_FIT:
            case WAHOO_TICKR_X:
            case GENERIC_HEARTRATE: {
                // Heart-rate types: a single bpm value in slot 3, truncated, so 72.6 shows as
                // "72".
                final HeartrateProcessor heartrateProcessor = sensor.getProcessor(HeartrateProcessor.class);
                haveData = heartrateProcessor != null;

                if (haveData) {
                    views.cap3Container.setVisibility(View.VISIBLE);

                    final Double heartrate = heartrateProcessor.getHeartrate();
                    views.cap3Title.setText(R.string.HR);
                    views.cap3Units.setText(R.string.unit_bpm);

                    if (heartrate != null) {
                        views.cap3Value.setText("" + heartrate.intValue());
                    } else {
                        views.cap3Value.setText(R.string.n_a);
                    }
                }
                break;
            }

            case WAHOO_RPM_SPEED:
            case GENERIC_BIKE_SPEED: {
                // Speed-only types: slot 3 holds the speed, with units following the metric
                // setting as in the first case.
                final ZoneProcessor bikeSpeedProcessor = sensor.getProcessor(BikeSpeedProcessor.class);
                haveData = bikeSpeedProcessor != null;

                if (haveData) {
                    views.cap3Container.setVisibility(View.VISIBLE);

                    final Speed speed = bikeSpeedProcessor.getZone();
                    views.cap3Title.setText(R.string.Speed);

                    final boolean kph = StdCfgManager.getInstance().isMetricSpeedDistance();
                    if (kph) {
                        views.cap3Units.setText(R.string.kph);
                    } else {
                        views.cap3Units.setText(R.string.mph);
                    }

                    if (speed != null) {
                        if (kph) {
                            views.cap3Value.setText(formatValue(speed.kilometersPerHour()));
                        } else {
                            views.cap3Value.setText(formatValue(speed.milesPerHour()));
                        }
                    } else {
                        views.cap3Value.setText(R.string.n_a);
                    }
                }
                break;
            }

            case WAHOO_BLUESC:
            case GENERIC_BIKE_SPEED_CADENCE: {
                // Speed and cadence types: speed goes in slot 1 and cadence in slot 2, and slot 3
                // is not touched.
                final CadenceProcessorBase bikeCadenceProcessor = sensor.getProcessor(BikeCadenceProcessor.class);
                final ZoneProcessor bikeSpeedProcessor = sensor.getProcessor(BikeSpeedProcessor.class);

                haveData = bikeSpeedProcessor != null || bikeCadenceProcessor != null;

                if (haveData) {
                    views.cap1Container.setVisibility(View.VISIBLE);
                    views.cap2Container.setVisibility(View.VISIBLE);

                    views.cap2Title.setText(R.string.Cadence);
                    views.cap2Units.setText(R.string.unit_rpm);

                    views.cap1Title.setText(R.string.Speed);

                    final boolean kph = StdCfgManager.getInstance().isMetricSpeedDistance();
                    if (kph) {
                        views.cap1Units.setText(R.string.kph);
                    } else {
                        views.cap1Units.setText(R.string.mph);
                    }

                    if (bikeSpeedProcessor != null) {
                        Speed speed = bikeSpeedProcessor.getZone();
                        if (speed != null) {
                            if (kph) {
                                views.cap1Value.setText(formatValue(speed.kilometersPerHour()));
                            } else {
                                views.cap1Value.setText(formatValue(speed.milesPerHour()));
                            }
                        } else {
                            views.cap1Value.setText(R.string.n_a);
                        }
                    } else {
                        views.cap1Value.setText(R.string.n_a);
                    }

                    if (bikeCadenceProcessor != null) {
                        Double rpm = bikeCadenceProcessor.getValue();
                        if (rpm != null) {
                            views.cap2Value.setText("" + rpm.intValue());
                        } else {
                            views.cap2Value.setText(R.string.n_a);
                        }
                    } else {
                        views.cap2Value.setText(R.string.n_a);
                    }
                }
                break;
            }

            case WAHOO_RPM:
            case GENERIC_BIKE_CADENCE: {
                // Cadence-only types: a single rpm value in slot 3.
                final CadenceProcessorBase bikeCadenceProcessor = sensor.getProcessor(BikeCadenceProcessor.class);
                haveData = bikeCadenceProcessor != null;

                if (haveData) {
                    views.cap3Container.setVisibility(View.VISIBLE);

                    final Double rpm = bikeCadenceProcessor.getValue();
                    views.cap3Title.setText(R.string.Cadence);
                    views.cap3Units.setText(R.string.unit_rpm);

                    if (rpm != null) {
                        views.cap3Value.setText("" + rpm.intValue());
                    } else {
                        views.cap3Value.setText(R.string.n_a);
                    }
                }
                break;
            }

            case WAHOO_POWER_PEDALS_LEFT: {
                // The left pedal has no processor lookup. Power comes from a DataResults built by
                // sensor.create, and it counts as data only when the result is non-null and
                // reports a value. The reading goes in slot 2.
                final DataResults powerData = sensor.create(CruxDefn.POWER);
                haveData = powerData != null && powerData.hasValue();

                if (haveData) {
                    views.cap2Container.setVisibility(View.VISIBLE);
                    views.cap2Title.setText(R.string.Power);
                    views.cap2Units.setText(R.string.unit_pwr_watts);

                    final Double powerValue = powerData.getValue();
                    if (powerValue != null) {
                        views.cap2Value.setText("" + powerValue.intValue());
                    } else {
                        views.cap2Value.setText(R.string.n_a);
                    }
                }
                break;
            }

            // Other types fill no slot and keep haveData false, so their pair button stays
            // disabled unless the profile check below enables it.
            default: {
                break;
            }
        }

        // The indicator is only hidden here and never shown again, so it stays hidden even if a
        // later refresh finds no data.
        if (haveData) {
            views.fetchingText.setVisibility(View.INVISIBLE);
            views.fetchingProgress.setVisibility(View.INVISIBLE);
        }

        if ((productType == DeviceType.WAHOO_POWER_PEDALS_LEFT)) {
            // The left pedal can only be paired once the right pedal is also present and connected

            RemoteSensor right = null;
            // Walks a copy of the entries from getSensorEntries(true) and keeps the first one
            // whose product type is the right pedal.
            final List<RemoteSensor> entries = new ArrayList<>(sensor.getSensorEntries(true));
            for (RemoteSensor entry : entries) {
                if (entry.getProductType() == DeviceType.WAHOO_POWER_PEDALS_RIGHT) {
                    right = entry;
                    break;
                }
            }

            // All three must hold. For example, a left pedal reporting power while the right pedal
            // is found but disconnected leaves the button disabled.
            views.pairButton.setEnabled(haveData && right != null && right.getConnectionState().isConnected());
        } else {
            views.pairButton.setEnabled(haveData);
        }

        // Runs last and overrides both branches above: a sensor already paired to any profile gets
        // an enabled button labelled NEXT, even when no readings have arrived.
        if (StdSensorProfileManager.getInstance().isPairedToAnyProfile(sensor)) {
            views.pairButton.setEnabled(true);
            views.pairButton.setText(R.string.NEXT);
        }
    }


    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, Android would not call onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops items already in the menu, so only those from ui_sensor_menu
        // remain.
        menu.clear();
        inflater.inflate(R.menu.ui_sensor_menu, menu);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.ui_sensor_found_fragment, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Only the exit item is handled here. Every other item goes to the superclass.
        if (item.getItemId() == R.id.ui_sm_exit) {
            getParentListener().onExit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@Nullable View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Activity activity = getActivity();
        // The activity is also captured by the pair click handler for the online check, so setup
        // stops when there is none.
        if (activity == null || isDetached()) {
            Log2.error(TAG, "onViewCreated activity is null");
            return;
        }

        if (view == null) {
            Log2.error(TAG, "onViewCreated view is null");
            return;
        }

        // Falls back to id 0 when the argument is absent.
        final int sensorId = getArgumentsOrNew().getInt(SENSOR_ID, 0);
        AppCompatImageView sensorImage = findView(view, R.id.ui_sff_sensor_image);

        // When no sensor matches, the image keeps its layout default and the refreshView call at
        // the end only logs.
        sensor = StdSensorManager.getInstance().getSensorById(sensorId);
        if (sensor != null) {
            sensorImage.setImageResource(ProductAssets.getProductImage(sensor.getSensorType(), true));
        }

        View cap1Container = findView(view, R.id.ui_sff_cap1);
        TextView cap1Title = findView(view, R.id.ui_sff_cap1_title);
        TextView cap1Value = findView(view, R.id.ui_sff_cap1_value);
        TextView cap1Units = findView(view, R.id.ui_sff_cap1_units);

        View cap2Container = findView(view, R.id.ui_sff_cap2);
        TextView cap2Title = findView(view, R.id.ui_sff_cap2_title);
        TextView cap2Value = findView(view, R.id.ui_sff_cap2_value);
        TextView cap2Units = findView(view, R.id.ui_sff_cap2_units);

        View cap3Container = findView(view, R.id.ui_sff_cap3);
        TextView cap3Title = findView(view, R.id.ui_sff_cap3_title);
        TextView cap3Value = findView(view, R.id.ui_sff_cap3_value);
        TextView cap3Units = findView(view, R.id.ui_sff_cap3_units);

        UIButton pairButton = findView(view, R.id.ui_sff_pair);
        View doneView = findView(view, R.id.ui_sff_done);

        TextView fetchingText = findView(view, R.id.ui_sff_fetching_text);
        ProgressBar fetchingProgress = findView(view, R.id.ui_sff_fetching_progress);

        views = new SensorFoundViews(
                cap1Container, cap1Title, cap1Value, cap1Units,
                cap2Container, cap2Title, cap2Value, cap2Units,
                cap3Container, cap3Title, cap3Value, cap3Units,
                pairButton, doneView, fetchingText, fetchingProgress);

        // Starts disabled so the user cannot pair before refreshView has looked for a reading
        // source.
        views.pairButton.setEnabled(false);
        views.pairButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final StdCfgManager cfgManager = StdCfgManager.getInstance();
                final DeviceType sensorType = sensor.getSensorType();

                // Goes through every configured profile and pairs the sensor with each one whose
                // workout type is associated with this sensor's device and sensor types. When no
                // profile matches, nothing is paired, but the hand-off below still runs.
                final List<Integer> profileIds = cfgManager.getProfileIds(null, false, false);
                for (Integer profileId : profileIds) {
                    final int workoutType = cfgManager.getWorkoutType(null, profileId);
                    if (CruxWorkoutType.isAssociated(workoutType, sensor.getDeviceType(), sensorType)) {
                        StdSensorProfileManager.getInstance().pairCpSet(sensor.getDeviceParams(), profileId);
                    }
                }

                // Connectivity is checked only to decide how to continue, after the profile
                // pairing is done.
                final boolean haveConnection = NetworkUtils.isOnline(activity);
                final boolean isCspProduct = sensorType == DeviceType.WAHOO_RPM_SPEED ||
                        sensorType == DeviceType.WAHOO_RPM ||
                        sensorType == DeviceType.WAHOO_BLUESC;

                // A legacy-compatible sensor hands off to onPair unless it is one of the three
                // types in isCspProduct and the device is offline. For example, a
                // legacy-compatible sensor of one of those types with no connection falls through
                // and shows the done view.
                if (sensorType.isLegacyCompatible()) {
                    if (haveConnection || !isCspProduct) {
                        notifyListener(sensor.getSensorId());
                        return;
                    }
                }

                // Reached by sensors that are not legacy-compatible, or by the offline case above.
                // The pair button is swapped for the done view.
                views.pairButton.setVisibility(View.GONE);
                views.doneView.setVisibility(View.VISIBLE);
            }
        });
        views.doneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lets the host activity finish the flow.
                getParentListener().onDone();
            }
        });

        // Fills the slots and sets the button state once every widget is bound, since refreshView
        // does nothing while views is null.
        refreshView();
    }
}
