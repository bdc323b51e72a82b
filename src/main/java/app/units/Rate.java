/*
 * Holds an immutable rate stored as units per second. The static factories convert per-hour,
 * per-minute and thousand-scaled inputs into that base, and the accessors convert back. Every
 * construction, including ZERO during class initialisation, increments one shared LogCounter. The
 * distance helpers feed both end rates and a duration into trapezoid to integrate a rate that
 * changes linearly between two values.
 */
package app.units;

import androidx.annotation.NonNull;

import app.log.LogCounter;

import java.text.DecimalFormat;

/**
 * Represents a rate of change per second.
 */
public class Rate {

    @NonNull
    private static final String typeName = "Rate";
    @NonNull
    private static final DecimalFormat formatter = new DecimalFormat("#.00");
    @NonNull
    private static final LogCounter unit = new LogCounter("Rate", 100);
    /**
     * Declared after unit because static fields initialise in order and the constructor calls
     * unit.increment(), so ZERO must come later.
     */
    @NonNull
    public static final Rate ZERO = Rate.of(0.0);


    private final double value;

    private Rate(double value) {
        unit.increment();
        this.value = value;
    }

    public static int compareRates(@NonNull Rate a, @NonNull Rate b) {
        return Double.compare(a.value, b.value);
    }

    public static Rate fromPerHour(double v) {
        return Rate.of(v / 3600f);
    }

    public static Rate fromKilo(double v) {
        return Rate.of(v * 1000f);
    }

    public static Rate fromPerMinute(double v) {
        return Rate.of(v / 60f);
    }

    /**
     * Creates a new instance with the given rate per second.
     */
    @NonNull
    public static Rate of(double ratePerSecond) {
        return new Rate(ratePerSecond);
    }

    public double perHour() {
        return value * 3600f;
    }

    public double perKilo() {
        return value / 1000f;
    }

    public double perMinute() {
        return value * 60f;
    }

    /**
     * Returns the rate value in units per second.
     */
    public double getValue() {
        return value;
    }

    public int compareWith(@NonNull Rate other) {
        return Double.compare(this.value, other.value);
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Requires an exact class match, so an instance of any subclass never equals a Rate.
        if (!Rate.class.equals(obj.getClass())) return false;

        Rate other = (Rate) obj;
        // Bitwise comparison makes NaN equal to itself and 0.0 differ from -0.0, consistent with
        // hashCode.
        return Double.doubleToLongBits(this.value) == Double.doubleToLongBits(other.value);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        long bits = Double.doubleToLongBits(this.value);
        return prime + (int) (bits ^ (bits >>> 32));
    }

    public double valueFor(long millis) {
        // Integer division drops partial seconds, so 1999 ms becomes 1 s and a rate of 5 yields 5
        // rather than 9.995.
        long seconds = millis / 1000L;
        return getValue() * seconds;
    }


    public double distanceIn(@NonNull Rate end, double durationMs) {
        return trapezoid(this.getValue(), end.getValue(), durationMs);
    }

    public double distanceFor(@NonNull Rate other, @NonNull TimePeriod duration) {
        return trapezoid(this.getValue(), other.getValue(), duration.getMillisValue());
    }

    public double scaledBy(@NonNull TimePeriod duration) {
        return this.getValue() * duration.toSeconds();
    }

    public boolean isNegative() {
        return value < 0.0;
    }

    public boolean isPositive() {
        return value > 0.0;
    }

    public boolean isZero() {
        return value == 0.0;
    }


    @Override
    public String toString() {
        // DecimalFormat is not thread-safe and this formatter is shared by all instances, so
        // formatting is serialised on it.
        synchronized (formatter) {
            return formatter.format(this.value) + "/sec, " + formatter.format(perMinute()) + "/min";
        }
    }

    public static double secondsToMinutes(double seconds) {
        return seconds / 60f;
    }


    public static double minutesToSeconds(double minutes) {
        return minutes * 60f;
    }

    /**
     * Calculates the area under the trapezoid formed by rates at two points in time.
     */
    public static double trapezoid(double startRate, double endRate, double durationMs) {
        // Example: start 2, end 4 and 3000 ms give a rectangle of 12 plus a signed triangle of -3,
        // totalling 9, which is the mean rate 3 times 3 s.
        double durationSeconds = durationMs / 1000.0;
        double rateDiff = startRate - endRate;
        double area = (rateDiff * durationSeconds) / 2.0;
        double rectangleArea = endRate * durationSeconds;
        return rectangleArea + area;
    }


}
