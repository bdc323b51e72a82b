/*
 * Per-metric chart styling for MPAndroidChart. Each metric maps to colors, an alpha, a
 * CruxDataType and a display scale, and two factory methods turn those values into an empty
 * LineDataSet or BarDataSet styled for that metric. Every switch ends in a default that calls
 * Log2.reportAssertion and returns a fallback. That default is reached only by a constant that the
 * switch does not list.
 */
package app.metrics;

import android.graphics.Color;

import androidx.annotation.NonNull;

import app.log.Log2;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.LineDataSet;
import com.ralrevio.crux.track.CruxDataType;

import java.util.ArrayList;

public enum ChartMetric {
    CADENCE_BIKE, CADENCE_RUN, CLIMBING, ELEVATION,
    GEAR,
    GROUND_CONTACT_TIME, HEARTRATE, HEMOGLOBIN_SATURATED_PERCENT, POWER, POWER_BIKE_LR_BALANCE,
    POWER_CURVE, TORQUE_EFFECTIVENESS, PEDAL_SMOOTHNESS,
    RUNNING_SMOOTHNESS, SPEED, TEMPERATURE,
    VERTICAL_OSCILLATION,
    LEV_TRAVEL_ASSIST_LEVEL, STROKE_RATE;

    /**
     * Holds the constants in declaration order, as values() returns them.
     */
    @NonNull
    public static ChartMetric[] ALL = values();
    
    /**
     * Returns a 24-bit RGB value whose alpha byte is zero, such as 0xFFA616 for POWER.
     * createBarDataSet rebuilds it through Color.rgb so that it draws opaque. Only the default
     * fallback carries its own alpha byte.
     */
    public int getColor() {
        switch (this) {
        case GROUND_CONTACT_TIME:   return 0xFFA616;
        case HEARTRATE:             return 0xDA4242;
        case POWER:                 return 0xFFA616;
        case POWER_BIKE_LR_BALANCE: return 0x16DB16;
        case POWER_CURVE:           return 0xFFA616;
        case RUNNING_SMOOTHNESS:    return 0x0098CE;
        case SPEED:                 return 0x0098CE;
        case VERTICAL_OSCILLATION:  return 0x7048AC;
        case PEDAL_SMOOTHNESS:      return 0xFFA616;
        case TORQUE_EFFECTIVENESS:  return 0xFFA616;
        case CADENCE_BIKE:          return 0x7048AC;
        case CADENCE_RUN:           return 0x7048AC;
        case GEAR:                  return 0x3355FF;
        case LEV_TRAVEL_ASSIST_LEVEL:return 0x3355FF;
        case STROKE_RATE:           return 0x7048AC;
        case HEMOGLOBIN_SATURATED_PERCENT: return 0x48BC50;
        case ELEVATION:             return 0xBCBCBC;
        case CLIMBING:              return 0x000000;
        case TEMPERATURE:           return 0x48BC50;
        // Falls back to opaque red, 0xFFFF0000.
        default:
            Log2.reportAssertion(this);
            return 0xFFFF0000;
        }
    }

    /**
     * The same value for every metric; createBarDataSet uses it as the second bar color.
     */
    public int getSecondaryColor() {
        return 0x0078A4;
    }

    /**
     * The 0xFF alpha byte is discarded when createBarDataSet rebuilds this value with Color.rgb.
     */
    public int getHighlightColor() {
        return 0xFF474A4A;
    }

    /**
     * Returns an alpha from 0 to 255, which createLineDataSet passes to setFillAlpha. The
     * circle-drawn types get 0, as do temperature and hemoglobin saturation.
     */
    public int getAlpha() {
        switch (this) {
        case CADENCE_BIKE:
        case CADENCE_RUN:
        case GEAR:
        case LEV_TRAVEL_ASSIST_LEVEL:
        case TEMPERATURE:
        case HEMOGLOBIN_SATURATED_PERCENT:
            return 0;
        case ELEVATION:
        case CLIMBING:
        case STROKE_RATE:
            return 255;
        case HEARTRATE:
        case GROUND_CONTACT_TIME:
        case POWER:        
        case POWER_BIKE_LR_BALANCE: 
        case POWER_CURVE:  
        case PEDAL_SMOOTHNESS: 
        case TORQUE_EFFECTIVENESS: 
        case SPEED: 
        case VERTICAL_OSCILLATION: 
        case RUNNING_SMOOTHNESS:
            return 192;
        default:
            Log2.reportAssertion(this);
            return 255;
        }
    }

    /**
     * Returns full ARGB values. A 0xBF alpha byte is 191 of 255, about 75 percent opaque, and 0xFF
     * is fully opaque. The first group gets opaque black.
     */
    public int getFillColor() {
        switch (this) {
            case GEAR:
            case LEV_TRAVEL_ASSIST_LEVEL:
            case TEMPERATURE:
            case HEMOGLOBIN_SATURATED_PERCENT:
            case CLIMBING:
                return 0xFF000000;
            case GROUND_CONTACT_TIME:   return 0xBFD9AB5F;
            case HEARTRATE:             return 0xBFBA3939;
            case POWER:                 return 0xBFD9AB5F;
            case POWER_BIKE_LR_BALANCE: return 0xBF16DB16;
            case POWER_CURVE:           return 0xBFFFC66A;
            case RUNNING_SMOOTHNESS:    return 0xBF0082B0;
            case SPEED:                 return 0xBF0082B0;
            case VERTICAL_OSCILLATION:  return 0xFF7048AC;
            case CADENCE_BIKE:          return 0xFF7048AC;
            case CADENCE_RUN:           return 0xFF7048AC;
            case STROKE_RATE:           return 0xFF7048AC;
            case PEDAL_SMOOTHNESS:      return 0xBFD9AB5F;
            case TORQUE_EFFECTIVENESS:  return 0xBFD9AB5F;
            case ELEVATION:             return 0xFFBCBCBC;
            default:
                Log2.reportAssertion(this);
                return 0xFFFF0000;
        }
    }

    /**
     * Elevation and climbing both read ELEVATION data. POWER reads POWER_BIKE, while POWER_CURVE
     * reads POWER, and the pedal metrics read only the left-side values.
     */
    @NonNull public CruxDataType getDataType() { 
        switch (this) {
        case GROUND_CONTACT_TIME:   return CruxDataType.MA_GCT_MS;
        case HEARTRATE:             return CruxDataType.HEARTRATE;
        case POWER:                 return CruxDataType.POWER_BIKE;
        case POWER_BIKE_LR_BALANCE: return CruxDataType.POWER_BIKE_LR_BALANCE;
        case POWER_CURVE:           return CruxDataType.POWER;
        case RUNNING_SMOOTHNESS:    return CruxDataType.MA_SMOOTHNESS;
        case SPEED:                 return CruxDataType.SPEED;
        case VERTICAL_OSCILLATION:  return CruxDataType.MA_VERT_OCS_CM;
        case PEDAL_SMOOTHNESS:      return CruxDataType.POWER_BIKE_PEDAL_SMOOTHNESS_LEFT;
        case TORQUE_EFFECTIVENESS:  return CruxDataType.POWER_BIKE_TORQUE_EFFECTIVENESS_LEFT;
        case CADENCE_BIKE:          return CruxDataType.CADENCE;
        case CADENCE_RUN:           return CruxDataType.CADENCE_RUN;
        case GEAR:                  return CruxDataType.GEAR_COUNT_FRONT;
        case LEV_TRAVEL_ASSIST_LEVEL:return CruxDataType.LEV_TRAVEL_ASSIST_LEVEL;
        case STROKE_RATE:           return CruxDataType.SWIM_STROKE_RATE;
        case HEMOGLOBIN_SATURATED_PERCENT: return CruxDataType.HEMOGLOBIN_SATURATED_PERCENT;
        case ELEVATION:
        case CLIMBING:              return CruxDataType.ELEVATION;
        case TEMPERATURE:           return CruxDataType.TEMPERATURE;
        default:
            Log2.reportAssertion(this);
            return CruxDataType.HEARTRATE;
        }
    }

    /**
     * Heart rate and bike cadence return 60, run cadence returns 120, and every other listed
     * metric returns 1.
     */
    public float getDisplayScale() {
        switch (this) {
            case GROUND_CONTACT_TIME:
            case POWER:
            case POWER_BIKE_LR_BALANCE:
            case POWER_CURVE:
            case RUNNING_SMOOTHNESS:
            case SPEED:
            case VERTICAL_OSCILLATION:
            case PEDAL_SMOOTHNESS:
            case TORQUE_EFFECTIVENESS:
            case GEAR:
            case LEV_TRAVEL_ASSIST_LEVEL:
            case HEMOGLOBIN_SATURATED_PERCENT:
            case ELEVATION:
            case CLIMBING:
            case TEMPERATURE:
            case STROKE_RATE:
                return 1f;
            case HEARTRATE:
            case CADENCE_BIKE:
                return 60.0f;
            case CADENCE_RUN:
                return 120.0f;
            default:
                Log2.reportAssertion(this);
                return 1f;
        }
    }
    
    /**
     * The blocks below run in order, and later ones override earlier settings. POWER_CURVE
     * replaces the setLineWidth value and the setDrawFilled flag set above, and the cadence and gear
     * block replaces the setColor fill given at the start.
     */
    @NonNull
    public LineDataSet createLineDataSet() {
    	final int color = getColor();
    	final int fill = getFillColor();
    	// The set starts with no entries and is labelled with the enum constant's name, for
    	// example "HEARTRATE".
    	LineDataSet ds = new LineDataSet(new ArrayList<>(), this.name());
    	// Passes the alpha-less getColor value, so the alpha that is actually drawn comes from the
    	// setFillAlpha call on the next line.
    	ds.setFillColor(color);    // line color
        ds.setFillAlpha(getAlpha());   // transparency of line (0 is transparent!)
        
        ds.setColor(fill);
        // Circles start off here and are turned back on only by the cadence and gear block below.
        ds.setDrawCircles(false);
        ds.setDrawCircleHole(false);
        ds.setDrawFilled(true);
        ds.setCircleHoleRadius(0.5f);
        
        // Only elevation uses the right axis and setLineWidth(0f). Every other type uses the left axis.
        if (this == ELEVATION) {
        	// A zero line width leaves elevation drawn by its fill alone, on the right axis.
        	ds.setLineWidth(0f);
            ds.setAxisDependency(YAxis.AxisDependency.RIGHT);
        } else {
        	ds.setLineWidth(1f);
        	ds.setAxisDependency(YAxis.AxisDependency.LEFT);
        }

        // Runs after the axis block, so POWER_CURVE ends with width 2 on the left axis and no
        // fill.
        if (this == POWER_CURVE) {
        	ds.setDrawFilled(false);
            ds.setLineWidth(2f);
        }

        // These four types clear setColor and pass the fill color to setCircleColor instead.
        if (this == CADENCE_BIKE || this == CADENCE_RUN || 
                this == GEAR || this == LEV_TRAVEL_ASSIST_LEVEL) {
        	ds.setDrawCircles(true);
        	ds.setDrawFilled(false);
        	// 0 is fully transparent, so the connecting line disappears and only the circles in
        	// the fill color remain.
        	ds.setColor(0);
        	ds.setCircleColor(fill);
        	ds.setCircleRadius(2f);
        }
        
        return ds;
    }
    
    /**
     * Same ordering as createLineDataSet: the POWER_CURVE block must stay after the elevation
     * block, or its setBarBorderWidth(2f) is overwritten.
     */
    @NonNull
    public BarDataSet createBarDataSet() {       
    	final int color = getColor();
    	final int secondary = getSecondaryColor();
    	final int highlight = getHighlightColor();

    	BarDataSet ds = new BarDataSet(new ArrayList<>(), this.name());
        // Color.rgb forces the alpha to 0xFF; for example, POWER's 0xFFA616 becomes the opaque
        // 0xFFFFA616.
        ds.setBarBorderColor(Color.rgb(Color.red(color), Color.green(color), Color.blue(color)));
        ds.setHighLightColor(Color.rgb(Color.red(highlight), Color.green(highlight), Color.blue(highlight)));
        ds.setHighLightAlpha(255);                 // transparency of line (0 is transparent!)
        
        // MPAndroidChart cycles a data set's colors by entry index, so the bars alternate between
        // the metric color and the secondary color.
        ds.setColors(Color.rgb(Color.red(color), Color.green(color), Color.blue(color)), 
              Color.rgb(Color.red(secondary), Color.green(secondary), Color.blue(secondary)));
        
        if (this == ELEVATION) {
        	// Elevation gets no border and uses the right axis; every other metric gets a 1-pixel
        	// border on the left axis.
        	ds.setBarBorderWidth(0f);
            ds.setAxisDependency(YAxis.AxisDependency.RIGHT);
        } else {
        	ds.setBarBorderWidth(1f);
        	ds.setAxisDependency(YAxis.AxisDependency.LEFT);
        }
        
        if (this == POWER_CURVE) {
        	ds.setBarBorderWidth(2f);
        }
        
        if (this == CADENCE_BIKE || this == CADENCE_RUN || 
                this == GEAR || this == LEV_TRAVEL_ASSIST_LEVEL) {
        	// setColor replaces both alternating colors with a single transparent one, so these
        	// bars draw no fill.
        	ds.setColor(0);
        }

        return ds;
    }
}
