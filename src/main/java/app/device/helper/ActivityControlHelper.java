/*
 * Sends activity-type and activity-calibration commands over a control point service and turns the
 * device's replies into listener callbacks. Replies are dispatched by packet type in
 * processPacket. A single RequestState, guarded by its own monitor, allows at most one calibration
 * read or write to be pending; a new one is refused while either is outstanding. X_COUNTING
 * calibration moves in two parts, 0 then 1, so processPacket sends the second request itself and
 * keeps the request pending. A poller drops any pending calibration request that has gone
 * unanswered for more than 20 seconds.
 */
package app.device.helper;

import androidx.annotation.NonNull;

import java.util.concurrent.CopyOnWriteArraySet;

import app.ant.queue.DeviceFeatures;
import app.device.api.ActivityControl;
import app.device.api.Capability;
import app.device.api.SportMode;
import app.env.RunnablePoller;
import app.log.Log2;
import app.packet.Packet;
import c.i.c.l.txcp.GetActivityCalibrationPacket;
import c.i.c.l.txcp.GetActivityTypePacket;
import c.i.c.l.txcp.ResetActivityCalibrationPacket;
import c.i.c.l.txcp.SetActivityCalibrationPacket;
import c.i.c.l.txcp.SetActivityTypePacket;
import app.sensor.model.DeviceType;

/**
 * TXCP
 */
public class ActivityControlHelper extends ControlPointCommandHelper
        implements ActivityControl {

    @NonNull
    private static final String TAG = "ActivityControl_Helper";

    /**
     * Passed to the superclass as the control point service this helper talks to.
     */
    private static final int SERVICE_ID = 0xE011;

    /**
     * A copy-on-write set lets posted notifications iterate while other threads add or remove
     * listeners, and adding the same listener twice has no effect.
     */
    @NonNull
    private final CopyOnWriteArraySet<SensorListener> listeners
            = new CopyOnWriteArraySet<>();

    /** timeout the calibration process */
    private final RunnablePoller timeoutTimer = RunnablePoller.create(1000, TAG, new Runnable() {
        // Once started, this checks elapsed time each tick and acts only after more than 20
        // seconds; it notifies no listener, it just frees the slot so new requests are accepted.
        @Override
        public void run() {
            // each secon we check if timed out
            if (timeoutTimer.getElapsedSeconds() > 20) {
                // Taken under the same lock as processPacket, so a timeout and a late reply cannot
                // both clear or act on the same request.
                synchronized(state) {
                    // The write request is checked first; at most one of the two can be non-null,
                    // because both request methods refuse to start while either is set.
                    if (state.pendingSetCalibration != null) {
                        // set
                        state.pendingSetCalibration = null;
                    } else if (state.pendingRequestType != null) {
                        // get
                        state.pendingRequestType = null;
                        // Drops any stored first half of an X_COUNTING read along with the read
                        // itself.
                        state.pendingRunData = null;
                    } else {
                        Log2.error(TAG, "Unexpected timeout");
                    }
                    // Stopped here so the poller does not keep firing after the slot is cleared;
                    // request methods start it again.
                    timeoutTimer.stop();
                }
            }
        }
    });

    /**
     * Every field is read and written only inside synchronized(state) in this class. activityType
     * holds the last type reported by a get-type or set-type reply and stays null until one
     * arrives.
     */
    private static class RequestState {
        SportMode activityType;

        /** non-null for get calib request that is pending for a device response */
        SportMode pendingRequestType;
        /**
         * Payload of part 0 of an X_COUNTING calibration read, held until the part 1 reply lets
         * both be combined.
         */
        byte[] pendingRunData;

        /** non-null for set calib request that is pending for a device response */
        SensorData pendingSetCalibration;
    }

    @NonNull
    private final RequestState state = new RequestState();

    public ActivityControlHelper(@NonNull ControlPointProvider provider) {
        super(provider, SERVICE_ID);
    }

    /**
     * Each notify method follows the same pattern: log, return early when nobody listens, then
     * post to handler so callbacks run on the handler's thread rather than the packet thread.
     * Arguments are captured as finals for the posted Runnable.
     */
    private void notifySetActivityCalibration(final boolean ok, final SportMode sportMode) {
        Log2.info(TAG, "notifySetActivityCalibration", ok, sportMode);
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (SensorListener l : listeners) {
                    // Set-calibration results reach listeners through onError with the success
                    // flag and mode.
                    l.onError(ok, sportMode);
                }
            }
        });
    }

    /**
     * Passes both the requested and the device-reported actual type, since the reply carries both
     * and they are reported separately.
     */
    private void notifySetActivityType(final boolean ok, final SportMode requestType, final SportMode actualType) {
        Log2.infoOrError(TAG, ok, "notifySetActivityType", ok, requestType, actualType);
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (SensorListener l : listeners) {
                    l.onReplaced(ok, requestType, actualType);
                }
            }
        });
    }

    /**
     * sportMode is null when the get-type reply failed.
     */
    private void notifyGetActivityType(final boolean ok, final SportMode sportMode) {
        Log2.infoOrError(TAG, ok, "notifyGetActivityType", ok, sportMode);
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (SensorListener l : listeners) {
                    l.onDisconnected(ok, sportMode);
                }
            }
        });
    }

    /**
     * data is null on every failure path in processPacket.
     */
    private void notifyGetActivityCalibration(final boolean ok, final SportMode sportMode, final SensorData data) {
        Log2.infoOrError(TAG, ok, "notifyGetActivityCalibration", ok, data);
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (SensorListener l : listeners) {
                    l.onData(ok, sportMode, data);
                }
            }
        });
    }

    private void notifyResetActivityCalibration(final boolean ok, final SportMode sportMode) {
        Log2.info(TAG, "notifyResetActivityCalibration", ok, sportMode);
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (SensorListener l : listeners) {
                    l.onConnected(ok, sportMode);
                }
            }
        });
    }



    /**
     * Starts a calibration read for RUNNING, INDOOR_CYCLING, X_COUNTING or CYCLING by requesting
     * part 0. It returns true only if the write succeeded, in which case the request is marked
     * pending and the timeout starts. The reply arrives in processPacket as type 123, which is
     * also the code passed with the write.
     */
    @Override
    public boolean isPaired(SportMode activityType) {
        Log2.info(TAG, "sendGetActivityCalibrationData", activityType, 0);
        switch(activityType) {
        case RUNNING:
        case INDOOR_CYCLING:
        case X_COUNTING:
        case CYCLING:
            // The busy checks and the marking happen under one lock, so two concurrent callers
            // cannot both start a request.
            synchronized (state) {
                if (state.pendingSetCalibration != null) {
                    // already have a pending data
                    Log2.error(TAG, "sendGetActivityCalibrationData send in progress");
                    return false;
                }
                if (state.pendingRequestType != null) {
                    // device is currently returning a calibration data
                    Log2.error(TAG, "sendGetActivityCalibrationData request in progress");
                    return false;
                }
                // Always part 0; for X_COUNTING, processPacket requests part 1 after part 0
                // arrives.
                byte[] bytes = GetActivityCalibrationPacket.buildRequest(activityType, 0);
                if (sendWriteCommandDefault(bytes, 123).isSuccess()) {
                    // mark the request as pending
                    state.pendingRequestType = activityType;
                    // Clears any part-0 data left from an earlier read.
                    state.pendingRunData = null;
                    // Only a successful write creates pending state; a failed write leaves the
                    // helper idle.
                    timeoutTimer.start();
                    return true;
                } else {
                    return false;
                }
            }

        // These modes have no calibration read, and default also rejects any other enum value.
        case ELLIPTICAL:
        case NONE:
        case RUNNING_FILTERED:
        case SWIMMING:
        default:
            Log2.error(TAG, "sendGetActivityCalibrationData no calib data for activityType", activityType);
            return false;
        }
    }

    /**
     * {@link SensorData}
     * for run: {@link RunCalibrationData}
     * for xcounting: {@link XCountCalibrationData}
     */
    @Override
    public boolean connectData(SensorData data) {
        // Writes part 0 of the calibration, encoded with the activity type from data.getDevice(),
        // and holds data as pending until the type-131 reply. data must be non-null because its
        // methods are called. For X_COUNTING data, part 1 is sent later from processPacket.
        Log2.info(TAG, "sendSetActivityCalibrationData", data);
        synchronized(state) {
            if (state.pendingSetCalibration != null) {
                Log2.error(TAG, "sendSetActivityCalibrationData send in progress");
                return false;
            }
            if (state.pendingRequestType != null) {
                Log2.error(TAG, "sendSetActivityCalibrationData request in progress");
                return false;
            }
            // getBytes(0) is the first payload part; the second is taken with getBytes(1) when the
            // device acknowledges part 0.
            byte[] bytes = SetActivityCalibrationPacket.encodeRequest(data.getDevice(), 0, data.getBytes(0));
            if (sendWriteCommandDefault(bytes, 131).isSuccess()) {
                state.pendingSetCalibration = data;
                timeoutTimer.start();
                return true;
            } else {
                return false;
            }
        }
    }


    @Override
    public boolean isConnected(SportMode activityType) {
        // The reset request is not gated by or recorded in RequestState and starts no timeout. Its
        // result reaches listeners when the type-129 reply arrives.
        Log2.info(TAG, "sendResetActivityCalibrationData", activityType);
        byte[] bytes = ResetActivityCalibrationPacket.encodeRequest(activityType);
        return sendWriteCommandDefault(bytes, 129).isSuccess();
    }

    @Override
    protected void onConnected() {
        // The superclass runs first; the capability and the initial type query follow only when
        // feature flag 1 is on and the host connection is the one device type checked.
        super.onConnected();
        if (DeviceFeatures.isFeatureEnabled(1)) {
            if (getHost().getConnection() == DeviceType.WAHOO_TICKR_X) {
                // create the capability
                registerCapability(Capability.CapabilityType.ActivityControl);
                // request the current activity type
                isActive();
            } else {
                Log2.error(TAG, "onDeviceConnected not a tickrx");
            }
        } else {
            Log2.info(TAG, "onDeviceConnected feature not enabled");
        }
    }



    @Override
    public void removeSensorListener(SensorListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void addSensorListener(SensorListener listener) {
        listeners.add(listener);
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }


    /**
     * Get the current activity type
     * Will trigger {@link #notifyGetActivityType(boolean, SportMode)}
     */
    @Override
    public boolean isActive() {
        // Sends a single-byte request with no pending tracking. The type-124 reply updates
        // state.activityType and notifies listeners.
        Log2.info(TAG, "sendGetActivityType");
        byte bytes = GetActivityTypePacket.getRequestCode();
        return writeByte(bytes, 124).isSuccess();
    }

    /**
     * Set the current activity type
     * {@code state.activityType} will be set
     * will trigger {@link #notifySetActivityType(boolean, SportMode, SportMode)}
     */
    @Override
    public boolean isAvailable(SportMode activityType) {
        // ELLIPTICAL is accepted here even though it has no calibration read. NONE,
        // RUNNING_FILTERED and SWIMMING return false, and any other value throws AssertionError.
        // The reply is handled as type 132.
        Log2.info(TAG, "sendSetActivityType", activityType);
        switch(activityType) {
        case RUNNING:
        case INDOOR_CYCLING:
        case ELLIPTICAL:
        case X_COUNTING:
        case CYCLING:
            byte[] bytes = SetActivityTypePacket.encodeRequest(activityType);
            return sendWriteCommandDefault(bytes, 132).isSuccess();

        case NONE:
        case RUNNING_FILTERED:
        case SWIMMING:
            Log2.error(TAG, "sendSetActivityType", activityType, "not supported");
            return false;
        default:
            throw new AssertionError(activityType.name());
        }
    }


    @Override
    public SportMode getDevice() {
        // Returns null until a type-124 or type-132 reply has been processed.
        synchronized(state) {
            return state.activityType;
        }

    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        // Each case casts the packet to the class that matches its type code; the casts rely on
        // that pairing.
        int type = packet.getType();
        switch(type) {
        case 129: {
            // confirmation that it has reset -> notify the events
            ResetActivityCalibrationPacket p = (ResetActivityCalibrationPacket)packet;
            // Reset replies are not tied to a pending request, so every one is forwarded.
            notifyResetActivityCalibration(p.isSuccess(), p.getActivityType());
        } break;

        /**
         * The xcount calib data is sent in 2 parts
         */
        case 131: {
            synchronized(state) {
                // done decides whether the write slot is freed. Example X_COUNTING flow: part 0 is
                // sent, a reply with value 0 and success sends part 1 and sets done false, then
                // the value-1 reply notifies and clears the slot.
                SetActivityCalibrationPacket p = (SetActivityCalibrationPacket)packet;
                boolean done = true;
                if (state.pendingSetCalibration != null) {
                    if(state.pendingSetCalibration instanceof RunCalibrationData) {
                        // RUNNING results use the activity type from the reply, while X_COUNTING
                        // results use the constant. Pending data of any other SensorData type
                        // notifies nobody, but the slot is still cleared.
                        notifySetActivityCalibration(p.isSuccess(), p.getActivityType());
                    } else if (state.pendingSetCalibration instanceof XCountCalibrationData) {
                        // check the part
                        if(p.getValue() == 0 && p.isSuccess()) {
                            // send part2
                            byte[] bytes = SetActivityCalibrationPacket.encodeRequest(SportMode.X_COUNTING, 1, state.pendingSetCalibration.getBytes(1));
                            // If part 1 cannot be written, failure is reported and done stays
                            // true, so the slot is freed.
                            if (sendWriteCommandDefault(bytes, 131).isSuccess()) {
                                done = false;
                            } else {
                                notifySetActivityCalibration(false, SportMode.X_COUNTING);
                            }
                        } else {
                            // done
                            notifySetActivityCalibration(p.isSuccess(), SportMode.X_COUNTING);
                        }
                    }
                } else {
                    // A reply with nothing pending still reaches the done branch, which only stops
                    // the timer.
                    Log2.error(TAG, "processPacket unexpected TXCPR_SetActivityCalibrationPacket");
                }
                if (done) {
                    state.pendingSetCalibration = null;
                    timeoutTimer.stop();
                } else {
                    // Restarting resets the elapsed time, so part 1 gets its own 20-second window.
                    timeoutTimer.restart();
                }
            }
        } break;

        case 123: {
            synchronized(state) {
                // Mirrors the type-131 branch. done stays true except when part 1 of an X_COUNTING
                // read has been requested.
                GetActivityCalibrationPacket p = (GetActivityCalibrationPacket)packet;
                boolean done = true;
                if (state.pendingRequestType != null) {
                    // The mode is taken from the reply, not from pendingRequestType.
                    final SportMode sportMode = p.getActivityType();
                    if (p.isSuccess()) {
                        switch(sportMode) {
                        case RUNNING: {
                            // fromData returning null counts as a decode failure and is reported
                            // with null data.
                            RunCalibrationData data = RunCalibrationData.fromData(p.getData());
                            if (data != null) {
                                Log2.info(TAG, "processPacket run calib data ok", data);
                                // notify
                                notifyGetActivityCalibration(true, sportMode, data);
                            } else {
                                Log2.error(TAG, "processPacket failed to decode run calib data", p);
                                // notify
                                notifyGetActivityCalibration(false, sportMode, null);
                            }
                        } break;
                        case X_COUNTING: {
                                final int value = p.getValue();
                            // value identifies which part this reply carries; 0 starts the second
                            // fetch and 1 completes it.
                            if (value == 0) {
                                // get part2
                                state.pendingRunData = p.getData();
                                byte[] bytes = GetActivityCalibrationPacket.buildRequest(sportMode, 1);
                                // On a failed part-1 write, done stays true, so the read is
                                // abandoned and its data discarded.
                                if (sendWriteCommandDefault(bytes, 123).isSuccess()) {
                                    Log2.info(TAG, "processPacket requesting xcount calib data part 1");
                                    done = false;
                                } else {
                                    Log2.error(TAG, "processPacket failed to request xcount calib data part 1");
                                    notifyGetActivityCalibration(false, sportMode, null);
                                }
                            } else if (value == 1) {
                                // create packet using p.getData();
                                XCountCalibrationData data = XCountCalibrationData.fromData(state.pendingRunData, p.getData());
                                Log2.info(TAG, "processPacket xcount calib data ok", data);
                                // notify
                                notifyGetActivityCalibration(true, sportMode, data);
                            } else {
                                // unexpected
                                Log2.error(TAG, "processPacket unexpected XCount part", value);
                                // notify
                                notifyGetActivityCalibration(false, sportMode, null);
                            }
                        } break;

                        // Modes without readable calibration are reported as failures, even when
                        // the device reported success.
                        case ELLIPTICAL:
                        case INDOOR_CYCLING:
                        case NONE:
                        case RUNNING_FILTERED:
                        case SWIMMING:
                        case CYCLING:
                        default:
                            Log2.error(TAG, "processPacket unexpected calib activity type", p);
                            // notify
                            notifyGetActivityCalibration(false, sportMode, null);
                            break;

                        }
                    } else {
                        Log2.error(TAG, "processPacket device responded error", p);
                        // notify
                        notifyGetActivityCalibration(false, sportMode, null);
                    }
                } else {
                    Log2.error(TAG, "processPacket unexpected TXCPR_GetActivityCalibrationPacket");
                }
                // Clearing both fields together keeps a later read from combining with stale
                // part-0 data.
                if (done) {
                    // the request was serviced
                    state.pendingRequestType = null;
                    state.pendingRunData = null;
                    timeoutTimer.stop();
                } else {
                    // still pending
                    timeoutTimer.restart();
                }
            }

        } break;

        // activity type handlers
        case 124: {
            synchronized (state) {
                GetActivityTypePacket p = (GetActivityTypePacket) packet;
                // A failed reply leaves the stored activityType unchanged and notifies with null.
                if (p.isSuccess()) {
                    // notify
                    state.activityType = p.getActivityType();
                    notifyGetActivityType(true, state.activityType);
                } else {
                    // notify
                    notifyGetActivityType(false, null);
                }
            }
        } break;

        case 132: {
            synchronized (state) {
                SetActivityTypePacket p = (SetActivityTypePacket) packet;
                // save the new state
                SportMode requested = p.getRequestedActivityType();
                // The actual type is stored even when the reply reports failure, so getDevice
                // follows what the device says it uses.
                state.activityType = p.getActualActivityType();
                notifySetActivityType(p.isSuccess(), requested, state.activityType);
            }
        } break;

        // Packet types other than these five are ignored.
        default: {
            // ignore
        } break;
        }
    }









}
