package com.ralrevio.crux.fit;

import androidx.annotation.Nullable;

/**
 * Capabilities and name may be null; the sport code is always present.
 */
public interface ICruxFitWorkoutMesg {

    /** Use Capabilities type to indicate the capabilities required to complete this workout. */
    @Nullable Long getCapabilities();

    /** Sport type associated with the workout. */
    int getSportCode();

    @Nullable String getWktName();
}
