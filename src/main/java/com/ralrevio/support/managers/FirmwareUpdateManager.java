/*
 * Runs a firmware update for one or more sensors as a state machine whose current state sits in a
 * shared SharedState object that also serves as the lock. Each start method builds an FwuSession
 * listing the sensors to update in order and passes it to the ready state as a START event. From
 * there the session moves from state to state: it may search for sensors behind a proxy, then
 * connects and starts the upgrade, follows download and install, and finally finalizes or verifies
 * before moving to the next sensor. Events come from three attached receivers, from onTimeTick
 * polls and from start and cancel calls, and each is handled while the lock on state is held.
 * Returning to READY cancels the active upgrade and releases the requested sensors, and state
 * changes, progress and outcomes are published as intents through FwuBroadcasts.
 */
package com.ralrevio.support.managers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.util2.SafeList;
import app.device.api.Capability;
import app.firmware.FirmwareChecker;
import app.firmware.FirmwareVersion;
import app.sensor.model.DeviceType;
import broadcast.BroadcastSender;
import app.sensor.processor.FirmwareUpgradeProcessor;
import app.sensor.processor.RemoteSensor;
import app.sensor.processor.RemoteSensorProcessor;
import app.sensor.std.DelayProvider;
import app.sensor.std.SensorFwuStatus;
import app.sensor.std.SensorQuery;
import app.sensor.std.StdDiscoveryManager;
import app.sensor.std.StdSensor;
import app.sensor.std.StdSensorManager;

import com.ralrevio.crux.codecs.bolt.CruxBoltSensorId;
import com.ralrevio.crux.codecs.bolt.CruxBoltSensorStatus;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Manager to handle firmware updates.  Sends update progress notifications.
 */
public class FirmwareUpdateManager extends StdManager {

    /**
     * Used as the log tag and also as the owner key passed to StdSensor.request and release.
     * Because both calls use the same key, the sensors requested during a session are released
     * under that key when the machine returns to READY.
     */
    @NonNull
    private static final String TAG = "StdFwuManager";

    /**
     * Amount of time to allow for each sensor in an update.
     */
    private static final int SECONDS_PER_SENSOR = 15;
    private static final int STATE_TIMEOUT_SECS = 120;
    /**
     * Limit in seconds, counted from entry into the state, for the search for proxied sensors and
     * for the wait to start an upgrade in ConnectingState. If the state was entered at tick 1000,
     * a poll at 1120 or later fails the session.
     */
    private static final int PAIR_TIMEOUT_SECS = 120;

    /**
     * Limit for VerifyingState to receive a final status from the remote sensor. A poll 180 or
     * more seconds after entry ends the session through handleFailure with code 6.
     */
    private static final int VERIFY_TIMEOUT_SECS = 180;

    // Singleton instance
    @SuppressLint("StaticFieldLeak")
    @Nullable
    private static FirmwareUpdateManager INSTANCE;

    /**
     * Forwards every firmware-update status change to the current state without filtering by
     * sensor. The states that act on it compare the sensor id themselves and return false on a
     * mismatch.
     */
    @NonNull
    private final StdSensor.StdSensorReceiver fwuStateListener = new StdSensor.StdSensorReceiver() {

        @Override
        protected void onFwuStatusChanged(int sensorId) {
            // The lock on state serializes this callback with polls, cancels and start requests,
            // so the current state cannot be replaced while an event is being handled.
            synchronized (state) {
                state.currentState.handleEvent(FwuEvent.FWU_STATE_CHANGE, sensorId);
            }
        }
    };

    /**
     * Turns upgrade failures reported by a FirmwareUpgradeProcessor into FWU_FAIL events. The
     * failure type goes on as args[1], and the states pass it to handleFailure as the error code.
     */
    @NonNull
    private final FirmwareUpgradeProcessor.FirmwareUpgradeReceiver failureListener =
            new FirmwareUpgradeProcessor.FirmwareUpgradeReceiver() {

                @Override
                protected void onUpgradeFailed(int sensorId, int type) {
                    // Drops failures for any sensor other than the one now being updated. During
                    // SEARCHING, or with no session, getCurrentSensorId yields -1, so only a
                    // reported id of -1 would pass.
                    if (getCurrentSensorId() != sensorId) return;

                    synchronized (state) {
                        state.currentState.handleEvent(FwuEvent.FWU_FAIL, sensorId, type);
                    }
                }
            };

    /**
     * Relays status reports for remote sensors behind a sensor to the current state as
     * BOLT_SENSOR_STATUS. The remote id goes in as args[0] and the remote entry's status as
     * args[1], and VerifyingState relies on that order.
     */
    @NonNull
    private final RemoteSensorProcessor.Events sensorStatusListener = new RemoteSensorProcessor.Events() {
        @Override
        protected void onSensorStatus(int id, @NonNull CruxBoltSensorId sensorId) {
            // id is the sensor that carried the report, so only reports arriving through the
            // sensor now being updated are passed on.
            if (getCurrentSensorId() != id) return;

            StdSensor sensor = StdSensorManager.getInstance().getSensorById(id);
            // If the carrying sensor or the matching remote entry is unknown, there is no status
            // to pass, so the report is dropped.
            if (sensor == null) return;
            RemoteSensor remoteSensor = sensor.getBoltEntry(sensorId);
            if (remoteSensor == null) return;

            synchronized (state) {
                state.currentState.handleEvent(FwuEvent.BOLT_SENSOR_STATUS,
                        sensorId, remoteSensor.getStatus()
                );
            }
        }
    };

    /**
     * The same instance is given to startDiscovery in SearchingState and to every stopDiscovery
     * call in ConnectingState and setState.
     */
    @NonNull
    private final DelayProvider timeSource = new DelayProvider() {
        @Nullable
        @Override
        public Long getDelaySeconds() {
            return null;
        }

        @NonNull
        @Override
        public String toString() {
            return "StdFwuManager";
        }
    };

    /**
     * Holds everything the states share. The instance is also the lock, and every read or write of
     * these fields happens while the lock on state is held, either directly or through a caller of
     * handleEvent.
     */
    private class SharedState {

        /**
         * The processor whose upgrade ConnectingState started or joined. setState cancels its
         * upgrade and clears this field on every return to READY.
         */
        @Nullable
        private FirmwareUpgradeProcessor activeMonitor;

        /**
         * Starts in READY; only setState replaces it.
         */
        @NonNull
        private BaseState currentState = new ReadyState();
        /**
         * Time of the latest onTimeTick, in the units of timeSecs. It is written after the poll is
         * handled, so a state entered during a poll takes the previous tick's time.
         */
        private long lastEventTime = 0;
        /**
         * Copied from lastEventTime in setState. It is subtracted from the polled time to measure
         * the search, connect and verify timeouts.
         */
        private long stateEntryTime = 0;

        // whether the proxy sensor has already been asked to turn off
        private boolean proxyTurnoffRequested = false;

        /**
         * Outcome of the latest session, set on failure or success. A new START or clearLastResult
         * clears it, so after a user cancel it stays null.
         */
        @Nullable
        private FwuResult lastResult = null;
    }

    @NonNull
    private final SharedState state = new SharedState();

    /**
     * Describes one update run. remoteSensors lists the targets in update order, and sensors
     * collects the StdSensor used for each one, so once the search ends the two lists line up by
     * index.
     */
    private static class FwuSession {

        /**
         * The sensor through which the remote sensors are reached. It is null only for
         * startFwuOnProxy, and a null proxy makes ReadyState skip the search.
         */
        @Nullable
        protected StdSensor proxySensor;

        /**
         * Filled on START by copying the targets on the direct path, or with one entry per
         * processed target during the search.
         */
        @NonNull
        protected List<StdSensor> sensors = new ArrayList<>();

        /**
         * Holds a mix of StdSensor and RemoteSensor objects, so the states test each entry with
         * instanceof before casting.
         */
        @NonNull
        protected List<Object> remoteSensors;

        /**
         * Position of the sensor now being updated. It advances after each sensor finishes and is
         * stepped back on the last one, so it stays a valid position after the run ends.
         */
        protected int index = 0;
        /**
         * Version tag to update to. null leaves the choice to findCurrentVersion or to
         * startUpgrade without a file.
         */
        @Nullable
        protected String firmwareVersion;

        /**
         * Last status read in the pairing, downloading, preparing or installing states;
         * getUpdateCount reads its progress.
         */
        @Nullable
        protected SensorFwuStatus fwuStatus;

        public FwuSession(@Nullable StdSensor proxySensor, @NonNull List<Object> remoteSensors, @Nullable String fwTag) {
            this.proxySensor = proxySensor;
            this.remoteSensors = remoteSensors;
            this.firmwareVersion = fwTag;
        }

    }

    /**
     * Base of the states. Its helpers read the current target through getSession, and READY, which
     * has no session, gets null or -1 from them.
     */
    private abstract class BaseState {

        abstract int getStateCode();

        @Nullable
        abstract FwuSession getSession();

        @NonNull
        String getName() {
            return ("StdFwuManager" + "-" + FwuState.getStateName(getStateCode()));
        }

        /**
         * Takes the type from whatever object sits at index in remoteSensors: a RemoteSensor
         * reports its product type and a StdSensor its sensor type.
         */
        @Nullable
        DeviceType getProductType() {
            FwuSession session = getSession();
            if (session != null) {
                Object obj = session.remoteSensors.get(session.index);
                if (obj instanceof StdSensor) {
                    return ((StdSensor) obj).getSensorType();
                } else {
                    return ((RemoteSensor) obj).getProductType();
                }
            }
            return null;
        }

        /**
         * Reads from sensors rather than remoteSensors, so it needs an entry at index. During
         * SEARCHING that list can still be empty, which is why setState avoids calling it there.
         */
        int getSensorId() {
            FwuSession session = getSession();
            if (session != null) {
                return session.sensors.get(session.index).getSensorId();
            }
            return -1;
        }

        /**
         * Returns the target's own id as listed in remoteSensors: an int for a StdSensor, or the
         * CruxBoltSensorId for a RemoteSensor. FwuBroadcasts writes either kind into the failure
         * or success intent.
         */
        @Nullable
        Object getOriginalId() {
            FwuSession session = getSession();
            if (session != null) {
                Object obj = session.remoteSensors.get(session.index);
                if (obj instanceof StdSensor) {
                    return ((StdSensor) obj).getSensorId();
                } else {
                    return ((RemoteSensor) obj).getSensorId();
                }
            }
            return null;
        }

        /**
         * Handles one event with its arguments. The result is returned to cancelFwu and the start
         * methods, and it is false only when a status change names another sensor.
         */
        abstract boolean handleEvent(int event, Object... args);

        /**
         * When true, setState broadcasts a state change on entering the state.
         */
        abstract boolean isNotifying();

        /**
         * When true, onTimeTick passes POLL events to the state. Only the searching, connecting
         * and verifying states return true.
         */
        abstract boolean hasTimeout();

        /**
         * cancelFwu checks this before it sends USER_CANCEL, so a state that answers false never
         * receives that event from it.
         */
        abstract boolean canCancel();

        /**
         * Ends the session as a failure. It broadcasts the error code with the current target,
         * records an FwuResult and returns to READY, where setState cancels the upgrade and
         * releases the sensors.
         */
        boolean handleFailure(int errorCode) {
            int sensorId = getSensorId();
            DeviceType productType = getProductType();
            if (productType == null) {
                Log2.error(getName(), "handleFwuFailure current product type is null - unexpected");
                // The broadcast needs a product type, so a fixed default type is used when none is
                // found.
                productType = DeviceType.WAHOO_TICKR;
            }

            // The count is the length of remoteSensors, so a proxy placed in that list is counted
            // as one of the updates.
            int size = FirmwareUpdateManager.this.getSensorCount();

            FwuBroadcasts.sendFailed(getAppContext(), sensorId, productType, errorCode, size, getOriginalId());
            synchronized (state) {
                state.lastResult = new FwuResult(sensorId, productType, errorCode, size);
            }
            return setState(new ReadyState());
        }

        /**
         * Logs the event at verbose level and reports it as handled.
         */
        boolean ignoreEvent(int event) {
            Log2.verbose(getName(), "ignoring event: " + FwuEvent.getEventName(event));
            return true;
        }

        /**
         * Works like ignoreEvent but logs the event as an error; the caller still gets true.
         */
        boolean unexpectedEvent(int event) {
            Log2.error(getName(), "unexpected event: " + FwuEvent.getEventName(event));
            return true;
        }
    }

    /**
     * Idle state with no session. It acts only on START and drops poll and status events.
     */
    private class ReadyState extends BaseState {

        public ReadyState() {
            Log2.debug(getName(), "entered state");
        }

        @Override
        int getStateCode() {
            return FwuState.READY;
        }

        @Nullable
        @Override
        FwuSession getSession() {
            return null;
        }

        @Override
        boolean handleEvent(int event, Object... args) {
            switch (event) {
                case FwuEvent.START: {
                    // A new attempt clears the previous result before any checks run.
                    state.lastResult = null;
                    FwuSession session = (FwuSession) args[0];
                    // Without a proxy every target must already be a StdSensor, so the search is
                    // skipped.
                    if (session.proxySensor == null) {
                        for (Object o : session.remoteSensors) {
                            if (o instanceof StdSensor) {
                                session.sensors.add((StdSensor) o);
                            } else {
                                // A RemoteSensor in a session without a proxy cannot be reached.
                                // The start is reported as failed with the list size, and with no
                                // original id because READY has no session.
                                FwuBroadcasts.sendFailed(getAppContext(), 0, DeviceType.WAHOO_TICKR, 20, session.remoteSensors.size(), getOriginalId());
                                // Unlike the other failure paths, this one stores no result, so
                                // lastResult stays null.
                                return setState(new ReadyState());
                            }
                        }
                        return setState(new ConnectingState(session));
                    } else {
                        // With a proxy, each target must first be matched to a known sensor.
                        return setState(new SearchingState(session));
                    }
                }
                // These events can still arrive while idle and are dropped quietly.
                case FwuEvent.POLL:
                case FwuEvent.FWU_STATE_CHANGE:
                case FwuEvent.BOLT_SENSOR_STATUS:
                    break;
                default:
                    return super.unexpectedEvent(event);
            }
            return super.ignoreEvent(event);
        }

        @Override
        boolean isNotifying() {
            return false;
        }

        @Override
        boolean hasTimeout() {
            return false;
        }

        @Override
        boolean canCancel() {
            return true;
        }

    }

    /**
     * Handles one remoteSensors entry per poll, matching a StdSensor to each. An entry that cannot
     * be matched yet is tried again on the next poll until the timeout.
     */
    private class SearchingState extends BaseState {

        @NonNull
        private final FwuSession session;

        /**
         * Index of the next remoteSensors entry to match. It always equals sensors.size(), because
         * each match adds exactly one sensor and increments this count once.
         */
        int processedCount = 0;

        public SearchingState(@NonNull FwuSession session) {
            Log2.debug(getName(), "entered state");
            this.session = session;
            // Discovery runs from here until ConnectingState is entered or setState leaves
            // SEARCHING for READY.
            StdDiscoveryManager.getInstance().startDiscovery(timeSource);
        }

        @Override
        int getStateCode() {
            return FwuState.SEARCHING;
        }

        @NonNull
        @Override
        FwuSession getSession() {
            return session;
        }

        @Override
        boolean handleEvent(int eventType, Object... args) {
            switch (eventType) {
                case FwuEvent.POLL:
                    synchronized (state) {
                        // args[0] is the tick time supplied by onTimeTick.
                        long now = (long) args[0];

                        Object obj = session.remoteSensors.get(processedCount);

                        // The timeout counts from entering SEARCHING, not from the last match, so
                        // the 120 seconds must cover the whole list.
                        if (now - state.stateEntryTime >= PAIR_TIMEOUT_SECS) {
                            DeviceType productType = null;
                            if (obj instanceof RemoteSensor) {
                                RemoteSensor remoteSensor = (RemoteSensor) obj;
                                productType = remoteSensor.getProductType();
                            } else {
                                StdSensor sensor = (StdSensor) obj;
                                productType = sensor.getSensorType();
                            }
                            // Reported with sensor id 0 because no sensor has been matched for
                            // this entry.
                            FwuBroadcasts.sendFailed(getAppContext(), 0, productType, 20,
                                    session.remoteSensors.size(), getOriginalId()
                            );
                            state.lastResult = new FwuResult(0, productType, 20, session.remoteSensors.size());
                            return setState(new ReadyState());

                        }
                        // A StdSensor target needs no matching, so it is claimed under TAG and
                        // counted at once.
                        if (obj instanceof StdSensor) {
                            StdSensor sensor = (StdSensor) obj;
                            session.sensors.add(sensor);
                            sensor.request(TAG);
                            processedCount++;

                        } else if (obj instanceof RemoteSensor) {
                            // Set when this entry is not matched to a sensor of its own, which
                            // skips the matching step below.
                            boolean sensorProxyRequired = false;
                            RemoteSensor remoteSensor = (RemoteSensor) obj;

                            DeviceType productType = remoteSensor.getProductType();

                            // request a proxy turnoff once the search has taken long enough
                            if (!state.proxyTurnoffRequested && remoteSensor.getSensorId().length() == 1
                                    && now - state.stateEntryTime >= session.remoteSensors.size() * SECONDS_PER_SENSOR
                                    && session.proxySensor.isConnectedState()) {
                                // The wait before this request grows with the list: with 3 targets
                                // the request goes out once 45 seconds have passed since entry. It
                                // is sent only for remote ids of length 1 while the proxy is
                                // connected, and the flag limits it to one request per session.
                                FwuBroadcasts.sendProxyTurnoff(getAppContext(), session.proxySensor.getSensorId());
                                state.proxyTurnoffRequested = true;
                            }

                            // For TICKR and TICKR X entries reporting firmware 1.4.0 while the
                            // proxy is connected, matching is skipped and a proxy turnoff is sent
                            // at once if none has been sent yet.
                            if ((productType == DeviceType.WAHOO_TICKR ||
                                    productType == DeviceType.WAHOO_TICKR_X)
                                    && remoteSensor.getFirmwareVersion().equals("1.4.0")
                                    && session.proxySensor.isConnectedState()) {
                                sensorProxyRequired = true;
                                if (!state.proxyTurnoffRequested) {
                                    FwuBroadcasts.sendProxyTurnoff(getAppContext(), session.proxySensor.getSensorId());
                                    state.proxyTurnoffRequested = true;
                                }
                            }

                            // The device number the matched StdSensor must carry. The bolt-parent
                            // case below may replace it with the parent's number.
                            int targetDeviceNumber = remoteSensor.getDeviceNumber();

                            // For this product family the target is reached through another
                            // device: a remote with a parent id is matched through the parent
                            // entry, and one without a parent uses the proxy sensor itself.
                            if (productType.isDirconEthernet()) {
                                CruxBoltSensorId boltParentId = remoteSensor.getSensorId().getParentSensorId();
                                if (boltParentId != null) {
                                    // bolt remote - use the parent entry
                                    RemoteSensor parentRemoteSensor = session.proxySensor.getBoltEntry(boltParentId);
                                    // If the proxy has no entry for the parent, the target cannot
                                    // be matched, so the session fails at once.
                                    if (parentRemoteSensor == null) {
                                        FwuBroadcasts.sendFailed(getAppContext(), 0, productType, 20,
                                                session.remoteSensors.size(), getOriginalId()
                                        );
                                        state.lastResult = new FwuResult(0, productType, 20, session.remoteSensors.size());
                                        return setState(new ReadyState());
                                    }
                                    productType = parentRemoteSensor.getProductType();
                                    targetDeviceNumber = parentRemoteSensor.getDeviceNumber();
                                } else {
                                    //non-bolt remote use the bolt sensor to upgrade
                                    sensorProxyRequired = true;
                                    // The proxy stands in as the sensor for this entry, which
                                    // keeps sensors aligned with remoteSensors.
                                    session.sensors.add(session.proxySensor);
                                    session.proxySensor.request(TAG);
                                    processedCount++;
                                }
                            }

                            if (!sensorProxyRequired) {
                                // Only the first known sensor of the product type is checked. If
                                // its device number differs, the entry stays unmatched and is
                                // tried again on the next poll.
                                SensorQuery query = new SensorQuery().allowProductTypes(productType);
                                SafeList<StdSensor> stdSensors = StdSensorManager.getInstance().getSensorsMatching(query);

                                if (stdSensors.size() > 0) {
                                    StdSensor sensor = stdSensors.get(0);
                                    if (sensor != null) {
                                        int foundDeviceNumber = sensor.getDeviceNumber();
                                        if (foundDeviceNumber == targetDeviceNumber) {
                                            session.sensors.add(sensor);
                                            sensor.request(TAG);
                                            processedCount++;
                                        }
                                    }
                                }
                            }

                        } else {
                            // An entry that is neither a StdSensor nor a RemoteSensor cannot be
                            // updated, so the session fails with a fixed product type.
                            FwuBroadcasts.sendFailed(getAppContext(), 0, DeviceType.WAHOO_TICKR_X, 20,
                                    session.remoteSensors.size(), getOriginalId()
                            );
                            state.lastResult = new FwuResult(0, DeviceType.WAHOO_TICKR_X, 20,
                                    session.remoteSensors.size()
                            );
                            return setState(new ReadyState());
                        }

                        // all sensors have been located - try to connect to them
                        if (processedCount == session.remoteSensors.size()) {
                            // Once every entry has a sensor, sensors and remoteSensors have equal
                            // length and the update itself begins.
                            return setState(new ConnectingState(session));
                        }
                    }
                    // While an entry is still unmatched, the state stays as it is until the next
                    // poll.
                    return true;

                // Cancel returns to READY, where setState stops discovery and releases the sensors
                // matched so far.
                case FwuEvent.USER_CANCEL:
                    return setState(new ReadyState());

                case FwuEvent.BOLT_SENSOR_STATUS:
                    break;
                default:
                    return super.unexpectedEvent(eventType);
            }
            return super.ignoreEvent(eventType);
        }

        @Override
        boolean isNotifying() {
            return true;
        }

        @Override
        boolean hasTimeout() {
            return true;
        }

        @Override
        boolean canCancel() {
            return true;
        }
    }

    /**
     * Polls until the current sensor offers a FirmwareUpgradeProcessor, then starts its upgrade. A
     * new instance is created for each sensor of the session, because FinalizingState and
     * VerifyingState come back here after advancing index.
     */
    private class ConnectingState extends BaseState {

        @NonNull
        private final FwuSession session;

        public ConnectingState(@NonNull FwuSession session) {
            Log2.debug(getName(), "entered state");
            this.session = session;
            // Ends the discovery that SearchingState started, if there was one.
            StdDiscoveryManager.getInstance().stopDiscovery(timeSource);
        }

        @Override
        int getStateCode() {
            return FwuState.PAIRING;
        }

        @NonNull
        @Override
        FwuSession getSession() {
            return session;
        }

        @Override
        boolean handleEvent(int eventType, Object... args) {
            switch (eventType) {
                case FwuEvent.POLL:
                    long now = (long) args[0];

                    // Measured from entry into this state, so each sensor of a multi-sensor run
                    // gets its own 120 seconds to start.
                    if (now - state.stateEntryTime >= PAIR_TIMEOUT_SECS) {

                        int sensorId = getSensorId();
                        DeviceType productType = getProductType();
                        if (productType == null) {
                            Log2.error(getName(), ">> handleEvent current product type is null - unexpected");
                            productType = DeviceType.WAHOO_TICKR;
                        }

                        FwuBroadcasts.sendFailed(getAppContext(), sensorId, productType,
                                21,
                                session.remoteSensors.size(), getOriginalId()
                        );
                        state.lastResult = new FwuResult(sensorId, productType,
                                21, session.remoteSensors.size()
                        );
                        return setState(new ReadyState());
                    }

                    // sensors has an entry at index here, because the search filled one per target
                    // or START copied them.
                    StdSensor sensor = session.sensors.get(session.index);
                    FirmwareUpgradeProcessor monitor = sensor.getProcessor(FirmwareUpgradeProcessor.class);
                    boolean isFwuSuccessfulStarted = false;
                    // Without a processor nothing is started this poll, and the wait continues
                    // until the timeout.
                    if (monitor != null) {
                        // Stored before the start so that a later return to READY can cancel
                        // whatever upgrade this processor runs.
                        state.activeMonitor = monitor;
                        Object currentSensor = session.remoteSensors.get(session.index);
                        int sensorId = sensor.getSensorId();
                        int numberUpdates = session.remoteSensors.size();
                        DeviceType productType = getCurrentProductType();

                        Set<Capability.CapabilityType> capTypes = new HashSet<>();
                        sensor.collectCapabilityTypes(capTypes);

                        // The battery is checked only when the sensor advertises a battery
                        // percentage.
                        if (capTypes.contains(Capability.CapabilityType.BatteryPercent)) {
                            int batteryPercent = sensor.getDeviceProfile().getBatteryPercent();
                            // A reading of -1 ends this poll without starting, and the check
                            // repeats on the next poll until the timeout.
                            if (batteryPercent == -1) {
                                return true;
                            }
                            // Below 20 percent, for example 15, the session fails with code 19 and
                            // no upgrade is started.
                            if (batteryPercent < 20) {
                                FwuBroadcasts.sendFailed(getAppContext(), sensorId, productType,
                                        19, numberUpdates, getOriginalId()
                                );
                                state.lastResult = new FwuResult(sensorId, productType,
                                        19, numberUpdates
                                );
                                return setState(new ReadyState());
                            }
                        }
                        // A new upgrade is started only when the processor is idle; an upgrade
                        // already under way is joined instead.
                        if (!monitor.isUpgrading()) {
                            // Remote targets of this product family upgrade from an image chosen
                            // by the remote's own checker: by tag when one was given, otherwise
                            // its current version.
                            if (currentSensor instanceof RemoteSensor && ((RemoteSensor) currentSensor).getProductType().isDirconEthernet()) {
                                RemoteSensor remoteSensor = (RemoteSensor) currentSensor;
                                FirmwareVersion firmwareVersion = null;
                                FirmwareChecker firmwareChecker = remoteSensor.getFirmwareUpdater();
                                if (firmwareChecker != null) {
                                    if (session.firmwareVersion != null) {
                                        firmwareVersion = firmwareChecker.findVersion(session.firmwareVersion);
                                    } else {
                                        firmwareVersion = firmwareChecker.findCurrentVersion();
                                    }
                                }
                                // With no checker or no matching image there is nothing to
                                // install, so the session fails with code 21.
                                if (firmwareVersion == null) {
                                    productType = remoteSensor.getProductType();
                                    FwuBroadcasts.sendFailed(getAppContext(), sensorId, productType,
                                            21, numberUpdates, getOriginalId()
                                    );
                                    state.lastResult = new FwuResult(sensorId, productType,
                                            21, numberUpdates
                                    );
                                    return setState(new ReadyState());
                                }
                                // A return value of 0 counts as a started upgrade. Any other value
                                // leaves the state here to try again on the next poll.
                                isFwuSuccessfulStarted = monitor.startUpgradeFromImage(firmwareVersion) == 0;
                            } else {
                                // Other targets upgrade from the tagged file when a tag was given,
                                // or else through the processor's plain startUpgrade.
                                if (session.firmwareVersion != null) {
                                    isFwuSuccessfulStarted = monitor.startUpgradeFromFile(session.firmwareVersion) == 0;
                                } else {
                                    isFwuSuccessfulStarted = monitor.startUpgrade() == 0;

                                }
                            }
                        } else {
                            // the sensor could already be upgrading - check for update status
                            SensorFwuStatus fwuStatus = sensor.getFwuStatus();
                            // The state is chosen from the reported status the same way
                            // PairingState chooses it, and any other status keeps waiting here.
                            int upgradeState = fwuStatus.getState();

                            if (upgradeState == 3) { // downloading
                                return setState(new DownloadingState(session));
                            } else if (upgradeState == 9) { // installing
                                int progress = fwuStatus.getProgress();
                                if (progress == 0) {
                                    return setState(new PreparingState(session));
                                } else if (progress > 0) {
                                    return setState(new InstallingState(session));
                                }
                            }
                        }
                    }
                    // After a successful start the session waits in PairingState, which has no
                    // poll timeout.
                    if (isFwuSuccessfulStarted) {
                        return setState(new PairingState(session));
                    }

                    return true;

                case FwuEvent.BOLT_SENSOR_STATUS:
                    break;

                case FwuEvent.USER_CANCEL:
                    return setState(new ReadyState());

                default:
                    return super.unexpectedEvent(eventType);
            }
            return super.ignoreEvent(eventType);
        }

        @Override
        boolean isNotifying() {
            return true;
        }

        @Override
        boolean hasTimeout() {
            return true;
        }

        @Override
        boolean canCancel() {
            // Cancel is allowed only while the first sensor is handled: at index 0 this returns
            // true, and from index 1 on cancelFwu refuses.
            return session.index <= 0;
        }
    }

    /**
     * Waits for the first status change after an upgrade starts and uses it to move to the
     * downloading, preparing or installing state.
     */
    private class PairingState extends BaseState {

        @NonNull
        private final FwuSession session;

        public PairingState(@NonNull FwuSession session) {
            Log2.debug(getName(), "entered state");
            this.session = session;
        }

        @Override
        int getStateCode() {
            // Shares the PAIRING code with ConnectingState, so observers of the state code cannot
            // tell the two apart.
            return FwuState.PAIRING;
        }

        @NonNull
        @Override
        FwuSession getSession() {
            return session;
        }

        @Override
        boolean handleEvent(int eventType, Object... args) {
            switch (eventType) {
                case FwuEvent.FWU_STATE_CHANGE: {
                    StdSensor sensor = session.sensors.get(session.index);
                    // A status change for another sensor is rejected with false and leaves the
                    // state unchanged.
                    if (sensor.getSensorId() != (int) args[0]) {
                        Log2.warn(getName(), FwuEvent.getEventName(eventType) +
                                " sensor id does not match current sensors", sensor.getSensorId(), args[0]
                        );
                        return false;
                    }
                    // The status is kept on the session so that getUpdateCount and later states
                    // can read it.
                    session.fwuStatus = sensor.getFwuStatus();

                    int upgradeState = session.fwuStatus.getState();
                    if (upgradeState == 3) { // downloading
                        return setState(new DownloadingState(session));
                    } else if (upgradeState == 9) { // installing
                        int progress = session.fwuStatus.getProgress();
                        if (progress == 0) {
                            return setState(new PreparingState(session));
                        } else if (progress > 0) {
                            return setState(new InstallingState(session));
                        }
                    } else {
                        // Any other status is logged, and the state keeps waiting for the next
                        // change.
                        Log2.error(getName(),
                                "unexpected upgrade state for current sensor, waiting for downloading or installing"
                        );
                    }
                    return true;
                }
                case FwuEvent.BOLT_SENSOR_STATUS:
                    break;

                // args[1] is the failure type supplied by failureListener.
                case FwuEvent.FWU_FAIL: {
                    return handleFailure((int) args[1]);
                }

                case FwuEvent.USER_CANCEL:
                    return setState(new ReadyState());

                case FwuEvent.POLL:
                    break;
                default:
                    return super.unexpectedEvent(eventType);
            }
            return super.ignoreEvent(eventType);
        }

        @Override
        boolean isNotifying() {
            return false;
        }

        @Override
        boolean hasTimeout() {
            return false;
        }

        @Override
        boolean canCancel() {
            return this.session.index <= 0;
        }
    }

    /**
     * Follows the download until the sensor starts installing. Install progress of 0 leads to the
     * preparing state, and progress above 0 leads to the installing state.
     */
    private class DownloadingState extends BaseState {

        @NonNull
        private final FwuSession session;

        public DownloadingState(@NonNull FwuSession session) {
            Log2.debug(getName(), "entered state");
            this.session = session;
        }

        @Override
        int getStateCode() {
            return FwuState.DOWNLOADING;
        }

        @NonNull
        @Override
        FwuSession getSession() {
            return session;
        }

        @Override
        boolean handleEvent(int eventType, Object... args) {
            switch (eventType) {
                case FwuEvent.POLL:
                    break;
                case FwuEvent.FWU_STATE_CHANGE:
                    StdSensor sensor = session.sensors.get(session.index);
                    if (sensor.getSensorId() != (int) args[0]) {
                        Log2.warn(getName(), FwuEvent.getEventName(eventType) +
                                " sensor id does not match current sensors", sensor.getSensorId(), args[0]
                        );
                        return false;
                    }
                    session.fwuStatus = sensor.getFwuStatus();
                    if (session.fwuStatus.getState() == 9) { // installing
                        if (session.fwuStatus.getProgress() == 0) {
                            return setState(new PreparingState(session));
                        } else if (session.fwuStatus.getProgress() > 0) {
                            return setState(new InstallingState(session));
                        }
                    }
                    // Any other status, including a download still running, keeps the state
                    // unchanged.
                    return true;
                case FwuEvent.FWU_FAIL:
                    return handleFailure((int) args[1]);

                case FwuEvent.USER_CANCEL:
                    return setState(new ReadyState());

                case FwuEvent.BOLT_SENSOR_STATUS:
                    break;
                default:
                    return super.unexpectedEvent(eventType);
            }
            return super.ignoreEvent(eventType);
        }

        @Override
        boolean isNotifying() {
            return true;
        }

        @Override
        boolean hasTimeout() {
            return false;
        }

        @Override
        boolean canCancel() {
            return session.index <= 0;
        }
    }

    /**
     * Covers the start of the install while progress is still 0. The user cannot cancel here, and
     * the state moves on at the first positive progress.
     */
    private class PreparingState extends BaseState {

        @NonNull
        private final FwuSession session;

        public PreparingState(@NonNull FwuSession session) {
            Log2.debug(getName(), "entered state");
            this.session = session;
        }

        @Override
        int getStateCode() {
            return FwuState.PREPARING_TO_UPDATE;
        }

        @NonNull
        @Override
        FwuSession getSession() {
            return session;
        }

        @Override
        boolean handleEvent(int eventType, Object... args) {
            switch (eventType) {
                case FwuEvent.POLL:
                    break;
                case FwuEvent.FWU_STATE_CHANGE:
                    StdSensor sensor = session.sensors.get(session.index);
                    if (sensor.getSensorId() != (int) args[0]) {
                        Log2.warn(getName(), FwuEvent.getEventName(eventType) +
                                " sensor id does not match current sensors", sensor.getSensorId(), args[0]
                        );
                        return false;
                    }
                    session.fwuStatus = sensor.getFwuStatus();
                    // Any progress above 0 is treated as installing under way, whatever state the
                    // sensor reports.
                    if (session.fwuStatus.getProgress() > 0) {
                        return setState(new InstallingState(session));
                    }
                    return true;
                case FwuEvent.FWU_FAIL:
                    return handleFailure((int) args[1]);

                case FwuEvent.BOLT_SENSOR_STATUS:
                    break;
                default:
                    return super.unexpectedEvent(eventType);
            }
            return super.ignoreEvent(eventType);
        }

        @Override
        boolean isNotifying() {
            return true;
        }

        @Override
        boolean hasTimeout() {
            return false;
        }

        @Override
        boolean canCancel() {
            return false;
        }
    }

    /**
     * On each status change it broadcasts the combined progress of the session, and it hands over
     * to FinalizingState when the sensor reports 99.
     */
    private class InstallingState extends BaseState {

        @NonNull
        private final FwuSession session;

        public InstallingState(@NonNull FwuSession session) {
            Log2.debug(getName(), "entered state");
            this.session = session;
        }

        @Override
        int getStateCode() {
            return FwuState.INSTALLING;
        }

        @NonNull
        @Override
        FwuSession getSession() {
            return session;
        }

        @Override
        boolean handleEvent(int eventType, Object... args) {
            switch (eventType) {
                case FwuEvent.POLL:
                    break;
                case FwuEvent.FWU_STATE_CHANGE:
                    StdSensor sensor = session.sensors.get(session.index);
                    if (sensor.getSensorId() != (int) args[0]) {
                        Log2.warn(getName(), FwuEvent.getEventName(eventType) +
                                " sensor id does not match current sensors", sensor.getSensorId(), args[0]
                        );
                        return false;
                    }
                    session.fwuStatus = sensor.getFwuStatus();
                    int progress = session.fwuStatus.getProgress();
                    // At 99 the state changes without a progress broadcast, so listeners last see
                    // the value sent on the previous change.
                    if (progress == 99) {
                        return setState(new FinalizingState(session));
                    }

                    DeviceType productType = getProductType();
                    if (productType == null) {
                        Log2.error(getName(), ">> handleEvent current product type is null - unexpected");
                        productType = DeviceType.WAHOO_TICKR;
                    }
                    // overall progress across all sensors of the session
                    float percent = (session.index * 100.0F + progress) / session.remoteSensors.size();
                    // For example, with 3 targets, index 1 and progress 50, the value is (100 +
                    // 50) / 3 = 50. The cast drops any fraction, so 49.9 is sent as 49.
                    FwuBroadcasts.sendProgress(getAppContext(), getSensorId(), productType, (int) percent);
                    return true;
                case FwuEvent.FWU_FAIL:
                    return handleFailure((int) args[1]);

                case FwuEvent.BOLT_SENSOR_STATUS:
                    break;
                default:
                    return super.unexpectedEvent(eventType);
            }
            return super.ignoreEvent(eventType);
        }

        @Override
        boolean isNotifying() {
            return true;
        }

        @Override
        boolean hasTimeout() {
            return false;
        }

        @Override
        boolean canCancel() {
            return false;
        }
    }

    /**
     * Waits for the sensor to leave the installing status. It then either verifies a remote of the
     * checked family or moves to the next sensor, and after the last sensor it ends the session
     * with a success broadcast.
     */
    private class FinalizingState extends BaseState {

        @NonNull
        private final FwuSession session;

        public FinalizingState(@NonNull FwuSession session) {
            Log2.debug(getName(), "entered state");
            this.session = session;
        }

        @Override
        int getStateCode() {
            // Shares the VERIFYING code with VerifyingState.
            return FwuState.VERIFYING;
        }

        @NonNull
        @Override
        FwuSession getSession() {
            return session;
        }

        @Override
        boolean handleEvent(int eventType, Object... args) {
            switch (eventType) {
                case FwuEvent.POLL:
                    break;
                case FwuEvent.FWU_STATE_CHANGE:
                    StdSensor sensor = session.sensors.get(session.index);
                    if (sensor.getSensorId() != (int) args[0]) {
                        Log2.warn(getName(), FwuEvent.getEventName(eventType) +
                                " sensor id does not match current sensors", sensor.getSensorId(), args[0]
                        );
                        return false;
                    }
                    SensorFwuStatus fwuStatus = sensor.getFwuStatus();
                    if (fwuStatus.getState() != 9) { // no longer installing
                        Object obj = session.remoteSensors.get(session.index);
                        boolean isTicker = false;
                        DeviceType productType = null;
                        if (obj instanceof RemoteSensor) {
                            RemoteSensor remoteSensor = (RemoteSensor) obj;
                            productType = remoteSensor.getProductType();
                            // Only RemoteSensor targets are tested here, so a StdSensor target
                            // never goes to verification.
                            isTicker = productType.isDirconEthernet();
                        }
                        if (isTicker) {
                            return setState(new VerifyingState(session));
                        } else {
                            // Moving past the last sensor means the run is done. With 2 sensors,
                            // index 1 becomes 2, which equals the size, and is set back to 1 so
                            // the getters below still read the last target.
                            if (++session.index == session.sensors.size()) {
                                session.index--;

                                String versionTag = session.firmwareVersion;

                                // Without a requested tag, the version reported to listeners is
                                // the target's own upgrade name. If that name is null and a status
                                // was stored earlier, the version from the fresh status is used
                                // instead.
                                if (versionTag == null) {
                                    String upgradeName = null;
                                    if (obj instanceof StdSensor) {
                                        StdSensor stdSensor = (StdSensor) obj;
                                        upgradeName = stdSensor.getFwuVersion();
                                    } else if (obj instanceof RemoteSensor) {
                                        RemoteSensor remoteSensor = (RemoteSensor) obj;
                                        upgradeName = remoteSensor.getUpgradeName();
                                    }
                                    if (upgradeName == null && session.fwuStatus != null) {
                                        versionTag = fwuStatus.getFirmwareVersion();
                                    } else {
                                        versionTag = upgradeName;
                                    }
                                }

                                int sensorId = getSensorId();
                                productType = getProductType();
                                if (productType == null) {
                                    Log2.error(getName(), "handleFwuFailure current product type is null - unexpected");
                                    productType = DeviceType.WAHOO_TICKR;
                                }

                                // sendFailed2 posts the success action, so this is the success
                                // notification. The version constructor of FwuResult records a
                                // result code of 0.
                                FwuBroadcasts.sendFailed2(getAppContext(), sensorId, productType, versionTag,
                                        session.remoteSensors.size(), getOriginalId()
                                );
                                state.lastResult = new FwuResult(sensorId, productType,
                                        versionTag, session.remoteSensors.size()
                                );
                                return setState(new ReadyState());
                            }
                            // More sensors remain, so the same session goes back to
                            // ConnectingState for the next index.
                            return setState(new ConnectingState(session));
                        }
                    }
                    return true;
                case FwuEvent.FWU_FAIL:
                    return handleFailure((int) args[1]);

                case FwuEvent.BOLT_SENSOR_STATUS:
                    break;
                default:
                    return super.unexpectedEvent(eventType);
            }
            return super.ignoreEvent(eventType);

        }

        @Override
        boolean isNotifying() {
            return true;
        }

        @Override
        boolean hasTimeout() {
            return false;
        }

        @Override
        boolean canCancel() {
            return false;
        }
    }

    /**
     * Used only for RemoteSensor targets of the family checked in FinalizingState, so casting the
     * current entry to RemoteSensor holds. It waits for the remote sensor's own report that its
     * update has finished.
     */
    private class VerifyingState extends BaseState {

        @NonNull
        private final FwuSession session;

        public VerifyingState(@NonNull FwuSession session) {
            Log2.debug(getName(), "entered state");
            this.session = session;
        }

        @Override
        int getStateCode() {
            return FwuState.VERIFYING;
        }

        @NonNull
        @Override
        FwuSession getSession() {
            return session;
        }

        @Override
        boolean handleEvent(int eventType, Object... args) {
            switch (eventType) {
                case FwuEvent.POLL: {
                    long now = (long) args[0];
                    // If the state was entered at tick 2000, the first poll at 2180 or later fails
                    // the session.
                    if (now - state.stateEntryTime >= VERIFY_TIMEOUT_SECS) {
                        return handleFailure(6);
                    }
                    break;
                }
                case FwuEvent.BOLT_SENSOR_STATUS:

                    // args[0] is the remote id and args[1] its status, in the order
                    // sensorStatusListener sends them.
                    RemoteSensor remoteSensor = (RemoteSensor) session.remoteSensors.get(session.index);
                    CruxBoltSensorStatus boltStatus = (CruxBoltSensorStatus) args[1];

                    // Check whether this status belongs to the sensor being updated
                    CruxBoltSensorId rscSensorId = remoteSensor.getSensorId();
                    // For ids with more than one part only the last parts are compared, so two ids
                    // ending in the same part match even if their leading parts differ. A
                    // single-part id must equal the reported id in full.
                    if (rscSensorId.length() > 1) {
                        CruxBoltSensorId boltSensorId = ((CruxBoltSensorStatus) args[1]).getSensorId();
                        if (rscSensorId.get(rscSensorId.length() - 1) !=
                                boltSensorId.get(boltSensorId.length() - 1)) {
                            Log2.verbose(getName(), FwuEvent.getEventName(eventType), "not the sensor being updated");
                            return ignoreEvent(eventType);
                        }
                    } else if (!rscSensorId.equals(args[0])) {
                        Log2.verbose(getName(), FwuEvent.getEventName(eventType), "not the sensor being updated");
                        return ignoreEvent(eventType);
                    }

                    // Unknown and still-transferring statuses go to ignoreEvent, and the state
                    // keeps waiting until the timeout.
                    int fwuState = boltStatus.getFwuState();
                    if (fwuState == 0) {
                        Log2.verbose(getName(), FwuEvent.getEventName(eventType),
                                "fwu status for remote sensor is UNKNOWN"
                        );
                        break;
                    }

                    if (fwuState == 7) {
                        Log2.verbose(getName(), FwuEvent.getEventName(eventType),
                                "fwu status is still transferring, ignore for now"
                        );
                        break;
                    }

                    if (fwuState == 2) { // success
                        // Same end-of-run handling as FinalizingState: past the last sensor the
                        // index is stepped back and a success is broadcast and recorded; otherwise
                        // the next sensor is connected.
                        if (++session.index == session.sensors.size()) {
                            session.index--;

                            String versionTag = session.firmwareVersion;

                            if (versionTag == null) {
                                // Without a tag, the remote sensor's own upgrade name is reported.
                                versionTag = remoteSensor.getUpgradeName();
                            }

                            int sensorId = getSensorId();
                            DeviceType productType = remoteSensor.getProductType();

                            FwuBroadcasts.sendFailed2(getAppContext(), sensorId, productType, versionTag,
                                    session.remoteSensors.size(), getOriginalId()
                            );
                            state.lastResult = new FwuResult(sensorId, productType,
                                    versionTag, session.remoteSensors.size()
                            );
                            return setState(new ReadyState());
                        }
                        return setState(new ConnectingState(session));
                    }
                    if (fwuState == 6) { // failed
                        // The remote sensor's last result code becomes the failure code.
                        return handleFailure(boltStatus.getLastFwuResult());
                    }
                    // Any other status keeps the state waiting.
                    return true;

                default:
                    return super.unexpectedEvent(eventType);
            }
            return super.ignoreEvent(eventType);
        }

        @Override
        boolean isNotifying() {
            return false;
        }

        @Override
        boolean hasTimeout() {
            return true;
        }

        @Override
        boolean canCancel() {
            return false;
        }
    }

    public FirmwareUpdateManager(@NonNull Context context) {
        super(context);
    }

    /**
     * Retrieve the singleton instance of the FirmwareUpdateManager.
     *
     * @return the instance
     */
    @androidx.annotation.AnyThread
    @NonNull
    public static synchronized FirmwareUpdateManager getInstance() {
        // The instance is fetched once from StdApp and cached, and the method lock makes
        // concurrent first calls fetch it only once.
        if (INSTANCE == null) {
            INSTANCE = StdApp.getManager(FirmwareUpdateManager.class);
        }
        return INSTANCE;
    }

    @Override
    public void onTimeTick(long timeSecs) {
        super.onTimeTick(timeSecs);

        synchronized (state) {
            // Only states with a timeout receive polls. The tick time is recorded afterwards, so a
            // state entered during this poll starts its clock at the previous tick.
            if (state.currentState.hasTimeout()) {
                state.currentState.handleEvent(FwuEvent.POLL, timeSecs);
            }
            state.lastEventTime = timeSecs;
        }
    }

    @Override
    protected void onStart3() {
        // Attaches the three event receivers to the application context. After onStop detaches
        // them, status and failure events no longer reach the states.
        Context ctx = getAppContext();
        fwuStateListener.attach(ctx);
        failureListener.attach(ctx);
        sensorStatusListener.attach(ctx);

    }

    @Override
    protected void onStop() {
        fwuStateListener.detach();
        failureListener.detach();
        sensorStatusListener.detach();
    }

    /**
     * Whether or not this can be cancled.
     */
    public boolean canCancel() {
        synchronized (state) {
            return state.currentState.canCancel();
        }
    }

    /**
     * Cancel an ongoing FWU attempt by sending a cancel event to the current state.
     *
     * @return whether the cancel was successful or not.
     */
    public boolean cancelFwu() {
        synchronized (state) {
            // The check and the cancel happen within one lock hold, so the state cannot change
            // between them.
            if (state.currentState.canCancel()) return state.currentState.handleEvent(FwuEvent.USER_CANCEL);
            Log2.info(TAG, "cancelFwu can't cancel Fwu in this state: " +
                    FwuState.getStateName(state.currentState.getStateCode())
            );
            return false;
        }
    }

    /**
     * Clear the results of the last firmware update attempt.
     */
    public void clearLastResult() {
        synchronized (state) {
            this.state.lastResult = null;
        }
    }

    /**
     * Retrieve the current product type for the firmware update session.  Possibly null if no FWU
     * session exists.
     *
     * @return The DeviceType or null if there is no active session.
     */
    @Nullable
    public DeviceType getCurrentProductType() {
        // Reads the target from remoteSensors at index, so it also answers during SEARCHING; it
        // returns null when there is no session.
        synchronized (state) {
            FwuSession session = state.currentState.getSession();
            if (session == null || session.sensors.size() < session.index) {
                return null;
            }

            Object obj = session.remoteSensors.get(session.index);
            if (obj instanceof StdSensor) {
                StdSensor currentSensor = (StdSensor) obj;
                return currentSensor.getSensorType();
            } else {
                RemoteSensor currentSensor = (RemoteSensor) obj;
                return currentSensor.getProductType();
            }
        }
    }

    /**
     * Retrieve the current sensor id for the firmware update session.
     *
     * @return The current sensor id, -1 if the session hasn't been initialized..
     */
    public int getCurrentSensorId() {
        synchronized (state) {
            FwuSession session = state.currentState.getSession();
            // Returns -1 during SEARCHING because the sensors list may still lack an entry at
            // index. failureListener and sensorStatusListener compare against this value to filter
            // events.
            if (session == null || state.currentState.getStateCode() == FwuState.SEARCHING ||
                    session.sensors.size() < session.index) {
                return -1;
            }

            StdSensor currentSensor = session.sensors.get(session.index);
            if (currentSensor != null) {
                return currentSensor.getSensorId();
            }
            return -1;
        }
    }

    /**
     * Retrieve the current sensor index for the firmware update session.
     *
     * @return The current sensor index, 0 if there is no session.
     */
    public int getCurrentIndex() {
        synchronized (state) {
            FwuSession session = state.currentState.getSession();
            if (session != null) {
                return session.index;
            }
        }
        return 0;
    }

    /**
     * Retrieve the current state for the firmware update session.
     */
    @FwuState.StateType
    public int getState() {
        synchronized (state) {
            return state.currentState.getStateCode();
        }
    }

    /**
     * Retrieve the total number of sensors for firmware update session
     */
    public int getSensorCount() {
        // Counts remoteSensors, which includes the proxy when the start request asked for it; the
        // count is 0 without a session.
        int retVal = 0;

        synchronized (state) {
            FwuSession session = state.currentState.getSession();
            if (session != null) {
                retVal = session.remoteSensors.size();
            }
        }

        return retVal;
    }

    @Nullable
    public FwuResult getLastResult() {
        synchronized (state) {
            return state.lastResult;
        }
    }


    /**
     * Retrieve the progress of the firmware update while installing.
     *
     * @return the progress, 0 when not installing
     */
    public int getUpdateCount() {


        // The state is checked again under the lock because it can change after getState releases
        // the lock.
        if (getState() == FwuState.INSTALLING) {
            synchronized (state) {
                FwuSession session = state.currentState.getSession();
                SensorFwuStatus fwuStatus = (state.currentState.getStateCode() == FwuState.INSTALLING && session != null)
                        ? session.fwuStatus : null;
                if (fwuStatus != null) {
                    return fwuStatus.getProgress();
                }
            }
        }
        return 0;
    }

    /**
     * Indicted whether a firmware update is in progress.
     */
    public boolean isFwuInProgress() {
        // Every state other than READY counts as in progress, so the start methods refuse while
        // any session is active.
        synchronized (state) {
            return (state.currentState.getStateCode() != FwuState.READY);
        }
    }

    /**
     * This is the only place currentState changes. It runs while the caller already holds the
     * lock, and the nested synchronized simply re-enters that lock.
     */
    protected boolean setState(@NonNull BaseState newState) {
        synchronized (state) {
            Log2.trace(TAG, "setState", FwuState.getStateName(state.currentState.getStateCode()), "to",
                    FwuState.getStateName(newState.getStateCode())
            );

            // release the sensors if we are resetting to the ready state
            if (newState.getStateCode() == FwuState.READY) {
                // Resetting the flag lets each new session send its own proxy turnoff request.
                state.proxyTurnoffRequested = false;

                // Leaving the search without connecting ends the discovery it started.
                if (state.currentState.getStateCode() == FwuState.SEARCHING) {
                    StdDiscoveryManager.getInstance().stopDiscovery(timeSource);
                }

                // cancel any upgrade on the active monitor
                if (state.activeMonitor != null) {
                    // Any upgrade left running on the processor is cancelled, whether the session
                    // failed, succeeded or was cancelled.
                    state.activeMonitor.cancelUpgrade();
                }
                state.activeMonitor = null;

                // getSession still reads the old state at this point, so the old session's sensors
                // are released before the state is replaced.
                FwuSession session = state.currentState.getSession();
                if (session != null) {
                    for (StdSensor sensor : session.sensors) {
                        sensor.release(TAG);
                    }
                }
            }

            state.currentState = newState;
            // Timeouts in the new state count from the last recorded tick.
            state.stateEntryTime = state.lastEventTime;

            if (state.currentState.isNotifying()) {
                // During SEARCHING the sensors list may lack an entry at index, so 0 is sent
                // instead of the value from getSensorId.
                int sensorId = state.currentState.getStateCode() == FwuState.SEARCHING ? 0 : state.currentState.getSensorId();
                DeviceType productType = state.currentState.getProductType();

                if (productType == null) {
                    Log2.error(getLogTag(), "notifying state change no product type");
                    productType = DeviceType.WAHOO_TICKR;
                }

                FwuBroadcasts.sendStateChange(getAppContext(), sensorId, productType, state.currentState.getStateCode());
            }
            return true;
        }
    }

    /**
     * Start a firmware update session with a sensor.
     *
     * @param sensorId sensor id.
     * @return whether an update operation was started or not
     */
    public boolean startFwu2(int sensorId) {
        // Same as startFwuOnProxy with no version tag.
        return startFwuOnProxy(sensorId, null);
    }

    public boolean startFwuOnRemoteSensor(int sensorId, @NonNull CruxBoltSensorId remoteSensorId, boolean
            isProxyRequired) {
        return startFwuOnRemoteSensorWithTag(sensorId, remoteSensorId, isProxyRequired, null);
    }

    /**
     * Start a firmware update session for a sensor that has a valid bolt connection as the parent
     *
     * @param sensorId         sensor id of parent bolt
     * @param remoteSensorId   sensor id of the remote device
     * @param isProxyRequired  boolean to indicate requirement of proxy for a fw update
     * @param firmwareVersion  firmware version tag to update to
     * @return whether an update operation was started or not
     */
    public boolean startFwuOnRemoteSensorWithTag(int sensorId, @NonNull CruxBoltSensorId remoteSensorId, boolean isProxyRequired, @Nullable
            String firmwareVersion) {
        // This check runs before the lock is taken. Only ReadyState acts on START, clearing the
        // last result and routing the session.
        if (isFwuInProgress()) {
            Log2.verbose(TAG, "startFwu(proxyId, remoteSensorId, " + isProxyRequired + "): fwu already in progress");
            return false;
        }

        StdSensor proxySensor = StdSensorManager.getInstance().getSensorById(sensorId);
        if (proxySensor == null) {
            Log2.error(TAG, "startFwu(proxyId, remoteSensorId, " + isProxyRequired + "): proxy sensor is null");
            return false;
        }

        RemoteSensor currentSensor = proxySensor.getBoltEntry(remoteSensorId);

        if (currentSensor == null) {
            Log2.error(TAG, "startFwu(proxyId, remoteSensorId, " + isProxyRequired + "): remote sensor is null");
            return false;
        }

        List<Object> remoteSet = new ArrayList<>();

        // With isProxyRequired the proxy goes first in the list, so it is updated before the
        // remote sensor and counts toward the total.
        if (isProxyRequired) {
            remoteSet.add(proxySensor);
        }
        remoteSet.add(currentSensor);
        synchronized (state) {
            // A non-null proxy sends the session through SearchingState to find the StdSensor for
            // each target.
            return state.currentState.handleEvent(FwuEvent.START, new FwuSession(proxySensor, remoteSet, firmwareVersion));
        }
    }

    /**
     * Start a firmware update session with a sensor.
     *
     * @param sensorId         sensor id
     * @param firmwareVersion  firmware version tag to update to, or null
     * @return whether an update operation was started or not
     */
    public boolean startFwuOnProxy(int sensorId, @Nullable String firmwareVersion) {
        if (isFwuInProgress()) {
            Log2.verbose(TAG, "startFwu(sensorId): fwu already in progress");
            return false;
        }

        StdSensor sensor = StdSensorManager.getInstance().getSensorById(sensorId);
        if (sensor == null) {
            Log2.error(TAG, "startFwu(sensorId): sensor is null");
            return false;
        }

        List<Object> remoteSet = new ArrayList<>();
        remoteSet.add(sensor);
        synchronized (state) {
            // With no proxy and only a StdSensor in the list, ReadyState skips the search and goes
            // straight to ConnectingState.
            return state.currentState.handleEvent(FwuEvent.START, new FwuSession(null, remoteSet, firmwareVersion));
        }
    }

    public boolean startFwuOnRemoteSensors(int sensorId, @NonNull List<CruxBoltSensorId> remoteSensorIds) {
        return startFwuOnRemoteSensorsWithTag(sensorId, remoteSensorIds, false, null);
    }

    /**
     * Start a firmware update session for several remote sensors of a proxy sensor.
     *
     * @param sensorId         sensor id of the proxy sensor
     * @param remoteSensorIds  sensor ids of the remote devices
     * @param isProxyRequired  boolean to indicate requirement of proxy for a fw update
     * @param firmwareVersion  firmware version tag to update to
     * @return whether an update operation was started or not
     */
    public boolean startFwuOnRemoteSensorsWithTag(int sensorId, @NonNull List<CruxBoltSensorId> remoteSensorIds, boolean isProxyRequired, @Nullable String firmwareVersion) {
        if (isFwuInProgress()) {
            Log2.verbose(TAG, "startFwu(proxyId, remoteSensorIds): fwu already in progress");
            return false;
        }

        StdSensor proxySensor = StdSensorManager.getInstance().getSensorById(sensorId);
        if (proxySensor == null) {
            Log2.error(TAG, "startFwu(proxyId, remoteSensorIds): proxy sensor is null");
            return false;
        }

        List<Object> remoteSet = new ArrayList<>();

        if (isProxyRequired) {
            remoteSet.add(proxySensor);
        }

        // Any id without an entry aborts the whole request before a session is created, so a
        // partial list is never started.
        for (CruxBoltSensorId id : remoteSensorIds) {
            RemoteSensor sensor = proxySensor.getBoltEntry(id);
            if (sensor != null) {
                remoteSet.add(sensor);
            } else {
                Log2.error(TAG, "startFwu(proxyId, remoteSensorIds): couldn't find remote sensor for id", id);
                return false;
            }
        }
        synchronized (state) {
            return state.currentState.handleEvent(FwuEvent.START, new FwuSession(proxySensor, remoteSet, firmwareVersion));
        }
    }

    /**
     * Uses the sensor objects as given instead of looking them up by id. The proxy is passed into
     * the session, so START routes it through SearchingState.
     */
    public boolean startFwuWithSensorObjects(@NonNull StdSensor proxySensor, @NonNull List<RemoteSensor> remoteSensors, boolean isProxyRequired, @Nullable
            String firmwareVersion) {
        if (isFwuInProgress()) {
            Log2.verbose(TAG, "startFwu(proxySensor, remoteSensor, " + isProxyRequired + ", " + firmwareVersion + "): fwu already in progress");
            return false;
        }

        List<Object> remoteSet = new ArrayList<>();

        if (isProxyRequired) {
            remoteSet.add(proxySensor);
        }
        remoteSet.addAll(remoteSensors);

        synchronized (state) {
            return state.currentState.handleEvent(FwuEvent.START, new FwuSession(proxySensor, remoteSet, firmwareVersion));
        }
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    /**
     * Outcome of a finished session: result 0 with a version for success, or a failure code with
     * no version.
     */
    public class FwuResult {

        private int sensorId;
        @NonNull
        private DeviceType productType;
        private int result;
        @Nullable
        private String firmwareVersion;
        private int numberUpdates;

        FwuResult(int sensorId, @NonNull DeviceType productType, @Nullable String firmwareVersion, int numberUpdates) {
            this.sensorId = sensorId;
            this.productType = productType;
            this.firmwareVersion = firmwareVersion;
            this.result = 0;
            this.numberUpdates = numberUpdates;
        }

        FwuResult(int sensorId, @NonNull DeviceType productType, int result, int numberUpdates) {
            this.sensorId = sensorId;
            this.productType = productType;
            this.result = result;
            this.firmwareVersion = null;
            this.numberUpdates = numberUpdates;
        }

        @Nullable
        public String getFirmwareVersion() {
            // A version is returned only for a result of 0, the value the success constructor
            // sets.
            if (result != 0) {
                return null;
            }
            return firmwareVersion;
        }

        public int getNumberUpdates() {
            return numberUpdates;
        }

        @NonNull
        public DeviceType getProductType() {
            return productType;
        }

        public int getResult() {
            return result;
        }

        public int getSensorId() {
            return sensorId;
        }

    }

    /**
     * Codes for the states. No state uses 3, and two pairs of states share the PAIRING and
     * VERIFYING codes.
     */
    public static class FwuState {
        public static final int READY = 0;
        public static final int SEARCHING = 1;
        public static final int PAIRING = 2;
        public static final int DOWNLOADING = 4;
        public static final int PREPARING_TO_UPDATE = 5;
        public static final int INSTALLING = 6;
        public static final int VERIFYING = 7;

        public static String getStateName(@StateType int state) {
            switch (state) {
                case READY:
                    return "READY";
                case SEARCHING:
                    return "SEARCHING";
                case PAIRING:
                    return "PAIRING";
                case DOWNLOADING:
                    return "DOWNLOADING";
                case INSTALLING:
                    return "INSTALLING";
                case PREPARING_TO_UPDATE:
                    return "PREPARING_TO_UPDATE";
                case VERIFYING:
                    return "VERIFYING";
                default:
                    Log2.error(TAG, "StdFwuManagerState.toString invalid state value", state);
                    return "INVALID";
            }
        }

        /**
         * Source-only marker for int parameters and return values that take these codes. It lists
         * no allowed values itself.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface StateType {
        }
    }

    /**
     * Event codes passed to BaseState.handleEvent. Each state switches on them and logs codes it
     * does not handle as unexpected.
     */
    protected static class FwuEvent {

        public static final int POLL = 0;

        public static final int START = 1;

        public static final int FWU_STATE_CHANGE = 2;

        public static final int FWU_FAIL = 3;

        public static final int USER_CANCEL = 4;

        public static final int BOLT_SENSOR_STATUS = 5;

        public static String getEventName(@FwuEvent.EventType int eventId) {
            switch (eventId) {
                case FwuEvent.POLL:
                    return "poll";
                case FwuEvent.START:
                    return "start";
                case FwuEvent.FWU_STATE_CHANGE:
                    return "fwu_state_change";
                case FwuEvent.FWU_FAIL:
                    return "fwu_fail";
                case FwuEvent.USER_CANCEL:
                    return "user_cancel";
                case FwuEvent.BOLT_SENSOR_STATUS:
                    return "bolt_sensor_status";
                default:
                    Log2.error(TAG, "Event.toString invalid event value", eventId);
                    return "invalid";
            }
        }

        @Retention(RetentionPolicy.SOURCE)
        public @interface EventType {
        }
    }

    /**
     * Publishes the manager's notifications as intents and decodes received ones back into the on*
     * callbacks. Those callbacks are empty here, so a subclass overrides them to receive the
     * values.
     */
    public static class FwuBroadcasts extends BroadcastSender {

        /**
         * Every action shares this prefix, and receivers filter on the full names added in
         * configureFilter.
         */
        private static final String ACTION_PREFIX = "com.ralrevio.support.managers.StdFwuManager.";

        private static final String ACTION_STATE_CHANGE = ACTION_PREFIX + "STATE_CHANGE";
        private static final String ACTION_PROXY_TURNOFF = ACTION_PREFIX + "REQUEST_PROXY_TURNOFF";


        // progress but not finished
        private static final String ACTION_INSTALL_PROGRESS = ACTION_PREFIX + "INSTALL_PROGRESS";

        // finished with error
        private static final String ACTION_FWU_FAILED = ACTION_PREFIX + "FWU_FAILED";

        // finished with success
        private static final String ACTION_FWU_SUCCESS = ACTION_PREFIX + "FWU_SUCCESS";


        private static void sendStateChange(
                @NonNull Context context,
                int sensorId,
                @NonNull DeviceType productType,
                @FwuState.StateType int state
        ) {
            Intent intent = new Intent(ACTION_STATE_CHANGE);
            intent.putExtra("sensorId", sensorId);
            intent.putExtra("productType", productType);
            intent.putExtra("state", state);
            sendIntent(context, intent);
        }

        private static void sendProxyTurnoff(
                @NonNull Context context,
                int proxySensorId
        ) {
            Intent intent = new Intent(ACTION_PROXY_TURNOFF);
            intent.putExtra("proxySensorId", proxySensorId);
            sendIntent(context, intent);
        }

        private static void sendProgress(
                @NonNull Context context,
                int sensorId,
                @NonNull DeviceType productType,
                int progress
        ) {
            Intent intent = new Intent(ACTION_INSTALL_PROGRESS);
            intent.putExtra("sensorId", sensorId);
            intent.putExtra("productType", productType);
            intent.putExtra("progress", progress);
            sendIntent(context, intent);
        }


        private static void sendFailed(
                @NonNull Context context,
                int sensorId,
                @NonNull DeviceType productType,
                int result,
                int numberUpdates,
                @Nullable Object originalId
        ) {
            Intent intent = new Intent(ACTION_FWU_FAILED);
            intent.putExtra("sensorId", sensorId);
            intent.putExtra("productType", productType);
            intent.putExtra("result", result);
            intent.putExtra("numberUpdates", numberUpdates);
            // The original id is stored as an int extra when it is an Integer, or through the id's
            // own populateIntent when it is a CruxBoltSensorId. A null id adds nothing.
            if (originalId != null) {
                if (originalId instanceof CruxBoltSensorId) {
                    ((CruxBoltSensorId) originalId).populateIntent(intent, "originalId");
                } else {
                    intent.putExtra("originalId", (int)originalId);
                }
            }
            sendIntent(context, intent);
        }

        private static void sendFailed2(
                @NonNull Context context,
                int sensorId,
                @NonNull DeviceType productType,
                @Nullable String firmwareVersion,
                int numberUpdates,
                @Nullable Object originalId
        ) {
            Intent intent = new Intent(ACTION_FWU_SUCCESS);
            intent.putExtra("sensorId", sensorId);
            intent.putExtra("productType", productType);
            intent.putExtra("firmwareVersion", firmwareVersion);
            intent.putExtra("numberUpdates", numberUpdates);
            if (originalId != null) {
                if (originalId instanceof CruxBoltSensorId) {
                    ((CruxBoltSensorId) originalId).populateIntent(intent, "originalId");
                } else {
                    intent.putExtra("originalId", (int)originalId);
                }
            }
            sendIntent(context, intent);
        }
        @Override
        protected void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            // Missing extras fall back to defaults: sensor id 0, state 0, progress 0, result 4 and
            // one update.
            switch (action) {
                case ACTION_STATE_CHANGE: {
                    int sensorId = intent.getIntExtra("sensorId", 0);
                    DeviceType productType = (DeviceType) intent.getSerializableExtra("productType");
                    int state = intent.getIntExtra("state", 0);
                    onStateChanged(sensorId, productType, state);
                    break;
                }
                case ACTION_PROXY_TURNOFF: {
                    int proxySensorId = intent.getIntExtra("proxySensorId", 0);
                    onProxyTurnoff(proxySensorId);
                    break;
                }
                case ACTION_INSTALL_PROGRESS: {
                    int sensorId = intent.getIntExtra("sensorId", 0);
                    int progress = intent.getIntExtra("progress", 0);
                    DeviceType productType = (DeviceType) intent.getSerializableExtra("productType");
                    onProgress(sensorId, productType, progress);
                    break;
                }
                case ACTION_FWU_FAILED: {
                    int sensorId = intent.getIntExtra("sensorId", 0);
                    DeviceType productType = (DeviceType) intent.getSerializableExtra("productType");
                    int result = intent.getIntExtra("result", 4);
                    int numberUpdates = intent.getIntExtra("numberUpdates", 1);
                    // If there is no int extra under originalId, the value is -1 and the id is
                    // rebuilt from the intent as a CruxBoltSensorId.
                    int originalId = intent.getIntExtra("originalId", -1);
                    onFailed(sensorId, productType,  result, numberUpdates, originalId == -1 ? CruxBoltSensorId.fromIntent(intent, "originalId") : originalId);
                    break;
                }
                case ACTION_FWU_SUCCESS: {
                    int sensorId = intent.getIntExtra("sensorId", 0);
                    String firmwareVersion = intent.getStringExtra("firmwareVersion");
                    DeviceType productType = (DeviceType) intent.getSerializableExtra("productType");
                    int numberUpdates = intent.getIntExtra("numberUpdates", 1);
                    int originalId = intent.getIntExtra("originalId", -1);
                    onSuccess(sensorId, productType, firmwareVersion, numberUpdates, originalId == -1 ? CruxBoltSensorId.fromIntent(intent, "originalId") : originalId);
                    break;
                }
            }
        }


        @Override
        protected void configureFilter(@NonNull IntentFilter intentFilter) {
            // All five actions are registered, matching the cases handled in onIntentReceived.
            intentFilter.addAction(ACTION_STATE_CHANGE);
            intentFilter.addAction(ACTION_PROXY_TURNOFF);
            intentFilter.addAction(ACTION_INSTALL_PROGRESS);
            intentFilter.addAction(ACTION_FWU_FAILED);
            intentFilter.addAction(ACTION_FWU_SUCCESS);
        }


        /**
         * Notification of a change in state.
         */
        protected void onStateChanged(int sensorId, @NonNull DeviceType productType, @FwuState.StateType int state) {
        }

        /**
         * Notification of a proxy turnoff.
         */
        protected void onProxyTurnoff(int proxySensorId) {
        }


        /**
         * Notification of progress of firmware update.
         */
        protected void onProgress(int sensorId, @NonNull DeviceType productType, int progress) {
        }


        /**
         * Notification of failed firmware update attempt.
         */
        protected void onFailed(int sensorId, @NonNull DeviceType productType, int result, int numberUpdates, @Nullable Object originalId) {
        }

        /**
         * Notification of successful firmware update attempt.
         */
        protected void onSuccess(int sensorId, @NonNull DeviceType productType, @Nullable String firmwareVersion, int numberUpdates, @Nullable Object originalId) {
        }

    }
}
