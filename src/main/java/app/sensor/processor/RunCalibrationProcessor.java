/*
 * Connects one AsyncOperation calibrator to the app. It adds a listener on construction and
 * removes it in onReset, and it exposes the running state, a result check and cancel. Each
 * listener callback logs with the sensor id, and four of them hand off to CalibrationBroadcaster.
 * That class turns sample, settings-read, cancel and result events into PROGRESS, SENT, STARTED
 * and STOPPED intents. Its receive side reads those intents back, drops malformed PROGRESS and
 * STOPPED ones, and calls overridable hooks, while create answers every data key as not sourced.
 */
package app.sensor.processor;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.track.CruxDefn;

import app.device.api.AsyncOperation;
import app.device.api.ActivityControl;
import app.device.api.SpeedProvider;
import broadcast.BroadcastSender;
import app.fit.session.DataResults;
import app.log.Log2;
import app.units.Speed;

public class RunCalibrationProcessor extends BaseProcessor {
    @NonNull
    private static final String TAG = "StdRunCalibrationProcessor";
    @NonNull
    private final AsyncOperation calibrator;

    public RunCalibrationProcessor(@NonNull ProcessorHost host, @NonNull AsyncOperation calibrator) {
        super(host);
        this.calibrator = calibrator;
        // calibrationListener is a field initializer, so it is already set at this point even
        // though it is declared below. Java runs field initializers before the constructor body.
        calibrator.addListener(calibrationListener);
    }

    @NonNull
    @Override
    protected String getName2() {
        return TAG;
    }

    /**
     * The calibration listener added in the constructor is removed here, as a reset releases this
     * processor.
     */
    @Override
    public void onReset() {
        super.onReset();
        calibrator.removeListener(calibrationListener);
    }

    public boolean isCalibrating() {
        return calibrator.isRunning();
    }

    /**
     * Starts nothing. It reports whether the stored state is SUCCESS, taken from the last
     * operation when provider is null and otherwise from the state held for that provider. Any
     * other result, including null, gives false.
     */
    public boolean calibrate(@Nullable SpeedProvider provider) {
        AsyncOperation.OperationResult result = (provider == null) ?
                calibrator.getLastState() :
                calibrator.stateFor(provider);
        return result == AsyncOperation.OperationResult.SUCCESS;
    }

    public void stopCalibration() {
        calibrator.cancel();
    }

    @Override
    public DataResults create(@NonNull CruxDefn key) {
        // Unlike the other processors here, which return null, this one gives a not-sourced result
        // for every key.
        return DataResults.createNotSourced(key);
    }

    @NonNull
    private final AsyncOperation.OperationListener calibrationListener = new AsyncOperation.OperationListener() {
        @Override
        public void onFinished(boolean success, @Nullable ActivityControl.SensorData sensor2) {
            Log2.info(TAG, "onGetCalibration(" + getSensorId() + ")", sensor2);
        }

        @Override
        public void onSettingsRead(@NonNull ActivityControl.SensorData sensor2) {
            Log2.info(TAG, "onCalibrationSent(" + getSensorId() + ")", sensor2);
            CalibrationBroadcaster.broadcastSent(getContext(), getSensorId());
        }

        @Override
        public void onSamples(int confidence, Speed reference, Speed sensor, Speed calibrated) {
            Log2.info(TAG, "onCalibrationProgress(" + getSensorId() + ")", confidence, reference, sensor, calibrated);
            CalibrationBroadcaster.broadcastProgress(getContext(), getSensorId(), confidence, reference, sensor, calibrated);
        }

        @Override
        public void onStarted(boolean reset) {
            Log2.info(TAG, "onResetCalibration(" + getSensorId() + ")", reset);
        }

        // onCancelled sends the STARTED action, so receivers see it through onStarted.
        @Override
        public void onCancelled() {
            Log2.debug(TAG, "onCalibrationStarted(" + getSensorId() + ")");
            CalibrationBroadcaster.broadcastStarted(getContext(), getSensorId());
        }

        @Override
        public void onResult(@NonNull AsyncOperation.OperationResult result) {
            Log2.info(TAG, "onCalibrationStopped(" + getSensorId() + ")", result);
            CalibrationBroadcaster.broadcastStopped(getContext(), getSensorId(), result);
        }
    };

    public static class CalibrationBroadcaster extends BroadcastSender {
        private static final String ACTION_PREFIX = TAG + ".";
        private static final String ACTION_STARTED = ACTION_PREFIX + "STARTED";
        private static final String ACTION_PROGRESS = ACTION_PREFIX + "PROGRESS";
        private static final String ACTION_SENT = ACTION_PREFIX + "SENT";
        private static final String ACTION_STOPPED = ACTION_PREFIX + "STOPPED";

        /**
         * Each speed extra is added only when present, under its Mps key through getValue. The
         * receiver's -1 default then turns an absent extra back into null.
         */
        private static void broadcastProgress(@NonNull Context context, int sensorId, int confidence, @Nullable Speed reference, @Nullable Speed sensor, @Nullable Speed calibrated) {
            Intent intent = new Intent(ACTION_PROGRESS);
            intent.putExtra("sensorId", sensorId);
            intent.putExtra("progress", confidence);

            if (reference != null) {
                intent.putExtra("referenceSpeedMps", reference.getValue());
            }

            if (sensor != null) {
                intent.putExtra("currentSpeedMps", sensor.getValue());
            }

            if (calibrated != null) {
                intent.putExtra("calibratedSpeedMps", calibrated.getValue());
            }

            sendIntent(context, intent);
        }

        private static void broadcastSent(@NonNull Context context, int sensorId) {
            // STARTED and SENT carry only the sensor id, which sendWithInts writes and
            // readInts(intent)[0] reads back.
            sendWithInts(context, ACTION_SENT, sensorId);
        }

        private static void broadcastStarted(@NonNull Context context, int sensorId) {
            sendWithInts(context, ACTION_STARTED, sensorId);
        }

        private static void broadcastStopped(@NonNull Context context, int sensorId, @NonNull AsyncOperation.OperationResult result) {
            Intent intent = new Intent(ACTION_STOPPED);
            intent.putExtra("sensorId", sensorId);
            // The result travels as a Serializable extra and is cast back to OperationResult when
            // received.
            intent.putExtra("result", result);
            sendIntent(context, intent);
        }

        @Override
        protected final void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            // This method and configureFilter are final, so subclasses can react only through the
            // four public hooks. Actions outside the four are ignored.
            switch (action) {
                case ACTION_STARTED:
                    onStarted(readInts(intent)[0]);
                    break;
                case ACTION_PROGRESS:
                    int sensorId = intent.getIntExtra("sensorId", -1);
                    int progress = intent.getIntExtra("progress", -1);
                    // -1 marks a missing speed extra
                    double referenceMps = intent.getDoubleExtra("referenceSpeedMps", -1);
                    double sensorMps = intent.getDoubleExtra("currentSpeedMps", -1);
                    double calibratedMps = intent.getDoubleExtra("calibratedSpeedMps", -1);
                    // A PROGRESS intent without sensorId or progress is logged and dropped, so
                    // onProgress always receives both.
                    if (sensorId == -1 || progress == -1) {
                        Log2.error(TAG, "onReceive intent listener PROGRESS value(s) are invalid for sensorId " + sensorId, progress, referenceMps, sensorMps, calibratedMps);
                        break;
                    } else {
                        // Each -1 speed becomes null. For example, referenceMps 3.2 with no
                        // currentSpeedMps extra gives a 3.2 m/s reference and a null sensor speed.
                        onProgress(sensorId, progress, referenceMps == -1 ? null : Speed.fromMps(referenceMps), sensorMps == -1 ? null : Speed.fromMps(sensorMps), calibratedMps == -1 ? null : Speed.fromMps(calibratedMps));
                    }
                    break;
                case ACTION_SENT:
                    onSent(readInts(intent)[0]);
                    break;
                case ACTION_STOPPED:
                    // This reuses the sensorId declared in the PROGRESS case. Switch cases share
                    // one scope, so it is reassigned here rather than declared again.
                    sensorId = intent.getIntExtra("sensorId", -1);
                    AsyncOperation.OperationResult result = (AsyncOperation.OperationResult) intent.getSerializableExtra("result");
                    // A missing sensor id or result is logged and dropped, so onStopped never
                    // receives a null result.
                    if (sensorId == -1 || result == null) {
                        Log2.error(TAG, "onReceive intent listener STOPPED value(s) are invalid for sensorId " + sensorId, result);
                        break;
                    } else {
                        onStopped(sensorId, result);
                    }
                    break;
            }
        }

        @Override
        protected final void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(ACTION_STARTED);
            filter.addAction(ACTION_PROGRESS);
            filter.addAction(ACTION_SENT);
            filter.addAction(ACTION_STOPPED);
        }

        public void onStarted(int sensorId) {
        }

        public void onProgress(int sensorId, int progress, @Nullable Speed reference, @Nullable Speed sensor, @Nullable Speed calibrated) {
        }

        public void onSent(int sensorId) {
        }

        public void onStopped(int sensorId, @NonNull AsyncOperation.OperationResult result) {
        }
    }
}
