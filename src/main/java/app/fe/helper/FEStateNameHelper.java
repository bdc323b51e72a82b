package app.fe.helper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.api.Capability;
import app.device.api.TimestampedValue;
import app.device.helper.ControlPointCommandHelper;
import app.device.machine.DeviceInfoControl;
import app.log.Log2;
import app.packet.Packet;
import workout.packets.GcStateNamePacket;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The Class FEStateNameHelper provides a specialized helper class to wrap
 * a control point characteristic for the Fitness Equipment State Name. It
 * provides methods for synchronous retrieval of the latest value
 * and updates for new values.
 */
public class FEStateNameHelper extends ControlPointCommandHelper implements DeviceInfoControl {
    /** the logging tag */
    @NonNull
    private static final String TAG = "FEStateNameHelper";

    /**
     * A holder for the latest {@link DeviceInfo}
     *
     */
    private static class StateNameHolder {
        /** the latest state name data */
        DeviceInfo state;
    }

    /**
     * The FE state name value.
     */
    private static class StateNameValue extends TimestampedValue implements DeviceInfo {
        @NonNull
        private final String name;

        /**
         * Instantiates a new FE state name data.
         * @param timeMs   the time of the reading
         * @param modelCode the raw value
         */
        public StateNameValue(long timeMs, @Nullable final String modelCode) {
            super(timeMs);
            // A null name is stored as an empty string, so getDeviceName never returns null.
            this.name = modelCode == null ? "" : modelCode;
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * app.device.machine.DeviceInfoControl.DeviceInfo#getDeviceName()
         */
        @Override
        @NonNull
        public String getDeviceName() {
            return this.name;
        }

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Object#toString()
         */
        @Override
        @NonNull
        public String toString() {
            return "FEStateNameData [" + this.name + "]";
        }
    }

    /** the FE state name characteristic id */
    private static final int FE_STATE_NAME_ID = 57376;

    /** the holder for our latest value */
    @NonNull private final StateNameHolder holder = new StateNameHolder();
    /** the registered callbacks */
    @NonNull private final CopyOnWriteArraySet<DeviceInfoListener> callbacks = new CopyOnWriteArraySet<>();

    /**
     * Instantiates a new FE state name helper.
     *
     * @param owner the helper's owner
     */
    public FEStateNameHelper(@NonNull final ControlPointProvider owner) {
        // The same id is used for the read command in isReady, so both refer to one
        // characteristic.
        super(owner, FE_STATE_NAME_ID);
    }

    /**
     * Notifies that new FE state name data has been received.
     *
     * @param info the FE state name data
     */
    private void notifyListeners(@NonNull final DeviceInfo info) {
        Log2.verbose(TAG, "notifyFEStateNameData", info);
        // Nothing is posted when no listener is registered. A listener added after this check
        // misses this value but can still read it through getInfo.
        if (this.callbacks.isEmpty()) { return; }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // CopyOnWriteArraySet iterates over a snapshot, so listeners added or removed
                // while this loop runs do not change this pass.
                for (final DeviceInfoListener listener : FEStateNameHelper.this.callbacks) {
                    listener.onInfoChanged(info);
                }
            }
        });
    }

    /**
     * Handle an {@link GcStateNamePacket}.
     * @param fp the packet
     */
    private void handleStateName(@NonNull final GcStateNamePacket fp) {
        // notification for FE state name characteristic
        synchronized (this.holder) {
            // A fresh value is built for every packet, so a listener still holding an earlier info
            // keeps its own name and time.
            StateNameValue tv = new StateNameValue(fp.getTimeMs(), fp.getStateName());
            this.holder.state = tv;
            // The update and the notification happen under one lock, so packets handled
            // concurrently post their notifications in the same order as they update the holder.
            this.notifyListeners(this.holder.state);
            // The capability is registered only once a state name packet has arrived, and again on
            // every later packet.
            registerCapability(Capability.CapabilityType.FEStateName);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * app.device.machine.DeviceInfoControl#getInfo()
     */
    @Override
    public DeviceInfo getInfo() {
        synchronized (this.holder) {
            // Null until the first state name packet has been handled.
            return this.holder.state;
        }
    }

    /*
    * 获取BLE的State Name
    * */
    @Override
    public boolean isReady() {
        Log2.info(TAG, "sendReadFEStateName");
        // The result only tells whether the read command succeeded. It does not mean a name has
        // arrived, and getInfo is unchanged until a packet is handled.
        return sendReadCommand(FE_STATE_NAME_ID).isSuccess();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * app.device.helper.ControlPointCommandHelper#clearListeners()
     */
    @Override
    protected void clearListeners() {
        this.callbacks.clear();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * app.device.machine.DeviceInfoControl#removeListener(app.device.machine.
     * DeviceInfoControl.DeviceInfoListener)
     */
    @Override
    public void removeListener(@NonNull final DeviceInfoListener listener) {
        // Removing a listener that was never added does nothing.
        this.callbacks.remove(listener);
    }

    /**解码*/
    @Override
    public void processPacket(@NonNull final Packet packet) {

        // 176 is the state name packet type
        if (packet.isType(176)) {
            // The cast requires every packet of type 176 to be a GcStateNamePacket. Any other
            // class throws ClassCastException here.
            this.handleStateName((GcStateNamePacket) packet);

        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * app.device.machine.DeviceInfoControl#addListener(app.device.machine.
     * DeviceInfoControl.DeviceInfoListener)
     */
    @Override
    public void addListener(@NonNull final DeviceInfoListener listener) {
        // CopyOnWriteArraySet ignores duplicates, so adding the same listener twice still gives
        // one callback per value.
        this.callbacks.add(listener);
    }
}
