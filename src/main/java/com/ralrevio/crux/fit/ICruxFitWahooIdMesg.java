package com.ralrevio.crux.fit;

import androidx.annotation.Nullable;

/**
 * Every field may be null, including the workout type when none was set.
 */
public interface ICruxFitWahooIdMesg {

    /** Device id. */
    @Nullable String getDeviceId();

    /**
     * If there is a standard workout type set, this will be it.
     */
    @Nullable Integer getStdWorkoutType();

    /** Workout id. */
    @Nullable Integer getWorkoutId();
}
