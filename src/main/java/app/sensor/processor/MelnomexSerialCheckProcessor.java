/*
 * Runs a SpindownTask from the moment of construction: it registers a listener and then starts the
 * task. The listener maps task phases to actions. onStarted broadcasts that a serial is required.
 * onProcessing retries the task until setSerialNumber has stored a serial and then broadcasts that
 * an advanced spin-down is required. onAwaitingInput sets the brake strength. Failure and
 * completion are only logged. The host must implement MelnomexSerialCheckListener, which getHost
 * relies on. The nested receiver turns the two broadcasts back into subclass hooks keyed by sensor
 * id.
 */
package app.sensor.processor;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.api.DeviceInformation;
import app.device.api.SpindownTask;
import app.fit.session.DataResults;
import app.log.PrefixLogger;
import broadcast.BroadcastSender;

import com.ralrevio.crux.track.CruxDefn;

public class MelnomexSerialCheckProcessor extends BaseProcessor {
    @NonNull private static final String TAG = "StdMelnomexSerialCheckProcessor";
    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger(TAG);
    @NonNull
    private final SpindownTask sensor;
    /**
     * Null until setSerialNumber runs; while null, onProcessing keeps calling retry instead of
     * broadcasting.
     */
    @Nullable private String serialNumber;
    @NonNull
    private SpindownTask.SpindownListener listener = new SpindownTask.SpindownListener() {
        @Override
        public void onStarted() {
            LOG.debug("<< MelnomexSerialCheck onRequireInputSerial");
            MelnomexSerialCheckReceiver.sendSerialRequired(getContext(), getSensorId());
        }

        @Override
        public void onProcessing() {
            LOG.debug("<< MelnomexSerialCheck onRequireAdvSpindown");
            // Without a stored serial the task is retried each time it reaches processing, so the
            // advanced spin-down broadcast waits for setSerialNumber.
            if (serialNumber == null) {
                sensor.retry();
            } else {
                MelnomexSerialCheckReceiver.sendAdvSpindownRequired(getContext(), getSensorId());
            }

        }

        @Override
        public void onAwaitingInput() {
            LOG.debug("<< MelnomexSerialCheck onRequireInputBrakeStrength");
            String serial = serialNumber == null || serialNumber.isEmpty() ? getHost().getSerialNumber(DeviceInformation.InfoType.SERIAL_NUMBER) : serialNumber;
            sensor.setBrakeStrength(-1.0D);
        }

        @Override
        public void onFailed(@NonNull SpindownTask.SpindownError spindownError) {
            LOG.error("<< MelnomexSerialCheck onFailed", spindownError);
        }

        @Override
        public void onComplete() {
            LOG.debug("<< MelnomexSerialCheck onComplete");
        }
    };

    /**
     * The listener is added before start(), so any callback fired during start() is already seen.
     */
    public MelnomexSerialCheckProcessor(@NonNull MelnomexSerialCheckListener host, @NonNull SpindownTask sensor) {
       super(host);
        this.sensor = sensor;
        this.sensor.addListener(listener);
        sensor.start();
    }

    /**
     * Only forwards to the task; serialNumber is left as it was.
     */
    public void cancelCheck() {
        LOG.debug("cancel");
        sensor.cancel();
    }

    @Override
    @NonNull
    protected MelnomexSerialCheckListener getHost() {
        return (MelnomexSerialCheckListener) super.getHost();
    }

    @NonNull
    public SpindownTask.SpindownState getState() {
        return sensor.getState();
    }

    /**
     * Same retry that onProcessing issues while no serial is stored.
     */
    public void requestSpindown() {
        sensor.retry();
    }

    /**
     * The task and the field get different prefixes: for input "ABC" the task receives "16ABC" and
     * the field becomes "16TR20ABC". Setting the field is what lets onProcessing broadcast instead
     * of retrying.
     */
    public void setSerialNumber(@NonNull String serialNumber) {
        sensor.setSerial("16" + serialNumber);
        this.serialNumber = "16TR20" + serialNumber;
    }

    @Override
    @NonNull
    protected String getName2() {
        return "StdMelnomexSerialCheckProcessor";
    }

    @Override
    public DataResults create(@NonNull CruxDefn cruxDefn) {
        // Every definition gets a not-sourced result; this processor only manages the check.
        return DataResults.createNotSourced(cruxDefn);
    }

    /**
     * Host contract that adds a lookup of device information by type; the lookup may return null.
     */
    public interface MelnomexSerialCheckListener extends ProcessorHost {
        @Nullable
        String getSerialNumber(@NonNull DeviceInformation.InfoType infoType);
    }

    public static class MelnomexSerialCheckReceiver extends BroadcastSender {
        private static final String TAG = "StdMelnomexSerialCheckProcessor";
        private static final String ACTION_SERIAL_REQUIRED = "StdMelnomexSerialCheckProcessorSERIAL_REQUIRED";
        private static final String ACTION_ADV_SPIN_DOWN_REQUIRED = "StdMelnomexSerialCheckProcessorADV_SPIN_DOWN_REQUIRED";

        public MelnomexSerialCheckReceiver() {
        }

        /**
         * Carries only the sensor id; the receiver defaults it to 0 when missing.
         */
        private static void sendAdvSpindownRequired(@NonNull Context context, int sensorID) {
            Intent intent = new Intent("StdMelnomexSerialCheckProcessorADV_SPIN_DOWN_REQUIRED");
            intent.putExtra("sensorId", sensorID);
            sendIntent(context, intent);
        }

        private static void sendSerialRequired(@NonNull Context context, int sensorID) {
            Intent intent = new Intent("StdMelnomexSerialCheckProcessorSERIAL_REQUIRED");
            intent.putExtra("sensorId", sensorID);
            sendIntent(context, intent);
        }

        protected void onSerialRequired(int sensorId) {
        }

        protected void onAdvSpindownRequired(int sensorId) {
        }

        @Override
        protected final void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            int sensorId = intent.getIntExtra("sensorId", 0);
            byte actionIndex = -1;
            switch (action.hashCode()) {
                case -2062319901:
                    if (action.equals("StdMelnomexSerialCheckProcessorSERIAL_REQUIRED")) {
                        actionIndex = 0;
                    }
                    break;
                case -1143498478:
                    if (action.equals("StdMelnomexSerialCheckProcessorADV_SPIN_DOWN_REQUIRED")) {
                        actionIndex = 1;
                    }
            }

            switch (actionIndex) {
                case 0:
                    this.onSerialRequired(sensorId);
                    break;
                case 1:
                    this.onAdvSpindownRequired(sensorId);
            }

        }

        @Override
        protected final void configureFilter(@NonNull IntentFilter filter) {
            // Both actions must be registered here, or the matching hook never fires.
            filter.addAction("StdMelnomexSerialCheckProcessorSERIAL_REQUIRED");
            filter.addAction("StdMelnomexSerialCheckProcessorADV_SPIN_DOWN_REQUIRED");
        }
    }
}
