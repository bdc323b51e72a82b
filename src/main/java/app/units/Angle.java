/*
 * Represents an angle as an immutable value held in degrees, with static helpers that convert
 * between degrees, radians, grade percent and a binary scale where 180 degrees maps to 2^31.
 * Factories turn ratios or other units into degrees once, at construction, and getters convert
 * back on demand. normalize and normalizeSigned return the same instance when the value is already
 * in range and a new one otherwise. equals and hashCode both work on the raw bits of the degree
 * value.
 */
package app.units;

import androidx.annotation.NonNull;

import app.log.LogCounter;

import java.text.DecimalFormat;

public class Angle {

    /**
     * Grade percent is the tangent times 100, so 45 degrees gives a tangent of 1, which is 100
     * percent.
     */
    public static double toGradePercent(final double degrees) {
        final double tangent = Math.tan(Angle.degreesToRadians(degrees));
        return tangent * 100.0d;
    }

    /**
     * @param percent expects 1.0 for 1%
     */
    public static double fromGradePercent(final double percent) {
        final double ratio = percent / 100.0d;
        return Angle.radiansToDegrees(Math.atan(ratio));
    }

    /**
     * Divides by BINARY_SCALE, so a binary value of 2^30 (1073741824) gives 90 degrees;
     * degreesToBinary multiplies back.
     */
    public static double binaryToDegrees(final double binary) {
        return binary / BINARY_SCALE;
    }

    public static double degreesToBinary(final double degrees) {
        return degrees * BINARY_SCALE;
    }

    @NonNull
    public static Angle fromCosine(final double adjacent, final double hypotenuse) {
        // A zero hypotenuse returns ZERO instead of dividing by zero; a ratio outside -1 to 1
        // makes Math.acos return NaN, which becomes the stored value.
        if (hypotenuse == 0) {
            return ZERO;
        }
        return fromRadians(Math.acos(adjacent / hypotenuse));
    }

    @NonNull
    public static Angle fromDegrees(final double degrees) {
        return new Angle(degrees);
    }

    @NonNull
    public static Angle fromBinary(final double binary) {
        return new Angle(binaryToDegrees(binary));
    }

    @NonNull
    public static Angle fromGrade(final double percent) {
        final double positiveDegrees = Angle.fromGradePercent(percent);
        return new Angle(positiveDegrees);
    }

    @NonNull
    public static Angle fromGradeFraction(final double fraction) {
        return Angle.fromGrade(fraction * 100.0d);
    }

    @NonNull
    public static Angle fromRadians(final double radians) {
        final double degrees = Angle.radiansToDegrees(radians);
        return new Angle(degrees);
    }

    @NonNull
    public static Angle fromSine(final double opposite, final double hypotenuse) {
        if (hypotenuse == 0) {
            return ZERO;
        }
        return fromRadians(Math.asin(opposite / hypotenuse));
    }

    @NonNull
    public static Angle fromTangent(final double opposite, final double adjacent) {
        // Only the 0/0 case is caught: with adjacent 0 and opposite 5, the division gives positive
        // infinity and Math.atan returns pi/2, which is 90 degrees. Results stay between -90 and
        // 90 because the two signs are merged before atan.
        if ((adjacent == 0) && (opposite == 0)) {
            return ZERO;
        }
        return fromRadians(Math.atan(opposite / adjacent));
    }

    private final double value;
    /** Binary scale, i.e. a measurement in degrees multiplied by BINARY_SCALE will yield a binary angle. */
    private static final double BINARY_SCALE = Math.pow(2.0d, 31.0d) / 180.0d;

    @NonNull
    private static final String NAME = "Angle";
    @NonNull
    private static final DecimalFormat FORMAT = new DecimalFormat("#.00");
    @NonNull
    private static final LogCounter UNIT = new LogCounter(NAME, 100);

    /**
     * ZERO is declared after UNIT so the counter exists when this constructor runs during class
     * initialisation; placed above UNIT, it would find a null counter.
     */
    @NonNull
    public static final Angle ZERO = new Angle(0.d);

    private Angle(final double value) {
        UNIT.increment();
        this.value = value;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!Angle.class.equals(obj.getClass())) {
            return false;
        }
        final Angle other = (Angle) obj;
        // Comparing bits makes NaN equal to NaN and keeps 0.0 apart from -0.0, which matches
        // hashCode.
        if (Double.doubleToLongBits(this.value) != Double.doubleToLongBits(other.value)) {
            return false;
        }
        return true;
    }

    public static double degreesToRadians(final double degrees) {
        return degrees * 2.0d * Math.PI / 360.0d;
    }

    public static double radiansToDegrees(final double radians) {
        return radians * 360.0d / (2.0d * Math.PI);
    }

    public static double toDegrees(final double radians) {
        return radians * 360.0d / (2.0d * Math.PI);
    }

    /**
     * @return The value as radians.
     */
    public static double toRadians(final double degrees) {
        return degrees * 2.0d * Math.PI / 360.0d;
    }

    /**
     * @return The value expressed as degrees.
     */
    public double getValue() {
        return this.value;
    }

    public double getGradeFraction() {
        return Angle.toGradePercent(this.value) / 100.0d;
    }

    public double getGradePercent() {
        return Angle.toGradePercent(this.value);
    }

    public double getGradeRatio() {
        return Angle.toGradePercent(this.value) / 100.0d;
    }

    public double getRadians() {
        return Angle.degreesToRadians(this.value);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        final long temp = Double.doubleToLongBits(this.value);
        result = (prime * result) + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @NonNull
    public Angle normalizeSigned() {
        // The signed range runs from -180 inclusive to 180 exclusive: 190 becomes -170, and 180
        // becomes -180.
        if ((this.value >= -180.0d) && (this.value < 180.0d)) {
            return this;
        }
        return Angle.fromDegrees(Angle.wrapToSigned(this.value));
    }

    public static double wrapToSigned(double value) {
        while (value < -180.0d) {
            value += 360.0d;
        }
        while (value >= 180.0d) {
            value -= 360.0d;
        }
        return value;
    }

    @NonNull
    public Angle normalize() {
        if ((this.value >= 0.0d) && (this.value < 360.0d)) {
            return this;
        }
        return Angle.fromDegrees(Angle.wrapTo360(this.value));
    }

    /**
     * Steps by 360 until the value lies in 0 inclusive to 360 exclusive: -30 becomes 330, and 360
     * becomes 0.
     */
    public static double wrapTo360(double value) {
        while (value < 0.0d) {
            value += 360.0d;
        }
        while (value >= 360.0d) {
            value -= 360.0d;
        }
        return value;
    }

    /**
     * human readable: prints value, "(value deg)"
     */
    @NonNull
    @Override
    public String toString() {
        // DecimalFormat is not thread-safe, so the shared instance is locked while formatting; its
        // pattern drops a zero integer part, so 0.5 prints as ".50 deg".
        synchronized (FORMAT) {
            return FORMAT.format(this.value) + " deg";
        }
    }

    public boolean isZero() {
        // Exact comparison, so -0.0 counts as zero here even though equals treats it as different
        // from ZERO.
        return this.value == 0.d;
    }

}
