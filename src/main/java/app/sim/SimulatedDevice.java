/*
 * Base for simulated devices. A poller started in the constructor runs the subclass's onTick on
 * every run. When the elapsed value is a multiple of 1000, it also runs onSecond and emits a
 * battery packet from a linear curve. connect registers the battery and connection helpers and
 * steps the state to CONNECTED, and disconnect stops the poller and steps it to DISCONNECTED.
 * ConnectionHost is the object the helpers use to query the connection, find other helpers and
 * send raw data, which is routed to onRawData.
 */
package app.sim;

import android.content.Context;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;

import app.device.api.Capability;
import app.device.helper.BatteryHelper;
import app.device.helper.ConnectionHelper;
import app.device.helper.MessageHelper;
import app.env.NamedHandler;
import app.env.RunnablePoller;
import app.log.Log2;
import app.mocklocation.curve.Curve;
import app.mocklocation.curve.LinearCurve;
import app.sensor.model.ConnectionParams;
import app.sensor.model.DeviceType;
import app.units.TimeInstant;
import app.units.TimePeriod;
import battery.status.BatteryLevelPacket;
import battery.status.BatteryPercentPacket;
import app.sensors.connector.device.driver.BaseDevice;
import hardware.connector.DeviceStatus;

/** Template class for simulated devices. */
public abstract class SimulatedDevice extends BaseDevice {

    @NonNull
    private static final String TAG = "SIMDevice";

    @NonNull
    protected final ConnectionHost host = new ConnectionHost();

    @NonNull
    private final NamedHandler handler = NamedHandler.createOnMainLooper(TAG);

    @NonNull
    private final Curve curve = new LinearCurve(0, 100, 60000, 2);

    /**
     * Taken at construction, so the battery curve is sampled at the time since the device was
     * created, not since connect.
     */
    private final long startTime = TimePeriod.upTimeMs();

    @NonNull
    private final RunnablePoller dataScheduler = RunnablePoller.create(100, TAG + ".Data", new Runnable() {
        @Override
        public void run() {
            final long timeMs = TimeInstant.currentMillis();
            final long upTimeMs = TimePeriod.upTimeMs();
            final long tick = dataScheduler.getElapsed();
            final long simTime = TimePeriod.msSince(startTime);

            // onSecond fires only when the elapsed value is an exact multiple of 1000, with second
            // equal to tick / 1000, for example 3 for a tick of 3000. Runs that land between
            // multiples never trigger it.
            if (tick % 1000 == 0) {
                SimulatedDevice.this.onSecond(timeMs, upTimeMs, tick / 1000);
                emitPacket(simTime);
            }

            // Runs on every poll, after onSecond when both fall on the same run.
            SimulatedDevice.this.onTick(timeMs, upTimeMs, tick);
        }
    });

    @NonNull
    private DeviceStatus.ConnectionState connectionState = DeviceStatus.ConnectionState.DISCONNECTED;

    @NonNull
    private final BatteryHelper packetSender = new BatteryHelper(host);

    @NonNull
    @Override
    public ConnectionHost getSensorSource() {
        return host;
    }

    protected abstract void onTick(long timeMs, long upTimeMs, long tick);

    protected abstract void onSecond(long timeMs, long upTimeMs, long second);

    protected boolean onRawData(@NonNull Object service_or_char, @NonNull byte[] bytes) {
        return false;
    }

    protected boolean isConnected() {
        return connectionState.isConnected();
    }

    private void updateState(@NonNull final DeviceStatus.ConnectionState state) {
        // Setting the current state again changes nothing and posts no notification.
        if (state == connectionState) return;
        connectionState = state;
        // The field is updated at once, but the notification is posted to the main looper and so
        // runs later on that thread, after any state change already queued.
        handler.post(new Runnable() {
            @Override
            public void run() {
                SimulatedDevice.this.onConnectionStateChanged(state);
            }
        });
    }

    protected class ConnectionHost implements MessageHelper.MessageSender, ConnectionHelper.ConnectionConfig {

        @Override
        public boolean isHostScanning() {
            return false;
        }

        @Override
        public void onCapabilityRegistered(@NonNull Capability.CapabilityType capabilityType) {
            getListener().onCapabilityChanged(SimulatedDevice.this, capabilityType);
        }

        @NonNull
        @Override
        public DeviceType getConnection() {
            return SimulatedDevice.this.getConnection();
        }

        @Override
        public int getMtu() {
            return 0;
        }

        @Override
        public boolean send(@NonNull Object service_or_char, @NonNull byte[] bytes) {
            // Raw writes from helpers end up in onRawData, which by default returns false unless a
            // subclass overrides it.
            return SimulatedDevice.this.onRawData(service_or_char, bytes);
        }

        @Override
        public boolean isConnected() {
            return SimulatedDevice.this.isConnected();
        }

        @Override
        public Capability findHelper(@NonNull Capability.CapabilityType capabilityType) {
            return SimulatedDevice.this.findHelper(capabilityType);
        }

    }

    public SimulatedDevice(@NonNull Context context,
                           @NonNull ConnectionParams deviceParams,
                           @NonNull DeviceListener listener) {
        super(context, deviceParams, listener);
        // Polling begins at construction, so onTick and onSecond run while the device is still
        // disconnected, and subclasses must cope with helpers that connect has not yet created.
        dataScheduler.start();
    }

    @Override
    @CallSuper
    public void connect() {
        // Subclasses call this first, as @CallSuper requires, and then register their own helpers.
        registerHelper(packetSender);
        ConnectionHelper connectionHelper = new ConnectionHelper(host);
        registerHelper(connectionHelper);
        connectionHelper.refreshConnection();
        updateState(DeviceStatus.ConnectionState.CONNECTING);
        // Each call is a real change, so two notifications are posted in order: CONNECTING, then
        // CONNECTED.
        updateState(DeviceStatus.ConnectionState.CONNECTED);
    }

    @NonNull
    @Override
    public DeviceStatus.ConnectionState getConnectionState() {
        return connectionState;
    }

    @Override
    public void disconnect() {
        // The poller is stopped before the state changes, so no tick produces data once
        // disconnecting has started.
        dataScheduler.stop();
        updateState(DeviceStatus.ConnectionState.DISCONNECTING);
        updateState(DeviceStatus.ConnectionState.DISCONNECTED);
    }

    private void emitPacket(long elapsed) {
        double val = curve.valueAt(elapsed);

        DeviceType deviceType = getConnection();

        // Gear-selection and Di2 devices receive their battery value as a percent packet, and all
        // other device types receive a level packet. In both cases the curve value is truncated by
        // the int cast.
        if ((deviceType == DeviceType.GENERIC_GEAR_SELECTION) ||
                (deviceType == DeviceType.SHIMANO_DI2)) {
            BatteryPercentPacket packet = new BatteryPercentPacket((int) val);
            Log2.v(TAG, "SIMULATING", packet);
            packetSender.processPacket(packet);
        } else {
            BatteryLevelPacket packet = new BatteryLevelPacket((int) val);
            Log2.v(TAG, "SIMULATING", packet);
            packetSender.processPacket(packet);
        }
    }

    @Override
    public int getConnectedValue() {
        return -55;
    }

    @Override
    public String getDisplayName() {
        return getParams().getDeviceName();
    }

}
