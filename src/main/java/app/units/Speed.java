package app.units;

import androidx.annotation.NonNull;

import app.log.LogCounter;

import java.text.DecimalFormat;
import java.util.Locale;

/**
 * Immutable value class for speed calculations with unit conversion support.
 * 
 * <p>Core storage unit is <b>meters per second (mps)</b>.</p>
 * 
 * <p><b>Supported input units:</b></p>
 * <ul>
 *   <li>m/s (metersPerSecond) -- core unit, no conversion</li>
 *   <li>k/h or km/h (kilometersPerHour, kph) -- converted to m/s with standard factor</li>
 *   <li>mph (miles per hour) -- converted to m/s with standard factor</li>
 *   <li>m/min (metersPerMinute)</li>
 *   <li>min/km (pace per kilometer) -- stored as equivalent m/s</li>
 *   <li>min/mile (pace per mile) -- stored as equivalent m/s</li>
 * </ul>
 * 
 * <p><b>Supported output units:</b></p>
 * <ul>
 *   <li>mps or m/s -- {@link #getValue()}</li>
 *   <li>kph or k/h -- {@link #kilometersPerHour()}, {@link #toKilometersPerHour()}</li>
 *   <li>mph -- {@link #milesPerHour()}</li>
 *   <li>ft/min (feet per minute)</li>
 *   <li>m/min (meters per minute)</li>
 *   <li>min/km -- 16.6667 / |mps|, capped</li>
 *   <li>min/mile -- 26.8224 / |mps|, capped</li>
 * </ul>
 * 
 * <p><b>Conversion factors:</b></p>
 * <ul>
 *   <li>milesToKm = 1.60934</li>
 *   <li>kmToMiles = 0.621371</li>
 *   <li>mpsToKph = 3.6</li>
 *   <li>mpsToMph = 2.23693629</li>
 * </ul>
 */
public class Speed implements Comparable<Speed> {

    @NonNull
    private static final String typeName = "Speed";
    @NonNull
    private static final DecimalFormat formatter = new DecimalFormat("#.00");
    @NonNull
    private static final LogCounter unit = new LogCounter("Speed", 100);
    @NonNull
    public static final Speed ZERO = Speed.fromMetersPerSecond(0f);

    private final double value;

    private Speed(double value) {
        unit.increment();
        this.value = value;
    }

    /**
     * Calculates metres per second based on the given distance and duration.
     *
     * @param distance as the distance travelled.
     * @param time     as the duration it took to travel the distance.
     * @return the calculated speed in metres per second.
     */
    @NonNull
    public static Speed fromDistance(@NonNull final Distance distance, @NonNull final TimePeriod time) {
        // A zero duration does not throw. Double division yields Infinity, or NaN when the
        // distance is also zero.
        final double mps = distance.meters() / time.toSeconds();
        return Speed.fromMetersPerSecond(mps);
    }

    /**
     * Creates a speed from kilometres per hour.
     */
    @NonNull
    public static Speed fromKilometersPerHour(final double value) {
        return Speed.fromMps(Speed.kphToMps(value));
    }

    @NonNull
    public static Speed fromKph(double kph) {

        // Same result as fromKilometersPerHour: 36 km/h becomes 10 m/s.
        double mps = kph / 3.6;
        return Speed.fromMps(mps);
    }

    @NonNull
    public static Speed fromMetersPerMinute(double metersPerMinute) {
        // 600 m/min becomes 10 m/s.
        return Speed.fromMps(metersPerMinute / 60.0);
    }

    @NonNull
    public static Speed fromMetersPerSecond(final double metersPerSecond) {
        return new Speed(metersPerSecond);
    }

    @NonNull
    public static Speed fromMilesPerHour(final double value) {
        return Speed.fromMps(Speed.mphToMps(value));
    }

    @NonNull
    public static Speed fromMinutesPerKilometer(final double minutesPerKilometer) {
        // A pace of 5 min/km gives 16.6667 / 5 = 3.33 m/s; a pace of 0 gives Infinity.
        return new Speed(Speed.invertPaceKm(minutesPerKilometer));
    }

    @NonNull
    public static Speed fromMinutesPerMile(double minutesPerMile) {
        // A pace of 8 min/mile gives 26.8224 / 8, about 3.35 m/s.
        return new Speed(Speed.invertPaceMile(minutesPerMile));
    }

    @NonNull
    public static Speed fromMph(double mph) {
        double mps = mph / 2.23693629;
        return Speed.fromMps(mps);
    }

    @NonNull
    public static Speed fromMps(double mps) {
        return new Speed(mps);
    }

    /**
     * Calculates speed from revolutions per minute and a circumference in metres.
     */
    @NonNull
    public static Speed fromScaled(double rpm, double circumference) {
        // rpm times circumference is metres per minute. 120 rpm on a 2 m wheel gives 240 m/min,
        // stored as 4 m/s.
        return Speed.fromMetersPerMinute(rpm * circumference);
    }

    /**
     * Calculates metres per second based on the given rotational speed and circumference.
     *
     * @param rotationalSpeed as the revolutions per minute.
     * @param circumference as the wheel or revolving part whose circumference is used.
     * @return a {@code Speed} instance representing the calculated speed in metres per
     *   second.
     */
    @NonNull
    public static Speed fromJourney(@NonNull final AngularSpeed rotationalSpeed, @NonNull final Circle circumference) {
        final double circumferenceMetres = circumference.getCircumference().meters();
        return Speed.fromScaled(rotationalSpeed.getRpm(), circumferenceMetres);
    }

    public static double limitPace(double speed, double maxPaceValue) {
        // Exactly zero returns the cap instead of dividing. Speed is taken by magnitude, so
        // negative speeds give the same pace as positive ones. A slow 0.1 m/s would give 166.7
        // min/km and is clamped to maxPaceValue.
        if (speed == 0.0) {
            return maxPaceValue;
        }
        final double paceSafe = Math.min(maxPaceValue, 16.6667 / Math.abs(speed));
        return paceSafe;
    }

    public static double limitPaceMile(double speed, double maxPaceValue) {
        // Same rules as limitPace with the per-mile constant, so 2 m/s gives 13.41 min/mile.
        if (speed == 0.0) {
            return maxPaceValue;
        }
        final double paceSafe = Math.min(maxPaceValue, 26.8224 / Math.abs(speed));
        return paceSafe;
    }

    public static double pacePerHundred(double speed) {
        // Zero speed returns 0 rather than a cap, unlike limitPace. Otherwise the result is 100 /
        // |speed|, so speed 4 gives 25.
        if (speed == 0.0) {
            return speed;
        }
        return 100.0 / Math.abs(speed);
    }

    /**
     * Returns speed formatted with a template string supporting various units.
     * Available tokens (example for metersPerSecond=5.0, kph=18.0, mph=11.18):
     * <ul>
     *   <li>[MPS0] → {@code 5} – metres per second, no decimal places</li>
     *   <li>[MPS1] → {@code 5.0} – one decimal place</li>
     *   <li>[MPS2] → {@code 5.00} – two decimal places</li>
     *   <li>[KPH0] → {@code 18} – kilometres per hour, no decimal places</li>
     *   <li>[KPH1] → {@code 18.0} – one decimal place</li>
     *   <li>[KPH2] → {@code 18.00} – two decimal places</li>
     *   <li>[MPH0] → {@code 11} – miles per hour, no decimal places</li>
     *   <li>[MPH1] → {@code 11.2} – one decimal place</li>
     *   <li>[MPH2] → {@code 11.18} – two decimal places</li>
     * </ul>
     *
     * @param speed the speed to format.
     * @param text the template containing the tokens.
     * @return the template with all tokens replaced.
     */
    @NonNull
    public static String formatTemplate(@NonNull Speed speed, @NonNull String text) {

        final double kph = speed.kilometersPerHour();
        final double mph = speed.milesPerHour();
        final double mps = speed.getValue();

        // Locale.US fixes '.' as the decimal separator whatever the device locale. Whole-number
        // tokens truncate via (int) while the decimal ones round: 18.96 km/h gives "18" for [KPH0]
        // but "19.0" for [KPH1]. Tokens absent from the text are left alone.
        return text.replace("[MPS0]", String.format(Locale.US, "%d", (int) mps))
            .replace("[MPS1]", String.format(Locale.US, "%.1f", mps))
            .replace("[MPS2]", String.format(Locale.US, "%.2f", mps))
            .replace("[KPH0]", String.format(Locale.US, "%d", (int) kph))
            .replace("[KPH1]", String.format(Locale.US, "%.1f", kph))
            .replace("[KPH2]", String.format(Locale.US, "%.2f", kph))
            .replace("[MPH0]", String.format(Locale.US, "%d", (int) mph))
            .replace("[MPH1]", String.format(Locale.US, "%.1f", mph))
            .replace("[MPH2]", String.format(Locale.US, "%.2f", mph));
    }

    public boolean isNegative() {
        // -0.0 is neither negative nor positive under these comparisons.
        return value < 0.0f;
    }

    public boolean isPositive() {
        return value > 0.0f;
    }

    /**
     * Describes this speed in several units, one line per unit.
     */
    @Deprecated
    public String describe(String prefix) {

        // The last line has no trailing newline.
        String s = "";
        s += prefix + " asKilometersPerHour " + this.kilometersPerHour() + "\n";
        s += prefix + " asMetersPerSecond " + this.getValue() + "\n";
        s += prefix + " asMilesPerHour " + this.milesPerHour() + "\n";
        s += prefix + " asMinutesPerKilometer " + this.minutesPerKilometer() + "\n";
        s += prefix + " asMinutesPerMile " + this.minutesPerMile();
        return s;
    }

    public double feetPerMinute() {
        // 1 m/s is 60 m/min, which times 3.2808399 gives about 196.85 ft/min.
        return this.metersPerMinute() * 3.2808399;
    }

    /**
     * Converts a pace in minutes per kilometre to metres per second.
     */
    public static double invertPaceKm(double pacePerKm) {
        // A pace of 0 yields Infinity and a negative pace yields a negative speed. Nothing is
        // clamped here, unlike minutesPerKilometer().
        return 16.6667 / pacePerKm;
    }

    /**
     * Converts a pace in minutes per mile to metres per second.
     */
    public static double invertPaceMile(double pacePerMiles) {
        return 26.8224 / pacePerMiles;
    }

    public boolean isZero() {
        // -0.0 also counts as zero.
        return value == 0.0f;
    }

    /**
     * Aliases
     */
    public double kilometersPerHour() {
        return Speed.mpsToKilometersPerHour(value);
    }

    public double toKilometersPerHour() {
        return Speed.mpsToKilometersPerHour(value);
    }

    public double metersPerMinute() {
        return value * 60f;
    }

    public double milesPerHour() {
        return Speed.mpsToMph(value);
    }

    public double mph() {
        return Speed.mpsToMph(value);
    }

    public double minutesPerKilometer() {
        // Stopped or near-stopped speeds report 99.999 min/km instead of an unbounded pace.
        return Speed.limitPace(value, 99.999);
    }

    public double minutesPerMile() {
        return Speed.limitPaceMile(value, 99.999);
    }

    /**
     * Returns the raw stored speed value in the core unit: meters per second (mps).
     * @return speed in meters per second
     */
    public double getValue() {
        return value;
    }

    public TimePeriod paceDurationPerKilometer() {
        return TimePeriod.ofMinuteCount(this.minutesPerKilometer());
    }

    public TimePeriod paceDurationPerMile() {
        return TimePeriod.ofMinuteCount(this.minutesPerMile());
    }

    //region conversion methods
    public static double milesToKilometers(double miles) {
        // 10 miles gives 16.0934 km.
        return miles * 1.60934;
    }

    public static double kilometersToMiles(double kilometers) {
        // 10 km gives 6.21371 miles.
        return kilometers * 0.621371;
    }

    public static double kphToMps(double kilometersPerHour) {
        return kilometersPerHour / 3.6;
    }

    public static double mphToMps(double milesPerHour) {
        return milesPerHour / 2.23693629;
    }

    public static double mpsToKilometersPerHour(double metersPerSecond) {
        return metersPerSecond * 3.6;
    }

    @Deprecated
    public static double kmToMiles(double meters) {
        return meters * 0.621371;
    }

    @Deprecated
    public static double mpsToKphLegacy(double mps) {
        return mps * 3.6;
    }

    @Deprecated
    public static double mpsToMphLegacy(double mps) {
        return mps * 2.23693629;
    }

    @Deprecated
    public static double milesToKmLegacy(double miles) {
        return miles * 1.60934;
    }

    @Deprecated
    public static double mphToMpsLegacy(double mph) {
        return mph / 2.23693629;
    }

    public static double mpsToMph(double metersPerSecond) {
        return metersPerSecond * 2.23693629;
    }
    //endregion

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (!Speed.class.equals(obj.getClass())) return false;

        Speed other = (Speed) obj;
        // Same bitwise rule as Rate: NaN equals NaN and 0.0 differs from -0.0, in step with
        // hashCode.
        return Double.doubleToLongBits(this.value) == Double.doubleToLongBits(other.value);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        long bits = Double.doubleToLongBits(this.value);
        return prime + (int) (bits ^ (bits >>> 32));
    }

    @Override
    public int compareTo(@NonNull Speed other) {
        // Double.compare orders -0.0 below 0.0 and treats NaN as equal to itself, so ordering
        // agrees with equals.
        return Double.compare(this.value, other.value);
    }

    @Override
    @NonNull
    public String toString() {
        synchronized (formatter) {
            // The formatter is shared and DecimalFormat is not thread-safe, hence the lock. A
            // value of 0.5 prints as ".50 mps".
            return formatter.format(this.value) + " mps";
        }
    }

    public String format(@NonNull String format) {
        return Speed.formatTemplate(this, format);
    }
}
