package app.range;

import fuel.calc.CalculationException;
import fuel.calc.Gender;

/**
 * Implements several different calorie calculation algorithms.
 */

class CalorieFormulas {

  /** Converts an input rate to VO2 linearly. (Does not take grade, or slope, into consideration).
  * @param speed  Input rate (watts or estimated power when cycling).
  * @return Oxygen consumption rate estimated from the input, 0 for non-positive input.
  */
  static protected double vo2FromSpeed(double speed) {
    // Linear: an input of 100 gives 0.219 * 100 + 10.0786 = 31.9786. A NaN input passes through
    // unchanged, because every comparison with NaN is false.
    if (speed <= 0) { return 0; }
    return clampCalories(0.219 * speed + 10.0786);
  }

  /** Converts speed and grade together to VO2.
   * @param speed  Measured current speed of the user.
   * @param grade  Measured grade of the road the user is traveling.
   * @return Oxygen consumption rate estimated by the current speed and grade.
  */
  static protected double vo2FromSpeedAndGrade(double speed, double grade) {
    // Grade is clamped before use, so NaN counts as 0 and steep values are capped at 0.2 in either
    // direction.
    grade = clampGrade(grade);

    if (speed <= 0){
      return 0;
    }
    double vo2;

    // Three speed bands split at 99.243 and 134.112. Speed 50 at grade 0.1 gives 10.8961 + 2.884 =
    // 13.7801.
    if (speed <= 99.243){
      vo2 = (0.1282 * speed + 4.4861) + speed * 0.5768 * grade;
    }
    else if (speed < 134.1120){
      vo2 = (0.5234 * speed - 34.7377) + speed * 1.1536 * grade;
    }
    else {
      vo2 = (0.2433 * speed + 2.8314) + speed * 1.1536 * grade;
    }
  
    return clampCalories(vo2);
  }

  /** Estimates cycling power from speed and grade and converts it like a power reading.
   * @param weight  Measured weight of the user.
   * @param grade  Measured grade of the road the user is traveling.
   * @param speed  Measured current speed of the user.
   * @return Calorie rate estimated from the power.
  */
  static protected double caloriesFromPower(double weight, double grade, double speed) {
    // An unknown grade is recorded before clamping, because clamping turns NaN into 0 and would
    // put it in the positive-grade drag band.
    if (speed < 0 || weight < 0) { return 0; }
    boolean gradeUnknown = Double.isNaN(grade);
    grade = clampGrade(grade);
    // An unknown grade takes the lowest drag factor and counts as flat for climbing.
    double aero;
    if (grade < -.06 || gradeUnknown) {
      aero = 0.123 * speed * speed * speed;
    } else if (grade >= -.06 && grade < 0.0) {
      aero = 0.184 * speed * speed * speed;
    } else /* positive grade */ {
      aero = 0.245 * speed * speed * speed;
    }
    // 10 is added to the weight before the rolling and climbing terms. With speed 5, grade 0 and
    // weight 70, power is (30.625 + 15.696) / 0.97 = 47.75, which maps to 20.54.
    weight += 10;
    double rollingResistance = 0.03924 * speed * weight;
    // A negative grade makes this term negative and can bring the total below 0, which
    // vo2FromSpeed maps to 0.
    double climb = speed * 9.81 * grade * weight;
    double power = (aero + rollingResistance + climb) / 0.97; // 3% drive train loss.
    return vo2FromSpeed(power);
  }

  /** Converts a heart rate to calories using a heart rate profile.
   * @param age Age of the user measured in years.
   * @param restingHr The resting heart rate of the user
   * @param activeHr The active(Non-resting) heart rate of the user
   * @param height Measured height of the user in centimeter units.
   * @param gender M for male, F for female
   * @return Calorie rate from the heart rate profile, or 0 if an input is missing
   * or out of range.
   */
  static protected double caloriesFromHeartRate(double age,
                                                double restingHr,
                                                double activeHr,
                                                double height,
                                                Gender gender) throws CalculationException {
    // Active heart rates outside [30, 210] give 0.
    if (activeHr < 30) { return 0; }
    if (activeHr > 210) { return 0; }
    if (gender == null) {
    	return 0;
    }else if ((height <= 0) || Double.isNaN(height)) {
      return 0;
    }else if (age <= 0) {
      return 0;
    }else if (restingHr <= 0) {
      return 0;
    }else if (activeHr < restingHr) {
      return 0;
    }
    double genderDelta = 6.5625 * ((gender.equals(Gender.M)) ? -1 : 1);

    // Example: age 30, height 180, resting 60, M gives a denominator of about 119.43. An active
    // rate of 150 then gives about 49.09.
    double calDenom = 58 - 0.3425 * age + 0.2592 * height / 2.54 + 0.9983 * restingHr + genderDelta;
    // Guards against dividing by a non-positive denominator.
    if (calDenom <= 0) { return 0; }

    return clampCalories((activeHr / calDenom) * 57.0571 - 22.5750);
  }
    

  /** Converts MET(metabolic equivalent) to calorie count.
   * @param mets MET equivalence of the measured activity.
   * @return Calorie equivalent of metabolic rate passed in.
  */
  static protected double caloriesFromMets(double mets) {
    // Each MET is 4.4861: 2 METs gives 8.9722.
    return clampCalories(mets * 4.4861);
  }

  /** Converts calorie data from another application to a fuel rate.
   * @param weight Measured weight of the user.
   * @param calorieRate Calorie consumption rate measured by other application in calories per minute
   * @return Calorie rate equivalent to the rate recorded by other application.
  */
  static protected double caloriesFromCalorieRate(double weight, double calorieRate) {
    if (calorieRate <= 0) { return 0; }
    if (weight <= 0) { return 0; }
    // A rate of 10 at weight 70 gives 256.35 * 10 / 70 = 36.62.
    return clampCalories(256.35 * calorieRate / weight);
  }

  /** Converts oxygen consumption to calories burned.
   * @param vo2 The oxygen consumption rate.
   * @return The calculated caloric equivalent of oxygen used.
   */
  static protected double caloriesFromVo2(double vo2) {
    return clampCalories(vo2 * 1.2818);
  }

  /** Gives low and high limits  to the <code>grade</code> value.
  * @param grade The measured grade of the surface the user is traveling on.
  * @return A grade value within a set range.
  */
  private static double clampGrade(double grade) {
    // NaN becomes 0, and the result is limited to [-0.2, 0.2].
    if (Double.isNaN(grade)) {
      grade = 0;
    } else if (grade < -0.2) {
      grade = -0.2;
    } else if (grade > 0.2) {
      grade = 0.2;
    }
    return grade;
  }

  /** Gives low and high limits to the <code>calories</code> value.
   * @param calories The calculated calories from user metrics.
   * @return The calculated calories within a set range.
   */
  private static double clampCalories(double calories) {
    // Limits results to [0, 225]. NaN passes through because both comparisons are false.
    if (calories < 0) {
      return 0;
    } else if (calories > 225) {
      return 225;
    }
    return calories;
  }

}
