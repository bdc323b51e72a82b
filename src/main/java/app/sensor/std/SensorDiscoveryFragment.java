/*
 * Shows sensors while discovery runs in the foreground. onStart starts discovery with a delay
 * provider that returns null and attaches two receivers to the host activity. onStop stops
 * discovery with the same provider and detaches both receivers. Every sensor event (availability,
 * request, connection state, merge) calls reloadSensors, which rebuilds the discovered list from
 * the sensor manager and updates the list state. Changes in discovery state are only logged.
 */
package app.sensor.std;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.PrefixLogger;
import app.util2.SafeList;
import hardware.connector.DeviceStatus;

import com.ralrevio.support.managers.StdListFragment;
import com.ralrevio.support.view.StdRecyclerView;

public class SensorDiscoveryFragment extends StdListFragment {

    private static final String TAG = "StdSensorDiscoveryFragment";

    @NonNull
    private final static DelayProvider nullTimeout = new DelayProvider() {
        @Override
        @Nullable
        public Long getDelaySeconds() {
            return null;
        }
    };

    private static final PrefixLogger log = new PrefixLogger(TAG);

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    public static Fragment newInstance() {
        return new SensorDiscoveryFragment();
    }

    @NonNull
    private final SafeList<StdSensor> discovered = new SafeList<>();

    /**
     * Clearing before adding makes the list mirror the manager's full current set on each event
     * instead of accumulating repeats.
     */
    private void reloadSensors() {
        discovered.clear();

        StdSensorManager s = StdSensorManager.getInstance();
        discovered.addAll(s.getSensors());

        updateListState();
    }

    @NonNull
    private final StdDiscoveryManager.DiscoveryBroadcastReceiver discoveryReceiver = new StdDiscoveryManager.DiscoveryBroadcastReceiver() {

        @Override
        protected void onDiscoveringChanged(boolean isDiscovering) {
            log.info("<< StdDiscoveryManager onDiscoveryStateChanged");
        }

    };

    /**
     * Any of the four sensor events reloads the whole list rather than patching the one sensor id
     * reported.
     */
    @NonNull
    private final StdSensor.StdSensorReceiver sensorListener = new StdSensor.StdSensorReceiver() {

        @Override
        protected void onAvailabilityChanged(int sensorId, boolean isAvailable) {
            log.info("<< StdSensor onAvailabilityChanged", sensorId, isAvailable);
            reloadSensors();
        }

        @Override
        protected void onRequestedChanged(int sensorId, boolean isRequested) {
            log.info("<< StdSensor onRequestedStateChanged", sensorId, isRequested);
            reloadSensors();
        }

        @Override
        protected void onConnectionStateChanged(int sensorId, @NonNull DeviceStatus.ConnectionState connectionState) {
            log.info("<< StdSensor onConnectionStateChanged", sensorId, connectionState);
            reloadSensors();
        }

        @Override
        protected void onMerged(int sensorId) {
            log.info("<< StdSensor onMerged", sensorId);
            reloadSensors();
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        // Discovery starts before the receivers attach, so events raised by the start itself may
        // arrive before anyone is listening.
        StdDiscoveryManager d = StdDiscoveryManager.getInstance();
        d.startDiscovery(nullTimeout);

        Activity activity = getHostActivity();
        discoveryReceiver.attach(activity);
        sensorListener.attach(activity);

    }

    @Override
    public void onStop() {
        super.onStop();

        // Stopping mirrors onStart: the same nullTimeout instance is passed, then both receivers
        // are detached from the activity they were attached to.
        StdDiscoveryManager d = StdDiscoveryManager.getInstance();
        d.stopDiscovery(nullTimeout);

        discoveryReceiver.detach();
        sensorListener.detach();

    }

    @Override
    protected int getItemCount() {
        return 0;
    }

    @Override
    @NonNull
    protected StdRecyclerView.ItemHolder createViewHolder(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    protected void bindViewHolder(@NonNull StdRecyclerView.ItemHolder itemHolder, int position) {

    }

}
