/*
 * Feeds location states from a LocationProvider into ZoneProcessor's smoothing and reports each
 * smoothed result under both SPEED and SPEED_GPS. The sensor is read in the constructor and on
 * every onUpdate, and only states with a newer timestamp than the last one fed are used.
 * getZoneValue reads the provider's current raw speed rather than the smoothed value.
 */
package app.sensor.processor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.api.LocationProvider;

import com.ralrevio.crux.track.CruxDataType;

public class GpsSpeedProcessor extends ZoneProcessor {
    @NonNull
    private static final String TAG = "StdSpeedProcessorGps";
    @NonNull
    private final LocationProvider sensor;
    private LocationProvider.LocationState lastSample;

    public GpsSpeedProcessor(@NonNull SmoothedProcessor.ConnectableProcessorHost ctx, @NonNull LocationProvider sensor) {
        super(ctx);
        this.sensor = sensor;
        this.updateFromSensor();
    }

    private void updateFromSensor() {
        LocationProvider.LocationState sample = this.sensor.getState();
        if (sample == null) {
            return;
        }
        // Only feed samples newer than the last one processed
        if (this.lastSample != null && sample.getTimeMs() <= this.lastSample.getTimeMs()) {
            return;
        }
        // The elapsed time is multiplied by 1000 and truncated by the cast; for example 12.3456
        // becomes 12345.
        this.onSample(sample.getTimeMs(), sample.getSpeed(), sample.getDistance(), (long) (sample.getElapsedTime() * 1000.0));
        this.lastSample = sample;
    }

    @Override
    public void onUpdate(long sessionTimeMS) {
        super.onUpdate(sessionTimeMS);
        this.updateFromSensor();
    }

    @Override
    protected void onSmoothed(long wallClockTimeMS, long sessionTimeMS, long sampleCount, float dataSum, float timeSum) {
        // Both types receive identical sums, so they stay equal.
        this.reportAccum(CruxDataType.SPEED, wallClockTimeMS, sessionTimeMS, sampleCount, dataSum, timeSum);
        this.reportAccum(CruxDataType.SPEED_GPS, wallClockTimeMS, sessionTimeMS, sampleCount, dataSum, timeSum);
    }

    @Override
    protected boolean handlesDataType(@NonNull CruxDataType cruxDataType) {
        return cruxDataType == CruxDataType.SPEED || cruxDataType == CruxDataType.SPEED_GPS;
    }

    @Override
    @Nullable
    public Double getZoneValue() {
        LocationProvider.LocationState sample = this.sensor.getState();
        // Null when the provider has no state; otherwise the current speed, boxed.
        return sample == null ? null : Double.valueOf(sample.getSpeed());
    }

    @Override
    @NonNull
    protected String getName2() {
        return "StdSpeedProcessorGps";
    }
}
