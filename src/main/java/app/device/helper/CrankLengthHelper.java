/*
 * Tracks an ANT+ bike power sensor's crank length and its manual zero calibration, exposing the
 * length through FeatureControl and the calibration result through ValueSource. Each request is
 * wrapped as a command in a CommandQueue that onConnected creates and that onDisconnecting or
 * onDisconnected stops. A command's getStatus makes one call on the AntPlusBikePowerPcc given to
 * setAntPlusBikePowerPcc, and that call must have been made first or sending fails. Replies arrive
 * through the listener fields, which look up the queue's current command and feed it; the command
 * confirms itself to the queue once it has every signal it needs. All shared fields live in one
 * State object guarded by its own monitor, and listener callbacks are posted through logger rather
 * than called inline.
 */
package app.device.helper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.device.api.Capability;
import app.device.api.FeatureControl;
import app.device.api.ValueSource;
import app.log.PrefixLogger;
import app.trainer.cpm.ManualZeroCalibrationResultPacket;
import app.ant.queue.CommandQueue;
import app.log.LogFormat;
import app.packet.Packet;
import app.units.Distance;
import app.units.TimePeriod;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class CrankLengthHelper extends CharacteristicHelper implements ValueSource, FeatureControl {
    /**
     * Bounds are in half millimetres, matching how setValue rounds: 220 is 110.0 mm and 473 is
     * 236.5 mm, both inclusive.
     */
    public static final int MIN_CRANK_HALF_MM = 220;
    public static final int MAX_CRANK_HALF_MM = 473;
    /**
     * Passed to each of the three command constructors as its timeout, 10 s.
     */
    private static final int TIMEOUT_MS = 10000;
    @NonNull
    private final PrefixLogger log;
    @NonNull
    private final State mState = new State();
    /**
     * Passed with QUEUE_KEY both when building a command and when confirming it, naming which kind
     * of command a confirmation belongs to.
     */
    private enum CommandType {
        GET_CRANK,
        SET_CRANK,
        MAN_ZERO
    }
    @NonNull
    private static final Object QUEUE_KEY = new Object();

    @NonNull
    private final Set<FeatureListener> crankLengthSupportListeners = new CopyOnWriteArraySet<>();
    @NonNull
    private final AntPlusBikePowerPcc.ICrankParametersReceiver crankParametersListener = new AntPlusBikePowerPcc.ICrankParametersReceiver() {
        @Override
        public void onNewCrankParameters(long timestampMs, EnumSet<com.dsi.ant.plugins.antplus.pcc.defines.EventFlag> eventFlags, AntPlusBikePowerPcc.CrankParameters crankParameters) {
            // A null parameters object, status or length is logged and dropped without touching
            // state, so a waiting GetCrankLengthCmd gets no crank-length signal from this call.
            if (crankParameters == null) {
                log.error("<< PCC onNewCrankParameters crankParameters null");
                return;
            }
            final AntPlusBikePowerPcc.CrankLengthStatus crankLengthStatus = crankParameters.getCrankLengthStatus();
            if (crankLengthStatus == null) {
                log.error("<< PCC onNewCrankParameters crankLengthStatus null");
                return;
            }
            BigDecimal crankLengthBigDec = crankParameters.getFullCrankLength();
            if (crankLengthBigDec == null) {
                log.error("<< PCC onNewCrankParameters crankLengthBigDec null");
                return;
            }
            synchronized (mState) {
                double crankLengthDouble = crankLengthBigDec.doubleValue();
                // A negative reading is clamped to zero, e.g. -3.0 becomes 0.0 mm; zero and
                // positive values pass unchanged.
                crankLengthDouble = Math.max(0, crankLengthDouble); // sanity
                mState.crankLength = Distance.fromMillimeter(crankLengthDouble);
                // Only SET_AUTOMATICALLY can forbid setting, and only when g() returns false; any
                // status not listed leaves crankLengthSetAllowed as it was, which stays null if no
                // earlier report set it.
                switch (crankLengthStatus) {
                    case INVALID_CRANK_LENGTH:
                        // get + manual set
                        mState.crankLengthSetAllowed = true;
                        break;
                    case DEFAULT_USED:
                        // get + manual set
                        mState.crankLengthSetAllowed = true;
                        break;
                    case SET_MANUALLY:
                        // get + manual set
                        mState.crankLengthSetAllowed = true;
                        break;
                    case SET_AUTOMATICALLY:
                        if (crankParameters.g()) {
                            // get + manual set
                            mState.crankLengthSetAllowed = true;
                        } else {
                            // get
                            mState.crankLengthSetAllowed = false;
                        }
                        break;
                    default:
                        break;
                }
                log.info("<< PCC onNewCrankParameters", crankLengthStatus, "crankLength=" + mState.crankLength, "setAllowed=" + mState.crankLengthSetAllowed);
                // Registered on every valid report, not just the first.
                registerCapability(Capability.CapabilityType.CrankLength);
                // The reply advances only a GetCrankLengthCmd at the head of the queue; if another
                // command is current, the length is still stored but no command moves on.
                if (mState.queue != null) {
                    final CommandQueue.Command cmd = mState.queue.getCurrentCommand();
                    if (cmd instanceof GetCrankLengthCmd) {
                        ((GetCrankLengthCmd)cmd).onCrankLengthReceived(mState.crankLength != null);
                    } else {
                        log.error("onNewCrankParameters unexpected cmd", cmd);
                    }
                } else {
                    log.error("onNewCrankParameters no queue");
                }
                // Sent after every valid report, even when the flag has not changed; the listeners
                // themselves run later from the posted runnable.
                notifySetCrankLengthSupport(mState.crankLengthSetAllowed);
            }
        }
    };
    /**
     * Returns at once when nobody listens, so nothing is posted; otherwise one runnable calls
     * onEnabled on each listener in the set as it stands when the runnable runs.
     */
    private void notifySetCrankLengthSupport(final boolean value) {
        log.verbose("notifySetCrankLengthSupport", value);
        if (crankLengthSupportListeners.isEmpty()) {
            return;
        }
        logger.post(new Runnable() {
            @Override
            public void run() {
                for (final FeatureControl.FeatureListener listener : crankLengthSupportListeners) {
                    listener.onEnabled(value);
                }
            }
        });
    }
    @NonNull
    private final Set<ValueListener> manualZeroListeners = new CopyOnWriteArraySet<>();
    @NonNull
    private final AntPlusBikePowerPcc.IMeasurementOutputDataReceiver ctfCalibrationListener = new AntPlusBikePowerPcc.IMeasurementOutputDataReceiver() {
        @Override
        public void onNewMeasurementOutputData(long estTimestamp, EnumSet<com.dsi.ant.plugins.antplus.pcc.defines.EventFlag> flags, int accumTorque, int accumTimestamp, BigDecimal torqueTicksStamp, BigDecimal calCTFactor) {

        }
    };
    @NonNull
    private final AntPlusBikePowerPcc.ICalibrationMessageReceiver calibrationListener = new AntPlusBikePowerPcc.ICalibrationMessageReceiver() {
        @Override
        public void onNewCalibrationMessage(long estTimestamp, EnumSet<com.dsi.ant.plugins.antplus.pcc.defines.EventFlag> flags, AntPlusBikePowerPcc.CalibrationMessage calibrationMessage) {
            Integer newManualZeroOffset = null;
            if (calibrationMessage == null) {
                log.error("<< PCC onNewCalibrationMessage calibrationMessage null");
                return;
            }
            AntPlusBikePowerPcc.CalibrationId calibrationId = calibrationMessage.calibrationId;
            if (calibrationId == null) {
                log.error("<< PCC onNewCalibrationMessage calibrationMessage null");
                return;
            }
            Integer data;
            switch (calibrationId) {
                // A success message without calibrationData still counts as success, and the
                // stored snapshot then holds offset 0.
                case GENERAL_CALIBRATION_SUCCESS:
                    data = calibrationMessage.calibrationData;
                    if (data != null) {
                        log.info("<< PCC onNewCalibrationMessage GENERAL_CALIBRATION_SUCCESS data=" + data);
                        newManualZeroOffset = data;
                    } else {
                        log.warn("<< PCC onNewCalibrationMessage GENERAL_CALIBRATION_SUCCESS no calibrationData, using 0");
                        data = 0;
                        newManualZeroOffset = data;
                    }
                    break;
                case CTF_ZERO_OFFSET:
                    data = calibrationMessage.ctfOffset;
                    if (data != null) {
                        log.info("<< PCC onNewCalibrationMessage CTF_ZERO_OFFSET data=" + data);
                        newManualZeroOffset = data;
                    } else {
                        log.warn("<< PCC onNewCalibrationMessage CTF_ZERO_OFFSET no ctfOffset, using 0");
                        data = 0;
                        newManualZeroOffset = data;
                    }
                    break;
                // Failure leaves the last stored calibrationData in place and only reports false
                // to the current command.
                case GENERAL_CALIBRATION_FAIL:
                    log.error("<< PCC onNewCalibrationMessage FAILED", calibrationMessage.calibrationId);
                    newManualZeroOffset = null;
                    break;
                // Returning here means the pending ManualZeroCmd gets no result signal from this
                // message and keeps waiting for a later one.
                default:
                    log.info("<< PCC onNewCalibrationMessage not supported ignoring", calibrationMessage.calibrationId);
                    return; // ignore
            }
            synchronized (mState) {
                // Success is just whether an offset was chosen above; e.g. CTF_ZERO_OFFSET with no
                // ctfOffset still gives success with offset 0.
                boolean success = newManualZeroOffset != null;
                if (success) {
                    // A new snapshot replaces the old one on each success, so getSnapshot returns
                    // whichever result came last.
                    mState.calibrationData = new ManualZeroCalibrationResultPacket(newManualZeroOffset);
                }
                if (mState.queue != null) {
                    final CommandQueue.Command cmd = mState.queue.getCurrentCommand();
                    if (cmd instanceof ManualZeroCmd) {
                        ((ManualZeroCmd)cmd).onManualZeroResult(success);
                    } else {
                        log.error("onNewCalibrationMessage unexpected cmd", cmd);
                    }
                } else {
                    log.error("onNewCalibrationMessage queue null");
                }
            }
        }
    };

    /**
     * hostHandle only tags the log prefix; the queue and the manual zero capability wait for
     * onConnected.
     */
    public CrankLengthHelper(int hostHandle, @NonNull Host host) {
        super(host);
        log = new PrefixLogger("CPMCPA_Helper2:" + hostHandle);
    }

    /**
     * Every write to these fields happens while mState's monitor is held.
     */
    private static class State {
        @Nullable
        Distance crankLength; // received from sensor
        @Nullable ValueSource.ValueSnapshot calibrationData; // response from manual zero request

        // null until the sensor has reported its crank parameters
        @Nullable Boolean crankLengthSetAllowed;

        /**
         * Must be set through setAntPlusBikePowerPcc before any command can send; while it is null
         * each getStatus returns SEND_FAIL_DONE.
         */
        @Nullable AntPlusBikePowerPcc pcc = null;
        /**
         * Exists only from onConnected until the first of onDisconnecting or onDisconnected;
         * public requests made outside that window return false.
         */
        @Nullable CommandQueue queue;
        /**
         * Latches the first onCrankLengthSupportConfirmed call so later calls do nothing.
         */
        boolean crankLengthSupportConfirmed = false;
    }

    @Override
    protected void clearListeners() {
        crankLengthSupportListeners.clear();
        manualZeroListeners.clear();
    }

    // ManualZero / ValueSource Interface
    @Override
    public ValueSnapshot getSnapshot() {
        // Null until a calibration succeeds; a failed calibration does not clear an earlier
        // result.
        synchronized (mState) {
            return mState.calibrationData;
        }
    }

    @Override
    public void removeListener(@NonNull ValueListener valueListener) {
        manualZeroListeners.remove(valueListener);
    }

    @Override
    public void addListener(@NonNull ValueListener valueListener) {
        manualZeroListeners.add(valueListener);
    }

    @Override
    public Distance getCurrentValue() {
        // Null until the sensor reports parameters or a set command's onSent stores the requested
        // length.
        synchronized (mState) {
            return mState.crankLength;
        }
    }

    @Override
    public boolean isEnabled() {
        // Queues a GetCrankLengthCmd rather than answering from state; true means only that the
        // command was queued, not that the sensor replied. The reply reaches feature listeners
        // later through onValueChanged.
        synchronized (mState) {
            if (mState.queue != null) {
                log.info(">> QUEUE sendGetCrankLength");
                mState.queue.addCommand(1, new GetCrankLengthCmd());
                return true;
            } else {
                log.error("sendGetCrankLength no queue");
                return false;
            }
        }
    }
    @Override
    public void addListener(@NonNull FeatureListener featureListener) {
        crankLengthSupportListeners.add(featureListener);
    }

    @Override
    public void removeListener(@NonNull FeatureListener featureListener) {
        crankLengthSupportListeners.remove(featureListener);
    }

    @Override
    public boolean isAvailable() {
        // Queues a ManualZeroCmd; true means only that it was queued. Its outcome reaches
        // manualZeroListeners later through onSnapshot.
        synchronized (mState) {
            if (mState.queue != null) {
                log.info(">> QUEUE sendStartManualZeroCalibration");
                mState.queue.addCommand(1, new ManualZeroCmd());
                return true;
            } else {
                log.error("sendStartManualZeroCalibration no queue");
                return false;
            }
        }
    }

    @Override
    protected void onConnected() {
        super.onConnected();
        synchronized (mState) {
            // A second connect keeps the running queue instead of replacing it, so commands queued
            // earlier are kept.
            if (mState.queue != null) {
                log.error("onDeviceConnected queue already exists");
            } else {
                log.info("onDeviceConnected creating queue");
                mState.queue = new CommandQueue("CPMCPA_Helper2");
                mState.queue.start();
            }
            // Manual zero is offered as soon as the link is up, while CrankLength is registered
            // only after the sensor reports parameters.
            registerCapability(Capability.CapabilityType.ManualZeroCalibration);
        }
    }

    @Override
    protected void onConnecting() {
        super.onConnecting();
    }
    @Override
    protected void onDisconnected() {
        super.onDisconnected();
        // If onDisconnecting already ran, the queue is null and this call does nothing.
        stopQueue("onDeviceDisconnected");
    }

    @Override
    protected void onDisconnecting() {
        super.onDisconnecting();
        stopQueue("onDeviceDisconnecting");
    }

    /**
     * Stops and forgets the queue under the lock, so a callback arriving afterwards sees null and
     * only logs; a second call does nothing.
     */
    private void stopQueue(@NonNull String from) {
        synchronized (mState) {
            if (mState.queue != null) {
                log.info("stopQueue cleaning up queue", from);
                mState.queue.stop();
                mState.queue = null;
            }
        }
    }

    /**
     * Process a packet; type 233 starts a manual zero calibration.
     *
     * @param pkt the Packet to process.
     */
    @Override
    public void processPacket(@NonNull Packet pkt) {
        final int type = pkt.getType();
        // Every other packet type falls through without action.
        switch (type) {
            case 233: {
                log.warn("processPacket", type);
                // Goes through the same path as an outside isAvailable call, so without a queue it
                // only logs the false result.
                final boolean success = isAvailable();
                log.verboseOrError(success, "processPacket sendStartManualZeroCalibration", LogFormat.resultToDisplayString(success));
                break;
            }
        }
    }

    /**
     * Acts only on the first call. When no length is known yet, it uses logger.postDelayed to call
     * isEnabled 2000 ms later, which queues a get request only if a queue exists at that moment.
     */
    public void onCrankLengthSupportConfirmed() {
        synchronized (mState) {
            if (mState.crankLengthSupportConfirmed) {
                return;
            }
            mState.crankLengthSupportConfirmed = true;
            if (mState.crankLength != null) {
                log.verbose("onCrankLengthSupportConfirmed crankLength already known");
                return;
            }

            log.verbose(">> HANDLER sendGetCrankLength in onCrankLengthSupportConfirmed");
            logger.postDelayed(new Runnable() {
                @Override
                public void run() {
                    log.verbose("<< HANDLER sendGetCrankLength in onCrankLengthSupportConfirmed");
                    isEnabled();
                }
            }, 2000L);
        }
    }

    @Override
    public Boolean getValue() {
        synchronized (mState) {
            return mState.crankLengthSetAllowed;
        }
    }

    /**
     * Passing null makes every later getStatus return SEND_FAIL_DONE until a new PCC is set.
     */
    public void setAntPlusBikePowerPcc(@Nullable AntPlusBikePowerPcc antPlusBikePowerPcc) {
        log.info("setAntPlusBikePowerPcc", antPlusBikePowerPcc);
        synchronized (mState) {
            mState.pcc = antPlusBikePowerPcc;
        }
    }

    @Override
    public boolean setValue(@NonNull Distance value) {
        synchronized (mState) {
            // A null flag means no parameter report has set it yet, so calling setValue before one
            // arrives always returns false.
            if (mState.crankLengthSetAllowed == null || !mState.crankLengthSetAllowed) {
                log.warn("sendSetCrankLength not allowed");
                return false;
            }
            double crankDoubleMm = value.millimeters();
            // Rounds to the nearest half millimetre: 172.4 mm gives 344.8, rounded to 345, sent as
            // 172.5 mm; 172.2 mm gives 344.4, rounded to 344, sent as 172.0 mm. The range check
            // uses the rounded value, so 109.8 mm (219.6, rounded to 220) passes as 110.0 mm.
            long crankDoubleMmHalf = Math.round(crankDoubleMm * 2);
            if (crankDoubleMmHalf < MIN_CRANK_HALF_MM || crankDoubleMmHalf > MAX_CRANK_HALF_MM) {
                log.error("sendSetCrankLength too big or too small", crankDoubleMm);
                return false;
            }
            if (mState.queue != null) {
                double crankDoubleMmFixed = (double)crankDoubleMmHalf / 2;
                log.info("sendSetCrankLength", crankDoubleMm, "fixed to", crankDoubleMmFixed);
                // Halves are exact in binary, so the BigDecimal built from this double holds
                // exactly x.0 or x.5 with no trailing digits.
                BigDecimal crankBigDecimal = new BigDecimal(crankDoubleMmFixed);
                log.info(">> QUEUE sendSetCrankLength");
                mState.queue.addCommand(1, new SetCrankLengthCmd(crankBigDecimal));
                return true;
            } else {
                log.error("sendSetCrankLength no queue");
                return false;
            }
        }
    }

    /**
     * Needs two signals before it finishes, in either order: the request status through onResponse
     * and the parameters reply through onCrankLengthReceived.
     */
    private class GetCrankLengthCmd extends CommandQueue.Command {
        @Nullable Boolean responseReceived = null;
        @Nullable Boolean crankLengthReceived = null;
        GetCrankLengthCmd() {
            super(QUEUE_KEY, CommandType.GET_CRANK, null, null, TIMEOUT_MS, 1);
        }

        @Override
        protected void onFailed() {
            log.error("<< QUEUE GetCrankLengthCmd onCmdFail");
            notifyGetCrankLengthResponse(false, null);
        }

        /**
         * Hands listeners whatever length State holds when the queue reports the command as sent.
         */
        @Override
        protected void onSent(Object from) {
            log.info("<< QUEUE GetCrankLengthCmd onCmdRspOk");
            synchronized (mState) {
                notifyGetCrankLengthResponse(true, mState.crankLength);
            }
        }

        @Override
        @NonNull
        public CommandQueue.CommandStatus getStatus() {
            // Registers crankParametersListener for the data and requestFinishedListener for the
            // status; the return value only says whether the PCC accepted the request.
            final long start = TimePeriod.upTimeMs();
            synchronized (mState) {
                //region Checks
                if (mState.pcc == null) {
                    log.error("GetCrankLengthCmd sendReq no pcc");
                    return CommandQueue.CommandStatus.SEND_FAIL_DONE;
                }
                //endregion

                log.info(">> PCC requestCrankParameters in GetCrankLengthCmd sendReq");
                final boolean success = mState.pcc.requestCrankParameters(requestFinishedListener, crankParametersListener);
                final String result = LogFormat.okOrFailed(success);
                final long took = TimePeriod.msSince(start);
                log.infoOrError(success, "GetCrankLengthCmd sendReq requestCrankParameters", result, "took", took, "ms");
                return success ? CommandQueue.CommandStatus.SENT_OK : CommandQueue.CommandStatus.SEND_FAIL_DONE;
            }
        }

        synchronized void onResponse(boolean successful) {
            responseReceived = successful;
            checkComplete();
        }
        synchronized void onCrankLengthReceived(boolean successful) {
            crankLengthReceived = successful;
            checkComplete();
        }
        /**
         * Runs with both the command's monitor and mState held. It confirms once both flags are
         * non-null, passing true only if both are true and a length is stored; e.g. a length that
         * arrived alongside a failed request status still confirms false.
         */
        synchronized void checkComplete() {
            synchronized (mState) {
                //region Checks
                if (mState.queue == null) {
                    log.error("GetCrankLengthCmd checkComplete queue null");
                    return;
                }
                //endregion

                if (responseReceived != null && crankLengthReceived != null) {
                    log.info("GetCrankLengthCmd checkComplete both response and crank length received");

                    final boolean requestFinished = responseReceived && crankLengthReceived && mState.crankLength != null;
                    mState.queue.confirmCommand(QUEUE_KEY, CommandType.GET_CRANK, requestFinished);
                } else {
                    // Exactly one flag is set at this point, so a null crankLengthReceived means
                    // the request status came first.
                    if (crankLengthReceived == null) {
                        log.info("GetCrankLengthCmd checkComplete waiting on crank length");
                    } else {
                        log.info("GetCrankLengthCmd checkComplete waiting on response");
                    }
                }
            }
        }

        /**
         * Posts onValueChanged with the given result to each feature listener; nothing is posted
         * when there are none.
         */
        void notifyGetCrankLengthResponse(final boolean successful, @Nullable final Distance currentValue) {
            log.infoOrError(successful, "notifyGetCrankLengthResponse", LogFormat.okOrFailed(successful), currentValue);
            if (crankLengthSupportListeners.isEmpty()) {
                return;
            }
            logger.post(new Runnable() {
                @Override
                public void run() {
                    for (final FeatureControl.FeatureListener listener : crankLengthSupportListeners) {
                        listener.onValueChanged(successful, currentValue);
                    }
                }
            });
        }
    }


    /**
     * Like GetCrankLengthCmd, it finishes only after both the request status and a calibration
     * result have arrived, in either order.
     */
    private class ManualZeroCmd extends CommandQueue.Command {
        @Nullable Boolean responseReceived = null;
        @Nullable Boolean manualZeroResult = null;
        ManualZeroCmd() {
            super(QUEUE_KEY, CommandType.MAN_ZERO, CommandType.MAN_ZERO, null, TIMEOUT_MS, 1);
        }

        @Override
        protected void onFailed() {
            log.error("<< QUEUE ManualZeroCmd onCmdFail");
            synchronized (mState) {
                // Passes whatever calibrationData is stored, which may be an earlier result or
                // null, alongside the failure flag.
                notifyManualZeroCalibrationResult(false, mState.calibrationData);
            }
        }

        @Override
        protected void onSent(Object from) {
            log.info("<< QUEUE ManualZeroCmd onCmdRspOk");
            synchronized (mState) {
                notifyManualZeroCalibrationResult(true, mState.calibrationData);
            }
        }

        @Override
        @NonNull
        public CommandQueue.CommandStatus getStatus() {
            final long start = TimePeriod.upTimeMs();
            synchronized (mState) {
                //region Checks
                if (mState.pcc == null) {
                    log.error("ManualZeroCmd sendReq no pcc");
                    return CommandQueue.CommandStatus.SEND_FAIL_DONE;
                }
                //endregion

                log.info(">> PCC requestManualCalibration in ManualZeroCmd sendReq");
                // All three calibration receivers are registered here, so calibration messages for
                // this request reach calibrationListener.
                final boolean success = mState.pcc.requestManualCalibration(requestFinishedListener, calibrationListener, ctfCalibrationListener);
                final String result = LogFormat.okOrFailed(success);
                final long took = TimePeriod.msSince(start);
                log.infoOrError(success, "ManualZeroCmd sendReq requestManualCalibration", result, "took", took, "ms");
                return success ? CommandQueue.CommandStatus.SENT_OK : CommandQueue.CommandStatus.SEND_FAIL_DONE;
            }
        }

        synchronized void onResponse(boolean successful) {
            responseReceived = successful;
            checkComplete();
        }
        synchronized void onManualZeroResult(boolean successful) {
            manualZeroResult = successful;
            checkComplete();
        }
        synchronized void checkComplete() {
            synchronized (mState) {
                //region Checks
                if (mState.queue == null) {
                    log.error("ManualZeroCmd checkComplete queue null");
                    return;
                }
                //endregion

                if (responseReceived != null && manualZeroResult != null) {
                    log.info("ManualZeroCmd checkComplete both response and manual zero result received");

                    // A successful result from calibrationListener stores calibrationData before
                    // signalling, so with both signals true this is true; any false signal gives
                    // false.
                    boolean requestFinished = responseReceived && manualZeroResult && mState.calibrationData != null;
                    mState.queue.confirmCommand(QUEUE_KEY, CommandType.MAN_ZERO, requestFinished);

                } else {
                    if (manualZeroResult == null) {
                        log.info("ManualZeroCmd checkComplete waiting on manual zero result");
                    } else {
                        log.info("ManualZeroCmd checkComplete waiting on response");
                    }
                }
            }
        }

        /**
         * Posts onSnapshot to each manual zero listener; nothing is posted when none are
         * registered.
         */
        void notifyManualZeroCalibrationResult(final boolean successful, @Nullable final ValueSnapshot currentValue) {
            log.infoOrError(successful, "notifyManualZeroCalibrationResult", currentValue);
            if (manualZeroListeners.isEmpty()) {
                return;
            }
            logger.post(new Runnable() {
                @Override
                public void run() {
                    for (final ValueListener listener : manualZeroListeners) {
                        listener.onSnapshot(successful, currentValue);
                    }
                }
            });
        }
    }


    /**
     * Completes on the request status alone, since the set request registers no data receiver.
     */
    private class SetCrankLengthCmd extends CommandQueue.Command {
        @NonNull private final BigDecimal crankLength;

        SetCrankLengthCmd(@NonNull BigDecimal crankLength) {
            super(QUEUE_KEY, CommandType.SET_CRANK, null, null, TIMEOUT_MS, 3);
            this.crankLength = crankLength;
        }

        @Override
        protected void onFailed() {
            log.error("<< QUEUE sendSetCrankLength onCmdFail");
            synchronized (mState) {
                notifySetCrankLengthResponse(false, mState.crankLength);
            }
        }

        @Override
        protected void onSent(Object from) {
            log.info("<< QUEUE sendSetCrankLength onCmdRspOk");
            synchronized (mState) {
                // The requested length is stored without reading it back from the sensor, so
                // getCurrentValue returns the set value right away.
                mState.crankLength = Distance.fromMillimeter(crankLength.doubleValue());
                notifySetCrankLengthResponse(true, mState.crankLength);
            }
        }

        @Override
        @NonNull
        public CommandQueue.CommandStatus getStatus() {
            synchronized (mState) {
                //region Checks
                if (mState.pcc == null) {
                    log.error("SetCrankLengthCmd sendReq pcc null");
                    return CommandQueue.CommandStatus.SEND_FAIL_DONE;
                }
                //endregion

                final long start = TimePeriod.upTimeMs();

                log.info(">> PCC requestSetCrankParameters in SetCrankLengthCmd sendReq");
                // Always sends MANUAL_CRANK_LENGTH with the half-millimetre value built in
                // setValue.
                final boolean success = mState.pcc.requestSetCrankParameters(AntPlusBikePowerPcc.CrankLengthSetting.MANUAL_CRANK_LENGTH, crankLength, requestFinishedListener);
                final String result = LogFormat.okOrFailed(success);
                final long took = TimePeriod.msSince(start);
                log.infoOrError(success, "SetCrankLengthCmd sendReq requestSetCrankParameters", result, "took", took, "ms");
                return success ? CommandQueue.CommandStatus.SENT_OK : CommandQueue.CommandStatus.SEND_FAIL_DONE;
            }
        }

        /**
         * Confirms with the raw request status; with no queue the outcome is only logged and
         * dropped.
         */
        synchronized void onRequestFinished(boolean successful) {
            synchronized (mState) {
                //region Checks
                if (mState.queue == null) {
                    log.error("SetCrankLengthCmd onRequestFinished queue null");
                    return;
                }
                //endregion
                log.info("SetCrankLengthCmd onRequestFinished");
                mState.queue.confirmCommand(QUEUE_KEY, CommandType.SET_CRANK, successful);
            }
        }

        /**
         * Posts onValueSet with the stored length, which after a failure is the length known
         * before the attempt.
         */
        void notifySetCrankLengthResponse(final boolean successful, @Nullable final Distance currentValue) {
            log.infoOrError(successful, "notifySetCrankLengthResponse", currentValue);
            if (crankLengthSupportListeners.isEmpty()) {
                return;
            }
            logger.post(new Runnable() {
                @Override
                public void run() {
                    for (final FeatureControl.FeatureListener listener : crankLengthSupportListeners) {
                        listener.onValueSet(successful, currentValue);
                    }
                }
            });
        }
    }

    @NonNull
    private final com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc.IRequestFinishedReceiver requestFinishedListener = new com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc.IRequestFinishedReceiver() {
        @Override
        public void onNewRequestFinished(com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus requestResult) {
            synchronized (mState) {
                //region Checks
                if (mState.queue == null) {
                    log.error("<< PCC onNewRequestFinished no queue", requestResult);
                    return;
                }
                final CommandQueue.Command cmd = mState.queue.getCurrentCommand();
                if (cmd == null) {
                    log.error("<< PCC onNewRequestFinished no outstanding cmd", requestResult);
                    return;
                }
                //endregion

                final boolean success = requestResult == com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus.SUCCESS;
                log.infoOrError(success, "<< PCC onNewRequestFinished", cmd, requestResult);
                if (cmd instanceof GetCrankLengthCmd) {
                    ((GetCrankLengthCmd)cmd).onResponse(success);
                } else
                if (cmd instanceof ManualZeroCmd) {
                    ((ManualZeroCmd)cmd).onResponse(success);
                } else
                if (cmd instanceof SetCrankLengthCmd) {
                    ((SetCrankLengthCmd)cmd).onRequestFinished(success);
                } else {
                    log.error("onNewRequestFinished unexpected cmd", cmd);
                }
            }
        }
    };
}
