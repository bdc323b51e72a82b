/*
 * Runs one manual zero calibration at a time through READY, IN_PROGRESS, FAILED and COMPLETE, and
 * broadcasts started, failed and complete. startManualZero checks only that the ValueSource is
 * available before entering IN_PROGRESS and stamping the start time. The listener registered in
 * the constructor then ends the run with the snapshot or with FAILED, and onUpdate fails a run
 * still in progress after one minute. The nested receiver packs the sensor id and snapshot values
 * as ints and hands received actions to empty hooks for subclasses. create returns null, so this
 * processor produces no data values.
 */
package app.sensor.processor;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.api.ValueSource;
import app.device.api.ValueSource.ValueListener;
import app.device.api.ValueSource.ValueSnapshot;
import app.fit.session.DataResults;
import app.receiver.ReceiverController;
import app.log.LogFormat;
import app.log.PrefixLogger;
import app.units.TimeInstant;
import broadcast.BroadcastSender;
import hardware.connector.DeviceConstants;

import com.ralrevio.crux.track.CruxDefn;

public class ManualZeroProcessor extends BaseProcessor {

    private static final String TAG = "StdManualZeroProcessor";
    private static final PrefixLogger LOG = new PrefixLogger(TAG);

    public enum ManualZeroState {
        READY,
        IN_PROGRESS,
        FAILED,
        COMPLETE
    }

    public interface ManualZeroHost extends SmoothedProcessor.ConnectableProcessorHost {

        @NonNull
        DeviceConstants.DeviceType getConnectorDeviceType();
    }

    @NonNull
    private final ValueSource calibrator;

    @NonNull
    private ManualZeroState state = ManualZeroState.READY;

    /**
     * Holds the last successful snapshot and is null until the first one arrives. A later failure
     * or stopManualZero does not clear it; only the next success replaces it.
     */
    @Nullable
    private ValueSnapshot calibrationResult;

    /**
     * Set at construction but only read while IN_PROGRESS, where startManualZero has reset it.
     */
    @NonNull
    private TimeInstant startTime = TimeInstant.now();

    public ManualZeroProcessor(@NonNull ManualZeroHost host, @NonNull ValueSource calibrator) {
        super(host);

        this.calibrator = calibrator;
        calibrator.addListener(calibrationListener);
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when the
     * constructor registers it.
     */
    @NonNull
    private final ValueListener calibrationListener = new ValueListener() {
        @Override
        public void onSnapshot(boolean sent, @Nullable ValueSnapshot snapshot) {
            LOG.infoOrError(sent, "<< ManualZeroCalibration onManualZeroCalibrationResult", LogFormat.okOrFailed(sent), snapshot);

            // The state is not checked here, so a result arriving after a timeout or after
            // stopManualZero still moves the state to COMPLETE or FAILED and broadcasts.
            if (sent && snapshot != null) {
                calibrationResult = snapshot;
                state = ManualZeroState.COMPLETE;
                ManualZeroReceiver.sendComplete(getContext(), getSensorId(), snapshot);
            } else {
                state = ManualZeroState.FAILED;
                ManualZeroReceiver.sendFailed(getContext(), getSensorId());
            }
        }
    };

    @Override
    public void onUpdate(long now) {
        super.onUpdate(now);

        // 1 * 60 * 1000 is 60,000 ms. Because the state leaves IN_PROGRESS, the timeout broadcast
        // goes out once per run.
        if ((state == ManualZeroState.IN_PROGRESS) && (startTime.elapsedMillis() > 1 * 60 * 1000)) {
            LOG.warn("onPoll manual zero timeout");
            state = ManualZeroState.FAILED;
            ManualZeroReceiver.sendFailed(getContext(), getSensorId());
        }
    }

    @Nullable
    public ValueSnapshot getCalibrationResult() {
        return calibrationResult;
    }

    @NonNull
    @Override
    protected ManualZeroHost getHost() {
        return (ManualZeroHost) super.getHost();
    }

    @NonNull
    public ManualZeroState getState() {
        return state;
    }

    public boolean isBikePowerSensor() {
        return getHost().getConnectorDeviceType() == DeviceConstants.DeviceType.BIKE_POWER;
    }

    /**
     * Returns false with no broadcast when a run is in progress; a new run may start from READY,
     * FAILED or COMPLETE. The returned flag is only the result of isAvailable.
     */
    public boolean startManualZero() {
        if (state == ManualZeroState.IN_PROGRESS) {
            LOG.verbose("startManualZero already in progress");
            return false;
        }

        LOG.info(">> ManualZeroCalibration sendStartManualZeroCalibration in startManualZero");
        boolean sent = calibrator.isAvailable();
        if (sent) {
            LOG.info("startManualZero sendStartManualZeroCalibration OK");
            state = ManualZeroState.IN_PROGRESS;
            startTime = TimeInstant.now();
            ManualZeroReceiver.sendStarted(getContext(), getSensorId());
        } else {
            LOG.error("startManualZero sendStartManualZeroCalibration FAILED");
            state = ManualZeroState.FAILED;
            ManualZeroReceiver.sendFailed(getContext(), getSensorId());
        }

        return sent;
    }

    /**
     * Only resets the state: no broadcast is sent and the last calibration result is kept.
     */
    public void stopManualZero() {
        LOG.info("stopManualZero");
        state = ManualZeroState.READY;
    }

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

    // ********************************************************************************************
    //
    // MANUAL_ZERO_BROADCAST_RECEIVER
    //
    // ********************************************************************************************

    public static class ManualZeroReceiver extends BroadcastSender {

        /**
         * All three action strings share this prefix, and configureFilter registers exactly these
         * three.
         */
        private static final String PREFIX = "StdManualZeroProcessor.";

        private static final String STARTED_ACTION = PREFIX + "STARTED";
        private static final String COMPLETE_ACTION = PREFIX + "COMPLETE";
        private static final String FAILED_ACTION = PREFIX + "FAILED";

        static void sendFailed(@NonNull Context context, int sensorId) {
            sendWithInts(context, FAILED_ACTION, sensorId);
        }

        static void sendStarted(@NonNull Context context, int sensorId) {
            sendWithInts(context, STARTED_ACTION, sensorId);
        }

        static void sendComplete(@NonNull Context context, int sensorId, @NonNull ValueSnapshot snapshot) {
            // Ints are packed as sensor id, then value C, B and A, and onIntentReceived reads them
            // back by position.
            sendWithInts(context, COMPLETE_ACTION, sensorId, snapshot.getValueC(), snapshot.getValueB(), snapshot.getValueA());
        }

        @Override
        protected void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            switch (action) {
                case STARTED_ACTION: {
                    onStarted(ReceiverController.readInts(intent)[0]);
                    break;
                }
                case FAILED_ACTION: {
                    onFailed(ReceiverController.readInts(intent)[0]);
                    break;
                }
                // Values go to the hook by position, so onComplete's parameter a receives the
                // value C sent by sendComplete, and c receives value A.
                case COMPLETE_ACTION: {
                    final int[] ints = ReceiverController.readInts(intent);
                    final int sensorId = ints[0];
                    final int c = ints[1];
                    final int b = ints[2];
                    final int a = ints[3];
                    onComplete(sensorId, c, b, a);
                    break;
                }
            }
        }

        @Override
        protected void configureFilter(@NonNull IntentFilter filter) {
            filter.addAction(STARTED_ACTION);
            filter.addAction(COMPLETE_ACTION);
            filter.addAction(FAILED_ACTION);
        }

        /**
         * The three hooks do nothing by default; a subclass overrides them to react to the
         * broadcasts.
         */
        protected void onStarted(int sensorId) {
        }

        protected void onFailed(int sensorId) {
        }

        protected void onComplete(int sensorId, int a, int b, int c) {
        }
    }
}
