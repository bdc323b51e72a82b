package fuel.calc;

/**
 * Contains codes indicating a problem in a CalculationException.
 */
public enum ErrorReason {
  /** The data given to FuelCalculator is not sufficient to calculate fuel. */
  INSUFFICIENT_METRICS,
  
  /** An interval has an invalid start or end time. */
  INVALID_INTERVAL,

  /** Two intervals overlap one another. */
  OVERLAPPING_INTERVAL,

  /** An interval has a start time before a preceding interval start time. */
  UNSORTED_INTERVAL,

  /** No fuel algorithm exists for the given ActivityType. */
  UNSUPPORTED_ACTIVITY_TYPE,

  /** A medically invalid metric value was found.  */
  INVALID_METRICS,
  
  /** All SampleMetricsForInterval in the input have errors. */
  SAMPLES_HAVE_ERRORS
}
