package fuel.calc;

/** Metrics describing the activity performed by the user. 
 * <p>
 * Unset values are <code>NaN</code>, or <code>-1</code> for the heart rate.</p>
 */
public class SampleMetrics {

  /** Calories per minute burned by existing app/device */
  final public double calorieRate;

  /** Power output in W. This value is used for cycle activities. */
  final public double watts;

  /** VO2 */
  final public double vo2;

  /** Speed */
  final public double speed;

  /** METS */
  final public double mets;

  /** Grade of a hill (as a ratio of gain per unit of horizontal travel.) */
  final public double grade;

  /** Heart rate from a heart rate monitor */
  final public int heartRate;

  private SampleMetrics(){
	  this(new SampleMetricsBuilder());
  }
  
  
  public static SampleMetricsBuilder builder(){
	return new SampleMetricsBuilder(); 
  }
  
  public String toString() {
    return "SampleMetrics{" +
        "calorieRate=" + calorieRate +
        ", watts=" + watts +
        ", vo2=" + vo2 +
        ", speed=" + speed +
        ", mets=" + mets +
        ", grade=" + grade +
        ", heartRate=" + heartRate +
        "}";
  }

  /**
   * Protected so IntervalSample can pass its own builder through it.
   */
  protected SampleMetrics(SampleMetricsBuilder builder) {
	this.calorieRate = builder.calorieRate;
	this.watts = builder.watts;
	this.vo2 = builder.vo2;
    this.speed = builder.speed;
    this.mets = builder.mets;
    this.grade = builder.grade;
    this.heartRate = builder.heartRate;
  }

  public static class SampleMetricsBuilder {
	  
	/**
	 * NaN means unset. Each has* check in CalorieDispatcher tests for NaN, so a value of 0 counts
	 * as present.
	 */
	private double calorieRate = Double.NaN;
    private double watts = Double.NaN;
    private double vo2 = Double.NaN;
    private double speed = Double.NaN;
    // Spent metabolic equivalent.
    private double mets = Double.NaN;
    /**
     * A ratio, not a percentage. The formulas clamp it to [-0.2, 0.2], so 0.05 means 5 percent.
     */
    private double grade = Double.NaN;
    /**
     * -1 means no reading. The heart rate formula also returns 0 for readings below 30 or above
     * 210.
     */
    private int heartRate = FuelCalculator.NO_VALUE;

	public SampleMetrics build(){
		return new SampleMetrics(this);
	}
  
	public SampleMetricsBuilder setCalorieRate(double calorieRate){
		this.calorieRate = calorieRate;
		return this;
	}
	
	  
	/**
	 * The getters let subclasses and other code read the builder's values before build().
	 */
	public double getCalorieRate() {
		return calorieRate;
	}

	public double getGrade() {
		return grade;
	}

	public int getHeartRate() {
		return heartRate;
	}

	public double getMets() {
		return mets;
	}

	public double getSpeed() {
		return speed;
	}

	public double getVo2() {
		return vo2;
	}

	public double getWatts() {
		return watts;
	}

	public SampleMetricsBuilder setGrade(double grade){
		this.grade = grade;
		return this;
	}
	
	public SampleMetricsBuilder setHeartRate(int heartRate){
		this.heartRate = heartRate;
		return this;
	}
	
	public SampleMetricsBuilder setMets(double mets){
		this.mets = mets;
		return this;
	}
	
	public SampleMetricsBuilder setSpeed(double speed){
		this.speed = speed;
		return this;
	}
	
	public SampleMetricsBuilder setVo2(double vo2){
		this.vo2 = vo2;
		return this;
	}
	
	public SampleMetricsBuilder setWatts(double watts){
		this.watts = watts;
		return this;
	}
  }
}
