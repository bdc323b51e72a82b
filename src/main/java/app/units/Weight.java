/*
 * Immutable mass value kept in kilograms; factories turn hectograms, pounds or kilograms into
 * kilograms and getters turn it back. The static helpers do the arithmetic, using a factor of 10
 * for hectograms and 2.20462 for pounds.
 */
package app.units;

import androidx.annotation.NonNull;

import app.log.LogCounter;

/**
 * a weight unit value, stored as kg but can be retrieved as any desired value.
 */
public class Weight {
    @NonNull
    private static final String TAG = "Weight";
    @NonNull
    private static final LogCounter LOGGER = new LogCounter(TAG, 100);
    @NonNull
    public static final Weight ZERO;

    static {
        // ZERO is built through the private constructor, so it is counted once by LOGGER like any
        // other instance.
        ZERO = new Weight(0d);
    }

    private final double kilograms;

    private Weight(final double value_) {
        LOGGER.increment();
        this.kilograms = value_;
    }

    /**
     * @param value_ mass in hectograms
     * @return a {@link Weight}
     */
    @NonNull
    public static Weight fromHectograms(final double value_) {
        // Divides by 10: 25 hectograms gives 2.5 kilograms.
        return new Weight(Weight.hectogramsToKilograms(value_));
    }

    @NonNull
    public static Weight ofKilograms(final double kg_) {
        // ofKilograms and ofKilogramsExact store the value exactly as given, without rounding or
        // sign checks.
        return new Weight(kg_);
    }

    @NonNull
    public static Weight ofKilogramsExact(final double kg_) {
        return new Weight(kg_);
    }

    @NonNull
    public static Weight ofPounds(final double lb_) {
        // Divides by the pound factor: 10 lb gives about 4.536 kg.
        return new Weight(Weight.poundsToKilograms(lb_));
    }

    public double toHectograms() {
        return Weight.kilogramsToHectograms(this.kilograms);
    }

    public double getKilograms() {
        return this.kilograms;
    }

    public double getValue() {
        return this.kilograms;
    }

    public double toPounds() {
        return Weight.kilogramsToPounds(this.kilograms);
    }

    @Override
    public String toString() {
        return TAG + " [kilograms=" + this.kilograms + "]";
    }

    /**
     * convert kilograms to pounds
     */
    @Deprecated
    public static double convertKgToPounds(final double kilograms) {
        // Uses the same factor as kilogramsToPounds (2.20462 and 2.204620 are the same double), so
        // the deprecated and current helpers give identical results.
        return kilograms * 2.20462;
    }

    /**
     * @param pounds_  pounds
     */
    @Deprecated
    public static double convertPoundsToKg(final double pounds_) {
        return pounds_ / 2.20462;
    }

    /**
     * static helper for converting hectograms to kilograms
     */
    public static double hectogramsToKilograms(final double value_) {
        return value_ / 10;
    }

    public static double kilogramsToHectograms(final double value_) {
        return value_ * 10;
    }

    public static double kilogramsToPounds(final double value_) {
        return value_ * 2.204620;
    }

    public static double poundsToKilograms(final double value_) {
        // Inverse of kilogramsToPounds; a round trip may differ in the last bits because of
        // floating-point rounding.
        return value_ / 2.204620;
    }
}
