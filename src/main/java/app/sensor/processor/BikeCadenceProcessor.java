/*
 * Turns torque-sensor samples into bike cadence readings. A sample is pulled once at construction
 * and again whenever the torque source notifies its listener. Each sample is checked for freshness
 * and fed to the smoothing base class through onSample. The base class later calls onSmoothed,
 * which publishes the result under both the generic and the bike-specific cadence types.
 */
package app.sensor.processor;

import androidx.annotation.NonNull;
import app.device.api.TorqueControl;
import app.device.api.TorqueControl.TorqueSample;
import app.sensor.model.DeviceType;
import com.ralrevio.crux.track.CruxDataType;

public class BikeCadenceProcessor extends CadenceProcessorBase {

    @NonNull
    private static final String TAG = "StdCadenceProcessorBike";

    @NonNull
    private final TorqueControl source;

    /**
     * Last sample passed on to the base class; its time is the bar the next sample must beat.
     */
    private TorqueSample lastSample;

    public interface BikeCadenceConfig extends SmoothedProcessor.ConnectableProcessorHost {

        @NonNull
        DeviceType getUpgradeSource();

    }

    public BikeCadenceProcessor(@NonNull BikeCadenceConfig config, @NonNull TorqueControl torque) {
        super(config);
        source = torque;

        // Picks up a sample that may already be present before any listener callback arrives.
        checkNewRateData();

        torque.addListener(new TorqueControl.TorqueListener() {
            @Override
            public void onSample(@NonNull TorqueSample torqueSample) {
                checkNewRateData();
            }
        });

    }

    private void checkNewRateData() {
        final TorqueSample sample = source.getTorqueSample();
        if (sample == null) {
            return;
        }
        // Drops repeats and out-of-order samples: a sample whose time is equal to or earlier than
        // the last one passed on is ignored, so the constructor call and a listener call that see
        // the same sample feed it only once.
        if (lastSample != null && sample.getTimeMs() <= lastSample.getTimeMs()) {
            return;
        }

        onSample(sample.getTimeMs(), sample.getAngularSpeed().getRevolutionsPerSecond(), (long) sample.getValueA(), sample.getCounter());
        lastSample = sample;
    }

    @Override
    protected void onSmoothed(long dataTimeMs, long startTimeMs, long sampleCounter, float valueMin, float valueTot) {
        // The same two types are the only ones handlesDataType accepts.
        reportAccum(CruxDataType.CADENCE, dataTimeMs, startTimeMs, sampleCounter, valueMin, valueTot);
        reportAccum(CruxDataType.CADENCE_BIKE, dataTimeMs, startTimeMs, sampleCounter, valueMin, valueTot);
    }

    @Override
    protected int getWarmupCount() {
        return 30000;
    }

    @Override
    protected boolean handlesDataType(@NonNull CruxDataType cruxDataType) {
        return cruxDataType == CruxDataType.CADENCE || cruxDataType == CruxDataType.CADENCE_BIKE;
    }

    public boolean isFilterEnabled() {
        final BikeCadenceConfig config = (BikeCadenceConfig) getHost();
        return config.getUpgradeSource().isTickr();
    }

    @NonNull
    @Override
    protected String getName2() {
        return TAG;
    }

}
