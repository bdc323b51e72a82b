/*
 * Wraps an area in square meters as an immutable value, created through fromSquareMeters and read
 * back through getValue.
 */
package app.units;

import androidx.annotation.NonNull;

import app.log.LogCounter;

public class Area {

    @NonNull
    private static final String NAME = "Area";
    @NonNull
    private static final LogCounter UNIT = new LogCounter(NAME, 100);

    public static Area fromSquareMeters(final double meterSquared) {
        return new Area(meterSquared);
    }

    /**
     * Declared after UNIT, so the counter is set up before this instance is constructed.
     */
    @NonNull
    public static final Area ZERO = new Area(0.d);

    private final double value;

    private Area(final double value) {
        UNIT.increment();
        this.value = value;
    }

    /**
     * @return {@link #value} as square meters
     */
    public double getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        return "Area [" + this.value + "m2]";
    }

}
