package fuel.calc;

/** Holds calculated fuel data.</p>
 * <p>
 * Note that <code>startTime</code> and <code>endTime</code> refer to Unix time, the number of seconds
 * since January 1st, 1970.</p>
 */
public class Fuel {
  
  // time interval associated to value
  final public long startTime;
  /**
   * A default-built Fuel has -1 for both times and NaN for value and rate.
   */
  final public long endTime;
  final public double value;
  /**
   * Calories per minute from computeCalorieRate. value is rate times minutes.
   */
  final public double rate;

  
  public static FuelBuilder builder(){
	  return new FuelBuilder();
  }
  
  public String toString(){
	  // The label printed here differs from the class name.
	  return "NikeFuel{" +
			"startTime=" + startTime +
			", endTime=" + endTime +
			", value=" + value +
			", rate=" + rate +
			"}";
  }
  
  private Fuel() {
	this(new FuelBuilder());
  }

  private Fuel(FuelBuilder builder) {
	this.startTime = builder.startTime;
	this.endTime = builder.endTime;
	this.value = builder.value;
	this.rate = builder.rate;
  }
  
  public static class FuelBuilder{
	
	long startTime = -1;
    long endTime = -1;
    double value = Double.NaN;
	double rate = Double.NaN;
	
	public Fuel build(){
		return new Fuel(this);
	}
	
	  
	public FuelBuilder setEndTime(long endTime){
		this.endTime = endTime;
		return this;
	}
	
	public FuelBuilder setRate(double rate){
		this.rate = rate;
		return this;
	}
    
	public FuelBuilder setStartTime(long startTime){
		this.startTime = startTime;
		return this;
	}
	public FuelBuilder setValue(double value){
		this.value = value;
		return this;
	}
  }
  
}
