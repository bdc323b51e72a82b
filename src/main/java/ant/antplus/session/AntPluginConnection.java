/*
 * Drives one ANT+ sensor connection through a finite state machine (Ready, Discovering,
 * Requesting, Connected, Recovering, Disconnected) whose transitions are fed by plugin callbacks,
 * discovery results, received packets and a one-second poller. Callbacks from the plugin and
 * discovery are re-posted onto a per-device worker thread, and each event is then dispatched under
 * the lock on the shared state holder, so only one state handles an event at a time. Subclasses
 * supply requestAccess and report its outcome through onRequestAccessResult; received data comes
 * back through onSensorDataReceived, which keeps the connection's packet timeout alive. Registered
 * interrupts block reconnection until they are deregistered or expire, and a wake lock is held
 * while the current state holds access.
 */
package ant.antplus.session;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.codec.ByteReader;
import app.device.api.Capability;
import app.device.helper.BatteryHelper;
import app.device.helper.DeviceInfoHelper;
import app.device.helper.FirmwareVersionHelper;
import app.device.helper.MessageHelper;
import app.discovery.DiscoveryCallback;
import app.env.HandlerThreadPoster;
import app.env.Poller;
import app.log.Log2;
import app.packet.Packet;
import app.ant.queue.PartialWakeLock;
import app.sensor.model.AntConnectionParams;
import app.sensor.model.ConnectionParams;
import app.sensor.model.DeviceType;
import app.units.TimePeriod;
import battery.status.BatteryStatePacket;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import app.sensors.connector.device.driver.BaseDevice;
import hardware.connector.DeviceConstants;
import hardware.connector.DeviceStatus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Abstract ANT+ device driver; subclasses implement requestAccess, writeBytes and sendData, and
 * must call onRequestAccessResult once the plugin answers an access request.
 */
public abstract class AntPluginConnection extends BaseDevice {
    /**
     * Each thread gets its own ByteReader, initially wrapping a zero-length array, so readers are
     * never shared across threads.
     */
    @NonNull
    protected static final ThreadLocal<ByteReader> threadBuffer = new ThreadLocal<ByteReader>() {
        @Override
        protected ByteReader initialValue() {
            return new ByteReader(new byte[0]);
        }
    };
    /**
     * Inputs to the state machine. request_result_ok carries the granted PCC as params[0] and poll
     * carries the elapsed seconds as a long in params[0]; the other events carry no parameters.
     */
    private enum Event {
        connect,

        request_result_ok,
        request_result_failed,
        discovered,

        packet_processed,

        pcc_closed_dead,
        pcc_searching_tracking,

        state_exit,

        poll,

        interrupt,

        disconnect,
    }
    /**
     * One granted plugin access and whether its last known device state was TRACKING; the owning
     * ConnectedState reports CONNECTED only once every entry is tracking.
     */
    private static class AccessEntry {
        @NonNull
        final AntPluginPcc access;
        /** tracking: true if in TRACKING state. */
        boolean tracking = false;

        AccessEntry(@NonNull AntPluginPcc access) {
            this.access = access;
        }
    }
    /**
     * The current state and the interrupt table, kept together because both are read and written
     * under the lock on this holder.
     */
    private class StateHolder {
        @NonNull
        State state = new ReadyState();
        @NonNull
        Map<Object,Long> interrupts = new HashMap<>();
    }
    /**
     * Lock object for all state transitions and interrupt bookkeeping; postEvent, setState and
     * isConnectionAllowed all synchronize on it, and the lock is reentrant, so a handler may call
     * setState while dispatching.
     */
    @NonNull
    private final StateHolder holder = new StateHolder();

    /**
     * Receives plugin device state changes and turns them into state machine events on the worker
     * thread: SEARCHING and TRACKING become pcc_searching_tracking, DEAD and CLOSED become
     * pcc_closed_dead, and any other value posts nothing.
     */
    @NonNull
    protected final com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc.IDeviceStateChangeReceiver
            deviceStateListener = new com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc.IDeviceStateChangeReceiver() {
        @Override
        public void onDeviceStateChange(@Nullable final DeviceState deviceState) {
            // A null state cannot be mapped to an event, so it is only logged.
            if(deviceState==null){
                Log2.error(getName(), "<< PCC onDeviceStateChange deviceState null");
                return;
            }

            Log2.info(getName(), "<< PCC onDeviceStateChange", deviceState);
            final String threadDesc = "onDeviceStateChange";
            Log2.verbose(getName(), ">> Thread post in "+threadDesc, deviceState);
            workerThread.post(new Runnable() {
                @Override
                public void run() {
                    Log2.verbose(getName(), "<< Thread run in "+threadDesc, deviceState);
                    switch (deviceState) {
                        case SEARCHING:
                        case TRACKING:
                            postEvent(Event.pcc_searching_tracking);
                            break;
                        case DEAD:
                        case CLOSED:
                            postEvent(Event.pcc_closed_dead);
                            break;
                    }
                }
            });
        }
    };
    /**
     * Stores each RSSI reading in the connection params; checkRequestAccess later uses the age of
     * that reading to decide whether to skip discovery.
     */
    @NonNull
    private final RssiHandler channelListener = new RssiHandler() {
        @Override
        @NonNull
        protected String getTag() {
            return getName();
        }

        @Override
        protected void onRssi(int rssi) {
            getParams().setRssi(rssi);
        }
    };
    /**
     * Bridge handed to the registered helpers, forwarding their lookups, capability notices and
     * outgoing bytes to this connection.
     */
    @NonNull
    private final MessageHelper.MessageSender requestListener = new MessageHelper.MessageSender() {
        @Override
        @NonNull
        public DeviceType getConnection() {
            return AntPluginConnection.this.getConnection();
        }

        @Override
        public Capability findHelper(@NonNull Capability.CapabilityType capType) {
            return AntPluginConnection.this.findHelper(capType);
        }

        // True only while the state machine reports CONNECTED, which in the connected state means
        // every held access is tracking.
        @Override
        public boolean isConnected() {
            return getConnectionState()==DeviceStatus.ConnectionState.CONNECTED;
        }

        @Override
        public void onCapabilityRegistered(@NonNull Capability.CapabilityType capType) {
            getListener().onCapabilityChanged(AntPluginConnection.this, capType);
        }

        @Override
        public boolean send(@NonNull Object key, @NonNull byte[] data) {
            return writeBytes(key, data);
        }

        @Override
        public int getMtu() {
            return getChannelNumber();
        }
    };

    /**
     * When true, access is requested only after the device was heard recently or found again by
     * discovery; when false, access is requested straight away.
     */
    private final boolean preDiscover;

    /**
     * Initial idle state before connect; holds no access and does not run the poller.
     */
    private class ReadyState extends State {

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... params) {
            switch (event) {
                // A grant arriving here was not asked for, so it is released at once and the event
                // reports unhandled.
                case request_result_ok:
                    AntPluginPcc access = (AntPluginPcc) params[0];
                    Log2.error(getName(), "handleEvent", event, "unexpected", describePcc(access));
                    releaseAccess(access);
                    return false;

                case interrupt:
                case state_exit:
                    return true;

                // Starts the connection if no interrupt is active; otherwise it goes to
                // Recovering, whose poll retries once interrupts clear.
                case connect:
                    Log2.info(getName(), "handleEvent", event);
                    boolean allowed = isConnectionAllowed();
                    if (allowed)
                        return checkRequestAccess();
                    else
                        return setState(new RecoveringState());

                // Every other event is logged as unexpected and reported unhandled.
                case discovered:
                case request_result_failed:
                case poll:
                case packet_processed:
                case pcc_closed_dead:
                case pcc_searching_tracking:
                case disconnect:
                    return rejectEvent(event);
            }
            Log2.reportAssertion(event);
            return false;
        }

        @Override
        boolean holdsAccess() {
            return false;
        }

        @Override
        boolean isActive() {
            return false;
        }

        @NonNull
        @Override
        DeviceStatus.ConnectionState connectionState() {
            return DeviceStatus.ConnectionState.DISCONNECTED;
        }

        @NonNull
        @Override
        public String toString() {
            return "Ready";
        }
    }
    /**
     * Asks the plugin for access; the outcome must be reported back through onRequestAccessResult,
     * which feeds request_result_ok or request_result_failed to the state machine.
     */
    protected abstract void requestAccess(@NonNull Context context);

    /**
     * Waiting for discovery to report the configured device number before requesting access.
     */
    private class DiscoveringState extends State {

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... params) {
            switch(event){
                // Leaving this state hands the discovery callback to the listener, logged as
                // stopping discovery.
                case state_exit:
                    Log2.info(getName(), "handleEvent", event, "stop discovery");
                    getListener().onEvent(discoveryCallback);
                    return true;

                // The device was seen, so access is requested and the machine moves to Requesting,
                // which then waits for the plugin's result.
                case discovered:
                    Log2.info(getName(), "handleEvent", event);
                    Log2.info(getName(), ">> PCC requestAccess");
                    requestAccess(getContext());
                    setState(new RequestingState());
                    return true;

                case disconnect:
                    Log2.info(getName(), "handleEvent", event);
                    return setState(new DisconnectedState());

                // While allowed, discovery is restarted when the elapsed seconds are a multiple of
                // ten, such as 10, 20 or 30; an interrupt or a failed restart moves to Recovering.
                case poll:
                    long secondsElapsed = (long) params[0];
                    if( isConnectionAllowed() ) {
                        if( secondsElapsed%10==0 ) {//periodically restart discovery
                            Log2.verbose(getName(), "handleEvent still", this);
                            if (!startDiscovery()) {
                                Log2.error(getName(), "handleEvent", event, "restartDiscovery FAILED");
                                return setState(new RecoveringState());
                            }
                        }
                    } else
                        setState(new RecoveringState());
                    return true;

                case request_result_ok:
                case packet_processed:
                case pcc_closed_dead:
                case pcc_searching_tracking:
                case request_result_failed:
                case connect:
                    return rejectEvent(event);

                case interrupt:
                    return true;
            }
            Log2.reportAssertion(event);
            return false;
        }

        @Override
        boolean holdsAccess() {
            return true;
        }

        @Override
        boolean isActive() {
            return true;
        }

        @NonNull
        @Override
        DeviceStatus.ConnectionState connectionState() {
            return DeviceStatus.ConnectionState.CONNECTING;
        }

        @NonNull
        @Override
        public String toString() {
            return "Discovering";
        }
    }
    /**
     * Waiting for the plugin's answer to requestAccess.
     */
    private class RequestingState extends State {

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... params) {
            switch (event) {
                case state_exit:
                case interrupt:
                    return true;

                case disconnect:
                    Log2.info(getName(), "handleEvent", event);
                    setState(new DisconnectedState());
                    return true;

                // Discovery results can still arrive after discovery has led here, so they are
                // logged and treated as handled.
                case discovered:
                    ignoreEvent(event);
                    return true;

                // The granted PCC becomes the first entry of a new ConnectedState.
                case request_result_ok:
                    AntPluginPcc access = (AntPluginPcc) params[0];
                    Log2.info(getName(), "handleEvent", event, describePcc(access));
                    return setState(new ConnectedState(access));

                case request_result_failed:
                    Log2.error(getName(), "handleEvent", event);
                    return setState(new RecoveringState());

                // With no answer after more than 60 elapsed seconds the request is abandoned for
                // Recovering; otherwise a progress line is logged every 5 seconds, for example at
                // 5, 10 and 15.
                case poll:
                    long secondsElapsed = (long) params[0];
                    if( secondsElapsed> 60 ) {//restart
                        Log2.error(getName(), "handleEvent", event, "timeout");
                        setState(new RecoveringState());
                    } else if(secondsElapsed%5==0)
                        Log2.info(getName(), "handleEvent", event, "still", toString());
                    return true;

            case packet_processed:
            case pcc_closed_dead:
            case pcc_searching_tracking:
            case connect:
                return rejectEvent(event);
            }
            Log2.reportAssertion(event);
            return false;
        }

        @Override
        boolean holdsAccess() {
            return true;
        }

        @Override
        boolean isActive() {
            return true;
        }

        @NonNull
        @Override
        DeviceStatus.ConnectionState connectionState() {
            return DeviceStatus.ConnectionState.CONNECTING;
        }

        @NonNull
        @Override
        public String toString() {
            return "Requesting";
        }
    }
    /**
     * Holds one or more granted plugin accesses and watches for a packet timeout.
     */
    private class ConnectedState extends State {
        /**
         * Keyed by the PCC's class, so at most one access per class is kept; guarded by
         * synchronizing on the map itself.
         */
        @NonNull
        final Map<Class<? extends AntPluginPcc>,AccessEntry> accessByClass = new HashMap<>();
        /**
         * Uptime in milliseconds of the last processed packet, starting at construction so a new
         * connection gets a full 60 seconds to deliver its first packet.
         */
        long lastPacketTime = TimePeriod.upTimeMs();
        /**
         * Registers RSSI, device info and battery subscriptions on the granted access so its data
         * flows into the handlers built in the outer constructor.
         */
        public ConnectedState(@NonNull AntPluginPcc access) {
            accessByClass.put(access.getClass(),new AccessEntry(access));
            channelListener.subscribeRssi(access);
            extendedChannel.subscribeDeviceInfo(access);
            pageChannel.subscribeBatteryStatus(access);
        }

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... params) {
            switch (event) {
                case state_exit:
                    return true;

                // A dead or closed plugin, or an interrupt, releases every access and falls back
                // to Recovering, which will retry later.
                case pcc_closed_dead:
                case interrupt:
                    Log2.warn(getName(), "handleEvent", event);
                    releaseAllAccess();
                    setState(new RecoveringState());
                    return true;

                case pcc_searching_tracking:
                    Log2.info(getName(), "handleEvent", event);
                    refreshTrackingStates();
                    return true;

                // A further grant of a class already held replaces the stored entry and releases
                // the older access, so at most one access per class stays open.
                case request_result_ok:
                    synchronized (accessByClass) {
                        AntPluginPcc access = (AntPluginPcc) params[0];
                        AccessEntry existing = accessByClass.put(access.getClass(), new AccessEntry(access));
                        if (existing == null)
                            Log2.info(getName(), "handleEvent", event, "adding", describePcc(access));
                        else {
                            Log2.warn(getName(), "handleEvent", event, "replacing existing", describePcc(access));
                            releaseAccess(existing.access);
                        }
                        refreshTrackingStates();
                        return true;
                    }

                case disconnect:
                    Log2.info(getName(), "handleEvent", event);
                    releaseAllAccess();
                    setState(new DisconnectedState());
                    return true;

                case connect:
                case discovered:
                    return rejectEvent(event);

                // Each poll either refreshes the tracking flags or, when an interrupt is active or
                // no packet arrived for 60000 ms, releases everything and goes to Recovering.
                case poll:
                    if (isConnectionAllowed() && !TimePeriod.hasElapsed(lastPacketTime, 60_000L))
                        refreshTrackingStates();
                    else {
                        Log2.info(getName(), "handleEvent packet timeout / connection paused");
                        releaseAllAccess();
                        setState(new RecoveringState());
                    }
                    return true;

                // Resets the packet timeout checked on each poll.
                case packet_processed:
                    lastPacketTime = TimePeriod.upTimeMs();
                    return true;

                case request_result_failed:
                    return ignoreEvent(event);
            }

            Log2.reportAssertion(event);
            return false;
        }

        /**
         * Re-reads each access's current device state into its tracking flag and reports a
         * connection state change only when the aggregate moves between CONNECTING and CONNECTED.
         * For example, two entries with one TRACKING and one SEARCHING give CONNECTING; once both
         * are TRACKING the result becomes CONNECTED and listeners are told.
         */
        @NonNull
        DeviceStatus.ConnectionState refreshTrackingStates() {
            synchronized (accessByClass) {
                DeviceStatus.ConnectionState oldState = connectionState();
                for (AccessEntry entry : accessByClass.values()) {
                    DeviceState deviceState = entry.access.getCurrentDeviceState();
                    if (deviceState == null) {
                        Log2.error(getName(), "refreshTrackingStates getCurrentDeviceState returned null", describePcc(entry.access));
                        continue;
                    }

                    switch (deviceState) {
                        case SEARCHING:
                            entry.tracking = false;
                            break;

                        case TRACKING:
                            entry.tracking = true;
                            break;

                        case DEAD:
                        case CLOSED:
                        case UNRECOGNIZED:
                            Log2.error(getName(), "refreshTrackingStates", describePcc(entry.access), deviceState);
                            entry.tracking = false;
                            break;
                    }
                }
                DeviceStatus.ConnectionState newState = connectionState();
                // Listeners are told only on a real change, so repeated refreshes on every poll do
                // not repeat notifications.
                if (oldState!=newState) {
                    Log2.info(getName(), "refreshTrackingStates", oldState, "to", newState);
                    onConnectionStateChanged(newState);
                }
                return newState;
            }
        }
        /**
         * Queues a release for every held access on the worker thread; the entries stay in the
         * map, and callers leave this state right after.
         */
        void releaseAllAccess() {
            Log2.info(getName(), "releaseAccessAllPccs");
            synchronized (accessByClass) {
                for (AccessEntry entry : accessByClass.values())
                    releaseAccess(entry.access);
            }
        }
        @Override
        boolean holdsAccess() {
            return true;
        }

        @Override
        boolean isActive() {
            return true;
        }

        /**
         * CONNECTING while any entry is not yet tracking. New entries start untracked, so a fresh
         * connection reports CONNECTING until the first refresh sees TRACKING; with no entries the
         * loop finds nothing and the result is CONNECTED.
         */
        @NonNull
        @Override
        DeviceStatus.ConnectionState connectionState() {
            synchronized(accessByClass){
                for(AccessEntry entry :accessByClass.values()){
                    if(!entry.tracking)
                        return DeviceStatus.ConnectionState.CONNECTING;
                }
                return DeviceStatus.ConnectionState.CONNECTED;
            }
        }

        @NonNull
        @Override
        public String toString() {
            return "Connected";
        }
    }
    /**
     * Back-off state after a failure, timeout or interrupt; holds no plugin access of its own but
     * keeps polling so it can retry.
     */
    private class RecoveringState extends State {

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... params) {
            switch (event) {
                case packet_processed:
                case pcc_searching_tracking:
                case request_result_failed:
                case connect:
                case discovered:
                    return rejectEvent(event);

                case interrupt:
                case state_exit:
                    return true;

                // Late closed or dead reports from an access already released are expected here
                // and only logged.
                case pcc_closed_dead:
                    return ignoreEvent(event);

                // A grant reaching this state was not asked for, so it is released at once and the
                // event reports unhandled.
                case request_result_ok:
                    AntPluginPcc access = (AntPluginPcc) params[0];
                    Log2.error(getName(), "handleEvent", event, "unexpected", describePcc(access));
                    releaseAccess(access);
                    return false;

                case disconnect:
                    Log2.info(getName(), "handleEvent", event);
                    return setState(new DisconnectedState());

                // Once no interrupt is active and at least 5 elapsed seconds have passed, a new
                // attempt starts via checkRequestAccess, which always changes state; while
                // blocked, a message is logged every 20 seconds.
                case poll:
                    long secondsElapsed = (long) params[0];
                    boolean allowed = isConnectionAllowed();
                    if( allowed ) {
                        if( secondsElapsed>=5){//5 seconds delay before establishing connection again
                            Log2.info(getName(), "handleEvent", event, "timeout");
                            checkRequestAccess();
                        }
                    } else if( secondsElapsed%20==0)
                        Log2.info(getName(), "handleEvent", event, "connection not allowed");
                    return true;
            }
            Log2.reportAssertion(event);
            return false;
        }

        @Override
        boolean holdsAccess() {
            return true;
        }

        @Override
        boolean isActive() {
            return true;
        }

        @NonNull
        @Override
        DeviceStatus.ConnectionState connectionState() {
            return DeviceStatus.ConnectionState.CONNECTING;
        }

        @NonNull
        @Override
        public String toString() {
            return "Recovering";
        }
    }

    /**
     * Final state after disconnect; it neither polls nor holds the wake lock and rejects every
     * further request.
     */
    private class DisconnectedState extends State {

        @Override
        boolean handleEvent(@NonNull Event event, @NonNull Object... params) {
            switch (event) {
                // A grant that completes after disconnect is released so the plugin access is not
                // left open.
                case request_result_ok:
                    AntPluginPcc access = (AntPluginPcc) params[0];
                    Log2.error(getName(), "handleEvent", event, "unexpected", describePcc(access));
                    releaseAccess(access);
                    return true;

                case interrupt:
                case state_exit:
                    return true;

                case pcc_closed_dead:
                    return ignoreEvent(event);

                case connect:
                case packet_processed:
                case pcc_searching_tracking:
                case disconnect:
                case request_result_failed:
                case discovered:
                case poll:
                    return rejectEvent(event);
            }
            Log2.reportAssertion(event);
            return false;
        }

        @Override
        boolean holdsAccess() {
            return false;
        }

        @Override
        boolean isActive() {
            return false;
        }

        @NonNull
        @Override
        public String toString() {
            return "Disconnected";
        }

        @NonNull
        @Override
        DeviceStatus.ConnectionState connectionState() {
            return DeviceStatus.ConnectionState.DISCONNECTED;
        }
    }
    /**
     * Base for all states. holdsAccess controls the wake lock and isActive controls the poller in
     * setState, while connectionState is what getConnectionState reports.
     */
    private abstract class State {
        abstract boolean handleEvent(@NonNull Event event, @NonNull Object... params);
        abstract boolean holdsAccess();
        abstract boolean isActive();
        @NonNull
        abstract DeviceStatus.ConnectionState connectionState();

        @NonNull
        @Override
        public abstract String toString();

        /**
         * Logs an event the current state does not expect and reports it as unhandled.
         */
        boolean rejectEvent(@NonNull Event event) {
            Log2.warn(getName(), "handleEvent unexpected", event, "in", toString());
            return false;
        }
        /**
         * Logs an event the current state deliberately drops and reports it as handled.
         */
        boolean ignoreEvent(@NonNull Event event) {
            Log2.info(getName(), "handleEvent ignore", event, "in", toString());
            return true;
        }

    }

    /**
     * Ticks once per second on the worker thread's looper while the state is active, feeding poll
     * events via onPoll.
     */
    @NonNull
    private final Poller pollTimer;
    /**
     * Per-device thread onto which plugin callbacks, access releases and connect and disconnect
     * requests are posted, so their effects run in order.
     */
    @NonNull
    protected final HandlerThreadPoster workerThread;
    /**
     * Receives discovery results and posts discovered only for results whose device number matches
     * this connection's params; found, lost and RSSI callbacks are all treated alike.
     */
    @NonNull
    private final DiscoveryCallback discoveryCallback = new DiscoveryCallback() {
        private void handleDiscoveryResult(@NonNull ConnectionParams connection){
            if( connection instanceof AntConnectionParams ){
                AntConnectionParams params = (AntConnectionParams)connection;
                AntConnectionParams myParams = (AntConnectionParams) getParams();
                // Results for other devices on the same transport are skipped.
                if( params.getDeviceNumber2()==myParams.getDeviceNumber2() ) {
                    final String threadDesc = "handleDiscoveryResult";
                    Log2.verbose(getName(), ">> Thread post in " + threadDesc, connection);
                    // Posts to the worker thread's handler, or to a handler for the calling thread
                    // if the worker has stopped, as getHandler decides.
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            Log2.verbose(getName(), "<< Thread run in " + threadDesc);
                            postEvent(Event.discovered);
                        }
                    });
                }
            }else
                Log2.error(getName(), "handleDiscoveryResult unexpected class", connection);
        }

        @Override
        public void onDeviceLost(@NonNull ConnectionParams connection) {
            handleDiscoveryResult(connection);
        }

        @Override
        public void onDeviceRssiChanged(@NonNull ConnectionParams connection, int rssi) {
            handleDiscoveryResult(connection);
        }

        @Override
        public void onDeviceFound(@NonNull ConnectionParams connection) {
            handleDiscoveryResult(connection);
        }

        @Override
        public String toString() {
            return getParams().toString();
        }
    };
    /**
     * Held while the current state holds access and released otherwise; switched in setState.
     */
    @NonNull
    private final PartialWakeLock channelManager;
    @NonNull
    private final DeviceInfoHandler extendedChannel;
    @NonNull
    private final BatteryEventHandler pageChannel;

    /**
     * Picks the next step of a connection attempt. With preDiscover and an RSSI reading at most
     * 60000 ms old, for example 12000 ms, access is requested directly; an older reading starts
     * discovery, and a failed start falls back to Recovering. Without preDiscover access is always
     * requested directly. Every path ends in setState, so it always returns true.
     */
    private boolean checkRequestAccess(){
        long msSinceInRoom = getParams().getRssiAge();
        Log2.info(getName(), "checkRequest preDiscover="+preDiscover, "msSinceInRoom="+msSinceInRoom);
        if(preDiscover) {
            if (msSinceInRoom <= 60_000) {
                Log2.info(getName(), ">> PCC requestAccess");
                requestAccess(getContext());
                setState(new RequestingState());
                return true;
            } else if (startDiscovery()) {
                Log2.info(getName(), "checkRequest startDiscovery OK");
                return setState(new DiscoveringState());
            } else
                Log2.error(getName(), "checkRequest startDiscovery FAILED");
        }else{
            Log2.info(getName(), ">> PCC requestAccess");
            requestAccess(getContext());
            setState(new RequestingState());
            return true;
        }
        return setState(new RecoveringState());
    }
    /**
     * Sends bytes for the given key; helpers reach it through requestListener.send.
     */
    protected abstract boolean writeBytes(@NonNull Object key, @NonNull byte[] data);

    protected abstract void sendData(@NonNull byte[] data);
    /**
     * Null-tolerant text for log lines.
     */
    @NonNull
    private static String describePcc(@Nullable AntPluginPcc access) {
        return access!= null? access.toString() : "null";
    }

    /**
     * Runs the plugin's releaseAccess on the worker thread rather than inside the state lock,
     * logging how long the call took.
     */
    private void releaseAccess(@NonNull final AntPluginPcc access) {
        final String accessDesc = describePcc(access);
        Log2.verbose(getName(), ">> Thread post releaseAccess in releaseAccess", accessDesc);
        workerThread.post(new Runnable() {
            @Override
            public void run() {
                Log2.verbose(getName(), "<< Thread run releaseAccess in releaseAccess", accessDesc);
                Log2.info(getName(), ">> PCC releaseAccess", accessDesc);
                long startTime = TimePeriod.upTimeMs();
                access.releaseAccess();
                Log2.verbose(getName(), "releaseAccess took", TimePeriod.upTimeMs() - startTime, "ms");
            }
        });
    }

    /**
     * Entry point for subclasses when the plugin answers requestAccess; the outcome is turned into
     * an event on the worker thread.
     */
    protected final void onRequestAccessResult(
            @Nullable final AntPluginPcc access,
            @NonNull final RequestAccessResult result) {
        // Success needs both a non-null access and a SUCCESS result; a null access with SUCCESS
        // still counts as a failure.
        boolean resultOk =
                access!=null &&
                        result== RequestAccessResult.SUCCESS;
        final boolean resultOk2 = resultOk;
        final String threadDesc = "onRequestAccessResult";
        Log2.verboseOrError(getName(), resultOk, ">> Thread post request_result in " + threadDesc, access, result);
        workerThread.post(new Runnable() {
            @Override
            public void run() {
                if(resultOk) {
                    Log2.verbose(getName(), "<< Thread run request_result_ok in " + threadDesc + (resultOk2 ? " OK" : " FAILED"));
                    postEvent(Event.request_result_ok, access);
                }else {
                    Log2.error(getName(), "<< Thread run request_result_failed in " + threadDesc + (resultOk2 ? " OK" : " FAILED"));
                    postEvent(Event.request_result_failed);
                }
            }
        });
    }

    /**
     * Dispatches one event to the current state under the holder lock; the handler's return value
     * is not used here.
     */
    private void postEvent(@NonNull Event event, @NonNull Object... params){
        synchronized (holder) {
            holder.state.handleEvent(event, params);
        }
    }
    /**
     * True only when no interrupt is registered after expired ones are dropped. An interrupt
     * registered at uptime 1000 ms with a 5000 ms duration blocks calls until uptime 6000 ms, when
     * it is removed and, if it was the last, connection is allowed again.
     */
    private boolean isConnectionAllowed(){
        long now = TimePeriod.upTimeMs();
        synchronized(holder) {
            for (Iterator<Map.Entry<Object, Long>> iter = holder.interrupts.entrySet().iterator(); iter.hasNext(); ) {
                Map.Entry<Object, Long> interrupt = iter.next();
                long endTime = interrupt.getValue();//expiry time
                // Expired entries are removed while iterating, through the iterator itself, so the
                // map can be modified during the loop.
                if( now>=endTime)
                {//auto-de-register
                    Log2.verbose(getName(), "isConnectionAllowed auto-releasing", interrupt.getKey());
                    iter.remove();
                }
            }
            return holder.interrupts.isEmpty();
        }
    }

    /**
     * Blocks reconnection for this client until deregistered or, if a duration is given, until it
     * expires. Registering the same client again replaces its expiry time.
     */
    public void registerInterrupt(@NonNull Object client, @Nullable Long autoReleaseDurationMs) {
        Log2.info(getName(), "registerInterrupt", client, "autoReleaseDurationMs="+autoReleaseDurationMs);
        // A null duration gives Long.MAX_VALUE, which never expires. A duration large enough to
        // overflow the sum wraps to a negative time that is already past, so that entry is dropped
        // at the next check.
        long endTime = autoReleaseDurationMs!=null ? TimePeriod.upTimeMs() + autoReleaseDurationMs : Long.MAX_VALUE;
        synchronized (holder) {
            holder.interrupts.put(client, endTime);
        }
    }

    /**
     * Removing a client that was never registered leaves the table unchanged.
     */
    public void deregisterInterrupt(@NonNull Object client) {
        Log2.info(getName(), "deregisterInterrupt", client);
        synchronized (holder) {
            holder.interrupts.remove(client);
        }
    }
    @NonNull
    public AntConnectionParams getDeviceConfig() {
        return (AntConnectionParams) getParams();
    }
    /**
     * Reports the configured device number from the connection params.
     */
    public final int getChannelNumber() {
        return getDeviceConfig().getDeviceNumber2();
    }
    /**
     * Builds the battery and device info handlers for the configured sensor type, then the worker
     * thread, the poller on that thread's looper, and the wake lock; the state machine starts in
     * Ready.
     */
    protected AntPluginConnection(
            @NonNull Context context,
            @NonNull AntConnectionParams deviceInfo,
            @NonNull DeviceListener listener,
            boolean preDiscover) {
        super(context, deviceInfo, listener);
        this.preDiscover = preDiscover;

        // Both handlers receive the sensor type and pass their decoded packets into
        // onSensorDataReceived.
        int channelId = deviceInfo.getAntSensorType();
        pageChannel = new BatteryEventHandler(channelId) {
            @NonNull
            @Override
            protected String getTag() {
                return getName();
            }

            @Override
            protected void onBatteryUpdate(@NonNull BatteryStatePacket packet) {
                onSensorDataReceived(packet);
            }
        };
        extendedChannel = new DeviceInfoHandler(channelId) {
            @NonNull
            @Override
            protected String getTag() {
                return getName();
            }

            @Override
            protected void publishInfo(@NonNull Packet packet) {
                onSensorDataReceived(packet);
            }
        };

        // The device number in the name tells the per-device threads and wake locks apart.
        String threadName = "ANTDevice-"+deviceInfo.getDeviceNumber2();
        workerThread = new HandlerThreadPoster(threadName);
        // The thread is started before its looper is read, so the poller below can be built on
        // that looper.
        workerThread.start2();
        Looper looper = workerThread.getLooper();
        // Fires every 1000 ms and passes the poller's elapsed seconds to onPoll.
        pollTimer = new Poller(1000, looper,"ANTDevice") {
            @Override
            protected void onPoll() {
                AntPluginConnection.this.onPoll(AntPluginConnection.this.pollTimer.getElapsedSeconds(), null);
            }
        };
        // Created with the thread name; held or released only through setState.
        channelManager = new PartialWakeLock(threadName);
    }
    /**
     * Switches states in a fixed order: the old state handles state_exit, then the new state is
     * installed, the poller and wake lock follow the new state's isActive and holdsAccess, and
     * listeners hear of a connection state change only when it differs. Always returns true so
     * handlers can return its result directly.
     */
    private boolean setState(@NonNull State state){
        synchronized (holder) {
            //make sure state exit event is processed first, to free resources before new state is established
            postEvent(Event.state_exit);
            DeviceStatus.ConnectionState oldConnState = holder.state.connectionState();
            DeviceStatus.ConnectionState newConnState = state.connectionState();

            Log2.info(getName(), "setState", holder.state, "to", state);

            holder.state = state;

            // Poll events therefore stop in Ready and Disconnected, which are the states that
            // return false here.
            if (state.isActive())
                pollTimer.start();
            else
                pollTimer.stop();

            Context context = getContext();
            // Released when entering Ready or Disconnected, held in every other state.
            channelManager.setHeld(context,state.holdsAccess());

            // For example, Requesting to Recovering stays CONNECTING and sends nothing, while
            // Recovering to Disconnected reports DISCONNECTED.
            if (oldConnState != newConnState)
                onConnectionStateChanged(newConnState);

            return true;
        }
    }
    /**
     * Opens a discovery session on the params' network type with discoveryCallback and reports
     * whether the callback for that transport is OK.
     */
    private boolean startDiscovery(){
        DeviceListener listener = getListener();
        DeviceConstants.Transport transport = getParams().getNetworkType();
        Log2.info(getName(), ">> DISCOVERER startDiscovery", transport);
        return listener
                .createSession(discoveryCallback,transport)
                .getCallback(transport)
                .isOk();
    }

    /**
     * Registers the info, battery and firmware helpers, then queues the connect event on the
     * worker thread; the event only leaves the Ready state, and other states reject it.
     */
    @Override
    public void connect() {
        Log2.info(getName(), "init");
        Context context = getContext();
        AntConnectionParams params = getDeviceConfig();

        // Helpers are registered before connecting so they exist by the time data or capability
        // changes arrive.
        registerHelper(new DeviceInfoHelper(context, params.getId(),requestListener));
        registerHelper(new BatteryHelper(requestListener));
        registerHelper(new FirmwareVersionHelper(context, requestListener));

        final String threadDesc = "connect";
        Log2.verbose(getName(), ">> Thread post " + threadDesc + " in init");
        workerThread.post(new Runnable() {
            @Override
            public void run() {
                Log2.verbose(getName(), "<< Thread run " + threadDesc + " in init");
                postEvent(Event.connect);
            }
        });
    }

    /**
     * Hands the packet to the base class first, then posts packet_processed, which keeps the
     * connected state's 60 second timeout from firing; other states reject that event.
     */
    @WorkerThread
    @Override
    protected void onSensorDataReceived(@NonNull Packet packet) {
        super.onSensorDataReceived(packet);
        postEvent(Event.packet_processed);
    }
    /**
     * Overrides must call through so the poll event still reaches the state machine; every 20
     * elapsed seconds the active interrupt clients are also logged.
     */
    @androidx.annotation.CallSuper
    protected void onPoll(long secondsElapsed, @Nullable Long secondsToElapse) {
        postEvent(Event.poll, secondsElapsed);
        if(secondsElapsed%20==0){
            synchronized(holder){
                for(Map.Entry<Object,Long> entry: holder.interrupts.entrySet()){
                    Log2.verbose(getName(), "onPoll interruptClient", entry.getKey());
                }
            }
        }
    }
    /**
     * Lets subclasses reset the packet timeout without passing a packet through
     * onSensorDataReceived.
     */
    protected void notifyPacketProcessed() {
        postEvent(Event.packet_processed);
    }
    /**
     * Returns the worker thread's handler, or a handler for the calling thread if the worker has
     * stopped.
     */
    @NonNull
    protected Handler getHandler() {
        Handler handler = workerThread.getHandler();
        if (handler != null)
            return handler;
        Log2.error(getName(), "getHandler called while thread stopped");
        return new Handler();
    }

    /**
     * Helpers send through requestListener, which forwards to writeBytes.
     */
    @NonNull
    @Override
    protected MessageHelper.MessageSender getSensorSource() {
        return requestListener;
    }

    @Override
    public void setDeviceName(@NonNull String deviceName){
        Log2.verbose(getName(),"interrupt");
        postEvent(Event.interrupt);
    }
    /**
     * Queues disconnect on the worker thread and then schedules the thread to stop 3000 ms later,
     * so releases queued by the disconnect transition run first.
     */
    @Override
    public void disconnect() {
        String threadDesc = "disconnect";
        Log2.verbose(getName(), ">> Thread post " + threadDesc + " in " + threadDesc);
        workerThread.post(new Runnable() {
            @Override
            public void run() {
                Log2.info(getName(), "<< Thread run " + threadDesc + " in " + threadDesc);
                postEvent(Event.disconnect);
                final String threadDesc2 = "stopThread";
                Log2.verbose(getName(), ">> Thread post " + threadDesc2 + " in " + threadDesc);
                // Delayed rather than immediate so any releaseAccess tasks already posted during
                // the disconnect have time to execute.
                workerThread.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log2.verbose(getName(), "<< Thread run " + threadDesc2 + " in " + threadDesc);
                        workerThread.stop();
                    }
                }, 3000);
            }
        });
    }
    /**
     * Read under the holder lock so the result matches the state installed by the latest setState.
     */
    @NonNull
    @Override
    public DeviceStatus.ConnectionState getConnectionState(){
        synchronized(holder) {
            return holder.state.connectionState();
        }
    }
}
