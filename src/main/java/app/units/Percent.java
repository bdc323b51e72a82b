/*
 * Immutable ratio stored as a fraction, where 1.0 means 100 percent. fromPercent divides by 100
 * and toPercent multiplies back, so fromPercent(25) holds 0.25 and reports 25.
 */
package app.units;

import androidx.annotation.NonNull;

import app.log.LogCounter;

public class Percent {

   @NonNull
   private static final String NAME;

   @NonNull
   private static final LogCounter DIMENSION;

   @NonNull
   public static final Percent ZERO;

   static {

      // ZERO must come last, because it is built through the constructor, which increments
      // DIMENSION.
      NAME = "Percent";
      DIMENSION = new LogCounter(Percent.NAME, 100);
      ZERO = new Percent(0D);
   }

   public static Percent fromFraction(final double f) {
      return new Percent(f);
   }

   public static Percent fromPercent(final double p) {
      return new Percent(p / 100.0);
   }

   private final double value;

   private Percent(final double _MVALUE) {
      Percent.DIMENSION.increment();
      this.value = _MVALUE;
   }

   public double getValue() {
      return this.value;
   }

   public double toPercent() {
      return this.value * 100;
   }

   @Override
   public String toString() {
      return "Percent [" + this.value + "]";
   }

}
