/*
 * Listens to a WorkoutControl and turns each workout-info change that carries a command into a
 * broadcast intent holding the sensor id, the info's time and the command. The nested
 * StdFEStateReceiver sends that intent and, when registered, parses it back and passes complete
 * events to onSessionEvent, which a subclass overrides. getLastState reads the control's current
 * info directly rather than caching it.
 */
package app.sensor.processor;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.machine.WorkoutControl;
import app.device.machine.WorkoutControl.WorkoutCommand;
import app.device.machine.WorkoutControl.WorkoutInfo;
import app.device.machine.WorkoutControl.WorkoutListener;
import app.fit.session.DataResults;
import app.log.PrefixLogger;
import broadcast.BroadcastSender;

import com.ralrevio.crux.track.CruxDefn;

public class StdFEStateProcessor extends BaseProcessor {

    private final static String NAME = "StdFEStateProcessor";

    @NonNull
    private final static PrefixLogger LOG = new PrefixLogger(NAME);

    @NonNull
    private final WorkoutControl feSensor;

    public StdFEStateProcessor(@NonNull ProcessorHost host, @NonNull WorkoutControl feSensor) {
        super(host);
        this.feSensor = feSensor;
        // listener is a field initialized before this body runs, so a non-null listener is
        // registered.
        this.feSensor.addListener(listener);
    }

    @Nullable
    public WorkoutInfo getLastState() {
        return feSensor.getWorkoutInfo();
    }

    @NonNull
    @Override
    protected String getName2() {
        return NAME;
    }

    @Nullable
    @Override
    public DataResults create(@NonNull CruxDefn defn) {
        return null;
    }

    // WorkoutListener

    @NonNull
    private WorkoutListener listener = new WorkoutListener() {

        @Override
        public void onWorkoutInfoChanged(@NonNull WorkoutInfo workoutInfo) {
            LOG.info("<< API onFEStateData", workoutInfo);

            WorkoutCommand workoutCommand = workoutInfo.getCommand();
            // Info changes without a command are only logged.
            if (workoutCommand != null) {
                LOG.error("<< onFEStateData event", workoutCommand);
                StdFEStateReceiver.sendSessionEvent(getContext(), getSensorId(), workoutInfo.getTimeMs(), workoutCommand);
            }

        }
    };

    public static class StdFEStateReceiver extends BroadcastSender {

        private static final String PACKAGE_PREFIX = "com.ralrevio.support.stdprocessors.StdFEStateProcessor.";

        /**
         * The same action string is used by the sender and by the filter, so the two must match.
         */
        private static final String ACTION_SESSION_EVENT = PACKAGE_PREFIX + "SESSION_EVENT";

        private static void sendSessionEvent(@NonNull Context context, int sensorId, long timeMs, @NonNull WorkoutControl.WorkoutCommand event) {
            Intent intent = new Intent(ACTION_SESSION_EVENT);
            intent.putExtra("sensorId", sensorId);
            intent.putExtra("timeMs", timeMs);
            // The command is read back with getSerializableExtra and cast to WorkoutCommand.
            intent.putExtra("event", event);
            sendIntent(context, intent);
        }

        @Override
        protected void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            if (action.equals(ACTION_SESSION_EVENT)) {
                // The -1 defaults mark a missing extra. An intent with either value at -1 or
                // without a command is dropped, so a real time or sensor id of -1 is dropped too.
                long timeMs = intent.getLongExtra("timeMs", -1);
                int sensorId = intent.getIntExtra("sensorId", -1);
                WorkoutCommand event = (WorkoutCommand) intent.getSerializableExtra("event");

                if ((sensorId != -1) && (timeMs != -1) && (event != null)) {
                    onSessionEvent(sensorId, timeMs, event);
                }
            }
        }

        @Override
        protected void configureFilter(@NonNull IntentFilter intentFilter) {
            intentFilter.addAction(ACTION_SESSION_EVENT);
        }

        /**
         * Empty by default; a subclass overrides it to act on each complete event.
         */
        protected void onSessionEvent(int sensorId, long timeMs, @NonNull WorkoutCommand event) {}

    }

}
