/*
 * Describes a circle by its radius in meters alone, stored as an immutable value. Factories accept
 * a radius, a diameter or a circumference, either as a Distance or as meters, and turn it into a
 * radius once. Getters derive the diameter, circumference and area from that radius on demand, as
 * Distance, Area or plain doubles.
 */
package app.units;

import androidx.annotation.NonNull;

import app.log.LogCounter;

import java.text.DecimalFormat;

public class Circle {
    @NonNull
    private static final String NAME = "Circle";
    @NonNull
    private static final DecimalFormat FORMAT = new DecimalFormat("#.00");
    @NonNull
    private static final LogCounter UNIT = new LogCounter(NAME, 100);

    @NonNull
    public static Circle fromCircumference(@NonNull final Distance distance) {
        return Circle.fromCircumferenceMeters(distance.meters());
    }

    public static Circle fromCircumferenceMeters(final double circumference) {
        // Divides by 2 pi: a circumference of 2 pi meters, about 6.283, gives a radius of 1.
        return new Circle(circumference / (2.0d * Math.PI));
    }

    @NonNull
    public static Circle fromDiameter(@NonNull final Distance distance) {
        return new Circle(distance.meters() / 2.0d);
    }

    @NonNull
    public static Circle fromDiameterMeters(final double diameter) {
        return new Circle(diameter / 2.0d);
    }

    @NonNull
    public static Circle fromRadiusMeters(final double radius) {
        return new Circle(radius);
    }

    @NonNull
    public static Circle fromRadius(@NonNull final Distance radius) {
        return new Circle(radius.meters());
    }

    /**
     * Radius in meters.
     */
    private final double radius;

    /**
     * Declared after UNIT, so the counter exists when this constructor runs during class
     * initialisation.
     */
    @NonNull
    public static final Circle ZERO = new Circle(0);

    private Circle(final double radius) {
        UNIT.increment();
        this.radius = radius;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!Circle.class.equals(obj.getClass())) {
            return false;
        }
        final Circle other = (Circle) obj;
        // Comparing raw bits makes NaN radii equal and keeps 0.0 apart from -0.0, which matches
        // hashCode.
        if (Double.doubleToLongBits(this.radius) != Double.doubleToLongBits(other.radius)) {
            return false;
        }
        return true;
    }

    @NonNull
    public Area getArea() {
        // Area is pi times r squared, so a radius of 2 m gives about 12.566 square meters.
        return Area.fromSquareMeters(Math.PI * this.radius * this.radius);
    }

    public double getAreaSquareMeters() {
        return Math.PI * this.radius * this.radius;
    }

    @NonNull
    public Distance getCircumference() {
        // Rounds to four decimal places before building the Distance: a radius of 1 gives
        // 6.283185..., which becomes 6.2832, while getCircumferenceMeters returns the unrounded
        // value.
        return Distance.ofMeters(Math.round((this.radius * 2.0d * Math.PI) * 10_000.0d) / 10_000.0d);
    }

    public double getCircumferenceMeters() {
        return this.radius * 2.0d * Math.PI;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        final long temp = Double.doubleToLongBits(this.radius);
        result = (prime * result) + (int) (temp ^ (temp >>> 32));
        return result;
    }

    public Distance getDiameter() {
        return Distance.ofMeters(this.radius * 2.0d);
    }

    public double getDiameterMeters() {
        return this.radius * 2.0d;
    }

    public Distance getRadius() {
        return Distance.ofMeters(this.radius);
    }

    public double getRadiusMeters() {
        return this.radius;
    }

    /**
     * human readable: prints value, "(radius meters (radius))"
     */
    @Override
    public String toString() {
        synchronized (FORMAT) {
            return FORMAT.format(this.radius) + " meters (radius)";
        }
    }

}
