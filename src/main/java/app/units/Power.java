/*
 * Immutable power in watts, with helpers relating it to torque and angular speed. The private
 * constructor counts each instance on a shared LogCounter, and equality and hashing compare the
 * raw bits of the value.
 */
package app.units;

import androidx.annotation.NonNull;

import app.log.LogCounter;

import java.text.DecimalFormat;

public class Power {

   @Deprecated
   @NonNull public static Power fromWorkAndDuration(@NonNull final Torque work, @NonNull final AngularSpeed dur) {

      // Watts are newton-meters times radians per second, so 10 N·m at 5 rad/s gives 50 W.
      final double value = work.getNewtonMeters() * dur.getRadiansPerSecond();
      return new Power(value);
   }

   public static double multiply(final double speed, final double distance) {
      return speed * distance;
   }

   @NonNull
   private final static String NAME = "Power";

   public static Power fromWatts(final double points) {
      return new Power(points);
   }

   public static double metersPerSecondToKilometersPerHour(final double metersPerSecond) {
      // 1 m/s is 3.6 km/h, so 10 m/s gives 36.
      return metersPerSecond * 3.6D;
   }

   public static double scaleByDuration(final double value, final double durationValue) {
      return value * AngularSpeed.revolutionsPerSecondToRadians(durationValue);
   }

   @NonNull
   private static final DecimalFormat FORMAT = new DecimalFormat("#.00");

   @NonNull
   private static final LogCounter DIMENSION = new LogCounter(Power.NAME, 100);

   /**
    * Must stay below DIMENSION, because static fields initialize in text order and the constructor
    * increments DIMENSION.
    */
   @NonNull
   public static final Power ZERO = new Power(0D);

   private final double value;

   private Power(final double _MVALUE) {
      Power.DIMENSION.increment();
      this.value = _MVALUE;
   }

   public Torque dividedBy(@NonNull final AngularSpeed speed) {
      // Inverse of the torque product: 50 W at 5 rad/s gives 10 N·m. A zero speed gives an
      // infinite or NaN torque rather than an exception.
      return Torque.ofNewtonMeters(this.value / speed.getRadiansPerSecond());
   }

   public double getValue() {
      return this.value;
   }

   public boolean isNegative() {
      final boolean out = this.value < 0;

      return out;
   }

   public boolean isPositive() {
      final boolean out = this.value > 0;

      return out;
   }

   public boolean isZero() {
      // -0.0 also counts as zero. NaN makes isNegative, isPositive and isZero all false.
      final boolean out = this.value == 0;

      return out;
   }

   @Override
   public boolean equals(final Object obj) {
      if (this == obj) {
         return true;
      }
      if (obj == null) {
         return false;
      }
      if (!Power.class.equals(obj.getClass())) {
         return false;
      }
      final Power other = (Power) obj;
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
      // The lock guards the shared DecimalFormat; 50 W prints as 50.00 watts.
      synchronized (Power.FORMAT) {
         return Power.FORMAT.format(this.value) + " watts";
      }
   }
}
