/*
 * Chooses a sport mode, asks the ActivityControl whether that mode is available, and logs the
 * outcome. A calibration listener attached at construction sets a local connected flag on start
 * and clears it on stop, and re-runs the check each time. The check also runs at construction, on
 * profile or workout-type changes, and periodically from onUpdate. onReset detaches the listener.
 */
package app.sensor.processor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.config2.ProfileSettingKey;
import app.config2.StdCfgManager;
import app.device.api.AsyncOperation;
import app.device.api.ActivityControl;
import app.device.api.SportMode;
import app.fit.session.DataResults;
import app.log.Log2;
import app.log.LogFormat;

import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.crux.track.CruxWorkoutType;

public class StdActivityControlProcessor extends BaseProcessor {

    private final static String NAME = "StdActivityControlProcessor";

    @NonNull
    private final ActivityControl activityControl;

    public StdActivityControlProcessor(@NonNull ProcessorHost host, @NonNull ActivityControl activityControl) {
        super(host);
        this.activityControl = activityControl;
        // Runs before the listener is attached, so this first check sees connected as false.
        refreshActivityType();
        listener.attach(getContext());
    }

    @Override
    public void onUpdate(long timeMs) {
        super.onUpdate(timeMs);
        // Example: a timeMs of 60 or 90 refreshes, while 61 does not.
        if ((timeMs % 30) == 0) {
            refreshActivityType();
        }
    }

    @Override
    public void onReset() {
        super.onReset();
        listener.detach();
    }

    @Override
    public void onCfgChanged(@NonNull ProfileSettingKey key) {
        // Other keys are ignored.
        switch (key) {
            case PROFILE_ID:
            case WORKOUT_TYPE:
                Log2.verbose(NAME, "onCfgChanged", key);
                refreshActivityType();
                break;
        }
    }

    private void refreshActivityType() {
        StdCfgManager cfg = StdCfgManager.getInstance();

        SportMode activityType = null;

        final int workoutType = cfg.getWorkoutType(null, null);

        // While the listener reports started, RUNNING is chosen whatever the workout type.
        // Otherwise bike types map to CYCLING and run types to RUNNING, with bike checked first.
        if (connected) {
            activityType = SportMode.RUNNING;
        } else if (CruxWorkoutType.isBike(workoutType)) {
            activityType = SportMode.CYCLING;
        } else if (CruxWorkoutType.isRun(workoutType)) {
            activityType = SportMode.RUNNING;
        }

        if (activityType != null) {
            // The availability result only sets the log level and message.
            final boolean result = activityControl.isAvailable(activityType);
            Log2.verboseOrError(NAME, result, "refreshActivityType sendSetActivityType", LogFormat.okOrFailed(result), activityType, workoutType);
        } else {
            Log2.warn(NAME, "refreshActivityType no activity type for", workoutType);
        }

    }

    // StdValueFactory

    @Nullable
    @Override
    public DataResults create(@NonNull CruxDefn defn) {
        // Serves no data types; this processor only reacts to configuration and listener events.
        return null;
    }

    // BaseProcessor

    @NonNull
    @Override
    protected String getName2() {
        return NAME;
    }

    /**
     * Separate from BaseProcessor's private connected flag; only the listener below changes it.
     */
    private boolean connected = false;

    @NonNull
    private RunCalibrationProcessor.CalibrationBroadcaster listener = new RunCalibrationProcessor.CalibrationBroadcaster() {
        @Override
        public void onStarted(int batteryLevel) {
            connected = true;
            refreshActivityType();
        }

        @Override
        public void onStopped(int sensorId, @NonNull AsyncOperation.OperationResult operationResult) {
            connected = false;
            refreshActivityType();
        }
    };

}
