package app.units;

import androidx.annotation.NonNull;

import app.log.LogCounter;

import java.text.DecimalFormat;

/**
 * newton-meter torque value object. to calculate torque from power & revolutions-per-second, use
 * {@link #ratio(double, double)}
 */
public class Torque {
    @NonNull
    private static final String TAG = "Torque";
    @NonNull
    private static final DecimalFormat FORMAT = new DecimalFormat("#.00");
    @NonNull
    private static final LogCounter LOGGER = new LogCounter(TAG, 100);
    @NonNull
    public static final Torque ZERO;

    static {
        // LOGGER is declared above this block, so it exists before this constructor call
        // increments it.
        ZERO = new Torque(0d);
    }

    private final double newtonMeters;

    private Torque(final double newtonMeters_) {
        LOGGER.increment();
        this.newtonMeters = newtonMeters_;
    }

    public static Torque ofNewtonMeters(final double newtonMeters_) {
        return new Torque(newtonMeters_);
    }

    /**
     * abstracted calculation for "ratio of (value to revolutions-per-second)"
     *
     * @param value_ value
     * @param rps_ revolutions-per-second
     * @return value over RPS
     */
    public static double ratio(final double value_, final double rps_) {
        // Double division does not throw; a zero divisor gives infinity or NaN. Power in watts
        // divided by angular speed this way yields newton-meters.
        final double radiansPerSecond = AngularSpeed.revolutionsPerSecondToRadians(rps_);
        return value_ / radiansPerSecond;
    }

    /**
     * @return a newton-meter torque value
     */
    public double getNewtonMeters() {
        return this.newtonMeters;
    }

    /**
     * inverse calculation when given an angular speed value
     *
     * @param speed_ angular speed at which torque is being applied
     * @return power watts
     */
    public Power toPower(@NonNull final AngularSpeed speed_) {
        // Computes power = torque × angular speed in radians per second, the inverse of ratio.
        return Power.fromWatts(this.newtonMeters * speed_.getRadiansPerSecondFromRpm());
    }

    /**
     * is this value positive?
     *
     * @return true if this value is positive
     */
    public boolean isPositive() {
        return this.newtonMeters > 0;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (!Torque.class.equals(o.getClass())) return false;
        final Torque other = (Torque) o;
        // Comparing bit patterns matches Double.equals: NaN equals NaN, while 0.0 and -0.0 differ.
        // hashCode uses the same bits.
        if (Double.doubleToLongBits(this.newtonMeters) != Double.doubleToLongBits(other.newtonMeters)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        final long temp;
        temp = Double.doubleToLongBits(this.newtonMeters);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // DecimalFormat is not thread-safe, so the shared instance is locked while formatting.
        // "#.00" turns 3 into "3.00" and 0.5 into ".50".
        synchronized (FORMAT) {
            return FORMAT.format(this.newtonMeters) + " Nm";
        }
    }
}
