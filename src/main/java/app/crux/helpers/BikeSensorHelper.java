/*
 * Turns crank power, torque and left/right balance packets from a CruxSensor into snapshot objects
 * and listener notifications for three device interfaces. processPacket routes instant packets to
 * the balance and torque handler and rate-accum packets to the power handler. Each handler builds
 * a new snapshot under the holder lock, stores it, and posts it to the matching listener set.
 * Power snapshots chain to the previous one to keep running totals. Torque and balance snapshots
 * borrow from the latest power snapshot, so balance data is published only after power has
 * arrived. Each capability is registered when its data is first seen, not on connect.
 */
package app.crux.helpers;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.api.Capability.CapabilityType;
import app.device.api.CrankPowerSensor;
import app.device.api.CrankPowerSensor.CrankPowerListener;
import app.device.api.CrankPowerSensor.CrankPowerState;
import app.device.api.DistanceSensor;
import app.device.api.DistanceSensor.DistanceListener;
import app.device.api.DistanceSensor.DistanceState;
import app.device.api.Drivetrain;
import app.device.api.Drivetrain.DrivetrainListener;
import app.device.api.Drivetrain.DrivetrainState;
import app.device.api.Drivetrain.SpeedSource;
import app.device.helper.CharacteristicHelper;
import app.log.Log2;
import app.packet.Packet;
import com.app.device.packet.crux.InstantPacket;
import com.app.device.packet.crux.RateAccumPacket;
import app.units.AngularSpeed;
import app.units.Power;
import app.units.TimePeriod;
import app.units.Torque;
import app.units.Work;

import com.ralrevio.crux.sensor.CruxSensor;

import java.util.concurrent.CopyOnWriteArraySet;

public class BikeSensorHelper extends CruxHelperBase implements
        CrankPowerSensor, Drivetrain, DistanceSensor {

    /**
     * Latest snapshot of each kind, null until its first packet. All access synchronizes on this
     * object.
     */
    private final BikeDataHolder holder = new BikeDataHolder();

    @NonNull
    private final CopyOnWriteArraySet<DrivetrainListener> torqueListeners = new CopyOnWriteArraySet<>();

    @NonNull
    private final CopyOnWriteArraySet<CrankPowerListener> powerListeners = new CopyOnWriteArraySet<>();

    @NonNull
    private final CopyOnWriteArraySet<DistanceListener> balanceListeners = new CopyOnWriteArraySet<>();

    public BikeSensorHelper(@NonNull CruxSensor cruxSensor,
                            @NonNull CharacteristicHelper.Host host) {
        super(cruxSensor, host);

    }

    // -------------------------------------------------------------------------------------------------
    // CruxHelperBase overrides
    // -------------------------------------------------------------------------------------------------

    @Override
    protected void onConnected() {
    }

    @Override
    protected void clearListeners() {
        // Cached snapshots in holder survive this; only the listener sets are emptied.
        powerListeners.clear();
        torqueListeners.clear();
        balanceListeners.clear();
    }

    @Override
    @SuppressLint("SwitchIntDef")
    public void processPacket(@NonNull Packet e) {
        // Types other than 283 and 320 are ignored. The casts rely on each type code matching the
        // packet class; a mismatch throws ClassCastException.
        int type = e.getType();
        switch (type) {
            case 283: { // instant packet
                handleBikeEvent((InstantPacket) e);
                break;
            }
            case 320: { // rate accum packet
                handlePowerEvent((RateAccumPacket) e);
                break;
            }
        }
    }

    // -------------------------------------------------------------------------------------------------
    // EVENT HANDLING
    // -------------------------------------------------------------------------------------------------

    private void handleBikeEvent(@NonNull InstantPacket e) {
        // Value data types other than balance and torque are ignored here.
        switch (e.getValueDataType()) {
            case POWER_BIKE_LR_BALANCE: {
                synchronized (holder) {
                    // pedalBalance stays null for every balance packet that arrives before the
                    // first power packet, because those return early without storing anything.
                    // registerCapability therefore runs again for each of them.
                    if (holder.pedalBalance == null) {
                        registerCapability(CapabilityType.BikePedalPowerBalance);
                    }
                    if (holder.power == null) {
                        // Without a power snapshot the balance value is dropped, because
                        // PedalBalanceData delegates its energy, time and duration getters to a
                        // PowerData.
                        return;
                    }
                    holder.pedalBalance = new PedalBalanceData(e, holder.power);
                    final PedalBalanceData data = holder.pedalBalance;
                    // Called while holding the lock. It only posts a Runnable, so listeners run
                    // later without the lock.
                    notifyPedalBalanceData(data);
                }
                break;
            }
            case TORQUE_BIKE: {
                synchronized (holder) {
                    // Torque is stored even when no power has arrived. TorqueData then records 0
                    // as its crank power.
                    if (holder.torque == null) {
                        registerCapability(CapabilityType.BikeTorque);
                    }
                    holder.torque = new TorqueData(e, holder.torque,
                            holder.power);
                    final TorqueData data = holder.torque;
                    notifyTorqueData(data);
                }
                break;
            }
        }
    }

    private void handlePowerEvent(@NonNull RateAccumPacket e) {
        switch (e.getValueDataType()) {
            case POWER_BIKE: {
                synchronized (holder) {
                    // Checked before the assignment below, so the capability is registered on the
                    // first power packet only.
                    if (holder.power == null) {
                        registerCapability(CapabilityType.BikePower);
                    }
                    // The previous snapshot is passed in to carry the work and period totals
                    // forward.
                    holder.power = new PowerData(e, holder.power);
                    final PowerData data = holder.power;
                    notifyPowerData(data);
                }
                break;
            }
        }
    }

    // -------------------------------------------------------------------------------------------------
    // NOTIFY LISTENERS
    // -------------------------------------------------------------------------------------------------

    private void notifyTorqueData(@NonNull final TorqueData data) {
        Log2.verbose("notifyBikeTorqueData", data);
        // The snapshot stays in holder even when nothing is posted.
        if (torqueListeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (DrivetrainListener listener : torqueListeners) {
                    listener.onState(data);
                }
            }
        });
    }

    /*pkg*/
    void notifyPowerData(@NonNull final PowerData data) {
        // Package-private, so other classes in this package can push a PowerData to the crank
        // power listeners.
        Log2.verbose("notifyBikePowerData", data);
        if (powerListeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (CrankPowerListener listener : powerListeners) {
                    listener.onState(data);
                }
            }
        });
    }

    /*pkg*/
    void notifyPedalBalanceData(@NonNull final PedalBalanceData data) {
        Log2.verbose("notifyBikePedalPowerBalanceData", data);
        if (balanceListeners.isEmpty()) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (DistanceListener listener : balanceListeners) {
                    listener.onState(data);
                }
            }
        });
    }

    // -------------------------------------------------------------------------------------------------
    // Drivetrain
    // -------------------------------------------------------------------------------------------------

    @Override
    @Nullable
    public DrivetrainState getDrivetrainState() {
        // Returns null regardless of holder.torque. Torque reaches callers only through
        // DrivetrainListener callbacks.
        return null;
    }

    @Override
    public void addDrivetrainListener(@NonNull DrivetrainListener listener) {
        torqueListeners.add(listener);
    }

    @Override
    public void removeDrivetrainListener(@NonNull DrivetrainListener listener) {
        torqueListeners.remove(listener);
    }

    // -------------------------------------------------------------------------------------------------
    // CrankPowerSensor
    // -------------------------------------------------------------------------------------------------

    @Override
    public void addCrankPowerListener(@NonNull CrankPowerListener listener) {
        powerListeners.add(listener);
    }

    @Override
    public void removeCrankPowerListener(@NonNull CrankPowerListener listener) {
        powerListeners.remove(listener);
    }

    @Override
    @Nullable
    public CrankPowerState getCrankPowerState() {
        synchronized (holder) {
            // Returns the shared snapshot itself, not a copy. Its fields are final, so a later
            // packet replaces the snapshot instead of changing it.
            return holder.power;
        }
    }

    // -------------------------------------------------------------------------------------------------
    // DistanceSensor
    // -------------------------------------------------------------------------------------------------

    @Override
    public void addDistanceListener(@NonNull DistanceListener listener) {
        balanceListeners.add(listener);
    }

    @Override
    public void removeDistanceListener(@NonNull DistanceListener listener) {
        balanceListeners.remove(listener);
    }

    @Override
    @Nullable
    public DistanceState getDistanceState() {
        synchronized (holder) {
            // Returns the latest balance snapshot, or null until a balance packet has arrived
            // after power data.
            return holder.pedalBalance;
        }
    }

    // -------------------------------------------------------------------------------------------------
    // POJOs
    // -------------------------------------------------------------------------------------------------

    private static class BikeDataHolder {

        @Nullable
        PedalBalanceData pedalBalance;

        @Nullable
        TorqueData torque;

        @Nullable
        PowerData power;
    }

    /**
     * Holds the balance percent from an instant packet, paired with the PowerData that was current
     * when it arrived. Every getter except getPedalPowerBalancePercent delegates to that
     * PowerData, so later power packets do not update an existing balance snapshot.
     */
    private static class PedalBalanceData implements DistanceState {

        @NonNull
        PowerData powerData;

        final long timeMs;

        final double percent;

        PedalBalanceData(@NonNull InstantPacket e, @NonNull PowerData powerData) {
            this.timeMs = e.getTimeMs();
            // Stored as a double and narrowed to float only in getPedalPowerBalancePercent.
            this.percent = e.getValue();
            this.powerData = powerData;
        }

        @Override
        public long getDuration() {
            return powerData.getDuration();
        }

        @Override
        @NonNull
        public String toString() {
            return "MyBikePedalPowerBalanceData [timeMs=" + timeMs + percent + "% ]";
        }

        @Override
        @NonNull
        public Work getEnergy() {
            return powerData.getEnergy();
        }

        @Override
        public long getTimeMs() {
            // Returns the power snapshot's time, not this object's timeMs. timeMs is used only by
            // toString.
            return powerData.getTimeMs();
        }

        @Override
        public double getEnergyJoules() {
            return powerData.getEnergyJoules();
        }

        @Override
        @NonNull
        public TimePeriod getElapsedTime() {
            return powerData.getElapsedTime();
        }

        @Override
        public double getAveragePower() {
            return powerData.getAveragePower();
        }

        @Override
        @NonNull
        public Power getMaxPower() {
            return powerData.getMaxPower();
        }

        @Override
        public float getPedalPowerBalancePercent() {
            return (float) percent;
        }

        @NonNull
        @Override
        public Power getPower() {
            return powerData.getPower();
        }

    }

    /**
     * Power state from a rate-accum packet. powerWatts is the per-packet value, while work and periodMs
     * are running totals. Example: a first packet with rateB 12 and delta 1000 gives work 12 and
     * period 1000. A next packet with rateB 15 and delta 1000 gives work 27 and period 2000.
     */
    private static class PowerData implements CrankPowerState {

        final long timeMs;

        /**
         * Per-packet value from getValue, reported as-is by getAveragePower. It is not derived
         * from the running totals.
         */
        final double powerWatts;

        final double work;

        final long periodMs;

        PowerData(@NonNull RateAccumPacket e, @Nullable PowerData p) {
            this.timeMs = e.getTimeMs();

            this.powerWatts = e.getValue();

            if (p != null) {
                // p.getEnergyJoules() returns p.work, so this adds rateB onto the previous
                // running total.
                this.work = p.getEnergyJoules() + e.getDoubleValue();
                // Elapsed time grows by each packet's getDeltaMs on top of the previous
                // getDuration.
                this.periodMs = p.getDuration() + e.getDeltaMs();
            } else {
                this.work = e.getDoubleValue();
                this.periodMs = e.getDeltaMs();
            }
        }

        /**
         * Total of all deltaMs since the first power packet. PedalBalanceData reports this same
         * value.
         */
        @Override
        public long getDuration() {
            return periodMs;
        }

        @Override
        public double getEnergyJoules() {
            return work;
        }

        @Override
        @NonNull
        public Work getEnergy() {
            // Energy as a Work is a constant zero; the running total is exposed only through
            // getEnergyJoules.
            return Work.ZERO;
        }

        @Override
        public long getTimeMs() {
            return timeMs;
        }

        @Override
        @NonNull
        public String toString() {
            return "MyBikePowerData [timeMs=" + timeMs + " pwr=" + powerWatts + " work=" + work
                    + " periodMs=" + periodMs + "]";
        }

        @Override
        public double getAveragePower() {
            return powerWatts;
        }

        @Override
        @NonNull
        public Power getMaxPower() {
            return Power.ZERO;
        }

        @Override
        @NonNull
        public TimePeriod getElapsedTime() {
            return TimePeriod.ZERO;
        }

        @NonNull
        @Override
        public Power getPower() {
            return Power.ZERO;
        }

    }

    /**
     * Torque snapshot from an instant packet. torqueNm and both times come from the packet, crank
     * power is copied from the latest PowerData, source is always UNKNOWN, and crankLength and
     * wheelRadius are set to 0.
     */
    private static class TorqueData implements DrivetrainState {

        final long timeMs;

        final double torqueNm;

        @NonNull
        final SpeedSource source;
        final long timestamp;
        final double crankPowerValue;
        final double crankLength;
        final double wheelRadius;

        public TorqueData(@NonNull InstantPacket e, @Nullable TorqueData t, @Nullable PowerData p) {
            this.timeMs = e.getTimeMs();
            this.torqueNm = e.getValue();
            this.source = SpeedSource.UNKNOWN;
            // getUptime is kept separately from getTimeMs and returned by getAccumulatedTimeMs.
            this.timestamp = e.getUptime();
            if (p != null) {
                // Example: a 210 W power packet followed by a torque packet gives getPowerWatts
                // 210. A torque packet before any power gives 0.
                this.crankPowerValue = p.powerWatts;
            } else {
                this.crankPowerValue = 0;
            }
            this.crankLength = 0;
            this.wheelRadius = 0;
        }

        @NonNull
        @Override
        public AngularSpeed getAngularSpeed() {
            return AngularSpeed.ZERO;
        }

        @Override
        public double getAccumulatedTorqueNm() {
            return crankLength;
        }

        @Override
        public double getAngularVelocity() {
            return wheelRadius;
        }

        @Override
        @NonNull
        public Torque getAccumulatedTorque() {
            return Torque.ZERO;
        }

        @Override
        public long getAccumulatedTimeMs() {
            return timestamp;
        }

        @NonNull
        @Override
        public SpeedSource getSource() {
            return source;
        }

        @Override
        public double getPowerWatts() {
            return crankPowerValue;
        }

        @NonNull
        @Override
        public Torque getTorque() {
            return Torque.ZERO;
        }

        @NonNull
        @Override
        public Power getPower() {
            return Power.ZERO;
        }

        @Override
        public long getTimeMs() {
            return timeMs;
        }

        @Override
        public double getTorqueNm() {
            return torqueNm;
        }

        @NonNull
        @Override
        public TimePeriod getAccumulatedTime() {
            return TimePeriod.ZERO;
        }
    }

}
