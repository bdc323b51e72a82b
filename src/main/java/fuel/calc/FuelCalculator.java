package fuel.calc;

import app.range.CalorieDispatcher;
import app.range.SegmentTree;

/**
 * Calculates fuel ratings.
 */
public class FuelCalculator {

  // Marker for a missing input value
  static public final int NO_VALUE = -1;

  /** Appends the fuel calculated for the interval at the specified index to the metrics builder.
   * @param fuelBuilder The metrics builder to be appended to.
   * @param index The index position of the data set retrieved for calculation.
   * @param intervals The set of data being retrieved from.
   * @throws CalculationException if an invalid interval is encountered.
   */
  private static void appendInterval(ActivityType activity, BodyMetrics body, 
		  				FuelMetrics.FuelMetricsBuilder fuelBuilder, int index, IntervalSample[] intervals) 
		  				throws CalculationException {
	
	Fuel.FuelBuilder intervalFuel = Fuel.builder();
	intervalFuel.setStartTime(intervals[index].startTime);
	intervalFuel.setEndTime(intervals[index].endTime);
	
    // If the interval is invalid, throw an exception.
	if (CalorieDispatcher.hasInvalidTimes(intervals[index]))
      throw new CalculationException(index, intervals[index], ErrorReason.INVALID_INTERVAL);
      
    // If the interval starts before the previous interval, throw an exception.
    if (index > 0 && intervals[index].startTime < intervals[index - 1].startTime)
      throw new CalculationException(index, intervals[index], ErrorReason.UNSORTED_INTERVAL);
      
    // If the interval overlaps the previous interval throw an exception
    if (index > 0 && intervals[index].startTime < intervals[index - 1].endTime)
      throw new CalculationException(index, intervals[index], ErrorReason.OVERLAPPING_INTERVAL);

    try {
      // computeFuel throws without an index, so the exception is rethrown carrying the index and
      // the sample.
      fuelBuilder.addValue( computeFuel(activity, body, intervals[index]) );
    } catch (CalculationException e) {
      throw new CalculationException(index, intervals[index], e.getReason());
    }
  }

  
  /**
   *Returns the fuel for a single interval: its calorie rate and that rate
   *applied over the interval's length in minutes.
    * @param activity The type of activity being measured.
    * @param body A BodyMetrics object.
    * @param rate IntervalSample object containing parameters to be measured for calculation.
    * @return The calculated fuel for the recorded activity.
    * @throws CalculationException If the metrics data has an invalid or missing parameter, 
    * .getReason() will return a code of type ErrorReason indicating the parameter 
    * </p>
    */
  public static Fuel computeFuel(
		  ActivityType activity, BodyMetrics body, IntervalSample rate) throws CalculationException 
  {
	Fuel.FuelBuilder fuelBuilder = Fuel.builder()
			  .setStartTime(rate.startTime)
			  .setEndTime(rate.endTime);
	
	double burnRate = computeCalorieRate(activity, body, rate);
	fuelBuilder.setRate(burnRate);
	
	// fuel value per minute * time in minutes
	double value = burnRate * ((rate.endTime - rate.startTime)/ 60.0);
	fuelBuilder.setValue(value);
	
	return fuelBuilder.build();
  }

  /** Generates a FuelMetrics object from calculated fuel data on the imported rate data.
   * @param activity The type of activity being measured.
   * @param bodyMetrics The user metrics which describe the user being measured.
   * @param intervals The data given to the program that'll be used to calculate fuel.
   * @throws CalculationException if any of the sampleMetrics are invalid or not sorted.
   * @return A <code>FuelMetrics</code> object that contains an array of <code>Fuel</code> objects
   * and a total holding the summed values and the average rate.
   */
  public static FuelMetrics computeMetrics(ActivityType activity, BodyMetrics bodyMetrics,
                                        IntervalSample... intervals) throws CalculationException {
    // For each interval, calculate the fuel
	FuelMetrics.FuelMetricsBuilder fuelMetrics = FuelMetrics.builder();
	Fuel.FuelBuilder totalFuel = Fuel.builder();

	// initialize to 0 values	
	totalFuel.setValue(0.0);
	totalFuel.setRate(0.0);
    
	for (int i = 0; i < intervals.length; i++) {
        appendInterval(activity, bodyMetrics, fuelMetrics, i, intervals);
        
        // These read the Fuel that appendInterval has just added, so the call order within the
        // loop matters.
        totalFuel.setValue( totalFuel.value + fuelMetrics.getValue(i).value);
        totalFuel.setRate( totalFuel.rate + fuelMetrics.getValue(i).rate);
    }
	
    // Divide the total rate by the count and get the average fuel/minute.
    totalFuel.setRate(totalFuel.rate / fuelMetrics.getValueCount());
    
    // The total spans from the first interval's start to the last interval's end, which relies on
    // the sorted order checked in appendInterval.
    totalFuel.setStartTime( fuelMetrics.getValue(0).startTime );
    totalFuel.setEndTime( fuelMetrics.getValue(fuelMetrics.getValueCount() - 1).endTime );
    
    fuelMetrics.setTotal(totalFuel.build());
    
    return fuelMetrics.build();
  }

  /** 
   * 
   * Calculate a fuel rate which will predict the amount of fuel burned per minute 
   * given the user data, and a set of performance metrics.</p>
   * <p>
   * <code>body</code> includes metrics about the user for calculation purposes. </p>
   * <p>
   * <code>rate</code> includes data that describes the performance of 
   * the athlete undertaking the activity.  See documentation for <code>SampleMetrics</code> 
   * for more details.</p>
   * 
   * @param activity   Description of the fitness activity.
   * @param body       Description of the user.
   * @param rate       Performance data of user.
   * @return Calculated calorie rate.
   * @throws CalculationException if <code>activity</code> is not handled or sufficient
   * information is not contained in <code>body</code> and <code>rate</code> for
   * calorie calculation.
   */
  public static double computeCalorieRate(ActivityType activity, BodyMetrics body,
                                      SampleMetrics rate) throws CalculationException {

    // Only a null activity is rejected here. Every non-null ActivityType reaches the dispatcher.
    if (activity == null)
      throw new CalculationException(ErrorReason.UNSUPPORTED_ACTIVITY_TYPE);

    return CalorieDispatcher.calculateCalories(activity, body, rate);
  }

  /** Builds a SegmentTree over the given intervals, spanning times 0 to Long.MAX_VALUE,
    * and returns the intervals it yields.
    **/
  public static IntervalSample[] normalizeIntervals(IntervalSample[] intervals) {
    SegmentTree tree = new SegmentTree(intervals, 0, Long.MAX_VALUE);
    return tree.query();
  }

  public static String getVersion() {
      return "1.0-A5.0";
  }
}
