/*
 * Holds one user's profile as immutable fields, filled through BodyMetricsBuilder: each setter
 * stores a single value and returns the builder for chaining, and build copies the current values
 * into a new BodyMetrics. Values never set stay at NO_VALUE (-1) for ints, NaN for doubles and
 * null for gender, which the heart-rate and calorie-rate checks read as missing.
 */
package fuel.calc;

/** 
 * Metrics describing the user for calorie burn calculations. */

public class BodyMetrics {
	
  final public int age;
  final public double weight;
  final public int restingHeartRate;  
  final public Gender gender;
  /**
   * The heart-rate formula divides this by 2.54, so it is taken in centimetres.
   */
  final public double height;

  
  public static BodyMetricsBuilder builder(){
	  return new BodyMetricsBuilder();
  }
  
  public String toString(){
	  return "BodyMetrics{" +
  			"age=" + age +
  			", gender=" + gender +
  			", weight=" + weight +
  			", height=" + height +
  			", restingHeartRate=" + restingHeartRate +
  			"}";
  }
   
  /**
   * Delegating to a fresh builder gives every field its missing-value marker.
   */
  private BodyMetrics() {
	this(new BodyMetricsBuilder());
  }

  private BodyMetrics(BodyMetricsBuilder builder) {
	this.age = builder.age;
	this.weight = builder.weight;
	this.restingHeartRate = builder.restingHeartRate;
	this.gender = builder.gender;
	this.height = builder.height;
  }

  public static class BodyMetricsBuilder{
		
	private int age = FuelCalculator.NO_VALUE;
    private double weight = Double.NaN;
    private double height = Double.NaN;
    private int restingHeartRate = FuelCalculator.NO_VALUE;
    private Gender gender = null;
	  
	public BodyMetricsBuilder setAge(int age){
		this.age = age;
		return this;
	}
	
	public BodyMetrics build(){
		return new BodyMetrics(this);
	}
	
	public BodyMetricsBuilder setGender(Gender gender){
		this.gender = gender;
		return this;
	}
	
	public BodyMetricsBuilder setHeight(double height){
		this.height = height;
		return this;
	}
	
	public BodyMetricsBuilder setRestingHeartRate(int restingHeartRate) {
		this.restingHeartRate = restingHeartRate;
		return this;
	}
		
	public BodyMetricsBuilder setWeight(double weight){
		this.weight = weight;
		return this;
	}
  }
}
