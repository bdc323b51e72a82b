/*
 * Runs a multi-step trainer setup as a state machine: it reads the device serial, asks the user
 * for one when the stored value is not accepted, writes it with a self-test command, then reads
 * the brake strength factor and either writes it back, asks the user for one, or runs an advanced
 * spindown. Each step is a BaseState subclass kept in StateHolder. Every input goes through the
 * current state's handleEvent while holding the stateHolder lock: public calls, device replies in
 * processPacket, poller ticks and spindown callbacks. setState swaps the state and starts or stops
 * the poller, and UI listeners hear about progress through callbacks posted to the handler. When a
 * serial was written, finish ends in a reboot, and the run only completes once a disconnect and
 * then a reconnect are seen.
 */
package app.device.helper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ant.queue.DeviceFeatures;
import app.device.api.Capability;
import app.device.api.ErgTrainer;
import app.device.api.ErgTrainer.ErgTrainerError;
import app.device.api.ErgTrainer.ErgTrainerListener;
import app.device.api.ErgTrainer.ErgTrainerSnapshot;
import app.device.api.ErgTrainer.TrainerState;
import app.device.api.Sample;
import app.device.api.SpindownTask;
import app.env.Poller;
import app.fcp.response.SelfTestCommandPacket;
import app.log.Log2;
import app.log.LogFormat;
import app.log.PrefixLogger;
import app.packet.Packet;
import app.sensor.model.DeviceType;
import device.trainer.packet.ReadBrakeStrengthFactorPacket;
import device.trainer.packet.ReadDeviceInfoPacket;
import device.trainer.packet.SetBrakeStrengthFactorPacket;

import java.util.Random;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Serves two roles: as a control point helper it gets device replies in processPacket, and as a
 * SpindownTask it takes user actions and reports progress to SpindownListeners.
 */
public class SerialCheckHelper extends ControlPointCommandHelper implements SpindownTask {
    /**
     * Passed unchanged to ReadDeviceInfoPacket.encodeRequest when the serial read is sent.
     */
    private static final int SERIAL_REQUEST_ID = 0xFCEC;
    /**
     * The timed states compare the poller's elapsed value with one of these limits. GetSerial,
     * SetSerial, SetBrakeStrength and Rebooting use SPINDOWN_TIMEOUT, and GetBrakeStrength uses
     * BRAKE_READ_TIMEOUT.
     */
    private static final int ENTER_SERIAL_TIMEOUT = 300;
    private static final int SET_SERIAL_TIMEOUT = 300;
    private static final int BRAKE_READ_TIMEOUT = 300;
    private static final int SPINDOWN_TIMEOUT = 300;
    private static final int READY_TIMEOUT = 300;
    @NonNull private static final PrefixLogger LOG = new PrefixLogger("MelnomexSerialCheckHelper");
    /**
     * A copy-on-write set lets posted callbacks iterate while other threads add or remove
     * listeners, and adding the same listener twice keeps one entry.
     */
    private final @NonNull CopyOnWriteArraySet<SpindownListener> stateListeners = new CopyOnWriteArraySet<>();
    /**
     * Holds the mutable run state and is also the lock object that every read or transition of
     * that state synchronizes on.
     */
    private final @NonNull StateHolder stateHolder = new StateHolder();
    /**
     * Each tick sends on_poll with the elapsed value, which timed states cast to Long. setState
     * restarts the poller when it enters a state whose hasTimeout is true and stops it otherwise.
     */
    private final @NonNull Poller poller = new Poller(1000, "MelnomexSerialCheckHelper") {
        @Override protected void onPoll() { dispatchEvent(Event.on_poll, poller.getElapsedSeconds()); }
    };

    /**
     * Every state's switch lists each constant by name, so a new constant needs a case in every
     * state; without one it falls to default and is reported as an assertion.
     */
    private enum Event {
        user_begin,
        on_poll,
        get_serial_rsp_ok,
        get_serial_rsp_failed,
        user_entered_serial, // user enters serial number
        set_serial_rsp_ok,
        set_serial_rsp_failed,
        get_device_brake_strength_rsp_ok,
        get_device_brake_strength_rsp_failed,
        input_brake_strength_value, // user enters brake strength
        advanced_spindown_complete_success,
        advanced_spindown_complete_failed,
        set_brake_strength_rsp_ok,
        set_brake_strength_rsp_failed,
        user_cancel, // user cancels the procedure
    }

    /**
     * Several internal states map to the same public value: GetSerial, SetSerial, GetBrakeStrength
     * and SetBrakeStrength all report PROCESSING.
     */
    @NonNull @Override public SpindownState getState() {synchronized (stateHolder) { return stateHolder.state.getSpindownState(); }}
    @Override public void addListener(@NonNull SpindownListener listener) { stateListeners.add(listener); }
    /**
     * Removing a UI listener also detaches spinDownListener from the advanced spindown helper, if
     * the host has one.
     */
    @Override public void removeListener(@NonNull SpindownListener listener) {
        stateListeners.remove(listener);
        ErgTrainer spindown = (ErgTrainer) getHost().findHelper(Capability.CapabilityType.SpinDownAdvanced);
        if (spindown != null) spindown.removeListener(spinDownListener);
    }
    /**
     * Only ReadyState acts on user_begin; every other state logs it as unexpected, so a run
     * already in progress is not restarted.
     */
    @Override public void start() { LOG.info("begin"); dispatchEvent(Event.user_begin); }
    /**
     * The raw string is passed on as is; only AwaitingSerialState parses it, and other states log
     * it as unexpected.
     */
    @Override public void setSerial(@NonNull String value) {
        LOG.info("setSerialCheckInputSerial", value);
        synchronized (stateHolder) {
            stateHolder.state.handleEvent(Event.user_entered_serial, value);
        }
    }
    /**
     * The double is boxed here, and AwaitingBrakeStrengthState casts the argument back to Double.
     */
    @Override public void setBrakeStrength(double value) {
        LOG.info("setSerialCheckInputBrakeStrength", value);
        synchronized (stateHolder) {
            stateHolder.state.handleEvent(Event.input_brake_strength_value, value);
        }
    }
    /**
     * Sends advanced_spindown_complete_failed, which only AdvSpindownState acts on: it detaches
     * from the spindown helper and calls finish.
     */
    @Override public void retry() {
        LOG.info("rejectAdvSpindown");
        synchronized (stateHolder) {
            stateHolder.state.handleEvent(Event.advanced_spindown_complete_failed);
        }
    }
    /**
     * What cancel does depends on the state. Ready and Rebooting ignore it, the states before the
     * brake strength read return to Ready, and the later states call finish, which reboots when a
     * serial was written.
     */
    @Override public void cancel() {
        LOG.info("cancel");
        synchronized (stateHolder) {
            stateHolder.state.handleEvent(Event.user_cancel);
        }
    }
    public SerialCheckHelper(@NonNull ControlPointProvider deviceProvider) {
        super(deviceProvider, 57349);
    }
    /**
     * Clears only the UI listeners; spinDownListener stays attached to the spindown helper until a
     * state or removeListener detaches it.
     */
    @Override protected void clearListeners() { LOG.info("clearListeners"); stateListeners.clear(); }
    /**
     * The capability is registered only when feature flag 20 is on and the connection is a MELNOMEX
     * other than Core or Bike. Every other case just logs why.
     */
    @Override protected void onConnected() {
        super.onConnected();
        if (DeviceFeatures.isFeatureEnabled(20)) {
            DeviceType connection = getHost().getConnection();
            if (connection.isMelnomex(false)) {
                if (connection != DeviceType.WAHOO_MELNOMEX_CORE && connection != DeviceType.WAHOO_MELNOMEX_BIKE)
                    registerCapability(Capability.CapabilityType.MelnomexSerialCheck);
                else LOG.warn("onDeviceConnected", connection, "core doesn't support MelnomexSerialCheck");
            } else LOG.warn("onDeviceConnected", connection, "not a melnomex");
        } else LOG.info("onDeviceConnected feature not enabled");
    }
    /**
     * Maps reply packet types to success or failure events. The type codes are the reply ids the
     * send helpers pass when writing: 90 for the device info read, 70 for the brake strength read,
     * 53 for the brake strength write and 35 for the self-test serial write. Other types are
     * dropped, and the lock makes replies take turns with user calls and poller ticks.
     */
    @Override public void processPacket(@NonNull Packet packet) {
        synchronized (stateHolder) {
            switch (packet.getType()) {
                case 90:
                    ReadDeviceInfoPacket deviceInfoPacket = (ReadDeviceInfoPacket) packet;
                    if (deviceInfoPacket.isSuccess()) {
                        // Saved before the event is handled so AwaitingSerialState can read the
                        // old serial from it later. It is kept after later steps fail and is
                        // returned by getSerial.
                        stateHolder.serialResponse = deviceInfoPacket;
                        stateHolder.state.handleEvent(Event.get_serial_rsp_ok, deviceInfoPacket.getDuration());
                    } else stateHolder.state.handleEvent(Event.get_serial_rsp_failed);
                    break;
                case 70:
                    ReadBrakeStrengthFactorPacket brakeFactorPacket = (ReadBrakeStrengthFactorPacket) packet;
                    if (brakeFactorPacket.isSuccess())
                        stateHolder.state.handleEvent(Event.get_device_brake_strength_rsp_ok, brakeFactorPacket.getBrakeStrengthFactor());
                    else stateHolder.state.handleEvent(Event.get_device_brake_strength_rsp_failed);
                    break;
                case 53:
                    if (((SetBrakeStrengthFactorPacket) packet).isSuccess())
                        stateHolder.state.handleEvent(Event.set_brake_strength_rsp_ok);
                    else stateHolder.state.handleEvent(Event.set_brake_strength_rsp_failed);
                    break;
                case 35:
                    SelfTestCommandPacket selfTestCommandPacket = (SelfTestCommandPacket) packet;
                    if (selfTestCommandPacket.isSuccess()) stateHolder.state.handleEvent(Event.set_serial_rsp_ok);
                    else stateHolder.state.handleEvent(Event.set_serial_rsp_failed);
                    break;
            }
        }
    }
    /**
     * Returns the state's result: true when the event was handled or ignored, and false when it
     * was unexpected, failed, or was a rejected serial entry.
     */
    private boolean dispatchEvent(@NonNull Event event, @NonNull Object... args) {
        synchronized (stateHolder) {
            return stateHolder.state.handleEvent(event, args);
        }
    }
    /**
     * Removes every occurrence of both literal prefixes anywhere in the text, then parses what is
     * left. For example, "TRNR1234" gives 1234 and "TR20TRNR5" gives 5. Zero, negatives, spaces,
     * letters and values beyond the long range all give -1, which callers treat as invalid.
     */
    private long parseSerial(@NonNull String value) {
        value = value.replaceAll("TRNR", "").replaceAll("TR20", "");
        try {
            long parseLong = Long.parseLong(value);
            if (parseLong <= 0) return -1;
            return parseLong;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
    /**
     * Folds the random int into 1..0xFFFF. For example, 70000 % 65535 = 4465, plus 1 gives 4466,
     * which is inside isValidSerialId's range. A new Random is made on each call.
     */
    private int generateRandomId() {
        Random r = new Random();
        return (Math.abs(r.nextInt()) % 0xFFFF) + 1;
    }
    /**
     * Returns only whether the write went out; the reply arrives later as type 90 in
     * processPacket.
     */
    private boolean sendGetDeviceInfo() { LOG.info("sendGetDeviceInfo"); return sendWriteCommandDefault(ReadDeviceInfoPacket.encodeRequest(SERIAL_REQUEST_ID), 90).isSuccess(); }
    /**
     * The write result is not checked, so a lost request only shows up as GetBrakeStrength's
     * BRAKE_READ_TIMEOUT.
     */
    private void sendGetBrakeStrengthFactor() { LOG.info("sendGetBrakeStrengthFactor"); writeByte(ReadBrakeStrengthFactorPacket.encodeRequest(), 70); }
    /**
     * Unlike the other requests, this one is written to 57346 via writeBytesTo. Its reply comes
     * back as type 35 and becomes a set_serial event.
     */
    private void sendSetSerial(long newSerial, long oldSerial) { writeBytesTo(57346, SelfTestCommandPacket.buildSelfTestCommand(newSerial, oldSerial), 35); }
    /**
     * The write result is ignored; failure is seen through the type 53 reply or SetBrakeStrength's
     * timeout.
     */
    private void sendSetBrakeFactor(double value) { LOG.info("sendSetBrakeFactor"); sendWriteCommandDefault(SetBrakeStrengthFactorPacket.encodeRequest(value), 53); }
    /**
     * finish does not use the returned result; RebootingState decides the outcome by watching the
     * connection.
     */
    private boolean sendRebootRequest() { LOG.info("sendRebootRequest"); return writeByteTo(57346, (byte) 8, 105).isSuccess(); }
    /**
     * Accepts 1 through 65535; 0, negatives and 65536 or more are rejected.
     */
    private boolean isValidSerialId(long serial) { return (serial > 0 && serial < 65536); }
    /**
     * The stored serial is accepted without asking the user only on MELNOMEX and MELNOMEX SNAP, and only
     * when it is neither of the two listed values. Every other case goes to manual entry.
     */
    private boolean isSerialKnown(long serial) {
        DeviceType connection = getHost().getConnection();
        return (connection.equals(DeviceType.WAHOO_MELNOMEX) || connection.equals(DeviceType.WAHOO_MELNOMEX_SNAP)) && serial != 94967295L && serial != 0xFFFFFFFFL;
    }
    /**
     * Each notify helper skips posting when nobody listens, and otherwise posts so callbacks run
     * on the handler rather than inside the caller's handleEvent. Several callers notify before
     * they call setState.
     */
    private void notifyComplete() {
        LOG.info("notifyComplete");
        if (stateListeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override public void run() { for (SpindownListener listener : stateListeners) listener.onComplete(); }
        });
    }
    /**
     * cause is captured by the posted Runnable, so each listener gets the same error value.
     */
    private void notifyFailed(@NonNull SpindownError cause) {
        LOG.info("notifyFailed");
        if (stateListeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override public void run() { for (SpindownListener listener : stateListeners) listener.onFailed(cause); }
        });
    }
    /**
     * Tells listeners through onAwaitingInput that a brake strength value is needed.
     */
    private void notifyRequireInputBrakeStrength() {
        LOG.info("notifyRequireInputBrakeStrength");
        if (stateListeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override public void run() { for (SpindownListener listener : stateListeners) listener.onAwaitingInput(); }
        });
    }
    /**
     * Uses onStarted both for the first serial prompt and for each re-prompt after an invalid
     * entry.
     */
    private void notifyRequireUserSerialInput() {
        LOG.info("notifyRequireUserSerialInput");
        if (stateListeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override public void run() { for (SpindownListener listener : stateListeners) listener.onStarted(); }
        });
    }
    /**
     * Tells listeners through onProcessing that the advanced spindown has begun.
     */
    private void notifyRequireAdvancedSpindown() {
        LOG.info("notifyRequireAdvancedSpindown");
        if (stateListeners.isEmpty()) return;
        handler.post(new Runnable() {
            @Override public void run() { for (SpindownListener listener : stateListeners) listener.onProcessing(); }
        });
    }
    /**
     * Always returns true, so states can return its result directly. The log prefix is switched to
     * the new state's name so later log lines show the current step.
     */
    private boolean setState(@NonNull BaseState state) {
        synchronized (stateHolder) {
            LOG.info("setState", stateHolder.state, "to", state);
            stateHolder.state = state;
            LOG.setPrefix(state.toString());
            if (state.hasTimeout()) poller.restart();
            else poller.stop();
            return true;
        }
    }
    /**
     * serialSent records whether the device acknowledged a serial write, which makes finish
     * reboot. user_begin clears it at the start of each run.
     */
    private class StateHolder {
        boolean serialSent = false;
        @Nullable Sample serialResponse;
        /**
         * Starts in ReadyState, and every end path other than a reboot returns here.
         */
        @NonNull BaseState state = new ReadyState();
    }
    
    /**
     * Returns the last successful device info reply, or null until one arrives.
     */
    @Nullable public Sample getSerial() { synchronized (stateHolder) { return stateHolder.serialResponse; } }
    
    ///////////////////////// State classes /////////////////////////
    private abstract class BaseState {
        abstract boolean hasTimeout();
        abstract boolean handleEvent(@NonNull Event event, @NonNull Object... states);
        abstract @NonNull SpindownState getSpindownState();
        @Override public abstract String toString();

        /**
         * Ends a run. If a serial was written, it requests a reboot and waits in RebootingState;
         * otherwise it goes quietly back to Ready, with no completion or failure callback.
         */
        boolean finish() {
            synchronized (stateHolder) {
                if (stateHolder.serialSent) {
                    sendRebootRequest();
                    return setState(new RebootingState());
                }
                return setState(new ReadyState());
            }
        }
        /**
         * Reports the cause to listeners and returns to Ready. Since setState returns true, the &&
         * false makes every failure return false to the caller.
         */
        boolean fail(@NonNull Event event, @NonNull SpindownError cause) { LOG.info("handleEvent error", event, cause); notifyFailed(cause); return setState(new ReadyState()) && false; }
        /**
         * ignore returns true and unexpected returns false; both only log, and neither changes
         * state.
         */
        boolean ignore(@NonNull Event event) { LOG.info("handleEvent ignore", event); return true; }
        boolean unexpected(@NonNull Event event) { LOG.info("handleEvent unexpected", event); return false; }
    }
    
    private class ReadyState extends BaseState {
        @Override boolean hasTimeout() { return false; }
        @Override public @NonNull String toString() { return "READY"; }
        @Override @NonNull SpindownState getSpindownState() { return SpindownState.READY; }
        /**
         * On user_begin it clears serialSent and sends the serial read. If that write fails, the
         * state stays Ready and false is returned, with no listener callback.
         */
        @Override boolean handleEvent(@NonNull Event event, @NonNull Object... states) {
            switch (event) {
            case user_begin:
                synchronized (stateHolder) { stateHolder.serialSent = false; }
                boolean ok = sendGetDeviceInfo();
                LOG.infoOrError(ok, "handleEvent", event, "sendGetDeviceInfo", LogFormat.okOrFailed(ok));
                if (ok) setState(new GetSerialState());
                return ok;
            case user_cancel: return ignore(event);
            case on_poll:
            case get_serial_rsp_ok:
            case get_serial_rsp_failed:
            case user_entered_serial:
            case set_serial_rsp_ok:
            case set_serial_rsp_failed:
            case get_device_brake_strength_rsp_ok:
            case get_device_brake_strength_rsp_failed:
            case input_brake_strength_value:
            case advanced_spindown_complete_success:
            case advanced_spindown_complete_failed:
            case set_brake_strength_rsp_ok:
            case set_brake_strength_rsp_failed: return unexpected(event);
            default: Log2.reportAssertion(event); return false;
            }
        }
    }
    
    /**
     * Waits for the type 90 reply to the serial read, limited by SPINDOWN_TIMEOUT.
     */
    private class GetSerialState extends BaseState {
        @Override boolean hasTimeout() { return true; }
        @Override public @NonNull String toString() { return "WAIT_GET_SERIAL"; }
        @Override @NonNull SpindownState getSpindownState() { return SpindownState.PROCESSING; }
        @Override boolean handleEvent(@NonNull Event event, @NonNull Object... states) {
            switch (event) {
            // Once the elapsed value passes the limit, the run fails with TIMEOUT; earlier ticks
            // are ignored.
            case on_poll: return (Long) states[0] > SPINDOWN_TIMEOUT ? fail(event, SpindownError.TIMEOUT) : ignore(event);
            case get_serial_rsp_ok:
                // The event argument must be a Long: getDuration() yields the packet's 32-bit serial.
                Long serial = (Long) states[0];
                // An accepted stored serial skips manual entry and goes straight to the brake
                // strength read, so serialSent stays false and no reboot follows.
                if (!isSerialKnown(serial)) {
                    notifyRequireUserSerialInput();
                    setState(new AwaitingSerialState());
                } else {
                    sendGetBrakeStrengthFactor();
                    setState(new GetBrakeStrengthState());
                }
                return true;
            // Nothing has been written yet, so cancel goes back to Ready without any listener
            // callback.
            case user_cancel: return setState(new ReadyState());
            case get_serial_rsp_failed: return fail(event, SpindownError.BLUETOOTH_ERROR);
      
            case user_begin:
            case user_entered_serial:
            case set_serial_rsp_ok:
            case set_serial_rsp_failed:
            case get_device_brake_strength_rsp_ok:
            case get_device_brake_strength_rsp_failed:
            case input_brake_strength_value:
            case advanced_spindown_complete_success:
            case advanced_spindown_complete_failed:
            case set_brake_strength_rsp_ok:
            case set_brake_strength_rsp_failed: return unexpected(event);
            default: Log2.reportAssertion(event); return false;
            }
        }
    }

    /**
     * inputAttempts belongs to each state instance, so the count starts from zero every time this
     * state is entered.
     */
    private class AwaitingSerialState extends BaseState {
        int inputAttempts = 0;
        @Override boolean hasTimeout() { return false; }
        @Override public @NonNull String toString() { return "WAIT_USER_ENTER_SERIAL"; }
        @Override @NonNull SpindownState getSpindownState() { return SpindownState.AWAITING_SERIAL_INPUT; }
        @Override boolean handleEvent(@NonNull Event event, @NonNull Object... states) {
            switch (event) {
            case user_entered_serial:
                // A non-String argument would throw here; setSerial always passes a String.
                long newSerial = parseSerial((String) states[0]);
                if (newSerial == -1) {
                    inputAttempts++;
                    // Trace: the first and second invalid entries re-prompt and return false while
                    // staying in this state, and the third fails with INVALID_SERIAL_INPUT.
                    if (inputAttempts < 3) {
                        notifyRequireUserSerialInput();
                        poller.reset();
                    } else return fail(event, SpindownError.INVALID_SERIAL_INPUT);
                    return false;
                }
                // The old serial comes from the saved reply's value. It stays -1 when there is no
                // reply, and anything outside 1..65535 (for example 70000) is replaced by a random
                // id.
                int oldSerial = -1;
                synchronized (stateHolder) {
                    if (stateHolder.serialResponse != null) oldSerial = stateHolder.serialResponse.getValue();
                }
                if (!isValidSerialId(oldSerial)) oldSerial = generateRandomId();
                sendSetSerial(newSerial, oldSerial);
                // The send result is not checked; a missing reply ends in SetSerialState's
                // timeout.
                return setState(new SetSerialState());
            case user_cancel: return setState(new ReadyState());
            case on_poll:
            case get_serial_rsp_ok:
            case get_serial_rsp_failed:
            case set_serial_rsp_ok:
            case set_serial_rsp_failed:
            case get_device_brake_strength_rsp_ok:
            case get_device_brake_strength_rsp_failed:
            case input_brake_strength_value:
            case advanced_spindown_complete_success:
            case advanced_spindown_complete_failed:
            case set_brake_strength_rsp_ok:
            case set_brake_strength_rsp_failed: return unexpected(event);
            default: Log2.reportAssertion(event); return false;
            }
        }
    }
    
    /**
     * Waits for the type 35 reply to the serial write.
     */
    private class SetSerialState extends BaseState {
        @Override boolean hasTimeout() { return true; }
        @Override public @NonNull String toString() { return "WAIT_SET_SERIAL"; }
        @Override @NonNull SpindownState getSpindownState() { return SpindownState.PROCESSING; }
        @Override boolean handleEvent(@NonNull Event event, @NonNull Object... states) {
            switch (event) {
            case on_poll: return (Long) states[0] > SPINDOWN_TIMEOUT ? fail(event, SpindownError.TIMEOUT) : ignore(event);
            case set_serial_rsp_ok:
                // Set only after the device acknowledges the write; from here on, every finish
                // path reboots the device.
                synchronized (stateHolder) { stateHolder.serialSent = true; }
                sendGetBrakeStrengthFactor();
                return setState(new GetBrakeStrengthState());
            case user_cancel: return setState(new ReadyState());
            case set_serial_rsp_failed: return fail(event, SpindownError.ERROR_SETTING_SERIAL);
      
            case user_begin:
            case get_serial_rsp_ok:
            case get_serial_rsp_failed:
            case user_entered_serial:
            case get_device_brake_strength_rsp_ok:
            case get_device_brake_strength_rsp_failed:
            case input_brake_strength_value:
            case advanced_spindown_complete_success:
            case advanced_spindown_complete_failed:
            case set_brake_strength_rsp_ok:
            case set_brake_strength_rsp_failed: return unexpected(event);
            default: Log2.reportAssertion(event); return false;
            }
        }
    }

    /**
     * Waits for the brake strength factor read. Failure and cancel here go through finish instead
     * of fail, so a serial written earlier still triggers the reboot.
     */
    private class GetBrakeStrengthState extends BaseState {
        @Override boolean hasTimeout() { return true; }
        @Override public @NonNull String toString() { return "WAIT_GET_BRAKE_STRENGTH"; }
        @Override @NonNull SpindownState getSpindownState() { return SpindownState.PROCESSING; }
        @Override boolean handleEvent(@NonNull Event event, @NonNull Object... states) {
            switch (event) {
            case on_poll: return (Long) states[0] > BRAKE_READ_TIMEOUT ? fail(event, SpindownError.TIMEOUT) : ignore(event);
            case get_device_brake_strength_rsp_ok:
                Double brakeFactor = (Double) states[0];
                // A factor of exactly 1 or 0 sends the run to user input. Any other value, such as
                // 0.85, is written back unchanged.
                if (brakeFactor == 1 || brakeFactor == 0) {
                    notifyRequireInputBrakeStrength();
                    setState(new AwaitingBrakeStrengthState());
                } else {
                    sendSetBrakeFactor(brakeFactor);
                    setState(new SetBrakeStrengthState());
                }
                return true;
            case user_cancel: return finish();
            // A failed read produces no failure callback; finish picks reboot or Ready.
            case get_device_brake_strength_rsp_failed: return finish();
            
            case user_begin:
            case get_serial_rsp_ok:
            case get_serial_rsp_failed:
            case user_entered_serial:
            case set_serial_rsp_ok:
            case set_serial_rsp_failed:
            case input_brake_strength_value:
            case advanced_spindown_complete_success:
            case advanced_spindown_complete_failed:
            case set_brake_strength_rsp_ok:
            case set_brake_strength_rsp_failed: return unexpected(event);
            default: Log2.reportAssertion(event); return false;
            }
        }
    }

    /**
     * Waits for the user's brake strength, with no timeout.
     */
    private class AwaitingBrakeStrengthState extends BaseState {
        @Override boolean hasTimeout() { return false; }
        @Override public @NonNull String toString() { return "WAIT_INPUT_BRAKE_STRENGTH"; }
        @Override @NonNull SpindownState getSpindownState() { return SpindownState.AWAITING_BRAKE_STRENGTH_INPUT; }
        @Override boolean handleEvent(@NonNull Event event, @NonNull Object... states) {
            switch (event) {
            case input_brake_strength_value:
                Double brakeFactor = (Double) states[0];
                // A null or non-positive entry asks for an advanced spindown, and a positive value
                // such as 0.9 is written directly.
                if (brakeFactor == null || brakeFactor <= 0) {
                    ErgTrainer spindown = (ErgTrainer) getHost().findHelper(Capability.CapabilityType.SpinDownAdvanced);
                    if (spindown != null) {
                        notifyRequireAdvancedSpindown();
                        // The listener attached here is detached when AdvSpindownState ends and
                        // in removeListener, and its callbacks feed advanced_spindown_complete_*
                        // back into this state machine.
                        spindown.addListener(spinDownListener);
                        return setState(new AdvSpindownState());
                    } else notifyFailed(SpindownError.SPINDOWN_UNAVAILABLE);
                } else {
                    sendSetBrakeFactor(brakeFactor);
                    return setState(new SetBrakeStrengthState());
                }
                return finish();
            case user_cancel: return finish();
            
            case user_begin:
            case on_poll:
            case get_serial_rsp_ok:
            case get_serial_rsp_failed:
            case user_entered_serial:
            case set_serial_rsp_ok:
            case set_serial_rsp_failed:
            case get_device_brake_strength_rsp_ok:
            case get_device_brake_strength_rsp_failed:
            case advanced_spindown_complete_success:
            case advanced_spindown_complete_failed:
            case set_brake_strength_rsp_ok:
            case set_brake_strength_rsp_failed: return unexpected(event);
            default: Log2.reportAssertion(event); return false;
            }
        }
    }
    
    /**
     * Waits, with no timeout, for the spindown helper's callbacks. Success, failure and cancel all
     * detach spinDownListener and then call finish.
     */
    private class AdvSpindownState extends BaseState {
        @Override boolean hasTimeout() { return false; }
        @Override public @NonNull String toString() { return "PERFORMING_ADV_SPINDOWN"; }
        @Override @NonNull SpindownState getSpindownState() { return SpindownState.ADV_SPINDOWN; }
        @Override boolean handleEvent(@NonNull Event event, @NonNull Object... states) {
            switch (event) {
            case advanced_spindown_complete_success:
            case advanced_spindown_complete_failed:
            case user_cancel:
                ErgTrainer spindown = (ErgTrainer) getHost().findHelper(Capability.CapabilityType.SpinDownAdvanced);
                if (spindown != null) spindown.removeListener(spinDownListener);
                return finish();
            
            case user_begin:
            case on_poll:
            case get_serial_rsp_ok:
            case get_serial_rsp_failed:
            case user_entered_serial:
            case set_serial_rsp_ok:
            case set_serial_rsp_failed:
            case get_device_brake_strength_rsp_ok:
            case get_device_brake_strength_rsp_failed:
            case input_brake_strength_value:
            case set_brake_strength_rsp_ok:
            case set_brake_strength_rsp_failed: return unexpected(event);
            default: Log2.reportAssertion(event); return false;
            }
        }
    }
    
    /**
     * Waits for the type 53 reply to the brake strength write.
     */
    private class SetBrakeStrengthState extends BaseState {
        @Override boolean hasTimeout() { return true; }
        @Override public @NonNull String toString() { return "WAIT_SET_BRAKE_STRENGTH"; }
        @Override @NonNull SpindownState getSpindownState() { return SpindownState.PROCESSING; }
        @Override boolean handleEvent(@NonNull Event event, @NonNull Object... states) {
            switch (event) {
            case on_poll: return (Long) states[0] > SPINDOWN_TIMEOUT ? fail(event, SpindownError.TIMEOUT) : ignore(event);
            case set_brake_strength_rsp_ok: return finish();
            // fail reports BLUETOOTH_ERROR and sets Ready. finish then replaces Ready with
            // Rebooting if serialSent is true, so a written serial still leads to a reboot.
            case set_brake_strength_rsp_failed: fail(event, SpindownError.BLUETOOTH_ERROR); return finish();
            case user_cancel: return finish();
      
            case user_begin:
            case get_serial_rsp_ok:
            case get_serial_rsp_failed:
            case user_entered_serial:
            case set_serial_rsp_ok:
            case set_serial_rsp_failed:
            case get_device_brake_strength_rsp_ok:
            case get_device_brake_strength_rsp_failed:
            case input_brake_strength_value:
            case advanced_spindown_complete_success:
            case advanced_spindown_complete_failed: return unexpected(event);
            default: Log2.reportAssertion(event); return false;
            }
        }
    }

    /**
     * Completes only after a poll sees the host disconnected and a later poll sees it connected
     * again. Cancel is ignored, so a reboot in progress cannot be abandoned.
     */
    private class RebootingState extends BaseState {
        private boolean sawDisconnect = false;
        private boolean sawReconnect = false;
        @Override boolean hasTimeout() { return true; }
        @Override public @NonNull String toString() { return "WAIT_DEVICE_REBOOT"; }
        @Override @NonNull SpindownState getSpindownState() { return SpindownState.REBOOTING; }
        @Override boolean handleEvent(@NonNull Event event, @NonNull Object... states) {
            switch (event) {
            case on_poll:
                // A device that has not both dropped and come back by SPINDOWN_TIMEOUT fails with
                // ERROR_REBOOTING_DEVICE.
                if ((Long) states[0] > SPINDOWN_TIMEOUT) return fail(event, SpindownError.ERROR_REBOOTING_DEVICE);
                Host host = getHost();
                // Trace: poll 1 is still connected, so nothing changes; poll 2 is disconnected, so
                // sawDisconnect is set; poll 3 is connected, so sawReconnect is set. The else-if
                // keeps both flags from being set on the same poll.
                if (!sawDisconnect) {
                    if (!host.isConnected()) sawDisconnect = true;
                    // else do not search for reconnect until after the disconnect
                } else if (host.isConnected()) sawReconnect = true;
                if (sawDisconnect && sawReconnect) {
                  // This is the only place that reports completion to listeners.
                  notifyComplete();
                  return setState(new ReadyState());
                }
                return ignore(event);
            case user_cancel: return ignore(event);
            
            case user_begin:
            case get_serial_rsp_ok:
            case get_serial_rsp_failed:
            case user_entered_serial:
            case set_serial_rsp_ok:
            case set_serial_rsp_failed:
            case get_device_brake_strength_rsp_ok:
            case get_device_brake_strength_rsp_failed:
            case input_brake_strength_value:
            case advanced_spindown_complete_success:
            case advanced_spindown_complete_failed:
            case set_brake_strength_rsp_ok:
            case set_brake_strength_rsp_failed: return unexpected(event);
            default: Log2.reportAssertion(event); return false;
            }
        }
    }

    /**
     * Translates the spindown helper's callbacks into this state machine's events under the lock.
     * Only onError and onStrength matter, and the other callbacks do nothing.
     */
    @NonNull ErgTrainerListener spinDownListener = new ErgTrainerListener() {
        @Override public void onState(@NonNull TrainerState state) { }
        @Override public void onSnapshot(@NonNull ErgTrainerSnapshot snapshot) { }
        @Override public void onSnapshotUpdate(@NonNull ErgTrainerSnapshot snapshot) { }
        @Override public void onError(@NonNull ErgTrainerError error) { LOG.info("<< SpinDownAdvanced onSpindownFailed", error); synchronized (stateHolder) { stateHolder.state.handleEvent(Event.advanced_spindown_complete_failed); } }
        @Override public void onStrength(double brakeFactor) { LOG.info("<< SpinDownAdvanced onBrakeFactorCalculated", brakeFactor); synchronized (stateHolder) { stateHolder.state.handleEvent(Event.advanced_spindown_complete_success, brakeFactor); } }
    };
}
