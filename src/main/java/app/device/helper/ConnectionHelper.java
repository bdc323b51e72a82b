/*
 * Tracks a device's connection phase, the total time it has spent connected and the last signal
 * value, and reports phase changes to registered listeners. The inherited onConnecting,
 * onConnected, onDisconnecting and onDisconnected callbacks each run the parent's handling first
 * and then go through setState, the one place where the phase changes. The state getters read the
 * same ConnectionState while holding its monitor. Phase-change notices are handed to logger.post,
 * while signal updates reach listeners directly from onRssi.
 */
package app.device.helper;

import androidx.annotation.NonNull;

import app.device.api.Capability.CapabilityType;
import app.device.api.ConnectionStatus;
import app.log.Log2;
import app.packet.Packet;
import app.units.TimePeriod;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Helper to manage device connection.
 *
 * Manages connection status
 */
public class ConnectionHelper extends CharacteristicHelper
        implements ConnectionStatus
{
    private static final String TAG = "Conn_Helper";
    /**
     * Set semantics ignore a listener registered twice. Iteration walks a snapshot, so a listener
     * may add or remove listeners during a callback without causing an exception.
     */
    private final CopyOnWriteArraySet<ConnectionStatusListener> listeners = new CopyOnWriteArraySet<ConnectionStatusListener>();
    /**
     * This single instance is both the holder of the connection fields and the lock for every read
     * and write of them.
     */
    private final ConnectionState state = new ConnectionState();

    /**
     * Starts in CONNECTING with the phase clock set to now. accumulatedMs starts at zero by Java
     * default and only grows when a CONNECTED phase ends.
     */
    private static class ConnectionState
    {
        long accumulatedMs;
        @NonNull
        ConnectionPhase state;
        long stateStartMs;
        int rssi;

        ConnectionState()
        {
            this.state = ConnectionPhase.CONNECTING;
            this.stateStartMs = TimePeriod.upTimeMs();
            this.rssi = 0;
        }
    }

    /**
     * Host contract this helper needs; isScanning forwards to isHostScanning.
     */
    public interface ConnectionConfig extends Host {
        boolean isHostScanning();
    }

    /*
     * Constructor-ish calls
     */
    public ConnectionHelper(@NonNull ConnectionConfig host)
    {
        super(host);
    }

    @Override
    public void addListener(@NonNull ConnectionStatusListener listener)
    {
        listeners.add(listener);
    }

    @Override
    public void removeListener(@NonNull ConnectionStatusListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Notify listeners of device state change
     * @param newState the new state
     * @param oldState the old state
     */
    private void notifyStateChanged(@NonNull final ConnectionPhase newState, @NonNull final ConnectionPhase oldState)
    {
        // Logs even when nobody listens, but the listener loop is skipped entirely when the set is
        // empty.
        Log2.info(TAG, "notifyStateChanged", newState, oldState);

        if(listeners.isEmpty()) return;
        // The loop runs inside a Runnable passed to logger.post, so it sees the listener set as it
        // is when the Runnable runs. setState calls this while holding the state lock.
        logger.post(new Runnable() {
            @Override
            public void run() {
                for(ConnectionStatusListener listener : listeners)
                {
                    listener.onStateChanged(newState, oldState);
                }
            }
        });
    }

    /**
     * Set the connection state, notifying listeners if it changed
     * @param newState set the state
     */
    private void setState(@NonNull ConnectionPhase newState)
    {
        synchronized (state)
        {
            final ConnectionPhase oldState = state.state;
            // Setting the current phase again changes nothing and sends no notice.
            if(newState != oldState)
            {
                // This must run before state.state is overwritten, because getConnectedSince still
                // sees the old phase and so folds in the time of a CONNECTED phase that is ending.
                // Example: accumulatedMs is 0, the device stays connected for 5000 ms and then
                // disconnects, giving 5000; after reconnecting for 2000 ms, getConnectedSince
                // reports 7000.
                state.accumulatedMs = getConnectedSince();
                state.state = newState;
                state.stateStartMs = TimePeriod.upTimeMs();
                notifyStateChanged(newState, oldState);
            }
        }
    }

    @NonNull
    @Override
    public ConnectionPhase getState()
    {
        synchronized (state)
        {
            return state.state;
        }
    }

    /**
     * Returns the last value stored by onRssi, or 0 before any call to it.
     */
    @Override
    public int getRetryCount()
    {
        synchronized (state)
        {
            return state.rssi;
        }
    }

    /**
     * Uptime in ms at which the current phase began.
     */
    @Override
    public long getLastSeen()
    {
        synchronized (state)
        {
            return state.stateStartMs;
        }
    }

    @Override
    public boolean isScanning() {
        // The constructor only accepts a ConnectionConfig and passes it on as the host, so this
        // cast relies on getHost returning that same object.
        return ((ConnectionConfig)getHost()).isHostScanning();
    }

    /**
     * Sums the time from finished CONNECTED phases and, if the current phase is CONNECTED, adds
     * the time since it started.
     */
    @Override
    public long getConnectedSince()
    {
        long connectedSince;
        synchronized (state)
        {
            connectedSince = state.accumulatedMs;
            if (state.state == ConnectionPhase.CONNECTED) {
                connectedSince += TimePeriod.msSince(state.stateStartMs);
            }
        }

        return connectedSince;
    }

    @Override
    public boolean isConnected() {
        synchronized (state)
        {
            return state.state == ConnectionPhase.CONNECTED;
        }
    }

    @Override
    protected void onConnected()
    {
        // The parent's handling runs before the phase changes, so listeners are notified after it.
        super.onConnected();
        setState(ConnectionPhase.CONNECTED);
    }

    @Override
    public void onConnecting()
    {
        super.onConnecting();
        setState(ConnectionPhase.CONNECTING);
    }

    @Override
    public void onDisconnected()
    {
        super.onDisconnected();
        setState(ConnectionPhase.DISCONNECTED);
    }

    @Override
    public void onDisconnecting()
    {
        super.onDisconnecting();
        setState(ConnectionPhase.DISCONNECTING);
    }

    public void onRssi(int value)
    {
        Log2.info(TAG, "onRssi", value);

        // Unlike phase changes, onRetry is called directly on the calling thread while the state
        // lock is held, so a listener that blocks also delays every state getter.
        synchronized (state)
        {
            state.rssi = value;
            for(ConnectionStatusListener listener : listeners)
            {
                listener.onRetry(value);
            }
        }
    }

    /**
     * Registers the connection capability.
     */
    public void refreshConnection()
    {
        this.registerCapability(CapabilityType.Connection);
    }

    /**
     * Time elapsed since the current state began.
     */
    @NonNull
    @Override
    public TimePeriod getConnectionInfo()
    {
        synchronized (state)
        {
            // Measures from the start of the current phase, whatever that phase is, not the total
            // connected time.
            return TimePeriod.sinceUptime(state.stateStartMs);
        }
    }

    @Override
    protected void clearListeners()
    {
        listeners.clear();
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        // do nothing.
    }
}
