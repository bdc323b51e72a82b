/*
 * One view of a workout period that callers can use without knowing where it came from. It adds
 * identity, index, timing and auto-lap accessors on top of the Crux instant and period data-type
 * providers. CruxStdPeriod is one implementation.
 */
package app.fit.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.AnyThread;

import com.ralrevio.crux.data_types.CruxAutoLapCfg;
import com.ralrevio.crux.track.CruxDataTypeProviderInstant;
import com.ralrevio.crux.track.CruxDataTypeProviderPeriod;
import com.ralrevio.crux.track.CruxPeriodType;

/**
 * Abstract interface to CruxWorkoutPeriod and StdPeriodDao so we can use either interchangeable.
 */
public interface StdPeriod extends CruxDataTypeProviderInstant, CruxDataTypeProviderPeriod {

    int getFtp();

    long getDurationActive();

    long getDurationTotalMs();

    long getDurationPaused();

    /**
     * Only this getter and getCruxWorkoutType are marked callable from any thread.
     */
    @AnyThread
    @NonNull
    WorkoutId getWorkoutId();

    @AnyThread
    int getCruxWorkoutType();

    int getSessionIndex();

    int getLapIndex();

    int getLengthIndex();

    @NonNull
    CruxPeriodType getPeriodType();

    long getStartTimeMs();

    @Nullable
    String getName();

    @Nullable
    CruxAutoLapCfg getAutoLapCfg();

}
