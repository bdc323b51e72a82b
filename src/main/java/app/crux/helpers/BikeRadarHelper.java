/*
 * Exposes a bike radar as a RadarSensor by turning CruxSensor radar callbacks into listener
 * notifications and a cached list of threat targets. onCruxEvent is the entry point. Depending on
 * the event state, it signals a device-state change, re-reads the status value, or polls the
 * sensor's target slots. The polled targets live in a RadarTargetHolder that also serves as the
 * lock, so the event path and getTargets always see a whole list. Listener callbacks are posted
 * through the base class's handler instead of being invoked inline, and packet input is ignored.
 */
package app.crux.helpers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.api.Capability.CapabilityType;
import app.device.api.RadarSensor;
import app.device.api.RadarSensor.RadarListener;
import app.device.helper.CharacteristicHelper;
import app.log.Log2;
import app.packet.Packet;
import app.util2.SafeList;

import com.ralrevio.crux.data_types.CruxBikeRadarTarget;
import com.ralrevio.crux.sensor.CruxSensor;
import com.ralrevio.crux.sensor.CruxSensorEventType;

import java.util.concurrent.CopyOnWriteArraySet;

public class BikeRadarHelper extends CruxHelperBase implements RadarSensor {

    @NonNull
    private static final String TAG = "CruxBikeRadarHelper";

    @NonNull
    private final CopyOnWriteArraySet<RadarListener> listeners = new CopyOnWriteArraySet<>();

    @NonNull
    private final RadarTargetHolder targets = new RadarTargetHolder();

    public BikeRadarHelper(@NonNull CruxSensor cruxSensor,
                           @NonNull CharacteristicHelper.Host host) {
        super(cruxSensor, host);

    }

    // -------------------------------------------------------------------------------------------------
    // CruxHelperBase overrides
    // -------------------------------------------------------------------------------------------------

    @Override
    protected void onConnected() {
        super.onConnected();
        // The radar capability is announced as soon as the connection is up, instead of waiting
        // for the first data event.
        registerCapability(CapabilityType.BikeRadar);
    }

    @Override
    protected void clearListeners() {
        // Only listeners are dropped; the cached target list is kept.
        listeners.clear();
    }

    /**
     * Packets are ignored; radar data arrives only through onCruxEvent.
     */
    @Override
    public void processPacket(@NonNull Packet e) {
    }

    @Override
    public void onCruxEvent(int callbackType, int state, @Nullable Object data) {
        // Callback types other than RADAR, and RADAR states other than 0, 1 and 2, are ignored.
        switch (callbackType) {
            case CruxSensorEventType.RADAR: // bike radar callbacks
                switch (state) {
                    // State 1 only forwards a device-state change; no sensor values are read.
                    case 1:
                        notifyDeviceStateChanged();
                        break;
                    case 2:
                        handleStateChanged();
                        break;
                    case 0:
                        handleTargetStateChanged();
                        break;
                }
                break;
        }
    }

    // -------------------------------------------------------------------------------------------------
    // EVENT HANDLING
    // -------------------------------------------------------------------------------------------------

    private void handleStateChanged() {
        // The error-state notification goes out before the status is read, so it is sent even when
        // the status matches none of the cases below.
        notifyErrorStateChanged();
        // Status 1 or 2 empties the cached targets, status 0 re-polls them, and any other value
        // leaves them as they are. Example: status 2 with three cached targets clears them and
        // sends one target notification.
        final int deviceState = getStatus();
        switch (deviceState) {
            case 1:
            case 2:
                synchronized (targets) {
                    // The emptiness check avoids a target notification when nothing was cached.
                    // For example, status 2 with an empty list sends only the error-state
                    // notification.
                    if (targets.targets.isNotEmpty()) {
                        targets.targets.clear();
                        notifyTargetStateChanged();
                    }
                }
                break;
            case 0:
                handleTargetStateChanged();
                break;
        }
    }

    private void handleTargetStateChanged() {
        // Built outside the lock so the sensor is polled without holding targets. The lock is held
        // only for the swap below.
        final SafeList<CruxBikeRadarTarget> tmp = new SafeList<>();
        CruxSensor cruxSensor = getSensor();
        // Slots 0 through 7 are read, null slots are skipped, and only threat levels 1 and 2 are
        // kept. Example: slot 0 at level 1, slot 3 at level 0 and slot 5 at level 2 give a list of
        // the slot 0 and slot 5 targets, in slot order.
        for (int i = 0; i < 8; i++) {
            final CruxBikeRadarTarget target = cruxSensor.radar_getBikeRadarTarget(i);
            if (target != null) {
                switch (target.getThreatLevel()) {
                    case 1:
                    case 2:
                        tmp.add(target);
                        Log2.verbose(TAG, "handleTargetStateChanged", i, target);
                        break;
                }
            }
        }

        synchronized (targets) {
            // Clear and addAll run under one lock, so getTargets never copies a half-filled list.
            targets.targets.clear();
            targets.targets.addAll(tmp);
        }
        // Sent on every poll, even when the new list equals the old one.
        notifyTargetStateChanged();
    }

    // -------------------------------------------------------------------------------------------------
    // NOTIFY LISTENERS
    // -------------------------------------------------------------------------------------------------

    private void notifyDeviceStateChanged() {
        Log2.verbose(TAG, "notifyDeviceStateChanged");
        // When the set is empty nothing is posted. Otherwise the Runnable reads the set when it
        // runs, so it reaches whoever is registered at that moment, not at notify time.
        if (listeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (RadarListener listener : listeners) {
                    listener.onDeviceStateChanged();
                }
            }
        });
    }

    private void notifyErrorStateChanged() {
        Log2.verbose(TAG, "notifyErrorStateChanged");
        if (listeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (RadarListener listener : listeners) {
                    listener.onErrorStateChanged();
                }
            }
        });
    }

    private void notifyTargetStateChanged() {
        Log2.verbose(TAG, "notifyTargetStateChanged");
        if (listeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (RadarListener listener : listeners) {
                    listener.onTargetStateChanged();
                }
            }
        });
    }

    // -------------------------------------------------------------------------------------------------
    // RadarControl
    // -------------------------------------------------------------------------------------------------

    @Override
    public void addListener(@NonNull RadarListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(@NonNull RadarListener listener) {
        listeners.remove(listener);
    }

    @Override
    public int getStatus() {
        // This getter and the two below query the sensor live on each call; nothing is cached.
        // handleStateChanged switches on the value returned here.
        return getSensor().getValueInt(CruxSensor.CruxSensorGetValueId.RADAR_ERROR_CODE);
    }

    @Override
    public int getMode() {
        return getSensor().getValueInt(CruxSensor.CruxSensorGetValueId.RADAR_ERROR_LEVEL);
    }

    @Override
    public int getThreshold() {
        return getSensor().getValueInt(CruxSensor.CruxSensorGetValueId.RADAR_DEVICE_STATE);
    }

    @NonNull
    @Override
    public SafeList<CruxBikeRadarTarget> getTargets() {
        synchronized (targets) {
            // Returns a copy made under the lock, so callers can keep or iterate it while the
            // event path replaces the cached contents.
            return new SafeList<>(targets.targets);
        }
    }

    @Override
    public void registerWakeLock(@NonNull String wakeId) {
        Log2.verbose(TAG, "registerWakeLock", wakeId);
        // Wake-lock ids are passed straight to the sensor; this helper keeps no count or record of
        // them.
        getSensor().radar_registerWakeLock(wakeId);
    }

    @Override
    public void deregisterWakeLock(@NonNull String wakeId) {
        Log2.verbose(TAG, "deregisterWakeLock", wakeId);
        getSensor().radar_deregisterWakeLock(wakeId);
    }

    @Override
    public void requestShutdown() {
        getSensor().radar_requestShutdown();
    }

    // -------------------------------------------------------------------------------------------------
    // POJOs
    // -------------------------------------------------------------------------------------------------

    private static class RadarTargetHolder {

        /**
         * Final and created once. The list is cleared and refilled in place, never replaced.
         */
        @NonNull
        final SafeList<CruxBikeRadarTarget> targets;

        RadarTargetHolder() {
            this.targets = new SafeList<>();
        }
    }
}
