/*
 * Bridges the sensor's MOXY events and commands to SerialControl listeners. The outgoing calls
 * setUtcTime and handleWorkoutEventChanged go straight to the sensor. onCruxEvent maps each
 * incoming MOXY event to a listener callback that is posted on the host handler. No packets are
 * handled, and the Moxy capability is registered on connect.
 */
package app.crux.helpers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.device.api.Capability.CapabilityType;
import app.device.api.SerialControl;
import app.packet.Packet;

import com.ralrevio.crux.sensor.CruxSensor;
import com.ralrevio.crux.sensor.CruxSensorEventType;
import com.ralrevio.crux.sensor.CruxSensorMoxyEventType;

import java.util.concurrent.CopyOnWriteArraySet;

public class MoxyHelper extends CruxHelperBase implements SerialControl {

    @NonNull
    private static final String TAG = "CruxMoxyHelper";

    @NonNull
    private final CopyOnWriteArraySet<SerialListener> listeners;

    public MoxyHelper(@NonNull CruxSensor cruxSensor, @NonNull Host host) {
        super(cruxSensor, host);
        listeners = new CopyOnWriteArraySet<SerialListener>();
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    @Override
    protected void onConnected() {
        super.onConnected();
        // Registered on every connect, not on the first event.
        registerCapability(CapabilityType.Moxy);
    }

    @Override
    public void addListener(@NonNull SerialListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(@NonNull SerialListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void setUtcTime() {
        // Forwards directly to the sensor with no local state and no listener notification.
        getSensor().moxy_setUtcTime();
    }

    @Override
    public void handleWorkoutEventChanged(int workoutEvent) {
        // The workout event code is passed through unchanged; no range is checked here.
        getSensor().moxy_handleWorkoutEventChanged(workoutEvent);
    }

    /**
     * Left empty: this helper receives data only through onCruxEvent.
     */
    @Override
    public void processPacket(@NonNull Packet pkt) {
    }

    @Override
    public void onCruxEvent(int eventGroup, int eventCode, @Nullable Object obj) {
        // The event object is never read; only the group and code matter.
        if (eventGroup != CruxSensorEventType.MOXY) {
            return; // not for us
        }

        // Code 0 (UTC time required) maps to onUtcTimeRequired and code 1 (ambient light error) to
        // onAmbientLightError; other codes are ignored.
        switch (eventCode) {
            case CruxSensorMoxyEventType.UTC_TIME_REQUIRED:
                notifyUtcTimeRequired();
                break;

            case CruxSensorMoxyEventType.AMBIENT_LIGHT_TOO_HIGH_ERROR:
                notifyAmbientLightError();
                break;
        }
    }

    private void notifyAmbientLightError() {
        Log2.verbose(TAG, "notifyAmbientLightError");

        // Nothing is posted when no listener is registered; otherwise each listener is called on
        // the host handler, not the calling thread.
        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (SerialListener listener : listeners) {
                    listener.onAmbientLightError();
                }
            }
        });
    }

    private void notifyUtcTimeRequired() {
        Log2.verbose(TAG, "notifyUtcTimeRequired");

        // Same posting pattern as notifyAmbientLightError.
        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (SerialListener listener : listeners) {
                    // onUtcTimeRequired here means the sensor wants the UTC time, which setUtcTime() sends.
                    listener.onUtcTimeRequired();
                }
            }
        });
    }

}
