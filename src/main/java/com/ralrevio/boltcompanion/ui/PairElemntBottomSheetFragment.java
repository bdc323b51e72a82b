/*
 * Shows a bottom sheet of newly discovered ELEMNT sensors and pairs the one the user picks.
 * Discovery runs from onStart to onStop under discoveryWakeLock. sensorListener rebuilds the
 * options whenever a sensor's availability changes, and onResume fills them first. Choosing an
 * option passes its sensor id to onElemntSelected. That method builds a pairing query from the
 * sensor's model name, pairs it under profile id 65535, and reports the name to the listener.
 */
package com.ralrevio.boltcompanion.ui;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import app.log.Log2;
import app.util2.SafeList;
import hardware.connector.DeviceConstants;
import app.sensor.std.DelayProvider;
import app.sensor.std.ScanOrdering;
import app.sensor.std.SensorFinderQuery;
import app.sensor.std.SensorQuery;
import app.sensor.std.StdDiscoveryManager;
import app.sensor.std.StdSensor;
import app.sensor.std.StdSensorManager;
import app.sensor.std.StdSensorProfileManager;
import app.ui.dialog.BottomSheetOptionsFragment;

import com.ralrevio.boltcompanion.R;

import java.util.ArrayList;
import java.util.List;

public class PairElemntBottomSheetFragment extends BottomSheetOptionsFragment {

    public interface SelectionListener {

        void onElemntChosen(@NonNull String profileKey);
    }

    @NonNull
    private static final String TAG = "BCPairElemntBottomSheetFragment";

    /**
     * The listener is held only in a field and not in the arguments; onElemntSelected skips the
     * callback when it is null.
     */
    public static void show(@NonNull FragmentManager fm, boolean onlyClosestElemnt, @NonNull SelectionListener listener) {
        final PairElemntBottomSheetFragment frag = new PairElemntBottomSheetFragment();
        final Bundle args = new Bundle();
        args.putBoolean("onlyClosestElemnt", onlyClosestElemnt);
        frag.setArguments(args);
        frag.listener = listener;
        frag.show(fm, TAG);
    }

    // ===========================================================================================

    @NonNull
    private final DelayProvider discoveryWakeLock = new DelayProvider() {

        @NonNull
        @Override
        public String toString() {
            return "BCPairElemntBottomSheetFragment-StdDiscoveryWakeLock";
        }

        @Nullable
        @Override
        public Long getDelaySeconds() {
            return null;
        }
    };

    @Nullable
    private SelectionListener listener;

    /**
     * Set from the arguments in onCreate. When true, refreshList keeps only the first sensor after
     * sorting.
     */
    private boolean onlyClosestElemnt = false;

    @NonNull
    private final StdSensor.StdSensorReceiver sensorListener = new StdSensor.StdSensorReceiver() {

        // Only availability changes are handled; every such broadcast rebuilds the whole option
        // list.
        @Override
        protected void onAvailabilityChanged(int sensorId, boolean isAvailable) {
            Log2.debug(TAG, "<< StdSensor onAvailabilityChanged");
            refreshList();
        }
    };

    // ===========================================================================================

    private void onElemntSelected(int stdSensorId) {
        Log2.debugArgs(TAG, "onElemntSelected", stdSensorId);

        final StdSensorManager manager = StdSensorManager.getInstance();
        final StdSensor stdSensor = manager.getSensorById(stdSensorId);
        // If the sensor is no longer known, no pairing starts and the listener is not called.
        if (stdSensor == null) {
            Log2.errorArgs(TAG, "onElemntSelected no stdSensor", stdSensorId);
            return;
        }

        Log2.debugArgs(TAG, "onElemntSelected", stdSensor);

        final String elemntName = stdSensor.getModelName();

        // The query matches on the model name and requires a newly discovered sensor, rather than
        // on the sensor id that was picked.
        final SensorQuery query = new SensorQuery()
                .setName(elemntName)
                .requireNewlyDiscovered();
        final SensorFinderQuery finderQuery = new SensorFinderQuery(elemntName, query);

        final StdSensorProfileManager profileManager = StdSensorProfileManager.getInstance();
        // This is the same value the profile id getters in BoltArgsFragment and
        // BoltProfileActivity return when no id was set.
        final int profileId = 65535;

        profileManager.pairQuery(finderQuery, profileId);

        // The listener is told only after pairQuery has been issued, and it receives the model
        // name rather than the sensor id.
        if (listener != null) {
            listener.onElemntChosen(elemntName);
        }
    }

    // ==============================================================================

    private void refreshList() {
        // The filter here matches the one the pairing query uses: newly discovered, limited to
        // ELEMNT devices.
        final SensorQuery query = new SensorQuery()
                .requireNewlyDiscovered()
                .allowSensorTypes(DeviceConstants.DeviceType.ELEMNT);
        final SafeList<StdSensor> sensors = StdSensorManager.getInstance().getSensorsMatching(query);

        // Sorted by the RSSI ordering, so when onlyClosestElemnt is set the first entry is the one
        // kept.
        sensors.sortKeepDups(new ScanOrdering.RssiComparator());

        final List<BottomSheetOption> options = new ArrayList<>();

        for (StdSensor stdSensor : sensors) {

            // The sensor id is used as the option id, because onOptionSelected passes optionId
            // straight to onElemntSelected as a sensor id.
            options.add(new BottomSheetOption(0, stdSensor.getModelName(), stdSensor.getSensorId()));

            if (onlyClosestElemnt) {
                break;
            }
        }

        // With no matching sensors, an empty option list is set.
        setOptions(options);
    }

    // ===========================================================================================
    // BottomSheetOptionsFragment
    // ===========================================================================================

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log2.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        // Without arguments, onlyClosestElemnt stays false and every sensor is listed.
        if (args != null) {
            onlyClosestElemnt = args.getBoolean("onlyClosestElemnt", false);
        }

        setTitle(getString(R.string.Select) + " ELEMNT");

        setOptionSelectedListener(new OptionSelectedListener() {

            @Override
            public void onOptionSelected(int optionId) {
                onElemntSelected(optionId);
            }
        });
    }

    @Override
    public void onResume() {
        Log2.debug(TAG, "onResume");
        super.onResume();
        refreshList();
    }

    @Override
    public void onStart() {
        Log2.debug(TAG, "onStart");
        super.onStart();

        final Context context = getContext();

        // The same discoveryWakeLock object is passed to startDiscovery here and to stopDiscovery
        // in onStop, so the two calls pair up.
        StdDiscoveryManager.getInstance().startDiscovery(discoveryWakeLock);
        sensorListener.attach(context);
    }

    @Override
    public void onStop() {
        Log2.debug(TAG, "onStop");
        super.onStop();

        StdDiscoveryManager.getInstance().stopDiscovery(discoveryWakeLock);
        sensorListener.detach();
    }

    @NonNull
    @Override
    public String toString() {
        return "BCPairElemntBottomSheetFragment []";
    }

}
