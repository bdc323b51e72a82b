package app.range;

import fuel.calc.ActivityType;
import fuel.calc.BodyMetrics;
import fuel.calc.CalculationException;
import fuel.calc.ErrorReason;
import fuel.calc.IntervalSample;
import fuel.calc.SampleMetrics;

/** Provides calorie rate calculations using several different algorithms.
 *  Also provides a utility method for checking interval validity.
 */

final public class CalorieDispatcher extends CalorieFormulas {

  /** Calculates the fuel rate for an activity.
   *  <p>
   *  When calorie rate is requested from CalorieDispatcher, it routes the request
   *  to the appropriate calculation method based on main type of activity performed.
   *  
   *  Each calculation method tries the metrics given to it in a fixed order
   *  and uses the first one that is available.
   *
   *  @param activity   Overall type of activity for the calculation.
   *  @param body       User body data.
   *  @param rate       User performance data.
   *  @return Calculated calorie rate.
   *  @throws CalculationException if sufficient
   *  information is not contained in <code>body</code> and <code>rate</code> for
   *  calorie calculation. */
	  
	  public static double calculateCalories(ActivityType activity,
	          BodyMetrics body,
	          SampleMetrics rate)
	  throws CalculationException {
			  
	// Each branch tries its sources in a fixed priority order and returns the first one present. A
	// lower-priority input is ignored whenever a higher one is set.
	if (ActivityType.CYCLE == activity) {
      // 1) Power to VO2 (Watts)
      if (!Double.isNaN(rate.watts)) {
        // When watts is set, every other cycling input is ignored.
        return vo2FromSpeed(rate.watts);
      }
      // 2) VO2 to Calories
      else if (hasVo2(rate)) {
        return caloriesFromVo2(rate.vo2);
      }
      // 3) METS to Calories
      else if (hasMets(rate)) {
        return caloriesFromMets(rate.mets);
      }
      // 4) constant calorie burn rate to calories.
      else if (hasCalorieRateAndWeight(body, rate)) {
        return caloriesFromCalorieRate(body.weight, rate.calorieRate);
      }
      // 5) Heart Rate to Calories
      else if (hasHeartRateProfile(body, rate)){
        return caloriesFromHeartRate(body.age, body.restingHeartRate,
                                                         rate.heartRate, body.height, body.gender);
      }
      // 6) Power w/ SpeedAndGrade to Calories
      else if (Double.isNaN(rate.speed) || Double.isNaN(rate.grade) || Double.isNaN(body.weight)) {
        throw new CalculationException(ErrorReason.INSUFFICIENT_METRICS);
      }
      else {
        return caloriesFromPower(body.weight, rate.grade, rate.speed);
      }
    }
	    else if ((ActivityType.WALK == activity) || (ActivityType.RUN == activity)) {
	      // 1) Speed&Grade to VO2
	      if (!Double.isNaN(rate.speed)) {
	        // Only speed is required here. A NaN grade is clamped to 0, so it counts as flat
	        // ground.
	        return vo2FromSpeedAndGrade(rate.speed, rate.grade);
	      }
	      // 2) VO2 to Calories
	      else if (hasVo2(rate)) {
	        return caloriesFromVo2(rate.vo2);
	      }
	      // 3) METS to Calories
	      else if (hasMets(rate)) {
	        return caloriesFromMets(rate.mets);
	      }
	      // 4) constant calorie burn rate to calories.
	      else if (hasCalorieRateAndWeight(body, rate)) {
	        return caloriesFromCalorieRate(body.weight, rate.calorieRate);
	      }
	      /* 5) Heart Rate to calories. */
	      else if (hasHeartRateProfile(body, rate)) {
	          return caloriesFromHeartRate(body.age, body.restingHeartRate, rate.heartRate,
	                                                            body.height, body.gender);
	      }
	      else {
	        throw new CalculationException(ErrorReason.INSUFFICIENT_METRICS);
	      }
	    }
	    else {
	      // 1) VO2 to Calories
	      if (hasVo2(rate)) {
	        // Speed and watts are never used in this branch.
	        return caloriesFromVo2(rate.vo2);
	      }

	      // 2) METS to Calories
	      else if (hasMets(rate)) {
	        return caloriesFromMets(rate.mets);
	      }

	      // 3) constant calorie burn rate to calories.
	      else if (hasCalorieRateAndWeight(body, rate)) {
	        return caloriesFromCalorieRate(body.weight, rate.calorieRate);
	      }

	      // 4) Heart Rate to Calories
	      else if (hasHeartRateProfile(body, rate)) {
	        return caloriesFromHeartRate(body.age, body.restingHeartRate, rate.heartRate,
	                                                     body.height, body.gender);
	      }
	      else {
	        throw new CalculationException(ErrorReason.INSUFFICIENT_METRICS);
	      }
	    }
	  }

	  /** Returns <code>true</code> if the metrics contain enough information to calculate
	   * calories from a rate in calories. Both body weight and a rate are needed.
	   * @param metrics BodyMetrics object containing athlete metrics.  
	   * @param sampleMetrics SampleMetrics container for the rate of burn.
	   * @return Boolean value of whether or not the metrics given contain
	   * enough information for a calorie burn estimate from calories alone.
	   */
	  private static boolean hasCalorieRateAndWeight(BodyMetrics metrics, SampleMetrics sampleMetrics) {
	    return !Double.isNaN(sampleMetrics.calorieRate) && !Double.isNaN(metrics.weight);
	  }

	  /** Returns <code>true</code> if the metrics contain enough information to calculate
	    * calories from a rate of burn in METS. 
		* @param sampleMetrics SampleMetrics container for the rate of burn.
		* @return Boolean value of whether or not the metrics given contain
		* enough information for a calorie burn estimate from METS.
		*/	
	  private static boolean hasMets(SampleMetrics sampleMetrics) {
	    return !Double.isNaN(sampleMetrics.mets);
	  }

	  /** Returns <code>true</code> if the metrics contain enough information to calculate
	    * calories through a 5 metric heart rate profile. Requires age, gender, body height, resting 
	    * heart rate, and active heart rate.
	 	* @param bodyMetrics BodyMetrics object containing the users metrics.
	 	* @param sampleMetrics SampleMetrics container for the rate of burn.
	 	* @return Boolean value of whether or not the metrics given contain
	 	* enough information for a calorie burn estimate from heart rate.
	 	*/	
	  private static boolean hasHeartRateProfile(BodyMetrics bodyMetrics, SampleMetrics sampleMetrics) {
	    // The literal -1 values here match FuelCalculator.NO_VALUE, so changing that constant
	    // means updating these literals too.
	    return (sampleMetrics.heartRate != -1)
	            && (bodyMetrics.age != -1)
	            && (bodyMetrics.restingHeartRate != -1)
	            && !Double.isNaN(bodyMetrics.height)
	            && bodyMetrics.gender != null;
	  }

	  /** Returns <code>true</code> if the metrics contain enough information to calculate
	   * calories from VO2.
	   * @param sampleMetrics SampleMetrics container for the rate of burn.
	   * @return Boolean value of whether or not the metrics given contain
	   * enough information for a calorie burn estimate from VO2.
	   */
	  private static boolean hasVo2(SampleMetrics sampleMetrics) {
	    return !Double.isNaN(sampleMetrics.vo2);
	  }

	  /** Returns <code>true</code> if the interval's times are unusable: the start or
	   *  end time is missing, or the end time is not after the start time.
	   *  @param ana IntervalSample object containing the metric data.
	   *  @return Boolean - If the interval's times are invalid.
	   **/
	  public static boolean hasInvalidTimes(IntervalSample ana) {
	    // Returns true when the times are unusable. A zero-length interval, where end equals
	    // start, counts as unusable, so every accepted interval has a positive duration.
	    return (ana.startTime == -1
	            || ana.endTime == -1
	            || ana.endTime <= ana.startTime);
	  }
	}
