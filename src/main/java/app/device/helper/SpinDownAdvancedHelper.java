/*
 * Runs a trainer calibration as a state machine that goes from READY through an optional warmup, a
 * brake-off spin-up and spindown, a brake-on spin-up and spindown, a read of the model brake
 * strength and a final brake-factor write, then back to READY. Events come from three places: the
 * public ErgTrainer calls, device responses decoded by processPacket, and a Poller that feeds
 * elapsed time and wheel speed to the current state each second. Every event reaches context.state
 * while the SpinDownContext monitor is held. Each state then moves on through gotoState, keeps
 * waiting, or fails through handleFailure, which reports the error and returns to READY. The two
 * spindown results and the computed brake factor are kept in the context and pushed to registered
 * listeners.
 */
package app.device.helper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.env.Poller;
import app.log.Log2;
import app.log.PrefixLogger;
import app.units.Circle;
import app.units.Distance;
import app.units.Speed;
import app.units.TimePeriod;
import app.device.api.CalibrationControl;
import app.device.api.Capability;
import app.device.api.DeviceInformation;
import app.device.api.ErgTrainer;
import app.device.api.WorkoutControl;
import app.ant.queue.DeviceFeatures;
import app.sensor.model.DeviceType;
import app.packet.Packet;
import device.trainer.packet.InitSpindownBrakeOnPacket;
import device.trainer.packet.InitSpindownPacket;
import device.trainer.packet.ReadModelBrakeStrengthPacket;
import device.trainer.packet.ReadTrainerCalibrationCapabilitiesPacket;
import device.trainer.packet.SetBrakeStrengthFactorPacket;
import device.trainer.packet.SetModeResPacket;
import device.trainer.packet.SpindownResultPacket;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Implements ErgTrainer by forwarding calls to the current state. setBrake sends start, isBraking
 * sends reset_brake_strength and isConnected9 sends abort. getAngle returns the current state's
 * remaining time.
 */
public class SpinDownAdvancedHelper extends ControlPointCommandHelper implements ErgTrainer {
    /**
     * Slope of the linear temperature model that the SNAP fallback uses when the model brake
     * strength never arrives; it is multiplied by the brake-on spindown temperature and added to
     * SNAP_INTERCEPT.
     */
    private static final double SLOPE_COEFFICIENT = -0.0006676;
    /**
     * Held as a double but cast to int when it is encoded into the read-model-brake-strength
     * request.
     */
    private static final double READ_MODEL_PARAM = 30;
    /**
     * Reply deadline checked by WaitStartWarmUpState and WaitStartBrakeOnResponseState.
     */
    private static final int START_TIMEOUT_MS = 60000;                  // ms
    /**
     * Checked only by WaitStartBrakeOffResponseState, while it waits for the acknowledgement of
     * the brake-off start.
     */
    private static final int BRAKE_ON_TIMEOUT_MS = 60000;               // ms
    /**
     * Shared by both spin-up states as the longest wait for the wheel to reach
     * ErgTrainer.MAX_SPEED.
     */
    private static final int SPIN_UP_TIMEOUT_MS = 360000;               // ms
    /**
     * Shared by the brake-off and brake-on spindown states while they wait for a spindown result.
     */
    private static final int BRAKE_ON_SPINDOWN_TIMEOUT_MS = 180000;     // ms
    /**
     * Deadline that FinalizingState allows for the set-brake-strength response.
     */
    private static final int REQUEST_TIMEOUT_MS = 120000;               // ms
    /**
     * Measured from readStartMillis in WaitDetermineDeviceModelValuesState. Each expiry leads to
     * the SNAP fallback, a resend, or a failure.
     */
    private static final int READ_MODEL_TIMEOUT_MS = 45000;             // ms
    /**
     * Intercept of the SNAP temperature model. With a brake-on temperature of 25 the denominator
     * is 0.0819 + (-0.0006676 × 25) ≈ 0.06521.
     */
    private static final double SNAP_INTERCEPT = 0.0819;

    /**
     * Base class for every state. A subclass supplies the TrainerState shown to listeners and
     * decides what each event does. States count as active by default, so gotoState keeps the
     * poller running while they are current.
     */
    private abstract class SpinDownState {
        /**
         * Shared failure path. It calls each listener's onError directly on the calling thread
         * rather than through handler, then returns to ReadyState, which stops the poller and
         * clears the per-run results. It returns false so that callers can pass the failure on as
         * their own result.
         */
        boolean handleFailure(@NonNull ErgTrainer.ErgTrainerError reason) {
            LOG15.error("handleFailureGoToReady", reason);
            for (ErgTrainerListener listener : listeners) {
                listener.onError(reason);
            }
            gotoState(new SpinDownAdvancedHelper.ReadyState());
            return false;
        }

        @NonNull
        abstract ErgTrainer.TrainerState getTrainerState();

        /**
         * Only WarmingUpState overrides this; every other state reports no countdown.
         */
        @Nullable
        TimePeriod getTimeRemaining() {
            return null;
        }

        /**
         * Returns true when the event was accepted, either as a transition or as a poll that keeps
         * waiting. Returns false when the event was unexpected or led to a failure. For poll,
         * params carry the elapsed millis and the speed.
         */
        abstract boolean handleEvent(@NonNull SpinDownAdvancedHelper.SpinDownEvent event, Object... params);

        /**
         * Only ReadyState returns false. gotoState uses this flag to start or stop the poller and
         * to decide whether to clear brakeOffResult and brakeOnResult.
         */
        boolean isActive() {
            return true;
        }

        @Override
        @NonNull
        abstract public String toString();
    }

    /**
     * Waits for the type-49 spindown result after the wheel reached speed with the brake released.
     * A valid result triggers the brake-on start request.
     */
    private class BrakeOffSpinDownState extends SpinDownAdvancedHelper.SpinDownState {
        @NonNull
        @Override
        public ErgTrainer.TrainerState getTrainerState() {
            return ErgTrainer.TrainerState.BRAKE_OFF_SPINDOWN;
        }

        @Override
        boolean handleEvent(@NonNull SpinDownAdvancedHelper.SpinDownEvent event, Object... params) {
            // Every event other than spindown_result, abort and poll is logged and rejected, and
            // the state does not change.
            switch (event) {
                case start:
                case reset_brake_strength:
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:
                case on_speed:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                case read_brake_model_strength_ok:
                case read_brake_model_strength_failed:
                    LOG15.error("handleEvent", event, "unexpected");
                    return false;
                case spindown_result: {
                    // params[0] is the SpinDownResultImpl that processPacket built from a type-49
                    // packet.
                    SpinDownAdvancedHelper.SpinDownResultImpl result = (SpinDownAdvancedHelper.SpinDownResultImpl)params[0];
                    // A result with both time and temperature at zero is taken as the trainer
                    // speeding up during spindown. The run then fails instead of storing the
                    // result.
                    if ((result.getSpindownTime() == 0) && (result.getTemperature() == 0)) {
                        return handleFailure(ErgTrainer.ErgTrainerError.CONTINUED_SPEEDUP_DURING_SPINDOWN);
                    }
                    // Both the persistent last result and the per-run result are updated. Only the
                    // per-run one is cleared on the return to ReadyState, and only it feeds the
                    // brake factor calculation.
                    synchronized (context) {
                        context.lastBrakeOffResult = result;
                        context.brakeOffResult = result;
                    }
                    // The brake-off result is posted to listeners before the brake-on request is
                    // sent, so they receive it even if that request fails.
                    notifyBrakeOffResult(result);
                    if (sendStartBrakeOnReq()) {
                        LOG15.info("handleEvent", event, "sendStartBrakeOffReq OK");
                        return gotoState(new SpinDownAdvancedHelper.WaitStartBrakeOnResponseState());
                    } else {
                        LOG15.error("handleEvent", event, "sendStartBrakeOffReq FAILED");
                        return handleFailure(ErgTrainer.ErgTrainerError.START_BRAKE_ON_REQUEST_FAILED);
                    }
                }
                case abort:
                    return handleFailure(ErgTrainer.ErgTrainerError.ABORTED);
                // params[0] is the poller's elapsed millis. Once it passes
                // BRAKE_ON_SPINDOWN_TIMEOUT_MS (180000) the run fails with
                // BRAKE_OFF_SPINDOWN_TIMEOUT.
                case poll: {
                    synchronized (context) {
                        long millis = (long)params[0];
                        if (millis > BRAKE_ON_SPINDOWN_TIMEOUT_MS) {
                            LOG15.error("handleEvent", event, "State_6_BrakeOffSpinDown timeout, poll time: " + millis);
                            return handleFailure(ErgTrainer.ErgTrainerError.BRAKE_OFF_SPINDOWN_TIMEOUT);
                        } else if (millis % 5000 == 0L) {
                            LOG15.debug("handleEvent", event, "still waiting");
                        }
                    }
                    return true;
                }
            }
            Log2.reportAssertion(event);
            return false;
        }

        @NonNull
        @Override
        public String toString() {
            return "BRAKE_OFF_SPIN_DOWN";
        }
    }

    /**
     * Entered after the trainer acknowledges the brake-off start. Each poll checks the wheel speed
     * until it reaches ErgTrainer.MAX_SPEED.
     */
    private class BrakeOffSpinUpState extends SpinDownAdvancedHelper.SpinDownState {
        @NonNull
        @Override
        public ErgTrainer.TrainerState getTrainerState() {
            return ErgTrainer.TrainerState.BRAKE_OFF_SPINUP;
        }

        @Override
        boolean handleEvent(@NonNull SpinDownAdvancedHelper.SpinDownEvent event, Object... params) {
            switch (event) {
                case start:
                case reset_brake_strength:
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:
                case spindown_result:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                case read_brake_model_strength_ok:
                case read_brake_model_strength_failed:
                    LOG15.error("handleEvent", event, "unexpected");
                    return false;
                // Raised by this state's own poll once the speed threshold is met, and moves the
                // run to the brake-off spindown.
                case on_speed: {
                    return gotoState(new SpinDownAdvancedHelper.BrakeOffSpinDownState());
                }
                case abort:
                    return handleFailure(ErgTrainer.ErgTrainerError.ABORTED);
                case poll: {
                    synchronized (context) {
                        long millis = (long)params[0];
                        if (millis > SPIN_UP_TIMEOUT_MS) {
                            LOG15.error("handleEvent", event, "TIMEOUT");
                            return handleFailure(ErgTrainer.ErgTrainerError.BRAKE_OFF_SPINUP_TIMEOUT);
                        }
                        // params[1] is the speed from getTargetSpeed. The poller replaces an
                        // unknown speed with Speed.ZERO, so an unknown speed keeps this state
                        // waiting until SPIN_UP_TIMEOUT_MS.
                        Speed speed = (Speed)params[1];
                        if (speed == null) {
                            return handleFailure(ErgTrainer.ErgTrainerError.MELNOMEX_NOT_PROVIDING_DATA);
                        }
                        // The raw getValue numbers are compared with >=, so a speed exactly equal
                        // to MAX_SPEED already meets the threshold.
                        if (speed.getValue() >= ErgTrainer.MAX_SPEED.getValue()) {
                            // context.state is still this state here, so the nested on_speed call
                            // is what performs the transition.
                            context.state.handleEvent(SpinDownAdvancedHelper.SpinDownEvent.on_speed);
                            return true;
                        }
                        else if (millis % 5000 == 0L) {
                            LOG15.debug("handleEvent", event, "still waiting");
                        }
                    }
                    return true;
                }
            }
            Log2.reportAssertion(event);
            return false;
        }

        @NonNull
        @Override
        public String toString() {
            return "BRAKE_OFF_SPIN_UP";
        }
    }

    /**
     * Waits for the second spindown result, this time with the brake engaged, and then asks the
     * trainer for its model brake strength.
     */
    private class BrakeOnSpinDownState extends SpinDownAdvancedHelper.SpinDownState {
        @NonNull
        @Override
        public ErgTrainer.TrainerState getTrainerState() {
            return ErgTrainer.TrainerState.BRAKE_ON_SPINDOWN;
        }

        @Override
        boolean handleEvent(@NonNull SpinDownAdvancedHelper.SpinDownEvent event, Object... params) {
            switch (event) {
                case start:
                case reset_brake_strength:
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:
                case on_speed:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                case read_brake_model_strength_ok:
                case read_brake_model_strength_failed:
                    LOG15.error("handleEvent", event, "unexpected");
                    return false;
                case spindown_result: {
                    synchronized (context) {
                        // A null result skips storage and notification, but the model-strength
                        // read is still sent.
                        SpinDownAdvancedHelper.SpinDownResultImpl result = (SpinDownAdvancedHelper.SpinDownResultImpl) params[0];
                        if (result != null) {
                            // Same zero-time and zero-temperature check as in the brake-off
                            // spindown.
                            if ((result.getSpindownTime() == 0) && (result.getTemperature() == 0)) {
                                return handleFailure(ErgTrainer.ErgTrainerError.CONTINUED_SPEEDUP_DURING_SPINDOWN);
                            }
                            context.lastBrakeOnResult = result;
                            context.brakeOnResult = result;
                            // Brake-on results reach listeners through onSnapshot, while brake-off
                            // results go through onSnapshotUpdate.
                            notifyBrakeOnResult(result);
                        }
                        // The next state reads both per-run results when the strength arrives, so
                        // they must be stored before this transition.
                        if (sendReadBrakeModelStrengthReq()) {
                            LOG15.info("handleEvent", event, "sendReadBrakeModelStrengthReq OK");
                            return gotoState(new SpinDownAdvancedHelper.WaitDetermineDeviceModelValuesState());
                        } else {
                            LOG15.error("handleEvent", event, "sendReadBrakeModelStrengthReq FAILED");
                            return handleFailure(ErgTrainer.ErgTrainerError.READ_BRAKE_MODEL_STRENGTH_REQUEST_FAILED);
                        }
                    }
                }
                case abort:
                    return handleFailure(ErgTrainer.ErgTrainerError.ABORTED);
                case poll: {
                    synchronized (context) {
                        long millis = (long) params[0];
                        if (millis > BRAKE_ON_SPINDOWN_TIMEOUT_MS) {
                            LOG15.error("handleEvent", event, "TIMEOUT");
                            return handleFailure(ErgTrainer.ErgTrainerError.BRAKE_ON_SPINDOWN_TIMEOUT);
                        } else if (millis % 5000 == 0L) {
                            LOG15.debug("handleEvent", event, "still waiting");
                            return true;
                        }
                        return true;
                    }
                }
            }
            Log2.reportAssertion(event);
            return false;
        }

        @NonNull
        @Override
        public String toString() {
            return "BRAKE_ON_SPIN_DOWN";
        }
    }

    /**
     * Entered after the trainer acknowledges the brake-on start request (type 194). It works like
     * BrakeOffSpinUpState but uses the brake-on error codes.
     */
    private class BrakeOnSpinUpState extends SpinDownAdvancedHelper.SpinDownState {
        @NonNull
        @Override
        public ErgTrainer.TrainerState getTrainerState() {
            return ErgTrainer.TrainerState.BRAKE_ON_SPINUP;
        }

        @Override
        boolean handleEvent(@NonNull SpinDownAdvancedHelper.SpinDownEvent event, Object... params) {
            switch (event) {
                case start:
                case reset_brake_strength:
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:
                case spindown_result:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                case read_brake_model_strength_ok:
                case read_brake_model_strength_failed:
                    LOG15.error("handleEvent", event, "unexpected");
                    return false;
                case on_speed: {
                    return gotoState(new SpinDownAdvancedHelper.BrakeOnSpinDownState());
                }
                case abort:
                    return handleFailure(ErgTrainer.ErgTrainerError.ABORTED);
                case poll: {
                    synchronized (context) {
                        long millis = (long)params[0];
                        if (millis > SPIN_UP_TIMEOUT_MS) {
                            LOG15.error("handleEvent", event, "TIMEOUT");
                            return handleFailure(ErgTrainer.ErgTrainerError.BRAKE_ON_SPINUP_TIMEOUT);
                        }
                        Speed speed = (Speed)params[1];
                        if (speed == null) {
                            return handleFailure(ErgTrainer.ErgTrainerError.MELNOMEX_NOT_PROVIDING_DATA);
                        }
                        if (speed.getValue() >= ErgTrainer.MAX_SPEED.getValue()) {
                            // Returns the result of the nested on_speed call, which gotoState
                            // makes true.
                            return context.state.handleEvent(SpinDownAdvancedHelper.SpinDownEvent.on_speed);
                        }
                        else if (millis % 5000 == 0L) {
                            LOG15.debug("handleEvent", event, "still waiting");
                        }
                    }
                    return true;
                }
            }
            Log2.reportAssertion(event);
            return false;
        }

        @NonNull
        @Override
        public String toString() {
            return "BRAKE_ON_SPIN_UP";
        }
    }

    /**
     * Idle state. It is the only state that accepts start and reset_brake_strength, and the only
     * inactive one, so entering it stops the poller.
     */
    private class ReadyState extends SpinDownAdvancedHelper.SpinDownState {
        @NonNull
        @Override
        public ErgTrainer.TrainerState getTrainerState() {
            return ErgTrainer.TrainerState.READY;
        }

        @Override
        boolean handleEvent(@NonNull SpinDownAdvancedHelper.SpinDownEvent event, Object... params) {
            LOG15.debug("handleEvent", event);
            switch (event) {
                case start: {
                    // params[0] is the boolean passed to setBrake. True goes through the warmup
                    // states; false goes straight to the brake-off request.
                    boolean includeWarmup = (boolean)params[0];
                    LOG15.info("handleEvent", event, "includeWarmup=" + includeWarmup);
                    if (includeWarmup) {
                        if (sendStartWarmupReq()) {
                            LOG15.info("handleEvent", event, "sendStartWarmupReq OK");
                            return gotoState(new SpinDownAdvancedHelper.WaitStartWarmUpState());
                        } else {
                            LOG15.info("handleEvent", event, "sendStartWarmupReq FAILED");
                            return handleFailure(ErgTrainer.ErgTrainerError.START_WARMUP_REQUEST_FAILED);
                        }
                    }
                    else {
                        // skip the warmup, start by sending a brake off request
                        if (sendStartBrakeOffReq()) {
                            LOG15.info("handleEvent", event, "sendStartBrakeOffReq OK");
                            return gotoState(new SpinDownAdvancedHelper.WaitStartBrakeOffResponseState());
                        } else {
                            LOG15.error("handleEvent", event, "sendStartBrakeOffReq FAILED");
                            return handleFailure(ErgTrainer.ErgTrainerError.START_BRAKE_OFF_REQUEST_FAILED);
                        }
                    }
                }
                case reset_brake_strength: {
                    // Writes a brake strength factor of 1.0 with the same encoder and command code
                    // 53 as sendSetBrakeFactor. It returns whether the write succeeded and does
                    // not change state.
                    byte[] command = SetBrakeStrengthFactorPacket.encodeRequest(1.0);
                    return sendWriteCommandDefault(command, 53).isSuccess();
                }
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:
                case on_speed:
                case spindown_result:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                case read_brake_model_strength_ok:
                case read_brake_model_strength_failed:
                // abort and poll are rejected here as well, so aborting while READY returns false.
                case abort:
                case poll:
                    LOG15.error("handleEvent", event, "unexpected");
                    return false;
            }
            Log2.reportAssertion(event);
            return false;
        }

        @Override
        boolean isActive() {
            return false;
        }

        @NonNull
        @Override
        public String toString() {
            return "READY";
        }
    }

    /**
     * Waits for the model brake strength (response type 195) and combines it with the two spindown
     * times to get the brake factor. On a SNAP connection a timeout falls back to a temperature
     * model instead.
     */
    private class WaitDetermineDeviceModelValuesState extends SpinDownAdvancedHelper.SpinDownState {
        /**
         * Each gotoState creates a new instance, so these counters start fresh. Because
         * readStartMillis starts at 0, the first timeout fires once the poller's elapsed time
         * passes 45000 ms.
         */
        private int retryCount = 0;
        private long readStartMillis = 0;

        @NonNull
        @Override
        ErgTrainer.TrainerState getTrainerState() {
            return ErgTrainer.TrainerState.FINALIZING;
        }

        @Override
        boolean handleEvent(@NonNull SpinDownAdvancedHelper.SpinDownEvent event, Object... params) {
            switch (event) {
                case start:
                case reset_brake_strength:
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:
                case on_speed:
                case spindown_result:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                    LOG15.error("handleEvent", event, "unexpected");
                    return false;
                case read_brake_model_strength_ok: {
                    synchronized (context) {
                        // If either per-run result is null at this point, the run ends as ABORTED.
                        if (context.brakeOffResult == null || context.brakeOnResult == null) {
                            LOG15.error("handleEvent", event, "");
                            return handleFailure(ErgTrainer.ErgTrainerError.ABORTED);
                        }
                        // difference of the inverse spindown times, scaled by the model brake strength
                        double modelBrakeFactor = ((double) (1.0F / context.brakeOnResult.getSpindownTime()) - 1.0F / context.brakeOffResult.getSpindownTime()) / (double) params[0];
                        // Stored before the write, so getStrength reports it even if
                        // sendSetBrakeFactor then fails.
                        context.brakeFactor = modelBrakeFactor;
                        if (sendSetBrakeFactor(modelBrakeFactor)) {
                            LOG15.info("handleEvent", event, "sendSetBrakeFactor OK");
                            // Listeners get the factor as soon as the write is sent. The trainer
                            // confirms it later with the type-53 response, which FinalizingState
                            // handles.
                            notifyBrakeFactor(modelBrakeFactor);
                            return gotoState(new SpinDownAdvancedHelper.FinalizingState());
                        } else {
                            LOG15.info("handleEvent", event, "sendSetBrakeFactor FAILED");
                            return handleFailure(ErgTrainer.ErgTrainerError.SET_BRAKE_STRENGTH_REQUEST_FAILED);
                        }
                    }
                }
                case read_brake_model_strength_failed:
                    return handleFailure(ErgTrainer.ErgTrainerError.READ_BRAKE_MODEL_STRENGTH_RSP_FAILED);
                case abort:
                    return handleFailure(ErgTrainer.ErgTrainerError.ABORTED);
                case poll: {
                    synchronized (context) {
                        long millis = (long) params[0];
                        // Polls inside the window fall through to return true. Example: with
                        // readStartMillis 0, a poll at 45000 keeps waiting and one at 46000 acts.
                        if (millis - readStartMillis > READ_MODEL_TIMEOUT_MS) {
                            // Only a SNAP connection takes the fallback below; any other
                            // connection resends the read.
                            if (getHost().getConnection() == DeviceType.WAHOO_MELNOMEX_SNAP) {
                                LOG15.info("using legacy default values for SNAP");
                                // Same numerator as on the normal path; for example 1/10 - 1/20 =
                                // 0.05.
                                double numerator = (double) (1.0F / context.brakeOnResult.getSpindownTime()) - 1.0F / context.brakeOffResult.getSpindownTime();
                                // -1.0 marks that no model was chosen, and the check below tests
                                // for it.
                                double denominator = -1.0;
                                DeviceInformation info = (DeviceInformation) getHost().findHelper(Capability.CapabilityType.DeviceInfo);
                                if (info != null) {
                                    // Revisions are matched by exact string equality.
                                    String hardwareRevision = info.getInfo(DeviceInformation.InfoType.HARDWARE_REVISION);
                                    boolean isSnapDx = hardwareRevision.equals("DX");
                                    boolean useNonDxPlaceholder = hardwareRevision.equals("1") || hardwareRevision.equals("2");
                                    // Only these three hardware revisions get the linear
                                    // temperature model. Every other revision ends in
                                    // MELNOMEX_NOT_PROVIDING_DATA.
                                    if (isSnapDx || useNonDxPlaceholder) {
                                        // linear model over the brake-on spindown temperature
                                        denominator = SNAP_INTERCEPT + (SLOPE_COEFFICIENT * context.brakeOnResult.getTemperature());
                                    }
                                }
                                // Also reached when no DeviceInfo helper is found.
                                if (denominator == -1.0) {
                                    return handleFailure(ErgTrainer.ErgTrainerError.MELNOMEX_NOT_PROVIDING_DATA);
                                }
                                // Example: a numerator of 0.05 with a brake-on temperature of 25
                                // gives 0.05 / 0.06521 ≈ 0.767.
                                double modelBrakeFactorPlaceholder = numerator / denominator;
                                context.brakeFactor = modelBrakeFactorPlaceholder;
                                if (sendSetBrakeFactor(modelBrakeFactorPlaceholder)) {
                                    LOG15.info("handleEvent", event, "sendSetBrakeFactor OK");
                                    notifyBrakeFactor(modelBrakeFactorPlaceholder);
                                    return gotoState(new SpinDownAdvancedHelper.FinalizingState());
                                } else {
                                    LOG15.info("handleEvent", event, "sendSetBrakeFactor FAILED");
                                    return handleFailure(ErgTrainer.ErgTrainerError.SET_BRAKE_STRENGTH_REQUEST_FAILED);
                                }
                            } else {
                                // retryCount belongs to this state instance. The first two
                                // timed-out polls each resend the read and restart its wait. The
                                // next timed-out poll fails with READ_BRAKE_MODEL_STRENGTH_RSP_FAILED.
                                if (this.retryCount >= 2) {
                                    LOG15.error("retrying sendReadModelBrakeStrengthReq timed out twice");
                                    return handleFailure(ErgTrainer.ErgTrainerError.READ_BRAKE_MODEL_STRENGTH_RSP_FAILED);
                                } else if (sendReadBrakeModelStrengthReq()) {
                                    LOG15.info("handleEvent", event, "sendReadBrakeModelStrengthReq OK");
                                    this.retryCount += 1;
                                    // Restarting the window at the current elapsed time gives the
                                    // resent read a full READ_MODEL_TIMEOUT_MS.
                                    this.readStartMillis = millis;
                                    return true;
                                } else {
                                    LOG15.error("handleEvent", event, "sendReadBrakeModelStrengthReq FAILED");
                                    return handleFailure(ErgTrainer.ErgTrainerError.READ_BRAKE_MODEL_STRENGTH_REQUEST_FAILED);
                                }
                            }
                        }
                    }
                    return true;
                }
            }
            Log2.reportAssertion(event);
            return false;
        }

        @NonNull
        @Override
        public String toString() {
            return "WAIT_DETERMINE_DEVICE_MODEL_VALUES";
        }
    }

    /**
     * Waits for the trainer to accept the brake-factor write. Success returns to READY, which
     * keeps brakeFactor and the last* results but clears the per-run ones.
     */
    private class FinalizingState extends SpinDownAdvancedHelper.SpinDownState {
        @NonNull
        @Override
        public ErgTrainer.TrainerState getTrainerState() {
            return ErgTrainer.TrainerState.FINALIZING;
        }

        @Override
        boolean handleEvent(@NonNull SpinDownAdvancedHelper.SpinDownEvent event, Object... params) {
            switch (event) {
                case start:
                case reset_brake_strength:
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:
                case on_speed:
                case spindown_result:
                case read_brake_model_strength_ok:
                case read_brake_model_strength_failed:
                    LOG15.error("handleEvent", event, "unexpected");
                    return false;
                // A type-53 success ends up here. Moving to ReadyState stops the poller, and
                // because FINALIZING differs from READY, listeners get a state change.
                case set_brake_strength_factor_result_ok:
                    return gotoState(new SpinDownAdvancedHelper.ReadyState());
                case set_brake_strength_factor_result_failed:
                    return handleFailure(ErgTrainer.ErgTrainerError.SET_BRAKE_STRENGTH_RSP_FAILED);
                case abort:
                    return handleFailure(ErgTrainer.ErgTrainerError.ABORTED);
                case poll: {
                    synchronized (context) {
                        long millis = (long)params[0];
                        // The poller's elapsed value is compared directly, with no start mark kept
                        // by this state.
                        if (millis > REQUEST_TIMEOUT_MS) {
                            LOG15.error("handleEvent", event, "TIMEOUT");
                            return handleFailure(ErgTrainer.ErgTrainerError.SET_BRAKE_STRENGTH_RSP_TIMEOUT);
                        } else if (millis % 5000 == 0L) {
                            LOG15.debug("handleEvent", event, "still waiting");
                            return true;
                        }
                        return true;
                    }
                }
            }
            Log2.reportAssertion(event);
            return false;
        }

        @NonNull
        @Override
        public String toString() {
            return "FINALIZING";
        }
    }

    /**
     * Entered after the warmup mode request (type 60) was sent. It waits for that request's
     * response before the timed warmup begins.
     */
    private class WaitStartWarmUpState extends SpinDownAdvancedHelper.SpinDownState {
        @NonNull
        @Override
        ErgTrainer.TrainerState getTrainerState() {
            return ErgTrainer.TrainerState.WARMING_UP;
        }

        @Override
        boolean handleEvent(@NonNull SpinDownAdvancedHelper.SpinDownEvent event, Object... params) {
            switch (event) {
                case start:
                case reset_brake_strength:
                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:
                case on_speed:
                case spindown_result:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                case read_brake_model_strength_ok:
                case read_brake_model_strength_failed:
                    LOG15.error("handleEvent", event, "unexpected");
                    return false;
                // This state and WarmingUpState both report WARMING_UP, so this transition sends
                // listeners no state change.
                case start_warmup_mode_set: {
                    LOG15.info("handleEvent", event);
                    return gotoState(new SpinDownAdvancedHelper.WarmingUpState());
                }
                case start_warmup_mode_failed:
                    return handleFailure(ErgTrainer.ErgTrainerError.START_WARMUP_RSP_FAILED);
                case abort:
                    return handleFailure(ErgTrainer.ErgTrainerError.ABORTED);
                case poll: {
                    synchronized (context) {
                        long millis = (long)params[0];
                        if (millis > START_TIMEOUT_MS) {
                            LOG15.error("handleEvent", event, "TIMEOUT");
                            return handleFailure(ErgTrainer.ErgTrainerError.START_WARMUP_RSP_TIMEOUT);
                        } else if (millis % 5000 == 0) {
                            LOG15.debug("handleEvent", event, "still waiting");
                            return true;
                        }
                        return true;
                    }
                }
            }
            Log2.reportAssertion(event);
            return false;
        }

        @NonNull
        @Override
        public String toString() {
            return "WAIT_START_WARM_UP";
        }
    }

    /**
     * Waits for the trainer to acknowledge the brake-off start (type 52). It reports
     * BRAKE_OFF_SPINUP like the state after it, so listeners see that state as soon as the request
     * is sent.
     */
    private class WaitStartBrakeOffResponseState extends SpinDownAdvancedHelper.SpinDownState {
        @NonNull
        @Override
        public ErgTrainer.TrainerState getTrainerState() {
            return ErgTrainer.TrainerState.BRAKE_OFF_SPINUP;
        }

        @Override
        boolean handleEvent(@NonNull SpinDownAdvancedHelper.SpinDownEvent event, Object... params) {
            switch (event) {
                case start:
                case reset_brake_strength:
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case on_speed:
                case spindown_result:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                case read_brake_model_strength_ok:
                case read_brake_model_strength_failed:
                    LOG15.error("handleEvent", event, "unexpected");
                    return false;
                // Type-52 and type-194 responses both arrive as start_spindown_rsp_ok or
                // start_spindown_rsp_failed. Which request they answer depends on whether this
                // state or WaitStartBrakeOnResponseState is current.
                case start_spindown_rsp_ok:
                    return gotoState(new SpinDownAdvancedHelper.BrakeOffSpinUpState());
                case start_spindown_rsp_failed:
                    return handleFailure(ErgTrainer.ErgTrainerError.START_BRAKE_OFF_RSP_FAILED);
                case abort:
                    return handleFailure(ErgTrainer.ErgTrainerError.ABORTED);
                case poll: {
                    synchronized (context) {
                        long millis = (long)params[0];
                        if (millis > BRAKE_ON_TIMEOUT_MS) {
                            LOG15.error("handleEvent", event, "State_4_WaitStartBrakeOffRsp timeout, poll time: " + millis);
                            return handleFailure(ErgTrainer.ErgTrainerError.START_BRAKE_OFF_RSP_TIMEOUT);
                        } else if (millis % 5000 == 0L) {
                            LOG15.debug("handleEvent", event, "still waiting");
                            return true;
                        }
                    }
                    return true;
                }
            }
            Log2.reportAssertion(event);
            return false;
        }

        @NonNull
        @Override
        public String toString() {
            return "WAIT_START_BRAKE_OFF_RESPONSE";
        }
    }

    /**
     * Waits for the brake-on start acknowledgement (type 194) before the wheel speed is watched
     * again.
     */
    private class WaitStartBrakeOnResponseState extends SpinDownAdvancedHelper.SpinDownState {
        @NonNull
        @Override
        public ErgTrainer.TrainerState getTrainerState() {
            return ErgTrainer.TrainerState.BRAKE_ON_SPINUP;
        }

        @Override
        boolean handleEvent(@NonNull SpinDownAdvancedHelper.SpinDownEvent event, Object... params) {
            switch (event) {
                case start:
                case reset_brake_strength:
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case on_speed:
                case spindown_result:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                case read_brake_model_strength_ok:
                case read_brake_model_strength_failed:
                    LOG15.error("handleEvent", event, "unexpected");
                    return false;
                case start_spindown_rsp_ok:
                    return gotoState(new SpinDownAdvancedHelper.BrakeOnSpinUpState());
                case start_spindown_rsp_failed:
                    return handleFailure(ErgTrainer.ErgTrainerError.START_BRAKE_ON_RSP_FAILED);
                case abort:
                    return handleFailure(ErgTrainer.ErgTrainerError.ABORTED);
                case poll: {
                    synchronized (context) {
                        long millis = (long)params[0];
                        if (millis > START_TIMEOUT_MS) {
                            LOG15.error("handleEvent", event, "TIMEOUT");
                            return handleFailure(ErgTrainer.ErgTrainerError.START_BRAKE_ON_RSP_TIMEOUT);
                        } else if (millis % 5000 == 0L) {
                            LOG15.debug("handleEvent", event, "still waiting");
                            return true;
                        }
                        return true;
                    }
                }
            }
            Log2.reportAssertion(event);
            return false;
        }

        @NonNull
        @Override
        public String toString() {
            return "WAIT_START_BRAKE_ON_RESPONSE";
        }
    }

    /**
     * Timed warmup: no device event ends it. The poll handler sends the brake-off request once the
     * elapsed time reaches the ErgTrainer.MAX_ANGLE period.
     */
    private class WarmingUpState extends SpinDownAdvancedHelper.SpinDownState {
        @NonNull
        @Override
        ErgTrainer.TrainerState getTrainerState() {
            return ErgTrainer.TrainerState.WARMING_UP;
        }

        @Override
        @Nullable
        TimePeriod getTimeRemaining() {
            // Remaining seconds are the MAX_ANGLE period minus the poller's elapsed seconds,
            // floored at zero. With a 300 s period and 320 s elapsed it reports 0, not -20.
            long elapsed = poller.getElapsedSeconds();
            return TimePeriod.ofSeconds(Math.max((long) (ErgTrainer.MAX_ANGLE.toSeconds() - elapsed), 0L));
        }

        @Override
        boolean handleEvent(@NonNull SpinDownAdvancedHelper.SpinDownEvent event, Object... params) {
            switch (event) {
                case start:
                case reset_brake_strength:
                case start_warmup_mode_set:
                case start_warmup_mode_failed:
                case start_spindown_rsp_ok:
                case start_spindown_rsp_failed:
                case on_speed:
                case spindown_result:
                case set_brake_strength_factor_result_ok:
                case set_brake_strength_factor_result_failed:
                case read_brake_model_strength_ok:
                case read_brake_model_strength_failed:
                    LOG15.error("handleEvent", event, "unexpected");
                    return false;
                case abort:
                    return handleFailure(ErgTrainer.ErgTrainerError.ABORTED);
                case poll: {
                    // The poller calls this while holding the context monitor, so the transition
                    // below runs under that lock.
                    long millis = (long) params[0];
                    // Uses >=, so a poll that lands exactly on the period ends the warmup.
                    if (millis >= ErgTrainer.MAX_ANGLE.getMillisValue()) {
                        LOG15.error("handleEvent", event, "State_3_WarmingUp, warmup complete, poll time: " + millis);
                        if (sendStartBrakeOffReq()) {
                            LOG15.info("handleEvent", event, "sendStartBreakOffReq OK");
                            return gotoState(new SpinDownAdvancedHelper.WaitStartBrakeOffResponseState());
                        } else {
                            LOG15.error("handleEvent", event, "sendStartBreakOffReq FAILED");
                            return handleFailure(ErgTrainer.ErgTrainerError.START_BRAKE_OFF_REQUEST_FAILED);
                        }
                    } else if (millis % 5000 == 0L) {
                        LOG15.debug("handleEvent", event, "still waiting");
                    }
                    return true;
                }
            }
            Log2.reportAssertion(event);
            return false;
        }

        @NonNull
        @Override
        public String toString() {
            return "WARMING_UP";
        }
    }

    /**
     * Holds one spindown measurement: spindown time, temp, offset, serial and firmware version.
     * The state code relies on getSpindownTime and getTemperature.
     */
    private static class SpinDownResultImpl implements ErgTrainerSnapshot {
        /**
         * All fields are final and set once by the private constructor, which only processPacket
         * calls.
         */
        final int offset;
        final float temp;
        /**
         * The brake factor uses the reciprocal of this time, so a zero time with a nonzero
         * temperature gives an infinite term in the float division.
         */
        final float time;
        /**
         * Firmware revision read from the DeviceInfo helper when the packet arrived; null when
         * that helper is absent.
         */
        @Nullable
        final String version;
        @Nullable
        final String serial;

        @Override
        public float getTemperature() {
            return temp;
        }

        @Override
        public int getOffset() {
            return offset;
        }

        @Override
        public float getSpindownTime() {
            return time;
        }

        @Nullable
        @Override
        public String getSerialNumber() {
            return serial;
        }

        @Nullable
        @Override
        public String getFirmwareVersion() {
            return version;
        }

        @NonNull
        @Override
        public String toString() {
            return "SpinDownResultImplem [offset=" + offset + ", temp=" + temp + ", time=" + time
                    + ", version=" + version + ", serial=" + serial + "]";
        }

        /**
         * Argument order is offset, temperature, time, matching the packet getters used in
         * processPacket.
         */
        private SpinDownResultImpl(int offset, float temp, float time, @Nullable String version, @Nullable String serial) {
            this.offset = offset;
            this.temp = temp;
            this.time = time;
            this.version = version;
            this.serial = serial;
        }
    }

    /**
     * States switch over these constants. An event that matches no case falls through to
     * Log2.reportAssertion.
     */
    private enum SpinDownEvent {
        start, start_warmup_mode_set, start_warmup_mode_failed, start_spindown_rsp_ok, start_spindown_rsp_failed, on_speed,
        spindown_result, set_brake_strength_factor_result_ok, set_brake_strength_factor_result_failed, read_brake_model_strength_ok,
        read_brake_model_strength_failed, abort, reset_brake_strength, poll
    }

    private static final PrefixLogger LOG15 = new PrefixLogger("SpinDownAdvancedHelper");
    /**
     * Fixed 2.096 m circumference used to turn the WheelRevs helper's angular speed into road
     * speed.
     */
    @NonNull
    private static final Circle WHEEL_CIRCUMFERENCE = Circle.fromCircumference(Distance.ofMeters(2.096));

    /**
     * Copy-on-write set, so listeners can be added or removed while a posted notification is
     * iterating it. Adding the same listener twice keeps one copy.
     */
    @NonNull
    private final CopyOnWriteArraySet<ErgTrainer.ErgTrainerListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Also the lock that guards every read and change of the state and the stored results.
     */
    @NonNull
    private final SpinDownAdvancedHelper.SpinDownContext context = new SpinDownAdvancedHelper.SpinDownContext();

    /**
     * Ticks every 1000 ms while an active state is current. Each tick sends poll with the elapsed
     * millis and the current speed.
     */
    @NonNull
    private final Poller poller = new Poller(1000, "SpinDownAdvancedHelper") {
        @Override
        protected void onPoll() {
            synchronized (context) {
                Speed speed = getTargetSpeed();
                // A missing speed is sent as Speed.ZERO, which the spin-up states treat as below
                // MAX_SPEED.
                if (speed == null) {
                    LOG15.warn("onPoll MELNOMEX speed unknown");
                    speed = Speed.ZERO;
                }
                context.state.handleEvent(SpinDownAdvancedHelper.SpinDownEvent.poll, poller.getElapsed(), speed);
            }
        }
    };

    /**
     * Mutable run data, guarded by its own monitor.
     */
    private class SpinDownContext {
        /**
         * Kept after a run ends, and returned by getLastSnapshot.
         */
        @Nullable
        SpinDownAdvancedHelper.SpinDownResultImpl lastBrakeOffResult;

        @Nullable
        SpinDownAdvancedHelper.SpinDownResultImpl brakeOffResult; // cleared when returning to an inactive state

        /**
         * Kept after a run ends, and returned by getSnapshot.
         */
        @Nullable
        SpinDownAdvancedHelper.SpinDownResultImpl lastBrakeOnResult;

        @Nullable
        SpinDownAdvancedHelper.SpinDownResultImpl brakeOnResult; // cleared when returning to an inactive state

        /**
         * Set from a successful type-57 capabilities response.
         */
        @Nullable
        CalibrationControl.CalibrationStatusListener capabilities;

        /**
         * Starts as ReadyState, so the poller stays idle until the first start.
         */
        @NonNull
        SpinDownAdvancedHelper.SpinDownState state = new SpinDownAdvancedHelper.ReadyState();

        /**
         * Last computed brake factor. It is 0 until a run reaches the factor step, getStrength
         * returns it, and gotoState never resets it.
         */
        double brakeFactor = 0;

       SpinDownContext() {
       }
    }

    public SpinDownAdvancedHelper(@NonNull ControlPointProvider host) {
        super(host, 57349);
    }

    /**
     * Always returns true, so callers can write return gotoState(...). Listeners are told only
     * when the TrainerState changes. For example, WaitStartBrakeOffResponseState to
     * BrakeOffSpinUpState sends nothing, because both report BRAKE_OFF_SPINUP.
     */
    private boolean gotoState(@NonNull SpinDownAdvancedHelper.SpinDownState state) {
        boolean send = false;

        synchronized (context) {
            send = (context.state.getTrainerState() != state.getTrainerState());
            LOG15.info("gotoState from", context.state, "to", state);
            LOG15.send("" + state.toString());
            context.state = state;
            // Entering an active state starts the poller. Entering ReadyState stops it and drops
            // the per-run results, while the last* fields stay.
            if (context.state.isActive()) {
                poller.start();
            } else {
                poller.stop();
                context.brakeOffResult = null;
                context.brakeOnResult = null;
            }
        }
        // send was computed under the lock, before context.state was replaced.
        if (send) {
            notifyStateChanged(state.getTrainerState());
        }
        return true;
    }

    /**
     * Posts the brake-off result to each listener's onSnapshotUpdate. With no listeners, nothing
     * is posted.
     */
    private void notifyBrakeOffResult(@NonNull ErgTrainerSnapshot snapshot) {
        LOG15.info("sendBrakeOffSpindownResult", snapshot);
        if (listeners.isEmpty()) {
            return;
        }
        // The listener calls run later from the posted Runnable, not within this method call.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ErgTrainerListener listener : listeners) {
                    listener.onSnapshotUpdate(snapshot);
                }
            }
        });
    }

    /**
     * Same pattern as the brake-off notification, but it calls onSnapshot.
     */
    private void notifyBrakeOnResult(@NonNull ErgTrainerSnapshot snapshot) {
        LOG15.info("sendBrakeOnSpindownResult", snapshot);
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ErgTrainerListener listener : listeners) {
                    listener.onSnapshot(snapshot);
                }
            }
        });
    }

    /**
     * Posts the computed factor to each listener's onStrength. With no listeners, nothing is
     * posted.
     */
    private void notifyBrakeFactor(double strength) {
        LOG15.info("sendDeterminedBrakeFactor", strength);
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ErgTrainerListener listener : listeners) {
                    listener.onStrength(strength);
                }
            }
        });
    }

    /**
     * Posts the new TrainerState to each listener's onState. gotoState calls it only when the
     * TrainerState actually changes.
     */
    private void notifyStateChanged(@NonNull ErgTrainer.TrainerState state) {
        LOG15.info("notifySpinDownStateChanged", state);
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ErgTrainerListener listener : listeners) {
                    listener.onState(state);
                }
            }
        });
    }

    /**
     * Sent with code 195, the type that processPacket turns into read_brake_model_strength events.
     */
    private boolean sendReadBrakeModelStrengthReq() {
        LOG15.info("sendReadBrakeModelStrengthReq");
        byte[]command = ReadModelBrakeStrengthPacket.encodeRequest((int) READ_MODEL_PARAM);
        return sendWriteCommandDefault(command, 195).isSuccess();
    }

    /**
     * Used by both brake-factor paths. The trainer answers with a type-53 response.
     */
    private boolean sendSetBrakeFactor(double modelBrakeFactor) {
        LOG15.info("sendSetBrakeFactor");
        byte[] command = SetBrakeStrengthFactorPacket.encodeRequest(modelBrakeFactor);
        return sendWriteCommandDefault(command, 53).isSuccess();
    }

    /**
     * A single-byte write through writeByte, where the other requests use sendWriteCommandDefault.
     * The acknowledgement arrives as type 52.
     */
    private boolean sendStartBrakeOffReq() {
        LOG15.info("sendStartBreakOffReq");
        byte command = InitSpindownPacket.encodeRequest();
        return writeByte(command, 52).isSuccess();
    }

    /**
     * Encodes 0.3 into the brake-on start command, which the trainer acknowledges as type 194.
     */
    private boolean sendStartBrakeOnReq() {
        LOG15.info("sendStartBrakeOnReq");
        byte[] command = InitSpindownBrakeOnPacket.encodeRequest(0.3f);
        return sendWriteCommandDefault(command, 194).isSuccess();
    }

    /**
     * Warmup mode request carrying 0.3 with code 60. Its type-60 response becomes
     * start_warmup_mode_set or start_warmup_mode_failed.
     */
    private boolean sendStartWarmupReq() {
        LOG15.info("sendStartWarmupReq");
        byte[] command = SetModeResPacket.encodeRequest((float)0.3);
        return sendWriteCommandDefault(command, 60).isSuccess();
    }

    /**
     * Reads the current state's TrainerState under the lock.
     */
    @NonNull
    @Override
    public ErgTrainer.TrainerState getState() {
        synchronized (context) {
            return context.state.getTrainerState();
        }
    }

    /**
     * Returns null when there is no WheelRevs helper or it has no sample yet. Otherwise it
     * converts the angular speed using the fixed 2.096 m wheel.
     */
    @Nullable
    @Override
    public Speed getTargetSpeed() {
        WorkoutControl wheelSpeedDistance = (WorkoutControl)getHost().findHelper(Capability.CapabilityType.WheelRevs);
        if (wheelSpeedDistance != null) {
            WorkoutControl.WorkoutSample sample = wheelSpeedDistance.getSample();
            if (sample != null) {
                return Speed.fromJourney(sample.getAngularSpeed(), WHEEL_CIRCUMFERENCE);
            }
        }
        return null;
    }

    /**
     * Only ReadyState accepts start. In any other state this returns false and nothing is sent.
     */
    @Override
    public boolean setBrake(boolean useSlowWarmup) {
        LOG15.info("startSpindown includeWarmup=" + useSlowWarmup);
        synchronized (context) {
            return context.state.handleEvent(SpinDownEvent.start, useSlowWarmup);
        }
    }

    @Override
    public void addListener(@NonNull ErgTrainerListener listener) {
        listeners.add(listener);
    }

    /**
     * Sends reset_brake_strength. Only ReadyState acts on it, by writing factor 1.0; every other
     * state returns false.
     */
    @Override
    public boolean isBraking() {
        synchronized (context) {
            return context.state.handleEvent(SpinDownEvent.reset_brake_strength);
        }
    }

    /**
     * Returns true while any state other than ReadyState is current.
     */
    @Override
    public boolean isReady() {
        LOG15.info("isSpindownInProgress");
        synchronized (context) {
            return context.state.isActive();
        }
    }

    @Override
    protected void clearListeners() {
        LOG15.info("clearListeners");
        listeners.clear();
    }

    /**
     * Returns the last computed factor, or 0 if none has been computed.
     */
    @Override
    public double getStrength() {
        synchronized (context) {
            return context.brakeFactor;
        }
    }

    @Override
    public void removeListener(@NonNull ErgTrainerListener listener) {
        listeners.remove(listener);
    }

    /**
     * A SNAP connection gets the capability registered here at once. Other devices may still get
     * it later from a type-57 capabilities response.
     */
    @Override
    protected void onConnected() {
        super.onConnected();
        DeviceType connection = getHost().getConnection();
        if (connection == DeviceType.WAHOO_MELNOMEX_SNAP) {
            registerCapability(Capability.CapabilityType.SpinDownAdvanced);
        } else {
            LOG15.info("onDeviceConnected", connection, "does not support SpinDownAdvanced");
        }
    }

    /**
     * Sends abort. Every state except ReadyState fails with ABORTED, notifies onError and returns
     * to READY, and ReadyState rejects abort, so this always returns false.
     */
    @Override
    public boolean isConnected9() {
        LOG15.info("abortSpindown");
        synchronized (context) {
            return context.state.handleEvent(SpinDownEvent.abort);
        }
    }

    /**
     * Non-null only while WarmingUpState is current.
     */
    @Nullable
    @Override
    public TimePeriod getAngle() {
        synchronized (context) {
            return context.state.getTimeRemaining();
        }
    }

    /**
     * Returns the last brake-on result, which is kept across runs.
     */
    @Nullable
    @Override
    public ErgTrainerSnapshot getSnapshot() {
        LOG15.info("getLastSpinDownResult_BrakeOn");
        synchronized (context) {
            return context.lastBrakeOnResult;
        }
    }

    /**
     * Each known response type is turned into one event for the current state; other types are
     * ignored.
     */
    @Override
    public void processPacket(@NonNull Packet packet) {
        switch (packet.getType()) {
            // Registers SpinDownAdvanced when the brake-strength spindown param is reported valid.
            // Failing that, it also registers when DeviceFeatures has feature 21 enabled and the
            // param is set.
            case 57: {
                ReadTrainerCalibrationCapabilitiesPacket resp = (ReadTrainerCalibrationCapabilitiesPacket) packet;
                if (resp.isSuccess()) {
                    synchronized (context) {
                        // Stored even when no capability ends up being registered.
                        context.capabilities = resp;
                    }
                    boolean supportsStrengthSpindown = resp.isParamValid(CalibrationControl.CalibrationParam.BRAKE_STRENGTH_SPINDOWN);
                    if (supportsStrengthSpindown) {
                        registerCapability(Capability.CapabilityType.SpinDownAdvanced);
                    } else {
                        boolean isLegacySnap = DeviceFeatures.isFeatureEnabled(21) &&
                                resp.isParamSet(CalibrationControl.CalibrationParam.BRAKE_STRENGTH_SPINDOWN);
                        if (isLegacySnap) {
                            registerCapability(Capability.CapabilityType.SpinDownAdvanced);
                        }
                    }
                }
                break;
            }
            case 49: {
                // Device info is read when the result arrives, so serial and firmware are null
                // when no DeviceInfo helper is attached.
                SpindownResultPacket resp = (SpindownResultPacket) packet;
                synchronized (context) {
                    // report results
                    String version = null;
                    String serial = null;

                    DeviceInformation info = (DeviceInformation)getHost().findHelper(Capability.CapabilityType.DeviceInfo);
                    if (info != null) {
                        serial = info.getInfo(DeviceInformation.InfoType.SERIAL_NUMBER);
                        version = info.getInfo(DeviceInformation.InfoType.FIRMWARE_REVISION);
                    }
                    SpinDownResultImpl result = new SpinDownResultImpl(
                            resp.getOffset(), resp.getTemp(), resp.getTime(), version, serial);
                    // Sent to whichever state is current; only the two spindown states accept it.
                    context.state.handleEvent(SpinDownEvent.spindown_result, result);
                }
                break;
            }
            case 60: {
                SetModeResPacket resp = (SetModeResPacket) packet;
                synchronized (context) {
                    if (resp.isSuccess()) {
                        context.state.handleEvent(SpinDownEvent.start_warmup_mode_set);
                    } else {
                        context.state.handleEvent(SpinDownEvent.start_warmup_mode_failed);
                    }
                }
                break;
            }
            case 52: {
                InitSpindownPacket resp = (InitSpindownPacket) packet;
                synchronized (context) {
                    if (resp.isSuccess()) {
                        context.state.handleEvent(SpinDownEvent.start_spindown_rsp_ok);
                    } else {
                        context.state.handleEvent(SpinDownEvent.start_spindown_rsp_failed);
                    }
                }
                break;
            }
            // Covers the response to every write sent with code 53.
            case 53: {
                SetBrakeStrengthFactorPacket resp = (SetBrakeStrengthFactorPacket) packet;
                synchronized (context) {
                    if (resp.isSuccess()) {
                        context.state.handleEvent(SpinDownEvent.set_brake_strength_factor_result_ok);
                    } else {
                        context.state.handleEvent(SpinDownEvent.set_brake_strength_factor_result_failed);
                    }
                }
                break;
            }
            case 194: {
                InitSpindownBrakeOnPacket resp = (InitSpindownBrakeOnPacket) packet;
                synchronized (context) {
                    if (resp.isSuccess()) {
                        context.state.handleEvent(SpinDownEvent.start_spindown_rsp_ok);
                    } else {
                        context.state.handleEvent(SpinDownEvent.start_spindown_rsp_failed);
                    }
                }
                break;
            }
            // The decoded strength is passed as the event's only parameter.
            case 195: {
                ReadModelBrakeStrengthPacket resp = (ReadModelBrakeStrengthPacket) packet;
                synchronized (context) {
                    if (resp.isSuccess()) {
                        context.state.handleEvent(SpinDownEvent.read_brake_model_strength_ok, resp.getModelBrakeStrength());
                    } else {
                        context.state.handleEvent(SpinDownEvent.read_brake_model_strength_failed);
                    }
                }
                break;
            }
        }
    }

    /**
     * Returns the last brake-off result, which is kept across runs.
     */
    @Nullable
    @Override
    public ErgTrainerSnapshot getLastSnapshot() {
        synchronized (context) {
            return context.lastBrakeOffResult;
        }
    }
}
