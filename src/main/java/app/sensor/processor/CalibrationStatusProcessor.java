/*
 * Turns calibration status reports from a CalibrationControl sensor into a broadcast saying a
 * spin-down is needed. The constructor registers a listener on the sensor. Each status callback
 * checks the brake-strength parameter. If the sensor id is found in StdSensorManager, it also
 * combines SpinDownFragment's check on the sensor's first connection params with the system-drag
 * parameter. The nested receiver encodes these two flags into an intent and decodes them again for
 * subclasses. The processor itself sources no track data.
 */
package app.sensor.processor;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.api.CalibrationControl;
import app.fit.session.DataResults;
import app.sensor.std.StdSensor;
import app.sensor.std.StdSensorManager;
import app.sensor.model.ConnectionParams;
import app.spindown.SpinDownFragment;
import broadcast.BroadcastSender;

import com.ralrevio.crux.track.CruxDefn;

public class CalibrationStatusProcessor extends BaseProcessor {
    @NonNull
    private static final String TAG = "StdCalibrationStatusProcessor";
    @NonNull
    private final CalibrationControl sensor;
    @NonNull
    private CalibrationControl.CalibrationListener calibrationListener = new CalibrationControl.CalibrationListener() {
        @Override
        public void onStatus(@Nullable CalibrationControl.CalibrationStatusListener calibrationStatus) {
            if (calibrationStatus != null) {

                boolean brakeStrengthSpindown = calibrationStatus.isParamSet(CalibrationControl.CalibrationParam.BRAKE_STRENGTH_SPINDOWN);

                // Stays false when the sensor id is not known to StdSensorManager, so in that case
                // only the brake-strength parameter can trigger a broadcast.
                boolean vitalsSpindown = false;
                StdSensor deviceSensor = StdSensorManager.getInstance().getSensorById(getSensorId());
                if (deviceSensor != null) {
                    ConnectionParams params = deviceSensor.getFirstParams();
                    boolean isSpindownNeeded = SpinDownFragment.isSpindownNeeded(getContext(), params);

                    boolean validParam = calibrationStatus.isParamSet(CalibrationControl.CalibrationParam.SYSTEM_DRAG_SPINDOWN);

                    vitalsSpindown = isSpindownNeeded || validParam;
                }

                // Broadcasts only when at least one flag is true; for example vitals false and
                // brake true sends spindownRequired=false, advSpindownRequired=true.
                if (vitalsSpindown || brakeStrengthSpindown)
                    CalibrationStatusReceiver.sendSpindownRequired(getContext(), getSensorId(), vitalsSpindown, brakeStrengthSpindown);
            }
        }
    };

    public CalibrationStatusProcessor(@NonNull ProcessorHost host, @NonNull CalibrationControl sensor) {
        super(host);
        this.sensor = sensor;
        sensor.addListener(calibrationListener);
    }

    /**
     * Passes the sensor's answer through unchanged, including a null result.
     */
    @Nullable
    public Boolean getCalibrationStatus(@NonNull CalibrationControl.CalibrationParam param) {
        return sensor.isParamSet(param);
    }

    /**
     * Returns the sensor's isCalibrating flag as it is.
     */
    public boolean isCalibrated() {
        return sensor.isCalibrating();
    }

    @Override
    @NonNull
    protected String getName2() {
        return "StdCalibrationStatusProcessor";
    }

    @Override
    public DataResults create(@NonNull CruxDefn cruxDefn) {
        // Every definition gets a not-sourced result, because this processor supplies no values.
        return DataResults.createNotSourced(cruxDefn);
    }

    /**
     * Subclasses override onSpindownRequired to receive the broadcast sent by the processor's
     * listener.
     */
    public static class CalibrationStatusReceiver extends BroadcastSender {
        private static final String TAG = "StdCalibrationStatusProcessor";
        private static final String ACTION_SPINDOWN_REQUIRED = "StdCalibrationStatusProcessorSPIN_DOWN_REQUIRED";

        public CalibrationStatusReceiver() {
        }

        /**
         * The extra keys must match the ones read back in onIntentReceived, or the receiver falls
         * back to its defaults.
         */
        private static void sendSpindownRequired(@NonNull Context context, int sensorID, boolean vitalsSpinDown, boolean brakeStrengthSpindown) {
            Intent intent = new Intent("StdCalibrationStatusProcessorSPIN_DOWN_REQUIRED");
            intent.putExtra("sensorId", sensorID);
            intent.putExtra("spindownRequired", vitalsSpinDown);
            intent.putExtra("advSpindownRequired", brakeStrengthSpindown);
            sendIntent(context, intent);
        }

        protected void onSpindownRequired(int sensorId, boolean vitalsSpindown, boolean brakeStrengthSpindown) {
        }

        @Override
        protected final void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
            int sensorId = intent.getIntExtra("sensorId", 0);
            boolean vitalsSpindown = intent.getBooleanExtra("spindownRequired", false);
            boolean brakeStrengthSpindown = intent.getBooleanExtra("advSpindownRequired", false);
            byte actionIndex = -1;
            switch (action.hashCode()) {
                case 1738397432:
                    if (action.equals("StdCalibrationStatusProcessorSPIN_DOWN_REQUIRED")) {
                        actionIndex = 0;
                    }
                default:
                    switch (actionIndex) {
                        case 0:
                            this.onSpindownRequired(sensorId, vitalsSpindown, brakeStrengthSpindown);
                            return;
                    }
            }
        }

        @Override
        protected final void configureFilter(@NonNull IntentFilter filter) {
            // Only this one action reaches onIntentReceived.
            filter.addAction("StdCalibrationStatusProcessorSPIN_DOWN_REQUIRED");
        }
    }
}
