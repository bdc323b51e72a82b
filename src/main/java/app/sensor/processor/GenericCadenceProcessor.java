/*
 * Reads cadence states from a GenericCadenceSensor and feeds each newer one into
 * CadenceProcessorBase's smoothing, then reports the smoothed sums as CADENCE. The sensor is read
 * once in the constructor and again on each onUpdate, after the superclass update has run.
 */
package app.sensor.processor;

import androidx.annotation.NonNull;

import app.device.api.GenericCadenceSensor;

import com.ralrevio.crux.track.CruxDataType;

public class GenericCadenceProcessor extends CadenceProcessorBase {
    @NonNull
    private static final String TAG = "StdCadenceProcessorGeneric";
    @NonNull
    private final GenericCadenceSensor sensor;
    /**
     * The last state passed to onSample; its timestamp is used to reject repeated or older states.
     */
    private GenericCadenceSensor.CadenceState lastSample;

    public GenericCadenceProcessor(@NonNull SmoothedProcessor.ConnectableProcessorHost ctx, @NonNull GenericCadenceSensor sensor) {
        super(ctx);
        this.sensor = sensor;
        this.updateFromSensor();
    }

    private void updateFromSensor() {
        GenericCadenceSensor.CadenceState sample = this.sensor.getState();
        // No state yet means nothing to feed; a later onUpdate tries again.
        if (sample == null) {
            return;
        }
        long sampleTime = sample.getTimeMs();
        // Only feed samples newer than the last one processed
        if (this.lastSample != null && sampleTime <= this.lastSample.getTimeMs()) {
            return;
        }
        this.onSample(sampleTime, sample.getCadence().getValue(), sample.getSampleCount(), sample.getAngle().getMillis());
        // Updated only after onSample, so a skipped state never moves the timestamp that is
        // compared against.
        this.lastSample = sample;
    }

    @Override
    public void onUpdate(long sessionTimeMS) {
        super.onUpdate(sessionTimeMS);
        this.updateFromSensor();
    }

    @Override
    protected void onSmoothed(long wallClockTimeMS, long sessionTimeMS, long sampleCount, float dataSum, float timeSum) {
        this.reportAccum(CruxDataType.CADENCE, wallClockTimeMS, sessionTimeMS, sampleCount, dataSum, timeSum);
    }

    @Override
    protected boolean handlesDataType(@NonNull CruxDataType cruxDataType) {
        // CADENCE is the only type this processor answers for, matching what onSmoothed reports.
        return cruxDataType == CruxDataType.CADENCE;
    }

    @Override
    @NonNull
    protected String getName2() {
        return "StdCadenceProcessorGeneric";
    }
}
