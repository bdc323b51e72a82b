package fuel.calc;

/** Holds information about a single sample, including a time interval, use in a list to 
 * make a time-arranged set of users data.</p>
 * <p>
 * Note that <code>startTime</code> and <code>endTime</code> refer to Unix time, the number of seconds since January 1, 1970.
 */
public class IntervalSample extends SampleMetrics implements Comparable<IntervalSample>{
  
	// Unix time is number of seconds since January 1st, 1970 of
// the time that this interval started.
	final public long startTime;

	// Unix time is number of seconds since January 1st, 1970 of 
	// the time that this interval ended.
	final public long endTime;

	public static IntervalSampleBuilder intervalBuilder(){
	  return new IntervalSampleBuilder();        
	}
  
  /** Compares two IntervalSample objects. Orders by start time, uses 
   * end time if the two objects have the same start time. Returns 0 if 
   * the start and end times are equal.
   */
  @Override
  public int compareTo(IntervalSample ana) {
    // Ordering uses only the times and ignores every metric field. It agrees with equals: two
    // samples compare as 0 exactly when equals returns true.
    if (this.startTime < ana.startTime) {
      return -1;
    } 
    else if (this.startTime > ana.startTime) {
      return 1;
    }
    else if (this.endTime < ana.endTime) {
      return -1;
    } 
    else if (this.endTime > ana.endTime) {
      return 1;
    }
    else {
      return 0;
    }
  }
  
  
  /** checks if two IntervalSample objects have the same start and end time.
   */
  public boolean equals(Object o){
	// Casts without a type check, so the argument must be an IntervalSample.
	IntervalSample ana = (IntervalSample)o;
    if ((this.startTime == ana.startTime) 
    		&& (this.endTime == ana.endTime)){
      return true;
    }
    else {
      return false;
    }
  
  }
  
  @Override
  public int hashCode() {
    int result = (int)(startTime ^ (startTime >>> 32));
    result = 31 * result + (int)(endTime ^ (endTime >>> 32));
    return result;
  }
  
  public String toString() {
    return "SampleMetricsForInterval{" +
        "startTime=" + startTime +
        ", endTime=" + endTime +
        ", " +
        super.toString() +
        " }";
  }

  
  private IntervalSample(IntervalSampleBuilder builder) {
	super(builder);
	// The times are read straight from the builder, with no check that end is after start.
	// appendInterval checks that later.
	this.startTime = builder.startTime;
	this.endTime = builder.endTime;
  }

  static public class IntervalSampleBuilder extends SampleMetricsBuilder implements Comparable<IntervalSampleBuilder> {
	/**
	 * Starts at NO_VALUE (-1), which hasInvalidTimes treats as a missing time.
	 */
	private long startTime = FuelCalculator.NO_VALUE;
    private long endTime = FuelCalculator.NO_VALUE;
    
    /** Compares two IntervalSampleBuilders. Orders by start time, uses endtime
     *  if two objects have the same starttime. Returns 0 if the start and end times
      *  are equal.
     */
    @Override
    public int compareTo(IntervalSampleBuilder ana) {
      if (this.startTime < ana.startTime) {
        return -1;
      } 
      else if (this.startTime > ana.startTime) {
        return 1;
      }
      else if (this.endTime < ana.endTime) {
        return -1;
      } 
      else if (this.endTime > ana.endTime) {
        return 1;
      }
      else {
        return 0;
      }
    }
    
    public IntervalSampleBuilder setEndTime(long endTime){
    	this.endTime = endTime;
    	return this;
    }
    
    public long getEndTime() {
		return endTime;
	}

	public long getStartTime() {
		return startTime;
	}

	/**
	 * The overrides narrow the return type, so a chain such as setGrade(..).setStartTime(..) keeps
	 * the subtype and build() returns an IntervalSample.
	 */
	public IntervalSampleBuilder setGrade(double grade){
    	super.setGrade(grade);
    	return this;
    }
    
    public IntervalSampleBuilder setHeartRate(int heartRate){
    	super.setHeartRate(heartRate);
    	return this;
    }
    
    public IntervalSampleBuilder setMets(double mets){
    	super.setMets(mets);
    	return this;
    }
    
    public IntervalSampleBuilder setSpeed(double speed){
    	super.setSpeed(speed);
    	return this;
    }
    
    public IntervalSampleBuilder setStartTime(long startTime){
    	this.startTime = startTime;
    	return this;
    }
    
    public IntervalSampleBuilder setVo2(double vo2){
    	super.setVo2(vo2);
    	return this;
    }
    
    public IntervalSampleBuilder setWatts(double watts){
    	super.setWatts(watts);
    	return this;
    }
    
    /** checks if two IntervalSampleBuilder objects have the same start and end time. */
    public boolean equals(Object o){
  	  IntervalSampleBuilder ana = (IntervalSampleBuilder)o;
      if ((this.startTime == ana.startTime) 
      		  && (this.endTime == ana.endTime)){
        return true;
      }else{
        return false;
      }
    
    }
    
    @Override
    public IntervalSample build(){
  	  return new IntervalSample(this);
    }
    
	public IntervalSampleBuilder setCalorieRate(double calorieRate){
		super.setCalorieRate(calorieRate);
		return this;
	}
  
  }
  
}
