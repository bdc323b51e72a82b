/*
 * Immutable timestamped snapshot of one power reading that serves both the crank power and power
 * meter state interfaces. It holds watts, accumulated energy in joules and an elapsed duration in
 * milliseconds, and each getter only wraps or returns these fields without computing anything.
 */
package app.device.helper;

import androidx.annotation.NonNull;

import app.device.api.CrankPowerSensor;
import app.device.api.PowerMeter;
import app.device.api.TimestampedValue;
import app.units.Power;
import app.units.TimePeriod;
import app.units.Work;

public class BikePowerData extends TimestampedValue implements CrankPowerSensor.CrankPowerState, PowerMeter.PowerMeterState {
    private final double power;
    private final double energy;
    private final long elapsedTime;

    public BikePowerData(long timeMs,
                         double power,
                         double energy,
                         long elapsedTime) {
        super(timeMs);
        this.power = power;
        this.energy = energy;
        this.elapsedTime = elapsedTime;
    }

    /**
     * Max, average and current power all report the single stored power value, so all three agree
     * for one snapshot.
     */
    @NonNull
    @Override
    public Power getMaxPower() {
        return Power.fromWatts(power);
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
        return "BikePowerData"
               + " [" + power + "W "
               + energy + "J "
               + elapsedTime + " " + getTimeMs() + "]";
    }

    @NonNull
    @Override
    public Work getEnergy() {
        return Work.ofJoules(energy);
    }

    /**
     * Same millisecond count that getElapsedTime wraps as a TimePeriod.
     */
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
