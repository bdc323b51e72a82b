/*
 * Holds one timestamped snapshot of data values, stored as floats in an EnumMap keyed by
 * CruxDataType. The constructor always seeds the active and paused flags and the session and lap
 * indexes, so the getters that read them find a value. Package code adds more values through
 * putValue, and public callers use setValue or setScaledValue, which skip null numbers. The time
 * itself is kept apart in a long.
 */
package app.fit.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.track.CruxDataType;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

public class SampleGen implements DataSnapshot {

    private final long timeMs;

    @NonNull
    private final Map<CruxDataType, Float> values = new EnumMap<>(CruxDataType.class);

    SampleGen(long timeMs, int sessionNum, int lapNum, boolean isActive) {
        this.timeMs = timeMs;
        // The two duration entries act as 1/0 flags, and exactly one of them is 1. isActive reads
        // only the active one.
        this.values.put(CruxDataType.DURATION_ACTIVE, isActive ? 1f : 0f);
        this.values.put(CruxDataType.DURATION_PAUSED, isActive ? 0f : 1f);
        this.values.put(CruxDataType.SESSION_INDEX, (float) sessionNum);
        this.values.put(CruxDataType.LAP_INDEX, (float) lapNum);
    }

    void putValue(@NonNull CruxDataType dataType, double value) {
        // A float holds integers exactly only up to 2^24 (16,777,216), which is about 4.6 hours in
        // milliseconds, so times are refused here and kept in timeMs instead.
        if (dataType == CruxDataType.TIME) throw new IllegalArgumentException("TIME does not fit in float");
        values.put(dataType, (float) value);
    }

    //- PUBLIC API ---------------------------------------------------------------------------------

    @Override
    public int getSessionNum() {
        // The value is never null because the constructor seeds it. A lap number such as 3 is
        // stored as 3f and read back as 3.
        return values.get(CruxDataType.SESSION_INDEX).intValue();
    }

    @Override
    public int getLapNum() {
        return values.get(CruxDataType.LAP_INDEX).intValue();
    }

    @Override
    public long getTimeMs() {
        return timeMs;
    }

    @Override
    public boolean isActive() {
        return 0f < values.get(CruxDataType.DURATION_ACTIVE);
    }

    @Override
    public double getValue(@NonNull CruxDataType stdDataType, double dflt) {
        Double value = getValue(stdDataType);
        return (value != null) ? value : dflt;
    }

    @Override
    public Double getValue(@NonNull CruxDataType stdDataType) {
        Float value = values.get(stdDataType);
        return (value != null) ? value.doubleValue() : null;
    }

    @Override
    @NonNull
    public Set<CruxDataType> getDataTypes() {
        // This returns the map's live key view, in enum declaration order, so values added later
        // also appear in it.
        return values.keySet();
    }

    @NonNull
    @Override
    public String toString() {
        return "StdSampleGen [timeMs=" + timeMs + " values=" + values.size() + "]";
    }

    public void setValue(@NonNull CruxDataType DataType, @Nullable Number number) {
        setScaledValue(DataType, number, 1.0);
    }

    public void setScaledValue(@NonNull CruxDataType DataType, @Nullable Number number, double scale) {
        if (number == null) return;
        // For example, setScaledValue(type, 2.5, 1000) stores 2500f. A null number leaves any
        // existing value unchanged.
        putValue(DataType, number.doubleValue() * scale);
    }
}
