package com.ralrevio.crux.fit;

import androidx.annotation.Nullable;

/**
 * Represents a length of a pool.
 */
public interface ICruxFitLengthMesg extends ICruxFitMesg {

    /** Avgerage speed. Scaled 1000. Units: m/s. */
    @Nullable Float getAvgSpeed();

    /** Avg swim cadence. Unscaled 0-255 Units: strokes/min. */
    @Nullable Short getAvgSwimmingCadence();

    /** Swim stroke. */
    int getLengthTypeCode();

    /**
     * Time is nullable while the stroke type code is a plain int. Times below are in seconds, so a
     * stored 32500 at scale 1000 reads as 32.5 s.
     */
    @Nullable Long getTimeMs();

    /** Total elapsed time (incl. pauses). Scaled 1000. Units: s. */
    @Nullable Float getTotalElapsedTime();

    /** Total number of swim strokes. Units: strokes. */
    @Nullable Integer getTotalStrokes();
}
