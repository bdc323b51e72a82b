/*
 * Immutable pressure stored in pascals, with static hectopascal and psi converters and the
 * standard sea-level constant. The private constructor counts each instance on a shared
 * LogCounter.
 */
package app.units;

import androidx.annotation.NonNull;

import app.log.LogCounter;

import java.text.DecimalFormat;

public class Pressure {

   /**
    * Conversion from hectopascals to pascals
    */
   public static double hectopascalsToPascals(final double hectopascals) {
      // Multiplies by 100: 1013.25 hPa gives 101325 Pa, the STANDARD_PRESSURE.
      return hectopascals * 100;
   }

   public static double pascalsToHectopascals(final double pascals) {
      return pascals / 100;
   }

   public static double psiToPascals(final double psi) {
      // The two psi factors are approximate reciprocals, so a round trip comes back close to the
      // input but not exactly.
      return psi * 6894.76;
   }

   public static double pascalsToPsi(final double pascals) {
      return pascals * 0.000145038;
   }

   /**
    * Creates a pressure instance from hectopascals
    * @param hectopascals pressure in hectopascals
    * @return pressure instance representing the hectopascals
    */
   public static Pressure fromHectopascals(final double hectopascals) {
      final double pascals = Pressure.hectopascalsToPascals(hectopascals);
      return new Pressure(pascals);
   }

   public static Pressure fromPascals(final double pascals) {
      return new Pressure(pascals);
   }

   /**
    * Initializes pressure instance from given pascal value
    * @param pascals pressure in pascals
    * @return pressure instance representing the pascals
    */
   public static Pressure fromPascalsRaw(final double pascals) {
      // Does the same as fromPascals.
      return new Pressure(pascals);
   }

   public double toHectopascals() {
      return Pressure.pascalsToHectopascals(this.value);
   }

   @NonNull
   private final static String NAME;

   @NonNull
   private final static DecimalFormat FORMAT;

   @NonNull
   private final static LogCounter DIMENSION;

   @NonNull
   public final static Pressure ZERO;

   static {

      // FORMAT and DIMENSION must be set before ZERO is built, since the constructor uses
      // DIMENSION.
      NAME = "Pressure";
      FORMAT = new DecimalFormat("#.00");
      DIMENSION = new LogCounter(Pressure.NAME, 100);
      ZERO = new Pressure(0D);
   }

   /**
    * A compile-time constant, so other classes reading it see 101325 regardless of this class's
    * initialization order.
    */
   public static final double STANDARD_PRESSURE = 101325D;

   private final double value;

   private Pressure(final double _MVALUE) {
      Pressure.DIMENSION.increment();
      this.value = _MVALUE;
   }

   public double getValue() {
      return this.value;
   }

   public double getPascals() {
      return this.value;
   }

   @NonNull
   @Override
   public String toString() {
      synchronized (Pressure.FORMAT) {
         // N/m2 is the same unit as pascals; the lock guards the shared DecimalFormat.
         return Pressure.FORMAT.format(this.value) + " N/m2";
      }
   }
}
