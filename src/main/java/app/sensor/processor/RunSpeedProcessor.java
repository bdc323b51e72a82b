/*
 * Feeds timed running data from a TimedSensor into ZoneProcessor's smoothing and reports each
 * smoothed result under both SPEED and SPEED_RUN. The sensor is read in the constructor and after
 * each superclass onUpdate. Only states with a timestamp newer than the last one fed are used.
 * getZoneValue reads the sensor's current speed directly, not the smoothed value.
 */
package app.sensor.processor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.api.TimedSensor;

import com.ralrevio.crux.track.CruxDataType;

public class RunSpeedProcessor extends ZoneProcessor {
    @NonNull
    private static final String TAG = "StdSpeedProcessorRun";
    @NonNull
    private final TimedSensor sensor;
    /**
     * Null until the first non-null state is fed; after that it holds the state whose timestamp
     * gates later samples.
     */
    @Nullable
    private TimedSensor.TimedData lastSample;

    public RunSpeedProcessor(@NonNull SmoothedProcessor.ConnectableProcessorHost ctx, @NonNull TimedSensor sensor) {
        super(ctx);
        this.sensor = sensor;
        this.updateFromSensor();
    }

    private void updateFromSensor() {
        TimedSensor.TimedData sample = this.sensor.getTimedData();
        if (sample == null) {
            return;
        }
        // Only feed samples newer than the last one processed
        if (this.lastSample != null && sample.getTimeMs() <= this.lastSample.getTimeMs()) {
            return;
        }
        // Passes speed, accumulated distance in meters and duration in milliseconds with the
        // sample's timestamp.
        this.onSample(sample.getTimeMs(), sample.getSpeed().getValue(), sample.getAccumDistance().meters(), sample.getDuration().getMillis());
        this.lastSample = sample;
    }

    @Override
    public void onUpdate(long sessionTimeMs) {
        super.onUpdate(sessionTimeMs);
        this.updateFromSensor();
    }

    @Override
    protected void onSmoothed(long wallClockTimeMs, long sessionTimeMs, long sampleCount, float dataSum, float timeSum) {
        this.reportAccum(CruxDataType.SPEED, wallClockTimeMs, sessionTimeMs, sampleCount, dataSum, timeSum);
        // Identical sums go to both types.
        this.reportAccum(CruxDataType.SPEED_RUN, wallClockTimeMs, sessionTimeMs, sampleCount, dataSum, timeSum);
    }

    @Override
    protected boolean handlesDataType(@NonNull CruxDataType cruxDataType) {
        return cruxDataType == CruxDataType.SPEED || cruxDataType == CruxDataType.SPEED_RUN;
    }

    @Override
    @Nullable
    public Double getZoneValue() {
        TimedSensor.TimedData sample = this.sensor.getTimedData();
        // Null when the sensor has no data; otherwise the live speed value, boxed.
        return sample == null ? null : sample.getSpeed().getValue();
    }

    @Override
    @NonNull
    protected String getName2() {
        return "StdSpeedProcessorRun";
    }
}
