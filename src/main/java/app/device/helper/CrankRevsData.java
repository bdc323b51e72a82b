/*
 * Holds one timestamped crank sample with a device revolution count, an angular speed, a
 * revolution total and a period in milliseconds, all in final fields, and exposes them through the
 * TorqueSample getters. Several getters share a field: getTimeA, getCounter, getVector and
 * getOffset all report period, and getValueA and getTimeB both report revs. withTime returns a
 * re-timestamped copy instead of changing this one.
 */
package app.device.helper;

import androidx.annotation.NonNull;

import app.device.api.TimestampedValue;
import app.device.api.TorqueControl.TorqueSample;
import app.units.AngularSpeed;
import app.units.TimePeriod;

class CrankRevsData extends TimestampedValue implements TorqueSample {
    private final int devRevs;

    @NonNull
    private final AngularSpeed speed;

    private final long revs;

    /**
     * Milliseconds, since getVector wraps it with TimePeriod.fromMillis.
     */
    private final long period;

    public CrankRevsData(long timeMs, int devRevs, @NonNull AngularSpeed speed, long revs, long period) {
        super(timeMs);

        this.devRevs = devRevs;
        this.speed = speed;
        this.revs = revs;
        this.period = period;
    }

    @Override
    public long getTimeA() {
        return period;
    }

    @Override
    @NonNull
    public AngularSpeed getAngularSpeed() {
        return speed;
    }

    @Override
    public double getValueA() {
        return revs;
    }

    @Override
    @NonNull
    public TimePeriod getVector() {
        return TimePeriod.fromMillis(period);
    }

    @Override
    public long getCounter() {
        return period;
    }

    @Override
    public long getTimeB() {
        return revs;
    }

    @Override
    @NonNull
    public TimePeriod getOffset() {
        return getVector();
    }

    @NonNull
    public CrankRevsData withTime(long timeMs, boolean extend, boolean zero) {
        // With zero the copy carries AngularSpeed.ZERO, while revs and devRevs always carry over
        // unchanged.
        AngularSpeed spd = zero ? AngularSpeed.ZERO : getAngularSpeed();
        // With extend the period grows by the time since this sample's timestamp, e.g. period 800
        // at time 1000 moved to 1500 gives 1300; a timeMs before getTimeMs shrinks it.
        long dur = extend ? period + (timeMs - getTimeMs()) : period;
        return new CrankRevsData(timeMs, devRevs, spd, revs, dur);
    }

    @Override
    public double getValueB() {
        return devRevs;
    }

    @NonNull
    @Override
    public String toString() {
        return "CrankRevsData [revs=" + revs + " period=" + period + " devRevs=" + devRevs + " spd=" + speed + " " + getTimeMs() + "]";
    }
}
