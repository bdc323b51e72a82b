package com.ralrevio.crux.fit;

import androidx.annotation.Nullable;

/**
 * Timer time is in seconds. For example, a stored 90500 at scale 1000 reads as 90.5 s, and null
 * means absent.
 */
public interface ICruxFitActivityMesg {

    /** Total Timer Time. SCALED 1000. Units: s. */
    @Nullable Float getTotalTimerTime();
}
