package app.fit.session;

import androidx.annotation.NonNull;

import app.units.TimeInstant;

import com.ralrevio.crux.track.CruxDataType;

/**
 * Read view of one workout: a whole-workout segment plus per-session and per-lap periods, each
 * returned non-null.
 */
public interface Workout {

    @androidx.annotation.AnyThread
    @NonNull
    StdPeriod getWorkoutSegment();

    /**
     * Session and lap counts bound the indices passed to getSessionPeriod and getLapPeriod.
     */
    int getSampleCount();

    int getLapCount();

    int getSessionCount();

    @NonNull
    StdPeriod getLapPeriod(int lapIdx0);

    @NonNull
    StdPeriod getSessionPeriod(int sessionIdx0);

    /**
     * @return true if the workout has the given data type.
     */
    boolean hasDataType(@NonNull CruxDataType dataType);

    /**
     * @return true if the workout has the given sport.
     */
    boolean hasSport(@NonNull DataSnapshot.Matcher2 expMatcher);

    @androidx.annotation.AnyThread
    @NonNull
    WorkoutId getStdWorkoutId();

    @NonNull
    String getName();

    @NonNull
    TimeInstant getStartTime();

    int getWorkoutType();

    long getStartTimeMs();
}
