/*
 * Drives one BTLE GATT connection through a chain of state objects, and every transition happens
 * inside handleEvent under the sharedState lock. Public requests, connection, MTU and
 * service-discovery callbacks, discovery results and a periodic poller all become GattEvent
 * values. Each value goes to the current state's onEvent, which may call gotoState to swap in a
 * new state and send it STATE_EXIT and STATE_ENTRY. A static connect queue lets only the device at
 * its head leave WaitConnectState; ConnectingState removes it after ten ticks and the Connected,
 * Disconnecting, Disconnected and Recovering states remove it on entry. Reads, writes,
 * notification setup and RSSI requests are queued in BtleCommandQueue, fetch the GATT client from
 * the current state when sent, and are matched to GATT responses by string ids.
 */
package app.ble.queue;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.CallSuper;
import androidx.annotation.WorkerThread;

import app.ant.queue.CommandQueue.Command;
import app.ant.queue.CommandQueue.CommandStatus;
import app.ant.queue.PartialWakeLock;
import app.ble.queue.adapter.WriteRequest;
import app.ble.queue.adapter.BluetoothAdapterFactory;
import app.ble.queue.adapter.CharacteristicTypes;
import app.ble.queue.adapter.GattClient;
import app.ble.queue.adapter.GattClientListener;
import app.ble.queue.adapter.TransportTypes;
import app.discovery.DiscoveryCallback;
import app.discovery.DiscoveryResult;
import app.env.HandlerThreadPoster;
import app.env.RunnablePoller;
import app.log.Log2;
import app.log.LogFormat;
import app.sensor.model.BtleConnectionParams;
import app.sensor.model.ConnectionParams;
import app.sensor.model.DeviceType;
import app.util2.Pair;
import app.util2.SafeList;
import hardware.connector.DeviceStatus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * State machine for handling a BTLE GATT connection.
 * <p>
 * A connect request waits for its turn in a connect queue shared by all instances (optionally
 * running a discovery first), then connects, optionally requests a large MTU, discovers services
 * and sets up reads and notifications. Failures go through a recovering state which then
 * retries the connection.
 */
@SuppressWarnings("unused")
public class BtleGattStateMachine {

    /**
     * Number of POLL ticks a RecoveringState waits before returning to WaitConnectState when no
     * interrupt shortened the wait; each RecoveringState constructor puts
     * sharedState.recoveryTicks back to this value after taking its snapshot.
     */
    private static final int DEFAULT_RECOVERY_TICKS = 6;
    /**
     * interrupt() stores this in sharedState.recoveryTicks, so the next RecoveringState re-enters
     * WaitConnectState on its second POLL instead of its sixth.
     */
    private static final int INTERRUPT_RECOVERY_TICKS = 2; // it's interrupted, recover quickly
    /**
     * ConnectingState drops this device from CONNECT_QUEUE when its tick count equals this value,
     * so devices waiting in WaitConnectState can proceed while this attempt keeps going until
     * CONNECT_TIMEOUT_TICKS.
     */
    private static final long CONNECT_LOCK_RELEASE_TICKS = 10; // release the connect lock
    /**
     * ConnectingState gives up and moves to RecoveringState with BTLE_CONNECT_GATT_TIMEOUT once
     * its POLL count reaches this value.
     */
    private static final long CONNECT_TIMEOUT_TICKS = 60;
    /**
     * DisconnectingState moves to DisconnectedState after this many POLLs even if no
     * GATT_DISCONNECTED event arrived.
     */
    private static final long DISCONNECT_TIMEOUT_TICKS = 10;
    /**
     * When WaitConnectState has started a discovery and seen no result, it skips the connect-queue
     * check until its tick count reaches this value: ticks 1 to 9 only wait, and tick 10 goes on
     * to the queue.
     */
    private static final long DISCOVERY_WAIT_TICKS = 10;

    /** Serializes connections across all instances of this class */
    @NonNull private static final SafeList<WriteRequest> CONNECT_QUEUE = new SafeList<>();

    /** Logging tag which is valid after constructor returns */
    @NonNull private final String logTag;

    /**
     * logTag with all spaces removed; it appears in every queued command's toString and is passed
     * to createConnection, while the wake lock gets the raw constructor argument.
     */
    @NonNull private final String sanitizedName;
    /**
     * Key for this machine's BtleCommandQueue entries, the value placed in CONNECT_QUEUE, and the
     * address that discovery results are compared against.
     */
    @NonNull private final WriteRequest device;
    @NonNull private final BtleGattStateMachine.StateMachineHost host;
    /**
     * Supplies whether WaitConnectState runs a discovery first, the delay in milliseconds applied
     * after a successful connect, and the GATT cache refresh mode read by DiscoveringState.
     */
    @NonNull private final RefreshPolicy connectConfig;
    /**
     * Thread onto which GATT callbacks, host callbacks and discovery start and stop are posted;
     * its Handler is given to createConnection, and DisconnectedState stops it three seconds after
     * entry.
     */
    @NonNull private final HandlerThreadPoster callbackThread;
    /**
     * Held by gotoState while the new state reports isConnectionActive, and released otherwise.
     */
    @NonNull private final PartialWakeLock connectionMonitor;
    /**
     * Set by requestLargeMtu and never cleared in this class, so once set, every later
     * CheckMtuState entry calls requestMtu with 512.
     */
    @NonNull private final AtomicBoolean mtuRequested = new AtomicBoolean(false);
    @NonNull private final SharedState sharedState = new SharedState();

    /**
     * Holds all the mutable data; it is only accessed from within a synchronized block
     * on this object.
     */
    private class SharedState {

        /**
         * Starts as NullState without going through gotoState, so no STATE_ENTRY is sent for it
         * and the poller stays stopped until the first transition.
         */
        @NonNull BaseState currentState = new NullState();
        /**
         * Read and reset by the DiscoveringState constructor, so one setCharChangeImminent call
         * affects only the next service discovery.
         */
        boolean charChangeImminent = false; /* if characteristic change is coming */
        /**
         * Snapshot by each RecoveringState constructor, which then resets it to
         * DEFAULT_RECOVERY_TICKS.
         */
        int recoveryTicks = DEFAULT_RECOVERY_TICKS;
        /**
         * Zero until setValidatedMaxPacketSize is called; getMaxPacketSize maps any value of zero
         * or below to 20.
         */
        int maxPacketSize = 0;
    }

    /**
     * Turns discovery results for this device's address into DISCOVERY_RESULT_RCVD events;
     * host.startDiscovery and host.stopDiscovery both receive this same instance, so registration
     * and removal refer to one listener.
     */
    @NonNull
    private final DiscoveryCallback discoveryListener = new DiscoveryCallback() {
        // Losing the device raises no event, so WaitConnectState keeps waiting for a result or for
        // its tick limit.
        @Override public void onDeviceLost(@NonNull ConnectionParams device) {}
        @Override public void onDeviceFound(@NonNull ConnectionParams device) { handleResult(device); }
        // An RSSI change counts as a result just like a new sighting, so each one raises
        // WaitConnectState's discoveryResults.
        @Override public void onDeviceRssiChanged(@NonNull ConnectionParams device, int signalStrength) { handleResult(device); }

        private void handleResult(@NonNull ConnectionParams params) {
            // Results carrying other kinds of connection parameters are ignored.
            if (!(params instanceof BtleConnectionParams)) {
                return;
            }
            WriteRequest device = ((BtleConnectionParams) params).getDevice();
            // Only an exact address match counts; results for other devices seen by the same host
            // discovery are dropped.
            if (!device.getBtAddress().equals(BtleGattStateMachine.this.device.getBtAddress())) {
                return;
            }
            Log2.verbose(logTag, "<< DiscoveryListener handleDiscoveryResult");
            // Only WaitConnectState counts this event; every other state ignores it.
            handleEvent(GattEvent.DISCOVERY_RESULT_RCVD);
        }

        @NonNull
        @Override
        public String toString() {
            return "DiscoveryListener [" + logTag + "]";
        }
    };

    /**
     * Feeds a POLL event into the state machine on every tick of the poller. The poller
     * stops itself if it runs in a state where it should have been stopped.
     */
    @NonNull
    private final RunnablePoller poller = RunnablePoller.create(1000, "BTLEGattSM-poll",
            new Runnable() {

                @Override
                public void run() {
                    // Each tick goes through handleEvent like any other event, so tick counting
                    // happens in whichever state is current when the tick arrives.
                    handleEvent(GattEvent.POLL);
                    // gotoState already stops the poller on disconnected states; this second check
                    // stops it if a tick is still handled while the state reports disconnected.
                    synchronized (sharedState) {
                        if (sharedState.currentState.isDisconnected()) {
                            Log2.error(logTag, "run unexpected poll");
                            poller.stop();
                        }
                    }
                }
            });


    /**
     * This is the interface through which this state machine interacts with the outside application
     * logic.
     */
    public interface StateMachineHost {

        /**
         * Receives the value from a successful readRssi command, posted on the callback thread.
         */
        @WorkerThread
        void onRssiRead(int rssi);

        /**
         * Called on every POLL while connected, with the ConnectedState tick count starting at 1
         * for the first tick after entry.
         */
        @WorkerThread
        void onConnectedTick(long ticks);

        /**
         * Called on the callback thread only when the ConnectionState reported by the current
         * state differs before and after an event.
         */
        @WorkerThread
        void onStateChanged(DeviceStatus.ConnectionState newState);

        /**
         * Called from the RecoveringState constructor, on the thread handling the event and while
         * the sharedState lock is held.
         */
        @WorkerThread
        void onConnectionFailed(@NonNull DeviceStatus.BtleError descriptor);

        /**
         * Called on the callback thread when WaitConnectState starts a discovery; results arrive
         * through the listener passed in.
         */
        @NonNull
        @WorkerThread
        DiscoveryResult startDiscovery(@NonNull DiscoveryCallback listener);

        /**
         * Receives the same listener that startDiscovery got, posted when WaitConnectState exits
         * after starting a discovery.
         */
        @WorkerThread
        void stopDiscovery(@NonNull DiscoveryCallback listener);

        /**
         * Called with the client's handle set after the read and notification commands have been
         * queued and before the move to ConnectedState, and only when the set is not empty.
         */
        @WorkerThread
        void onCharacteristicsDiscovered(@NonNull Set<Integer> handles);

        /**
         * Called on the callback thread for every characteristic change, with the handle and value
         * from the GATT client.
         */
        @WorkerThread
        void onNotification(int handle, @NonNull byte[] rawData);

        /**
         * Called on the callback thread with the outcome of each setupNotification command.
         */
        void onNotificationSet(boolean success, int handle);

        /**
         * rawData is the read value on success and null on failure.
         */
        @WorkerThread
        void onCharacteristicRead(boolean success, int handle, @Nullable byte[] rawData);

        /**
         * Decides the post-connect delay and which handles get notification setup, and supplies
         * the sensor type for discovery tracking.
         */
        @NonNull
        DeviceType getDeviceModel();

        /**
         * Used for the wake lock and for createConnection.
         */
        @NonNull
        Context getContext();

        boolean isDiscoveryEnabled();

    }


    /**
     * GATT callbacks: read/write/RSSI responses complete the matching queued command,
     * the other callbacks are posted to the callback thread.
     */
    @NonNull
    private final GattClientListener gattCallback = new GattClientListener() {

        // Notifications bypass the command queue and go straight to the host on the callback
        // thread, in order with other posted work.
        @Override
        @WorkerThread
        public void onCharacteristicChanged(final int handle, @NonNull final byte[] value) {
            callbackThread.post(new Runnable() {
                @Override
                public void run() {
                    host.onNotification(handle, value);
                }
            });

        }

        // The id built here includes the reported status, so it equals the id queued by
        // setupNotification only when status is 10498.
        @Override
        @WorkerThread
        public void onDescriptorWrite(boolean success, int handle, int status) {
            String result = describeWriteResult(handle, status);
            BtleCommandQueue.takeResponse(device, result, success);
        }

        // Read responses hand their value to BtleCommandQueue.findResponse, keyed by the same READ
        // id that readCharacteristic queued for this handle.
        @Override
        @WorkerThread
        public void onCharacteristicRead(final boolean success, final int handle, @NonNull final byte[] value) {
            String id = describeRead(handle);
            BtleCommandQueue.findResponse(device, id, success, value);
        }

        // The id has no status part, so it equals the id writeCharacteristic queues for the same
        // handle.
        @Override
        @WorkerThread
        public void onCharacteristicWrite(boolean success, int handle) {
            String id = describeWrite(handle);
            BtleCommandQueue.takeResponse(device, id, success);
        }

        // The RSSI id carries no handle, so it is the same for every RSSI command of this device.
        @Override
        @WorkerThread
        public void onRssiRead(boolean success, int rssiValue) {
            String result = describeRssi();
            BtleCommandQueue.findResponse(device, result, success, rssiValue);
        }

        @Override
        @WorkerThread
        public void onMtuChanged(final boolean success, final int newMtu) {
            callbackThread.post(new Runnable() {
                @Override
                public void run() {
                    Log2.verboseOrError(logTag, success, "<< GATT onMaxPacketSizeChanged", LogFormat.okOrFailed(success), newMtu);
                    // Success and failure raise the same event, so CheckMtuState moves on to
                    // service discovery either way.
                    handleEvent(GattEvent.GATT_MTU_RSP_RCVD);
                }
            });
        }

        /**
         * The connection event is posted to the callback thread, delayed after a successful
         * connect except for the device types listed below.
         */
        @Override
        @WorkerThread
        public void onConnectionStateChanged(final boolean success, final boolean connected) {
            // Only a successful connect is delayed; failures and disconnects are posted with no
            // delay.
            int delayMs = 0;
            if (success && connected) {
                DeviceType deviceType = host.getDeviceModel();
                switch (deviceType) {
                    // These device types get no delay; every other model waits
                    // connectConfig.getRefreshValue() ms before GATT_CONNECTED is handled.
                    case WAHOO_ELEMNT:
                    case WAHOO_ELEMNT_BOLT:
                    case WAHOO_ELEMNT_BOLT2:
                    case WAHOO_ELEMNT_RIVAL:
                    case WAHOO_ELEMNT_ROAM:
                        Log2.verbose(logTag, "onConnectionStateChanged disabling connection delay for", deviceType);
                        break;
                    default:
                        delayMs = connectConfig.getRefreshValue();
                        break;
                }
                Log2.verbose(logTag, "<< GATT onConnectionStateChange CONNECTED SUCCESS delaying", delayMs, "ms");
            }

            // success is only logged, so the connected flag alone chooses between GATT_CONNECTED
            // and GATT_DISCONNECTED, even for a failed callback.
            callbackThread.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log2.verboseOrError(logTag, success, "<< GATT onConnectionStateChanged", LogFormat.okOrFailed(success), "connected=" + connected);
                    if (connected) {
                        handleEvent(GattEvent.GATT_CONNECTED);
                    } else {
                        handleEvent(GattEvent.GATT_DISCONNECTED);
                    }
                }
            }, delayMs);
        }

        @Override
        @WorkerThread
        public void onServicesDiscovered(final boolean success) {
            callbackThread.post(new Runnable() {
                @Override
                public void run() {
                    Log2.verboseOrError(logTag, success, "<< GATT onServicesDiscovered", LogFormat.okOrFailed(success));
                    // success travels as args[0], which DiscoveringState casts to Boolean.
                    handleEvent(GattEvent.GATT_SERVICES_DISCOVERED, success);
                }
            });
        }
    };

    /**
     * Starts the callback thread at once; the machine itself stays in NullState until connect() is
     * called.
     */
    public BtleGattStateMachine(@NonNull BtleGattStateMachine.StateMachineHost host,
                                @NonNull RefreshPolicy connectConfig,
                                @NonNull WriteRequest device,
                                @NonNull String logTag) {
        // Example: a tag of "HR Strap" gives sanitizedName "HRStrap" and logTag
        // "BTLEGattSM-HRStrap".
        this.sanitizedName = logTag.replaceAll(" ", "");
        this.logTag = "BTLEGattSM" + "-" + sanitizedName;
        this.device = device;
        this.host = host;
        this.connectConfig = connectConfig;
        this.connectionMonitor = new PartialWakeLock(logTag);
        this.callbackThread = new HandlerThreadPoster(this.logTag + "-CallbackThread").start2();
    }

    /**
     * Returns the current state's attribute handles, or an empty set when that state has no GATT
     * client, which is every state except ConnectedState and a DiscoveringState whose client
     * already has handles.
     */
    @NonNull
    public Set<Integer> getCharacteristicHandles() {
        synchronized (sharedState) {
            return sharedState.currentState.getCharacteristics();
        }
    }

    @NonNull
    public WriteRequest getDevice() {
        return device;
    }

    /**
     * Only called from state handlers, which run under the sharedState lock taken by handleEvent,
     * so the whole transition, including STATE_ENTRY work, runs under that lock.
     */
    @androidx.annotation.AnyThread
    private void gotoState(@NonNull BaseState newState) {
        BaseState oldState;
        synchronized (sharedState) {
            oldState = sharedState.currentState;
            // currentState is switched before the exit and entry events, so a gotoState made by
            // the new state's STATE_ENTRY replaces it in turn and handleEvent sees the final
            // state.
            sharedState.currentState = newState;
            Log2.verbose(logTag, "gotoState", oldState, ">>", newState);
        }

        // Commands queued for this device are cleared whenever the new state does not report
        // connected.
        if (!newState.isConnected()) {
            int numCleared = BtleCommandQueue.clearClient(device);
            Log2.verbose(logTag, "gotoState", newState, numCleared, "cmds removed from queue");
        }

        // Every other state restarts the poller, and each new state object counts its own ticks
        // from zero.
        if (newState.isDisconnected()) {
            poller.stop();
        } else {
            poller.restart(false);
        }

        // By the isConnectionActive overrides, the wake lock is held in WaitConnect, Connecting,
        // CheckMtu, Discovering, Connected and Recovering, and released in Null, Disconnecting and
        // Disconnected.
        boolean isConnecting = newState.isConnectionActive();
        connectionMonitor.setHeld(host.getContext(), isConnecting);
        // STATE_EXIT reaches the old state after currentState already points at the new one.
        oldState.onEvent(GattEvent.STATE_EXIT);
        newState.onEvent(GattEvent.STATE_ENTRY);
    }

    @NonNull
    public DeviceStatus.ConnectionState getConnectionState() {
        synchronized (sharedState) {
            return sharedState.currentState.getConnectionState();
        }
    }

    /**
     * Interrupt the connection. It will result in a quick reconnect.
     */
    public void interrupt(@NonNull String reason) {
        Log2.verbose(logTag, "interrupt ", reason);
        // The tick override and the event happen in one lock hold, so a RecoveringState created by
        // this event reads 2. When the current state creates none, as in Null, WaitConnect,
        // Disconnecting, Disconnected or Recovering, the value stays 2 for the next
        // RecoveringState.
        synchronized (sharedState) {
            sharedState.recoveryTicks = INTERRUPT_RECOVERY_TICKS;
            handleEvent(GattEvent.REQUEST_INTERRUPT);
        }
    }

    public boolean isConnected() {
        synchronized (sharedState) {
            return sharedState.currentState.isConnected();
        }
    }

    /**
     * Only NullState acts on REQUEST_CONNECT and every other state logs it as unexpected;
     * DisconnectedState has no outgoing transition, so after reaching it this instance does not
     * connect again.
     */
    public void connect() {
        Log2.verbose(logTag, "connect");
        handleEvent(GattEvent.REQUEST_CONNECT);
    }

    /**
     * From WaitConnect and Recovering this goes straight to DisconnectedState; from the
     * Connecting, CheckMtu, Discovering and Connected states it goes through DisconnectingState so
     * the GATT client disconnects first.
     */
    @SuppressWarnings("WeakerAccess")
    public void disconnect() {
        Log2.verbose(logTag, "disconnect");
        handleEvent(GattEvent.REQUEST_DISCONNECT);
    }

    /**
     * Compares the ConnectionState before and after the event, so hops between states sharing a
     * ConnectionState produce no host callback: WaitConnect, Connecting and CheckMtu are all
     * CONNECTING, and Connected falling into Recovering reports CONNECTING.
     */
    @androidx.annotation.AnyThread
    private void handleEvent(@NonNull GattEvent event, @NonNull Object... args) {

        DeviceStatus.ConnectionState stateChanged = null;
        synchronized (sharedState) {
            BaseState currentState = sharedState.currentState;
            DeviceStatus.ConnectionState oldState = currentState.getConnectionState();
            currentState.onEvent(event, args);
            // Re-read because onEvent may have replaced the state through gotoState, possibly more
            // than once.
            currentState = sharedState.currentState;
            DeviceStatus.ConnectionState newState = currentState.getConnectionState();
            if (oldState != newState) {
                stateChanged = newState;
            }
        }

        // The host is notified outside the lock, on the callback thread.
        if (stateChanged != null) {
            Log2.verbose(logTag, ">> Handler post state changed in handleEvent");
            final DeviceStatus.ConnectionState state = stateChanged;
            callbackThread.post(new Runnable() {
                @Override
                public void run() {
                    Log2.verbose(logTag, "<< Handler run state changed in handleEvent");
                    host.onStateChanged(state);
                    Log2.verbose(logTag, "handleEvent state changed", state);
                }
            });
        }
    }

    /**
     * Queues the notification setup and the reads for all discovered characteristics,
     * followed by an RSSI read.
     */
    private void setupReadAndNotifications() {

        // Needs a current state that exposes a GATT client; both callers are in DiscoveringState
        // and call it only once the client has handles, which is when DiscoveringState.getGatt
        // returns non-null.
        DeviceType deviceModel = host.getDeviceModel();

        GattClient gattClient;
        synchronized (sharedState) {
            gattClient = sharedState.currentState.getGatt();
        }
        if (gattClient == null) {
            Log2.error(logTag, "setupReadAndNotifications no gatt");
            return;
        }

        // Control points get mask 0, handles valid for the device model get mask 1, and the rest
        // get no setup command. supportsRead is still called for every handle. A read is queued
        // only when that call returns true and the handle is allowed.
        for (int handle : gattClient.getAttributeHandles()) {
            if (CharacteristicTypes.isControlPoint(handle)) {
                setupNotification(handle, 0);

            } else if (CharacteristicTypes.isValidFor(handle, deviceModel)) {
                setupNotification(handle, 1);
            }

            boolean success = gattClient.supportsRead(handle);
            if (success && CharacteristicTypes.isAllowed(handle)) {
                readCharacteristic(handle);
            }
        }

        // One RSSI read is queued after all the per-handle commands.
        readRssi();
    }

    /**
     * Builds ids of the form WRITE-<name>-<status>; the same format is used when queueing a
     * notification setup and when its descriptor response arrives, so the two can be matched.
     */
    @NonNull
    private static String describeWriteResult(int handle, int status) {
        return "WRITE" + "-" + CharacteristicTypes.toName(handle) + "-" + status;
    }

    /**
     * Same format without a status; used both by writeCharacteristic and by the
     * onCharacteristicWrite response.
     */
    @androidx.annotation.AnyThread
    @NonNull
    private static String describeWrite(int handle) {
        return "WRITE" + "-" + CharacteristicTypes.toName(handle);
    }

    /**
     * Same id for queueing a read and for matching its onCharacteristicRead response.
     */
    @androidx.annotation.AnyThread
    @NonNull
    private static String describeRead(int handle) {
        return "READ" + "-" + CharacteristicTypes.toName(handle);
    }

    @androidx.annotation.AnyThread
    @NonNull
    private static String describeRssi() {
        // id of the RSSI command, matched against the RSSI response like read/write ids
        return "RSSI";
    }

    /**
     * The flag is consumed by the next DiscoveringState, where it forces a cache refresh only
     * under REFRESH_ON_DFU_IMMINENT_CONNECT.
     */
    public void setCharChangeImminent(@NonNull String reason) {
        Log2.verbose(logTag, "setCharChangeImminent", reason);
        synchronized (sharedState) {
            sharedState.charChangeImminent = true;
        }
    }

    /**
     * Queues at priority 1 and always returns QUEUE_COMMAND_OK; the mask goes unchanged to the
     * GATT client when the command is sent.
     */
    @NonNull
    public QueueResult setupNotification(final int handle, final int mask) {

        // 10498 (0x2902) identifies the write response of this setup
        String id = describeWriteResult(handle, 10498);
        BtleCommandQueue.addCommand(1, new Command(device, id, null, null, getCommandTimeoutMs(), 1) {

            @Override
            @NonNull
            public String toString() {
                return sanitizedName + ":" + id;
            }

            @Override
            @NonNull
            public CommandStatus getStatus() {

                // The client is fetched when the command is sent, not when queued, so a command
                // sent while the current state has no client ends with SEND_FAIL_DONE.
                GattClient gattClient;
                synchronized (sharedState) {
                    gattClient = sharedState.currentState.getGatt();
                }
                if (gattClient == null) return CommandStatus.SEND_FAIL_DONE;

                return gattClient.setupNotification(handle, mask);
            }

            // onSent and onFailed post the outcome so the host receives it on the callback thread.
            @Override
            protected void onSent(Object value) {
                callbackThread.post(new Runnable() {
                    @Override
                    public void run() {
                        Log2.verbose(logTag, "<< GATT setupNotification OK");
                        host.onNotificationSet(true, handle);
                    }
                });
            }

            @Override
            protected void onFailed() {
                callbackThread.post(new Runnable() {
                    @Override
                    public void run() {
                        Log2.error(logTag, "<< GATT setupNotification FAILED");
                        host.onNotificationSet(false, handle);
                    }
                });
            }
        });
        return QueueResult.QUEUE_COMMAND_OK;
    }

    /**
     * The command's third constructor argument combines both values as writeType * 10000 +
     * packetType; for example writeType 5 and packetType 3 give 50003.
     */
    @SuppressLint("SwitchIntDef")
    @NonNull
    public QueueResult writeCharacteristic(final int handle, @NonNull final byte[] value, final int writeType, final int packetType) {

        int queuePriority;
        switch (writeType) {
            case 163:
                queuePriority = 0;
                break;
            case 224:
            case 226:
            case 227:
                queuePriority = 2;
                break;
            default:
                queuePriority = 1;
                break;
        }

        final String id = describeWrite(handle);
        BtleCommandQueue.addCommand(queuePriority, new Command(device, id, writeType * 10000 + packetType, writeType, 20000, 1) {

            @Override
            @NonNull
            public String toString() {
                return sanitizedName + ":" + id;
            }

            @Override
            @NonNull
            public CommandStatus getStatus() {
                GattClient gattClient;

                synchronized (sharedState) {
                    gattClient = sharedState.currentState.getGatt();
                }

                if (gattClient == null) return CommandStatus.SEND_FAIL_DONE;

                // The client's own CommandStatus is returned unchanged.
                return gattClient.writeCharacteristic(handle, value);
            }

            // Writes report nothing back to the host, on success or failure.
            @Override
            protected void onSent(Object sent) {}

            @Override
            protected void onFailed() {}
        });

        return QueueResult.QUEUE_COMMAND_OK;
    }

    /**
     * Queued at priority 2; a false return from the client's read is reported as SEND_FAIL, while
     * SEND_FAIL_DONE is used only when the state has no client.
     */
    @NonNull
    public QueueResult readCharacteristic(final int characteristicHandle) {

        String id = describeRead(characteristicHandle);
        BtleCommandQueue.addCommand(2,
                new Command(device, id, id, null, 20000, 1) {

                    @NonNull
                    @Override
                    public String toString() {
                        return sanitizedName + ":" + id;
                    }

                    @Override
                    @NonNull
                    public CommandStatus getStatus() {
                        GattClient gattClient;

                        synchronized (sharedState) {
                            gattClient = sharedState.currentState.getGatt();
                        }

                        if (gattClient == null) return CommandStatus.SEND_FAIL_DONE;

                        boolean success = gattClient.readCharacteristic(characteristicHandle);
                        if (!success) {
                            return CommandStatus.SEND_FAIL;
                        }
                        return CommandStatus.SENT_OK;
                    }

                    @Override
                    protected void onSent(final Object value) {
                        // The response value is cast to byte[] here, so a read response must carry
                        // the raw bytes.
                        final byte[] raw = (byte[]) value;
                        callbackThread.post(new Runnable() {
                            @Override
                            public void run() {
                                Log2.verbose(logTag, "<< GATT readCharacteristic OK");
                                host.onCharacteristicRead(true, characteristicHandle, raw);
                            }
                        });
                    }

                    @Override
                    protected void onFailed() {
                        callbackThread.post(new Runnable() {
                            @Override
                            public void run() {
                                Log2.error(logTag, "<< GATT readCharacteristic FAILED");
                                host.onCharacteristicRead(false, characteristicHandle, null);
                            }
                        });
                    }
                });
        return QueueResult.QUEUE_COMMAND_OK;
    }

    /**
     * Takes effect at the next CheckMtuState entry; a connection already past that state is
     * unaffected.
     */
    public void requestLargeMtu() {
        Log2.verbose(logTag, "requestLargeMtu");
        mtuRequested.set(true);
    }

    /**
     * @return the validated max packet size, or 20 if none has been validated yet
     */
    @SuppressWarnings("WeakerAccess")
    public int getMaxPacketSize() {
        synchronized (sharedState) {
            // Example: before any validation maxPacketSize is 0 and this returns 20; after
            // setValidatedMaxPacketSize(185) it returns 185.
            if (sharedState.maxPacketSize > 0) return sharedState.maxPacketSize;
            return 20;
        }
    }

    /**
     * With verified true this returns the stored value unmapped, so 0 before validation, unlike
     * getMaxPacketSize; otherwise it asks the current GATT client and falls back to 20 when the
     * state has none.
     */
    public int getPacketSize(boolean verified) {
        synchronized (sharedState) {
            if (verified) {
                return sharedState.maxPacketSize;
            }
            GattClient gattClient = sharedState.currentState.getGatt();
            if (gattClient != null) {
                return gattClient.getMaxPacketSize();
            }
            Log2.error(logTag, "getMaxPacketSize no gatt");
            return 20;
        }
    }

    /**
     * No range check here: a value of zero or below makes getMaxPacketSize fall back to 20 again.
     */
    public void setValidatedMaxPacketSize(int mtu) {
        Log2.verbose(logTag, "setValidatedMaxPacketSize MTU", mtu);
        synchronized (sharedState) {
            sharedState.maxPacketSize = mtu;
        }
    }

    /**
     * Only setupNotification uses this; the other commands pass 20000 directly, so overriding it
     * changes just the notification timeout.
     */
    protected int getCommandTimeoutMs() {
        return 20000;
    }

    /**
     * Returns true whenever it is called; the outcome arrives later through host.onRssiRead or
     * only a log line on failure.
     */
    @androidx.annotation.AnyThread
    protected boolean readRssi() {
        String id = describeRssi();
        BtleCommandQueue.addCommand(2,
                new Command(device, id, null, null, 20000, 1) {

                    @NonNull
                    @Override
                    public String toString() {
                        return sanitizedName + ":" + id;
                    }

                    @Override
                    @NonNull
                    public CommandStatus getStatus() {

                        GattClient gattClient;
                        synchronized (sharedState) {
                            gattClient = sharedState.currentState.getGatt();
                        }
                        if (gattClient == null) return CommandStatus.SEND_FAIL_DONE;

                        boolean success = gattClient.readRssi();
                        if (!success) {
                            return CommandStatus.SEND_FAIL;
                        }
                        return CommandStatus.SENT_OK;

                    }

                    @Override
                    protected void onSent(final Object value) {
                        // The response value must be an Integer; it is unboxed when passed to
                        // onRssiRead.
                        final Integer rssi = (Integer) value;
                        callbackThread.post(new Runnable() {
                            @Override
                            public void run() {
                                Log2.verbose(logTag, "<< GATT readRemoteRssi OK", rssi);
                                host.onRssiRead(rssi);
                            }
                        });
                    }

                    // A failed RSSI read is only logged and the host hears nothing.
                    @Override
                    protected void onFailed() {
                        Log2.error(logTag, "<< GATT readRemoteRssi FAILED");
                    }
                });
        return true;
    }


    /**
     * Delegates to BtleCommandQueue.clearTag for this device and returns the count it reports.
     */
    @androidx.annotation.AnyThread
    public int clearCommandsByType(int packetType) {
        Log2.verbose(logTag, "clearCmdsWithPacketType", packetType);
        return BtleCommandQueue.clearTag(device, packetType);
    }

    @androidx.annotation.AnyThread
    public boolean hasQueuedCommand(int packetType) {
        // Asks BtleCommandQueue whether a command with this tag is queued for this device.
        return BtleCommandQueue.containsTag(device, packetType);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // GATT state machine states
    //
    // Begin with the Null state and then let the Gatt callbacks and the poller drive the state.
    //
    private abstract class BaseState {

        /**
         * Counts POLL events seen by this state object; each transition creates a new state
         * object, so every state starts counting at zero.
         */
        int ticks = 0;

        @NonNull
        abstract DeviceStatus.ConnectionState getConnectionState();

        /**
         * Each subclass calls this first; it logs every event except POLL.
         */
        @CallSuper
        void onEvent(@NonNull GattEvent event, @NonNull Object... args) {
            if (event != GattEvent.POLL) {
                Log2.verbose(logTag, "<< handleEvent", event, "in", this);
            }
        }

        /**
         * Decides whether gotoState holds the wake lock while this state is current.
         */
        abstract boolean isConnectionActive();

        @Override
        @NonNull
        public abstract String toString();

        final boolean isConnected() {
            return getConnectionState().isConnected();
        }

        final boolean isDisconnected() {
            return getConnectionState().isDisconnected();
        }

        @NonNull
        final Set<Integer> getCharacteristics() {
            GattClient gattClient = getGatt();
            if (gattClient != null) {
                return gattClient.getAttributeHandles();
            }
            return new HashSet<>();
        }

        /**
         * Default for states without a usable client; the queued commands' getStatus returns
         * SEND_FAIL_DONE when sent in such a state.
         */
        @Nullable
        GattClient getGatt() {
            return null;
        }

        long incrementTicks() {
            return ++ticks;
        }
    }

    /**
     * Initial state: only REQUEST_CONNECT leaves it, moving to WaitConnectState, and the GATT and
     * request events other than connect are reported as assertions.
     */
    private class NullState extends BaseState {

        @NonNull
        @Override
        DeviceStatus.ConnectionState getConnectionState() {
            return DeviceStatus.ConnectionState.DISCONNECTED;
        }

        @Override
        void onEvent(@NonNull GattEvent event, @NonNull Object... args) {
            super.onEvent(event, args);

            switch (event) {
                case STATE_ENTRY:
                    break;
                case REQUEST_CONNECT:
                    gotoState(new WaitConnectState());
                    break;
                case GATT_CONNECTED:
                case GATT_SERVICES_DISCOVERED:
                case GATT_MTU_RSP_RCVD:
                case GATT_DISCONNECTED:
                case REQUEST_DISCONNECT:
                case REQUEST_INTERRUPT:
                    Log2.reportAssertion("Unexpected event " + event + " in " + this);
                    break;
                case POLL:
                    // Ticks are counted here but never checked.
                    incrementTicks();
                    break;
                case STATE_EXIT:
                    // we are preparing to leave this state
                    break;
                case DISCOVERY_RESULT_RCVD:
                    break;
                default:
                    Log2.reportAssertion(event);
                    break;
            }
        }

        @Override
        boolean isConnectionActive() {
            return false;
        }

        @NonNull
        @Override
        public String toString() {
            return "NULL";
        }
    }

    /**
     * Waits until this device is first in the shared connect queue before connecting.
     * If required, a discovery is run first and its result awaited for a limited number of ticks.
     */
    private class WaitConnectState extends BaseState {

        /**
         * Number of DISCOVERY_RESULT_RCVD events since entry; any value above zero ends the
         * discovery wait.
         */
        int discoveryResults = 0;
        /**
         * Records whether STATE_ENTRY posted a discovery start, so STATE_EXIT posts the matching
         * stop only then.
         */
        boolean discoveryStarted = false;

        @NonNull
        @Override
        DeviceStatus.ConnectionState getConnectionState() {
            return DeviceStatus.ConnectionState.CONNECTING;
        }

        @Override
        void onEvent(@NonNull GattEvent event, @NonNull Object... args) {
            super.onEvent(event, args);
            boolean doPreDiscovery = false;

            switch (event) {
                case STATE_ENTRY: {

                    // Put on the wait queue
                    synchronized (CONNECT_QUEUE) {
                        // Removing before adding keeps a single entry per device in CONNECT_QUEUE
                        // across retries.
                        CONNECT_QUEUE.removeAll(device);
                        CONNECT_QUEUE.add(device);
                    }

                    int deviceType = device.getType();
                    boolean preDiscoveryRequired = connectConfig.isRefreshEnabled();

                    // A discovery runs when the refresh setting is on or the device reports type
                    // 0.
                    if (preDiscoveryRequired || deviceType == 0) {
                        doPreDiscovery = true;
                    }
                    Log2.verbose(logTag, "handleEvent deviceType=" + TransportTypes.typeName(deviceType),
                            "preDiscoveryRequired=" + preDiscoveryRequired, "doPreDiscovery=" + doPreDiscovery);
                    if (doPreDiscovery) {
                        // Posted, so the host's discovery start runs on the callback thread and
                        // not inside this lock hold.
                        postStartDiscovery();
                        discoveryStarted = true;
                    }
                    break;
                }
                case REQUEST_CONNECT:
                case GATT_CONNECTED:
                case GATT_SERVICES_DISCOVERED:
                case GATT_MTU_RSP_RCVD:
                case GATT_DISCONNECTED:
                case REQUEST_INTERRUPT:
                    Log2.error(logTag, "Unexpected event", event, "in", this);
                    break;
                case POLL:
                    // Ticks advance even while Bluetooth is off, so time spent disabled counts
                    // toward the discovery wait.
                    long totalTicks = incrementTicks();
                    if (!BluetoothAdapterFactory.getAdapter().isEnabled()) {
                        Log2.warn(logTag, "handleEvent POLL Bluetooth not enabled");
                        break;
                    }

                    // If a discovery started and nothing was found, wait until
                    // DISCOVERY_WAIT_TICKS; with at least one result, go straight to the queue
                    // check.
                    if (discoveryStarted) {
                        Log2.verbose(logTag, "handleEvent POLL discoveryResults=" + discoveryResults);
                        if (discoveryResults == 0) {
                            if (totalTicks < DISCOVERY_WAIT_TICKS) {
                                Log2.debug(logTag, "handleEvent POLL waiting discovery result");
                                break;
                            }
                            Log2.debug(logTag, "handleEvent POLL timeout waiting for discovery result");
                        }
                    }

                    // Only check the connect queue once we have discovered
                    synchronized (CONNECT_QUEUE) {
                        // Only the device at the head of the shared queue may start connecting;
                        // the others try again on a later POLL.
                        WriteRequest queuedDevice = CONNECT_QUEUE.getFirst();
                        if (queuedDevice == null) {
                            Log2.error(logTag, "handleEvent POLL unexpected empty connect queue");
                            // fall through so we don't wait forever
                        } else if (!queuedDevice.equals(device)) {
                            Log2.debug(logTag, "handleEvent POLL waiting for", queuedDevice.getName(), "to connect");
                            break;
                        }
                    }

                    // The device stays in CONNECT_QUEUE after this transition; ConnectingState
                    // removes it at CONNECT_LOCK_RELEASE_TICKS, or a later state removes it on
                    // entry.
                    gotoState(new ConnectingState());
                    break;
                case STATE_EXIT:
                    // we are preparing to leave this state
                    if (discoveryStarted) {
                        // The stop is posted whichever transition leaves the state, including a
                        // disconnect request.
                        postStopDiscovery();
                    }
                    break;
                case REQUEST_DISCONNECT:
                    // No GATT client exists yet, so DisconnectedState gets null and has nothing to
                    // close.
                    gotoState(new DisconnectedState(null));
                    break;
                case DISCOVERY_RESULT_RCVD:
                    discoveryResults++;
                    Log2.verbose(logTag, "handleEvent DISCOVERY_RESULT_RCVD discoveryResults=" + discoveryResults);
                    // An extra POLL is posted so the result is acted on without waiting for the
                    // next poller tick; that POLL also advances the tick count.
                    postPoll();
                    break;
                default:
                    Log2.reportAssertion(event);
                    break;
            }
        }

        void postPoll() {
            Log2.verbose(logTag, ">> Handler post in postPoll");
            callbackThread.post(new Runnable() {
                @Override
                public void run() {
                    Log2.verbose(logTag, "<< Handler run in postPoll");
                    handleEvent(GattEvent.POLL);
                }
            });
        }

        /**
         * host.startDiscovery runs on the callback thread, and its result is only logged.
         */
        void postStartDiscovery() {
            Log2.verbose(logTag, ">> Handler post in postStartDiscovery");
            callbackThread.post(new Runnable() {
                @Override
                public void run() {
                    Log2.verbose(logTag, "<< Handler run in postStartDiscovery");
                    DiscoveryResult result = host.startDiscovery(discoveryListener);
                    Log2.verbose(logTag, "postStartDiscovery", result);
                }
            });
        }

        /**
         * Passes the same discoveryListener instance that was given to startDiscovery.
         */
        void postStopDiscovery() {
            Log2.verbose(logTag, ">> Handler post in postStopDiscovery");
            callbackThread.post(new Runnable() {
                @Override
                public void run() {
                    Log2.verbose(logTag, "<< Handler run in postStopDiscovery");
                    host.stopDiscovery(discoveryListener);
                }
            });
        }

        @Override
        boolean isConnectionActive() {
            return true;
        }

        @NonNull
        @Override
        public String toString() {
            return "WAIT_CONNECT";
        }
    }

    /**
     * Opens the GATT connection on entry and waits for GATT_CONNECTED, falling into
     * RecoveringState on a null client, a disconnect, Bluetooth being off, the timeout or an
     * interrupt.
     */
    private class ConnectingState extends BaseState {

        /**
         * Holds the client created on entry; it stays null when createConnection returned null or
         * the callback thread had no Handler.
         */
        @NonNull
        final AtomicReference<GattClient> gattRef = new AtomicReference<>();

        @NonNull
        @Override
        DeviceStatus.ConnectionState getConnectionState() {
            return DeviceStatus.ConnectionState.CONNECTING;
        }

        @Override
        void onEvent(@NonNull GattEvent event, @NonNull Object... args) {
            super.onEvent(event, args);

            switch (event) {

                case REQUEST_CONNECT:
                case GATT_SERVICES_DISCOVERED:
                case GATT_MTU_RSP_RCVD:
                    Log2.error(logTag, "Unexpected event", event, "in", this);
                    break;
                case STATE_ENTRY: {

                    GattClient gattClient;

                    // The callback thread's Handler is passed to createConnection; a null Handler
                    // sends the attempt straight to recovery.
                    Handler handler = callbackThread.getHandler();
                    if (handler != null) {
                        synchronized (gattRef) {
                            gattClient = device.createConnection(host.getContext(), handler, gattCallback, sanitizedName);
                            gattRef.set(gattClient);
                        }
                    } else {
                        Log2.error(logTag, "handleEvent forgot to start mWorkerThread");
                        gattClient = null;
                    }

                    if (gattClient == null) {
                        Log2.error(logTag, ">> GATT connect FAILED");
                        // Recovery gets a null client, so its entry has nothing to disconnect or
                        // close.
                        gotoState(new RecoveringState(null, DeviceStatus.BtleError.BTLE_CONNECT_GATT_FAILURE));
                    } else {
                        Log2.verbose(logTag, ">> GATT connect OK");
                    }
                    break;
                }
                case GATT_CONNECTED: {

                    GattClient gatt;
                    synchronized (gattRef) {
                        gatt = gattRef.get();
                    }
                    if (gatt == null) {
                        Log2.error(logTag, "handleEvent no gatt");
                        gotoState(new RecoveringState(null, DeviceStatus.BtleError.BTLE_DISCOVER_SERVICES_FAILURE));
                        break;
                    }
                    // The connected client is handed to CheckMtuState, which either asks for a
                    // larger MTU or moves straight on to service discovery.
                    gotoState(new CheckMtuState(gatt));
                    break;
                }
                case GATT_DISCONNECTED: {
                    GattClient gatt;
                    synchronized (gattRef) {
                        gatt = gattRef.get();
                    }
                    // The client created on entry is passed on so RecoveringState can disconnect
                    // and close it.
                    gotoState(new RecoveringState(gatt, DeviceStatus.BtleError.BTLE_CONNECT_GATT_FAILURE));
                    break;
                }
                case DISCOVERY_RESULT_RCVD:
                    break;
                case POLL: {
                    GattClient gatt;
                    synchronized (gattRef) {
                        gatt = gattRef.get();
                    }

                    // Bluetooth being off is checked before ticks are counted and ends the attempt
                    // at once, while WaitConnectState keeps waiting in the same case.
                    if (!BluetoothAdapterFactory.getAdapter().isEnabled()) {
                        Log2.error(logTag, "handleEvent Bluetooth is off");
                        gotoState(new RecoveringState(gatt, DeviceStatus.BtleError.BTLE_DISABLED));
                        break;
                    }

                    long ticks = incrementTicks();

                    // At tick 10 the device leaves CONNECT_QUEUE and this tick skips the timeout
                    // check; the attempt itself continues until tick 60.
                    if (ticks == CONNECT_LOCK_RELEASE_TICKS) {
                        synchronized (CONNECT_QUEUE) {
                            Log2.warn(logTag, "handleEvent releasing connect lock");
                            CONNECT_QUEUE.removeAll(device);
                        }
                        break;
                    }

                    if (ticks >= CONNECT_TIMEOUT_TICKS) {
                        Log2.error(logTag, "handleEvent TIMEOUT");
                        gotoState(new RecoveringState(gatt, DeviceStatus.BtleError.BTLE_CONNECT_GATT_TIMEOUT));
                        break;
                    } else if (ticks % 5 == 0) {
                        Log2.verbose(logTag, "handleEvent still connecting...");
                    }
                    break;
                }
                case STATE_EXIT:
                    // we are preparing to leave this state
                    break;
                case REQUEST_DISCONNECT:
                    GattClient gatt;
                    synchronized (gattRef) {
                        gatt = gattRef.get();
                    }
                    // The client is handed over so DisconnectingState can disconnect it and
                    // DisconnectedState can close it.
                    gotoState(new DisconnectingState(gatt));
                    break;

                case REQUEST_INTERRUPT: {
                    GattClient gattClient;
                    synchronized (gattRef) {
                        gattClient = gattRef.get();
                    }
                    gotoState(new RecoveringState(gattClient, DeviceStatus.BtleError.BTLE_INTERUPTED));
                    break;
                }
                default:
                    Log2.reportAssertion(event);
                    break;
            }
        }

        @Override
        boolean isConnectionActive() {
            return true;
        }

        @Override
        @NonNull
        public String toString() {
            return "CONNECTING";
        }
    }

    /**
     * Optionally asks for a larger MTU before service discovery, moving to DiscoveringState when
     * the request cannot be sent, when any MTU response arrives, or after 30 ticks.
     */
    private class CheckMtuState extends BaseState {

        @NonNull
        final GattClient gatt;

        CheckMtuState(@NonNull GattClient gatt) {
            this.gatt = gatt;
        }

        @NonNull
        @Override
        DeviceStatus.ConnectionState getConnectionState() {
            return DeviceStatus.ConnectionState.CONNECTING;
        }

        @Override
        void onEvent(@NonNull GattEvent event, @NonNull Object... args) {
            super.onEvent(event, args);

            switch (event) {
                case STATE_ENTRY: {
                    if (mtuRequested.get()) {
                        // Once the request is sent, the state waits for GATT_MTU_RSP_RCVD; the new
                        // MTU is not stored in this class, only logged in the callback.
                        boolean result = gatt.requestMtu(512);
                        Log2.verboseOrError(logTag, result, ">> GATT requestMtu", LogFormat.okOrFailed(result));
                        if (!result) {
                            // A gotoState from STATE_ENTRY nests a second transition, so
                            // CheckMtuState is already replaced when handleEvent compares states.
                            gotoState(new DiscoveringState(gatt));
                        }
                    } else {
                        Log2.verbose(logTag, "handleEvent no MTU needed");
                        gotoState(new DiscoveringState(gatt));
                    }
                    break;
                }
                case REQUEST_CONNECT:
                case GATT_CONNECTED:
                case GATT_SERVICES_DISCOVERED:
                    Log2.error(logTag, "Unexpected event", event, "in", this);
                    break;
                case GATT_MTU_RSP_RCVD:
                    gotoState(new DiscoveringState(gatt));
                    break;
                case GATT_DISCONNECTED:
                    // A link loss after connecting is reported as BTLE_CONNECTION_LOST, unlike the
                    // connect failure reported in ConnectingState.
                    gotoState(new RecoveringState(gatt, DeviceStatus.BtleError.BTLE_CONNECTION_LOST));
                    break;
                case DISCOVERY_RESULT_RCVD:
                    break;
                case POLL:
                    long numTicks = incrementTicks();
                    if (numTicks >= 30) {
                        // no MTU response, continue with service discovery anyway
                        Log2.error(logTag, "handleEvent TIMEOUT");
                        gotoState(new DiscoveringState(gatt));
                    } else if (numTicks % 5 == 0) {
                        Log2.verbose(logTag, "handleEvent still requesting mtu...");
                    }
                    break;
                case STATE_EXIT:
                    // we are preparing to leave this state
                    break;
                case REQUEST_DISCONNECT:
                    gotoState(new DisconnectingState(gatt));
                    break;
                case REQUEST_INTERRUPT: {
                    gotoState(new RecoveringState(gatt, DeviceStatus.BtleError.BTLE_INTERUPTED));
                    break;
                }
                default:
                    Log2.reportAssertion(event);
                    break;
            }
        }

        @Override
        boolean isConnectionActive() {
            return true;
        }

        @Override
        @NonNull
        public String toString() {
            return "CHECK_REQUEST_MTU";
        }
    }

    /**
     * Runs GATT service discovery, optionally with a cache refresh, then queues notification setup
     * and reads and moves to ConnectedState; trackDiscoveryEvent records how each attempt ended.
     */
    private class DiscoveringState extends BaseState {

        /**
         * Decided once in the constructor from the refresh mode and the charChangeImminent flag.
         */
        final boolean refreshCache;
        /**
         * 1 for the first discovery request, 2 after a refreshing attempt is re-sent without
         * refresh; appended to every tracking event.
         */
        int discoveryMode = 1;
        @NonNull
        final GattClient gatt;

        DiscoveringState(@NonNull GattClient gatt) {
            this.gatt = gatt;

            boolean charChangeImminent;
            // Reading and clearing in one lock hold means a setCharChangeImminent call made after
            // this point counts for the next discovery instead.
            synchronized (sharedState) {
                charChangeImminent = sharedState.charChangeImminent;
                sharedState.charChangeImminent = false;
            }

            RefreshPolicy.RefreshMode refreshMode = connectConfig.getRefreshMode();
            Log2.verbose(logTag, "State_DISCOVERING_SERVICES charChangeImminent=" + charChangeImminent,
                    "refreshGattCacheMode=" + refreshMode);

            boolean refreshGattCache;
            // Example: under REFRESH_ON_DFU_IMMINENT_CONNECT a pending charChangeImminent gives a
            // refreshing discovery and no flag gives a normal one; REFRESH_EVERY_CONNECT always
            // refreshes, and any other mode never does.
            switch (refreshMode) {
                case REFRESH_ON_DFU_IMMINENT_CONNECT:
                    refreshGattCache = charChangeImminent;
                    break;
                case REFRESH_EVERY_CONNECT:
                    refreshGattCache = true;
                    break;
                default:
                    refreshGattCache = false;
                    break;
            }
            this.refreshCache = refreshGattCache;
        }

        @Override
        @Nullable
        GattClient getGatt() {
            // no gatt until characteristics have been found
            if (gatt.getAttributeHandles().isEmpty()) {
                return null;
            }
            return gatt;
        }

        @NonNull
        @Override
        DeviceStatus.ConnectionState getConnectionState() {
            return DeviceStatus.ConnectionState.CONNECTING;
        }

        @Override
        void onEvent(@NonNull GattEvent event, @NonNull Object... args) {
            super.onEvent(event, args);
            switch (event) {
                case STATE_ENTRY: {
                    Set<Integer> services = gatt.getAttributeHandles();
                    int numBefore = services.size();
                    // If the client already knows its handles, discovery is skipped and the
                    // existing handles are used directly.
                    if (numBefore > 0) {
                        Log2.warn(logTag, "handleEvent", numBefore, "chars already found in", this);
                        setupReadAndNotifications();
                        host.onCharacteristicsDiscovered(services);
                        gotoState(new ConnectedState(gatt));
                        trackDiscoveryEvent("charsExist");
                        break;
                    }

                    boolean result = gatt.discoverServices(refreshCache);
                    Log2.verboseOrError(logTag, result, ">> GATT discoverServices refresh=" + refreshCache,
                            LogFormat.okOrFailed(result));

                    // Only a failed request moves on here; a sent request waits for
                    // GATT_SERVICES_DISCOVERED or the POLL timeout.
                    if (!result) {
                        gotoState(new RecoveringState(gatt, DeviceStatus.BtleError.BTLE_DISCOVER_SERVICES_FAILURE));
                        trackDiscoveryEvent("reqFailed");
                    }
                    break;
                }
                case REQUEST_CONNECT:
                case GATT_CONNECTED:
                case GATT_MTU_RSP_RCVD:
                    Log2.error(logTag, "Unexpected event", event, "in", this);
                    break;
                case GATT_SERVICES_DISCOVERED: {
                    boolean success = (Boolean) args[0];
                    if (success) {
                        Set<Integer> services = gatt.getAttributeHandles();
                        int numCharacteristics = services.size();
                        Log2.verbose(logTag, "handleEvent", numCharacteristics, "characteristics found in", this);
                        // A successful discovery with no characteristics still reaches
                        // ConnectedState, but nothing is queued and the host is not told about
                        // handles.
                        if (numCharacteristics > 0) {
                            setupReadAndNotifications();
                            host.onCharacteristicsDiscovered(services);
                        }
                        gotoState(new ConnectedState(gatt));
                        trackDiscoveryEvent("success");
                    } else {
                        gotoState(new RecoveringState(gatt, DeviceStatus.BtleError.BTLE_DISCOVER_SERVICES_FAILURE));
                        trackDiscoveryEvent("rspFailed");
                    }
                    break;
                }
                case GATT_DISCONNECTED:
                    gotoState(new RecoveringState(gatt, DeviceStatus.BtleError.BTLE_CONNECTION_LOST));
                    trackDiscoveryEvent("disconnected");
                    break;
                case DISCOVERY_RESULT_RCVD:
                    break;
                case POLL: {
                    long numTicks = incrementTicks();
                    // Example with refresh: tick 10 re-sends discovery without refresh and sets
                    // discoveryMode to 2, and tick 20 times out; without refresh only tick 20
                    // acts, apart from logging every fifth tick.
                    if (numTicks >= 20) {
                        Log2.error(logTag, "handleEvent TIMEOUT in", this);
                        gotoState(new RecoveringState(gatt, DeviceStatus.BtleError.BTLE_DISCOVER_SERVICES_TIMEOUT));
                        trackDiscoveryEvent("timeout20");
                    } else if (refreshCache && numTicks == 10) {
                        // refresh discovery is taking too long, retry without refreshing the cache
                        Log2.error(logTag, "handleEvent refresh TIMEOUT, revert to normal discovery in", this);
                        boolean result = gatt.discoverServices(false);
                        Log2.verboseOrError(logTag, result, ">> GATT discoverServices refresh=false",
                                LogFormat.okOrFailed(result));
                        discoveryMode = 2;
                    } else if (numTicks % 5 == 0) {
                        Log2.verbose(logTag, "handleEvent still discovering...");
                        break;
                    }
                    break;
                }
                case STATE_EXIT:
                    // we are preparing to leave this state
                    break;
                case REQUEST_DISCONNECT:
                    gotoState(new DisconnectingState(gatt));
                    trackDiscoveryEvent("disconnect");
                    break;
                case REQUEST_INTERRUPT: {
                    gotoState(new RecoveringState(gatt, DeviceStatus.BtleError.BTLE_INTERUPTED));
                    trackDiscoveryEvent("interrupt");
                    break;
                }
                default:
                    Log2.reportAssertion(event);
                    break;

            }
        }

        /**
         * Example: a successful first discovery without refresh sends "success-1-normal" keyed by
         * the sensor type, and a timeout after the retry sends "timeout20-2-refresh".
         */
        private void trackDiscoveryEvent(@NonNull String event) {
            String sensorType = "" + host.getDeviceModel().getSensorType();
            event += "-" + discoveryMode;
            event += "-" + (refreshCache ? "refresh" : "normal");
            Log2.verbose(logTag, "trackEvent", event, "in", this);
            List<Pair<String,String>> params = new ArrayList<>();
            params.add(new Pair<>(sensorType, event));
            Log2.send("BTLE-DiscoverServices", params);
        }

        @Override
        boolean isConnectionActive() {
            return true;
        }

        @Override
        @NonNull
        public String toString() {
            return "DISCOVERING";
        }
    }

    /**
     * Holds the established connection: it exposes the client for queued commands, reports ticks
     * to the host, and leaves on a link loss, an interrupt or a disconnect request.
     */
    private class ConnectedState extends BaseState {

        /**
         * Counts the same POLLs as ticks; it only drives the log line written every 60 ticks.
         */
        long connectedTicks = 0;
        @NonNull
        final GattClient gatt;

        ConnectedState(@NonNull GattClient gatt) {
            this.gatt = gatt;
        }

        @Override
        GattClient getGatt() {
            return gatt;
        }

        @NonNull
        @Override
        DeviceStatus.ConnectionState getConnectionState() {
            return DeviceStatus.ConnectionState.CONNECTED;
        }

        @Override
        void onEvent(@NonNull GattEvent event, @NonNull Object... args) {
            super.onEvent(event, args);

            switch (event) {
                case STATE_ENTRY:
                    // Let another device waiting to connect proceed
                    synchronized (CONNECT_QUEUE) {
                        // Removing the device on entry lets the next waiting device connect.
                        CONNECT_QUEUE.removeAll(device);
                    }
                    // After the queue is freed, the client is asked to prefer the 1M PHY.
                    gatt.setPreferredPhy1M();
                    break;
                case REQUEST_CONNECT:
                case GATT_CONNECTED:
                case GATT_SERVICES_DISCOVERED:
                case GATT_MTU_RSP_RCVD:
                    Log2.error(logTag, "Unexpected event", event, "in", this);
                    break;
                case GATT_DISCONNECTED:
                    // A link loss goes to recovery, which reconnects, and not to
                    // DisconnectedState.
                    gotoState(new RecoveringState(gatt, DeviceStatus.BtleError.BTLE_CONNECTION_LOST));
                    break;
                case DISCOVERY_RESULT_RCVD:
                    break;
                case POLL:
                    // ticks and connectedTicks rise together here; the host receives ticks.
                    long numTicks = incrementTicks();
                    host.onConnectedTick(numTicks);
                    connectedTicks++;
                    if (connectedTicks % 60 == 0) {
                        Log2.verbose(logTag, "handleEvent connected for", connectedTicks, "sec");
                    }
                    break;
                case STATE_EXIT:
                    // we are preparing to leave this state
                    break;
                case REQUEST_DISCONNECT:
                    gotoState(new DisconnectingState(gatt));
                    break;
                case REQUEST_INTERRUPT: {
                    gotoState(new RecoveringState(gatt, DeviceStatus.BtleError.BTLE_INTERUPTED));
                    break;
                }
                default:
                    Log2.reportAssertion(event);
                    break;
            }
        }

        @Override
        boolean isConnectionActive() {
            return true;
        }

        @Override
        @NonNull
        public String toString() {
            return "CONNECTED";
        }
    }


    /**
     * Asks the client to disconnect and waits up to DISCONNECT_TIMEOUT_TICKS for GATT_DISCONNECTED
     * before moving to DisconnectedState, which closes the client.
     */
    private class DisconnectingState extends BaseState {

        @Nullable
        final GattClient gatt;

        DisconnectingState(@Nullable GattClient gatt) {
            this.gatt = gatt;
        }

        @NonNull
        @Override
        DeviceStatus.ConnectionState getConnectionState() {
            return DeviceStatus.ConnectionState.DISCONNECTING;
        }

        @Override
        void onEvent(@NonNull GattEvent event, @NonNull Object... args) {
            super.onEvent(event, args);

            switch (event) {
                case STATE_ENTRY: {

                    // Let another device waiting to connect proceed
                    synchronized (CONNECT_QUEUE) {
                        CONNECT_QUEUE.removeAll(device);
                    }

                    // A null client skips the disconnect call.
                    GattClient gatt = this.gatt;
                    if (gatt != null) {
                        gatt.disconnect();
                    }
                    break;
                }
                case REQUEST_CONNECT:
                case GATT_CONNECTED:
                case GATT_SERVICES_DISCOVERED:
                case GATT_MTU_RSP_RCVD:
                case REQUEST_INTERRUPT:
                    Log2.error(logTag, "Unexpected event", event, "in", this);
                    break;
                case GATT_DISCONNECTED: {
                    // The same client is passed on so DisconnectedState can close it.
                    gotoState(new DisconnectedState(gatt));
                    break;
                }
                // A repeated disconnect request is ignored because one is already under way.
                case REQUEST_DISCONNECT:
                case DISCOVERY_RESULT_RCVD:
                case STATE_EXIT:
                    break;
                case POLL: {
                    long numTicks = incrementTicks();

                    // After the timeout the client is still closed by DisconnectedState's entry.
                    if (numTicks >= DISCONNECT_TIMEOUT_TICKS) {
                        Log2.error(logTag, "handleEvent TIMEOUT");
                        gotoState(new DisconnectedState(gatt));
                        break;
                    }

                    if (numTicks % 5 == 0) {
                        Log2.verbose(logTag, "handleEvent still disconnecting...");
                    }
                    break;
                }
                default:
                    Log2.reportAssertion(event);
                    break;

            }
        }

        @Override
        boolean isConnectionActive() {
            return false;
        }

        @NonNull
        @Override
        public String toString() {
            return "DISCONNECTING";
        }
    }


    /**
     * Final state: it closes the client, stops the callback thread three seconds later and has no
     * transition out, so later requests are only logged.
     */
    private class DisconnectedState extends BaseState {

        @Nullable
        GattClient gatt;

        DisconnectedState(@Nullable GattClient gatt) {
            this.gatt = gatt;
        }

        @NonNull
        @Override
        DeviceStatus.ConnectionState getConnectionState() {
            return DeviceStatus.ConnectionState.DISCONNECTED;
        }

        @Override
        void onEvent(@NonNull GattEvent event, @NonNull Object... args) {
            super.onEvent(event, args);

            switch (event) {
                case STATE_ENTRY: {
                    // Let another device waiting to connect proceed
                    synchronized (CONNECT_QUEUE) {
                        CONNECT_QUEUE.removeAll(device);
                    }

                    // The field is cleared after close, so this state closes the client at most
                    // once.
                    if (gatt != null) {
                        gatt.close();
                        gatt = null;
                    }

                    // stop the callback thread after a delay
                    Log2.verbose(logTag, ">> WORKER handleEvent postDelayed in STATE_ENTRY");
                    // Stopping the thread 3000 ms later lets runnables posted before then still
                    // run, including the onStateChanged post that handleEvent makes after this
                    // entry.
                    callbackThread.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log2.verbose(logTag, "<< WORKER handleEvent run in STATE_ENTRY, stopping thread");
                            callbackThread.stop();
                        }
                    }, 3000L);
                    break;
                }
                case REQUEST_CONNECT:
                case GATT_CONNECTED:
                case GATT_SERVICES_DISCOVERED:
                case GATT_MTU_RSP_RCVD:
                case GATT_DISCONNECTED:
                case POLL:
                case REQUEST_INTERRUPT:
                    Log2.error(logTag, "Unexpected event", event, "in", this);
                    break;
                case REQUEST_DISCONNECT:
                case STATE_EXIT:
                case DISCOVERY_RESULT_RCVD:
                    break;
                default:
                    Log2.reportAssertion(event);
                    break;

            }
        }

        @Override
        boolean isConnectionActive() {
            return false;
        }

        @NonNull
        @Override
        public String toString() {
            return "DISCONNECTED";
        }

    }


    /**
     * Tears down the failed connection on entry, waits a number of ticks fixed at construction,
     * then returns to WaitConnectState, which queues the device again.
     */
    private class RecoveringState extends BaseState {

        @Nullable
        final GattClient gatt;
        /**
         * Copied from sharedState.recoveryTicks at construction: 6 normally, 2 after interrupt().
         */
        final int savedRecoveryTicks;

        RecoveringState(@Nullable GattClient gatt, @NonNull DeviceStatus.BtleError error) {
            this.gatt = gatt;

            int savedTicks;

            synchronized (sharedState) {
                savedTicks = sharedState.recoveryTicks;
                sharedState.recoveryTicks = DEFAULT_RECOVERY_TICKS;
            }

            this.savedRecoveryTicks = savedTicks;
            // The host hears of the failure as soon as the state object is created, before the
            // transition, on the event's thread and under the sharedState lock.
            host.onConnectionFailed(error);
        }

        @NonNull
        @Override
        DeviceStatus.ConnectionState getConnectionState() {
            return DeviceStatus.ConnectionState.CONNECTING;
        }

        @Override
        void onEvent(@NonNull GattEvent event, @NonNull Object... args) {
            super.onEvent(event, args);

            switch (event) {
                case STATE_ENTRY: {

                    // Let another device waiting to connect proceed
                    synchronized (CONNECT_QUEUE) {
                        CONNECT_QUEUE.removeAll(device);
                    }

                    // Both disconnect and close run here, so the old client is finished before the
                    // retry creates a new one.
                    GattClient gatt = this.gatt;
                    if (gatt != null) {
                        gatt.disconnect();
                        gatt.close();
                    }
                    break;
                }
                case REQUEST_CONNECT:
                case GATT_CONNECTED:
                case GATT_SERVICES_DISCOVERED:
                case GATT_MTU_RSP_RCVD:
                    Log2.error(logTag, "Unexpected event", event, "in", this);
                    break;
                // A disconnect callback from the torn-down client and repeated interrupts are
                // ignored while waiting.
                case GATT_DISCONNECTED:
                case REQUEST_INTERRUPT:
                case DISCOVERY_RESULT_RCVD:
                case STATE_EXIT:
                    break;
                case POLL:
                    long numTicks = incrementTicks();
                    // Example: with savedRecoveryTicks 6 the state moves on at the sixth POLL;
                    // after an interrupt it moves on at the second.
                    if (numTicks >= savedRecoveryTicks) {
                        Log2.verbose(logTag, "handleEvent RECOVERY COMPLETE");
                        gotoState(new WaitConnectState());
                    }
                    break;
                case REQUEST_DISCONNECT:
                    // The client was already closed on entry, so DisconnectedState gets null and
                    // closes nothing more.
                    gotoState(new DisconnectedState(null));
                    break;
                default:
                    Log2.reportAssertion(event);
                    break;

            }
        }

        @Override
        boolean isConnectionActive() {
            return true;
        }

        @NonNull
        @Override
        public String toString() {
            return "RECOVERING";
        }
    }

    /**
     * Events fed to handleEvent; only GATT_SERVICES_DISCOVERED carries an argument, a Boolean
     * success flag in args[0].
     */
    private enum GattEvent {
        GATT_CONNECTED,
        GATT_DISCONNECTED,
        POLL,
        REQUEST_CONNECT,
        REQUEST_DISCONNECT,
        REQUEST_INTERRUPT,
        STATE_ENTRY,
        STATE_EXIT,
        GATT_SERVICES_DISCOVERED,
        GATT_MTU_RSP_RCVD,
        DISCOVERY_RESULT_RCVD
    }

}
