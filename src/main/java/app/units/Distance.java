/*
 * Immutable length stored in meters, with static unit converters, factories that convert into
 * meters and accessors that convert back out. Every instance passes through the private
 * constructor, which increments a shared LogCounter. formatTemplate fills placeholder tokens in
 * two passes: first fixed-decimal tokens formatted with Locale.US, then trimmed-decimal tokens
 * through shared DecimalFormat objects, each locked while in use. Equality, hashing and ordering
 * all work on the raw meter value, so they agree with each other.
 */
package app.units;

import androidx.annotation.NonNull;

import app.log.LogCounter;

import java.text.DecimalFormat;
import java.util.Locale;

public class Distance implements Comparable<Distance> {

   /**
    * Gives the same result as metersToInches: meters times 100, then divided by 2.54.
    */
   @Deprecated
   public static double metersToInchesLegacy(final double m) {
      return Distance.centimetersToInches(m * 100);
   }

   /**
    * Replaces each token in the template with this distance in meters (M), kilometers (KM), miles
    * (MI) or feet (FT). The digit is the number of decimals, and a trailing dash means trailing
    * zeros are dropped. Text that is not a token is left as is. Example: 1500 m with "[KM1] km"
    * gives "1.5 km".
    */
   @NonNull
   public static String formatTemplate(@NonNull final Distance input, @NonNull final String template) {
      final double km = input.toKilometers();
      final double mi = input.miles();
      final double m = input.meters();
      final double ft = input.toFeet();
      // Fixed tokens use Locale.US, so the separator is a dot. The 0-decimal form casts to int,
      // truncating toward zero, so 1999.9 m gives [M0] as 1999 and [KM0] as 1. None of these
      // tokens occurs inside a dash token, so replacing them first leaves [M1-] and the rest
      // intact.
      String out = template.replace("[M0]",String.format(Locale.US,"%d",(int)m))
            .replace("[M1]",String.format(Locale.US,"%.1f",m))
            .replace("[M2]", String.format(Locale.US, "%.2f", m))
         .replace("[KM0]", String.format(Locale.US, "%d", (int) km))
         .replace("[KM1]", String.format(Locale.US, "%.1f", km))
         .replace("[KM2]", String.format(Locale.US, "%.2f", km))
         .replace("[MI0]", String.format(Locale.US, "%d", (int) mi))
         .replace("[MI1]", String.format(Locale.US, "%.1f", mi))
         .replace("[MI2]", String.format(Locale.US, "%.2f", mi))
         .replace("[FT0]", String.format(Locale.US, "%d", (int) ft))
         .replace("[FT1]", String.format(Locale.US, "%.1f", ft))
         .replace("[FT2]", String.format(Locale.US, "%.2f", ft));

      // DecimalFormat is not thread-safe, so each shared formatter is locked for its pass. These
      // patterns use the default locale and drop trailing zeros: 3.0 m gives [M1-] as 3, and 12.34
      // m gives 12.3. Values below 1 lose the leading zero, so 0.5 gives .5.
      synchronized(ONE_DECIMAL_FORMAT) {
         out = out.replace("[M1-]", ONE_DECIMAL_FORMAT.format(m))
                 .replace("[KM1-]", ONE_DECIMAL_FORMAT.format(km))
                 .replace("[MI1-]", ONE_DECIMAL_FORMAT.format(mi))
                 .replace("[FT1-]", ONE_DECIMAL_FORMAT.format(ft));
      }

      // Up to two decimals: 1.5 m gives [M2-] as 1.5, not 1.50.
      synchronized(TWO_DECIMAL_FORMAT) {
         out = out.replace("[M2-]", TWO_DECIMAL_FORMAT.format(m))
                 .replace("[KM2-]", TWO_DECIMAL_FORMAT.format(km))
                 .replace("[MI2-]", TWO_DECIMAL_FORMAT.format(mi))
                 .replace("[FT2-]", TWO_DECIMAL_FORMAT.format(ft));
      }

      // Up to three decimals, with the same lock-per-formatter scheme.
      synchronized(THREE_DECIMAL_FORMAT) {
         out = out.replace("[M3-]", THREE_DECIMAL_FORMAT.format(m))
                 .replace("[KM3-]", THREE_DECIMAL_FORMAT.format(km))
                 .replace("[MI3-]", THREE_DECIMAL_FORMAT.format(mi))
                 .replace("[FT3-]", THREE_DECIMAL_FORMAT.format(ft));
      }

      return out;
   }

   /**
    * Each factory converts its argument to meters before constructing. fromCentimeter, ofMeters,
    * fromKilometer and fromMillimeter behave exactly like fromCentimeters, fromMeters,
    * fromKilometers and fromMillimeters.
    */
   @NonNull
   public static Distance fromCentimeters(final double centimeters) {
      return new Distance(Distance.centimetersToMeters(centimeters));
   }

   @NonNull
   public static Distance fromCentimeter(final double centimeters) {
      return new Distance(Distance.centimetersToMeters(centimeters));
   }

   @NonNull
   public static Distance fromDecimeters(final double taps) {
      // Ten decimeters to a meter: 25 gives 2.5 m.
      return new Distance(taps / 10);
   }

   @NonNull
   public static Distance fromMeters(final double meters) {
      return new Distance(meters);
   }

   @NonNull
   public static Distance ofMeters(final double meters) {
      return new Distance(meters);
   }

   @NonNull
   public static Distance fromInches(final double inches) {
      return new Distance(Distance.inchesToMeters(inches));
   }

   @NonNull
   public static Distance fromKilometers(final double kilometers) {
      return new Distance(Distance.kilometersToMeters(kilometers));
   }

   @NonNull
   public static Distance fromKilometer(final double kilometers) {
      return new Distance(Distance.kilometersToMeters(kilometers));
   }

   @NonNull
   public static Distance fromKilometersInt(final int kilometers) {
      // The int is widened to double before multiplying, so large values do not overflow:
      // 3,000,000 km gives 3e9 m.
      return new Distance(Distance.kilometersToMeters(kilometers));
   }

   @NonNull
   public static Distance fromMiles(final double miles) {
      return new Distance(Distance.milesToMeters(miles));
   }

   @NonNull
   public static Distance fromMillimeters(final double millimeters) {
      return new Distance(Distance.millimetersToMeters(millimeters));
   }

   @NonNull
   public static Distance fromMillimeter(final double millimeters) {
      return new Distance(Distance.millimetersToMeters(millimeters));
   }

   /**
    * Distance covered at the given speed over the given time.
    */
   @NonNull
   public static Distance travel(@NonNull final Speed speed, @NonNull final TimePeriod time) {
      // Multiplies the speed's stored value by the period's length in seconds and takes the
      // product as meters.
      return Distance.ofMeters(speed.getValue() * time.toSeconds());
   }

   @NonNull
   public static Distance fromYards(final double yards) {
      return new Distance(Distance.yardsToMeters(yards));
   }

   public static double inchesToCentimeters(final double inches) {
      // Uses the exact 2.54 cm per inch; inchesToMeters and metersToInches build on this pair.
      return inches * 2.54d;
   }

   public static double inchesToMeters(final double inches) {
      return Distance.inchesToCentimeters(inches) / 100.0;
   }

   public static double kilometersToMeters(final double kilometers) {
      return kilometers * 1000.0;
   }

   public static double metersToCentimeters(final double meters) {
      return meters * 100.0;
   }

   /**
    * Metric to US Customary conversion method
    *
    * @param meters the input meters value
    * @return converted feet value
    */
   public static double metersToFeet(final double meters) {
      return meters * 3.2808399d;
   }

   public static double metersToInches(final double meters) {
      return Distance.centimetersToInches(meters * 100.0);
   }

   public static double metersToKilometers(final double meters) {
      return meters / 1000.0;
   }

   public static double metersToMiles(final double meters) {
      // Uses the international mile of exactly 1609.344 m. milesToMeters uses the same constant,
      // so the two invert each other.
      return meters / 1609.344d;
   }

   public static double metersToMillimeters(final double meters) {
      return meters * 1000.0;
   }

   public static double metersToYards(final double meters) {
      // Uses the rounded factor of 1.09361 yards per meter. yardsToMeters divides by the same
      // factor, so the pair invert each other.
      return meters * 1.09361d;
   }

   public static double milesToMeters(final double miles) {
      return miles * 1609.344d;
   }

   public static double millimetersToMeters(final double millimeters) {
      return millimeters / 1000.0;
   }

   /**
    * US Customary to Metric conversion method
    *
    * @param yards the input yards value
    * @return converted meters value
    */
   public static double yardsToMeters(final double yards) {
      return yards / 1.09361d;
   }

   public static double centimetersToInches(final double centimeters) {
      return centimeters / 2.54d;
   }

   public static double centimetersToMeters(final double centimeters) {
      return centimeters / 100.0;
   }

   /**
    * Shared by every thread; formatTemplate locks each one while formatting.
    */
   @NonNull
   private static final DecimalFormat ONE_DECIMAL_FORMAT = new DecimalFormat("##.#");
   @NonNull
   private static final DecimalFormat TWO_DECIMAL_FORMAT = new DecimalFormat("##.##");
   @NonNull
   private static final DecimalFormat THREE_DECIMAL_FORMAT = new DecimalFormat("##.###");
   /**
    * Always two decimals, with an optional integer part, so toString of 0.5 m reads .50 meters.
    */
   @NonNull
   private static final DecimalFormat FORMAT = new DecimalFormat("#.00");
   @NonNull
   private static final String NAME = "Distance";
   @NonNull
   private static final LogCounter DIMENSION = new LogCounter(Distance.NAME, 100);

   @NonNull
   public static final Distance ZERO = Distance.ofMeters(0D);
   private final double value;
   
   /**
    * These deprecated converters repeat the arithmetic of the current ones with the same factors;
    * inchesToMetersLegacy simply delegates.
    */
   @Deprecated
   public static double centimetersToInchesLegacy(final double m) {
      return m / 2.54;
   }

   @Deprecated
   public static double centimetersToMetersLegacy(final double cm) {
      return cm / 100.0;
   }

   @Deprecated
   public static double inchesToCentimetersDeprecated(final double inches) {
      return inches * 2.54;
   }

   @Deprecated
   public static double inchesToMetersLegacy(final double inches) {
      return Distance.inchesToMeters(inches);
   }

   @Deprecated
   public static double millimetersToMetersLegacy(final double mm) {
      return mm / 1000.0;
   }

   @Deprecated
   public static double metersToMillimetersLegacy(final double meters) {
      return meters * 1000;
   }

   @Deprecated
   public static double metersToCentimetersLegacy(final double meters) {
      return meters * 100;
   }

   @Deprecated
   public static double metersToFeetLegacy(final double meters) {
      return meters * 3.2808399;
   }

   @Deprecated
   public static double metersToKilometersLegacy(final double km) {
      return km / 1000.0;
   }

   @Deprecated
   public static double metersToMilesLegacy(final double m) {
      return m / 1609.344;
   }

   @Deprecated
   public static double kilometersToMetersLegacy(final double km) {
      return km * 1000;
   }

   @Deprecated
   public static double milesToMetersLegacy(final double m) {
      return m * 1609.344;
   }

   @Deprecated
   public static double inchesToCentimetersLegacy(final double cm) {
      return cm * 2.54;
   }

   private Distance(final double _MVALUE) {
      // Every factory and arithmetic result comes through here, so the counter records each
      // Distance created, ZERO included.
      DIMENSION.increment();
      this.value = _MVALUE;
   }

   @NonNull
   public String formatWith(@NonNull final String format) {
      return Distance.formatTemplate(this,format);
   }

   @NonNull
   public Distance plus(@NonNull final Distance other) {
      // Returns a new instance and leaves both operands unchanged. minus below does the same, and
      // its result may be negative.
      return Distance.ofMeters(this.value + other.value);
   }

   
   /**
    * Each toX accessor has a twin without the prefix that returns the same value. getValue and
    * meters both give the raw meters.
    */
   public double toCentimeters() {
      return Distance.metersToCentimeters(this.value);
   }
   
   public boolean isPositive() {
      // Zero, negative and NaN all give false.
      final boolean out = this.value > 0;

      return out;
   }

   public double centimeters() {
      return Distance.metersToCentimeters(this.value);
   }

   public double toDecimeters() {
      // Ten decimeters per meter: 2.5 m gives 25.
      return this.value * 10;
   }

   public double toFeet() {
      return Distance.metersToFeet(this.value);
   }

   public double feet() {
      return Distance.metersToFeet(this.value);
   }

   public double toInches() {
      return Distance.metersToInches(this.value);
   }

   public double inches() {
      return Distance.metersToInches(this.value);
   }

   public double toKilometers() {
      return Distance.metersToKilometers(this.value);
   }

   public double kilometers() {
      return Distance.metersToKilometers(this.value);
   }

   public double getValue() {
      return this.value;
   }

   public double meters() {
      return this.value;
   }

   public double toMiles() {
      return Distance.metersToMiles(this.value);
   }

   @NonNull
   public Distance minus(@NonNull final Distance other) {
      return Distance.ofMeters(this.value - other.value);
   }

   public double miles() {
      return Distance.metersToMiles(this.value);
   }

   public double toMillimeters() {
      return Distance.metersToMillimeters(this.value);
   }

   public double millimeters() {
      return Distance.metersToMillimeters(this.value);
   }

   @NonNull
   public String formatAdaptiveMetric(@NonNull final String longFormat,
                                      @NonNull final String shortFormat) {
      // 1000 m or more uses longFormat, and anything smaller uses shortFormat: 999.9 m is short,
      // 1000 m is long. NaN fails the test and takes the short format.
      if (this.value >= 1_000) {
         return this.formatWith(longFormat);
      }
      else {
         return this.formatWith(shortFormat);
      }
   }

   @NonNull
   public String formatAdaptiveMiles(@NonNull final String longFormat,
                                     @NonNull final String shortFormat) {
      // The threshold is one mile, 1609.344 m, so 1600 m still uses shortFormat.
      if (this.value >= Distance.milesToMeters(1)) {
         return this.formatWith(longFormat);
      }
      else {
         return this.formatWith(shortFormat);
      }
   }

   @Override
   public int compareTo(@NonNull final Distance o) {
      // Double.compare orders -0.0 below 0.0 and NaN above everything, matching the bitwise test
      // in equals.
      return Double.compare(this.value, o.value);
   }

   @Override
   public String toString() {
      synchronized (Distance.FORMAT) {
         return Distance.FORMAT.format(this.value) + " meters";
      }
   }

   @Override
   public boolean equals(final Object obj) {
      if (this == obj) {
         return true;
      }
      if (obj == null) {
         return false;
      }
      // Requires an exact class match, so an instance of a subclass is never equal to a Distance.
      if (!Distance.class.equals(obj.getClass())) {
         return false;
      }
      final Distance other = (Distance) obj;
      // Comparing bit patterns makes NaN equal to NaN and keeps 0.0 and -0.0 apart, unlike ==.
      return Double.doubleToLongBits(this.value) == Double.doubleToLongBits(other.value);
   }

   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      final long temp = Double.doubleToLongBits(this.value);
      // XOR folds the 64 value bits into 32. Equal instances share bits and so share hash codes.
      result = prime * result + (int) (temp ^ (temp >>> 32));
      return result;
   }

}
