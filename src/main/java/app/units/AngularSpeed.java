/*
 * Holds a rotation rate as an immutable value in revolutions per minute and derives radians per
 * second and revolutions per second from it on demand. Factories convert their input to rpm once.
 * Getters and static helpers compute the other units from the stored rpm, and equals and hashCode
 * work on the raw bits of that value.
 */
package app.units;

import androidx.annotation.NonNull;

import app.log.LogCounter;

import java.text.DecimalFormat;

/**
 * angular speed, as opposed to tangential speed: the number of full revolutions completed by an object
 * OTOH, _angular velocity_: speed & direction of a body rotating, measure in radians per second
 */
public class AngularSpeed {
    @NonNull
    private static final String NAME = "AngularSpeed";
    @NonNull
    private static final DecimalFormat FORMAT = new DecimalFormat("#.00");
    @NonNull
    private static final LogCounter UNIT = new LogCounter(NAME, 100);

    @NonNull
    public static AngularSpeed fromRadiansPerSecond(final double radiansPerSecond) {
        // Multiplying radians per second by 30 over pi gives rpm: pi rad/s is half a turn per
        // second, which is 30 rpm.
        final double rpm = AngularSpeed.radiansToRpm(radiansPerSecond);
        return new AngularSpeed(rpm);
    }

    @NonNull
    public static AngularSpeed fromRate(@NonNull final Rate rate) {
        return new AngularSpeed(rate.perMinute());
    }

    public static AngularSpeed fromRpm(final double rpm) {
        return new AngularSpeed(rpm);
    }

    public static AngularSpeed fromRpmValue(double rpm) {
        return new AngularSpeed(rpm);
    }

    public static AngularSpeed fromRevolutionsPerSecond(float rpsecond) {
        // The float is widened to double before the multiplication by 60, so 2 revolutions per
        // second becomes 120 rpm.
        return new AngularSpeed(rpsecond * 60.0d);
    }

    public static double rpmToRevolutionsPerSecond(double rpm) {
        return rpm / 60;
    }

    public static double revolutionsPerSecondToRadians(double revolutionsPerSecond) {
        // Multiplying by 60 and dividing by 30 leaves a factor of 2 pi, so 1 revolution per second
        // gives about 6.283 radians.
        return revolutionsPerSecond * 60 * Math.PI / 30;
    }

    public static double rpmToRadians(double value){

        // One revolution is 2 pi radians and a minute has 60 seconds, hence pi/30: 60 rpm gives 2
        // pi rad/s.
        return value * Math.PI / 30;
    }

    /**
     * Declared after UNIT, so the counter is ready when this instance is built during class
     * initialisation.
     */
    @NonNull
    public static final AngularSpeed ZERO = AngularSpeed.fromRpm(0.0d);

    /**
     * RPM -- revolutions per minute
     */
    private final double value;

    private AngularSpeed(final double value) {
        UNIT.increment();
        this.value = value;
    }

    public double getRadiansPerSecond() {
        return rpmToRadians(this.value);
    }

    public double getRadiansPerSecondFromRpm() {
        return rpmToRadians(this.value);
    }

    /**
     * @return revolutions per minute
     */
    public double getRpm() {
        return this.value;
    }

    public double getRevolutionsPerSecond() {
        return this.value / 60;
    }

    public double getValue() {
        return this.value;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!AngularSpeed.class.equals(obj.getClass())) {
            return false;
        }
        final AngularSpeed other = (AngularSpeed) obj;
        if (Double.doubleToLongBits(this.value) != Double.doubleToLongBits(other.value)) {
            return false;
        }
        return true;
    }

    public double getRevolutionsPerSecondRaw() {
        return this.value / 60;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        final long temp = Double.doubleToLongBits(this.value);
        result = (prime * result) + (int) (temp ^ (temp >>> 32));
        return result;
    }

    /** @return true if speed > 0 */
    public boolean isPositive() {
        // Returns false for zero, for negatives and for NaN, since every comparison with NaN is
        // false.
        return this.value > 0.0d;
    }

    public boolean isZero() {
        return this.value == 0.d;
    }

    /**
     * human readable: prints value, "(value rpm)"
     */
    @Override
    public String toString() {
        // The shared DecimalFormat is locked because it is not thread-safe; 1500 rpm prints as
        // "1500.00 rpm".
        synchronized (FORMAT) {
            return FORMAT.format(this.value) + " rpm";
        }
    }

    private static double radiansToRpm(double speed) {
        return (speed * 30) / Math.PI;
    }
}
