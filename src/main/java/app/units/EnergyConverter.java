/*
 * Stateless static conversions among kilocalories, calories, joules and watt-hours, using 4184
 * joules per kilocalorie and the matching calories-per-joule factor. Several methods chain two
 * others through joules.
 */
package app.units;

public class EnergyConverter {

   public static double kilocaloriesToJoules(final double kilocalories) {
      return kilocalories * 4184;
   }

   public static double kilocaloriesToCalories(final double kilocalories) {
      // Goes through joules: 1 kcal becomes 4184 J, and multiplying by about 0.239 gives about
      // 1000 calories.
      return EnergyConverter.joulesToCalories(EnergyConverter.kilocaloriesToJoules(kilocalories));
   }

   public static double caloriesToKilocalories(final double calories) {
      return EnergyConverter.joulesToKilocalories(EnergyConverter.caloriesToJoules(calories));
   }

   public static double caloriesToJoules(final double calories) {
      return calories / CALORIES_PER_JOULE;
   }

   /**
    * Same as caloriesToJoules; likewise, caloriesFromJoules matches joulesToCalories.
    */
   public static double joulesFromCalories(final double calories) {
      return calories / CALORIES_PER_JOULE;
   }

   public static double caloriesToKilometersPerHour(final double grossCalories) {
      return Power.metersPerSecondToKilometersPerHour(EnergyConverter.caloriesToJoules(grossCalories));
   }

   public static double caloriesToWattHours(final double calories) {
      return EnergyConverter.wattHoursToKilocalories(EnergyConverter.caloriesToJoules(calories));
   }

   public static double joulesToKilocalories(final double joules) {
      return joules / 4184;
   }

   public static double joulesToCalories(final double joules) {
      return joules * EnergyConverter.CALORIES_PER_JOULE;
   }

   public static double caloriesFromJoules(final double joules) {
      return joules * EnergyConverter.CALORIES_PER_JOULE;
   }

   /**
    * Equals 1/4.184, so dividing by it is the same as multiplying by 4.184.
    */
   public static final double CALORIES_PER_JOULE = 0.239005736137667;


   public static double wattHoursToKilocalories(final double wattHours) {
      return EnergyConverter.joulesToKilocalories(EnergyConverter.wattHoursToJoules(wattHours));
   }

   public static double wattHoursToJoules(final double wattHours) {
      // One watt-hour is one watt for 3600 seconds, so 3600 joules.
      return wattHours * 3600;
   }

}
