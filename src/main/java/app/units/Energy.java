/*
 * Immutable energy amount kept in joules, built through static factories and a private constructor
 * that counts each instance on a shared LogCounter. Equality and hashing compare the raw bits of
 * the joule value.
 */
package app.units;

import androidx.annotation.NonNull;

import app.log.LogCounter;

import java.text.DecimalFormat;

public class Energy {

   @NonNull
   private static final DecimalFormat FORMAT = new DecimalFormat("#.00");

   /**
    * Creates energy from joules
    */
   public static Energy fromJoules(final double joules) {
      return new Energy(joules);
   }

   /**
    * Creates energy from kilojoules
    */
   public static Energy fromKilojoules(final double kilojoules) {
      // Multiplies by 1000: 1.5 kJ becomes 1500 J.
      return new Energy(kilojoules * 1000.0);
   }

   @NonNull
   private static final String NAME;

   @NonNull
   private static final LogCounter DIMENSION;

   @NonNull
   public static final Energy ZERO;

   static {

      // NAME must be set before DIMENSION, and DIMENSION before ZERO, because building ZERO runs
      // the constructor, which increments DIMENSION.
      NAME = "Energy";
      DIMENSION = new LogCounter(Energy.NAME, 100);
      ZERO = new Energy(0D);
   }

   private final double value;

   private Energy(final double _MVALUE) {
      Energy.DIMENSION.increment();
      this.value = _MVALUE;
   }

   /**
    * Gets the energy in joules
    * @return the joules value
    */
   public double getValue() {
      return this.value;
   }

   /**
    * Converts the energy to kilojoules
    */
   public double toKilojoules() {
      // Divides by 1000: 2500 J gives 2.5.
      return this.value / 1000;
   }

   @Override
   public boolean equals(final Object obj) {
      if (this == obj) {
         return true;
      }
      if (obj == null) {
         return false;
      }
      if (!Energy.class.equals(obj.getClass())) {
         return false;
      }
      final Energy other = (Energy) obj;
      return Double.doubleToLongBits(this.value) == Double.doubleToLongBits(other.value);
   }

   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      final long temp = Double.doubleToLongBits(this.value);
      result = prime * result + (int) (temp ^ (temp >>> 32));
      return result;
   }

   @Override
   public String toString() {
      // The lock guards the shared DecimalFormat, which is not thread-safe. #.00 prints two
      // decimals and drops a zero integer part, so 0.5 J reads .50 joules.
      synchronized (Energy.FORMAT) {
         return Energy.FORMAT.format(this.value) + " joules";
      }
   }
}
