/*
 * Feeds a generic speed sensor's state into the smoothing base class and publishes the smoothed
 * result as SPEED. The sensor is polled once at construction and again on each onUpdate. Only
 * states newer than the last one used are passed on.
 */
package app.sensor.processor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.device.api.GenericSpeedSensor;
import app.device.api.GenericSpeedSensor.SpeedState;
import com.ralrevio.crux.track.CruxDataType;

public class GenericSpeedProcessor extends ZoneProcessor {

    @NonNull
    private static final String TAG = "StdSpeedProcessorGeneric";

    @NonNull
    private final GenericSpeedSensor source;

    private SpeedState lastSample;

    public GenericSpeedProcessor(@NonNull SmoothedProcessor.ConnectableProcessorHost host, @NonNull GenericSpeedSensor speedSensor) {
        super(host);
        source = speedSensor;

        checkNewRateData();
    }

    private void checkNewRateData() {
        final SpeedState sample = source.getState();
        if (sample == null) {
            return;
        }
        if (lastSample != null && sample.getTimeMs() <= lastSample.getTimeMs()) {
            return;
        }

        // Speed goes in as the value; the acceleration in meters and the wheel angle in
        // milliseconds fill the two remaining onSample arguments unchanged.
        onSample(sample.getTimeMs(), sample.getSpeed().getValue(), sample.getAcceleration().meters(), sample.getWheelAngle().getMillis());
        lastSample = sample;
    }

    @Override
    public void onUpdate(long currentTimeMs) {
        super.onUpdate(currentTimeMs);

        checkNewRateData();
    }

    @Override
    protected void onSmoothed(long dataTimeMs, long startTimeMs, long sampleCounter, float valueMin, float valueTot) {
        reportAccum(CruxDataType.SPEED, dataTimeMs, startTimeMs, sampleCounter, valueMin, valueTot);
    }

    @Override
    protected boolean handlesDataType(@NonNull CruxDataType cruxDataType) {
        return cruxDataType == CruxDataType.SPEED;
    }

    @Override
    @Nullable
    public Double getZoneValue() {
        // Reads the sensor's current state directly, so the zone value is the raw latest speed
        // rather than the smoothed one, and null while the sensor has no state.
        final GenericSpeedSensor.SpeedState sample = source.getState();
        if (sample == null) {
            return null;
        }

        return sample.getSpeed().getValue();
    }

    @NonNull
    @Override
    protected String getName2() {
        return TAG;
    }

}
