/*
 * Turns running track data into cadence by halving step rate and step count, then feeds the result
 * into CadenceProcessorBase. It replaces the base smoothing filter with an ExpSmoother built with
 * 0.75. Each smoothed result is reported as both CADENCE and CADENCE_RUN. The sensor is read in
 * the constructor and after each superclass onUpdate, and states whose timestamps are not newer
 * than the last one fed are skipped.
 */
package app.sensor.processor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.averaging.ExpSmoother;
import app.device.api.TrackSensor;

import com.ralrevio.crux.track.CruxDataType;

public class RunCadenceProcessor extends CadenceProcessorBase {
    @NonNull
    private static final String TAG = "StdCadenceProcessorRun";
    @NonNull
    private final TrackSensor sensor;
    @Nullable
    private TrackSensor.TrackData lastSample;

    public RunCadenceProcessor(@NonNull SmoothedProcessor.ConnectableProcessorHost ctx, @NonNull TrackSensor sensor) {
        super(ctx);
        this.sensor = sensor;
        this.updateFromSensor();
    }

    private void updateFromSensor() {
        TrackSensor.TrackData sample = this.sensor.getTrackData();
        if (sample == null) {
            return;
        }
        // Only feed samples newer than the last one processed
        if (this.lastSample != null && sample.getTimeMs() <= this.lastSample.getTimeMs()) {
            return;
        }
        // Steps are halved: a step rate of 170 becomes 85.0, and 341.6 accumulated steps round to
        // 342 and integer-divide to 171, while 341 gives 170.
        this.onSample(sample.getTimeMs(), sample.getStepRate().getValue() / 2.0D, Math.round(sample.getAccumSteps()) / 2L, sample.getAccumPeriod().getMillis());
        this.lastSample = sample;
    }

    @Override
    public void onUpdate(long sessionTimeMS) {
        super.onUpdate(sessionTimeMS);
        this.updateFromSensor();
    }

    @Override
    @NonNull
    protected ExpSmoother createFilter() {
        return new ExpSmoother(0.75D);
    }

    @Override
    protected void onSmoothed(long wallClockTimeMS, long sessionTimeMS, long sampleCount, float dataSum, float timeSum) {
        // The float sums are widened to double, and the same values go to both types.
        this.reportAccum(CruxDataType.CADENCE, wallClockTimeMS, sessionTimeMS, sampleCount, (double) dataSum, (double) timeSum);
        this.reportAccum(CruxDataType.CADENCE_RUN, wallClockTimeMS, sessionTimeMS, sampleCount, (double) dataSum, (double) timeSum);
    }

    @Override
    protected boolean handlesDataType(@NonNull CruxDataType cruxDataType) {
        return cruxDataType == CruxDataType.CADENCE || cruxDataType == CruxDataType.CADENCE_RUN;
    }

    @Override
    @NonNull
    protected String getName2() {
        return "StdCadenceProcessorRun";
    }
}
