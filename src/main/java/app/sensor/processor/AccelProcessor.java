/*
 * Exposes one accelerometer's latest settings sample as three data types, both when asked through
 * create and by pushing new samples on each update. ACCEL_X, ACCEL_Y and ACCEL_Z are filled from
 * the sample's average, peak and minimum, each read with true as the argument. The push path
 * remembers the last sample it handled, so a sample is published at most once.
 */
package app.sensor.processor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.api.Accelerometer;
import app.fit.session.DataResults;

import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;

public class AccelProcessor extends BaseProcessor {

    @NonNull private static final String TAG = "StdAccelProcessor";

    /**
     * Polled through getSettings on every request and update; a null result means no sample is
     * available yet.
     */
    @NonNull private final Accelerometer source;

    public AccelProcessor(@NonNull ProcessorHost host,
                          @NonNull Accelerometer source) {
        super(host);
        this.source = source;
    }

    /**
     * Returns a fresh result stamped with the sample's own time, or a waiting result while the
     * accelerometer has no sample. The Y and Z readers below follow the same pattern using peak
     * and minimum.
     */
    private DataResults accelXValue(@NonNull CruxDefn defn) {
        Accelerometer.SettingsValues sensorValues = source.getSettings();
        if (sensorValues != null) {
            return DataResults.createFresh(defn, sensorValues.getTimeMs(), sensorValues.getAverage(true));
        }
        return DataResults.createWaiting(defn);
    }

    private DataResults accelYValue(@NonNull CruxDefn defn) {
        Accelerometer.SettingsValues sensorValues = source.getSettings();
        if (sensorValues != null) {
            return DataResults.createFresh(defn, sensorValues.getTimeMs(), sensorValues.getPeak(true));
        }
        return DataResults.createWaiting(defn);
    }

    private DataResults accelZValue(@NonNull CruxDefn defn) {
        Accelerometer.SettingsValues sensorValues = source.getSettings();
        if (sensorValues != null) {
            return DataResults.createFresh(defn, sensorValues.getTimeMs(), sensorValues.getMinimum(true));
        }
        return DataResults.createWaiting(defn);
    }

    // last sample published, used to skip samples already sent
    private Accelerometer.SettingsValues lastSample;

    /**
     * A sample counts as new only if its time is strictly later than the last one handled. For
     * example, with the last sample at 1000 ms, a sample at 1000 is skipped and one at 1040 is
     * published.
     */
    private void publishSample() {
        final Accelerometer.SettingsValues sensorValues = source.getSettings();

        if (sensorValues == null) {
            return;
        } else if (lastSample != null && sensorValues.getTimeMs() <= lastSample.getTimeMs()) {
            return; // no new samples
        }

        final float accelX = sensorValues.getAverage(true);
        final float accelY = sensorValues.getPeak(true);
        final float accelZ = sensorValues.getMinimum(true);
        final long time = sensorValues.getTimeMs();

        // All three axes are published only when ACCEL_X is enabled. lastSample still advances
        // below when it is not, so that sample is never sent later.
        if (isEnabled(CruxDataType.ACCEL_X)) {
            publishValue(CruxDataType.ACCEL_X, time, accelX);
            publishValue(CruxDataType.ACCEL_Y, time, accelY);
            publishValue(CruxDataType.ACCEL_Z, time, accelZ);
        }

        lastSample = sensorValues;
    }

    @Override
    public void onUpdate(long timeMs) {
        super.onUpdate(timeMs);

        publishSample();
    }

    @Nullable
    @Override public DataResults create(@NonNull CruxDefn defn) {
        // Returns null for every other data type, which findBestProcessor treats as this processor
        // not offering that type.
        switch (defn.getCruxDataType()) {

            default:
                return null;

            case ACCEL_X:
                return accelXValue(defn);

            case ACCEL_Y:
                return accelYValue(defn);

            case ACCEL_Z:
                return accelZValue(defn);
        }
    }

    @NonNull @Override protected String getName2() {
        return TAG;
    }

}
