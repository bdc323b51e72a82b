package app.device;

import com.ralrevio.crux.fit.ICruxFitPeriodMesg;

/**
 * Write side of ICruxFitPeriodMesg. Setters ending in At take an element index i into an array
 * field; the rest set one value. Parameters are boxed, so null can be passed; what null means is
 * left to the implementer.
 */
public interface PeriodMesgSetter extends ICruxFitPeriodMesg {

	public void setValueAt(int i, Float type);

	public void setMinAt(int i, Float type);

	public void setStartCode(Short type);

	public void setStartValue(Float type);

	public void setFlags(Integer type);

	public void setEndCode(Short type);

	public void setEndValue(Float type);

	public void setRangeValue(Float type);

	public void setRangeMin(Float type);

	public void setMaxAt(int i, Float type);

	public void setLimitAt(int i, Float type);

	public void setNumCode(Short type);

	public void setOffsetAt(int i, Float type);

	public void setPhaseByte(Byte type);

	public void setQualityFlags(Integer type);

	public void setSpan(Float type);

	public void setTimestamp(FitDateTime type);

	public void setEventType(EventType type);

	public void setDuration(Integer type);

	public void setElevation(Float type);

	public void setAltitudeAt(int i, Float type);

	public void setGroupByte(Byte type);

	public void setHeight(Integer type);

	public void setJoint(Short type);

	public void setKnot(Float type);

	public void setLevel(Short type);

	public void setStartTime(FitDateTime type);

	public void setNanoTime(Long type);

	public void setOrientationAt(int i, Float type);

	public void setPower(Integer type);

	public void setQuantity(Integer type);

	public void setRatioAt(int i, Float type);

	public void setSpeed(Float type);

	public void setTypeCode(Short type);

	public void setUnitValue(Float type);

	public void setWidth(Integer type);

	public void setXValue(Float type);

	public void setYCode(Short type);

	public void setZValue(Float type);

}
