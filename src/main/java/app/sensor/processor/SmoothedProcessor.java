/*
 * Smooths each sample a subclass passes to onSample with an exponential filter, keeps the latest
 * smoothed rate, and serves it back through create as per-second data for the types the subclass
 * handles. Every sample after the first also triggers onSmoothed with the time since the previous
 * sample and the change in the caller's reported values. Staleness is judged from the uptime of
 * the last positive sample against getWarmupCount. Stale data is reported with time 0, and the
 * absence of any sample is reported as waiting.
 */
package app.sensor.processor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.averaging.ExpSmoother;
import app.fit.session.DataResults;
import app.units.Rate;
import app.units.TimePeriod;

import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;

/**
 * Base for processors that publish values from a smoothing filter.
 */
public abstract class SmoothedProcessor extends BaseProcessor {

    @NonNull
    private ExpSmoother smoothingFilter;

    /**
     * Null until the first onSample call, which makes create return waiting data and the getLast*
     * methods return null.
     */
    @Nullable
    private Sample lastSample;

    /**
     * Uptime of the last positive sample. It starts at construction, so a new processor is not
     * stale at once.
     */
    private long lastUpdateMs = TimePeriod.upTimeMs();

    public interface ConnectableProcessorHost extends BaseProcessor.ProcessorHost {

        boolean isConnected();

    }

    /**
     * Both avMs and firstMs are set to the sample time, so each sample spans only the step from
     * its predecessor.
     */
    private static class Sample {

        final long avMs;

        final double value;

        @NonNull
        final Rate rate;

        final long firstMs;

        final long lastMs;

        Sample(long avMs, @NonNull Rate rate, double value, long firstMs, long lastMs) {
            this.avMs = avMs;
            this.value = value;
            this.rate = rate;
            this.firstMs = firstMs;
            this.lastMs = lastMs;
        }

    }

    public SmoothedProcessor(@NonNull ConnectableProcessorHost host) {
        super(host);
        // createFilter runs while a concrete subclass is still being constructed, so an override
        // must not rely on that subclass's fields.
        smoothingFilter = createFilter();
    }

    @Nullable
    @Override
    public DataResults create(@NonNull CruxDefn defn) {
        if (handlesDataType(defn.getCruxDataType())) {
            return createData(defn, getLastPerSecond());
        }
        return null;
    }

    protected abstract boolean handlesDataType(@NonNull CruxDataType type);

    /**
     * A negative value means samples never go stale.
     */
    protected int getWarmupCount() {
        return -1;
    }

    /**
     * Creates the smoothing filter used for incoming samples.
     */
    @NonNull
    protected ExpSmoother createFilter() {
        // The ratio evaluates to 1.0.
        return new ExpSmoother(100.0 / 100.0);
    }

    private boolean isStale() {
        final int warmupCount = getWarmupCount();
        if (warmupCount < 0) {
            return false;
        }
        // Example: with a warmup count of 3000 and 3500 elapsed since the last positive sample,
        // the data is stale.
        return TimePeriod.msSince(lastUpdateMs) > warmupCount;
    }

    @NonNull
    protected DataResults createData(@NonNull CruxDefn defn, @Nullable Double max) {
        // -1 marks that no sample exists, 0 marks stale data, and otherwise the last sample's time
        // is used.
        final long timeMs = (lastSample == null) ? -1 : (isStale() ? 0 : lastSample.avMs);

        // A null max, as when no sample exists, also gives waiting data.
        if (timeMs == -1 || max == null) {
            return DataResults.createWaiting(defn);
        } else {
            return DataResults.createFresh(defn, timeMs, max);
        }
    }

    protected abstract void onSmoothed(long avMs, long avTotalMs, long lastSeenMs, float avg, float delta);

    @Nullable
    protected Rate getLastValue() {
        return (lastSample == null) ? null : lastSample.rate;
    }

    @Nullable
    protected Double getLastPerMinute() {
        return (lastSample == null) ? null : lastSample.rate.perMinute();
    }

    @Nullable
    protected Double getLastPerSecond() {
        return (lastSample == null) ? null : lastSample.rate.getValue();
    }

    /**
     * Feeds a sample into the smoothing filter and reports the smoothed result
     * relative to the previous sample.
     */
    protected void onSample(long time, double value, double lastValue, long lastTime) {
        // A lastTime of -1 is replaced by the current time, so lastSeenMs starts from this sample.
        if (lastTime == -1) {
            lastTime = time;
        }
        // Zero or negative samples still pass through the filter but do not refresh staleness.
        if (value > 0) {
            lastUpdateMs = TimePeriod.upTimeMs();
        }

        smoothingFilter.update(value);
        double sample = smoothingFilter.getValue();

        if (lastSample != null) {
            long avMs = time;
            long firstMs = lastSample.firstMs;
            // Example: a previous lastTime of 900 and time of 1000, with a current lastTime of
            // 1200 and time of 1250, give a lastSeenMs of 300 and an avTotalMs of 250.
            long lastSeenMs = lastTime - lastSample.lastMs;
            long avTotalMs = avMs - firstMs;

            float avg = (float) sample;
            // delta compares the caller's lastValue with the value stored last time, not two
            // smoothed values.
            float delta = (float) (lastValue - lastSample.value);
            onSmoothed(avMs, avTotalMs, lastSeenMs, avg, delta);
        }

        Rate rate = Rate.of(sample);
        // The stored value is the caller's lastValue, while the rate holds the smoothed result.
        lastSample = new Sample(time, rate, lastValue, time, lastTime);
    }

}
