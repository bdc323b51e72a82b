/*
 * Turns the wrapping raw revolution counts and wrapping event times reported by devices into
 * accumulated revolutions, speed and auto-zero updates for both crank and wheel. processPacket
 * feeds crank data from CpmDataSource packets and wheel data from CpmSensorData packets into two
 * trackers that share one processSample routine. Each tracker subclass decides how its result is
 * stored, published to its own listener set and registered as a capability. All tracker state is
 * guarded by the single trackers lock. Subclasses supply onAutoZeroDetected, which runs when a
 * tracker's auto-zero period passes without a new event time.
 */
package app.device.helper;

import app.ant.queue.CodedTimeAccumulator;
import app.ant.queue.CodedValueAccumulator;
import app.device.api.Capability;
import app.device.api.TorqueControl;
import app.device.api.WorkoutControl;
import app.log.PrefixLogger;
import app.packet.Packet;
import app.sensor.model.DeviceType;
import app.trainer.cpm.CpmDataSource;
import app.trainer.cpm.CpmSensorData;
import app.units.AngularSpeed;
import app.units.TimePeriod;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class CrankWheelRevsHelper extends CharacteristicHelper implements
        TorqueControl, WorkoutControl {

    /**
     * processSample keeps a rate only if it is strictly below these limits, so crank rates of 255
     * rpm or more and wheel rates of 3000 rpm or more are treated as spikes.
     */
    private static final double CRANK_MAX_RPM = 255;
    private static final double WHEEL_MAX_RPM = 3000;

    @androidx.annotation.NonNull
    private static final PrefixLogger TAG = new PrefixLogger("CrankWheelRevsHelper");

    @androidx.annotation.NonNull
    private final CopyOnWriteArraySet<TorqueListener> crankListeners = new CopyOnWriteArraySet<>();
    @androidx.annotation.NonNull
    private final CopyOnWriteArraySet<WorkoutListener> wheelListeners = new CopyOnWriteArraySet<>();

    @androidx.annotation.NonNull
    private final RevsTrackers trackers = new RevsTrackers();

    public CrankWheelRevsHelper(@androidx.annotation.NonNull Host host) {
        super(host);
    }

    protected void notifyCrankRevsData(@androidx.annotation.NonNull final TorqueSample sample) {

        TAG.verbose("notifyCrankRevsData", sample);
        if (crankListeners.isEmpty()) {
            return;
        }

        logger.post(new Runnable() {
            @Override
            public void run() {
                for (TorqueListener listener : crankListeners) {
                    listener.onSample(sample);
                }
            }
        });
    }

    protected void notifyWheelRevsData(@androidx.annotation.NonNull final WorkoutSample sample) {

        TAG.verbose("notifyWheelRevsData", sample);
        if (wheelListeners.isEmpty()) {
            return;
        }

        logger.post(new Runnable() {
            @Override
            public void run() {
                for (WorkoutListener listener : wheelListeners) {
                    listener.onSample(sample);
                }
            }
        });
    }

    @Override
    public TorqueSample getTorqueSample() {
        synchronized (trackers) {
            // null until the crank tracker has published its first sample.
            return trackers.crank.lastCrankData;
        }
    }

    /**
     * The new period takes effect from the next wheel packet whose event time has not changed.
     */
    @Override
    public void setWeight(@androidx.annotation.NonNull TimePeriod autoZeroTime) {
        TAG.info("setWheelRevsAutoZeroTime", autoZeroTime);
        synchronized (trackers) {
            trackers.wheel.autoZeroTime = autoZeroTime;
        }
    }

    @Override
    public void addListener(@androidx.annotation.NonNull WorkoutListener listener) {
        wheelListeners.add(listener);
    }

    /**
     * Returns null until the wheel tracker has published its first sample.
     */
    @Override
    public WorkoutSample getSample() {
        synchronized (trackers) {
            return trackers.wheel.lastWheelData;
        }
    }

    @Override
    public void addListener(@androidx.annotation.NonNull TorqueListener listener) {
        crankListeners.add(listener);
    }

    @Override
    protected void clearListeners() {
        crankListeners.clear();
        wheelListeners.clear();
    }

    @Override
    public void removeListener(@androidx.annotation.NonNull TorqueListener listener) {
        crankListeners.remove(listener);
    }

    @Override
    protected void onConnected() {
        TAG.info("onDeviceConnected");
        super.onConnected();
    }

    @Override
    protected void onTransitionStart() {
        TAG.info("onDeviceNotConnected");
        super.onTransitionStart();
    }

    @Override
    public void processPacket(@androidx.annotation.NonNull Packet packet) {

        // reference to now
        long now = packet.getTimeMs();

        // One lock covers both trackers, so counters, estimators and last data cannot change while
        // a getter holds the same lock.
        synchronized (trackers) {

            // Crank events
            if (packet instanceof CpmDataSource) {

                CpmDataSource cpmPacket = (CpmDataSource) packet;
                if (cpmPacket.hasCrankRevs()) {
                    trackers.crank.onCrankEvent(now, cpmPacket);
                }
            }

            // Wheel events
            if (packet instanceof CpmSensorData) {

                // This check is separate from the crank branch, so a packet that implements both
                // interfaces updates both trackers.
                CpmSensorData csdPacket = (CpmSensorData) packet;
                if (csdPacket.hasWheelRevs()) {
                    trackers.wheel.onWheelEvent(csdPacket, now);
                }
            }
        }
    }

    @Override
    public void removeListener(@androidx.annotation.NonNull WorkoutListener listener) {
        wheelListeners.remove(listener);
    }

    @Override
    public void setTorqueWeight(@androidx.annotation.NonNull TimePeriod autoZeroTime) {
        TAG.info("setCrankRevsAutoZeroTime", autoZeroTime);
        synchronized (trackers) {
            trackers.crank.autoZeroTime = autoZeroTime;
        }
    }

    /**
     * Called from processSample while the trackers lock is held, after the data has been
     * republished with its auto-zero flags set.
     */
    protected abstract void onAutoZeroDetected();

    public long getCrankRevCount() {
        synchronized (trackers) {
            return trackers.crank.getRevCount();
        }
    }

    /**
     * Returns 0 before the first wheel sample creates the counter.
     */
    public long getWheelRevCount() {
        synchronized (trackers) {
            return null == trackers.wheel.revCounter
                    ? 0 : trackers.wheel.revCounter.getAccumulated();
        }
    }

    public boolean hasCrankRevs() {
        synchronized (trackers) {
            return null != trackers.crank.revCounter;
        }
    }

    public boolean hasWheelRevs() {
        synchronized (trackers) {
            return null != trackers.wheel.revCounter;
        }
    }

    /**
     * Inner rather than static so each tracker can reach registerCapability, the notify methods,
     * getHost and onAutoZeroDetected of the enclosing helper.
     */
    private abstract class RevsTracker {

        @androidx.annotation.NonNull
        final PrefixLogger log;
        final double maxRpm;

        @androidx.annotation.NonNull
        TimePeriod autoZeroTime;
        /**
         * Both stay null until the first sample; processSample treats either one being null as a
         * fresh start.
         */
        CodedValueAccumulator revCounter;
        CodedTimeAccumulator rpmEstimator;

        RevsTracker(@androidx.annotation.NonNull TimePeriod zeroTime, double maxSpeed, String tag) {
            autoZeroTime = zeroTime;
            maxRpm = maxSpeed;
            log = new PrefixLogger("CrankWheelRevsHelper-" + tag);
        }

        /**
         * rawCount wraps at revMaxCount and rawTime wraps at maxTime, counted in units of 1/scale
         * second. A rawTime equal to the previous one means no new revolution event since the last
         * packet.
         */
        void processSample(long now,
                           long rawCount,
                           long revMaxCount,
                           int rawTime,
                           int maxTime,
                           int scale) {
            if (null == rpmEstimator || null == revCounter) {
                revCounter = new CodedValueAccumulator(rawCount, now, revMaxCount);
                // Integer arithmetic: with maxTime 0xFFFF and a scale of 1024, 65535 / 1024 = 63,
                // giving 63000 ms. A scale of 0 throws ArithmeticException here.
                int maxMs = maxTime / scale * 1000;
                rpmEstimator = new CodedTimeAccumulator(maxMs, scale, log.getTag());
                rpmEstimator.addSample(rawTime, now);
                // The first sample only sets baselines and publishes zero speed with zero totals,
                // which does not register the capability.
                publishRevs(now, rawCount, AngularSpeed.ZERO, 0, 0);
                return;
            }

            // Check if a new revolution event time was reported
            if (rpmEstimator.getLastRawValue() != rawTime) {
                // Yes, compute the rpm over the interval since the previous event
                long changedBy = (rawCount - revCounter.getLastValue()) & revMaxCount;
                // Masking undoes wrap-around: with 0xFFFF, counts of 65534 then 2 give changedBy
                // 4, and event times are handled the same way. Example: 2 revolutions over 1024
                // ticks at 1024 ticks per second give deltaSec 1 and 120 rpm.
                double relativeUpdate = (rawTime - rpmEstimator.getLastRawValue()) & maxTime;
                double deltaSec = 1d * relativeUpdate / scale;
                double rpm = changedBy / deltaSec * 60d; // convert to rev per min

                // addSample is evaluated first, so it always runs and the time baseline advances
                // even when the rpm is then rejected.
                if (rpmEstimator.addSample(rawTime, now) && rpm < maxRpm) {

                    revCounter.accumulate(rawCount, now);

                    // The correction is applied after the spike test, so the limit is checked
                    // against the uncorrected rate.
                    double adjRpm = adjustRpm(rpm);
                    AngularSpeed cSpeed = AngularSpeed.fromRpmValue(adjRpm);
                    long accumRevs = revCounter.getAccumulated();

                    // Passes the latest event interval in ms, which publishRevs adds to its
                    // running time total.
                    publishRevs(now, rawCount, cSpeed, accumRevs, rpmEstimator.getLastDeltaMs());
                }
                else {
                    log.warn("add spike rpm=", rpm, "deltaRevs=", changedBy, "deltaTimeSec=",
                            deltaSec, "resetting");
                    // Moves the counter baseline to the current raw count without adding to the
                    // total, so revolutions in a rejected interval are never counted.
                    revCounter.setValues(rawCount, now);
                }
            }
            else {
                // No, check if we need to auto-zero yet...
                if (now - revCounter.getLastChangedRaw() >= autoZeroTime.getMillisValue()) {
                    log.verbose("add time-based auto-zero detected");
                    // Both flags set to true mark the republished sample as auto-zeroed;
                    // onAutoZeroDetected runs after that publish.
                    updateRevs(now, true, true);
                    onAutoZeroDetected();
                }
                else {
                    // No auto-zero yet
                    updateRevs(now, false, false);
                }
            }
        }

        abstract void publishRevs(long timestamp,
                                  long counter,
                                  @androidx.annotation.NonNull AngularSpeed speed,
                                  long accumRevs,
                                  long accumTime);

        /**
         * Refreshes the time and auto-zero flags of the last published data without changing its
         * counts. Does nothing before the first publish.
         */
        abstract void updateRevs(long timestamp, boolean detectedAutoZero, boolean autoZeroField);

        long getRevCount() {
            return null != revCounter ? revCounter.getAccumulated() : 0;
        }

        /**
         * The default returns the rate unchanged; only the crank tracker overrides it.
         */
        double adjustRpm(double speed) {
            return speed;
        }
    }

    private class CrankRevsTracker extends RevsTracker {

        private CrankRevsData lastCrankData;

        CrankRevsTracker() {
            super(TorqueControl.DEFAULT_WEIGHT, CRANK_MAX_RPM, "Crank");
        }

        /**
         * For the connection type checked here, 60 rpm is reported as 0.8652 × 60 + 5.2617 ≈ 57.17
         * rpm. Other connections pass the rate through unchanged.
         */
        @Override
        double adjustRpm(double speed) {
            // Cadence from a Kinetic In Ride unit is linearly corrected
            return getHost().getConnection().equals(DeviceType.KINETIC_IN_RIDE)
                    ? 0.8652 * speed + 5.2617
                    : speed;
        }

        @Override
        void updateRevs(long timestamp, boolean detectedAutoZero, boolean autoZeroField) {
            if (null == lastCrankData) {
                return;
            }
            lastCrankData = lastCrankData.withTime(timestamp, detectedAutoZero, autoZeroField);
            notifyCrankRevsData(lastCrankData);
        }

        void onCrankEvent(long time, @androidx.annotation.NonNull CpmDataSource cds) {
            // The crank revolution count and the event time both wrap at 16 bits; time is measured
            // in the source's ticks per second.
            processSample(time, cds.getCrankRevs(), 0xFFFFL, cds.getCrankRevsTicks(), 0xFFFF,
                    cds.getCrankTicksPerSecond());
        }

        @Override
        void publishRevs(long timestamp,
                         long counterValue,
                         @androidx.annotation.NonNull AngularSpeed speed,
                         long accumRevs,
                         long accumPeriod) {
            // Running time total: 0 on the first publish, then the previous total plus each
            // accepted interval in ms.
            long counter = null != lastCrankData
                    ? lastCrankData.getCounter() + accumPeriod : 0;
            lastCrankData = new CrankRevsData(timestamp, (int) counterValue,
                    speed, accumRevs, counter);
            // Registered only once a positive speed appears, so the zero-speed first sample alone
            // does not announce crank data.
            if (speed.isPositive()) {
                registerCapability(Capability.CapabilityType.CrankRevs);
            }
            notifyCrankRevsData(lastCrankData);
        }
    }

    private class WheelRevsTracker extends RevsTracker {

        private WheelRevsData lastWheelData;

        WheelRevsTracker() {
            super(WorkoutControl.DEFAULT_VALUE, WHEEL_MAX_RPM, "Wheel");
        }

        @Override
        void updateRevs(long timestamp, boolean detectedAutoZero, boolean autoZeroField) {
            if (null == lastWheelData) {
                return;
            }
            lastWheelData = lastWheelData.withTimeMs(timestamp, detectedAutoZero, autoZeroField);
            notifyWheelRevsData(lastWheelData);
        }

        @Override
        void publishRevs(long timestamp,
                         long counterValue,
                         @androidx.annotation.NonNull AngularSpeed speed,
                         long accumRevs,
                         long accumPeriod) {
            long counter = null != lastWheelData
                    ? lastWheelData.getCounter() + accumPeriod : 0;
            // counterValue stays a long here, while the crank data narrows it to int.
            lastWheelData = new WheelRevsData(timestamp, counterValue,
                    speed, accumRevs, counter);
            if (speed.isPositive()) {
                registerCapability(Capability.CapabilityType.WheelRevs);
            }
            notifyWheelRevsData(lastWheelData);
        }

        void onWheelEvent(@androidx.annotation.NonNull CpmSensorData csd, long time) {
            long mainCounter = csd.getWheelRevs();
            // The wheel revolution count wraps at 32 bits, unlike the 16-bit crank count; the
            // event time still wraps at 16 bits.
            processSample(time, mainCounter, 0xFFFFFFFFL, csd.getWheelRevsTicks(), 0xFFFF,
                    csd.getWheelTicksPerSecond());
        }
    }

    /**
     * Grouping both trackers in one object lets that object serve as the single lock for both.
     */
    private class RevsTrackers {

        @androidx.annotation.NonNull
        final CrankRevsTracker crank = new CrankRevsTracker();
        @androidx.annotation.NonNull
        final WheelRevsTracker wheel = new WheelRevsTracker();
    }
}
