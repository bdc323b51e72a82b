/*
 * Adapts one CruxWorkoutPeriod to StdPeriod, passing nearly every call straight through to the
 * wrapped period. The workout id is held here next to the period rather than read from it.
 * Single-value getters turn the period's Float results into Double. Defaults go the other way and
 * are narrowed to float before they are handed on. The length index, FTP and name are not read
 * from the period: each logs an error and returns a fixed value.
 */
package app.fit.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;

import com.ralrevio.crux.data_types.CruxAutoLapCfg;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxPeriodType;
import com.ralrevio.crux.workout.CruxWorkoutPeriod;

/**
 * Wrapper to adapt a {@link CruxWorkoutPeriod} to StdPeriod.
 */
public class CruxStdPeriod implements StdPeriod {

    private static @NonNull final String TAG = "StdPeriodCrux";

    /**
     * Supplied by the caller and returned unchanged from getWorkoutId; the wrapped period is never
     * asked for an id.
     */
    private final @NonNull WorkoutId workoutId;
    private final @NonNull CruxWorkoutPeriod period;

    public CruxStdPeriod(@NonNull WorkoutId workoutId, @NonNull CruxWorkoutPeriod period) {
        this.workoutId = workoutId;
        this.period = period;
    }

    @Override
    public @Nullable Double getValue(@NonNull CruxDataType cruxDataType) {
        // A null Float stays null; any other value is widened to double without loss.
        Float v = period.getValue(cruxDataType);
        return (v != null) ? (double) v : null;
    }

    @Override
    public @Nullable Double getValue(@NonNull CruxDataType cruxDataType, @NonNull CruxAvgType cruxAvgType) {
        Float v = period.getValue(cruxDataType, cruxAvgType);
        return (v != null) ? (double) v : null;
    }

    @Override
    public double getValue(@NonNull CruxDataType cruxDataType, double defaultValue) {
        // The default is cast to float first, so it loses precision on the way back: 0.1 comes
        // back as about 0.10000000149.
        return period.getValue(cruxDataType, (float) defaultValue);
    }

    @Override
    public double getValue(@NonNull CruxDataType cruxDataType, @NonNull CruxAvgType cruxAvgType, double defaultValue) {
        return period.getValue(cruxDataType, cruxAvgType, (float) defaultValue);
    }

    @Override
    public long getDurationActive() {
        // Returns the period's millisecond value, even though this method's name has no Ms suffix.
        return period.getDurationActiveMs();
    }

    @Override
    public long getDurationTotalMs() {
        return period.getDurationTotalMs();
    }

    @Override
    public long getDurationPaused() {
        return period.getDurationPausedMs();
    }

    @Override
    public @NonNull WorkoutId getWorkoutId() {
        return workoutId;
    }

    @Override
    public int getCruxWorkoutType() {
        return period.getCruxWorkoutType();
    }

    @Override
    public int getSessionIndex() {
        return period.getSessionIndex();
    }

    @Override
    public int getLapIndex() {
        return period.getLapIndex();
    }

    @Override
    public int getLengthIndex() {
        Log2.error(TAG, "getLengthIndex not supported (yet)");
        // Always -1 from this adapter.
        return -1;
    }

    @Override
    public int getFtp() {
        Log2.error(TAG, "getFtp not supported (yet)");
        // Always 200 from this adapter, whatever the period holds.
        return 200;
    }

    @Override
    public @NonNull CruxPeriodType getPeriodType() {
        return period.getCruxPeriodType();
    }

    @Override
    public long getStartTimeMs() {
        return period.getStartTimeMs();
    }

    @Override
    public @Nullable String getName() {
        Log2.error(TAG, "getName not supported (yet)");
        return null;
    }

    @Override
    public @Nullable CruxAutoLapCfg getAutoLapCfg() {
        return period.getCruxAutoLapCfg();
    }

}
