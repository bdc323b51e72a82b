/*
 * Collects one Fuel per interval plus a total. FuelCalculator.computeMetrics calls addValue once
 * per interval, reads the entries back through getValue and getValueCount to sum value and rate,
 * sets the total, then calls build.
 */
package fuel.calc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds calculated fuel data for several periods of time.
 * <p>
 * It also contains the total value for those values combined.</p>
 */
public class FuelMetrics {

  final public Fuel total;

  final public Fuel[] values;
  
  public static FuelMetricsBuilder builder(){
	  return new FuelMetricsBuilder();
  }
  
  public String toString() {
    return "NikeFuelMetrics{" +
        "total=" + total +
        ", values=" + Arrays.toString(values) +
        "}";
  }

  
  private FuelMetrics(){
	  this(new FuelMetricsBuilder());
  }
  
  private FuelMetrics(FuelMetricsBuilder builder){
	  this.total = builder.total;
	  // The list is copied into a new array, so later addValue calls on the builder leave this
	  // object unchanged.
	  this.values = builder.values.toArray(new Fuel[0]);
  }
  
  
  public static class FuelMetricsBuilder{
	/**
	 * Stays null unless setTotal runs before build.
	 */
	Fuel total;

    private List<Fuel> values = new ArrayList<Fuel>();
	  
	public FuelMetricsBuilder addValue(Fuel value){
		values.add(value);
		return this;
	}
	
	public FuelMetrics build(){
		return new FuelMetrics(this);
	}
	
	public Fuel getValue(int index){
		return values.get(index);
	}
	
	public FuelMetricsBuilder setTotal(Fuel total){
		this.total = total;
		return this;
	}
	
	public int getValueCount(){
		return values.size();
	}
		
  }
}
