/*
 * Immutable force in newtons, made only through fromNewtons. The private constructor counts each
 * instance on a shared LogCounter, and equality and hashing compare the raw bits of the value.
 */
package app.units;

import androidx.annotation.NonNull;

import app.log.LogCounter;

import java.text.DecimalFormat;

public class Force {

   @NonNull
   private static final DecimalFormat FORMAT = new DecimalFormat("#.00");

   public static Force fromNewtons(final double points) {
      return new Force(points);
   }

   @NonNull
   private static final String NAME;

   @NonNull
   private static final LogCounter DIMENSION;

   @NonNull
   public static final Force ZERO;

   static {

      // Order matters: building ZERO calls the constructor, which needs DIMENSION already set.
      NAME = "Force";
      DIMENSION = new LogCounter(Force.NAME, 100);
      ZERO = new Force(0D);
   }

   private final double value;

   private Force(final double _MVALUE) {
      Force.DIMENSION.increment();
      this.value = _MVALUE;
   }

   public double getValue() {
      return this.value;
   }

   @Override
   public boolean equals(final Object obj) {
      if (this == obj) {
         return true;
      }
      if (obj == null) {
         return false;
      }
      if (!Force.class.equals(obj.getClass())) {
         return false;
      }
      final Force other = (Force) obj;
      // doubleToLongBits makes NaN equal to itself and keeps 0.0 and -0.0 apart.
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
      // Locked because DecimalFormat is not thread-safe; a value of 12 prints as 12.00 N.
      synchronized (Force.FORMAT) {
         return Force.FORMAT.format(this.value) + " N";
      }
   }
}
