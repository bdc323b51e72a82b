/*
 * Turns type-95 packets into five running metrics: step rate, speed, stride length, distance and
 * steps. handleRunData, holding the lock on latest, feeds each field the packet carries into a
 * lazily created RateIntegrator or CodedValueAccumulator, builds a snapshot with final fields,
 * stores it in latest and posts it through logger to that metric's listener set. The getters
 * return the stored snapshots under the same lock, and each reset method resets one integrator or
 * accumulator before posting a reset callback. Listener sets are copy-on-write, so a posted loop
 * walks a fixed view while listeners are added or removed.
 */
package app.device.helper;

import androidx.annotation.NonNull;

import app.ant.queue.CodedValueAccumulator;
import app.device.api.AccelerationSensor;
import app.device.api.Capability.CapabilityType;
import app.device.api.SpinDownSensor;
import app.device.api.TimedSensor;
import app.device.api.TimestampedValue;
import app.device.api.TrackSensor;
import app.device.api.ZoneSetup;
import app.log.Log2;
import app.packet.Packet;
import c.i.c.l.rscm.RscmPacket;
import app.units.Distance;
import app.units.Rate;
import app.units.Speed;
import app.units.TimePeriod;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class RunSensorHub extends CharacteristicHelper implements ZoneSetup, TimedSensor, TrackSensor, SpinDownSensor, AccelerationSensor {

    @NonNull
    private static final String TAG = "RSCM_Helper";

    /**
     * Holds every integrator, accumulator and last snapshot; each read and write of its fields
     * synchronizes on this object, so the getters see what handleRunData wrote.
     */
    @NonNull
    private final LatestData latest = new LatestData();

    /**
     * Gets distance snapshots through onZones and resetZones through onZonesReset.
     */
    @NonNull
    private final Set<ZoneListener> distanceListeners = new CopyOnWriteArraySet<>();

    /**
     * Gets speed snapshots through onTimedData and resetTimed through onTimedReset.
     */
    @NonNull
    private final Set<TimedListener> speedListeners = new CopyOnWriteArraySet<>();

    /**
     * Gets step-rate snapshots through onTrackData and resetTrack through onTrackReset.
     */
    @NonNull
    private final Set<TrackListener> stepRateListeners = new CopyOnWriteArraySet<>();

    /**
     * Gets step-count snapshots through onState and reset() through onReset.
     */
    @NonNull
    private final Set<SpinDownListener> stepsListeners = new CopyOnWriteArraySet<>();

    /**
     * Gets stride-length snapshots through onState; no reset method notifies this set.
     */
    @NonNull
    private final Set<AccelerationListener> strideListeners = new CopyOnWriteArraySet<>();

    public RunSensorHub(@NonNull Host host) {
        super(host);
    }

    /**
     * Each notify method logs first, then skips posting when its set is empty; otherwise the loop
     * runs inside the posted Runnable, so it sees the set as it is when the Runnable runs, not
     * when it was posted.
     */
    private void notifySpeedData(@NonNull final TimedData data) {
        Log2.verbose(TAG, "notifyRunSpeedData", data);

        if (speedListeners.isEmpty())
            return;

        logger.post(new Runnable() {
            @Override
            public void run() {
                for (TimedListener listener : speedListeners)
                    listener.onTimedData(data);
            }
        });
    }

    private void notifyStepRateData(@NonNull final TrackData data) {
        Log2.verbose(TAG, "notifyRunStepRateData", data);

        if (stepRateListeners.isEmpty())
            return;

        logger.post(new Runnable() {
            @Override
            public void run() {
                for (TrackListener listener : stepRateListeners)
                    listener.onTrackData(data);
            }
        });
    }

    private void notifyStepsData(@NonNull final SpinDownState data) {
        Log2.verbose(TAG, "notifyRunStepsData", data);

        if (stepsListeners.isEmpty())
            return;

        logger.post(new Runnable() {
            @Override
            public void run() {
                for (SpinDownListener listener : stepsListeners)
                    listener.onState(data);
            }
        });
    }

    private void notifyStrideData(@NonNull final AccelerationState data) {
        Log2.verbose(TAG, "notifyRunStrideData", data);

        if (strideListeners.isEmpty())
            return;

        logger.post(new Runnable() {
            @Override
            public void run() {
                for (AccelerationListener listener : strideListeners)
                    listener.onState(data);
            }
        });
    }

    /**
     * Each field flag is checked on its own, so one packet can update any subset of the five
     * metrics, and all snapshots from one packet share its timeMs.
     */
    private void handleRunData(@NonNull RscmPacket packet) {
        // The lock keeps the lazy creation below from racing and stops getters and resets from
        // seeing an integrator halfway through an update.
        synchronized (latest) {
            long timeMs = packet.getTimeMs();

            if (packet.isCadenceSet()) {
                int cadence = packet.getCadenceRpm();

                // The first cadence seeds the integrator and registers RunStepRate; later cadences
                // are added as samples. A reset integrator is kept, so the capability is
                // registered only once.
                if (latest.stepRateIntegrator == null) {
                    latest.stepRateIntegrator = new RateIntegrator(RateIntegrator.RateUnit.PER_MINUTE, cadence, timeMs);
                    registerCapability(CapabilityType.RunStepRate);
                }
                else
                    latest.stepRateIntegrator.addSample(cadence, timeMs);

                // Rates are read per minute to match the PER_MINUTE integrator, and its
                // accumulated events serve as the step total.
                Rate stepRate = Rate.fromPerMinute(latest.stepRateIntegrator.getLastRate());
                Rate avgRate = Rate.fromPerMinute(latest.stepRateIntegrator.getAvgRate());
                double accumSteps = latest.stepRateIntegrator.getAccumEvents();
                TimePeriod accumPeriod = TimePeriod.ofMillis(latest.stepRateIntegrator.getElapsedMs());

                // The snapshot is stored before listeners are posted, so getTrackData returns it
                // or a newer one by the time a listener runs.
                latest.stepRateData = new RunStepRateData(timeMs, stepRate, avgRate, accumSteps, accumPeriod);

                notifyStepRateData(latest.stepRateData);
            }

            if (packet.isSpeedSet()) {
                double mps = packet.getSpeedMps();

                // Speed follows the same pattern with a PER_SECOND integrator fed in m/s,
                // registering RunSpeed when it is first created.
                if (latest.speedIntegrator == null) {
                    latest.speedIntegrator = new RateIntegrator(RateIntegrator.RateUnit.PER_SECOND, mps, timeMs);
                    registerCapability(CapabilityType.RunSpeed);
                }
                else
                    latest.speedIntegrator.addSample(mps, timeMs);

                Speed speed = Speed.fromMetersPerSecond(latest.speedIntegrator.getLastRate());
                Speed avgSpeed = Speed.fromMetersPerSecond(latest.speedIntegrator.getAvgRate());
                // The integrator's accumulated events are wrapped as meters of distance.
                Distance accumDist = Distance.ofMeters(latest.speedIntegrator.getAccumEvents());
                TimePeriod accumPeriod = TimePeriod.ofMillis(latest.speedIntegrator.getElapsedMs());

                latest.speedData = new RunSpeedData(timeMs, speed, avgSpeed, accumDist, accumPeriod);

                notifySpeedData(latest.speedData);
            }

            // Stride length keeps no running state: each packet's value becomes a fresh snapshot.
            if (packet.isStrideLengthSet()) {
                Distance strideLength = Distance.ofMeters(packet.getStrideLengthMeters());

                latest.strideData = new RunStrideData(timeMs, strideLength);

                notifyStrideData(latest.strideData);
                // Unlike the other metrics, which register once when their integrator or
                // accumulator is created, RunStride is registered on every packet carrying a
                // stride length, after its listeners are posted.
                registerCapability(CapabilityType.RunStride);
            }

            // The first total seeds the distance accumulator and registers RunDistance; later
            // totals go through accumulate with their timestamps.
            if (packet.isTotalDistanceSet()) {
                long accumEvents = packet.getTotalDistance();

                if (latest.distanceAccumulator == null) {
                    // accumulator rolls over at the 32-bit limit
                    latest.distanceAccumulator = new CodedValueAccumulator(accumEvents, timeMs, 4294967295L);
                    registerCapability(CapabilityType.RunDistance);
                }
                else
                    latest.distanceAccumulator.accumulate(accumEvents, timeMs);

                // The accumulated count is divided by ten to get meters, so a count of 12345 gives
                // 1234.5 m; the period is the accumulator's raw span read as milliseconds.
                Distance accumDist = Distance.ofMeters(latest.distanceAccumulator.getAccumulated() / 10d);
                TimePeriod accumPeriod = TimePeriod.ofMillis(latest.distanceAccumulator.getRawSpan());

                latest.distanceData = new RunDistanceData(timeMs, accumDist, accumPeriod);

                notifyDistanceData(latest.distanceData);
            }

            // The packet's duration value drives the steps accumulator, with the same rollover
            // limit as distance, and its accumulated count is reported as whole steps in
            // RunStepsData.
            if (packet.isDurationSet()) {
                long accumSteps = packet.getDuration();

                if (latest.stepsAccumulator == null) {
                    latest.stepsAccumulator = new CodedValueAccumulator(accumSteps, timeMs, 4294967295L);
                    registerCapability(CapabilityType.RunSteps);
                }
                else
                    latest.stepsAccumulator.accumulate(accumSteps, timeMs);

                long steps = latest.stepsAccumulator.getAccumulated();
                TimePeriod accumPeriod = TimePeriod.ofMillis(latest.stepsAccumulator.getRawSpan());

                latest.stepsData = new RunStepsData(timeMs, steps, accumPeriod);

                notifyStepsData(latest.stepsData);
            }
        }
    }

    private void notifyDistanceData(@NonNull final ZoneData data) {
        Log2.verbose(TAG, "notifyRunDistanceData", data);

        if (distanceListeners.isEmpty())
            return;

        logger.post(new Runnable() {
            @Override
            public void run() {
                for (ZoneListener listener : distanceListeners)
                    listener.onZones(data);
            }
        });
    }

    @Override
    public void addListener(@NonNull AccelerationListener listener) {
        strideListeners.add(listener);
    }

    /**
     * Returns null until the first packet with a cadence; after resetTrack it keeps returning the
     * pre-reset snapshot until the next cadence arrives.
     */
    @Override
    public TrackData getTrackData() {
        synchronized (latest) {
            return latest.stepRateData;
        }
    }

    @Override
    public void addTrackListener(@NonNull TrackListener listener) {
        stepRateListeners.add(listener);
    }

    @Override
    public void addZoneListener(@NonNull ZoneListener listener) {
        distanceListeners.add(listener);
    }

    /**
     * Drops the listeners of all five metrics; stored snapshots, integrators and accumulators are
     * left as they are.
     */
    @Override
    protected void clearListeners() {
        distanceListeners.clear();
        speedListeners.clear();
        stepRateListeners.clear();
        stepsListeners.clear();
        strideListeners.clear();
    }

    /**
     * Step-count snapshot, null until a packet carrying the duration field arrives.
     */
    @Override
    public SpinDownState getSpinDownState() {
        synchronized (latest) {
            return latest.stepsData;
        }
    }

    @Override
    public void removeListener(@NonNull AccelerationListener listener) {
        strideListeners.remove(listener);
    }

    /**
     * Speed snapshot, null before the first speed sample.
     */
    @Override
    public TimedData getTimedData() {
        synchronized (latest) {
            return latest.speedData;
        }
    }

    @Override
    public void removeTimedListener(@NonNull TimedListener listener) {
        speedListeners.remove(listener);
    }

    /**
     * Only the speed integrator is reset; the stored speedData stays until the next speed sample
     * replaces it, and listeners are posted after the lock is released.
     */
    @Override
    public void resetTimed() {
        synchronized (latest) {
            if (latest.speedIntegrator != null)
                latest.speedIntegrator.reset();
        }

        if (speedListeners.isEmpty())
            return;

        logger.post(new Runnable() {
            @Override
            public void run() {
                for (TimedListener listener : speedListeners)
                    listener.onTimedReset();
            }
        });
    }

    /**
     * This reset belongs to the steps metric alone: it resets only the steps accumulator and
     * notifies steps listeners, while distance, speed and step rate have their own reset methods.
     */
    @Override
    public void reset() {
        synchronized (latest) {
            if (latest.stepsAccumulator != null)
                latest.stepsAccumulator.reset();
        }

        if (stepsListeners.isEmpty())
            return;

        logger.post(new Runnable() {
            @Override
            public void run() {
                for (SpinDownListener listener : stepsListeners)
                    listener.onReset();
            }
        });
    }

    @Override
    public void removeZoneListener(@NonNull ZoneListener listener) {
        distanceListeners.remove(listener);
    }

    /**
     * Resets only the distance accumulator, if one exists yet, then posts onZonesReset to the
     * distance listeners.
     */
    @Override
    public void resetZones() {
        synchronized (latest) {
            if (latest.distanceAccumulator != null)
                latest.distanceAccumulator.reset();
        }

        if (distanceListeners.isEmpty())
            return;

        logger.post(new Runnable() {
            @Override
            public void run() {
                for (ZoneListener listener : distanceListeners)
                    listener.onZonesReset();
            }
        });
    }

    /**
     * Distance snapshot, null before the first total-distance field.
     */
    @Override
    public ZoneData getZones() {
        synchronized (latest) {
            return latest.distanceData;
        }
    }

    /**
     * Packets of any other type are ignored; the cast relies on each type-95 packet being an
     * RscmPacket.
     */
    @Override
    public void processPacket(@NonNull Packet packet) {
        if (packet.isType(95)) {
            handleRunData((RscmPacket) packet);
        }
    }

    @Override
    public void addSpinDownListener(@NonNull SpinDownListener listener) {
        stepsListeners.add(listener);
    }

    @Override
    public void removeSpinDownListener(@NonNull SpinDownListener listener) {
        stepsListeners.remove(listener);
    }

    /**
     * Same shape as resetTimed, but for the step-rate integrator and onTrackReset.
     */
    @Override
    public void resetTrack() {
        synchronized (latest) {
            if (latest.stepRateIntegrator != null)
                latest.stepRateIntegrator.reset();
        }

        if (stepRateListeners.isEmpty())
            return;

        logger.post(new Runnable() {
            @Override
            public void run() {
                for (TrackListener listener : stepRateListeners)
                    listener.onTrackReset();
            }
        });
    }

    /**
     * Stride snapshot; no reset clears it, so it keeps the last stride length received.
     */
    @Override
    public AccelerationState getState() {
        synchronized (latest) {
            return latest.strideData;
        }
    }

    @Override
    public void addTimedListener(@NonNull TimedListener listener) {
        speedListeners.add(listener);
    }

    @Override
    public void removeTrackListener(@NonNull TrackListener listener) {
        stepRateListeners.remove(listener);
    }

    /**
     * Distance snapshot built for each total-distance packet: accumulated meters plus the
     * accumulator's span.
     */
    private static class RunDistanceData extends TimestampedValue implements ZoneData {

        @NonNull
        private final Distance distance;

        @NonNull
        private final TimePeriod period;

        public RunDistanceData(long timeMs, @NonNull Distance distance, @NonNull TimePeriod period) {
            super(timeMs);

            this.distance = distance;
            this.period = period;
        }

        @Override
        @NonNull
        public TimePeriod getAccumPeriod() {
            return period;
        }

        @Override
        @NonNull
        public Distance getAccumDistance() {
            return distance;
        }

        @NonNull
        @Override
        public String toString() {
            return "RunDistanceData [accumDist=" + distance + " accumPeriodMs=" + period.getMillisValue() + " " + getTimeMs() + "]";
        }
    }

    /**
     * Speed snapshot with the last and average speed from the speed integrator plus its
     * accumulated distance and elapsed period.
     */
    private static class RunSpeedData extends TimestampedValue implements TimedData {
        @NonNull
        private final Speed speed;

        @NonNull
        private final Speed avgSpeed;

        @NonNull
        private final Distance distance;

        @NonNull
        private final TimePeriod period;

        public RunSpeedData(long timeMs, @NonNull Speed speed, @NonNull Speed avgSpeed, @NonNull Distance distance, @NonNull TimePeriod period) {
            super(timeMs);

            this.speed = speed;
            this.avgSpeed = avgSpeed;
            this.distance = distance;
            this.period = period;
        }

        @NonNull
        @Override
        public TimePeriod getDuration() {
            return period;
        }

        @NonNull
        @Override
        public Distance getAccumDistance() {
            return distance;
        }

        @NonNull
        @Override
        public Speed getAvgSpeed() {
            return avgSpeed;
        }

        @NonNull
        @Override
        public Speed getSpeed() {
            return speed;
        }

        @NonNull
        @Override
        public String toString() {
            return "Data [speed=" + speed + " avg=" + avgSpeed + ", accumDist=" + distance + ", accumPeriodMs=" + period.getMillisValue() + " " + getTimeMs() + "]";
        }
    }

    /**
     * Step-count snapshot; steps is the accumulator's running total, not a per-packet delta.
     */
    private static class RunStepsData extends TimestampedValue implements SpinDownState {

        private final long steps;

        @NonNull
        private final TimePeriod period;

        public RunStepsData(long timeMs, long steps, @NonNull TimePeriod period) {
            super(timeMs);

            this.steps = steps;
            this.period = period;
        }

        @NonNull
        @Override
        public TimePeriod getAccumPeriod() {
            return period;
        }

        @Override
        public long getAccumSteps() {
            return steps;
        }

        @NonNull
        @Override
        public String toString() {
            return "RunStepsData [accumSteps=" + steps + " accumPeriodMs=" + period.getMillisValue() + " " + getTimeMs() + "]";
        }
    }

    /**
     * Immutable snapshot. getStepRate returns the last rate and getAvgRate returns the
     * average rate.
     */
    private static class RunStepRateData extends TimestampedValue implements TrackData {
        @NonNull
        private final Rate stepRate;

        @NonNull
        private final Rate avgRate;

        /**
         * Kept as a double because it comes straight from the integrator's getAccumEvents.
         */
        private final double accumSteps;

        @NonNull
        private final TimePeriod period;

        public RunStepRateData(long timeMs, @NonNull Rate stepRate, @NonNull Rate avgRate, double accumSteps, @NonNull TimePeriod period) {
            super(timeMs);

            this.stepRate = stepRate;
            this.avgRate = avgRate;
            this.accumSteps = accumSteps;
            this.period = period;
        }

        @NonNull
        @Override
        public TimePeriod getAccumPeriod() {
            return period;
        }

        @NonNull
        @Override
        public Rate getAvgRate() {
            return avgRate;
        }

        @Override
        public double getAccumSteps() {
            return accumSteps;
        }

        @NonNull
        @Override
        public String toString() {
            // The string leaves out avgRate and prints period through TimePeriod's own toString,
            // not as milliseconds like the other snapshots.
            return "RunStepRate.Data [stepRate=" + stepRate + " accumSteps=" + DECIMAL_FORMAT.format(accumSteps) + " accumPeriodMs=" + period + " " + getTimeMs() + "]";
        }

        @NonNull
        @Override
        public Rate getStepRate() {
            return stepRate;
        }
    }

    /**
     * Stride snapshot holding only a length, replaced on every packet that carries one.
     */
    private static class RunStrideData extends TimestampedValue implements AccelerationState {
        @NonNull
        private final Distance distance;

        public RunStrideData(long timeMs, @NonNull Distance distance) {
            super(timeMs);

            this.distance = distance;
        }

        @NonNull
        @Override
        public Distance getStrideLength() {
            return distance;
        }

        @NonNull
        @Override
        public String toString() {
            return "RunStrideData [" + this.distance + " " + getTimeMs() + "]";
        }
    }

    /**
     * Every field starts null and is set only in handleRunData when a packet carries its metric,
     * which is why the getters can return null and the resets check for null.
     */
    private class LatestData {
        CodedValueAccumulator distanceAccumulator;

        ZoneData distanceData;

        RateIntegrator speedIntegrator;

        TimedData speedData;

        RateIntegrator stepRateIntegrator;

        TrackData stepRateData;

        CodedValueAccumulator stepsAccumulator;

        SpinDownState stepsData;

        AccelerationState strideData;
    }
}
