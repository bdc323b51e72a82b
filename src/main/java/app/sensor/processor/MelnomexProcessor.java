/*
 * Keeps a smart trainer's resistance settings in line with the mode and targets held in
 * MelnomexStore or, for the plan mode, in StdPlanManager. updateState runs at construction, on
 * every onUpdate and on every connection change. It maps the stored mode code to a TrainerMode,
 * decides whether to force a resend, and hands off to one per-mode update method. Each of those
 * compares the target with the value the trainer control holds, sends only on a difference or when
 * forced, and stamps lastSendTime on success, which drives the periodic resend. The listener only
 * logs the trainer's responses.
 */
package app.sensor.processor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.log.Log2;
import app.log.LogFormat;
import app.units.Distance;
import app.units.TimePeriod;
import hardware.connector.DeviceStatus.ConnectionState;
import app.device.api.TrainerControl;
import app.device.api.TrainerControl.TrainerListener;
import app.device.api.TrainerControl.TrainerMode;
import app.sensor.model.DeviceType;
import app.config2.StdCfgManager;
import app.config2.StdDeviceIdManager;
import app.melnomex.MelnomexManager;
import app.melnomex.MelnomexStore;
import app.fit.session.StdSessionManager;
import app.fit.session.DataResults;
import app.fit.session.DataResults.TimedValue;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.plan.StdPlanManager;

public class MelnomexProcessor extends BaseProcessor {

    @NonNull
    private static final String TAG = "StdMelnomexProcessor";

    // Number of ms after which the melnomex commands are sent again
    private static final long MELNOMEX_INTERVAL = 20000;

    @NonNull
    private final TrainerListener listener = new TrainerListener() {
        @Override
        public void onSetWheelCircumferenceResponse(boolean success) {
            Log2.verboseOrError(TAG, success, "<< Melnomex onSetWheelCircumferenceResponse", success);
        }

        @Override
        public void onReadModeResponse(boolean success, TrainerMode mode) {
            Log2.verboseOrErrorDetail(TAG, success, "<< Melnomex onGetBikeTrainerModeResponse", success, mode);
        }

        @Override
        public void onSetModeResponse(boolean success, TrainerMode trainerMode) {
            Log2.verboseOrErrorDetail(TAG, success, "<< Melnomex onSetBikeTrainerModeResponse", success, trainerMode);
        }

        @Override
        public void onSetWindSpeedResponse(boolean success) {
            Log2.verboseOrError(TAG, success, "<< Melnomex onSetSimModeWindSpeedResponse", success);
        }

        @Override
        public void onSetWindResistanceResponse(boolean success) {
            Log2.verboseOrError(TAG, success, "<< Melnomex onSetSimModeWindResistanceResponse", success);
        }

        @Override
        public void onSetRollingResistanceResponse(boolean success) {
            Log2.verboseOrError(TAG, success, "<< Melnomex onSetSimModeRollingResistanceResponse", success);
        }

        @Override
        public void onSetGradeResponse(boolean success) {
            Log2.verboseOrError(TAG, success, "<< Melnomex onSetSimModeGradeResponse", success);
        }
    };

    // Time of the last successful command sent to the melnomex
    private long lastSendTime;

    /**
     * Trainer control that receives the commands; its getters supply the values each target is
     * compared against.
     */
    @NonNull
    private final TrainerControl melnomex;

    /**
     * Store of the selected mode code and its targets, read on every updateState.
     */
    @NonNull
    private final MelnomexStore simState;

    public interface MelnomexConfig extends BaseProcessor.ProcessorHost {

        @NonNull
        DeviceType getUpgradeSource();

        boolean isSpinningDown();

        boolean isConnected();

    }

    public MelnomexProcessor(@NonNull MelnomexConfig config, @NonNull TrainerControl melnomex) {
        super(config);

        this.melnomex = melnomex;

        // Added before the first command so the response to the circumference setting below is
        // logged.
        melnomex.addListener(listener);

        // The configured circumference is in meters and the trainer takes millimeters, so 2.1 m is
        // sent as 2100.
        this.melnomex.setWheelCircumference((float) Distance.metersToMillimeters(StdCfgManager.getInstance().getWheelCircumference(null, getSensorId(), config.getUpgradeSource())));

        // Must exist before updateState, which reads the mode and targets from it.
        simState = new MelnomexStore(config.getHostContext());

        updateState();
    }

    /**
     * Maps a stored mode code to a trainer mode. Codes 3 and 6 both give SIM, so the mode check in
     * updateState treats them alike even though they are dispatched to different update methods.
     * Code 5 takes the mode from the plan manager and falls back to NONE when that value is
     * missing or not a known code. An unknown code is reported and also gives NONE.
     */
    @NonNull
    private static TrainerMode getBikeTrainerMode(int bikeTrainerMode) {
        switch (bikeTrainerMode) {
            case 0:
                return TrainerMode.NONE;
            case 2:
                return TrainerMode.ERG;
            case 3:
                return TrainerMode.SIM;
            case 4:
                return TrainerMode.RESISTANCE;
            case 6:
                return TrainerMode.SIM; // Note: used setSimMode for Route
            case 1:
                return TrainerMode.STANDARD;
            case 5: {
                final StdPlanManager planMgr = StdPlanManager.getInstance();
                final TimedValue modeTv = planMgr.getDataValueFor(CruxDefn.MELNOMEX_MODE).asFresh(false);
                if (modeTv == null) {
                    Log2.verbose(TAG, "getBikeTrainerMode no mode in plan manager");
                    return TrainerMode.NONE;
                }
                final int modeCode = modeTv.getValue().intValue();
                final TrainerMode trainerMode = TrainerMode.fromCode(modeCode);
                if (trainerMode == null) {
                    Log2.errorDetail(TAG, "getBikeTrainerMode invalid modeCode from plan manager", modeCode);
                    return TrainerMode.NONE;
                }

                return trainerMode;
            }
            default:
                Log2.reportAssertion(bikeTrainerMode);
                return TrainerMode.NONE;
        }
    }

    /**
     * Fallback rider weight from the app configuration, used when the store holds none.
     */
    private float getWeightKg() {
        final StdCfgManager cfgMgr = StdCfgManager.getInstance();
        return (float) cfgMgr.getWeightKg();
    }

    private void updateStateErg(boolean force, int ergWatts) {

        // Unless already forced, a target that differs from the wattage the trainer control holds
        // forces a send.
        if (!force) {
            final int ergWattsSent = melnomex.getErgPower();
            if (ergWattsSent != ergWatts) {
                Log2.verboseDetail(TAG, "updateState_Erg erg changed", ergWattsSent, ergWatts);
                force = true;
            }
        }

        if (force) {
            boolean success = melnomex.setErgMode(ergWatts);
            Log2.verboseOrErrorDetail(TAG, success, "updateState_Erg sendSetErgMode", ergWatts, LogFormat.okOrFailed(success));
            // Only a successful send resets the resend timer, so a failure does not push back the
            // next periodic resend.
            if (success) {
                lastSendTime = TimePeriod.upTimeMs();
            }
        }
    }

    /**
     * Same compare-then-send pattern as updateStateErg, applied to the standard level.
     */
    private void updateStateLevel(boolean force, int level) {

        if (!force) {
            final int standardModeSent = melnomex.getStandardLevel();
            if (standardModeSent != level) {
                Log2.verboseDetail(TAG, "updateState_Level lev changed", standardModeSent, level);
                force = true;
            }
        }

        if (force) {
            boolean success = melnomex.setStandardMode(level);
            Log2.verboseOrErrorDetail(TAG, success, "updateState_Level sendSetStandardMode", level, LogFormat.okOrFailed(success));
            if (success) {
                lastSendTime = TimePeriod.upTimeMs();
            }
        }

    }

    /**
     * Handles the plan mode by sending whichever target the plan manager holds for the resolved
     * trainer mode.
     */
    private void updateStatePlan(boolean force, @NonNull TrainerMode trainerMode) {

        final StdPlanManager planMgr = StdPlanManager.getInstance();

        switch (trainerMode) {

            case NONE:
                // With no usable mode from the plan, the trainer is held at standard level 1.
                updateStateLevel(force, 1);
                break;

            case STANDARD: {
                final TimedValue levelTv = planMgr.getDataValueFor(CruxDefn.MELNOMEX_LVL).asFresh(false);
                if (levelTv == null) {
                    Log2.error(TAG, "updateState_Plan unexpected missing level");
                    // A missing plan value is logged and nothing is sent this round.
                    return;
                }
                final int level = levelTv.getValue().intValue();
                updateStateLevel(force, level);
                break;
            }

            case ERG: {
                final TimedValue ergTv = planMgr.getDataValueFor(CruxDefn.MELNOMEX_ERG).asFresh(false);
                if (ergTv == null) {
                    Log2.error(TAG, "updateState_Plan unexpected missing erg");
                    return;
                }
                final int ergWatts = ergTv.getValue().intValue();
                updateStateErg(force, ergWatts);
                break;
            }

            // These modes have no plan target here, so they are only logged.
            case FTP:
            case RESISTANCE:
            case SIM:
                Log2.errorDetail(TAG, "updateState_Plan unexpected mode", trainerMode);
                break;
        }
    }

    private void updateStateResistance(boolean force) {

        // The store keeps resistance as a whole percent, while the trainer control uses a
        // fraction.
        final int resis = simState.getResistancePercent();

        if (!force) {
            final float torqueFraction = melnomex.getResistance();
            // Converted to a percent for the comparison, so a fraction of 0.25 compares as 25; the
            // cast drops any fractional part.
            final int torquePercent = (int) (torqueFraction * 100);
            if (torquePercent != resis) {
                Log2.verboseDetail(TAG, "updateState_Resistance res changed", torquePercent, resis);
                force = true;
            }
        }

        if (force) {
            // A stored 25 percent is sent as 0.25.
            final float torqueFraction = (float) resis / 100;
            boolean success = melnomex.setResistanceMode(torqueFraction);
            Log2.verboseOrErrorDetail(TAG, success, "updateState_Resistance sendSetResistanceMode", resis, LogFormat.okOrFailed(success));
            if (success) {
                lastSendTime = TimePeriod.upTimeMs();
            }
        }
    }

    /**
     * Sends rider parameters, wind speed and grade as three separate commands, each only when its
     * own value differs or the update is forced.
     */
    private void updateStateSim(boolean force) {

        final float simRCC = simState.getRouteRollResisCoef();    // Rolling resistance coefficient
        final float simC = simState.getRouteWindResisCoef();    // Wind resistance coefficient
        final float simG = simState.getRouteGrade();            // Grade as a fraction
        final float simWS = simState.getRouteWindSpeed();            // Wind speed

        // Weight comes from the store if set, otherwise from the configured weight.
        Float simKg = simState.getStdWeight(); // Weight in kg
        if (simKg == null) {
            simKg = getWeightKg();
        }

        boolean doSendSetSimMode = force;
        if (!force) {
            final float melnomexRCC = melnomex.getRollingResistance();
            final float melnomexC = melnomex.getWindResistance();
            final float melnomexKg = melnomex.getWeight();

            // Rolling resistance, wind resistance and weight go in one command, so a difference in
            // any of them resends all three; the else-if chain only decides which difference is
            // logged.
            if (simRCC != melnomexRCC) {
                doSendSetSimMode = true;
                Log2.verboseDetail(TAG, "updateState_Route roll changed", melnomexRCC, simRCC);
            } else if (simC != melnomexC) {
                doSendSetSimMode = true;
                Log2.verboseDetail(TAG, "updateState_Route wind changed", melnomexC, simC);
            } else if (simKg != melnomexKg) {
                doSendSetSimMode = true;
                Log2.verboseDetail(TAG, "updateState_Route weight changed", melnomexKg, simKg);
            }
        }

        boolean doSendSetSimModeWindSpeed = force;
        if (!force) {
            final float simMelnomexWindSpeed = melnomex.getWindSpeed();
            if (simWS != simMelnomexWindSpeed) {
                doSendSetSimModeWindSpeed = true;
                Log2.verboseDetail(TAG, "updateState_Route wind speed changed", simMelnomexWindSpeed, simWS);
            }
        }

        boolean doSendSetSimModeGrade = force;
        if (!force) {
            final float simMelnomexGrade = melnomex.getGrade();
            if (simG != simMelnomexGrade) {
                doSendSetSimModeGrade = true;
                Log2.verboseDetail(TAG, "updateState_Route grade changed", simMelnomexGrade, simG);
            }
        }

        boolean success1 = true;
        if (doSendSetSimMode) {
            success1 = melnomex.setRiderParams(simKg, simRCC, simC);
            Log2.verboseOrError(TAG, success1, "updateState_Route sendSetSimMode kg=" + simKg + " Rcc=" + simRCC + " C=" + simC, LogFormat.okOrFailed(success1));
        }

        boolean success2 = true;
        if (doSendSetSimModeWindSpeed) {
            success2 = melnomex.setWindSpeed(simWS);
            Log2.verboseOrError(TAG, success2, "updateState_Route sendSetSimModeWindSpeed " + simWS, LogFormat.okOrFailed(success2));
        }

        boolean success3 = true;
        if (doSendSetSimModeGrade) {
            success3 = melnomex.setGrade(simG);
            Log2.verboseOrError(TAG, success3, "updateState_Route sendSetSimModeGrade " + simG * 100 + "%", LogFormat.okOrFailed(success3));
        }

        // The resend timer moves only when something was sent and every command that was sent
        // succeeded; a single failure leaves it unchanged.
        if ((doSendSetSimMode || doSendSetSimModeGrade || doSendSetSimModeWindSpeed) && success1 && success2 && success3) {
            lastSendTime = TimePeriod.upTimeMs();
        }
    }

    /**
     * Same three-command pattern as updateStateSim, taking its targets from the store's getSim
     * getters.
     */
    private void updateStateRoute(boolean force) {

        final float simRCC = simState.getSimRollResisCoef();    // Rolling resistance coefficient
        final float simC = simState.getSimWindResisCoef();    // Wind resistance coefficient
        final float simG = simState.getSimGrade();            // Grade as a fraction
        final float simWS = simState.getSimWindSpeed();            // Wind speed

        Float simKg = simState.getStdWeight(); // Weight in kg
        if (simKg == null) {
            simKg = getWeightKg();
        }

        boolean doSendSetSimMode = force;
        if (!force) {
            final float melnomexRCC = melnomex.getRollingResistance();
            final float melnomexC = melnomex.getWindResistance();
            final float melnomexKg = melnomex.getWeight();

            if (simRCC != melnomexRCC) {
                doSendSetSimMode = true;
                Log2.verboseDetail(TAG, "updateState_Route roll changed", melnomexRCC, simRCC);
            } else if (simC != melnomexC) {
                doSendSetSimMode = true;
                Log2.verboseDetail(TAG, "updateState_Route wind changed", melnomexC, simC);
            } else if (simKg != melnomexKg) {
                doSendSetSimMode = true;
                Log2.verboseDetail(TAG, "updateState_Route weight changed", melnomexKg, simKg);
            }
        }

        boolean doSendSetSimModeWindSpeed = force;
        if (!force) {
            final float simMelnomexWindSpeed = melnomex.getWindSpeed();
            if (simWS != simMelnomexWindSpeed) {
                doSendSetSimModeWindSpeed = true;
                Log2.verboseDetail(TAG, "updateState_Route wind speed changed", simMelnomexWindSpeed, simWS);
            }
        }

        boolean doSendSetSimModeGrade = force;
        if (!force) {
            final float simMelnomexGrade = melnomex.getGrade();
            if (simG != simMelnomexGrade) {
                doSendSetSimModeGrade = true;
                Log2.verboseDetail(TAG, "updateState_Route grade changed", simMelnomexGrade, simG);
            }
        }

        boolean success1 = true;
        if (doSendSetSimMode) {
            success1 = melnomex.setRiderParams(simKg, simRCC, simC);
            Log2.verboseOrError(TAG, success1, "updateState_Route sendSetSimMode kg=" + simKg + " Rcc=" + simRCC + " C=" + simC, LogFormat.okOrFailed(success1));
        }

        boolean success2 = true;
        if (doSendSetSimModeWindSpeed) {
            success2 = melnomex.setWindSpeed(simWS);
            Log2.verboseOrError(TAG, success2, "updateState_Route sendSetSimModeWindSpeed " + simWS, LogFormat.okOrFailed(success2));
        }

        boolean success3 = true;
        if (doSendSetSimModeGrade) {
            success3 = melnomex.setGrade(simG);
            Log2.verboseOrError(TAG, success3, "updateState_Route sendSetSimModeGrade " + simG * 100 + "%", LogFormat.okOrFailed(success3));
        }

        if ((doSendSetSimMode || doSendSetSimModeGrade || doSendSetSimModeWindSpeed) && success1 && success2 && success3) {
            lastSendTime = TimePeriod.upTimeMs();
        }
    }

    @Override
    public void onUpdate(long currentTimeMs) {
        super.onUpdate(currentTimeMs);

        // Runs on every update so mode changes and the periodic resend are picked up without a
        // separate timer.
        updateState();
    }

    @NonNull
    @Override
    protected MelnomexConfig getHost() {
        return (MelnomexConfig) super.getHost();
    }

    @NonNull
    @Override
    protected String getName2() {
        return TAG;
    }

    public void updateState() {

        final MelnomexConfig config = getHost();

        // Nothing is sent while disconnected or during a spindown; the state is checked again on
        // the next update or connection change.
        if (!config.isConnected()) {
            Log2.warn(TAG, "updateState not connected");
            return;
        }

        if (config.isSpinningDown()) {
            Log2.warn(TAG, "updateState spindown in progress");
            return;
        }

        final StdSessionManager sessionMgr = StdSessionManager.getInstance();

        final int appId = StdDeviceIdManager.getInstance().getAppId();
        final int bikeTrainerMode;
        // For app id 7 with no imminent session and no active workout, code 0 is used instead of
        // the stored mode, which maps to NONE and sends nothing.
        if (appId == 7 && !sessionMgr.hasImminent() && sessionMgr.isWorkoutActive() == null) {
            bikeTrainerMode = 0;
        } else {
            bikeTrainerMode = simState.getMode();
        }

        // Passive codes return before any mode mapping or command.
        if (MelnomexManager.MelnomexMode.isPassive(bikeTrainerMode)) {
            Log2.verbose(TAG, "updateState BikeTrainerMode.PASSIVE passive mode, nothing to do");
            return;
        }

        final TrainerMode trainerMode = getBikeTrainerMode(bikeTrainerMode);

        final TrainerMode melnomexTrainerMode = melnomex.getMode();
        // A trainer with no mode yet, or a different one, forces every value of the chosen mode to
        // be sent.
        boolean force = (melnomexTrainerMode == null || melnomexTrainerMode != trainerMode);
        if (force) {
            Log2.verboseDetail(TAG, "updateState sendUpdate mode change", bikeTrainerMode, melnomexTrainerMode);
        } else {
            // Has it been long enough since the last comm with the Melnomex?
            if (TimePeriod.hasElapsed(lastSendTime, MELNOMEX_INTERVAL)) {
                // Without a mode change, all values are sent again once MELNOMEX_INTERVAL has
                // passed since the last successful send, even when the targets match the trainer
                // control's values.
                force = true;
                Log2.verbose(TAG, "updateState sendUpdate time period elapsed");
            }
        }

        // Dispatch uses the raw code, not the mapped mode: 3 and 6 both map to SIM but use
        // different update methods, 0 sends nothing, and 5 uses the plan mode resolved above.
        switch (bikeTrainerMode) {
            case 0:
                break;
            case 2:
                updateStateErg(force, simState.getErgWatts());
                break;
            case 3:
                updateStateSim(force);
                break;
            case 4:
                updateStateResistance(force);
                break;
            case 6:
                updateStateRoute(force);
                break;
            case 1:
                updateStateLevel(force, simState.getStdLevel());
                break;
            case 5:
                updateStatePlan(force, trainerMode);
                break;
        }
    }

    @Override
    public void onConnectionStateChanged(@NonNull ConnectionState connectionState) {
        super.onConnectionStateChanged(connectionState);
        // A connection change pushes the current state straight away instead of waiting for the
        // next update.
        updateState();
    }

    @Nullable
    @Override
    public DataResults create(@NonNull CruxDefn cruxDefn) {
        // Produces no data results; this processor only sends commands to the trainer.
        return null;
    }

}
