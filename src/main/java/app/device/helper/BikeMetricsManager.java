/*
 * Turns each CpmmPacket passed to processPacket into cycling metrics and hands them to listener
 * sets, one set per metric. The superclass handles the packet first. Then, under one lock on the
 * shared Processors object, the steps run in a fixed order. Elapsed time is computed first, then
 * torque-derived power, which is written into packets that carry no power of their own.
 * Accumulated power comes next and the balance step reuses it, followed by the smoothness,
 * effectiveness, dead-spot, energy and extreme-magnitude steps. Each step that fires stores a new
 * data object as its latest state, registers a capability and posts its callbacks to the handler,
 * while the sensor-interface getters and add/remove methods read or change those fields under the
 * same lock.
 */
package app.device.helper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.ant.queue.CodedTimeAccumulator;
import app.ant.queue.CodedValueAccumulator;
import app.device.api.Capability.CapabilityType;
import app.device.api.CrankPowerSensor;
import app.device.api.DistanceSensor;
import app.device.api.DriveSensor;
import app.device.api.Drivetrain;
import app.device.api.EffortSensor;
import app.device.api.PedalSensor;
import app.device.api.RotationSensor;
import app.device.api.SlopeSensor;
import app.device.api.TimestampedValue;
import app.device.api.TorqueControl.TorqueSample;
import app.device.api.WheelSensor;
import app.device.api.WorkoutControl.WorkoutSample;
import app.log.PrefixLogger;
import app.packet.Packet;
import app.units.Angle;
import app.units.AngularSpeed;
import app.units.Energy;
import app.units.Force;
import app.units.Power;
import app.units.TimePeriod;
import app.units.Torque;
import cycling.power.cpmm.CpmmPacket;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Each implemented interface is served by one processor, and the pairing does not follow the
 * interface names. Drivetrain maps to torque, CrankPowerSensor to power, EffortSensor to pedal
 * power contribution and DistanceSensor to pedal power balance. PedalSensor maps to dead-spot
 * angles, RotationSensor to energy, DriveSensor to extreme magnitudes, WheelSensor to pedal
 * smoothness and SlopeSensor to torque effectiveness.
 */
public class BikeMetricsManager extends CrankWheelRevsHelper
        implements Drivetrain,
                CrankPowerSensor,
                EffortSensor,
                DistanceSensor,
                PedalSensor,
                RotationSensor,
                DriveSensor,
                WheelSensor,
                SlopeSensor {
    @NonNull
    private static final PrefixLogger LOGGER = new PrefixLogger("CPMM_Helper");

    /**
     * This object is also the lock that every getter, listener change and packet-processing pass
     * synchronizes on, so state and listener sets are seen consistently across threads.
     */
    @NonNull
    private final BikeMetricsManager.Processors processors = new BikeMetricsManager.Processors();

    /**
     * Groups the per-metric state holders. Only the time step has no listeners or latest state;
     * the others each keep their own listener set or sets plus a latest data object that is null
     * until their first matching packet.
     */
    private class Processors {
        @NonNull
        final TorqueProcessor torque = new TorqueProcessor();
        @NonNull
        final PedalPowerNotifier pedalPowerNotifier = new PedalPowerNotifier();
        @NonNull
        final TimeProcessor time = new TimeProcessor();
        @NonNull
        final PowerNotifier power = new PowerNotifier();
        @NonNull
        final EnergyNotifier energy = new EnergyNotifier();
        @NonNull
        final DeadSpotAnglesNotifier deadSpotAngles = new DeadSpotAnglesNotifier();
        @NonNull
        final ExtremeMagnitudesNotifier extremeMagnitudes = new ExtremeMagnitudesNotifier();
        @NonNull
        final PedalSmoothnessNotifier pedalSmoothness = new PedalSmoothnessNotifier();
        @NonNull
        final TorqueEffectivenessNotifier torqueEffectiveness = new TorqueEffectivenessNotifier();
    }

    public BikeMetricsManager(@NonNull Host host) {
        super(host);
    }

    /**
     * Adding a listener that is already present does nothing, because the underlying set is a
     * CopyOnWriteArraySet.
     */
    @Override
    public void addDrivetrainListener(@NonNull DrivetrainListener listener) {
        synchronized (this.processors) {
            this.processors.torque.listeners.add(listener);
        }
    }

    /**
     * Only logs; no processor state is reset when auto zero is reported.
     */
    @Override
    protected void onAutoZeroDetected() {
        LOGGER.info("onAutoZeroDetected");
    }

    /**
     * Returns the energy step's latest object, which stays null until a packet with energy has
     * been processed.
     */
    @Override
    public RotationState getRotationState() {
        synchronized (this.processors) {
            return this.processors.energy.latestData;
        }
    }

    @Override
    public void addRotationListener(@NonNull RotationListener listener) {
        synchronized (this.processors) {
            this.processors.energy.listeners.add(listener);
        }
    }

    /**
     * Wheel listeners receive the pedal smoothness data built by that step.
     */
    @Override
    public void addWheelListener(@NonNull WheelListener listener) {
        synchronized (this.processors) {
            this.processors.pedalSmoothness.listeners.add(listener);
        }
    }

    /**
     * Slope listeners receive torque effectiveness data.
     */
    @Override
    public void addSlopeListener(@NonNull SlopeListener listener) {
        synchronized (this.processors) {
            this.processors.torqueEffectiveness.listeners.add(listener);
        }
    }

    /**
     * Pedal state is the dead-spot angle data; it is null until a packet reports a force-limit or
     * cadence-limit field.
     */
    @Override
    public PedalState getPedalState() {
        synchronized (this.processors) {
            return this.processors.deadSpotAngles.latestData;
        }
    }

    @Override
    public void addCrankPowerListener(@NonNull CrankPowerListener listener) {
        synchronized (this.processors) {
            this.processors.power.listeners.add(listener);
        }
    }

    /**
     * Drive state is the extreme magnitudes data; it is null until a packet has any extreme angle,
     * force or torque.
     */
    @Override
    public DriveState getDriveState() {
        synchronized (this.processors) {
            return this.processors.extremeMagnitudes.latestData;
        }
    }

    @Override
    public void addPedalListener(@NonNull PedalSensorListener listener) {
        synchronized (this.processors) {
            this.processors.deadSpotAngles.listeners.add(listener);
        }
    }

    @Override
    @Nullable
    public WheelState getWheelState() {
        synchronized (this.processors) {
            return this.processors.pedalSmoothness.latestData;
        }
    }

    /**
     * The power step runs for every CpmmPacket, so after the first such packet this is non-null
     * even if the packet carried no power field.
     */
    @Override
    public CrankPowerState getCrankPowerState() {
        synchronized (this.processors) {
            return this.processors.power.latestData;
        }
    }

    @Override
    public void removePedalListener(@NonNull PedalSensorListener listener) {
        synchronized (this.processors) {
            this.processors.deadSpotAngles.listeners.remove(listener);
        }
    }

    @Override
    public void removeDrivetrainListener(@NonNull DrivetrainListener listener) {
        synchronized (this.processors) {
            this.processors.torque.listeners.remove(listener);
        }
    }

    /**
     * Effort state is only produced when a packet has both balance and balance-left data, so it
     * can stay null while distance state is set.
     */
    @Override
    public EffortState getEffortState() {
        synchronized (this.processors) {
            return this.processors.pedalPowerNotifier.latestContributionData;
        }
    }

    @Override
    public void removeCrankPowerListener(@NonNull CrankPowerListener listener) {
        synchronized (this.processors) {
            this.processors.power.listeners.remove(listener);
        }
    }

    @Override
    public void addDriveListener(@NonNull DriveListener listener) {
        synchronized (this.processors) {
            this.processors.extremeMagnitudes.listeners.add(listener);
        }
    }

    /**
     * The superclass clears its own listeners first. Then all nine listener sets held by the
     * processors are emptied, while the latest data objects are kept, so the getters still return
     * the last values.
     */
    @Override
    protected void clearListeners() {
        super.clearListeners();
        synchronized (this.processors) {
            this.processors.extremeMagnitudes.listeners.clear();
            this.processors.energy.listeners.clear();
            this.processors.deadSpotAngles.listeners.clear();
            this.processors.power.listeners.clear();
            this.processors.torque.listeners.clear();
            this.processors.pedalPowerNotifier.balanceListeners.clear();
            this.processors.pedalPowerNotifier.contributionListeners.clear();
            this.processors.pedalSmoothness.listeners.clear();
            this.processors.torqueEffectiveness.listeners.clear();
        }
    }

    @Override
    public void removeSlopeListener(@NonNull SlopeListener listener) {
        synchronized (this.processors) {
            this.processors.torqueEffectiveness.listeners.remove(listener);
        }
    }

    /**
     * Effort listeners are fed by the contribution part of the pedal power step.
     */
    @Override
    public void addEffortListener(@NonNull EffortListener listener) {
        synchronized (this.processors) {
            this.processors.pedalPowerNotifier.contributionListeners.add(listener);
        }
    }

    /**
     * Distance listeners are fed by the pedal power balance part of the same step.
     */
    @Override
    public void addDistanceListener(@NonNull DistanceListener listener) {
        synchronized (this.processors) {
            this.processors.pedalPowerNotifier.balanceListeners.add(listener);
        }
    }

    @Override
    public void removeRotationListener(@NonNull RotationListener listener) {
        synchronized (this.processors) {
            this.processors.energy.listeners.remove(listener);
        }
    }

    @Override
    public DistanceState getDistanceState() {
        synchronized (this.processors) {
            return this.processors.pedalPowerNotifier.latestBalanceData;
        }
    }

    @Override
    public void removeEffortListener(@NonNull EffortListener listener) {
        synchronized (this.processors) {
            this.processors.pedalPowerNotifier.contributionListeners.remove(listener);
        }
    }

    /**
     * Non-CPMM packets only reach the superclass. For CPMM packets the whole chain runs under the
     * processors lock, so two packets are never processed in an interleaved way.
     */
    @Override
    public void processPacket(@NonNull Packet p) {
        // The superclass sees the packet before the torque step asks it for crank or wheel samples
        // through getTorqueSample and getSample.
        super.processPacket(p);
        if (p instanceof CpmmPacket) {
            CpmmPacket pkt = (CpmmPacket)p;
            synchronized (this.processors) {
                // Time must come first: the torque, power, balance and energy steps all take this
                // elapsed value, not the packet's own timestamp.
                long timeMs = this.processors.time.computeTime(pkt);
                // Returns 0.0 when the packet has no torque field or when the needed rev data is
                // missing. For a packet with neither power nor torque, the next lines therefore
                // set its power to 0.0.
                double power = this.processors.torque.calculate(pkt, timeMs);
                if (!pkt.hasPower()) {
                    pkt.setPower(power);
                }

                // Reads pkt.getPower after the possible write above, so the accumulated power
                // integrates torque-derived power for packets that lacked their own.
                double accumulatedPower = this.processors.power.calculate(pkt, timeMs);
                // The balance and contribution objects carry this accumulated power and the
                // elapsed time from the time step.
                this.processors.pedalPowerNotifier.process(pkt, accumulatedPower, timeMs);
                this.processors.pedalSmoothness.process(pkt);
                this.processors.torqueEffectiveness.process(pkt);
                this.processors.deadSpotAngles.process(pkt);
                this.processors.energy.process(pkt, timeMs);
                this.processors.extremeMagnitudes.process(pkt);
            }
        }

    }

    @Override
    public void removeDistanceListener(@NonNull DistanceListener listener) {
        synchronized (this.processors) {
            this.processors.pedalPowerNotifier.balanceListeners.remove(listener);
        }
    }

    /**
     * Null until a packet with torque data passes all source checks in the torque step.
     */
    @Override
    public DrivetrainState getDrivetrainState() {
        synchronized (this.processors) {
            return this.processors.torque.latestData;
        }
    }

    /**
     * Slope state is the torque effectiveness data, null until a packet has torque-effect fields.
     */
    @Override
    @Nullable
    public SlopeState getState() {
        synchronized (this.processors) {
            return this.processors.torqueEffectiveness.latestData;
        }
    }

    @Override
    public void removeDriveListener(@NonNull DriveListener listener) {
        synchronized (this.processors) {
            this.processors.extremeMagnitudes.listeners.remove(listener);
        }
    }

    @Override
    public void removeWheelListener(@NonNull WheelListener listener) {
        synchronized (this.processors) {
            this.processors.pedalSmoothness.listeners.remove(listener);
        }
    }

    /**
     * Holds two listener sets and two latest states for the balance and contribution objects,
     * which process builds from the same numbers.
     */
    private class PedalPowerNotifier {
        @NonNull
        final Set<EffortListener> contributionListeners;
        EffortState latestContributionData;
        @NonNull
        final Set<DistanceListener> balanceListeners;
        DistanceState latestBalanceData;

        private PedalPowerNotifier() {
            this.contributionListeners = new CopyOnWriteArraySet<>();
            this.balanceListeners = new CopyOnWriteArraySet<>();
        }

        /**
         * One Runnable is posted per update only if the set is non-empty at call time. The loop
         * reads the set when the Runnable runs, so a listener added in between also gets the
         * value, and the Runnable does not take the processors lock.
         */
        void notifyBalance(@NonNull DistanceState state) {
            LOGGER.verbose("notifyBikePedalPowerBalanceData", state);
            if (!this.balanceListeners.isEmpty()) {
                BikeMetricsManager.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (DistanceListener listener : PedalPowerNotifier.this.balanceListeners) {
                            listener.onState(state);
                        }

                    }
                });
            }
        }

        void notifyContribution(@NonNull EffortState state) {
            LOGGER.verbose("notifyBikePedalPowerContributionData", state);
            if (!this.contributionListeners.isEmpty()) {
                BikeMetricsManager.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (EffortListener listener : PedalPowerNotifier.this.contributionListeners) {
                            listener.onState(state);
                        }

                    }
                });
            }
        }

        /**
         * Nothing happens without a balance field. The contribution object is only built inside
         * that branch, so a packet with balance-left but no balance produces neither object.
         */
        synchronized void process(@NonNull CpmmPacket p, double accumulatedPower, long accumulatedTimeMs) {
            if (p.hasBalance()) {
                double power = p.getPower();
                long timeMs = p.getTimeMs();
                float pedalPowerBalance = p.getBalanceValue();
                // timeMs is the packet's timestamp, while accumulatedTimeMs is the elapsed total
                // from the time step that goes with accumulatedPower.
                BikePedalPowerBalanceData bikePedalPowerBalanceData = new BikePedalPowerBalanceData(timeMs, power, accumulatedPower, accumulatedTimeMs, pedalPowerBalance);
                this.notifyBalance(this.latestBalanceData = bikePedalPowerBalanceData);
                BikeMetricsManager.this.registerCapability(CapabilityType.BikePedalPowerBalance);
                if (p.hasBalanceLeft()) {
                    // Built from exactly the same five values as the balance object; only the
                    // subclass derives per-side power and effort from them.
                    BikePedalPowerContributionData bikePedalPowerContributionData = new BikePedalPowerContributionData(timeMs, power, accumulatedPower, accumulatedTimeMs, pedalPowerBalance);
                    this.notifyContribution(this.latestContributionData = bikePedalPowerContributionData);
                    BikeMetricsManager.this.registerCapability(CapabilityType.BikePedalPowerContribution);
                }
            }

        }
    }

    /**
     * Tells which counter the elapsed time was taken from, so a change between packets can be
     * logged.
     */
    private enum TimeSource {
        WHEEL,
        CRANK,
        SYSTEM
    }

    /**
     * Produces a running elapsed time in ms for each CPMM packet from the best clock it carries.
     * Each accumulator is created once, from the first packet that has that rev field, and is
     * never rebuilt.
     */
    private class TimeProcessor {
        CodedTimeAccumulator wheelRevsCalculator;
        CodedTimeAccumulator crankRevsCalculator;
        final PrefixLogger logger = new PrefixLogger("CPMM_Helper.TimeProcessor");
        /**
         * Null until the first computeTime call, which is how the first-use log is told apart from
         * a source change.
         */
        BikeMetricsManager.TimeSource lastTimeSource = null;
        /**
         * -1 marks that no packet has yet fallen back to the system clock.
         */
        long systemStartMs = -1L;

        /**
         * Wheel revs win over crank revs, which win over the packet's own timestamp. Each source
         * keeps its own total, so the value returned after a source switch continues that source's
         * count and is not joined to the previous one.
         */
        synchronized long computeTime(@NonNull CpmmPacket p) {
            long time = p.getTimeMs();
            long totalMs;
            BikeMetricsManager.TimeSource timeSource;
            if (p.hasWheelRevs()) {
                // The rollover and ticks-per-second limits are taken from the first wheel packet
                // only; later packets with other limits still use this accumulator.
                if (this.wheelRevsCalculator == null) {
                    int rolloverTicks = p.getWheelRevsTicksMax();
                    int maxGapMs = p.getWheelTicksPerSecond();
                    this.wheelRevsCalculator = new CodedTimeAccumulator(rolloverTicks, maxGapMs, "CPM-wheelRevs-pwr");
                }

                this.wheelRevsCalculator.addSample(p.getWheelRevsTicks(), time);
                totalMs = this.wheelRevsCalculator.getTotalMs();
                timeSource = BikeMetricsManager.TimeSource.WHEEL;
            } else if (p.hasCrankRevs()) {
                // Same lazy setup as for wheel revs, but from the first crank packet's own limits.
                if (this.crankRevsCalculator == null) {
                    int rolloverTicks = p.getCrankRevsTicksMax();
                    int maxGapMs = p.getCrankTicksPerSecond();
                    this.crankRevsCalculator = new CodedTimeAccumulator(rolloverTicks, maxGapMs, "CPM-crankRevs-pwr");
                }

                this.crankRevsCalculator.addSample(p.getCrankRevsTicks(), time);
                totalMs = this.crankRevsCalculator.getTotalMs();
                timeSource = BikeMetricsManager.TimeSource.CRANK;
            } else {
                // The first packet on this path becomes time zero. For example, a first packet at
                // 5000 ms returns 0, and a later one at 6250 ms returns 1250.
                if (this.systemStartMs == -1L) {
                    this.systemStartMs = time;
                }

                totalMs = time - this.systemStartMs;
                timeSource = BikeMetricsManager.TimeSource.SYSTEM;
            }

            // A source change is only logged; the returned total still comes from the new source.
            if (this.lastTimeSource != null && this.lastTimeSource != timeSource) {
                this.logger.error("process time source changed from", this.lastTimeSource, "to", timeSource);
            } else if (this.lastTimeSource == null) {
                this.logger.verbose("process using time source", timeSource);
            }

            this.lastTimeSource = timeSource;
            return totalMs;
        }
    }

    /**
     * Builds extreme angle, force and torque data when a packet carries any of the three groups.
     */
    private class ExtremeMagnitudesNotifier {
        DriveState latestData;
        @NonNull
        final Set<DriveListener> listeners = new CopyOnWriteArraySet<>();

        void notifyListeners(@NonNull DriveState extremeMagnitudesData) {
            LOGGER.verbose("notifyBikeExtremeMagnitudesData", extremeMagnitudesData);
            if (!this.listeners.isEmpty()) {
                BikeMetricsManager.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (DriveListener listener : ExtremeMagnitudesNotifier.this.listeners) {
                            listener.onState(extremeMagnitudesData);
                        }

                    }
                });
            }
        }

        synchronized void process(@NonNull CpmmPacket p) {
            boolean hasAngles = p.hasExtremeAngles();
            boolean hasForce = p.hasExtremeForce();
            boolean hasTorque = p.hasExtremeTorque();
            // All six values are read as soon as any one flag is set, but only the flagged groups
            // are wrapped into unit objects; the others are stored as null. For example, force
            // alone yields null angles and torques.
            if (hasAngles || hasForce || hasTorque) {
                int angleMax = p.getExtremeAngleMax();
                int angleMin = p.getExtremeAngleMin();
                int forceMax = p.getExtremeForceMax();
                int forceMin = p.getExtremeForceMin();
                double torqueMax = p.getExtremeTorqueMax();
                double torqueMin = p.getExtremeTorqueMin();
                Angle angleMaxObj = hasAngles ? Angle.fromDegrees(angleMax) : null;
                Angle angleMinObj = hasAngles ? Angle.fromDegrees(angleMin) : null;
                Force forceMaxObj = hasForce ? Force.fromNewtons(forceMax) : null;
                Force forceMinObj = hasForce ? Force.fromNewtons(forceMin) : null;
                Torque torqueMaxObj = hasTorque ? Torque.ofNewtonMeters(torqueMax) : null;
                Torque torqueMinObj = hasTorque ? Torque.ofNewtonMeters(torqueMin) : null;
                DriveState extremeMagnitudesData = (this.latestData = new BikeExtremeMagnitudesData(p.getTimeMs(), angleMaxObj, angleMinObj, forceMaxObj, forceMinObj, torqueMaxObj, torqueMinObj));
                this.notifyListeners(extremeMagnitudesData);
                BikeMetricsManager.this.registerCapability(CapabilityType.BikeExtremeMagnitudes);
            }

        }
    }

    /**
     * Builds top and bottom dead-spot angles in degrees from two packet fields.
     */
    private class DeadSpotAnglesNotifier {
        PedalState latestData;
        @NonNull
        final Set<PedalSensorListener> listeners = new CopyOnWriteArraySet<>();

        void notifyListeners(@NonNull PedalState deadSpotAnglesData) {
            LOGGER.verbose("notifyBikeDeadSpotAnglesData", deadSpotAnglesData);
            if (!this.listeners.isEmpty()) {
                BikeMetricsManager.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (PedalSensorListener listener : DeadSpotAnglesNotifier.this.listeners) {
                            listener.onState(deadSpotAnglesData);
                        }

                    }
                });
            }
        }

        synchronized void process(@NonNull CpmmPacket p) {
            // The top angle comes from the force-limit field and the bottom angle from the
            // cadence-limit field. Either one alone is enough, and the missing one is stored as
            // null.
            boolean hasTopDeadSpotAngle = p.hasForceLimit();
            boolean hasBottomDeadSpotAngle = p.hasCadenceLimit();
            if (hasTopDeadSpotAngle || hasBottomDeadSpotAngle) {
                int topDeadSpotAngle = p.getForceLimit();
                int bottomDeadSpotAngle = p.getCadenceLimit();
                Angle bottomDeadSpotAngleObj = hasBottomDeadSpotAngle ? Angle.fromDegrees(bottomDeadSpotAngle) : null;
                Angle topDeadSpotAngleObj = hasTopDeadSpotAngle ? Angle.fromDegrees(topDeadSpotAngle) : null;
                PedalState deadSpotAnglesData = (this.latestData = new BikeDeadSpotAnglesData(p.getTimeMs(), topDeadSpotAngleObj, bottomDeadSpotAngleObj));
                this.notifyListeners(deadSpotAnglesData);
                BikeMetricsManager.this.registerCapability(CapabilityType.BikeDeadSpotAngles);
            }

        }
    }

    /**
     * Keeps a running energy total across packets and publishes it with its time span.
     */
    private class EnergyNotifier {
        CodedValueAccumulator energyAccumulator;
        RotationState latestData;
        @NonNull
        final Set<RotationListener> listeners;

        private EnergyNotifier() {
            this.listeners = new CopyOnWriteArraySet<>();
        }

        void notifyListeners(@NonNull RotationState energyData) {
            LOGGER.verbose("notifyBikeEnergyData", energyData);
            if (!this.listeners.isEmpty()) {
                BikeMetricsManager.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (RotationListener listener : EnergyNotifier.this.listeners) {
                            listener.onState(energyData);
                        }

                    }
                });
            }
        }

        /**
         * time is the elapsed total from the time step, while the data object is stamped with the
         * packet's own time.
         */
        synchronized void process(@NonNull CpmmPacket p, long time) {
            if (p.hasEnergy()) {
                int energy = p.getEnergy();
                // The first energy packet seeds the accumulator with its value and time, and later
                // ones accumulate against it. Its third argument is fixed at 65535, the same as
                // the torque step.
                if (this.energyAccumulator == null) {
                    this.energyAccumulator = new CodedValueAccumulator(energy, time, 65535L);
                } else {
                    this.energyAccumulator.accumulate(energy, time);
                }

                // The accumulated value is read as kilojoules and the raw span as milliseconds.
                Energy accumulatedEnergy = Energy.fromKilojoules(this.energyAccumulator.getAccumulated());
                TimePeriod accumulatedEnergyTime = TimePeriod.fromMillis(this.energyAccumulator.getRawSpan());
                RotationState energyData = (this.latestData = new BikeEnergyData(p.getTimeMs(), accumulatedEnergy, accumulatedEnergyTime));
                this.notifyListeners(energyData);
                BikeMetricsManager.this.registerCapability(CapabilityType.BikeEnergy);
            }

        }
    }

    /**
     * Publishes pedal smoothness either as one combined value or as a pair.
     */
    private class PedalSmoothnessNotifier {
        WheelState latestData;
        @NonNull
        final Set<WheelListener> listeners = new CopyOnWriteArraySet<>();

        void notifyListeners(@NonNull WheelState pedalSmoothnessData) {
            LOGGER.verbose("notifyBikePedalSmoothnessData", pedalSmoothnessData);
            if (!this.listeners.isEmpty()) {
                BikeMetricsManager.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (WheelListener listener : PedalSmoothnessNotifier.this.listeners) {
                            listener.onState(pedalSmoothnessData);
                        }

                    }
                });
            }
        }

        synchronized void process(@NonNull CpmmPacket p) {
            if (p.hasSmooth()) {
                long timeMs = p.getTimeMs();
                BikePedalSmoothnessData pedalSmoothnessData;
                // -1 marks the unused fields. A single value fills only the combined field;
                // otherwise the minimum goes into the left slot, the maximum into the right slot,
                // and combined is -1.
                if (p.hasSmoothSingle()) {
                    pedalSmoothnessData = new BikePedalSmoothnessData(timeMs, true, p.getSmooth(), -1.0F, -1.0F);
                } else {
                    pedalSmoothnessData = new BikePedalSmoothnessData(timeMs, false, -1.0F, p.getSmoothMin(), p.getSmoothMax());
                }

                // Unlike most steps, the capability here is registered before listeners are
                // notified; both happen on the same call.
                this.latestData = pedalSmoothnessData;
                BikeMetricsManager.this.registerCapability(CapabilityType.BikePedalSmoothness);
                this.notifyListeners(pedalSmoothnessData);
            }

        }
    }

    /**
     * Publishes left and right torque effectiveness whenever the packet has the torque-effect
     * field.
     */
    private class TorqueEffectivenessNotifier {
        SlopeState latestData;
        @NonNull
        final Set<SlopeListener> listeners = new CopyOnWriteArraySet<>();

        void notifyListeners(@NonNull SlopeState torqueEffectivenessData) {
            LOGGER.verbose("notifyBikeTorqueEffectivenessData", torqueEffectivenessData);
            if (!this.listeners.isEmpty()) {
                BikeMetricsManager.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (SlopeListener listener : TorqueEffectivenessNotifier.this.listeners) {
                            listener.onState(torqueEffectivenessData);
                        }

                    }
                });
            }
        }

        synchronized void process(@NonNull CpmmPacket p) {
            if (p.hasTorqueEffect()) {
                this.latestData = new BikeTorqueEffectivenessData(p.getTimeMs(), p.getTorqueEffectLeft(), p.getTorqueEffectRight());
                BikeMetricsManager.this.registerCapability(CapabilityType.BikeTorqueEffectiveness);
                this.notifyListeners(this.latestData);
            }

        }
    }

    /**
     * Integrates per-packet power over elapsed time and publishes both the instantaneous and
     * accumulated values.
     */
    private class PowerNotifier {
        RateIntegrator powerCalculator;
        @NonNull
        final Set<CrankPowerListener> listeners = new CopyOnWriteArraySet<>();
        CrankPowerState latestData;

        void notifyListeners(@NonNull CrankPowerState bikePowerData) {
            LOGGER.verbose("notifyBikePowerData", bikePowerData);
            if (!this.listeners.isEmpty()) {
                BikeMetricsManager.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (CrankPowerListener listener : PowerNotifier.this.listeners) {
                            listener.onState(bikePowerData);
                        }

                    }
                });
            }
        }

        /**
         * Runs unconditionally for every CPMM packet, so BikePower is registered and listeners are
         * notified even when power came from the torque step or was set to 0.0.
         */
        synchronized double calculate(@NonNull CpmmPacket p, long elapsedMs) {
            double power = p.getPower();
            if (this.powerCalculator == null) {
                // The first packet seeds the integrator with its power and elapsed time, and later
                // packets add samples against the same instance.
                this.powerCalculator = new RateIntegrator(RateIntegrator.RateUnit.PER_SECOND, power, elapsedMs);
            } else {
                this.powerCalculator.addSample(power, elapsedMs);
            }

            // Returned so the pedal power step can reuse the same accumulated value in its data.
            double accumPower = this.powerCalculator.getAccumEvents();
            this.latestData = new BikePowerData(p.getTimeMs(), power, accumPower, elapsedMs);
            this.notifyListeners(this.latestData);
            BikeMetricsManager.this.registerCapability(CapabilityType.BikePower);
            return accumPower;
        }
    }

    /**
     * -1 in a percent field means that field does not apply to the reported mode, as set by the
     * pedal smoothness step.
     */
    private static class BikePedalSmoothnessData extends TimestampedValue implements WheelState {
        private final boolean isCombined;
        private final float combinedPercent;
        private final float leftPercent;
        private final float rightPercent;

        public BikePedalSmoothnessData(long timeMs, boolean isCombined, float combinedPercent, float leftPercent, float rightPercent) {
            super(timeMs);
            this.isCombined = isCombined;
            this.combinedPercent = combinedPercent;
            this.leftPercent = leftPercent;
            this.rightPercent = rightPercent;
        }

        @Override
        public float getRightPercent() {
            return this.rightPercent;
        }

        @Override
        public boolean isCombined() {
            return this.isCombined;
        }

        @Override
        public float getLeftPercent() {
            return this.leftPercent;
        }

        @Override
        public float getCombinedPercent() {
            return this.combinedPercent;
        }

        @Override
        @NonNull
        public String toString() {
            return "BikePedalSmoothnessData [isCombined=" + this.isCombined + " combined=" + this.combinedPercent + "% left=" + this.leftPercent + "% right=" + this.rightPercent + "%]";
        }
    }

    /**
     * Splits the stored average power between the two sides by the balance percent. The balance
     * percent is treated as the start-side share and 100 minus it as the end side.
     */
    private static class BikePedalPowerContributionData extends BikePedalPowerBalanceData implements EffortState {
        public BikePedalPowerContributionData(long timeMs, double power, double accumulatedPower, long accumulatedPowerTime, float balancePercent) {
            super(timeMs, power, accumulatedPower, accumulatedPowerTime, balancePercent);
        }

        /**
         * For example, a balance of 60 gives 40 here and 60 from getAverageEffort.
         */
        @Override
        public float getPeakEffort() {
            return 100.0F - this.getPedalPowerBalancePercent();
        }

        @Override
        public float getAverageEffort() {
            return this.getPedalPowerBalancePercent();
        }

        @Override
        @NonNull
        public Power getPowerAtStart() {
            // For example, if getAveragePower returns 200 and the balance is 60, this gives 200 *
            // 60 / 100 = 120 W, and getPowerAtEnd gives 200 * 40 / 100 = 80 W.
            return Power.fromWatts(this.getAveragePower() * this.getPedalPowerBalancePercent() / 100.0);
        }

        @Override
        @NonNull
        public Power getPowerAtEnd() {
            return Power.fromWatts(this.getAveragePower() * (100.0 - this.getPedalPowerBalancePercent()) / 100.0);
        }

        @Override
        @NonNull
        public String toString() {
            return "BikePedalPowerContributionData [left=" + this.getPowerAtStart() + " " + this.getAverageEffort() + "% right=" + this.getPowerAtEnd() + " " + this.getPeakEffort() + "% " + this.getAveragePower() + "W " + this.getTimeMs() + "]";
        }
    }

    /**
     * Adds the balance percent to the inherited power data; the contribution subclass reads its
     * percent through getPedalPowerBalancePercent.
     */
    private static class BikePedalPowerBalanceData extends BikePowerData implements DistanceState {
        private final float pedalPowerBalancePercent;

        public BikePedalPowerBalanceData(long timeMs, double power, double accumulatedPower, long accumulatedPowerTime, float balancePercent) {
            super(timeMs, power, accumulatedPower, accumulatedPowerTime);
            this.pedalPowerBalancePercent = balancePercent;
        }

        @Override
        public float getPedalPowerBalancePercent() {
            return this.pedalPowerBalancePercent;
        }

        @Override
        @NonNull
        public String toString() {
            return "BikePedalPowerBalanceData [" + this.pedalPowerBalancePercent + "% " + this.getAveragePower() + "W " + this.getTimeMs() + "]";
        }
    }

    /**
     * Plain holder for the left and right effectiveness percents stamped with the packet time.
     */
    private static class BikeTorqueEffectivenessData extends TimestampedValue implements SlopeState {
        private final float leftPercent;
        private final float rightPercent;

        @Override
        public float getLeftPercent() {
            return this.leftPercent;
        }

        @Override
        public float getRightPercent() {
            return this.rightPercent;
        }

        @Override
        @NonNull
        public String toString() {
            return "BikeTorqueEffectivenessData [ left=" + this.leftPercent + "% right=" + this.rightPercent + "%]";
        }

        private BikeTorqueEffectivenessData(long timeMs, float leftPercent, float rightPercent) {
            super(timeMs);
            this.leftPercent = leftPercent;
            this.rightPercent = rightPercent;
        }
    }

    /**
     * Either angle may be null, when the packet lacked the field it is built from.
     */
    private static class BikeDeadSpotAnglesData extends TimestampedValue implements PedalState {
        @Nullable
        private final Angle topDeadSpotAngle;
        @Nullable
        private final Angle bottomDeadSpotAngle;

        public BikeDeadSpotAnglesData(long timeMs, @Nullable Angle topDeadSpotAngle, @Nullable Angle bottomDeadSpotAngle) {
            super(timeMs);
            this.topDeadSpotAngle = topDeadSpotAngle;
            this.bottomDeadSpotAngle = bottomDeadSpotAngle;
        }

        @Override
        @Nullable
        public Angle getBottomDeadSpotAngle() {
            return this.bottomDeadSpotAngle;
        }

        @Override
        @Nullable
        public Angle getTopDeadSpotAngle() {
            return this.topDeadSpotAngle;
        }

        @Override
        @NonNull
        public String toString() {
            return "BikeDeadSpotAnglesData [topDeadSpotAngle=" + this.topDeadSpotAngle + ", bottomDeadSpotAngle=" + this.bottomDeadSpotAngle + "]";
        }
    }

    /**
     * Holds the running energy in kilojoules and the span it covers; toString prints only the
     * energy.
     */
    private static class BikeEnergyData extends TimestampedValue implements RotationState {
        @NonNull
        private final Energy accumulatedEnergy;
        @NonNull
        private final TimePeriod accumulatedTime;

        public BikeEnergyData(long timeMs, @NonNull Energy accumulatedEnergy, @NonNull TimePeriod accumulatedTime) {
            super(timeMs);
            this.accumulatedEnergy = accumulatedEnergy;
            this.accumulatedTime = accumulatedTime;
        }

        @Override
        @NonNull
        public Energy getAccumulatedEnergy() {
            return this.accumulatedEnergy;
        }

        @Override
        @NonNull
        public TimePeriod getAccumulatedTime() {
            return this.accumulatedTime;
        }

        @Override
        @NonNull
        public String toString() {
            return "BikeEnergy.Data [accumulatedEnergy=" + this.accumulatedEnergy + "]";
        }
    }

    /**
     * Any pair may be null when its group was absent from the packet; the max and min of a group
     * are always both set or both null.
     */
    private static class BikeExtremeMagnitudesData extends TimestampedValue implements DriveState {
        @Nullable
        private final Angle extremeAngleMagnitudeMax;
        @Nullable
        private final Angle extremeAngleMagnitudeMin;
        @Nullable
        private final Force extremeForceMagnitudeMax;
        @Nullable
        private final Force extremeForceMagnitudeMin;
        @Nullable
        private final Torque extremeTorqueMagnitudeMax;
        @Nullable
        private final Torque extremeTorqueMagnitudeMin;

        public BikeExtremeMagnitudesData(long timeMs, @Nullable Angle extremeAngleMagnitudeMax, @Nullable Angle extremeAngleMagnitudeMin, @Nullable Force extremeForceMagnitudeMax, @Nullable Force extremeForceMagnitudeMin, @Nullable Torque extremeTorqueMagnitudeMax, @Nullable Torque extremeTorqueMagnitudeMin) {
            super(timeMs);
            this.extremeAngleMagnitudeMax = extremeAngleMagnitudeMax;
            this.extremeAngleMagnitudeMin = extremeAngleMagnitudeMin;
            this.extremeForceMagnitudeMax = extremeForceMagnitudeMax;
            this.extremeForceMagnitudeMin = extremeForceMagnitudeMin;
            this.extremeTorqueMagnitudeMax = extremeTorqueMagnitudeMax;
            this.extremeTorqueMagnitudeMin = extremeTorqueMagnitudeMin;
        }

        @Override
        @Nullable
        public Angle getExtremeAngleMagnitudeMin() {
            return this.extremeAngleMagnitudeMin;
        }

        @Override
        @Nullable
        public Torque getExtremeTorqueMagnitudeMin() {
            return this.extremeTorqueMagnitudeMin;
        }

        @Override
        @Nullable
        public Force getExtremeForceMagnitudeMin() {
            return this.extremeForceMagnitudeMin;
        }

        @Override
        @Nullable
        public Force getExtremeForceMagnitudeMax() {
            return this.extremeForceMagnitudeMax;
        }

        @Override
        @Nullable
        public Torque getExtremeTorqueMagnitudeMax() {
            return this.extremeTorqueMagnitudeMax;
        }

        @Override
        @NonNull
        public String toString() {
            return "Data [extremeAngleMagnitudeMax=" + this.extremeAngleMagnitudeMax + ", extremeAngleMagnitudeMin=" + this.extremeAngleMagnitudeMin + ", extremeForceMagnitudeMax=" + this.extremeForceMagnitudeMax + ", extremeForceMagnitudeMin=" + this.extremeForceMagnitudeMin + ", extremeTorqueMagnitudeMax=" + this.extremeTorqueMagnitudeMax + ", extremeTorqueMagnitudeMin=" + this.extremeTorqueMagnitudeMin + "]";
        }

        @Override
        @Nullable
        public Angle getExtremeAngleMagnitudeMax() {
            return this.extremeAngleMagnitudeMax;
        }
    }

    /**
     * Turns the coded torque counter into torque and power, using the superclass's crank or wheel
     * sample for the rev delta and angular speed.
     */
    private class TorqueProcessor {
        CodedValueAccumulator torqueCalculator;
        DrivetrainState latestData;
        @NonNull
        final Set<DrivetrainListener> listeners;
        final PrefixLogger logger;
        /**
         * -1 means no rev count has been seen yet. The field holds the last crank count or the
         * last wheel count, whichever source the latest packet used.
         */
        long lastCrankRevs;

        private TorqueProcessor() {
            this.logger = new PrefixLogger("CPMM_Helper.TorqueProcessor");
            this.listeners = new CopyOnWriteArraySet<>();
            this.lastCrankRevs = -1L;
        }

        void notifyListeners(@NonNull DrivetrainState bikeTorqueData) {
            this.logger.verbose("notifyBikeTorqueData", bikeTorqueData);
            if (!this.listeners.isEmpty()) {
                BikeMetricsManager.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (DrivetrainListener listener : TorqueProcessor.this.listeners) {
                            listener.onState(bikeTorqueData);
                        }

                    }
                });
            }
        }

        /**
         * Returns the computed power, or 0.0 when it cannot be computed. The returned value
         * becomes the packet's power when the packet has none of its own.
         */
        synchronized double calculate(@NonNull CpmmPacket p, long elapsedMs) {
            long deltaTicks = 0L;
            // Returns before touching the accumulator, so packets without torque leave it
            // unchanged.
            boolean hasTorque = p.hasTorque32();
            if (!hasTorque) {
                return 0.0D;
            }

            Drivetrain.SpeedSource torqueSource = p.getTorque32Source();
            int torque32Value = p.getTorque32Value();
            // The accumulator is updated before the source checks, so a packet that later returns
            // 0.0 for missing rev data has still advanced it.
            if (this.torqueCalculator == null) {
                this.torqueCalculator = new CodedValueAccumulator(torque32Value, elapsedMs, 65535L);
            } else {
                this.torqueCalculator.accumulate(torque32Value, elapsedMs);
            }

            double revsPerSecond;
            if (torqueSource.isCrank()) {
                TorqueSample torqueSample = BikeMetricsManager.this.getTorqueSample();
                if (torqueSample == null) {
                    this.logger.error("process torqueSource is crank, but no crank revs data found");
                    return 0.0D;
                }

                // The crank sample's value A is truncated to a whole count before the delta is
                // taken.
                long crankRevs = (long)torqueSample.getValueA();
                // On the first rev sample there is no previous count, so deltaTicks stays 0 and
                // torque is reported as 0.
                if (this.lastCrankRevs >= 0L) {
                    deltaTicks = crankRevs - this.lastCrankRevs;
                }

                this.lastCrankRevs = crankRevs;
                // Despite the variable name, this is the sample's angular speed in radians per
                // second.
                revsPerSecond = torqueSample.getAngularSpeed().getRadiansPerSecond();
            } else {
                // A source that is neither crank nor wheel is logged and produces 0.0 without a
                // new data object.
                if (!torqueSource.isWheel()) {
                    this.logger.error("process unexpected torqueSource", torqueSource);
                    return 0.0D;
                }

                WorkoutSample workoutSample = BikeMetricsManager.this.getSample();
                if (workoutSample == null) {
                    this.logger.error("process torqueSource is wheel, but no wheel revs data found");
                    return 0.0D;
                }

                long wheelRevs = (long)workoutSample.getValueB();
                if (this.lastCrankRevs >= 0L) {
                    deltaTicks = wheelRevs - this.lastCrankRevs;
                }

                this.lastCrankRevs = wheelRevs;
                revsPerSecond = workoutSample.getAngularSpeed().getRadiansPerSecond();
            }

            // torque counter values are scaled by 32
            double torque = 0.0D;
            // For example, a last delta of 640 over 2 revs gives 640 / 32 / 2 = 10 Nm. A zero or
            // negative rev delta leaves torque at 0, so power is 0 as well.
            if (deltaTicks > 0L) {
                torque = this.torqueCalculator.getLastDelta() / 32.0D / deltaTicks;
            }

            long timeMs = p.getTimeMs();
            // Power is torque combined with the angular speed in radians per second through
            // Power.multiply.
            double power = Power.multiply(torque, revsPerSecond);
            // The accumulated counter is scaled down by 32 just like the per-packet delta.
            double accumulatedTorque = this.torqueCalculator.getAccumulated() / 32.0D;
            long accumulatedTorqueTime = this.torqueCalculator.getRawSpan();
            // Stamped with the packet's own time, while the accumulated span comes from the
            // accumulator.
            this.latestData = new BikeTorqueData(timeMs, power, torque, revsPerSecond, accumulatedTorque, accumulatedTorqueTime, torqueSource);
            this.notifyListeners(this.latestData);
            BikeMetricsManager.this.registerCapability(CapabilityType.BikeTorque);
            return power;
        }
    }

    /**
     * Holds one torque step result. Torque and power are kept as raw doubles and wrapped into unit
     * objects only when a getter asks.
     */
    private static class BikeTorqueData extends TimestampedValue implements DrivetrainState {
        private final double powerWatts;
        private final double torqueNm;
        /**
         * Radians per second, as passed in by the torque step.
         */
        private final double angularVelocity;
        private final double accumulatedTorque;
        private final long accumulatedTimeMs;
        @NonNull
        private final Drivetrain.SpeedSource torqueSource;

        public BikeTorqueData(long timeMs, double powerWatts, double torqueNm, double angularVelocity, double accumulatedTorque, long accumulatedTimeMs, @NonNull Drivetrain.SpeedSource torqueSource) {
            super(timeMs);
            this.powerWatts = powerWatts;
            this.torqueNm = torqueNm;
            this.angularVelocity = angularVelocity;
            this.accumulatedTorque = accumulatedTorque;
            this.accumulatedTimeMs = accumulatedTimeMs;
            this.torqueSource = torqueSource;
        }

        @Override
        @NonNull
        public AngularSpeed getAngularSpeed() {
            return AngularSpeed.fromRadiansPerSecond(this.angularVelocity);
        }

        @Override
        public double getAccumulatedTorqueNm() {
            return this.accumulatedTorque;
        }

        @Override
        public double getAngularVelocity() {
            return this.angularVelocity;
        }

        @Override
        @NonNull
        public Torque getAccumulatedTorque() {
            return Torque.ofNewtonMeters(this.accumulatedTorque);
        }

        @Override
        public long getAccumulatedTimeMs() {
            return this.accumulatedTimeMs;
        }

        @Override
        @NonNull
        public Drivetrain.SpeedSource getSource() {
            return this.torqueSource;
        }

        @Override
        public double getPowerWatts() {
            return this.powerWatts;
        }

        @Override
        @NonNull
        public Torque getTorque() {
            return Torque.ofNewtonMeters(this.torqueNm);
        }

        @Override
        @NonNull
        public Power getPower() {
            return Power.fromWatts(this.powerWatts);
        }

        @Override
        public double getTorqueNm() {
            return this.torqueNm;
        }

        @Override
        @NonNull
        public TimePeriod getAccumulatedTime() {
            return TimePeriod.fromMillis(this.accumulatedTimeMs);
        }

        @Override
        @NonNull
        public String toString() {
            return "BikeTorqueData [" + this.powerWatts + "W " + this.torqueNm + "Nm " + this.angularVelocity + "rad/sec " + this.accumulatedTorque + "Nm (accum) " + this.accumulatedTimeMs + "ms (accum) " + this.torqueSource + "]";
        }
    }
}
