/*
 * Sends trainer control commands and turns the trainer's replies into tracked settings and
 * listener callbacks. Each setter encodes a request and writes it with a numeric code; if the
 * write succeeds, the value is staged as pending in TrainerState. processPacket later receives the
 * reply, which uses the same code as a case label. It either promotes the staged value or stores
 * the value the trainer reports, updates the mode, and notifies listeners through handler. All
 * TrainerState reads and writes happen under synchronized(state), and the getters report a value
 * only when the current mode matches it.
 */
package app.device.helper;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ant.queue.StagedValue;
import app.device.api.Capability;
import app.device.api.DeviceInformation;
import app.device.api.Trainer;
import app.device.api.TrainerControl;
import app.device.api.WorkoutControl;
import app.log.Log2;
import app.packet.Packet;
import app.sensor.model.DeviceType;
import app.units.Circle;
import app.units.Speed;
import app.ble.deviceinfo.SerialNumberPacket;
import device.trainer.packet.CpmPacket;
import device.trainer.packet.InitSpindownPacket;
import device.trainer.packet.ReadModePacket;
import device.trainer.packet.SetGradePacket;
import device.trainer.packet.SetModeErgPacket;
import device.trainer.packet.SetModeResPacket;
import device.trainer.packet.SetRollingResistancePacket;
import device.trainer.packet.SetSimModePacket;
import device.trainer.packet.SetStandardModePacket;
import device.trainer.packet.SetWheelCircumferencePacket;
import device.trainer.packet.SetWindResistancePacket;
import device.trainer.packet.SetWindSpeedPacket;
import device.trainer.packet.SpindownResultPacket;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Takes part in a control-point command flow with the superclass, which supplies getHelper(),
 * handler, writeByte and sendWriteCommandDefault; the replies to those writes come back through
 * processPacket.
 */
public class CpmTrainerHelper extends ControlPointCommandHelper implements Trainer, TrainerControl
{
    @NonNull
    final private static String TAG = "CPMCPW_Helper";

    /**
     * Mutable trainer settings shared by the setters, processPacket and the getters; every access
     * in this class holds the monitor of the single instance in state.
     */
    private static class TrainerState
    {
        /**
         * Null until a mode reply or a successful set-mode reply arrives, so every mode-gated
         * getter returns its MIN_VALUE sentinel before then.
         */
        @Nullable TrainerControl.TrainerMode mode;

        /**
         * Each StagedValue gets setPending when a write succeeds, and promotePending or setCurrent
         * when the matching reply arrives; the getters read only hasCurrent and getCurrent.
         */
        final @NonNull StagedValue<Integer> ergTarget = new StagedValue<>();
        final @NonNull StagedValue<Float> resistance = new StagedValue<>();

        final @NonNull StagedValue<Float> simGrade = new StagedValue<>();
        final @NonNull StagedValue<Float> simRollingResistance = new StagedValue<>();
        final @NonNull StagedValue<Float> simCoefficient = new StagedValue<>();
        final @NonNull StagedValue<Float> simWindResistance = new StagedValue<>();
        final @NonNull StagedValue<Float> simWindSpeed = new StagedValue<>();

        final @NonNull StagedValue<Integer> standardMode = new StagedValue<>();

        /**
         * Not gated by mode, so getWheelCircumference reports it in any mode once a reply has
         * promoted it.
         */
        final @NonNull StagedValue<Float> wheelCircumference = new StagedValue<>();

        /**
         * Set from the code-52 reply's success flag and cleared when the code-49 result arrives.
         */
        boolean spindownActive;
        /**
         * Replaced on every code-49 reply, including one that is reported to listeners as a
         * failure.
         */
        SpinDownResultImpl spindownResult;
        /**
         * Stored from code-45 packets; nothing shown here reads it.
         */
        SerialNumberPacket sensorData;
    }

    /**
     * Fixed 2.07 m circle used only by getTargetSpeed, independent of any circumference set on the
     * trainer through setWheelCircumference.
     */
    @NonNull
    final private static Circle WHEEL_CIRCUMFERENCE = Circle.fromCircumferenceMeters(2.07);

    /**
     * Holds the spindown figures: temperature, offset, spindown time, serial number and firmware
     * version.
     */
    private static class SpinDownResultImpl implements Trainer.TrainerSnapshot
    {
        final int offset;
        final float temperature;
        final float time;
        final @Nullable String firmwareVersion;
        final @Nullable String serialNumber;

        @Override public float getTemperature() { return temperature; }
        @Override public int getOffset() { return offset; }
        @Override public float getSpindownTime() { return time; }
        @Override public String getSerialNumber() { return serialNumber; }
        @Override public String getFirmwareVersion() { return firmwareVersion; }

        @Override
        public @NonNull String toString() { return "SpinDownResultImplem [offset="+offset+", temp="+temperature+", time="+time+", version="+firmwareVersion+", serial="+serialNumber+"]"; }

        /**
         * Version and serial are null when no DeviceInfo helper was found at the time the result
         * arrived.
         */
        private SpinDownResultImpl(int offset, float temp, float time, @Nullable String version, @Nullable String serial)
        {
            this.offset = offset;
            this.temperature = temp;
            this.time = time;
            this.firmwareVersion = version;
            this.serialNumber = serial;
        }
    }

    /**
     * Copy-on-write sets let a listener add or remove itself during a posted notification loop
     * without disturbing that iteration; adding the same listener twice keeps one entry.
     */
    final private @NonNull CopyOnWriteArraySet<TrainerSnapshotListener> spindownListeners = new CopyOnWriteArraySet<>();
    final private @NonNull CopyOnWriteArraySet<TrainerListener> trainerListeners = new CopyOnWriteArraySet<>();

    final private @NonNull TrainerState state = new TrainerState();

    final private @NonNull Context appContext;

    /**
     * Create a new instance of the helper
     */

    public CpmTrainerHelper(@NonNull ControlPointProvider provider, @NonNull Context appContext) { super(provider, 57349); this.appContext = appContext; }

    /**
     * Empties both listener sets; the spindown and trainer listener types are kept apart, so each
     * overload of addListener and removeListener touches only its own set.
     */
    @Override
    protected void clearListeners()
    {
        spindownListeners.clear();
        trainerListeners.clear();
    }

    @Override
    public void removeListener(@NonNull TrainerSnapshotListener listener) { spindownListeners.remove(listener); }

    @Override
    public void addListener(@NonNull TrainerSnapshotListener listener) { spindownListeners.add(listener); }


    @Override
    public void addListener(@NonNull TrainerListener listener) { trainerListeners.add(listener); }

    @Override
    public void removeListener(@NonNull TrainerListener listener) { trainerListeners.remove(listener); }

    /**
     * The superclass setup runs first, then capabilities are chosen from the connection's
     * DeviceType.
     */
    @Override
    protected void onConnected()
    {
        super.onConnected();

        // For example, KINETIC_IN_RIDE registers both Melnomex and SpinDown, while
        // WAHOO_MELNOMEX_BIKE registers only Melnomex, provided isMelnomex(true) or the KINETIC
        // check admits it.
        DeviceType type = getHelper().getConnection();
        // Trainers of a Melnomex type or KINETIC_IN_RIDE get the Melnomex capability. All of them except
        // WAHOO_MELNOMEX_BIKE also get SpinDown.
        if (type.isMelnomex(true) || (type == DeviceType.KINETIC_IN_RIDE))
        {
            registerCapability(Capability.CapabilityType.Melnomex);

            if (type != DeviceType.WAHOO_MELNOMEX_BIKE)
                registerCapability(Capability.CapabilityType.SpinDown);
        }
    }

//
// Responses
//

    private void notifySpindownStarted()
    {
        Log2.info(TAG, "notifySpindownStarted");

        // With no listeners nothing is posted; the log line above is still written. Every notify
        // method below follows this same pattern.
        if (spindownListeners.isEmpty()) return;

        // Listener calls are deferred through handler instead of being made directly, so they do
        // not run inside the synchronized(state) block that processPacket holds when it calls
        // this.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (TrainerSnapshotListener listener : spindownListeners)
                    listener.onStarted();
            }
        });
    }

    @androidx.annotation.AnyThread
    private void notifySpindownComplete(@NonNull final SpinDownResultImpl result)
    {
        Log2.info(TAG, "notifySpindownComplete", result);

        if (spindownListeners.isEmpty()) return;

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (TrainerSnapshotListener listener : spindownListeners)
                    listener.onSnapshot(result);
            }
        });
    }

    private void notifySpindownFailed(@NonNull final TrainerError error)
    {
        Log2.info(TAG, "notifySpindownFailed", error);

        if (spindownListeners.isEmpty()) return;

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (TrainerSnapshotListener listener : spindownListeners)
                    listener.onError(error);
            }
        });
    }

    private void notifyReadModeResponse(final boolean success, final @Nullable TrainerControl.TrainerMode mode)
    {
        Log2.info(TAG, "notifyReadModeResponse", success, mode);

        if (trainerListeners.isEmpty()) return;

        handler.post(new Runnable()
        {
            @Override public void run()
            {
                for (TrainerControl.TrainerListener listener : trainerListeners)
                    listener.onReadModeResponse(success, mode);
            }
        });
    }

    private void notifySetBikeTrainerModeResponse(final boolean success, final @Nullable TrainerControl.TrainerMode mode)
    {
        Log2.info(TAG, "notifySetBikeTrainerModeResponse", success, mode);

        if (trainerListeners.isEmpty()) return;

        handler.post(new Runnable()
        {
            @Override public void run()
            {
                for (TrainerControl.TrainerListener listener : trainerListeners)
                    listener.onSetModeResponse(success, mode);
            }
        });
    }

    private void notifySetGradeResponse(final boolean success)
    {
        Log2.info(TAG, "notifySetGradeResponse", success);

        if (trainerListeners.isEmpty()) return;

        handler.post(new Runnable()
        {
            @Override public void run()
            {
                for (TrainerControl.TrainerListener listener : trainerListeners)
                    listener.onSetGradeResponse(success);
            }
        });
    }

    private void notifySetRollingResistanceResponse(final boolean success)
    {
        Log2.info(TAG, "notifySetRollingResistanceResponse", success);

        if (trainerListeners.isEmpty()) return;

        handler.post(new Runnable()
        {
            @Override public void run()
            {
                for (TrainerControl.TrainerListener listener : trainerListeners)
                    listener.onSetRollingResistanceResponse(success);
            }
        });
    }

    private void notifySetWheelCircumferenceResponse(final boolean success)
    {
        Log2.info(TAG, "notifySetWheelCircumferenceResponse", success);

        if (trainerListeners.isEmpty()) return;

        handler.post(new Runnable()
        {
            @Override public void run()
            {
                for (TrainerControl.TrainerListener listener : trainerListeners)
                    listener.onSetWheelCircumferenceResponse(success);
            }
        });
    }

    private void notifySetWindResistanceResponse(final boolean success)
    {
        Log2.info(TAG, "notifySetWindResistanceResponse", success);

        if (trainerListeners.isEmpty()) return;

        handler.post(new Runnable()
        {
            @Override public void run()
            {
                for (TrainerControl.TrainerListener listener : trainerListeners)
                    listener.onSetWindResistanceResponse(success);
            }
        });
    }

    private void notifySetWindSpeedResponse(final boolean success)
    {
        Log2.info(TAG, "notifySetWindSpeedResponse", success);

        if (trainerListeners.isEmpty()) return;

        handler.post(new Runnable()
        {
            @Override public void run()
            {
                for (TrainerControl.TrainerListener listener : trainerListeners)
                    listener.onSetWindSpeedResponse(success);
            }
        });
    }

//
// Trainer Commands
//

    @SuppressLint("SwitchIntDef")
    @Override
    public void processPacket(@NonNull Packet packet)
    {
        // The whole dispatch runs under the state lock, so a reply cannot interleave with a setter
        // that is staging a pending value for the same field.
        synchronized (state)
        {
            // Packet types are the raw type codes of the incoming packets
            switch(packet.getType())
            {
                // Each case casts the packet to the class that matches its type code; a packet
                // whose class differs from its code would throw ClassCastException here.
                case 45:
                {
                    state.sensorData = (SerialNumberPacket) packet;
                    break;
                }

                // Reply to setWheelCircumference (code 66). The pending circumference is promoted
                // before the success flag is read, and that flag is only passed on to listeners.
                case 66:
                {
                    CpmPacket response = (SetWheelCircumferencePacket)packet;

                    state.wheelCircumference.promotePending();
                    notifySetWheelCircumferenceResponse(response.isSuccess());
                    break;
                }
                // Reply to setResistanceMode (code 60). On success the mode becomes RESISTANCE,
                // and the trainer-reported resistance takes priority over the value staged at send
                // time.
                case 60:
                {
                    SetModeResPacket response = (SetModeResPacket)packet;

                    if (response.isSuccess())
                    {
                        state.mode = TrainerMode.RESISTANCE;

                        // For example, if 0.4 was staged but the reply carries a resistance of
                        // 0.5, current becomes 0.5; if the reply carries no resistance, the staged
                        // 0.4 is promoted.
                        if (response.isResistanceSet())
                            state.resistance.setCurrent(response.getResistance());
                        else
                            state.resistance.promotePending();

                        notifySetBikeTrainerModeResponse(true, TrainerMode.RESISTANCE);
                    }
                    else
                    {
                        notifySetBikeTrainerModeResponse(false, null);
                    }
                    break;
                }
                // Reply to sendStartSpinDown (code 52). A rejection is reported to spindown
                // listeners as CONNECTION_ERROR, and no start event is sent.
                case 52:
                {
                    InitSpindownPacket init = (InitSpindownPacket)packet;
                    state.spindownActive = init.isSuccess();

                    if (state.spindownActive)
                        notifySpindownStarted();
                    else
                        notifySpindownFailed(TrainerError.CONNECTION_ERROR);

                    break;
                }
                // Final spindown result (code 49). It is combined with the serial and firmware
                // strings from the DeviceInfo helper, if one is registered.
                case 49:
                {
                    SpindownResultPacket result = (SpindownResultPacket) packet;

                    String version=null, serial=null;

                    // The lookup happens when the result arrives, so a DeviceInfo helper that has
                    // not yet loaded its values may leave them null.
                    DeviceInformation info = (DeviceInformation)getHelper().findHelper(Capability.CapabilityType.DeviceInfo);
                    if (info != null)
                    {
                        serial = info.getInfo(DeviceInformation.InfoType.SERIAL_NUMBER);
                        version = info.getInfo(DeviceInformation.InfoType.FIRMWARE_REVISION);
                    }

                    state.spindownResult = new SpinDownResultImpl(result.getOffset(), result.getTemp(), result.getTime(), version, serial);
                    state.spindownActive = false;

                    // A result with both time and temperature exactly 0 is treated as a failed
                    // spindown. For example, time 0 and temp 0 give
                    // CONTINUED_SPEEDUP_DURING_SPINDOWN, while time 12.5 and temp 0 count as
                    // complete.
                    if ((result.getTime() == 0) && (result.getTemp() == 0))
                        notifySpindownFailed(TrainerError.CONTINUED_SPEEDUP_DURING_SPINDOWN);
                    else
                        notifySpindownComplete(state.spindownResult);
                    break;
                }
                // Reply to requestMode (code 55). On success the mode is taken from the trainer;
                // on failure state.mode keeps its previous value.
                case 55:
                {
                    ReadModePacket mode = (ReadModePacket)packet;
                    if (mode.isSuccess())
                    {
                        state.mode = mode.getBikeTrainerMode();
                        notifyReadModeResponse(true, state.mode);
                    }
                    else
                    {
                        notifyReadModeResponse(false, null);
                    }
                    break;
                }
                // Reply to setWindSpeed (code 68). As with circumference, the staged speed is
                // promoted whatever the success flag says.
                case 68:
                {
                    CpmPacket response = (SetWindSpeedPacket)packet;

                    state.simWindSpeed.promotePending();
                    notifySetWindSpeedResponse(response.isSuccess());
                    break;
                }
                // Reply to setGrade (code 59). The staged grade is promoted only on success; on
                // failure it stays pending.
                case 59:
                {
                    SetGradePacket result = (SetGradePacket)packet;
                    if (result.isSuccess())
                    {
                        state.simGrade.promotePending();
                        notifySetGradeResponse(true);
                    }
                    else
                    {
                        notifySetGradeResponse(false);
                    }
                    break;
                }
                // Code 72 promotes the staged grade and always reports success, without reading
                // any field of the packet.
                case 72:
                {
                    state.simGrade.promotePending();
                    notifySetGradeResponse(true);
                    break;
                }
                // Reply to setRollingResistance (code 61). The staged value is promoted and the
                // packet's success flag is passed on to listeners.
                case 61:
                {
                    CpmPacket response = (SetRollingResistancePacket)packet;

                    state.simRollingResistance.promotePending();
                    notifySetRollingResistanceResponse(response.isSuccess());
                    break;
                }
                // Reply to setWindResistance (code 67). This handles the same field that
                // setRiderParams also stages.
                case 67:
                {
                    CpmPacket response = (SetWindResistancePacket)packet;

                    state.simWindResistance.promotePending();
                    notifySetWindResistanceResponse(response.isSuccess());
                    break;
                }
                // Reply to setRiderParams (code 62). On success the mode becomes SIM and all three
                // staged rider values are promoted together.
                case 62:
                {
                    SetSimModePacket result = (SetSimModePacket)packet;
                    if (result.isSuccess())
                    {
                        state.mode = TrainerMode.SIM;
                        // Promoting here also promotes any value staged earlier by
                        // setRollingResistance or setWindResistance that has not yet been
                        // acknowledged.
                        state.simCoefficient.promotePending();
                        state.simRollingResistance.promotePending();
                        state.simWindResistance.promotePending();

                        notifySetBikeTrainerModeResponse(true, TrainerMode.SIM);
                    }
                    else
                    {
                        notifySetBikeTrainerModeResponse(false, null);
                    }
                    break;
                }
                // Reply to setErgMode (code 58). On success the mode becomes ERG, and the watts
                // echoed by the trainer take priority over the staged target.
                case 58:
                {
                    SetModeErgPacket result = (SetModeErgPacket)packet;
                    if (result.isSuccess())
                    {
                        state.mode = TrainerMode.ERG;

                        if (result.isErgMode())
                            state.ergTarget.setCurrent(result.getErgWatts());
                        else
                            state.ergTarget.promotePending();

                        notifySetBikeTrainerModeResponse(true, TrainerMode.ERG);
                    }
                    else
                    {
                        notifySetBikeTrainerModeResponse(false, null);
                    }
                    break;
                }
                // Reply to setStandardMode (code 64). This follows the same pattern as ERG: a
                // level reported by the trainer wins over the staged one.
                case 64:
                {
                    SetStandardModePacket standard = (SetStandardModePacket)packet;
                    if (standard.isSuccess())
                    {
                        state.mode = TrainerMode.STANDARD;

                        if (standard.hasLevel())
                            state.standardMode.setCurrent(standard.getLevel());
                        else
                            state.standardMode.promotePending();

                        notifySetBikeTrainerModeResponse(true, TrainerMode.STANDARD);
                    }
                    else
                    {
                        notifySetBikeTrainerModeResponse(false, null);
                    }
                    break;
                }
                // Code 73 only reports rolling-resistance success to listeners; no staged value is
                // promoted.
                case 73:
                {
                    notifySetRollingResistanceResponse(true);
                    break;
                }
            }
        }
    }

    /**
     * Returns true once the write succeeds, not once the trainer accepts it; the trainer's
     * acceptance arrives later in case 58 of processPacket.
     */
    @Override public boolean setErgMode(int watts)      { Log2.info(TAG,"sendSetErgMode", watts);
        synchronized (state)
        {
            // Code 58 ties this write to the case 58 reply handler in processPacket.
            if (sendWriteCommandDefault(SetModeErgPacket.encodeRequest(watts), 58).success())
            {
                // The value is staged only after a successful write, so a failed send leaves the
                // previous pending value untouched.
                state.ergTarget.setPending(watts);
                return true;
            }
            else
                return false;
        }
    }

    /**
     * The three parameters go out in one packet with code 62 and are staged together, which
     * matches the case 62 reply that promotes them together.
     */
    @Override
    public boolean setRiderParams(float coefficient, float rolling, float wind)
    {
        Log2.info(TAG,"sendSetSimMode", coefficient, rolling, wind, wind);

        synchronized (state)
        {
            if (sendWriteCommandDefault(SetSimModePacket.encode(coefficient, rolling, wind), 62).success())
            {
                state.simCoefficient.setPending(coefficient);
                state.simRollingResistance.setPending(rolling);
                state.simWindResistance.setPending(wind);
                return true;
            }
            else
                return false;
        }
    }

    /**
     * Always returns false, and no command is sent.
     */
    @Override public boolean setWeight(float max)        { return false; }

    /**
     * Returns null until some reply has set a mode.
     */
    @Override
    public TrainerMode getMode()
    {
        synchronized (state)
        {
            return state.mode;
        }
    }

    /**
     * Reports the wind resistance only in SIM mode and only once it has been promoted; otherwise
     * it returns Float.MIN_VALUE.
     */
    @Override public float getWindResistance()    { synchronized (state) { return ((state.mode == TrainerMode.SIM && state.simWindResistance.hasCurrent())?              state.simWindResistance.getCurrent() : Float.MIN_VALUE); } }
    @Override public float getRollingResistance()      { synchronized (state) { return ((state.mode == TrainerMode.SIM && state.simRollingResistance.hasCurrent())?            state.simRollingResistance.getCurrent() : Float.MIN_VALUE); } }

    /**
     * getWeight reports the coefficient staged by setRiderParams, using the same SIM gating as the
     * other sim getters.
     */
    @Override public float getGrade()      { synchronized (state) { return ((state.mode == TrainerMode.SIM && state.simGrade.hasCurrent())?                         state.simGrade.getCurrent() : Float.MIN_VALUE); } }
    @Override public float getWeight()      { synchronized (state) { return ((state.mode == TrainerMode.SIM && state.simCoefficient.hasCurrent())?                   state.simCoefficient.getCurrent() : Float.MIN_VALUE); } }
    /**
     * Derived from the WheelRevs helper's latest sample: its angular speed converted with the
     * fixed 2.07 m circumference. Returns null if that helper or its sample is absent.
     */
    @Override public @Nullable Speed getTargetSpeed()
    {
        WorkoutControl workout = (WorkoutControl)getHelper().findHelper(Capability.CapabilityType.WheelRevs);
        if (workout == null) return null;

        WorkoutControl.WorkoutSample sample = workout.getSample();
        if (sample == null) return null;

        return Speed.fromJourney(sample.getAngularSpeed(), WHEEL_CIRCUMFERENCE);
    }

    @Override public @Nullable Speed  getCurrentSpeed()    { return Speed.fromKilometersPerHour(37.0); }
    /**
     * Reports the resistance only in RESISTANCE mode; for example, after a successful ERG reply it
     * returns Float.MIN_VALUE even if a resistance was set earlier.
     */
    @Override public float getResistance()       { synchronized (state) { return ((state.mode == TrainerMode.RESISTANCE && state.resistance.hasCurrent())?                           state.resistance.getCurrent() : Float.MIN_VALUE); } }
    /**
     * This is the one float getter with no mode check.
     */
    @Override public float getWheelCircumference(){ synchronized (state) { return ((state.wheelCircumference.hasCurrent())?                                                   state.wheelCircumference.getCurrent() : Float.MIN_VALUE); } }
    @Override public float getWindSpeed()       { synchronized (state) { return ((state.mode == TrainerMode.SIM && state.simWindSpeed.hasCurrent())?                                  state.simWindSpeed.getCurrent() : Float.MIN_VALUE); } }
    /**
     * The int getters use Integer.MIN_VALUE as their sentinel when the mode differs or no value
     * has been promoted.
     */
    @Override public int   getStandardLevel()  { synchronized (state) { return ((state.mode == TrainerMode.STANDARD && state.standardMode.hasCurrent())? state.standardMode.getCurrent() :      Integer.MIN_VALUE); } }
    @Override public int   getErgPower()       { synchronized (state) { return ((state.mode == TrainerMode.ERG && state.ergTarget.hasCurrent())? state.ergTarget.getCurrent() :             Integer.MIN_VALUE); } }

    /**
     * Becomes true only after a successful code-52 reply, not when sendStartSpinDown returns.
     */
    @Override
    public boolean isSpinDownInProgress()
    {
        synchronized (state)
        {
            return state.spindownActive;
        }
    }

    /**
     * Returns the most recent code-49 result, which may be one that was reported to listeners as a
     * failure, or null if none has arrived.
     */
    @Override
    public Trainer.TrainerSnapshot getSnapshot()
    {
        synchronized (state)
        {
            if (state.spindownResult != null)
                return state.spindownResult;
            else
                return null;
        }
    }

    /**
     * Always returns false and sends nothing.
     */
    @Override
    public boolean sendStopSpinDown()
    {
        Log2.warn(TAG, "abortSpindown not supported over BTLE spindowns");
        return false;
    }

    /**
     * Get the trainer to spin down
     */

    @Override
    public boolean sendStartSpinDown()
    {
        Log2.info(TAG, "sendStartSpindown");
        // Uses writeByte instead of sendWriteCommandDefault, and stages nothing; the outcome
        // arrives through processPacket cases 52 and 49.
        return writeByte(InitSpindownPacket.encodeRequest(), 52).success();
    }

    @Override
    public boolean requestMode()
    {
        Log2.info(TAG, "sendGetBikeTrainerMode");
        // The reply, handled in case 55, sets state.mode and is reported through
        // onReadModeResponse.
        return writeByte(ReadModePacket.encodeRequest(), 55).success();
    }

    /**
     * Send a request to the trainer to change the mode to resistance mode.
     */

    @Override
    public boolean setResistanceMode(float fraction)
    {
        Log2.info(TAG, "sendSetResistanceMode", fraction);
        // The range check runs before anything is sent, so a value such as 1.2 throws without any
        // write.
        if ((fraction < 0) || (fraction > 1))
            throw new IllegalArgumentException("sendSetResistanceMode Input must be between 0 & 1");

        synchronized (state)
        {
            // On success the fraction is staged, but getResistance reports nothing until the case
            // 60 reply promotes it or replaces it.
            if (sendWriteCommandDefault(SetModeResPacket.encodeRequest(fraction), 60).success())
            {
                state.resistance.setPending(fraction);
                return true;
            }
            else
                return false;
        }
    }

    @Override
    public boolean setWheelCircumference(float circumference)
    {
        Log2.info(TAG, "sendSetWheelCircumference", circumference);
        synchronized (state)
        {
            // The reply to this write arrives as code 66 and promotes the staged circumference.
            if (sendWriteCommandDefault(SetWheelCircumferencePacket.encode(circumference), 66).success())
            {
                state.wheelCircumference.setPending(circumference);
                return true;
            }
            else
                return false;
        }
    }

    @Override
    public boolean setWindSpeed(float speed)
    {
        Log2.info(TAG, "sendSetSimModeWindSpeed", speed);
        synchronized (state)
        {
            // The staged speed becomes visible through getWindSpeed only after the code-68 reply
            // and only while in SIM mode.
            if (sendWriteCommandDefault(SetWindSpeedPacket.encode(speed), 68).success())
            {
                state.simWindSpeed.setPending(speed);
                return true;
            }
            else
                return false;
        }
    }

    @Override
    public boolean setWindResistance(float speed)
    {
        Log2.info(TAG, "sendSetWindResistence", speed);

        synchronized (state)
        {
            // The parameter named speed is the wind resistance value; it is staged into
            // simWindResistance.
            if (sendWriteCommandDefault(SetWindResistancePacket.encode(speed), 67).success())
            {
                state.simWindResistance.setPending(speed);
                return true;
            }
            else
                return false;
        }
    }

    @Override
    public boolean setGrade(float grade)
    {
        Log2.info(TAG, "sendSetSimModeGrade", grade);
        // The grade must lie between -1 and 1 inclusive, for example 0.05; any value outside that
        // range throws before a write is made.
        if ((grade < -1) || (grade > 1))
            throw new IllegalArgumentException("sendSetSimModeGrade Input must be between -1 & 1");

        synchronized (state)
        {
            if (sendWriteCommandDefault(SetGradePacket.encodeRequest(grade), 59).success())
            {
                state.simGrade.setPending(grade);
                return true;
            }
            else
                return false;
        }
    }

    @Override
    public boolean setRollingResistance(float rollingResistance)
    {
        Log2.info(TAG, "sendSetSimModeRollingResistance", rollingResistance);
        synchronized (state)
        {
            // The value stays pending until a code-61 reply or a successful code-62 reply promotes
            // it.
            if (sendWriteCommandDefault(SetRollingResistancePacket.encode(rollingResistance), 61).success())
            {
                state.simRollingResistance.setPending(rollingResistance);
                return true;
            }
            else
                return false;
        }
    }

    /**
     * Set the standard level
     * @param standard 0-9
     */

    @Override
    public boolean setStandardMode(int standard)
    {
        Log2.info(TAG, "sendSetStandardMode", standard);
        // Levels 0 through 9 are accepted; for example, 10 throws IllegalArgumentException before
        // anything is sent.
        if ((standard < 0) || (standard > 9))
            throw new IllegalArgumentException("sendSetStandardMode Input must be between 0 & 9");

        synchronized (state)
        {
            // A level echoed in the code-64 reply replaces this staged level once the reply
            // arrives.
            if (sendWriteCommandDefault(SetStandardModePacket.encode(standard), 64).success())
            {
                state.standardMode.setPending(standard);
                return true;
            }
            else
                return false;
        }
    }
}
