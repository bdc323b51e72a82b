/*
 * Timestamped wheel-revolution sample with final fields, exposed through the WorkoutSample
 * getters: two revolution counts, a wheel speed and an accumulated period in milliseconds.
 * withTimeMs is how a changed copy is made. It can stretch the period by the time moved and can
 * zero the speed.
 */
package app.device.helper;

import androidx.annotation.NonNull;

import app.device.api.TimestampedValue;
import app.device.api.WorkoutControl;
import app.units.AngularSpeed;
import app.units.TimePeriod;

class WheelRevsData extends TimestampedValue implements WorkoutControl.WorkoutSample {

    private final long devRevs;

    @NonNull
    private final AngularSpeed wheelSpeed;

    private final long revs;

    private final long accumPeriodMs;

    public WheelRevsData(
            long timestampMs,
            long devRevs,
            @NonNull AngularSpeed wheelSpeed,
            long revs,
            long accumPeriod) {
        super(timestampMs);
        this.devRevs = devRevs;
        this.wheelSpeed = wheelSpeed;
        this.revs = revs;
        accumPeriodMs = accumPeriod;
    }

    @Override
    public double getValueA() {
        // The device revolution count, widened to double.
        return devRevs;
    }

    @Override
    public double getValueB() {
        return revs;
    }

    @Override
    public long getTimeB() {
        // Derived from getValueB, so it equals revs as a long.
        return (long) getValueB();
    }

    @Override
    public long getTimeA() {
        // getTimeA, getCounter, getVector and getOffset all report the same accumulated period.
        return accumPeriodMs;
    }

    @NonNull
    @Override
    public AngularSpeed getAngularSpeed() {
        return wheelSpeed;
    }

    @Override
    public long getCounter() {
        return accumPeriodMs;
    }

    @NonNull
    @Override
    public TimePeriod getVector() {
        return TimePeriod.fromMillis(accumPeriodMs);
    }

    @NonNull
    @Override
    public TimePeriod getOffset() {
        return TimePeriod.fromMillis(accumPeriodMs);
    }


    @NonNull
    public WheelRevsData withTimeMs(long timestampMs, boolean adjustOffset, boolean clearVector) {
        // Example: period 1000 ms at time 5000. withTimeMs(5300, true, false) gives a period of
        // 1300 ms and keeps the speed. With adjustOffset false, the period stays 1000. An earlier
        // timestamp makes the period shrink.
        long accumPeriod = this.accumPeriodMs;
        // When clearVector is set, the speed is replaced with AngularSpeed.ZERO.
        AngularSpeed svStatus = clearVector ? AngularSpeed.ZERO : getAngularSpeed();
        if (adjustOffset) {
            long timeChangeMs = timestampMs - getTimeMs();
            accumPeriod += timeChangeMs;
        }
        // devRevs and revs carry over unchanged; only the time, period and speed can differ in the
        // copy.
        return new WheelRevsData(
                timestampMs,
                devRevs,
                svStatus,
                this.revs,
                accumPeriod);
    }

    @NonNull
    @Override
    public String toString() {
        return "WheelRevs.Data [" + "revs=" + revs + " accumPeriodMs=" + accumPeriodMs + " devRevs=" + devRevs + " wheelSpd=" + wheelSpeed + " " + getTimeMs() + "]";
    }
}
