/*
 * Bridges a crux sensor's spindown controls and events to Trainer callers. Start, stop and
 * progress queries pass straight through to the sensor. Spindown-track events arriving through
 * onCruxEvent are mapped to listener callbacks, which are posted through the inherited handler. On
 * completion, a snapshot holding the firmware version and serial number is stored under a lock for
 * getSnapshot and sent to listeners; both strings are gathered from other helpers found through
 * the host. Listeners live in a copy-on-write set that the event path and the add and remove calls
 * share.
 */
package app.crux.helpers;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.api.Capability;
import app.device.api.DeviceInformation;
import app.device.api.SensorInfo;
import app.device.api.Trainer;
import app.device.helper.CharacteristicHelper;
import app.log.Log2;
import app.packet.Packet;
import app.units.Speed;

import com.ralrevio.crux.sensor.CruxSensor;
import com.ralrevio.crux.sensor.CruxSensorEventType;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public class SpindownHelper extends CruxHelperBase implements Trainer {

    /**
     * Lock object and slot for the latest completed result. The event path writes it and
     * getSnapshot reads it, both synchronized on this holder.
     */
    private static class ResultHolder {
        @Nullable
        SpindownResult result;
    }

    /**
     * Trainer snapshot for a finished spindown that carries only the two identity strings. Each
     * numeric reading returns -1 because none is measured here.
     */
    private static class SpindownResult implements Trainer.TrainerSnapshot {

        @Nullable
        final String firmwareVersion;

        @Nullable
        final String serialNumber;

        SpindownResult(@Nullable String firmwareVersion, @Nullable String serialNumber) {
            this.firmwareVersion = firmwareVersion;
            this.serialNumber = serialNumber;
        }

        @Nullable
        @Override
        public String getSerialNumber() {
            return serialNumber;
        }

        @Nullable
        @Override
        public String getFirmwareVersion() {
            return firmwareVersion;
        }

        @Override
        public float getTemperature() {
            return -1;
        }

        @Override
        public int getOffset() {
            return -1;
        }

        @Override
        public float getSpindownTime() {
            return -1;
        }

        @NonNull
        @Override
        public String toString() {
            return "CruxSpindownResult []";
        }
    }

    @NonNull
    private static final String TAG = "CruxSpindownHelper";

    /**
     * Copy-on-write, so delivery iterates a stable snapshot while listeners are added or removed
     * from other threads. Adding the same listener twice keeps one entry.
     */
    @NonNull
    private final CopyOnWriteArraySet<Trainer.TrainerSnapshotListener> listeners = new CopyOnWriteArraySet<>();

    @NonNull
    private final ResultHolder resultHolder = new ResultHolder();

    public SpindownHelper(@NonNull CruxSensor sensor, @NonNull CharacteristicHelper.Host host) {
        super(sensor, host);
        // The capability is registered at construction, so the host can find this helper for
        // spindown before any event arrives.
        registerCapability(Capability.CapabilityType.SpinDown);
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    /**
     * Spindown state comes only through sensor events, so raw packets are dropped.
     */
    @Override
    public void processPacket(@NonNull Packet packet) {
        // Ignore
    }

    @Override
    public boolean sendStopSpinDown() {
        // Returns the sensor's own success flag without notifying listeners.
        return getSensor().spindown_abortSpindown();
    }

    @Override
    public boolean isSpinDownInProgress() {
        return getSensor().spindown_isInProgress();
    }

    @Override
    public boolean sendStartSpinDown() {
        return getSensor().spindown_startSpindown();
    }

    @Nullable
    @Override
    public Speed getCurrentSpeed() {
        // Reads the sensor's spindown target speed in metres per second. Zero is treated as no
        // value: 4.5 gives a Speed of 4.5 m/s, while 0 gives null.
        float mps = getSensor().spindown_getTargetSpeedMps();
        return mps == 0 ? null : Speed.fromMps(mps);
    }

    @Nullable
    @Override
    public Speed getTargetSpeed() {
        // No target speed is exposed, so this always returns null.
        return null;
    }

    @Nullable
    @Override
    public TrainerSnapshot getSnapshot() {
        // Null until the first completion event. After that it holds the most recent result, which
        // only a later completion replaces.
        synchronized (resultHolder) {
            return resultHolder.result;
        }
    }

    @Override
    public void addListener(@NonNull TrainerSnapshotListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(@NonNull TrainerSnapshotListener listener) {
        listeners.remove(listener);
    }

    @SuppressLint("SwitchIntDef")
    @Override
    public void onCruxEvent(int track, int event, @Nullable Object data) {
        // Events on other tracks are ignored.
        if (track == CruxSensorEventType.SPINDOWN) {
            onSpindownEvent(event);
        }
    }

    private void onSpindownEvent(int event) {
        // Event codes 0 to 4 map to started, connection error, timeout, state change and
        // completion. Any other code is dropped silently.
        switch (event) {
            case 0:
                notifySpindownStarted();
                break;
            case 1:
                notifySpindownFailed(TrainerError.CONNECTION_ERROR);
                break;
            case 2:
                notifySpindownFailed(TrainerError.SPIN_DOWN_TIMEOUT);
                break;
            case 3:
                notifySpindownStateChanged();
                break;
            case 4:
                // The identity strings are read at completion time from the host's other helpers.
                // Either is null if that helper is absent or has no value.
                SpindownResult result = new SpindownResult(getFirmwareVersion(),
                        getSerialNumber());
                // The result is stored before the notification is posted, so a listener calling
                // getSnapshot from onSnapshot sees this result or a newer one.
                synchronized (resultHolder) {
                    resultHolder.result = result;
                }
                notifySpindownComplete(result);
                break;
        }
    }

    @Nullable
    private String getFirmwareVersion() {
        // The cast assumes that whatever helper the host returns for FirmwareVersion implements
        // SensorInfo. If there is no helper, the result is null.
        SensorInfo firmwareInfoHr = (SensorInfo) getHost().findHelper(Capability.CapabilityType.FirmwareVersion);
        if (firmwareInfoHr == null) {
            return null;
        }
        String firmwareVersion = firmwareInfoHr.getFirmwareVersion();
        if (firmwareVersion == null) {
            return null;
        }
        return firmwareVersion;
    }

    @Nullable
    private String getSerialNumber() {
        // Same lookup pattern as getFirmwareVersion, but for the DeviceInfo helper's serial
        // number.
        DeviceInformation deviceInfoHr = (DeviceInformation) getHost().findHelper(Capability.CapabilityType.DeviceInfo);
        if (deviceInfoHr == null) {
            return null;
        }
        String serialNumber = deviceInfoHr.getInfo(DeviceInformation.InfoType.SERIAL_NUMBER);
        if (serialNumber == null) {
            return null;
        }
        return serialNumber;
    }

    private void notifySpindownComplete(@NonNull final SpindownResult result) {
        Log2.verbose(TAG, "notifyOnSpindownComplete", result);
        // With no listeners nothing is posted, though the log line is still written.
        if (listeners.isEmpty()) {
            return;
        }
        // Delivery is posted through the inherited handler instead of running on the calling event
        // thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Iterates the set's snapshot taken when the runnable runs, so a listener added
                // after posting but before running still receives the result.
                for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
                    TrainerSnapshotListener listener = (TrainerSnapshotListener) iterator.next();
                    listener.onSnapshot(result);
                }
            }
        });
    }

    private void notifySpindownStarted() {
        Log2.verbose(TAG, "notifyOnSpindownStarted");
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
                    TrainerSnapshotListener listener = (TrainerSnapshotListener) iterator.next();
                    listener.onStarted();
                }
            }
        });
    }

    private void notifySpindownStateChanged() {
        Log2.verbose(TAG, "notifyOnSpindownStateChanged");
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
                    TrainerSnapshotListener listener = (TrainerSnapshotListener) iterator.next();
                    listener.onSpindownStateChanged();
                }
            }
        });
    }

    /**
     * Connection and timeout failures both arrive here and differ only in the TrainerError passed
     * to onError.
     */
    private void notifySpindownFailed(@NonNull final TrainerError error) {
        Log2.verbose(TAG, "notifyOnSpindownFailed", error);
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
                    TrainerSnapshotListener listener = (TrainerSnapshotListener) iterator.next();
                    listener.onError(error);
                }
            }
        });
    }
}
