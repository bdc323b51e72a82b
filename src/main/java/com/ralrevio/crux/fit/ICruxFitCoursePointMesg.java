package com.ralrevio.crux.fit;

import androidx.annotation.Nullable;

/**
 * Semicircles convert to degrees as semicircles * 180 / 2^31, so 2^30 is 90 degrees. A distance
 * stored as 12345 at scale 100 is 123.45 m.
 */
public interface ICruxFitCoursePointMesg {

    int getCoursePointTypeCode();

    /** Total distance. Scaled 100. Units: Meters. */
    @Nullable Float getDistance();

    @Nullable String getName();

    /** Unscaled. Units: Semicircles. */
    @Nullable Integer getPositionLat();

    /** Unscaled. Units: Semicircles. */
    @Nullable Integer getPositionLong();
}
