/*
 * Relays instant, delta and rate-accum packets from a CruxSensor to TrackListeners unchanged. It
 * also forwards resolver, workout-state and sensor-config calls straight to the sensor.
 * processPacket picks the listener callback by packet type code. Each notify method posts one
 * Runnable through handler that passes the same packet object to every registered listener. The
 * CruxCapability is registered on connect, or whenever enable is called.
 */
package app.crux.helpers;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;

import app.device.api.Capability.CapabilityType;
import app.device.api.TrackControl;
import app.device.api.TrackControl.DefnResolver;
import app.device.api.TrackControl.TrackListener;
import app.device.api.TrackControl.TrackSample;
import app.device.api.TrackControl.TrackSampleValue;
import app.device.api.TrackControl.TrackValue;
import app.device.helper.CharacteristicHelper;
import app.log.Log2;
import app.packet.Packet;
import com.app.device.packet.crux.RateAccumPacket;

import com.ralrevio.crux.sensor.CruxSensor;

import java.util.concurrent.CopyOnWriteArraySet;

public class CapabilityHelper extends CruxHelperBase implements TrackControl {

    @NonNull
    private static final String TAG = "CruxCapabilityHelper";

    @NonNull
    private final CopyOnWriteArraySet<TrackListener> listeners = new CopyOnWriteArraySet<>();

    public CapabilityHelper(@NonNull CruxSensor cruxSensor,
                            @NonNull CharacteristicHelper.Host host) {
        super(cruxSensor, host);
    }

    // -------------------------------------------------------------------------------------------------
    // CruxHelperBase overrides
    // -------------------------------------------------------------------------------------------------

    @Override
    protected void onConnected() {
        super.onConnected();
        registerCapability(CapabilityType.CruxCapability);
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    @Override
    @SuppressLint("SwitchIntDef")
    public void processPacket(@NonNull Packet e) {
        // The packet object itself is cast to the listener-facing type. Type 284 must be a
        // TrackValue, 283 a TrackSample and 320 a RateAccumPacket, or the cast throws. Any other
        // type is dropped.
        switch (e.getType()) {
            case 284: // delta packet
                notifyDeltaData((TrackValue) e);
                break;
            case 283: // instant packet
                notifyInstantData((TrackSample) e);
                break;
            case 320: // rate accum packet
                notifyRateAccumData((RateAccumPacket) e);
                break;
        }
    }

    // -------------------------------------------------------------------------------------------------
    // NOTIFY LISTENERS
    // -------------------------------------------------------------------------------------------------

    @androidx.annotation.AnyThread
    private void notifyInstantData(@NonNull final TrackSample data) {
        Log2.verbose(TAG, "notifyCruxInstantData", data);

        // With no listeners the packet is only logged, and nothing is queued on handler.
        if (listeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (TrackListener listener : listeners)
                    listener.onInstantData(data);
            }
        });
    }

    @androidx.annotation.AnyThread
    private void notifyDeltaData(@NonNull final TrackValue data) {
        Log2.verbose(TAG, "notifyCruxDeltaData", data);
        if (listeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (TrackListener listener : listeners)
                    listener.onValue(data);
            }
        });
    }

    @androidx.annotation.AnyThread
    private void notifyRateAccumData(@NonNull final TrackSampleValue data) {
        Log2.verbose(TAG, "notifyCruxRateAccumData", data);
        if (listeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (TrackListener listener : listeners) {
                    listener.onSample(data);
                }
            }
        });
    }

    // -------------------------------------------------------------------------------------------------
    // TrackControl
    // -------------------------------------------------------------------------------------------------

    @Override
    public void addListener(@NonNull TrackListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(@NonNull TrackListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void setResolver(@NonNull DefnResolver callback) {
        // The resolver is handed to the sensor and not stored in this helper.
        getSensor().setCruxCapabilityCallback(callback);
    }

    @Override
    @SuppressLint("SwitchIntDef")
    public void onWorkoutStateChanged(int oldState, int newState, int event) {
        // Pure pass-through; the helper keeps no workout state of its own.
        getSensor().onWorkoutStateChanged(oldState, newState, event);
    }

    public void enable() {
        // Runs the same steps as onConnected: the base hook followed by capability registration.
        super.onConnected();
        registerCapability(CapabilityType.CruxCapability);
    }

    @Override
    public void onSensorCfgChanged(int sensorCfg) {
        getSensor().onSensorCfgChanged(sensorCfg);
    }

    @NonNull
    @Override
    public String toString() {
        return "CruxCapabilityHelper []";
    }

}
