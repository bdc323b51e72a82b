/*
 * Bridges an ErgTrainer to the rest of the app through broadcast intents. The constructor
 * registers a listener on the trainer. Each trainer callback (two snapshot kinds, state changes, a
 * factor value and errors) is re-sent as a broadcast tagged with this processor's sensor id. The
 * nested receiver class builds those broadcasts and also decodes received ones back into typed
 * hooks that subclasses override. Public methods let callers start a run with the brake on or off
 * and read the trainer's state and values. No data types are sourced.
 */
package app.sensor.processor;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.api.ErgTrainer;
import app.fit.session.DataResults;
import app.log.Log2;
import app.units.Speed;
import app.units.TimePeriod;
import broadcast.BroadcastSender;

import com.ralrevio.crux.track.CruxDefn;

/**
 * Exposes {@link ErgTrainer} to the rest of the app.
 */
public class SpinDownAdvancedProcessor extends BaseProcessor {
    static private final String TAG = "StdSpinDownAdvancedProcessor";
    /**
     * Sent as the brake percentage on every brake-on completion broadcast. The trainer's snapshot
     * does not supply this value.
     */
    private static final double DEFAULT_BRAKE_ON_PERCENTAGE = 30;

    public SpinDownAdvancedProcessor(@NonNull ProcessorHost processorHost,
                                     @NonNull ErgTrainer spinDownController) {
        super(processorHost);
        this.spinDownController = spinDownController;
        // Field initialisers run after super() and before the rest of the constructor body, so the
        // listener declared further down is already non-null here. Callbacks can start arriving as
        // soon as this line runs.
        this.spinDownController.addListener(listener);
    }

    /**
     * Serves as both sender and receiver for these broadcasts. The static send methods are
     * private, so only the enclosing processor emits them. Subclasses override the empty on-hooks
     * to receive decoded events.
     */
    public static class SpinDownAdvancedReceiver extends BroadcastSender {
        /**
         * Action names are prefixed with the processor tag, keeping them distinct from actions
         * that use other prefixes.
         */
        private static final String ACTION_PREFIX = TAG + ".";

        private static final String ACTION_BRAKE_ON_COMPLETE = ACTION_PREFIX + "BRAKE_ON_SPIN_DOWN_COMPLETE";
        private static final String ACTION_BRAKE_OFF_COMPLETE = ACTION_PREFIX + "BRAKE_OFF_SPIN_DOWN_COMPLETE";
        private static final String ACTION_BRAKE_FACTOR = ACTION_PREFIX + "BRAKE_FACTOR_CALCULATED";
        private static final String ACTION_STATE_CHANGED = ACTION_PREFIX + "STATE_CHANGED";
        private static final String ACTION_FAILED = ACTION_PREFIX + "FAILED";

        /**
         * Brake-on and brake-off completions carry identical extras and differ only in action. The
         * receiver therefore decodes both with the same snapshot adapter shape.
         */
        private static void sendBrakeOnComplete(@NonNull Context context,
                                                int sensorId,
                                                @NonNull ErgTrainer.ErgTrainerSnapshot snapshot,
                                                double brakeOnPercentage) {
            Intent intent = new Intent(ACTION_BRAKE_ON_COMPLETE);
            intent.putExtra("sensorId", sensorId);
            intent.putExtra("version", snapshot.getFirmwareVersion());
            intent.putExtra("offset", snapshot.getOffset());
            intent.putExtra("temp", snapshot.getTemperature());
            intent.putExtra("time", snapshot.getSpindownTime());
            intent.putExtra("serial", snapshot.getSerialNumber());
            intent.putExtra("brakeOnPercent", brakeOnPercentage);
            sendIntent(context, intent);
        }

        private static void sendBrakeOffComplete(@NonNull Context context,
                                                 int sensorId,
                                                 @NonNull ErgTrainer.ErgTrainerSnapshot snapshot,
                                                 double brakeOnPercentage) {
            Intent intent = new Intent(ACTION_BRAKE_OFF_COMPLETE);
            intent.putExtra("sensorId", sensorId);
            intent.putExtra("version", snapshot.getFirmwareVersion());
            intent.putExtra("offset", snapshot.getOffset());
            intent.putExtra("temp", snapshot.getTemperature());
            intent.putExtra("time", snapshot.getSpindownTime());
            intent.putExtra("serial", snapshot.getSerialNumber());
            intent.putExtra("brakeOnPercent", brakeOnPercentage);
            sendIntent(context, intent);
        }

        private static void sendBrakeFactor(@NonNull Context context,
                                            int sensorId,
                                            double brakeFactor) {
            // The factor is carried unchanged as a double, and the receiver reads it back with 0
            // as the default.
            Intent intent = new Intent(ACTION_BRAKE_FACTOR);
            intent.putExtra("sensorId", sensorId);
            intent.putExtra("brakeFactor", brakeFactor);
            sendIntent(context, intent);
        }

        /**
         * Enums travel as ordinals and are rebuilt with values()[ordinal] on receipt. Sender and
         * receiver must therefore agree on the enum's constant order.
         */
        private static void sendStateChanged(@NonNull Context context,
                                             int sensorId,
                                             @NonNull ErgTrainer.TrainerState state) {
            Intent intent = new Intent(ACTION_STATE_CHANGED);
            intent.putExtra("sensorId", sensorId);
            intent.putExtra("state", state.ordinal());
            sendIntent(context, intent);
        }

        private static void sendFailed(@NonNull Context context,
                                       int sensorId,
                                       @NonNull ErgTrainer.ErgTrainerError error) {
            Intent intent = new Intent(ACTION_FAILED);
            intent.putExtra("sensorId", sensorId);
            intent.putExtra("error", error.ordinal());
            sendIntent(context, intent);
        }

        /**
         * The hooks do nothing by default. A subclass overrides only the events it needs.
         */
        protected void onBrakeOnComplete(int sensorId,
                                       @NonNull ErgTrainer.ErgTrainerSnapshot snapshot,
                                       double brakeOnPercent) {
        }

        protected void onBrakeOffComplete(int sensorId,
                                         @NonNull ErgTrainer.ErgTrainerSnapshot snapshot,
                                         double brakeOnPercent) {
        }

        protected void onBrakeFactorCalculated(int sensorId,
                                               double brakeFactor) {
        }

        protected void onStateChanged(int sensorId,
                                      @NonNull ErgTrainer.TrainerState state) {
        }

        protected void onFailed(int sensorId,
                                @NonNull ErgTrainer.ErgTrainerError error) {
        }

        /**
         * This method is final so every subclass receives already-decoded values. Each action
         * reads its extras back with the keys its send method wrote. A missing number falls back
         * to 0, and a missing string to null.
         */
        @Override
        protected final void onIntentReceived(@NonNull String action, @NonNull final Intent intent) {

            switch (action) {

                case ACTION_BRAKE_ON_COMPLETE:
                    onBrakeOnComplete(intent.getIntExtra("sensorId", 0),
                            new ErgTrainer.ErgTrainerSnapshot() {

                                @Override
                                public float getTemperature() {
                                    return intent.getFloatExtra("temp", 0);
                                }
                                @Override
                                public int getOffset() {
                                    return intent.getIntExtra("offset", 0);
                                }
                                @Override
                                public float getSpindownTime() {
                                    return intent.getFloatExtra("time", 0);
                                }
                                @Override
                                @Nullable
                                public String getSerialNumber() {
                                    return intent.getStringExtra("serial");
                                }
                                @Override
                                @Nullable
                                public String getFirmwareVersion() {
                                    return intent.getStringExtra("version");
                                }
                            },
                            intent.getDoubleExtra("brakeOnPercent", 0));
                    break;

                case ACTION_BRAKE_OFF_COMPLETE:
                    onBrakeOffComplete(intent.getIntExtra("sensorId", 0),
                            new ErgTrainer.ErgTrainerSnapshot() {

                                @Override
                                public float getTemperature() {
                                    return intent.getFloatExtra("temp", 0);
                                }

                                @Override
                                public int getOffset() {
                                    return intent.getIntExtra("offset", 0);
                                }

                                @Override
                                public float getSpindownTime() {
                                    return intent.getFloatExtra("time", 0);
                                }

                                @Override
                                @Nullable
                                public String getSerialNumber() {
                                    return intent.getStringExtra("serial");
                                }

                                @Override
                                @Nullable
                                public String getFirmwareVersion() {
                                    return intent.getStringExtra("version");
                                }
                            },
                            intent.getDoubleExtra("brakeOnPercent", 0));
                    break;


                case ACTION_BRAKE_FACTOR:
                    onBrakeFactorCalculated(intent.getIntExtra("sensorId", 0), intent.getDoubleExtra("brakeFactor", 0));
                    break;

                case ACTION_STATE_CHANGED:
                    onStateChanged(intent.getIntExtra("sensorId", 0),
                            ErgTrainer.TrainerState.values()[intent.getIntExtra("state", 0)]);
                    break;

                case ACTION_FAILED:
                    onFailed(intent.getIntExtra("sensorId", 0),
                            ErgTrainer.ErgTrainerError.values()[intent.getIntExtra("error", 0)]);
                    break;
            }
        }

        /**
         * Lists the same five actions the switch handles. An action added to the switch but not
         * here is never delivered.
         */
        @Override
        protected final void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(ACTION_BRAKE_ON_COMPLETE);
            filter.addAction(ACTION_BRAKE_OFF_COMPLETE);
            filter.addAction(ACTION_BRAKE_FACTOR);
            filter.addAction(ACTION_STATE_CHANGED);
            filter.addAction(ACTION_FAILED);
        }
    }


    /**
     * The trainer is given at construction. Every public method and the listener's registration go
     * through it.
     */
    @NonNull
    private final ErgTrainer spinDownController;

    public void stopSpinDown() {
        spinDownController.isConnected9();
    }

    /**
     * Pass-through getters that ask the trainer on every call. Each may return null.
     */
    @Nullable
    public Speed getCurrentBikeSpeed() {
        return spinDownController.getTargetSpeed();
    }

    @Nullable
    public ErgTrainer.TrainerState getSpinDownState() {
        return spinDownController.getState();
    }

    @Nullable
    public TimePeriod getLastReading() {
        return spinDownController.getAngle();
    }

    /**
     * A start is allowed only when the trainer reports READY or reports no state. Any other state
     * is treated as a run in progress and returns false without calling the trainer.
     */
    public boolean startSpinDown(boolean isBrakeOn) {
        ErgTrainer.TrainerState trainerState = getSpinDownState();
        boolean isStartValid = trainerState == null ||
                trainerState == ErgTrainer.TrainerState.READY;
        if (!isStartValid) {
            Log2.e(TAG, "startSpinDown already in progress");
            return false;
        }

        // The flag selects brake on or off for the run. The returned boolean decides whether a
        // failure broadcast follows.
        boolean success = spinDownController.setBrake(isBrakeOn);

        if (success) {
            Log2.i(TAG, "startSpinDown OK");
        } else {
            Log2.e(TAG, "startSpinDown FAILED");
            // A rejected start is reported through the same FAILED broadcast as trainer errors,
            // using ABORTED, so receivers handle one failure path.
            SpinDownAdvancedReceiver.sendFailed(getContext(), getSensorId(), ErgTrainer.ErgTrainerError.ABORTED);
        }
        return success;
    }


    //-------------------------------------------------------------------------
    // StdProcessor Overrides
    //-------------------------------------------------------------------------

    @Override
    public DataResults create(@NonNull CruxDefn cruxDefn) {
        // This processor sources no data types
        return DataResults.createNotSourced(cruxDefn);
    }

    @Override
    protected @NonNull
    String getName2() {
        return TAG;
    }


    //-------------------------------------------------------------------------
    // ErgTrainer.ErgTrainerListener
    //-------------------------------------------------------------------------

    @NonNull
    private final ErgTrainer.ErgTrainerListener listener =
            new ErgTrainer.ErgTrainerListener() {

                // The first snapshot callback is forwarded as a brake-on completion with the
                // default percentage. The update callback below is forwarded as a brake-off
                // completion with 0.
                @Override
                public void onSnapshot(@NonNull ErgTrainer.ErgTrainerSnapshot reading) {
                    Log2.v(TAG, "<< SpinDownAdvanced onBrakeOnSpindownComplete", reading);
                    double brakeFriction = DEFAULT_BRAKE_ON_PERCENTAGE;
                    SpinDownAdvancedReceiver.sendBrakeOnComplete(getContext(), getSensorId(), reading, brakeFriction);
                }

                @Override
                public void onSnapshotUpdate(@NonNull ErgTrainer.ErgTrainerSnapshot reading) {
                    Log2.v(TAG, "<< SpinDownAdvanced onBrakeOffSpindownComplete", reading);
                    double brakeFriction = 0; // brake is off
                    SpinDownAdvancedReceiver.sendBrakeOffComplete(getContext(), getSensorId(), reading, brakeFriction);
                }

                // State changes are broadcast as they arrive. startSpinDown does not rely on them;
                // it reads the trainer's state directly.
                @Override
                public void onState(@NonNull ErgTrainer.TrainerState state) {
                    Log2.v(TAG, "<< SpinDownAdvanced onSpinDownStateChanged", state);
                    SpinDownAdvancedReceiver.sendStateChanged(getContext(), getSensorId(), state);
                }

                // The value is broadcast as the brake factor without scaling.
                @Override
                public void onStrength(double brakeFactor) {
                    Log2.v(TAG, "<< SpinDownAdvanced onBrakeFactorCalculated", brakeFactor);
                    SpinDownAdvancedReceiver.sendBrakeFactor(getContext(), getSensorId(), brakeFactor);
                }

                // Trainer errors reach receivers through the same FAILED action that startSpinDown
                // uses for a rejected start.
                @Override
                public void onError(@NonNull ErgTrainer.ErgTrainerError error) {
                    Log2.v(TAG, "<< SpinDownAdvanced onSpindownFailed", error);
                    SpinDownAdvancedReceiver.sendFailed(getContext(), getSensorId(), error);
                }
            };
}
