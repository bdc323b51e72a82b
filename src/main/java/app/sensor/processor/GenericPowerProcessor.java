/*
 * Accumulates power from one generic power meter by polling it: the constructor and each onUpdate
 * read its state and pass every strictly newer one to the inherited onSample.
 */
package app.sensor.processor;

import androidx.annotation.NonNull;
import app.device.api.PowerMeter;
import app.device.api.PowerMeter.PowerMeterState;
import com.ralrevio.crux.track.CruxDataType;

/**
 * Handles Generic POWER DataTypes.
 */
public class GenericPowerProcessor extends AccumulatingPowerProcessor {

    @NonNull
    private static final String TAG = "StdPowerProcessorGeneric";
    
    @NonNull
    private final PowerMeter sourceSensor;

    /**
     * Null until the first state is consumed; later states stamped at or before it are dropped.
     */
    private PowerMeterState lastSample;

    public GenericPowerProcessor(@NonNull SmoothedProcessor.ConnectableProcessorHost host, @NonNull PowerMeter meter) {
        super(host);

        sourceSensor = meter;
        consumeLatestSample();
    }

    private void consumeLatestSample() {
        PowerMeterState ps = sourceSensor.getState();
        if (ps == null) return;  // No new sample

        if (lastSample != null && ps.getTimeMs() <= lastSample.getTimeMs()) {
            return; // No new sample
        }

        onSample(ps.getTimeMs(), ps.getAveragePower(), ps.getEnergyJoules(), ps.getDuration());

        lastSample = ps;
    }

    @Override
    public void onUpdate(long timeMs) {
        super.onUpdate(timeMs);
        // Polled after the superclass update because no listener is registered on this meter.
        consumeLatestSample();
    }

    @Override
    protected boolean handlesDataType(@NonNull CruxDataType cruxDataType) {
        return cruxDataType == CruxDataType.POWER;
    }

    @NonNull
    @Override
    protected String getName2() {
        return TAG;
    }
}
