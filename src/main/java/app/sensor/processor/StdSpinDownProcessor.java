/*
 * Drives a trainer spin-down calibration as a small state machine. startSpinDown asks the trainer
 * to begin, trainer callbacks move the state through SPINUP and SPINDN to COMPLETE or FAILED, and
 * onUpdate watches the bike speed to detect the target speed and a timeout. Each of these
 * transitions is also broadcast through SpinDownReceiver, whose subclasses can listen for started,
 * speed reached, complete and failed events for a sensor id. The state, start time, result and
 * failure are plain fields read by the getters; the trainer callbacks are marked to run on the
 * main thread.
 */
package app.sensor.processor;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.receiver.ReceiverController;
import app.log.PrefixLogger;
import app.units.Speed;
import app.units.TimeInstant;
import broadcast.BroadcastSender;
import app.fit.session.DataResults;
import app.device.api.Trainer;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.managers.StdApp;

public class StdSpinDownProcessor extends BaseProcessor {

    @NonNull
    private static final String TAG = "StdSpinDownProcessor";

    @NonNull
    private static final PrefixLogger log = new PrefixLogger(TAG);

    @NonNull
    private static final CruxDefn speedDefn = CruxDefn.instant(CruxDataType.SPEED_BIKE);

    @NonNull
    private final Trainer sensor;

    // state

    @NonNull
    private SpinDownState state = SpinDownState.READY;

    @Nullable
    private Trainer.TrainerSnapshot result;

    /**
     * Start of the current timing window. It is reset whenever a phase begins or the speed is
     * still above the limit, and onUpdate compares it with the timeout.
     */
    @Nullable
    private TimeInstant spindownStartTime;

    @Nullable
    private Trainer.TrainerError failure;

    public StdSpinDownProcessor(@NonNull ProcessorHost host, @NonNull Trainer sensor) {
        super(host);
        this.sensor = sensor;
        // Field initializers run before the constructor body whatever their position in the class,
        // so listener is already non-null here.
        sensor.addListener(listener);
    }

    @NonNull
    private final Trainer.TrainerSnapshotListener listener = new Trainer.TrainerSnapshotListener() {

        @Override
        @MainThread
        public void onSnapshot(@NonNull Trainer.TrainerSnapshot result) {
            // A snapshot is only accepted while a spin-down is active; snapshots arriving at any
            // other time are logged and dropped.
            if (state.isActive()) {
                log.verbose("<< SpinDown onSpindownComplete", result, "in", state);
                StdSpinDownProcessor.this.result = result;
                StdSpinDownProcessor.this.state = SpinDownState.COMPLETE;
                SpinDownReceiver.sendComplete(getContext(), getSensorId(), result);
            } else {
                log.warn("<< SpinDown onSpindownComplete", result, "unexpected in", state);
            }
        }

        @Override
        @MainThread
        public void onStarted() {
            log.info("<< SpinDown onSpindownStarted");
            // The trainer reporting a start moves the state to SPINUP whatever the current state,
            // and opens a new timing window.
            StdSpinDownProcessor.this.state = SpinDownState.SPINUP;
            StdSpinDownProcessor.this.spindownStartTime = TimeInstant.now();
            SpinDownReceiver.sendStarted(getContext(), getSensorId());
        }

        @Override
        @MainThread
        public void onSpindownStateChanged() {
            log.info("<< SpinDown onSpindownStateChanged");
            // Moves to SPINDN and restarts the timing window.
            StdSpinDownProcessor.this.state = SpinDownState.SPINDN;
            StdSpinDownProcessor.this.spindownStartTime = TimeInstant.now();
        }

        @Override
        @MainThread
        public void onError(@NonNull Trainer.TrainerError failure) {
            // Errors outside an active run are only logged and change no state.
            if (state.isActive()) {
                log.warn("<< SpinDown onSpindownFailed", failure, "in", state);
                state = SpinDownState.FAILED;
                spindownStartTime = null;
                StdSpinDownProcessor.this.failure = failure;
                SpinDownReceiver.sendFailed(getContext(), getSensorId());
            } else {
                log.warn("<< SpinDown onSpindownFailed", failure, "unexpected in", state);
            }
        }

    };

    //
    // BaseProcessor Impl
    //

    @NonNull
    @Override
    protected String getName2() {
        return TAG;
    }

    @Nullable
    @Override
    public DataResults create(@NonNull CruxDefn defn) {
        return null;
    }

    @Override // BaseProcessor
    public void onUpdate(long now) {
        super.onUpdate(now);
        if (state.isActive()) {

            // Guards against an active state with no start time by starting the window now.
            if (spindownStartTime == null) spindownStartTime = TimeInstant.now();

            // 540000 ms is nine minutes without the speed exceeding the limit. The run then fails
            // and no longer counts as active, so later polls skip this block.
            if (spindownStartTime.elapsedMillis() > 540000L) {
                // Spin down timed out
                log.error("onPoll timeout");
                state = SpinDownState.FAILED;
                SpinDownReceiver.sendFailed(getContext(), getSensorId());
            } else {
                // Reads the current bike speed through the app-wide resolver; when no fresh value
                // is returned, this poll does nothing further.
                final DataResults.TimedValue currentSpeedResult = StdApp.resolveDefn(speedDefn).asFresh(false);
                if (currentSpeedResult != null) {

                    final Speed spinSpeed = Speed.fromMps(currentSpeedResult.getValue());
                    final Speed trainerSpeed = sensor.getCurrentSpeed();
                    // The limit is the trainer's own reported speed, or 37 km/h when the trainer
                    // reports none. For example, with no trainer speed, a bike speed of 40 km/h is
                    // above the limit and 30 km/h is not.
                    final double spinMax = (trainerSpeed != null) ? trainerSpeed.kilometersPerHour() : 37;
                    final boolean isAboveSpinLimit = spinSpeed.kilometersPerHour() > spinMax;
                    if (isAboveSpinLimit) {

                        // Only the first poll above the limit during SPINUP switches to SPINDN and
                        // broadcasts speed reached; later polls in SPINDN just keep the window
                        // open.
                        if (state == SpinDownState.SPINUP) {
                            state = SpinDownState.SPINDN;
                            SpinDownReceiver.sendSpeedReached(getContext(), getSensorId());
                        }

                        // Still above the target speed, restart the timeout
                        log.verbose("onPoll still above speed", spinMax);
                        spindownStartTime = TimeInstant.now();
                    }
                }
            }
        }
    }

    /**
     * Only sends the stop command; the local state is left unchanged here.
     */
    public void stop() {
        sensor.sendStopSpinDown();
    }

    @Nullable
    public Trainer.TrainerError getFailure() {
        return failure;
    }

    @Nullable
    public Trainer.TrainerSnapshot getResult() {
        return result;
    }

    @NonNull
    public SpinDownState getState() {
        return state;
    }

    @Nullable
    public Speed getSpeed() {
        return sensor.getCurrentSpeed();
    }

    public boolean isSpinning() {
        return state.isActive();
    }

    /**
     * Refused while a run is active. A successful send leaves the state as it is until the trainer
     * calls onStarted; a failed send moves straight to FAILED and broadcasts it.
     */
    public boolean startSpinDown() {
        if (state.isActive()) {
            log.error("startSpindown already in progress");
            return false;
        } else {
            final boolean success = sensor.sendStartSpinDown();
            if (success) {
                log.info("startSpindown sendStartSpinDown OK");
            } else {
                log.error("startSpindown sendStartSpindown FAILED");
                state = SpinDownState.FAILED;
                SpinDownReceiver.sendFailed(getContext(), getSensorId());
            }
            return success;
        }
    }

    /**
     * Only the state returns to READY; the last result and failure stay readable through their
     * getters.
     */
    public void reset() {
        log.info("stopSpinDown");
        state = SpinDownState.READY;
    }

    /**
     * Broadcast channel for spin-down progress. The private static send helpers are called from
     * the processor, and receivers subclass this and override the protected hooks, which
     * onIntentReceived calls after decoding each action.
     */
    public static class SpinDownReceiver extends BroadcastSender {

        /**
         * Each action is the tag followed by a dot and the event name.
         */
        private static final String PREFIX = TAG + '.';

        private static final String STARTED_ACTION = PREFIX + "STARTED";

        private static final String COMPLETE_ACTION = PREFIX + "COMPLETE";

        private static final String FAILED_ACTION = PREFIX + "FAILED";

        private static final String SPEED_REACHED_ACTION = PREFIX + "SPEED_REACHED";

        /**
         * The sensor id travels through sendWithInts and is read back with
         * ReceiverController.readInts(intent)[0] in onIntentReceived; both sides must keep that
         * pairing.
         */
        private static void sendStarted(@NonNull Context context, int sensorId) {
            sendWithInts(context, STARTED_ACTION, sensorId);
        }

        /**
         * Completion carries the snapshot as named extras instead, and the receiver reads them
         * back under the same keys.
         */
        private static void sendComplete(@NonNull Context context, int sensorId, @NonNull Trainer.TrainerSnapshot result) {
            final Intent intent = new Intent(COMPLETE_ACTION);
            intent.putExtra("sensorId", sensorId);
            intent.putExtra("version", result.getFirmwareVersion());
            intent.putExtra("offset", result.getOffset());
            intent.putExtra("temp", result.getTemperature());
            intent.putExtra("time", result.getSpindownTime());
            intent.putExtra("serial", result.getSerialNumber());
            sendIntent(context, intent);
        }

        private static void sendFailed(@NonNull Context context, int sensorId) {
            sendWithInts(context, FAILED_ACTION, sensorId);
        }

        private static void sendSpeedReached(@NonNull Context context, int sensorId) {
            sendWithInts(context, SPEED_REACHED_ACTION, sensorId);
        }

        protected void onStarted(int sensorId) {
            // override to use
        }

        protected void onComplete(int sensorId, @NonNull Trainer.TrainerSnapshot result) {
            // override to use
        }

        protected void onFailed(int sensorId) {
            // override to use
        }

        protected void onSpeedReached(int sensorId) {
            // override to use
        }

        @Override
        protected final void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            switch (action) {
                case STARTED_ACTION:
                    onStarted(ReceiverController.readInts(intent)[0]);
                    break;
                case COMPLETE_ACTION: {
                    final int sensorId = intent.getIntExtra("sensorId", 0);
                    // The rebuilt snapshot reads each extra from the intent when its getter is
                    // called, using 0 for missing numbers and null for missing strings.
                    onComplete(sensorId, new Trainer.TrainerSnapshot() {
                        @Override
                        public float getSpindownTime() {
                            return intent.getFloatExtra("time", 0);
                        }

                        @Override
                        public float getTemperature() {
                            return intent.getFloatExtra("temp", 0);
                        }

                        @Override
                        public int getOffset() {
                            return intent.getIntExtra("offset", 0);
                        }

                        @Override
                        public String getFirmwareVersion() {
                            return intent.getStringExtra("version");
                        }

                        @Override
                        public String getSerialNumber() {
                            return intent.getStringExtra("serial");
                        }
                    });
                    break;
                }
                case FAILED_ACTION:
                    onFailed(ReceiverController.readInts(intent)[0]);
                    break;
                case SPEED_REACHED_ACTION:
                    onSpeedReached(ReceiverController.readInts(intent)[0]);
                    break;
            }
        }

        /**
         * Registers the same four actions handled in onIntentReceived; a new action must be added
         * in both places.
         */
        @Override
        protected final void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(STARTED_ACTION);
            filter.addAction(COMPLETE_ACTION);
            filter.addAction(FAILED_ACTION);
            filter.addAction(SPEED_REACHED_ACTION);
        }

    }

    public enum SpinDownState {
        COMPLETE, FAILED, READY, SPINDN, SPINUP;

        /**
         * SPINUP and SPINDN are the running phases; READY, COMPLETE and FAILED all allow a new
         * start.
         */
        public boolean isActive() {
            return this == SPINDN || this == SPINUP;
        }
    }

}
