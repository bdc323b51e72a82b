package app.sensors.connector.device.driver;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.CallSuper;
import androidx.annotation.WorkerThread;

import hardware.connector.DeviceConstants.Transport;
import hardware.connector.DeviceStatus.BtleError;
import hardware.connector.DeviceStatus.ConnectionState;
import app.device.api.Capability;
import app.device.api.Capability.CapabilityType;
import app.device.helper.CharacteristicHelper;
import app.crux.helpers.BikeSensorHelper;
import app.crux.helpers.CrankRevsHelper;
import app.crux.helpers.GearSelectionHelper;
import app.crux.helpers.HeartrateHelper;
import app.crux.helpers.WheelRevsHelper;
import app.sensor.model.ConnectionParams;
import app.sensor.model.DeviceType;
import app.discovery.DiscoveryCallback;
import app.discovery.DiscoveryResult;
import app.packet.Packet;
import com.app.device.packet.crux.InstantPacket;
import com.app.device.packet.crux.RateAccumPacket;
import app.log.Log2;

import com.ralrevio.crux.sensor.CruxSensor;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A base device class providing the skeleton for a device connection.
 */
public abstract class BaseDevice {

    /**
     * The DeviceListener interface defines the callback events supported by a base device.
     */
    public interface DeviceListener {

        void onStateChanged(@NonNull BaseDevice baseDevice, @NonNull ConnectionState state);

        void onCapabilityChanged(BaseDevice baseDevice,
                @NonNull CapabilityType capabilityType);

        void onMessage(@NonNull BaseDevice baseDevice, @NonNull String type, @NonNull String message);

        void onEvent(@NonNull DiscoveryCallback callback);

        /**
         * Does this listener support this network type?
         *
         * @param networkType the network type to test
         */
        boolean supports(@NonNull Transport networkType);

        /**
         * Create a new discovery session.
         *
         * @param callback the callback to publish to
         * @param networkTypes the network types to search
         * @return a new discovery session
         */
        @NonNull
        DiscoveryResult createSession(@NonNull DiscoveryCallback callback,
                @NonNull Transport ... networkTypes);

        void onNotify(@NonNull BaseDevice baseDevice, @NonNull BtleError btleError);
    }

    @NonNull
    private static final String TAG = "BaseDevice";

    @NonNull
    private final Context context;

    @NonNull
    private final DeviceListener listener;

    @NonNull
    private final ConnectionParams params;

    /**
     * Keyed by each helper's runtime class, so at most one helper of a class is held. The map is
     * concurrent, so iterating it while a helper is registered does not throw
     * ConcurrentModificationException.
     */
    @NonNull
    protected final Map<Class<? extends CharacteristicHelper>, CharacteristicHelper> helpers = new ConcurrentHashMap<>();

    /**
     * DeviceContructor
     *
     * @param context the context
     * @param params the connection parameters
     * @param listener the device listener
     */
    protected BaseDevice(@NonNull Context context, @NonNull ConnectionParams params,
            @NonNull DeviceListener listener) {
        super();
        this.context = context;
        this.params = params;
        this.listener = listener;
    }

    public abstract void connect();

    public void setDeviceName(@NonNull final String deviceName) {
    }

    @NonNull
    protected abstract String getName();

    public abstract void disconnect();

    @NonNull
    public abstract ConnectionState getConnectionState();

    /**
     * Returns the stored signal strength only while connected, 0 otherwise; a simulated device
     * gives -55 when connected.
     */
    public int getConnectedValue() {
        if (getConnectionState().isConnected()) {
            return params.getRssi();
        } else {
            return 0;
        }
    }

    @Nullable
    protected CruxSensor getCruxSensor() {
        // Returning null means addHelpersForEvent never creates helpers for this device.
        return null;
    }

    @NonNull
    protected abstract CharacteristicHelper.Host getSensorSource();

    /**
     * Forward the new {@link ConnectionState} to every helper and to the listener.
     *
     * @param connectionState the connection state of the device
     */
    @CallSuper
    protected void onConnectionStateChanged(@NonNull ConnectionState connectionState) {
        // Helpers are told before the listener, so by the time the listener runs every helper
        // already has the new state.
        for (CharacteristicHelper helper : helpers.values()) {
            helper.onConnectionStateChanged(connectionState);
        }
        listener.onStateChanged(this, connectionState);
    }

    /**
     * Register any helpers the {@link Packet} calls for, then pass it to each
     * {@link CharacteristicHelper} in {@link #helpers}.
     *
     * @param packet the received {@link Packet}
     */
    @CallSuper
    @WorkerThread
    protected void onSensorDataReceived(@NonNull Packet packet) {

        // check the packet for the packets we need for our bike sensors
        addHelpersForEvent(packet);

        // pass the packet on to the registered helpers
        for (CharacteristicHelper helper : helpers.values()) {
            // addHelpersForEvent ran first, so a helper created for this packet also receives it.
            helper.processPacket(packet);
        }
    }

    /**
     * Attempt to register a helper with the supported sensors based on the packet our source has
     * provided. This should be called prior to processing the packet through the helpers to ensure
     * that the helpers are available prior to processing.
     *
     * @param packet the packet that has been received
     */
    @SuppressLint("SwitchIntDef")
    private void addHelpersForEvent(@NonNull Packet packet) {

        // Without a sensor no helpers are created, but the packet still goes to any helpers
        // already registered.
        CruxSensor sensor = getCruxSensor();
        if (sensor == null) {
            return;
        }

        // We need to check the data type of the packet to see if it matches
        // one of the interesting packet codes. If so, construct and add the
        // necessary helper
        switch (packet.getType()) {

            // Packet type 283 is cast to InstantPacket; if the type code and the class ever
            // disagree the cast throws ClassCastException.
            case 283:
                InstantPacket instantPacket = (InstantPacket) packet;
                // Data types not listed here add no helper.
                switch (instantPacket.getValueDataType()) {
                    case GEAR_COUNT_FRONT:
                    case GEAR_COUNT_REAR:
                    case GEAR_INDEX_FRONT:
                    case GEAR_INDEX_REAR:
                        // Checked before registering so each helper is created only once; the
                        // first gear packet creates it and later ones reuse it.
                        if (getHelper(GearSelectionHelper.class) == null) {
                            registerHelper(new GearSelectionHelper(sensor, getSensorSource()));
                        }
                        break;
                }
                break;

            // Packet type 320 is cast to RateAccumPacket, with the same ClassCastException risk as
            // above.
            case 320:
                RateAccumPacket rap = (RateAccumPacket) packet;
                switch (rap.getDataType()) {
                    case POWER_BIKE:
                        if (getHelper(BikeSensorHelper.class) == null) {
                            registerHelper(new BikeSensorHelper(sensor, getSensorSource()));
                        }
                        break;
                    case CADENCE_BIKE:
                        if (getHelper(CrankRevsHelper.class) == null) {
                            registerHelper(new CrankRevsHelper(sensor, getSensorSource()));
                        }
                        break;
                    case SPEED_BIKE:
                        if (getHelper(WheelRevsHelper.class) == null) {
                            registerHelper(new WheelRevsHelper(sensor, getSensorSource()));
                        }
                        break;
                    case HEARTRATE:
                        if (getHelper(HeartrateHelper.class) == null) {
                            registerHelper(new HeartrateHelper(sensor, getSensorSource()));
                        }
                        break;
                }
                break;
        }

    }

    /**
     * Add helper to the map.
     *
     * @param helper the helper to register under its class
     */
    protected void registerHelper(@NonNull CharacteristicHelper helper) {
        // The lookup key is the exact runtime class, so getHelper must be called with that class,
        // not a superclass.
        Class<? extends CharacteristicHelper> clazz = helper.getClass();
        // put replaces any helper already held for this class; the old one is dropped and an
        // assertion reported.
        CharacteristicHelper oldHelper = helpers.put(clazz, helper);
        if (oldHelper == null) {
            Log2.info(getName(), "registerHelper", clazz);
        } else {
            Log2.reportAssertion("Helper already registered for type " + clazz);
        }

        // A helper registered after the device connected missed that event, so CONNECTED is
        // replayed to it. Nothing is sent in any other state.
        if (getConnectionState().isConnected()) {
            helper.onConnectionStateChanged(ConnectionState.CONNECTED);
        }
    }

    @NonNull
    public final Context getContext() {
        return context;
    }

    @NonNull
    public ConnectionParams getParams() {
        return params;
    }

    @NonNull
    public final DeviceType getConnection() {
        return getParams().getDeviceKind();
    }

    @Nullable
    public CharacteristicHelper getHelper(
            Class<? extends CharacteristicHelper> type) {
        return helpers.get(type);
    }

    @Nullable
    public Capability findHelper(@NonNull CapabilityType type) {
        // The first helper offering the type wins. Map iteration order is unspecified, so if
        // several helpers offer it, which one is returned is not fixed.
        for (CharacteristicHelper helper : helpers.values()) {
            Capability capability = helper.findCapability(type);
            if (capability != null) {
                return capability;
            }
        }

        return null;
    }

    @NonNull
    protected Map<Class<? extends CharacteristicHelper>, CharacteristicHelper> copyHelpers() {
        // A snapshot; helpers registered later do not appear in it.
        return new HashMap<>(helpers);
    }

    @Override
    public final String toString() {
        return getName();
    }

    /**
     * Loop through the set of helpers and aggregate the united list of Capabilities.
     *
     * @return an aggregate list of capabilities
     */
    @NonNull
    public Collection<CapabilityType> getCapabilities() {
        // The set drops capabilities shared by several helpers; the result is empty when no helper
        // is registered.
        Collection<CapabilityType> capabilities = new HashSet<>();
        for (CharacteristicHelper helper : helpers.values()) {
            capabilities.addAll(helper.getCapabilities());
        }
        return capabilities;
    }

    /**
     * Retrieve the display name of the device
     */
    public String getDisplayName() {
        return getParams().getDeviceName();
    }

    /**
     * @return the listener
     */
    @NonNull
    public final DeviceListener getListener() {
        return listener;
    }
}
