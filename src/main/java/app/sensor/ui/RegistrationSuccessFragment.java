/*
 * Shows the screen that follows sensor registration. It asks the host activity for the sensor ids
 * just registered and keeps those that the config manager reports a cloud device id for. It then
 * writes a summary into one text view: a power-pedal note, a one-line "registered" message, or a
 * list of products and their cloud-registered sub-entries. The host activity is the listener, and
 * every exit goes through it. If the view is missing or no sensor qualifies, the fragment calls
 * onRegistrationDone at once, so the user never sees an empty screen.
 */
package app.sensor.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import app.log.Log2;
import app.config2.StdCfgManager;
import app.resources.SensorResources;
import app.sensor.model.DeviceType;
import app.sensor.processor.RemoteSensor;
import com.ralrevio.boltcompanion.R;
import app.sensor.std.StdSensor;
import app.sensor.std.StdSensorManager;

import com.ralrevio.support.managers.StdFragment;

import java.util.ArrayList;
import java.util.List;

public class RegistrationSuccessFragment extends StdFragment {

    /**
     * Implemented by the host activity: getRegisteredSensorIds supplies this screen's input, and
     * onExit and onRegistrationDone are its two ways out.
     */
    public interface RegistrationSuccessListener {

        void onExit();

        @NonNull
        List<Integer> getRegisteredSensorIds();

        void onRegistrationDone();
    }


    @NonNull
    private static final String TAG = "UIRegistrationSuccessFr";

    //---------------------------------------------------------------------------------------------

    @NonNull
    private RegistrationSuccessListener getParentListener() {
        // Resolved on every call rather than cached. A detached fragment has a null activity,
        // which fails instanceof, and gets a listener that does nothing and returns an empty id
        // list, so callers never need a null check.
        Activity activity = getActivity();
        if (activity instanceof RegistrationSuccessListener) {
            return (RegistrationSuccessListener) activity;
        } else {
            Log2.error(TAG, "getParent parent is null");
            return new RegistrationSuccessListener() {

                @NonNull
                @Override
                public List<Integer> getRegisteredSensorIds() {
                    return new ArrayList<>();
                }

                @Override
                public void onExit() {
                }

                @Override
                public void onRegistrationDone() {
                }
            };
        }
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // Removes items added by the activity or other fragments before inflating, so only the
        // sensor menu and its exit item show.
        menu.clear();
        menuInflater.inflate(R.menu.ui_sensor_menu, menu);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ui_sensor_registration_success_fragment, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.ui_sm_exit) {
            getParentListener().onExit();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onViewCreated(@Nullable View view, @Nullable Bundle savedInstanceState) {
        if (view == null) {
            Log2.error(TAG, "onViewCreated view is null");
            // Nothing can be displayed without a view, so the registration flow is ended here
            // instead of leaving a blank screen.
            getParentListener().onRegistrationDone();
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            Log2.error(TAG, "onViewCreated activity is null");
            // Returns without notifying anyone; with no activity, getParentListener would only
            // reach the do-nothing listener anyway.
            return;
        }

        findView(view, R.id.ui_sdrsf_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getParentListener().onRegistrationDone();
            }
        });

        List<Integer> registeredSensorIds = getParentListener().getRegisteredSensorIds();
        final List<Integer> actualRegisteredSensorId = new ArrayList<>();
        // -1 means no cloud id, so ids [3, 7] where only 7 has a cloud id leave [7].
        for (Integer sensorId : registeredSensorIds) {
            // keep only the sensors that have a cloud device id
            if (StdCfgManager.getInstance().getCloudDeviceId(null, sensorId) != -1) {
                actualRegisteredSensorId.add(sensorId);
            }
        }

        // No sensor reached the cloud, so there is nothing to report and the flow ends.
        if (actualRegisteredSensorId.size() == 0) {
            Log2.error(TAG, "onViewCreated no registered sensors");
            getParentListener().onRegistrationDone();
            return;
        }

        AppCompatTextView registeredSensorsView = findView(view, R.id.ui_sdrsf_sensors);

        final StdSensorManager stdSensorManager = StdSensorManager.getInstance();

        // Single-sensor shortcuts. A left power pedal gets its own info text, and a sensor with no
        // sub-entries gets one sentence with its product name formatted in. Any other single
        // sensor falls through to the list.
        if (actualRegisteredSensorId.size() == 1) {
            StdSensor stdSensor = stdSensorManager.getSensorById(actualRegisteredSensorId.get(0));
            if (stdSensor.getSensorType() == DeviceType.WAHOO_POWER_PEDALS_LEFT) {
                registeredSensorsView.setText(R.string.Onboarding_PowerPedals_Registration_info);
                return;
            } else if (stdSensor.getSensorEntries(true).size() == 0) {
                String msg = String.format(getStringRes(R.string.Onboarding_Your_sensor_has_been_registered_exclam_android),
                        SensorResources.getProductName(activity, stdSensor.getSensorType()));
                registeredSensorsView.setText(msg);
                return;
            }
        }

        // Builds a heading line, then each sensor's product name and below it its qualifying
        // sub-entries, every item on its own line. Example: sensor A with one cloud-registered
        // entry E, then sensor B, gives heading, A, E, B.
        StringBuilder sb = new StringBuilder();
        sb.append(getStringRes(R.string.Onboarding_Registered_devices_colon)).append("\n");
        for (int i = 0; i < actualRegisteredSensorId.size(); i++) {
            StdSensor stdSensor = stdSensorManager.getSensorById(actualRegisteredSensorId.get(i));
            sb.append(SensorResources.getProductName(activity, stdSensor.getSensorType())).append("\n");
            for (RemoteSensor remoteSensor : stdSensor.getSensorEntries(true)) {
                // Right power pedal entries are never listed.
                if (remoteSensor.getProductType() == DeviceType.WAHOO_POWER_PEDALS_RIGHT) {
                    continue;
                }
                // Entries are checked by their own sensor id through getCloudDeviceIdForSensor; -1
                // again means no cloud id.
                if (StdCfgManager.getInstance().getCloudDeviceIdForSensor(null, remoteSensor.getSensorId()) != -1) {
                    sb.append(SensorResources.getProductName(activity, remoteSensor.getProductType())).append("\n");
                }
            }
        }
        registeredSensorsView.setText(sb.toString());
    }
}
