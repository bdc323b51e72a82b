/*
 * Builds running power meter state from measurement packets: processPacket routes type 173 packets
 * to onPowerMessage, which needs power, energy and elapsed workout time together. It folds the
 * energy and time readings into running totals kept in PowerState and publishes an immutable
 * PowerData. The totals and the latest snapshot change only under the PowerState lock, while
 * capability registration and asynchronous listener delivery happen after the lock is released.
 * getState returns the latest snapshot, or null until a complete packet has been seen.
 */
package app.device.helper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.api.Capability;
import app.device.machine.MetricsControl;
import app.device.api.PowerMeter;
import app.device.api.TimestampedValue;
import app.log.Log2;
import app.packet.Packet;
import workout.packets.GcMeasurementPacket;
import app.units.Energy;
import app.units.Power;
import app.units.TimePeriod;
import app.units.Work;
import java.util.concurrent.CopyOnWriteArraySet;

public class GenericPowerHelper extends CharacteristicHelper implements PowerMeter {
    @NonNull
    private static final String TAG = "GenericPowerHelper";

    @NonNull
    private final PowerState state = new PowerState();

    @NonNull
    private final CopyOnWriteArraySet<PowerMeterListener> listeners = new CopyOnWriteArraySet<>();

    public GenericPowerHelper(@NonNull Host host) {
        super(host);
    }

    /**
     * state is an immutable PowerData, so the queued task delivers this exact snapshot regardless
     * of later packets.
     */
    private void notifyPowerListeners(@NonNull final PowerMeterState state) {
        Log2.verbose(TAG, "notifyPowerData", state);

        // nothing to do without listeners
        if (listeners.isEmpty()) {
            return;
        }

        // deliver to the listeners asynchronously
        logger.post(new Runnable() {
            @Override
            public void run() {
                for (PowerMeterListener listener : listeners) {
                    listener.onState(state);
                }
            }
        });
    }

    private void onPowerMessage(@NonNull GcMeasurementPacket packet) {
        Power power = (Power) packet.getMetric(MetricsControl.MetricType.POWER);
        Energy energy = (Energy) packet.getMetric(MetricsControl.MetricType.ENERGY);
        TimePeriod elapsedTime = (TimePeriod) packet.getMetric(MetricsControl.MetricType.ELAPSED_WORKOUT_TIME);

        if ((power != null) && (energy != null) && (elapsedTime != null)) {
            // Declared outside the lock so that the same snapshot stored as latest is the one sent
            // to listeners after the lock is released.
            PowerData data;
            synchronized (state) {
                double energyValue = energy.getValue();
                // Only non-negative increases count: the first reading just sets the baseline, and
                // a drop adds nothing but becomes the new baseline. For example, readings 10, 25,
                // 5, 12 give totals 0, 15, 15, 22.
                if ((state.lastEnergy >= 0.0) && (energyValue >= state.lastEnergy)) {
                    double delta = energyValue - state.lastEnergy;
                    state.totalEnergy += delta;
                }
                state.lastEnergy = energyValue;

                long elapsedMillis = elapsedTime.getMillisValue();
                // Same rule for time: readings of 1000, 3000, 500 and 1500 ms give totals of 0,
                // 2000, 2000 and 3000 ms.
                if ((state.lastElapsedTime >= 0) && (elapsedMillis >= state.lastElapsedTime)) {
                    long elapsedDelta = elapsedMillis - state.lastElapsedTime;
                    state.totalElapsedTime += elapsedDelta;
                }
                state.lastElapsedTime = elapsedMillis;

                // Power is passed through for each packet; energy and elapsed time are the
                // accumulated totals, not the raw readings.
                data = new PowerData(packet.getTimeMs(), power.getValue(), state.totalEnergy, state.totalElapsedTime);
                state.latest = data;
            }

            registerCapability(Capability.CapabilityType.GenericPower);
            notifyPowerListeners(data);
        } else {
            // An incomplete packet leaves the totals, baselines and latest snapshot untouched.
            Log2.error(TAG, "processGCMeasurementPacket insufficient data", power, energy, elapsedTime);
        }
    }

    @Override
    @Nullable
    public PowerMeterState getState() {
        synchronized (state) {
            return state.latest;
        }
    }

    @Override
    public void addListener(@NonNull PowerMeterListener listener) {
        listeners.add(listener);
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    @Override
    public void removeListener(@NonNull PowerMeterListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        switch (packet.getType()) {
            // GC measurement packet
            case 173:
                onPowerMessage((GcMeasurementPacket) packet);
                break;
        }
    }

    /**
     * Mutable accumulator guarded by synchronizing on itself; -1 in the last* fields marks that no
     * reading has been seen yet.
     */
    private static class PowerState {
        @Nullable
        PowerMeterState latest;

        double lastEnergy = -1;
        double totalEnergy = 0;

        long lastElapsedTime = -1;
        long totalElapsedTime = 0;
    }

    /**
     * Public immutable snapshot: energy is reported as joules and elapsedTime as milliseconds, and
     * getAveragePower returns the same per-packet power as getPower.
     */
    public static class PowerData extends TimestampedValue implements PowerMeterState {
        final double power;
        final double energy;
        final long elapsedTime;

        public PowerData(long timeMs, double power, double energy, long elapsedTime) {
            super(timeMs);
            this.power = power;
            this.energy = energy;
            this.elapsedTime = elapsedTime;
        }

        @Override
        public double getAveragePower() {
            return power;
        }

        @NonNull
        @Override
        public Power getPower() {
            return Power.fromWatts(power);
        }

        @Override
        public double getEnergyJoules() {
            return energy;
        }

        @NonNull
        @Override
        public String toString() {
            return "PowerGenericData"
                   + " [" + getTimeMs() + " "
                   + power + "W "
                   + energy + "J "
                   + elapsedTime + "]";
        }

        @NonNull
        @Override
        public Work getEnergy() {
            return Work.ofJoules(energy);
        }

        @Override
        public long getDuration() {
            return elapsedTime;
        }

        @NonNull
        @Override
        public TimePeriod getElapsedTime() {
            return TimePeriod.fromMillis(elapsedTime);
        }
    }
}
