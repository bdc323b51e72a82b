/*
 * Feeds each accepted heart-rate sample into a RateIntegrator and wraps the current, average and
 * accumulated values in an immutable HeartrateData snapshot. The snapshot is kept for getState and
 * posted to listeners. Calculator and snapshot share one State guarded by its lock. reset clears
 * the integrator but keeps the last snapshot until a new sample replaces it.
 */
package app.device.helper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.api.Capability.CapabilityType;
import app.device.api.RollerSensor;
import app.device.api.RollerSensor.RollerListener;
import app.device.api.RollerSensor.RollerState;
import app.device.api.TimestampedValue;
import app.device.machine.MetricsControl;
import app.hrm.HrmPacket;
import app.log.Log2;
import app.packet.Packet;
import app.units.Rate;
import app.units.TimePeriod;
import workout.packets.GcMeasurementPacket;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Turns heart rate from HRM packets (39) or GC measurements (173) into RollerState. Current bpm
 * backs getBpm and getHeartrate, the average backs getAverageBpm and getAverageHeartrate,
 * accumulated beats back getAccumulatedBeats and getRollerDiameter, and the accumulated period
 * backs getStartAngle and getAccumulatedTime.
 */
public class HeartrateHelper extends CharacteristicHelper implements RollerSensor {

    /**
     * Immutable snapshot built once per accepted sample; the timestamp is kept by
     * TimestampedValue.
     */
    private static class HeartrateData extends TimestampedValue implements RollerSensor.RollerState {
        final int bpm;
        final int averageBpm;
        final double accumBeats;
        final long accumPeriodMs;

        HeartrateData(long timeMs, int bpm, int avgBpm, double accumBeats,
                      long accumBeatsPeriodMs) {
            super(timeMs);
            this.bpm = bpm;
            this.averageBpm = avgBpm;
            this.accumBeats = accumBeats;
            this.accumPeriodMs = accumBeatsPeriodMs;
        }

        @Override
        public double getAccumulatedBeats() {
            return accumBeats;
        }

        @Override
        public float getRollerDiameter() {
            return (float)accumBeats;
        }

        @NonNull
        @Override
        public TimePeriod getStartAngle() {
            return TimePeriod.fromMillis(accumPeriodMs);
        }

        @NonNull
        @Override
        public TimePeriod getAccumulatedTime() {
            return TimePeriod.fromMillis(accumPeriodMs);
        }

        @NonNull
        @Override
        public Rate getAverageHeartrate() {
            return Rate.fromPerMinute(averageBpm);
        }

        @Override
        public int getAverageBpm() {
            return averageBpm;
        }

        @Override
        public int getBpm() {
            return bpm;
        }

        @NonNull
        @Override
        public Rate getHeartrate() {
            return Rate.fromPerMinute(bpm);
        }

        @NonNull
        @Override
        public String toString() {
            return "Heartrate.Data [bpm=" + bpm + " avg=" + averageBpm +
                    " accumBeats=" + accumBeats + " accumPeriodMs=" + accumPeriodMs +
                    " " + getTimeMs() + "]";
        }
    }

    /**
     * Both fields stay null until the first accepted bpm; they are read and written only while
     * holding the lock on this object.
     */
    private static class State {
        RateIntegrator calculator;
        RollerState data;
    }

    @NonNull
    private static final String TAG = "HRM_Helper";

    /**
     * Copy-on-write so posted loops can iterate while listeners are added or removed; a duplicate
     * add keeps one entry.
     */
    @NonNull
    private final CopyOnWriteArraySet<RollerListener> listeners
            = new CopyOnWriteArraySet<>();

    @NonNull
    private final State state = new State();

    public HeartrateHelper(@NonNull Host host) {
        super(host);
    }

    /**
     * Delivery is posted through logger rather than run inline, and each posted task carries the
     * snapshot it was given.
     */
    private void notifyHeartrateData(@NonNull final RollerState state) {
        Log2.verbose(TAG, "notifyHeartrateData", state);
        if (listeners.isEmpty()) {
            return;
        }
        logger.post(new Runnable() {
            @Override
            public void run() {
                for (RollerListener l : listeners) {
                    l.onState(state);
                }
            }
        });
    }

    private void handleBpm(long timeMs, int bpm) {
        // Samples outside 1..229 bpm are dropped before State is touched, so 0 or 230 never
        // reaches the integrator or listeners.
        if ((bpm <= 0) || (bpm >= 230)) {
            Log2.debug(TAG, "processHeartrateBpm ignoring heartrate", bpm);
            return;
        }
        synchronized(this.state) {
            // The first accepted sample seeds the integrator and registers the Heartrate
            // capability; reset does not null the calculator, so registration happens once per
            // helper.
            if (this.state.calculator == null) {
                this.state.calculator =
                        new RateIntegrator(RateIntegrator.RateUnit.PER_MINUTE, bpm, timeMs);
                registerCapability(CapabilityType.Heartrate);
            } else {
                this.state.calculator.addSample(bpm, timeMs);
            }

            // The average is truncated by the int cast, so 142.8 becomes 142.
            int averageBpm = (int) this.state.calculator.getAvgRate();
            double accumBeats = this.state.calculator.getAccumEvents();
            long practiceTimeMs = this.state.calculator.getElapsedMs();

            this.state.data = new HeartrateData(timeMs, bpm, averageBpm, accumBeats, practiceTimeMs);
            // The snapshot is stored before it is posted, so by the time listeners run, getState
            // returns it or a newer one.
            notifyHeartrateData(this.state.data);
        }
    }

    // Implements RollerSensor

    @Override
    public void addListener(@NonNull RollerListener l) {
        listeners.add(l);
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    @Override
    @Nullable
    public RollerState getState() {
        synchronized (this.state) {
            return state.data;
        }
    }

    @Override
    public void removeListener(@NonNull RollerListener l) {
        listeners.remove(l);
    }

    /**
     * Listeners get onReset even when no sample has arrived and the calculator is still null;
     * state.data is left as it was.
     */
    @Override
    public void reset() {
        synchronized (this.state) {
            if (state.calculator != null) {
                state.calculator.reset();
            }
        }
        if (listeners.isEmpty()) {
            return;
        }
        logger.post(new Runnable() {
            @Override
            public void run() {
                for (RollerListener l : listeners) {
                    l.onReset();
                }
            }
        });
    }


    // Overrides CharacteristicHelper

    @Override
    public void processPacket(@NonNull Packet p) {
        // Both packet types use the packet's own timestamp; a 173 packet without a bpm metric is
        // skipped, and other types are ignored.
        long timeMs = p.getTimeMs();
        switch (p.getType()) {
            case 173:
                GcMeasurementPacket gp = (GcMeasurementPacket)p;
                Integer bpmInteger = (Integer) gp.getMetric(MetricsControl.MetricType.HEARTRATE_BPM);
                if (bpmInteger != null) {
                    handleBpm(timeMs, bpmInteger);
                }
                break;
            case 39:
                HrmPacket hp = (HrmPacket)p;
                handleBpm(timeMs, hp.getHeartRate());
                break;
        }
    }
}
