/*
 * Runs a manual zero calibration on the sensor and reports its torque offset. isAvailable sends
 * the start command, and the outcome returns later as a MANUAL_ZERO event. onCruxEvent turns that
 * event into a stored snapshot, or null on failure, and passes it to listeners on the host
 * handler. getSnapshot reads the stored result under the state lock.
 */
package app.crux.helpers;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.device.api.Capability.CapabilityType;
import app.device.api.ValueSource;
import app.device.api.ValueSource.ValueSnapshot;
import app.packet.Packet;

import com.ralrevio.crux.sensor.CruxSensor;
import com.ralrevio.crux.sensor.CruxSensorEventType;

import java.util.concurrent.CopyOnWriteArraySet;

public class ManualZeroCalibrationHelper extends CruxHelperBase implements ValueSource {

    @NonNull
    private static final String TAG = "CruxManualZeroCalibrationHelper";

    @NonNull
    private final CopyOnWriteArraySet<ValueListener> listeners;

    /**
     * Also the lock for reads and writes of result.
     */
    private final ManualZeroCalibrationState state;

    public ManualZeroCalibrationHelper(@NonNull CruxSensor cruxSensor, @NonNull Host host) {
        super(cruxSensor, host);
        listeners = new CopyOnWriteArraySet<>();
        state = new ManualZeroCalibrationState();
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    @Override
    protected void onConnected() {
        super.onConnected();
        registerCapability(CapabilityType.ManualZeroCalibration);
    }

    @Override
    public boolean isAvailable() {
        // Calling this sends the start command each time and returns the sensor call's boolean;
        // the calibration result is not available until the MANUAL_ZERO event arrives.
        Log2.verbose(TAG, "sendStartManualZeroCalibration");
        return getSensor().manualzero_sendStartManualZeroCalibration(null);
    }

    @Override
    public void addListener(@NonNull ValueListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(@NonNull ValueListener listener) {
        listeners.remove(listener);
    }

    @Nullable
    @Override
    public ValueSnapshot getSnapshot() {
        synchronized (state) {
            // Null before any calibration event and after a failed one, since a failure overwrites
            // an earlier success.
            return state.result;
        }
    }

    /**
     * Left empty: calibration results arrive only through onCruxEvent.
     */
    @Override
    public void processPacket(@NonNull Packet pkt) {
        // NA
    }

    @SuppressLint("SwitchIntDef")

    @Override
    public void onCruxEvent(int eventGroup, int eventCode, @Nullable Object obj) {
        if (eventGroup != CruxSensorEventType.MANUAL_ZERO) {
            return; // not for us
        }

        // The offset is read for every MANUAL_ZERO event but used only when eventCode is 0.
        int torqueOffset = getSensor().manualzero_getManualZeroCalibrationResult();
        // Any nonzero eventCode counts as failure: code 0 with offset 42 stores a result whose
        // value A is 42, while code 3 stores null.
        ManualZeroCalibrationResult result = (eventCode == 0) ? new ManualZeroCalibrationResult(torqueOffset) : null;

        synchronized (state) {
            state.result = result;
        }

        // Listeners get success with the snapshot, or false with null.
        if (result != null) {
            notifyCalibrationResult(true, result);
        } else {
            notifyCalibrationResult(false, null);
        }
    }

    private void notifyCalibrationResult(final boolean success, @Nullable final ValueSnapshot result) {
        Log2.debug(TAG, "notifyManualZeroCalibrationResult", success, result);

        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ValueListener feature : listeners) {
                    feature.onSnapshot(success, result);
                }
            }
        });
    }

    private static class ManualZeroCalibrationState {

        @Nullable
        ValueSnapshot result;

    }

    /**
     * Only value A carries data; B and C are fixed at -1.
     */
    private static class ManualZeroCalibrationResult implements ValueSnapshot {

        private final int torqueOffset;

        public ManualZeroCalibrationResult(int torqueOffset) {
            this.torqueOffset = torqueOffset;
        }

        @Override
        public int getValueA() {
            return torqueOffset;
        }

        @Override
        public int getValueB() {
            return -1;
        }

        @Override
        public int getValueC() {
            return -1;
        }

        @NonNull
        @Override
        public String toString() {
            return "MyManualZeroCalibrationResult [torqueOffset=" + torqueOffset + "]";
        }

    }

}
